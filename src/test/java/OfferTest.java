/*
 * Drives one running game through the emulated keys to check two offer screens: state 20, reached
 * from the Play menu, and state 21, reached from the main menu's fifth entry. The single game is
 * started once in start() and shared by all three tests. The tests run in name order, and each one
 * ends in the main menu (state 5) so that the next can begin there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

// Each test starts and ends in the main menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OfferTest {
    private static DCLoop game;

    @BeforeClass
    public static void start() {
        game = Phone.menu();
    }

    @Test
    public void aTryAStagePlaysStageTwoAlone() {
        Phone.choose(1);
        Phone.waitForState(7);
        Phone.choose(2);
        Phone.waitForState(20);
        // Waits for the screen to repaint before its pixels are read.
        Phone.pause(300);
        // the offer's image, its text in red on white, and its two commands
        assertEquals(0xC8C8C8, Phone.pixel(120, 30));
        assertTrue(Phone.shows(0xFF0000, 0, 70, 240, 40));
        assertTrue(Phone.shows(0xFFFFFF, 0, 302, 60, 18));
        // The left soft key declines and returns to state 7, while the right soft key (below)
        // starts the ride in state 34.
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitForState(7);
        Phone.choose(2);
        Phone.waitForState(20);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitForState(34);
        assertEquals(1, DCLoop.stage);
        assertEquals(4, game.mode);
        // quitRide brings the game back to state 5 for the next test.
        Phone.quitRide();
    }

    @Test
    public void bTheFullGameIsOfferedAfterAWonStage() {
        // no stage won yet: straight back
        Phone.choose(4);
        Phone.waitForState(5);
        Phone.playStage(0);
        // Holding right until board state 10 rides the stage to its result; fire then moves to
        // state 35, and the left soft key returns to the menu.
        Phone.rideUntil(10, true, 60000);
        Phone.key(Phone.FIRE);
        Phone.waitForState(35);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitForState(5);
        Phone.choose(4);
        Phone.waitForState(21);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitForState(5);
        // Get it: the phone is handed the Download-URL, and the menu comes back
        StringBuffer requests = new StringBuffer();
        // Every message text is appended, so endsWith matches only when the latest text ends with
        // that address.
        Message.addListener((level, title, text, error) -> requests.append(text));
        Phone.choose(4);
        Phone.waitForState(21);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> requests.toString().endsWith("http://localhost/dcloop/"), 5000);
        Phone.waitForState(5);
    }

    @Test
    public void cStateTwentyTwoPassesBack() {
        // The state is entered directly, with no key presses, so reaching state 5 shows the game
        // leaves state 22 by itself.
        game.screens.enter(22);
        Phone.waitForState(5);
    }
}
