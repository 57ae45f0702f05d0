/*
 * Checks the save record and how a new campaign is set up, driving a game opened at the main menu.
 * One test saves known values and reads record 1 of the loopRMS store back field by field. Another
 * loads first with no store and then with a six-byte record, and expects the defaults both times.
 * The last picks each difficulty in the options and starts a campaign. All tests share one static
 * game, so values one test leaves behind stay for the next.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class CampaignRulesTest {
    private static DCLoop game;

    @BeforeClass
    public static void start() {
        game = Phone.menu();
    }

    @Test
    public void theRecordHoldsTheGameInItsOrder() throws Exception {
        game.progress = 12;
        GameState.setStatus(15, 0);
        GameState.setStatus(16, 0);
        StageData.nextHint = 3;
        GameState.setStatus(11, 0);
        DCLoop.totalScore = 4321;
        game.lastHits = 4;
        game.lastMisses = 2;
        game.stageProgress = 11;
        DCLoop.stats[0] = 7000;
        DCLoop.stats[1] = 800;
        DCLoop.stats[2] = 90;
        game.savedStat = 6;
        DCLoop.shownMask = 14;
        game.saveRecord();
        RecordStore store = RecordStore.openRecordStore("loopRMS", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // Three single bytes and eleven ints: 3 + 11 × 4 = 47 bytes.
        assertEquals(47, record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        // The values in the order they are set above; entries 0, 3 and 4 are read as single bytes,
        // the rest as four-byte ints.
        int[] expected = {12, 0, 0, 3, 0, 4321, 4, 2, 11, 7000, 800, 90, 6, 14};
        for (int k = 0; k < expected.length; k++) {
            int value = k == 0 || k == 3 || k == 4 ? in.readByte() : in.readInt();
            assertEquals("value " + k, expected[k], value);
        }
    }

    @Test
    public void aShortRecordOrNoneStartsFromTheDefaults() throws Exception {
        // Deleting only when some store is listed makes the first pass load with no record at all.
        if (RecordStore.listRecordStores() != null) {
            RecordStore.deleteRecordStore("loopRMS");
        }
        // Pass 0 loads with no store, pass 1 with the six-byte record added at the end of pass 0;
        // both must reset every value set just before the load.
        for (int pass = 0; pass < 2; pass++) {
            game.progress = 12;
            DCLoop.shownMask = 14;
            GameState.setStatus(11, 0);
            GameState.setValue(9, 1);
            GameState.setStatus(15, 0);
            StageData.openTheme = 2;
            game.loadRecord();
            assertEquals(5, game.progress);
            assertEquals(0, DCLoop.shownMask);
            assertEquals(1, GameState.status(11));
            assertEquals(0, GameState.value(9));
            assertEquals(2, GameState.status(15));
            assertEquals(0, StageData.openTheme);
            // then a record cut short
            RecordStore store = RecordStore.openRecordStore("loopRMS", true);
            store.addRecord(new byte[]{12, 0, 0, 0, 0, 0}, 0, 6);
            store.closeRecordStore();
        }
    }

    @Test
    public void aNewCampaignStartsAtTheDifficultysGroup() {
        // The options are not reset between passes, so value 14 moves from 6 to 7, and difficulty
        // d starts the campaign at stage progress 5 × d with title text 133 + d.
        for (int difficulty = 1; difficulty <= 2; difficulty++) {
            Phone.choose(2);
            Phone.waitForState(8);
            Phone.choose(1);
            assertEquals(5 + difficulty, GameState.value(14));
            Phone.key(Phone.LEFT_SOFT);
            Phone.waitForState(5);
            Phone.choose(1);
            Phone.waitForState(7);
            Phone.choose(1);
            Phone.waitForState(11);
            assertEquals(Assets.getText(133 + difficulty), TextLayout.title);
            assertEquals(5 * difficulty, game.stageProgress);
            Phone.key(Phone.LEFT_SOFT);
            Phone.waitForState(7);
            Phone.key(Phone.LEFT_SOFT);
            Phone.waitForState(5);
        }
    }
}
