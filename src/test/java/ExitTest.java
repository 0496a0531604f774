/*
 * Shows that a new record and the sound setting survive leaving the game and are read back on the
 * next start. The game runs on the emulator's in-memory record store from Phone.start;
 * Phone.restart reuses that store. The test passes the 10000 entry, leaves through EXIT, then
 * reads record 1 directly. Last, it checks that the RECORDS screen draws the new score with the
 * font's digit glyphs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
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
        // Options is item 3, and one FIRE there toggles the sound; the stored first byte is later
        // expected to be 1. Item 24 leaves the options.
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
        // The pieces from both won levels and these three grabs bring the score to 11000, which is
        // just above the 10000 entry.
        for(int i = 0; i < 3; i++)
        {
            Phone.grabPiece();
        }
        Phone.press(Phone.KEY_HASH);
        Phone.select(16);
        Phone.waitFor(() -> GameScreen.state == 2 && GameScreen.menuState == 10);
        Phone.enterName(new int[] {Phone.KEY_RIGHT, Phone.KEY_RIGHT, Phone.KEY_LEFT});
        // Scores sit at even indices, and each name is at the odd index after its score. 11000
        // takes index 8, and the 10000 it beat moves down to index 10.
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
        // Seven bytes come before the table and each int takes four, so index 8 is at byte 7 + 32
        // = 39. That byte is compared unsigned with 11000 & 0xff, which is 248.
        assertEquals(11000 & 0xff, saved[7 + 4 * 8] & 0xff);

        // the next start shows it in RECORDS
        Phone.restart();
        Phone.select(33);
        assertEquals(9, GameScreen.menuState);
        assertEquals(11000, GameScreen.highScores[8]);
        // The cursor starts at A and each letter starts from the one before: RIGHT, RIGHT, LEFT
        // pick B, C, B. They are packed one byte a letter from the low end.
        assertEquals('B' | 'C' << 8 | 'B' << 16, GameScreen.highScores[9] & 0xffffff);

        // its digits are the font's digit glyphs: each glyph gets its own colour, read back from a frame
        for(int i = 0; i < GameScreen.glyphChars.length(); i++)
        {
            Image glyph = Image.createImage(8, 8);
            Graphics graphics = glyph.getGraphics();
            graphics.setColor(0x800000 | i);
            graphics.fillRect(0, 0, 8, 8);
            // Each square's blue byte equals the glyph's position in glyphChars, so a sampled
            // pixel tells which character was drawn there.
            GameScreen.fontSprites.images[15 + i] = glyph;
        }
        Image frame = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        Phone.waitFor(() -> paint(frame.getGraphics()));
        // A block 28*3 high is centred between the top and bottom offsets, and the row is 8*3 plus
        // 4*12 below its top. Columns are 8-pixel cells of an 80-wide centred row, each sampled
        // one pixel in.
        int rowY = GameScreen.topOffset + (GameScreen.screenHeight - GameScreen.topOffset - GameScreen.bottomOffset - 28 * 3) / 2 + 8 * 3 + 4 * 12;
        StringBuffer digits = new StringBuffer();
        int[] pixel = new int[1];
        for(int i = 0; i < 6; i++)
        {
            frame.getRGB(pixel, 0, 1, (GameScreen.screenWidth - 80) / 2 + 8 * i + 1, rowY + 1, 1, 1);
            digits.append(GameScreen.glyphChars.charAt(pixel[0] & 0xff));
        }
        assertEquals("011000", digits.toString());
        Phone.press(Phone.KEY_FIRE);
        assertEquals(1, GameScreen.menuState);
    }

    // draw a frame of the game now
    private static boolean paint(Graphics graphics)
    {
        // Called from waitFor, so it draws while holding the screen's lock, between two game-loop
        // frames. Returning true ends the wait after one call.
        GameScreen.lastFrameTime = 0;
        Phone.screen.paint(graphics);
        return true;
    }
}
