/*
 * Drives one shared running game through its menus, help and about screens, moves, failed and won
 * levels and the sound option. The game starts once in startGame, so tests depend on the menu
 * state the previous one left. The test also checks that Renderer plays actions once or in a loop.
 * States are compared as the raw numbers GameScreen uses: state 2 with menuState 1 is the main
 * menu, and state 4 with phase 4 is a level's title.
 */
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// each test starts and ends at the main menu of one running game
public class GameTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        Phone.start();
    }

    @Test
    public void startsAtTheMainMenuWithoutTheStartUpQuestion()
    {
        assertEquals(2, GameScreen.state);
        assertEquals(1, GameScreen.menuState);
        // assertEquals on arrays compares references, so the live menu must be the mainMenuIds
        // array itself.
        assertEquals(GameScreen.mainMenuIds, GameScreen.menuIds);
    }

    @Test
    public void mainMenuWrapsAround() throws Exception
    {
        while(GameScreen.menuIndex != 0)
        {
            Phone.press(Phone.KEY_UP);
        }
        // From the first item, UP wraps to the last one (id 6, which ExitTest uses as EXIT), and
        // DOWN wraps back to id 2.
        Phone.press(Phone.KEY_UP);
        assertEquals(6, GameScreen.menuIds[GameScreen.menuIndex]);
        Phone.press(Phone.KEY_DOWN);
        assertEquals(2, GameScreen.menuIds[GameScreen.menuIndex]);
    }

    @Test
    public void helpAndAboutScrollAndGoBack() throws Exception
    {
        Phone.select(4);
        assertEquals(3, GameScreen.menuState);
        assertEquals("[HOW TO PLAY", GameScreen.wrappedText[0]);
        Phone.press(Phone.KEY_DOWN);
        // Each DOWN scrolls the wrapped text by one line. FIRE returns to the main menu with the
        // cursor still on the item that was chosen.
        assertEquals(1, GameScreen.scrollOffset);
        Phone.press(Phone.KEY_FIRE);
        assertEquals(1, GameScreen.menuState);
        assertEquals(4, GameScreen.menuIds[GameScreen.menuIndex]);

        Phone.select(5);
        assertEquals(4, GameScreen.menuState);
        assertEquals("[SNEGURKA", GameScreen.wrappedText[0]);
        Phone.press(Phone.KEY_FIRE);
        assertEquals(5, GameScreen.menuIds[GameScreen.menuIndex]);
    }

    @Test
    public void grabOverAPieceCollectsItAndCostsAMove() throws Exception
    {
        Phone.newGame();
        assertEquals(0, GameScreen.level);
        int moves = GameScreen.movesLeft;

        Phone.grabPiece();
        assertEquals(1, GameScreen.placedCount);
        assertEquals(moves - 1, GameScreen.movesLeft);
        // The collected piece's sprite becomes null only after its animation, so the count is
        // polled over frames.
        Phone.waitFor(() -> countPieces() == GameScreen.pieceCount - 1);

        // pause: continue, then main menu
        Phone.press(Phone.KEY_HASH);
        // Phase 1 is the pause menu; choosing item 15 returns to phase 0, play.
        assertEquals(1, GameScreen.phase);
        Phone.select(15);
        assertEquals(0, GameScreen.phase);
        Phone.press(Phone.KEY_LEFT);
        Phone.select(16);
        Phone.waitFor(() -> GameScreen.state == 2 && GameScreen.menuState == 1);
    }

    @Test
    public void levelFailedRestartsTheLevel() throws Exception
    {
        Phone.newGame();
        int moves = GameScreen.movesLeft;
        while(GameScreen.movesLeft > 0)
        {
            // Each grab away from every piece spends a move without collecting anything.
            Phone.grabNothing();
        }
        Phone.waitFor(() -> GameScreen.phase == 2);
        // The failure text is split at its newlines into wrappedText.
        assertEquals("NO MOVES LEFT!", GameScreen.wrappedText[0]);
        Phone.press(Phone.KEY_FIRE);
        Phone.waitFor(() -> GameScreen.phase == 4);
        // After the title, the level starts again with its original moves and every piece back.
        assertEquals(moves, GameScreen.movesLeft);
        assertEquals(GameScreen.pieceCount, countPieces());

        Phone.press(Phone.KEY_FIRE);
        Phone.press(Phone.KEY_HASH);
        Phone.select(16);
        Phone.waitFor(() -> GameScreen.state == 2 && GameScreen.menuState == 1);
    }

    @Test
    public void nineLevelsWithTheirGalleriesEndTheGame() throws Exception
    {
        Phone.newGame();
        for(int level = 0; level < 9; level++)
        {
            assertEquals(level, GameScreen.level);
            Phone.winLevel();
            // Each gallery belongs to three levels, so girlIndex is level / 3: levels 0 to 2 give
            // 0, and 6 to 8 give 2.
            assertEquals(level / 3, GameScreen.girlIndex);
            Phone.press(Phone.KEY_FIRE);
            if(level < 8)
            {
                Phone.waitFor(() -> GameScreen.state == 4 && GameScreen.phase == 4);
                Phone.press(Phone.KEY_FIRE);
            }
        }
        assertEquals(4, GameScreen.stateTimer);
        assertEquals("WELL DONE! YOU", GameScreen.wrappedText[0]);
        Phone.press(Phone.KEY_FIRE);

        // 52 pieces beat the top record: the name goes first, the others move down
        Phone.waitFor(() -> GameScreen.state == 2 && GameScreen.menuState == 10);
        assertEquals(52000, GameScreen.score);
        // From A, LEFT wraps to Z, then RIGHT gives A and RIGHT gives B.
        Phone.enterName(new int[] {Phone.KEY_LEFT, Phone.KEY_RIGHT, Phone.KEY_RIGHT});
        assertEquals(1, GameScreen.menuState);
        assertEquals(52000, GameScreen.highScores[0]);
        assertEquals('Z' | 'A' << 8 | 'B' << 16, GameScreen.highScores[1] & 0xffffff);
        // The old top score of 50000 shifts from index 0 to index 2, and every entry below moves
        // one place down.
        assertEquals(50000, GameScreen.highScores[2]);
        assertEquals(20000, GameScreen.highScores[8]);
    }

    @Test
    public void optionsToggleTheSound() throws Exception
    {
        Phone.select(3);
        assertEquals(2, GameScreen.menuState);
        // Labels are rebuilt on a later frame, so each one is polled rather than checked right
        // after the key.
        Phone.waitFor(() -> GameScreen.menuLabels[2].equals("SOUND OFF"));
        Phone.press(Phone.KEY_FIRE);
        Phone.waitFor(() -> GameScreen.menuLabels[2].equals("SOUND ON"));
        Phone.press(Phone.KEY_FIRE);
        Phone.waitFor(() -> GameScreen.menuLabels[2].equals("SOUND OFF"));
        Phone.select(24);
        assertEquals(1, GameScreen.menuState);
        assertEquals(3, GameScreen.menuIds[GameScreen.menuIndex]);
    }

    @Test
    public void hiddenScreenStopsTheLoop() throws Exception
    {
        int index = GameScreen.menuIndex;
        Phone.screen.hideNotify();
        // sendKey bypasses press, which would wait for a frame that never comes while the loop is
        // stopped.
        Phone.sendKey(Phone.KEY_DOWN);
        Thread.sleep(200);
        assertEquals(index, GameScreen.menuIndex);
        Phone.screen.showNotify();
        // The queued key is taken once showNotify restarts the loop. The UP below puts the cursor
        // back for the next test.
        Phone.waitFor(() -> GameScreen.menuIndex != index);
        Phone.press(Phone.KEY_UP);
    }

    @Test
    public void rendererPlaysActionsOnceOrInALoop() throws Exception
    {
        SpriteSet items = new SpriteSet("items", true, false);
        // Renderer draws through this static Graphics, so it must be set before any draw.
        Renderer.graphics = Image.createImage(176, 220).getGraphics();

        // grab: four frames, then finished
        Renderer grab = new Renderer(items, 2, 3, 1, false);
        // Positions keep 8 fraction bits, so column 2 is stored as 512.
        assertEquals(2 << 8, grab.posX);
        for(int i = 0; i < 3; i++)
        {
            grab.draw();
            assertFalse(grab.finished);
        }
        grab.draw();
        assertTrue(grab.finished);

        // piece: loops, and finish() stands it still at its first frame
        Renderer piece = new Renderer(items, 0, 0, 3, true);
        for(int i = 0; i < 10; i++)
        {
            piece.draw();
        }
        assertFalse(piece.finished);
        // finish() clears active, and a later draw or setAction must still work on the stopped
        // sprite.
        piece.finish();
        assertFalse(piece.active);
        piece.draw();
        piece.setAction(2, false);
        assertEquals(24, piece.width);
    }

    private static int countPieces()
    {
        int count = 0;
        for(int i = 0; i < GameScreen.pieceCount; i++)
        {
            // Collected pieces leave a null slot, so the non-null slots are the pieces still on
            // the board.
            if(GameScreen.pieceSprites[i] != null)
            {
                count++;
            }
        }
        return count;
    }
}
