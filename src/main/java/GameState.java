import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/** The current state, the menus' cursor, values and statuses, and the game's record. */
final class GameState {
    // the cursor of the current list
    static int cursor;

    private static int state;
    private static final int[] values = new int[32];
    // 0 shown, 1 hidden, 2 locked
    private static final int[] statuses = new int[32];

    private static RecordStore store;
    private static ByteArrayOutputStream written;

    static final int state() {
        return state;
    }

    static final void setState(int s) {
        state = s;
    }

    static final int value(int k) {
        return values[k];
    }

    static final void setValue(int k, int v) {
        values[k] = v;
    }

    static final int status(int k) {
        return statuses[k];
    }

    static final void setStatus(int k, int v) {
        statuses[k] = v;
    }

    // the record store's record, or null where there is none
    static final DataInputStream readRecord(String name) {
        try {
            store = RecordStore.openRecordStore(name, false);
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } catch (Exception ex) {
            return null;
        }
    }

    // a stream whose bytes saveRecord() stores as the record
    static final DataOutputStream writeRecord(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
            written = new ByteArrayOutputStream();
            return new DataOutputStream(written);
        } catch (Exception ex) {
            return null;
        }
    }

    static final void saveRecord() {
        try {
            if (written != null) {
                byte[] data = written.toByteArray();
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            // the record stays as it was
        }
        written = null;
    }
}
