import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The record store "DDZ" and the trial check at each start. */
public class RecordStoreTest {

    static final long DAY = 24L * 60 * 60 * 1000;

    /** A start of the MIDlet's canvas with the clock at time; the running canvas stays on screen. */
    static void startAt(long time) {
        MiningCanvas shown = MiningCanvas.instance;
        Phone.set(MiningCanvas.class, null, "startTime", time);
        Phone.run(MiningCanvas::new);
        MiningCanvas.instance = shown;
    }

    /** The saved install time, last run time and expiry. */
    static Object[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("DDZ", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.readInt();
        in.readByte();
        return new Object[] {in.readLong(), in.readLong(), in.readBoolean()};
    }

    @Test
    public void firstStartOpensTheTrialLaterStartsMoveTheLastRunAndAClockGoneBackExpiresIt() throws Exception {
        Phone.startToMainMenu(false);
        long first = (Long) Phone.get(MiningCanvas.class, null, "startTime");
        assertEquals(first, MiningCanvas.installTime);
        assertFalse(MiningCanvas.trialExpired);
        assertEquals(first, saved()[0]);
        assertEquals(first, saved()[1]);

        startAt(first + DAY);
        assertFalse(MiningCanvas.trialExpired);
        assertEquals(first, saved()[0]);
        assertEquals(first + DAY, saved()[1]);
        assertEquals(false, saved()[2]);

        // the clock at the last run
        startAt(first + DAY);
        assertTrue(MiningCanvas.trialExpired);
        assertEquals(true, saved()[2]);
        // once expired, a later clock does not open it again
        startAt(first + 2 * DAY);
        assertTrue(MiningCanvas.trialExpired);
        assertEquals(true, saved()[2]);
    }
}
