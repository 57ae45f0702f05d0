/*
 * Plays one campaign through the menus in four tests run in name order, reading results from the
 * game's static fields and from the lines the dialog lays out. A new campaign wins stage 1; then
 * Continue resumes it and, with the save moved to the fifth stage, finishes the group. That opens
 * the rounds mode and more of the stage list for the last two tests. Each later test relies on
 * what the earlier wins leave, such as progress 6 and the record distances.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Each test starts and ends in the main menu; they follow one game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
    private static DCLoop game;

    @BeforeClass
    public static void start() {
        game = Phone.menu();
    }

    // the dialog's text as the expected one, wrapped or not, is the same
    private static void assertText(String expected) {
        // Both sides collapse runs of whitespace to one space, so the expected "Next: Stage
        // 2\nCheckpoints: 3" matches the lines "Next: Stage 2" and "Checkpoints: 3".
        assertEquals(expected.replaceAll("\\s+", " ").trim(), String.join(" ", TextLayout.lines).replaceAll("\\s+", " ").trim());
    }

    // rides to the end of the stage, then closes the result
    private static void win() {
        // State 10 is the panel TrigMath.finish opens after a win; fire closes it, since state 10
        // closes once firePressed is set.
        Phone.rideUntil(10, true, 60000);
        Phone.key(Phone.FIRE);
    }

    // falls at the first gap of stage 1, then closes the fall panel
    private static void fall() {
        // State 1 is the ride itself; holding right adds the push to the speed each frame, and
        // state 17 is the panel finish opens after a fall.
        Phone.rideUntil(1, false, 15000);
        Phone.press(Phone.RIGHT);
        Phone.pause(800);
        Phone.release(Phone.RIGHT);
        Phone.rideUntil(17, false, 20000);
        Phone.key(Phone.FIRE);
    }

    private static void quitTheRide() {
        Phone.quitRide();
    }

    @Test
    public void aNewCampaignPlaysTheStagesInTurn() {
        Phone.choose(1);
        Phone.waitForState(7);
        Phone.choose(1);
        Phone.waitForState(11);
        assertEquals(Assets.getText(133), TextLayout.title);
        assertText(Assets.getText(44));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitForState(34);
        assertEquals(0, DCLoop.stage);
        win();
        Phone.waitForState(38);
        // In campaign mode finish copies the stage's checkpoint hits and, after a win, adds the
        // stage's score and bonus to the campaign total.
        assertText("Next: Stage 2\nCheckpoints: " + game.stageHits + "\nTotal score: " + DCLoop.totalScore);
        assertTrue(DCLoop.totalScore > 0);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitForState(34);
        // The win set stage progress to the stage plus one, so the next ride is stage 1.
        assertEquals(1, DCLoop.stage);
        Phone.quitRide();
    }

    @Test
    public void continuingPlaysTheNextStageAndTheFifthEndsTheGroup() {
        Phone.choose(1);
        Phone.waitForState(7);
        // the play menu opens on Continue
        assertEquals(0, GameState.cursor);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitForState(18);
        assertText("Next: Stage 2\nCheckpoints: " + game.lastHits + "\nTotal score: " + DCLoop.totalScore);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitForState(7);
        // a campaign saved at its fifth stage
        game.stageProgress = 4;
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitForState(18);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitForState(34);
        assertEquals(4, DCLoop.stage);
        // Winning stage 4 raises progress to max(progress, min(4 + 2, 15)) = 6; being above 5,
        // that also sets entry 16's status.
        win();
        Phone.waitForState(37);
        int sum = DCLoop.stats[0] + DCLoop.stats[1] + DCLoop.stats[2];
        assertText("Stages 1 to 5 cleared!\nYour record distances add up to " + sum + ".");
        assertEquals(1, GameState.status(11));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitForState(5);
    }

    @Test
    public void roundsPlayTheStageOnceARoundAndListTheScores() {
        Phone.choose(1);
        Phone.waitForState(7);
        // winning stage 5 opened the rounds mode
        Phone.choose(3);
        assertEquals(8, GameState.value(13));
        Phone.choose(5);
        Phone.waitForState(24);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitForState(34);
        fall();
        // The first fall ends round 1, so this waits for tierCount 1 and the ride back in state 34
        // before the second round.
        Phone.waitFor(() -> DCLoop.tierCount == 1 && GameState.state() == 34, 20000);
        fall();
        Phone.waitForState(36);
        // In this mode finish stores each round's score plus bonus at scores[tierCount].
        assertText("Round 1 : " + DCLoop.scores[0] + "\nRound 2 : " + DCLoop.scores[1] + "\n");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitForState(5);
        Phone.choose(1);
        Phone.waitForState(7);
        Phone.choose(3);
        // Choosing the mode entry again switches it from 8 back to 4 before leaving.
        assertEquals(4, GameState.value(13));
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitForState(5);
    }

    @Test
    public void stageListPlaysOnlyOpenStages() {
        // Progress 6 is what winning stage 4 left.
        assertEquals(6, game.progress);
        Phone.choose(1);
        Phone.waitForState(7);
        Phone.choose(5);
        Phone.waitForState(24);
        Phone.choose(6);
        Phone.pause(500);
        // The chosen row doesn't start a ride: the list stays in state 24.
        assertEquals(24, GameState.state());
        Phone.key(Phone.UP, Phone.RIGHT_SOFT);
        Phone.waitForState(34);
        assertEquals(5, DCLoop.stage);
        fall();
        // single mode: retry, or the menu
        Phone.waitForState(35);
        // Right soft rides the same stage again.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitForState(34);
        assertEquals(5, DCLoop.stage);
        fall();
        Phone.waitForState(35);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitForState(5);
    }
}
