/*
 * Checks what the game keeps in its record store across an exit and a new start, and what the
 * digit key sequence changes. Each test starts its own game with Phone.menu and leaves through
 * exit(). The first test uses the file store so its data outlives the exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * Entry 5 of the main menu quits. The wait ends when MIDletBridge reports another current
     * MIDlet, and fails after 5 s.
     */
    private static void exit(DCLoop game) {
        Phone.choose(5);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game, 5000);
    }

    @Test
    public void aGameSurvivesLeavingAndStartingAgain() {
        // With the file store, the second start reads what the first game wrote on exit.
        DCLoop game = Phone.menu("file");
        // a game under way
        game.progress = 9;
        GameState.setStatus(15, 2);
        GameState.setStatus(16, 0);
        StageData.nextHint = 2;
        GameState.setStatus(11, 0);
        DCLoop.totalScore = 1234;
        game.lastHits = 3;
        game.lastMisses = 1;
        game.stageProgress = 7;
        DCLoop.stats[1] = 2500;
        game.savedStat = 5;
        DCLoop.shownMask = 6;
        exit(game);
        // what this JVM still holds is forgotten, as on a new start of the phone
        GameState.setStatus(11, 1);
        GameState.setStatus(16, 2);
        StageData.nextHint = 0;
        DCLoop.totalScore = 0;
        DCLoop.stats[1] = 0;
        DCLoop.shownMask = 0;

        DCLoop again = Phone.menu("file");
        assertEquals(9, again.progress);
        // openTheme is not set above, so its value here comes from the game's own loading.
        assertEquals(1, StageData.openTheme);
        assertEquals(0, GameState.status(16));
        assertEquals(2, GameState.status(15));
        assertEquals(2, StageData.nextHint);
        // the campaign: Continue is shown and the play menu opens on it
        assertEquals(0, GameState.status(11));
        assertEquals(1, GameState.value(9));
        assertEquals(1234, DCLoop.totalScore);
        assertEquals(3, again.lastHits);
        assertEquals(1, again.lastMisses);
        assertEquals(7, again.stageProgress);
        assertEquals(2500, DCLoop.stats[1]);
        assertEquals(5, again.savedStat);
        assertEquals(6, DCLoop.shownMask);
        exit(again);
    }

    @Test
    public void theKeyCodeOpensAllStagesAddsBonusAndStopsSaving() throws Exception {
        // The default memory store.
        DCLoop game = Phone.menu();
        int progress = game.progress;
        // 48 to 57 are the MIDP key codes KEY_NUM0 to KEY_NUM9, so this types 7, 8, 6, 3, 2, 8, 6,
        // 4.
        Phone.key(55, 56, 54, 51, 50, 56, 54, 52);
        assertTrue(game.cheatsOn);
        // Record 1, byte 0 still holds the progress from before the cheat was turned on.
        byte[] saved = RecordStore.openRecordStore("loopRMS", false).getRecord(1);
        assertEquals(progress, saved[0]);
        // With cheats on, key 7 raises progress to 15 and sets statuses 15 and 16 to 0, and key 0
        // below adds 2000 to the bonus.
        Phone.key(55);
        assertEquals(15, game.progress);
        assertEquals(0, GameState.status(15));
        assertEquals(0, GameState.status(16));
        int bonus = game.bonus;
        Phone.key(48);
        assertEquals(bonus + 2000, game.bonus);
        exit(game);
        // After the exit the record still holds the old progress, so nothing was saved while
        // cheats were on.
        assertEquals(progress, RecordStore.openRecordStore("loopRMS", false).getRecord(1)[0]);
    }
}
