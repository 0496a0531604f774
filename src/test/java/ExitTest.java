import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

public class ExitTest
{
    @Test
    public void newRecordAndSoundAreSavedAtExitAndReadAtTheNextStart() throws Exception
    {
        Phone.start();
        Phone.select(3);
        Phone.press(Phone.KEY_FIRE);
        Phone.select(24);

        // more than 10000 points, then out through the pause menu
        Phone.newGame();
        for(int level = 0; level < 2; level++)
        {
            Phone.winLevel();
            Phone.press(Phone.KEY_FIRE);
            Phone.waitFor(() -> GameScreen.state == 4 && GameScreen.phase == 4);
            Phone.press(Phone.KEY_FIRE);
        }
        for(int i = 0; i < 3; i++)
        {
            Phone.grabPiece();
        }
        Phone.press(Phone.KEY_HASH);
        Phone.select(16);
        Phone.waitFor(() -> GameScreen.state == 2 && GameScreen.menuState == 10);
        Phone.enterName(new int[] {Phone.KEY_RIGHT, Phone.KEY_RIGHT, Phone.KEY_LEFT});
        assertEquals(11000, GameScreen.highScores[8]);
        assertEquals(10000, GameScreen.highScores[10]);

        // EXIT, YES: the MIDlet ends and the store holds the sound and the table
        Phone.select(6);
        assertEquals(5, GameScreen.menuState);
        Phone.select(12);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Main.midlet);
        RecordStore store = RecordStore.openRecordStore("VMSNEGURKA", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(1, saved[0]);
        assertEquals(11000 & 0xff, saved[7 + 4 * 8] & 0xff);

        // the next start shows it in RECORDS
        Phone.restart();
        Phone.select(33);
        assertEquals(9, GameScreen.menuState);
        assertEquals(11000, GameScreen.highScores[8]);
        assertEquals('B' | 'C' << 8 | 'B' << 16, GameScreen.highScores[9] & 0xffffff);
        Phone.press(Phone.KEY_FIRE);
        assertEquals(1, GameScreen.menuState);
    }
}
