import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The base of the game's MIDlet: the full-screen canvas and its frame loop, the music
 * and the screens. The game itself is the subclass, which offers the calls of Game.
 */
public abstract class GameMIDlet extends MIDlet {
    static int screenWidth;
    static int screenHeight;

    GameCanvas canvas;
    Music music;
    Screens screens;
    final Game game = (Game) this;
    private long stateStart;

    // set up (every start), resume, pause
    protected abstract void setUp();

    protected abstract void resumeGame();

    protected abstract void pauseGame();

    // load the record, save it
    protected abstract void loadRecord();

    protected abstract void saveRecord();

    // load the splash, end it
    protected abstract void loadSplash();

    protected abstract void endSplash();

    // one frame of the splash: false once it is over
    protected abstract boolean splashFrame(int state, int time);

    protected abstract void paintSplash(Graphics g);

    // a menu value changed
    protected abstract void valueChanged();

    protected abstract void pointerPressed(int x, int y);

    protected abstract void drawBackground(Graphics g);

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            screenWidth = canvas.getWidth();
            screenHeight = canvas.getHeight();
            music = new Music();
            screens = new Screens(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
        setUp();
        resumeGame();
        canvas.start();
    }

    // pauseGame() runs on the frame loop, as when the canvas is hidden
    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stop();
        music.stop();
    }

    // restarts the clock of the current state
    final void restartClock() {
        stateStart = System.currentTimeMillis();
    }

    final int stateTime() {
        return (int) (System.currentTimeMillis() - stateStart);
    }

    // menu entry k was chosen: an entry that leads to a state goes there, the others take their next value
    public void chooseEntry(int k) {
        int target = Screens.TARGETS[k];
        if (k == 10) {
            // Resume in the main menu loads the stage again without starting it anew.
            GameState.setValue(11, 1);
        }
        if (target != 0) {
            screens.enter(target);
            return;
        }
        int[] values = Screens.VALUES[k];
        int next = (Screens.valueIndex(k) + 1) % values.length;
        if (k == 13 && values[next] == 8 && GameState.status(16) != 0) {
            // Tiers needs entry 16 open.
            next = 0;
        }
        GameState.setValue(k, values[next]);
        valueChanged();
    }
}
