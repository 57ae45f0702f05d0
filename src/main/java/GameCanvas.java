/*
 * The canvas's thread first loads the record and splash and runs splash frames about every 40 ms,
 * then enters state 5 and loops without sleeping. Each pass drains the queued input and visibility
 * events, updates the game with the milliseconds since the last pass, runs its next action and
 * paints before going on. Phone callbacks only append to the events vector. stop() clears the
 * running flag, so the loop ends after its current pass.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's full-screen canvas. Its thread runs the splash and then a frame a pass; keys and the
 * phone's hide and show calls wait in a queue for that thread, so that the game runs on it alone.
 * It paints into an image of its own, which keeps the last frame under wipes that draw only bars.
 */
final class GameCanvas extends Canvas implements Runnable {
    /**
     * The first int of each queued {type, a, b} array; any type other than the first four is
     * treated as SHOWN.
     */
    private static final int PRESSED = 0, RELEASED = 1, POINTER = 2, HIDDEN = 3, SHOWN = 4;

    private final GameMIDlet midlet;
    private final Vector events = new Vector();
    private Image buffer;
    private Command left, right;
    private Image barImage;
    private boolean splash = true;
    /**
     * Volatile so that a stop() from another thread, as from destroyApp, is seen by the loop.
     */
    private volatile boolean running;

    GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    final void start() {
        // A second startApp after a pause starts no second thread while the loop still runs.
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    final void stop() {
        running = false;
    }

    // puts a command on the soft-key bar: BACK-type on the left key, the others on the right
    final void setSoftKey(Command command, Image image) {
        // A later BACK command replaces the earlier left one; the bar image is kept until another
        // non-null image comes.
        if (command.getCommandType() == Command.BACK) {
            left = command;
        } else {
            right = command;
        }
        if (image != null) {
            barImage = image;
        }
    }

    final void clearSoftKey(Command command) {
        if (left == command) {
            left = null;
        }
        if (right == command) {
            right = null;
        }
    }

    final void clearCommands() {
        left = null;
        right = null;
    }

    // the command on the left (-6) or right (-7) soft key
    final Command commandOn(int keyCode) {
        // Any code other than -6 gives the right command.
        return keyCode == -6 ? left : right;
    }

    public void run() {
        midlet.loadRecord();
        midlet.loadSplash();
        midlet.restartClock();
        // splashFrame gets the time since restartClock just above; the splash ends when it returns
        // false or on stop().
        while (running && midlet.splashFrame(GameState.state(), midlet.stateTime())) {
            handleEvents();
            paintNow();
            sleep(40);
        }
        // Cleared before endSplash so that paint switches from the splash to the game's frames.
        splash = false;
        midlet.endSplash();
        midlet.screens.enter(5);
        // Seeded here so that the first tick counts from the end of the splash, not from launch.
        long last = System.currentTimeMillis();
        while (running) {
            handleEvents();
            long now = System.currentTimeMillis();
            midlet.game.update((int) (now - last), midlet.stateTime());
            last = now;
            midlet.game.runNextAction();
            paintNow();
        }
    }

    private void paintNow() {
        // serviceRepaints waits for paint, so each frame is finished before the next update.
        repaint();
        serviceRepaints();
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // the next frame comes sooner
        }
    }

    private void handleEvents() {
        // Checking running per event lets an event that ends the game stop the draining; the
        // events after it stay queued.
        while (running && !events.isEmpty()) {
            int[] event = (int[]) events.elementAt(0);
            events.removeElementAt(0);
            switch (event[0]) {
                case PRESSED:
                    midlet.game.keyPressed(event[1], event[2]);
                    break;
                case RELEASED:
                    midlet.game.keyReleased(event[1], event[2]);
                    break;
                case POINTER:
                    midlet.pointerPressed(event[1], event[2]);
                    break;
                case HIDDEN:
                    midlet.pauseGame();
                    break;
                default:
                    midlet.resumeGame();
                    break;
            }
        }
    }

    private void queue(int type, int a, int b) {
        events.addElement(new int[]{type, a, b});
    }

    private int actionOf(int keyCode) {
        try {
            // getGameAction throws for codes that map to no key; 0 then means no action, which
            // Screens treats as no step.
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        queue(PRESSED, keyCode, actionOf(keyCode));
    }

    protected void keyReleased(int keyCode) {
        queue(RELEASED, keyCode, actionOf(keyCode));
    }

    protected void pointerPressed(int x, int y) {
        queue(POINTER, x, y);
    }

    /**
     * pauseApp calls this too, so pausing also waits for the loop thread.
     */
    protected void hideNotify() {
        queue(HIDDEN, 0, 0);
    }

    protected void showNotify() {
        queue(SHOWN, 0, 0);
    }

    protected void paint(Graphics g) {
        // Created on the first paint at the size read in startApp and never resized.
        if (buffer == null) {
            buffer = Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        }
        Graphics b = buffer.getGraphics();
        if (splash) {
            midlet.paintSplash(b);
        } else {
            // Menus get the background and the list first; the game then paints over every state
            // with active true.
            if (midlet.screens.isMenu()) {
                midlet.drawBackground(b);
                midlet.screens.paint(b);
            }
            midlet.game.paint(b, true);
            paintBar(b);
        }
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // the soft-key bar: the labels of the two commands over the bar's image, where there is a label
    private void paintBar(Graphics g) {
        String leftLabel = left == null ? "" : left.getLabel();
        String rightLabel = right == null ? "" : right.getLabel();
        // No bar when both labels are empty, including commands whose labels are empty.
        if (leftLabel.length() + rightLabel.length() == 0) {
            return;
        }
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // The bar is the font height plus 2 pixels tall: with a 14-pixel font on a 320-pixel
        // screen, top is 304.
        int top = GameMIDlet.screenHeight - font.getHeight() - 2;
        // The game's paint may have narrowed the clip, so it is reset to the whole screen.
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        g.setColor(0);
        g.fillRect(0, top, GameMIDlet.screenWidth, GameMIDlet.screenHeight - top);
        // Tiles the image from x 0 across the width, bottom-aligned; skipped when there is no
        // image.
        for (int x = 0; barImage != null && x < GameMIDlet.screenWidth; x += barImage.getWidth()) {
            g.drawImage(barImage, x, GameMIDlet.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(leftLabel, 3, top + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(rightLabel, GameMIDlet.screenWidth - 3, top + 1, Graphics.TOP | Graphics.RIGHT);
    }
}
