import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/** The calls the game's MIDlet offers to its canvas and screens. */
interface Game {
    // one frame: tick is the time since the last frame, time the time since the state was entered
    void update(int tick, int time);

    // a state was entered
    void enterState();

    // the action a frame asked for
    void runNextAction();

    void paint(Graphics g, boolean active);

    // key pressed, key released
    void keyPressed(int keyCode, int action);

    void keyReleased(int keyCode, int action);

    void commandAction(Command command);

    // menu entry k was chosen
    void chooseEntry(int k);
}
