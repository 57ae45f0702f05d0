/*
 * Plays stages through the emulated keys and checks what a ride does: a fall, a hint and a message
 * that each hold the ride until fire, pausing by soft key or by the platform, resuming from the
 * main menu, and winning a stage. All tests share one game, started once in the main menu, and run
 * in name order. Each test returns to state 5 so the next can begin there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Each test starts in the main menu and ends there.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RideTest {
    private static DCLoop game;

    @BeforeClass
    public static void start() {
        game = Phone.menu();
    }

    @Test
    public void aFallShowsTheFallPanel() {
        // playStage ends in ride state 34, and fall() taps right and then waits for board state
        // 17.
        Phone.playStage(0);
        Phone.fall();
        // the panel: pale ground, with the distance short of the first gap
        Phone.pause(300);
        assertEquals(0xFFFFEE, Phone.pixel(120, 160));
        // A distance above 66 means the train moved; below 400 means it stopped short of the first
        // gap.
        assertTrue(game.distance > 66 && game.distance < 400);
        assertTrue(!game.drawWheels);
        Phone.key(Phone.FIRE);
        // Fire leaves the fall panel for state 35, and after a fall stageWon stays false.
        Phone.waitForState(35);
        assertTrue(!game.stageWon);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitForState(5);
    }

    @Test
    public void aHintAndAMessageWaitForFire() {
        // Both values are reset so the first hint and the first message are treated as unseen and
        // show again.
        StageData.nextHint = 0;
        DCLoop.shownMask = 0;
        Phone.playStage(0);
        // The one-second pause shows that board state 8 lasts until fire is pressed.
        Phone.waitFor(() -> TrigMath.state == 8 && DCLoop.awaitingInput, 10000);
        Phone.pause(1000);
        assertEquals(8, TrigMath.state);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> TrigMath.state == 1, 3000);
        assertEquals(1, StageData.nextHint);
        // the first gap comes into view: its message stops the ride
        Phone.press(Phone.RIGHT);
        // The front car's x holding still for a second proves the ride is stopped while paused is
        // set.
        Phone.waitFor(() -> DCLoop.paused, 10000);
        Phone.release(Phone.RIGHT);
        int x = TrigMath.pointX[0];
        Phone.pause(1000);
        assertEquals(x, TrigMath.pointX[0]);
        assertEquals(4, DCLoop.shownMask);
        Phone.key(Phone.FIRE);
        // The x changing after fire shows the ride has moved on.
        Phone.waitFor(() -> TrigMath.pointX[0] != x, 3000);
        Phone.quitRide();
    }

    @Test
    public void pauseResumeQuitAndResumeFromTheMenu() {
        Phone.playStage(0);
        Phone.rideUntil(1, false, 15000);
        Phone.press(Phone.RIGHT);
        Phone.pause(400);
        Phone.release(Phone.RIGHT);
        // The left soft key opens pause menu state 33, and an unchanged x after 500 ms shows the
        // ride is frozen there.
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitForState(33);
        int x = TrigMath.pointX[0];
        Phone.pause(500);
        assertEquals(x, TrigMath.pointX[0]);
        Phone.choose(0);
        Phone.waitForState(34);
        Phone.waitFor(() -> TrigMath.pointX[0] != x, 3000);
        // the phone pausing the game opens the pause menu too
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitForState(33);
        Phone.choose(2);
        Phone.waitForState(5);
        // Resume is open and under the cursor: the ride goes on where it was
        assertEquals(0, GameState.cursor);
        int left = TrigMath.pointX[0];
        // Resume passes through state 13 before the ride returns in state 34.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitForState(13);
        Phone.waitForState(34);
        assertEquals(1, TrigMath.state);
        // The unchanged x shows the ride is resumed where it stopped, not restarted.
        assertEquals(left, TrigMath.pointX[0]);
        Phone.waitFor(() -> TrigMath.pointX[0] != left, 3000);
        Phone.quitRide();
    }

    @Test
    public void ridingToTheEndShowsTheResult() {
        // Stage index 4 is ridden with right held until board state 10, the result.
        Phone.playStage(4);
        Phone.rideUntil(10, true, 60000);
        Phone.pause(300);
        assertEquals(3, game.phase);
        assertTrue(game.score > 0);
        assertEquals(0xFFFFEE, Phone.pixel(120, 160));
        // the next stage and the rounds mode are open
        assertEquals(6, game.progress);
        assertEquals(0, GameState.status(16));
        Phone.key(Phone.FIRE);
        Phone.waitForState(35);
        assertTrue(game.stageWon);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitForState(5);
    }
}
