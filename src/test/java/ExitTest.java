import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

public class ExitTest
{
    @Test
    public void exitSavesTheRecordsAndEndsTheMidlet() throws Exception
    {
        Phone.start();

        // spoil the saved table: exit must write it anew
        RecordStore store = RecordStore.openRecordStore("VMSNEGURKA", false);
        store.setRecord(1, new byte[64], 0, 64);
        store.closeRecordStore();

        Phone.select(6);
        assertEquals(5, GameScreen.menuState);
        Phone.select(12);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Main.midlet);

        store = RecordStore.openRecordStore("VMSNEGURKA", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(50000 & 0xff, saved[7] & 0xff);
        assertEquals(50000 >> 8, saved[8] & 0xff);
        assertEquals('-', saved[11]);
    }
}
