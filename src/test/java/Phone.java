import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertTrue;

/** Starts DCLoop in MicroEmulator in this JVM and plays it as a player would: keys and the screen. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static DCLoop start() {
        return start("memory");
    }

    // with the record store in memory, or in files under user.home
    static DCLoop start(String rms) {
        GameState.setState(0);
        Headless.main(new String[]{"--rms", rms, "--appclassloader", "system", "--resizableDevice", "240", "320",
                "DCLoop", "--propertiesjad", "DCLoop.jad"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof DCLoop, 20000);
        return (DCLoop) MIDletBridge.getCurrentMIDlet();
    }

    // starts and skips the splash to the main menu
    static DCLoop menu() {
        return menu("memory");
    }

    static DCLoop menu(String rms) {
        DCLoop game = start(rms);
        while (GameState.state() != 5) {
            key(FIRE);
        }
        return game;
    }

    static void press(int keyCode) {
        display().keyPressed(keyCode);
        pause(80);
    }

    static void release(int keyCode) {
        display().keyReleased(keyCode);
        pause(80);
    }

    static void key(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
            release(keyCode);
            pause(100);
        }
    }

    // moves the menu's cursor down to entry index and chooses it with the right soft key
    static void choose(int index) {
        for (int presses = 0; GameState.cursor != index; presses++) {
            assertTrue("no entry " + index + " in state " + GameState.state(), presses < 20);
            key(DOWN);
        }
        key(RIGHT_SOFT);
    }

    // from the main menu: Play, Stages, stage k
    static void playStage(int k) {
        choose(1);
        waitForState(7);
        choose(5);
        waitForState(24);
        choose(k);
        waitForState(34);
    }

    // from a ride: the pause menu, Quit, and back in the main menu
    static void quitRide() {
        key(LEFT_SOFT);
        waitForState(33);
        choose(2);
        waitForState(5);
    }

    // from the start of a stage: right for a moment, then a fall at the first gap, and the fall panel (17)
    static void fall() {
        rideUntil(1, false, 15000);
        press(RIGHT);
        pause(800);
        release(RIGHT);
        rideUntil(17, false, 20000);
    }

    static void waitFor(BooleanSupplier condition, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void waitForState(int state) {
        waitFor(() -> GameState.state() == state, 20000);
    }

    // rides until the board reaches the state, holding right if asked and closing hints and messages with fire
    static void rideUntil(int boardState, boolean holdRight, int ms) {
        if (holdRight) {
            press(RIGHT);
        }
        waitFor(() -> {
            if (DCLoop.paused || DCLoop.awaitingInput) {
                key(FIRE);
            }
            return TrigMath.state == boardState;
        }, ms);
        if (holdRight) {
            release(RIGHT);
        }
    }

    static BufferedImage screen() {
        java.awt.Image image = ((J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage()).getImage();
        BufferedImage copy = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(image, 0, 0, null);
        return copy;
    }

    static int pixel(int x, int y) {
        return screen().getRGB(x, y) & 0xFFFFFF;
    }

    // whether the colour, or one near it (text is drawn smoothed), shows anywhere in the rectangle
    static boolean shows(int color, int x, int y, int width, int height) {
        BufferedImage image = screen();
        for (int i = x; i < x + width; i++) {
            for (int j = y; j < y + height; j++) {
                int rgb = image.getRGB(i, j);
                int near = 0;
                for (int shift = 0; shift < 24; shift += 8) {
                    near += Math.abs((rgb >> shift & 255) - (color >> shift & 255)) < 24 ? 1 : 0;
                }
                if (near == 3) {
                    return true;
                }
            }
        }
        return false;
    }

    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }
}
