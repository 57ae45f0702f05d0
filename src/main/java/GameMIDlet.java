import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The base of the game's MIDlet: the full-screen canvas and its frame loop (a_4), the music (a_5)
 * and the screens (a_6). The game itself is the subclass, which offers the calls of d.
 */
public abstract class GameMIDlet extends MIDlet {
    static int screenWidth;
    static int screenHeight;

    GameCanvas a_4;
    Music a_5;
    Screens a_6;
    final d game = (d) this;
    private long stateStart;

    // set up (every start), resume, pause
    protected abstract void a_3();

    protected abstract void b();

    protected abstract void c();

    // load the record, save it
    protected abstract void d();

    protected abstract void e();

    // load the splash, end it
    protected abstract void f();

    protected abstract void g();

    // one frame of the splash: false once it is over
    protected abstract boolean a_4(int state, int time);

    protected abstract void a(Graphics g);

    // a menu value changed
    protected abstract void h();

    protected abstract void d(int x, int y);

    protected abstract void drawBackground(Graphics g);

    protected void startApp() {
        if (a_4 == null) {
            a_4 = new GameCanvas(this);
            screenWidth = a_4.getWidth();
            screenHeight = a_4.getHeight();
            a_5 = new Music();
            a_6 = new Screens(this);
        }
        Display.getDisplay(this).setCurrent(a_4);
        a_3();
        b();
        a_4.start();
    }

    // c() runs on the frame loop, as when the canvas is hidden
    protected void pauseApp() {
        a_4.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        a_4.stop();
        a_5.c();
    }

    // restarts the clock of the current state
    final void t() {
        stateStart = System.currentTimeMillis();
    }

    final int stateTime() {
        return (int) (System.currentTimeMillis() - stateStart);
    }

    // menu entry k was chosen: an entry that leads to a state goes there, the others take their next value
    public void c(int k) {
        int target = Screens.TARGETS[k];
        if (k == 10) {
            // Resume in the main menu loads the stage again without starting it anew.
            GameState.setValue(11, 1);
        }
        if (target != 0) {
            a_6.a(target);
            return;
        }
        int[] values = Screens.VALUES[k];
        int next = (Screens.valueIndex(k) + 1) % values.length;
        if (k == 13 && values[next] == 8 && GameState.status(16) != 0) {
            // Tiers needs entry 16 open.
            next = 0;
        }
        GameState.setValue(k, values[next]);
        h();
    }
}
