import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/** The calls the game's MIDlet offers to its canvas and screens. */
interface d {
    // one frame: tick is the time since the last frame, time the time since the state was entered
    void a(int tick, int time);

    // a state was entered
    void i();

    // the action a frame asked for
    void j();

    void a(Graphics g, boolean active);

    // key pressed, key released
    void b(int keyCode, int action);

    void c(int keyCode, int action);

    void a(Command command);

    // menu entry k was chosen
    void c(int k);
}
