/*
 * Chooses the main menu's fifth entry, waits until the emulator's current MIDlet is no longer the
 * game, then checks the final state and that the saved record is 47 bytes long.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitSavesAndEndsTheGame() throws Exception {
        DCLoop game = Phone.menu();
        Phone.choose(5);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game, 5000);
        assertEquals(6, GameState.state());
        // the record: progress, entries 15 and 16, the campaign, savedStat and shownMask
        assertEquals(47, RecordStore.openRecordStore("loopRMS", false).getRecord(1).length);
    }
}
