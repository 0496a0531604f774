import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// runs the MIDlet in this JVM under MicroEmulator's Headless and presses its keys
final class Phone
{
    /**
     * MIDP key codes of the keypad keys 2, 4, 5, 6, 8 and #.
     */
    static final int KEY_UP = 50;
    static final int KEY_LEFT = 52;
    static final int KEY_FIRE = 53;
    static final int KEY_RIGHT = 54;
    static final int KEY_DOWN = 56;
    static final int KEY_HASH = 35;

    static GameScreen screen;

    interface Condition
    {
        boolean holds();
    }

    // start the game and skip the intro to the main menu
    static void start() throws Exception
    {
        // The system class loader gives the game the test's own classes, so the tests can read
        // GameScreen's static fields. The record store is kept in memory.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Main"});
        toMainMenu();
    }

    // start the game again on the same phone, with its record store
    static void restart() throws Exception
    {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        toMainMenu();
    }

    private static void toMainMenu() throws Exception
    {
        // The old screen can stay current for a while after a restart, so only a different
        // GameScreen counts. Until then waitFor locks on Phone.class.
        GameScreen previous = screen;
        screen = null;
        waitFor(() -> Main.midlet != null && Display.getDisplay(Main.midlet).getCurrent() instanceof GameScreen
            && Display.getDisplay(Main.midlet).getCurrent() != previous);
        screen = (GameScreen) Display.getDisplay(Main.midlet).getCurrent();
        waitFor(() -> GameScreen.state == 1);
        press(KEY_FIRE);
        waitFor(() -> GameScreen.state == 2 && GameScreen.menuState == 1);
    }

    // wait, between two frames, until the condition holds
    static void waitFor(Condition condition) throws InterruptedException
    {
        // Fails with "timed out" after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while(true)
        {
            // Holding the screen's lock keeps the check from running in the middle of a frame.
            Object lock = screen != null ? screen : Phone.class;
            synchronized(lock)
            {
                if(condition.holds())
                {
                    return;
                }
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    // press and release a key, and wait for the frame that takes it
    static void press(int key) throws InterruptedException
    {
        pressWhen(() -> true, key);
    }

    // press a key between the two frames where the condition holds
    static void pressWhen(Condition condition, int key) throws InterruptedException
    {
        // The key goes in inside the check, under the lock, right when the condition holds. The
        // second wait lets the game take the release before the next key.
        waitFor(() -> !screen.releasePending && condition.holds() && sendKey(key));
        waitFor(() -> !screen.releasePending);
    }

    static boolean sendKey(int key)
    {
        screen.keyPressed(key);
        screen.keyReleased(key);
        return true;
    }

    // index of a piece, not collected, whose square widened by the margin holds the player's centre
    static int pieceNear(int margin)
    {
        Renderer player = GameScreen.playerSprite;
        // Shifting by 8 drops the fraction bits: 512 becomes pixel 2.
        int centerX = (player.posX >> 8) + player.width / 2;
        int centerY = (player.posY >> 8) + player.height / 2;
        for(int i = 0; i < GameScreen.pieceCount; i++)
        {
            Renderer piece = GameScreen.pieceSprites[i];
            if(piece != null && piece.state != 2
                && centerX >= (piece.posX >> 8) - margin && centerX < (piece.posX >> 8) + piece.width + margin
                && centerY >= (piece.posY >> 8) - margin && centerY < (piece.posY >> 8) + piece.height + margin)
            {
                return i;
            }
        }
        return -1;
    }

    // grab where the player stands still over a piece: at the end of its curve
    static void grabPiece() throws InterruptedException
    {
        // With margin 0 the centre must lie inside the piece itself.
        pressWhen(() -> GameScreen.phase == 0 && GameScreen.easeProgress == 256
            && GameScreen.playerSprite.state == 0 && pieceNear(0) >= 0, KEY_FIRE);
        // Waits for the grab to finish so the next key is not lost.
        waitFor(() -> GameScreen.playerSprite.state == 0);
    }

    // grab far from every piece
    static void grabNothing() throws InterruptedException
    {
        // A 16-pixel margin keeps the grab well clear of every piece.
        pressWhen(() -> GameScreen.phase == 0 && GameScreen.playerSprite.state == 0 && pieceNear(16) < 0, KEY_FIRE);
        waitFor(() -> GameScreen.playerSprite.state == 0);
    }

    // play the level until all its pieces are collected, and open its gallery
    static void winLevel() throws InterruptedException
    {
        while(GameScreen.placedCount < GameScreen.pieceCount)
        {
            grabPiece();
        }
        waitFor(() -> GameScreen.phase == 3);
        press(KEY_FIRE);
        // Waits until the gallery is fully shown, so the FIRE that follows leaves it.
        waitFor(() -> GameScreen.state == 5 && GameScreen.stateTimer == 2 && GameScreen.animCounter == 30);
    }

    // choose the name's letters, one key press moving from the letter before
    static void enterName(int[] keys) throws InterruptedException
    {
        for(int i = 0; i < keys.length; i++)
        {
            press(keys[i]);
            press(KEY_FIRE);
        }
        // The last FIRE confirms the name.
        press(KEY_FIRE);
    }

    // start a new game from the main menu and skip the level's title
    static void newGame() throws InterruptedException
    {
        select(2);
        waitFor(() -> GameScreen.state == 4 && GameScreen.phase == 4);
        press(KEY_FIRE);
    }

    // move the menu cursor to the item with this text index and select it
    static void select(int item) throws InterruptedException
    {
        // The item must be in the current menu. The cursor wraps, so otherwise this never stops.
        while(GameScreen.menuIds[GameScreen.menuIndex] != item)
        {
            press(KEY_DOWN);
        }
        press(KEY_FIRE);
    }
}
