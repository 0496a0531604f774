/*
 * Runs a full-screen game canvas on its own thread, driven by a repaint handshake: run() asks for
 * a repaint and waits until paint() clears repaintPending, and paint() advances the state machine
 * through updateState at most once every 25 ms. The value of state selects intro, menu, level
 * preparation, play or the end-of-level picture, and every handler draws through the shared static
 * graphics and reads the static key flags that keyPressed sets, clearing them with clearKeys once
 * a press is used. Menus share menuIds, menuLabels and menuIndex, which setMenu fills, and
 * menuState picks the screen; play uses phase, pieces read from levels.bin and a player sprite
 * that flies along random cubic Bézier curves. Heavy loading is split across frames with
 * stateTimer, so a title or clock frame is drawn before the work starts. High scores and the sound
 * flag live in one 64-byte record-store record with little-endian ints.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All fields are static apart from the paint and key handshake flags and the menu hand-off flags,
 * so state carries over from one handler to the next through these statics rather than through
 * parameters.
 */
public final class GameScreen extends Canvas implements Runnable
{
    /**
     * Time in milliseconds of the last updateState call; paint compares the clock against it to
     * keep updates at least 25 ms apart.
     */
    public static long lastFrameTime;
    /**
     * Code read by updateState: -1 exit, 0 load intro, 1 intro, 2 menus, 3 prepare level, 4 play,
     * 5 level picture, 6 prepare menu; it is only changed through setState.
     */
    public static int state;
    /**
     * Sub-state of play: 5 sets up the level, 4 shows the level label, 0 is active play, 1 the
     * pause menu, 2 failed and 3 completed.
     */
    public static int phase;
    /**
     * Per-state counter: frames shown for the current intro image, and in initGame, initMenu and
     * updateGallery the step number that spreads loading over several frames.
     */
    public static int stateTimer;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * 0 or 1, toggled from the confirm, options and pause menus and kept in byte 0 of the saved
     * record.
     */
    public static int sound;
    /**
     * Incremented once per loop pass in run; play activates a random piece when its low two bits
     * are zero, so once every four frames.
     */
    public static int tickCount;
    /**
     * Font and UI image set: 0-7 frame pieces, 9 and 10 scroll arrows, 13 and 14 the cursor pair,
     * other low indices as soft-key images, and glyph images from 15 on in glyphChars order.
     */
    public static SpriteSet fontSprites;
    /**
     * Per-level image set: images 1 to 10 are the move-counter digits, and it is also handed to
     * every Renderer.
     */
    public static SpriteSet itemSprites;
    /**
     * Gains 1000 per collected piece; initMenu compares it against the stored table to decide
     * whether a name entry follows.
     */
    public static int score;
    /**
     * Runs from 0 to 8 within a game: level / 3 picks the picture set and level % 3 the stage, so
     * level 4 is labelled 2-2.
     */
    public static int level;
    /**
     * Set to level / 3; selects the girlN.bin file and the six-value row of girlOffsets.
     */
    public static int girlIndex;
    /**
     * Byte 1 of the saved record; written as 1 when the record is first created and otherwise only
     * carried through.
     */
    public static int saveFormat;
    public static int animCounter;
    public static int delayCounter;
    /**
     * Index of the name letter being edited; it starts at 0 and entry ends once it passes 3.
     */
    public static int cursorPos;
    /**
     * Character code of the letter under the cursor, kept in 65..90 ('A'..'Z') with wrap-around at
     * both ends.
     */
    public static int currentLetter;
    /**
     * Name packed one character per byte, first letter in the low byte, as stored in the odd slots
     * of highScores.
     */
    public static int nameCode;
    /**
     * Drives blinking: a letter is drawn while (blinkTick & 7) <= 3, so it shows for four ticks
     * and hides for the next four.
     */
    public static int blinkTick;
    /**
     * Rank 0..4 at which the new score is inserted, or -1 when it beats none of them.
     */
    public static int insertIndex;
    /**
     * Cursor position within menuIds and menuLabels; it also picks the page shown by drawListBox
     * when a list has more than seven rows.
     */
    public static int menuIndex;
    /**
     * Text id of the entry under the cursor, refreshed by runMenu and compared by the menu
     * handlers against ids such as 2 (start) or 12 and 13.
     */
    public static int selectedItem;
    /**
     * Which screen updateMenu handles; 0 is a one-frame entry state that chooses the real one.
     */
    public static int menuState;
    /**
     * First visible line of drawScrollList; setMenu (on a new array) and wrapText reset it to 0.
     */
    public static int scrollOffset;
    /**
     * Top and bottom margins used by list layout; drawBackground sets them to 0 and 8 each time it
     * runs.
     */
    public static int topOffset;
    public static int bottomOffset;
    /**
     * X position kept across lines of drawScrollList, so one "[" line sets a shared left edge for
     * the lines that follow it until a "]" line.
     */
    public static int lineX;
    /**
     * Set while the canvas is hidden; paint then skips all drawing and updates but still releases
     * the waiting thread.
     */
    public boolean paused;
    /**
     * Text ids of the current menu; setMenu compares the array reference, not its contents.
     */
    public static int[] menuIds;
    /**
     * Five (score, name) pairs at even and odd indexes; twelve entries leave a spare sixth pair so
     * the shift in name entry can move rank 4 down without leaving the array.
     */
    public static int[] highScores;
    public static Image[] introImages;
    public static Image[] girlImages;
    public static Image[] levelImages;
    /**
     * Labels for menuIds; "#" is an empty row and "$" is an entry that takes no row, and the
     * cursor skips both.
     */
    public static String[] menuLabels;
    public static int introIndex;
    /**
     * Number of pieces in the loaded level, the first header byte of its record in levels.bin.
     */
    public static int pieceCount;
    /**
     * Moves allowed for the level (second header byte), copied into movesLeft at each level start.
     */
    public static int levelMoves;
    /**
     * Recomputed by drawGame: after it runs boardX is the panel's left edge and boardY sits 10
     * below the board top, the origin of the 129 by 129 play area.
     */
    public static int boardX;
    public static int boardY;
    /**
     * Added to easeProgress each frame; the third header byte, so a larger value makes the player
     * cross a curve in fewer frames.
     */
    public static int easeStep;
    /**
     * Bézier start, end and two control points in whole pixels; the start is the player's
     * position, the end the centre of a target piece.
     */
    public static int fromX;
    public static int fromY;
    public static int toX;
    public static int toY;
    public static int ctrl1X;
    public static int ctrl2X;
    public static int ctrl1Y;
    public static int ctrl2Y;
    /**
     * Curve parameter from 0 to 256; 256 means the current curve is done and a new one is chosen.
     */
    public static int easeProgress;
    public static int movesLeft;
    /**
     * Pieces collected this level; it drives the board reveal and the level-complete test.
     */
    public static int placedCount;
    /**
     * Moving player; posX and posY are 8.8 fixed point, as the >> 8 reads show, and posX == -256
     * marks a player not yet placed.
     */
    public static Renderer playerSprite;
    /**
     * One Renderer per piece; a slot becomes null once its collect animation ends, and later loops
     * skip null slots.
     */
    public static Renderer[] pieceSprites;
    public static Session session;
    /**
     * Lines produced by wrapText for scroll lists, list boxes and level labels.
     */
    public static String[] wrappedText;
    public static Image clockImage;
    public static Image backgroundImage;
    public boolean newHighScore;
    public boolean messagePending;
    public boolean releasePending;
    /**
     * Graphics of the current paint call, also handed to Renderer, and only valid while
     * updateState runs inside paint.
     */
    public static Graphics graphics;
    public static Random random;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean firePressed;
    public static boolean cancelPressed;
    public static boolean selectPressed;
    public static boolean hashPressed;
    /**
     * Raw code of the last accepted key press.
     */
    public static int lastKeyCode;

    /**
     * Handshake flag: run sets it before repaint and waits while it is true; every path through
     * paint clears it and calls notifyAll.
     */
    public boolean repaintPending;
    /**
     * Fill colour used behind each of the three intro images, matched by index with logoNames.
     */
    public static final int[] introColors = new int[] {0, 0xffffff, 0};
    public static final String logoNames[] = new String[] {
				"logo2",
				"logo",
				"title"
	};
    /**
     * Character order of the font: the glyph of character i is fontSprites image i + 15, and
     * characters not listed are not drawn.
     */
    public static String glyphChars = "!\u00A1\"'():.?\u00BF,\u00C2-0123456789\u00C4\u00D6\u00DC\u00C0\u00C9\u00C8\u00CA\u00DB"
        + "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00CC\u00D2\u00D9\u00C1\u00CD"
        + "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041A\u041B\u041C"
        + "\u041D\u041E\u041F\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428"
        + "\u0429\u042A\u042B\u042C\u042D\u042E\u042F"
        + "\u00D3\u00DA\u00C3\u00C7\u00D5\u0104\u0106\u0118\u0141\u0143\u015A\u017B"
        + "\u0179\u011E\u0130\u015E\u00D1";
    /**
     * Menu contents as indexes into Text.strings, which are also the ids compared with
     * selectedItem.
     */
    public static final int[] mainMenuIds = new int[] {0x2,0x3,0x21,0x4,0x5,0x6};
    /**
     * With hasTitle set, runMenu keeps the cursor off the first two entries, so only the later ids
     * of these menus can be chosen.
     */
    public static final int[] confirmMenuIds = new int[] {0x19,0x14,0xc,0xd};
    public static final int[] pauseMenuIds = new int[] {0xe,0x14,0xf,0x10};
    public static final int[] exitMenuIds = new int[] {0xb,0x14,0xc,0xd};
    public static final int[] optionsMenuIds = new int[] {0x3,0x14,0x7,0x14, 0x18};
    /**
     * Three bytes per piece: unsigned x and y offsets from the play-area origin and a value added
     * to 3 to pick the piece's sprite action.
     */
    public static byte[] levelData;
    /**
     * Six values per picture set: three (x, y) offsets for overlay images 4, 5 and 6; eighteen
     * values cover sets 0 to 2, that is levels 0 to 8.
     */
    public static final int[] girlOffsets;

    /**
     * The first five paint calls only read the screen size and clear to white before any state
     * runs.
     */
    public int warmupFrames;

    // random integer
    private static int randomInt(int bound)
    {
        // Random.nextInt can be negative and % keeps the sign, so the negative case is shifted up:
        // -7 % 5 is -2, plus 5 gives 3, for a result in 0..bound-1.
        int val = random.nextInt() % bound;
        if(val < 0)
        {
            val += bound;
        }

        return val;
    }

    // maximum pixel width of string array
    private static int maxTextWidth(String[] items)
    {
        // Every glyph is 8 pixels wide, so a label's width is its length times 8.
        int maxW = 0;
        for(int i = 0; i < items.length; i++)
        {
            if(items[i].length() * 8 > maxW)
            {
                maxW = items[i].length() * 8;
            }
        }

        return maxW;
    }

    // set menu
    private static void setMenu(int menuKind, int[] items, int selectedId)
    {
        menuState = menuKind;
        // Labels are rebuilt and scrolling reset only when a different array is passed, so calling
        // again with the same array keeps labels rewritten in place, such as the sound entry, and
        // only moves the cursor.
        if(menuIds != items)
        {
            // scroll offset
            scrollOffset = 0;

            // menu labels
            menuLabels = new String[items.length];
            for(int i = 0; i < menuLabels.length; i++)
            {
                menuLabels[i] = Text.strings[items[i]];
            }
            menuIds = items;
        }

        // selected index
        for(int i = 0; i < menuIds.length; i++)
        {
            if(menuIds[i] == selectedId)
            {
                menuIndex = i;
            }
        }
    }

    // index of item in array
    private static int indexOf(int[] items, int item)
    {
        int i;
        // Returns items.length when the item is not found.
        for(i = 0; i < items.length && items[i] != item; i++) {}
        return i;
    }

    private void showMenu(boolean hasTitle, int softKeyLeft, int softKeyRight)
    {
        // Passing -1 for both coordinates lets drawListBox centre the box on screen.
        runMenu(-1, -1, hasTitle);
        drawSoftKeys(softKeyLeft, softKeyRight);
    }

    private void runMenu(int menuX, int menuY, boolean hasTitle)
    {
        // Read before this frame's up or down keys move the cursor, so a select handled by the
        // caller refers to the entry highlighted when the frame started.
        selectedItem = menuIds[menuIndex];

        int wrapIndex;
        if(hasTitle)
        {
            // With a title the first two rows are out of cursor reach, and the cursor wraps
            // between wrapIndex and the last entry: in a four-entry titled menu, up from index 2
            // goes to 3.
            wrapIndex = 2;
        }
        else
        {
            wrapIndex = 0;
        }

        drawListBox(menuLabels, menuX, menuY, -1, -1, true);

        if(upPressed)
        {
            // Steps again as long as it lands on a "#" or "$" row, so the cursor never rests on a
            // spacer.
            do
            {
                menuIndex--;
                if(menuIndex < wrapIndex)
                {
                    menuIndex = menuLabels.length - 1;
                }
            }
            while(menuLabels[menuIndex].equals("#") || menuLabels[menuIndex].equals("$"));
            // Clearing the flags makes one press move the cursor one row, not one row per frame.
            clearKeys();
        }

        if(downPressed)
        {
            do
            {
                menuIndex++;
                if(menuIndex > menuLabels.length - 1)
                {
                    menuIndex = wrapIndex;
                }
            }
            while(menuLabels[menuIndex].equals("#") || menuLabels[menuIndex].equals("$"));
            clearKeys();
        }
    }

    private void drawScrollList(String[] items)
    {
        // calc shown lines
        int textH = 12;
        // Height left for lines after margins, 8 pixels and 14 more for the arrows; with a
        // 208-pixel screen, top 0 and bottom 8 that is 208 - 8 - 8 - 14 = 178, which /12 gives 14
        // lines.
        int visibleCount = (screenHeight - topOffset - bottomOffset - 8);
        visibleCount -= 6 + 8;

        int listH = visibleCount;
        visibleCount /= textH;

        int lineY;

        // count lines
        int shownCount;
        // A list longer than the window is centred on the full window height; a short one is
        // centred on its own line count times 12.
        if(items.length > visibleCount)
        {
            shownCount = visibleCount;
            lineY = topOffset + (screenHeight - topOffset - bottomOffset - listH) / 2;
        }
        else
        {
            shownCount = items.length;
            lineY = topOffset + (screenHeight - topOffset - bottomOffset - textH * shownCount) / 2;
        }

        // Left edge of the 8-pixel arrow images, centred horizontally.
        int arrowX = (screenWidth - 8) / 2;

        // up arrow
        if(scrollOffset != 0)
        {
            graphics.drawImage(fontSprites.images[9], arrowX, lineY, 20);
        }

        // lines
        if(items.length > visibleCount)
        {
            // Moves the first line below the up arrow whenever the list can scroll at all.
            lineY += 7;
        }
        lineX = 0;
        for(int i = 0; i < scrollOffset + shownCount; i++)
        {
            String line;
            // A "[" line is drawn without the bracket and sets lineX so that it is centred; later
            // lines start at that same x, forming a block aligned to this line.
            if((line = items[i]).startsWith("["))
            {
                line = items[i].substring(1);
                lineX = (screenWidth - line.length() * 8) / 2;
            }
            if(i >= scrollOffset)
            {
                // A "]" line is drawn blank and ends the block, so following lines are centred one
                // by one again.
                if(line.startsWith("]"))
                {
                    line = "";
                    lineX = 0;
                }

                if(lineX != 0)
                {
                    drawText(lineX, lineY, line, 0);
                }
                else
                {
                    // Mode 1 centres each line on its own length.
                    drawText(0, lineY, line, 1);
                }

                lineY += textH;
            }
        }

        // down arrow
        if(scrollOffset + visibleCount < items.length)
        {
            lineY += 1;
            graphics.drawImage(fontSprites.images[10], arrowX, lineY, 20);
        }

        // up/down keys
        if(upPressed && scrollOffset > 0)
        {
            scrollOffset--;
            clearKeys();
        }

        // Scrolling is limited to 0..items.length - visibleCount, so the last line stops at the
        // bottom of the window.
        if(downPressed && scrollOffset < items.length - visibleCount)
        {
            scrollOffset++;
            clearKeys();
        }

        // Left soft key 11 only; the menu handlers test selectPressed to leave the text.
        drawSoftKeys(11, -1);
    }

    private void drawListBox(String[] items, int listX, int listY, int listW, int listH, boolean showCursor)
    {
        // Both cursor images are assumed to share the size of image 13.
        int cursorW = fontSprites.images[13].getWidth();
        int cursorH = fontSprites.images[13].getHeight();

        int topIndex = 0;
        int listSize;
        int bottomIndex;
        // Lists longer than seven rows are paged in sevens chosen by the cursor: menuIndex 9 shows
        // rows 7 to 13, cut back to the list's length.
        if((listSize = items.length) > 7)
        {
            listSize = 7;
            topIndex = (menuIndex / 7) * 7;
            bottomIndex = topIndex + 7;
        }
        else
        {
            bottomIndex = listSize;
        }

        if(topIndex < 0)
        {
            topIndex = 0;
        }
        if(bottomIndex > items.length)
        {
            bottomIndex = items.length;
        }

        // Each "$" entry anywhere in the list removes one row of height, even from a paged list.
        int visibleCount = listSize;
        for(int i = 0; i < items.length; i++)
        {
            if(items[i].equals("$"))
            {
                visibleCount--;
            }
        }

        // width
        if(listW == -1)
        {
            // Width is the longest label plus 8, plus room for the two cursor images and gaps when
            // a cursor is shown.
            listW = maxTextWidth(items) + 8;
            if(showCursor)
            {
                listW += cursorW * 4 + 8;
            }
        }

        // height
        if(listH == -1)
        {
            // Rows are 12 pixels apart plus 24 of padding: four visible rows give 3 * 12 + 24 =
            // 60.
            listH = (visibleCount - 1) * 12 + 16 + 8;
        }

        // position
        if(listX == -1)
        {
            // Centres allowing for the 8-pixel border that drawFrame adds on each side.
            listX = (screenWidth - listW - 8 * 2) / 2;
        }
        if(listY == -1)
        {
            listY = (screenHeight - listH - 8 * 2 - topOffset - bottomOffset) / 2 + topOffset;
        }

        // A paged list gets a frame 8 pixels taller with arrow images above and below its rows.
        if(items.length > 7)
        {
            drawFrame(listX, listY - 4, listW, listH + 8, 0);

            graphics.drawImage(fontSprites.images[9], (screenWidth - 8) / 2, (listY + 16 - 4) - 3, 20);

            graphics.drawImage(fontSprites.images[10], (screenWidth - 8) / 2, listY + listH + 3, 20);
        }
        else
        {
            drawFrame(listX, listY, listW, listH, 0);
        }

        // Rows start 8 pixels in and 16 pixels down from the frame's top-left corner.
        listX += 8;
        listY += 8 + 8;

        for(int i = topIndex; i < bottomIndex; i++)
        {
            // "$" entries take no row; "#" entries leave an empty 12-pixel row.
            if(items[i].equals("$"))
            {
                continue;
            }
            else if(items[i].equals("#"))
            {
                listY += 12;
                continue;
            }

            int textX = listX;
            // Text width minus 1 ignores the last glyph's right gap when centring the label in the
            // box.
            int textW = items[i].length() * 8 - 1;
            textX = textX + (listW - textW) / 2;

            if(showCursor &&
                i == menuIndex)
            {
                // Image 14 goes left of the label and image 13 right of it, each 4 pixels clear of
                // the text.
                graphics.drawImage(fontSprites.images[14], (textX - 4) - cursorW, listY - 2, 20);

                graphics.drawImage(fontSprites.images[13], (textX + textW) + 4, listY - 2, 20);
            }

            drawText(textX, listY, items[i], 0);
            listY += 12;
        }
    }

    private static void drawFrame(int boxX, int boxY, int boxW, int boxH, int mode)
    {
        // The box is filled with this colour before the border images are drawn on top.
        graphics.setColor(0x1C5E);
        // Mode bit 1 centres horizontally and bit 2 vertically, both allowing for the 8-pixel
        // border on each side.
        if((mode & 1) == 1)
        {
            boxX = (screenWidth - boxW - 8 * 2) / 2;
        }
        if((mode & 2) == 2)
        {
            boxY = (screenHeight - boxH - 8 * 2) / 2;
        }

        Image tl = fontSprites.images[0];
        Image left = fontSprites.images[1];
        Image bl = fontSprites.images[2];
        Image top = fontSprites.images[3];
        Image bottom = fontSprites.images[4];
        Image right = fontSprites.images[5];
        Image br = fontSprites.images[6];
        Image tr = fontSprites.images[7];

        // fill
        graphics.fillRect(boxX + 8, boxY + 8, boxW, boxH);

        // dimensions
        boxW += 8;
        boxH += 8;

        // horizontal edges
        for(int i = 1; i < boxW / 8; i++)
        {
            graphics.drawImage(top, boxX + i * 8, boxY, 20);

            graphics.drawImage(bottom, boxX + i * 8, boxY + boxH, 20);
        }

        graphics.drawImage(top, (boxX + boxW) - 8, boxY, 20);

        graphics.drawImage(bottom, (boxX + boxW) - 8, boxY + boxH, 20);

        // vertical edges
        for(int i = 1; i < boxH / 8; i++)
        {
            graphics.drawImage(left, boxX, boxY + i * 8, 20);

            graphics.drawImage(right, boxX + boxW, boxY + i * 8, 20);
        }

        graphics.drawImage(left, boxX, (boxY + boxH) - 8, 20);

        graphics.drawImage(right, boxX + boxW, (boxY + boxH) - 8, 20);

        // corners
        graphics.drawImage(tl, boxX, boxY, 20);

        graphics.drawImage(bl, boxX, boxY + boxH, 20);

        graphics.drawImage(tr, boxX + boxW, boxY, 20);

        graphics.drawImage(br, boxX + boxW, boxY + boxH, 20);
    }

    private int drawText(int textX, int textY, String text, int mode)
    {
        // Mode bits: 1 centres horizontally, 2 centres vertically, 4 right-aligns using textX as
        // the right margin, and exactly 3 also draws a centred frame behind the text.
        int textW = text.length() * 8;

        // position
        if((mode & 1) == 1)
        {
            textX = (screenWidth - textW) / 2;
        }
        if((mode & 2) == 2)
        {
            textY = (screenHeight - 8) / 2 - 1;
        }

        // right align
        if((mode & 4) == 4)
        {
            textX = (screenWidth - textW) - textX;
        }

        // background box
        if(mode == 3)
        {
            // For "ABC" on a 176-wide screen the text starts at 76, and the frame gets boxX (176 -
            // 32 - 16) / 2 = 64 with fill from 72 to 104, enclosing the text with 4 pixels each
            // side.
            drawFrame(0, 0, textW + 8, 16, 3);
            textY += 1;
        }

        // draw characters
        for(int i = 0; i < text.length(); i++)
        {
            drawGlyph(textX, textY, text.charAt(i));
            textX += 8;
        }

        return textW;
    }

    private static void drawGlyph(int x, int y, int chr)
    {
        // Space and control characters draw nothing, but drawText still advances 8 pixels for
        // them.
        if(chr <= 32)
        {
            return;
        }

        int charsNum = glyphChars.length();
        int charIndex;
        // Linear search through glyphChars; a character not found draws nothing.
        for(charIndex = 0; charIndex < charsNum && glyphChars.charAt(charIndex) != chr; charIndex++) {}

        // draw glyph
        if(charIndex != charsNum)
        {
            graphics.drawImage(fontSprites.images[charIndex + 15], x, y, 20);
        }
    }

    // soft keys
    private static void drawSoftKeys(int softKeyLeft, int softKeyRight)
    {
        // left key
        if(softKeyLeft != -1)
        {
            // Soft keys are fontSprites indexes drawn 1 pixel from the bottom-left and
            // bottom-right corners; -1 skips a side.
            graphics.drawImage(fontSprites.images[softKeyLeft], 1, screenHeight - fontSprites.images[softKeyLeft].getHeight() - 1, 20);
        }

        // right key
        if(softKeyRight != -1)
        {
            graphics.drawImage(fontSprites.images[softKeyRight], screenWidth - fontSprites.images[softKeyRight].getWidth() - 1, screenHeight - fontSprites.images[softKeyRight].getHeight() - 1, 20);
        }
    }

    // draw number
    private static void drawNumber(int numX, int numY, int value, int digitCount, boolean useDigitFont)
    {
        // Starts at 10 to the power digitCount - 1 so leading zeros are drawn: 37 with two digits
        // gives 3 and then 7.
        int factor = 1;
        for(int i = 0; i < digitCount - 1; i++)
        {
            factor *= 10;
        }

        for(int i = 0; i < digitCount; i++)
        {
            int digit = value / factor;
            value -= digit * factor;
            factor /= 10;

            if(useDigitFont)
            {
                // Font digits start at image 28, which is the glyph slot of '0' (index 13 in
                // glyphChars plus 15).
                graphics.drawImage(fontSprites.images[28 + digit], numX, numY, 20);

                numX += 8;
            }
            else
            {
                graphics.drawImage(itemSprites.images[1 + digit], numX, numY, 20);

                // Item digits are stepped by the width of the '0' image, so all digits are assumed
                // equally wide.
                numX += itemSprites.images[1].getWidth();
            }
        }
    }

    // score with name letters, the active letter blinks
    private void drawNameSlot(int value, int nameId, int slotY, int activeIndex)
    {
        int slotX;
        // Six 8-pixel digits, one blank column and three letters fill 80 pixels: the first letter
        // sits 56 pixels in, and the whole slot is centred.
        drawNumber(slotX = (screenWidth - 80) / 2, slotY, value, 6, true);
        slotX += 8 * 7;

        // draw letters
        if(activeIndex != 0 || (blinkTick & 7) <= 3)
        {
            drawGlyph(slotX, slotY, nameId & 0xff);
        }
        slotX += 8;

        if(activeIndex >= 1 && (activeIndex != 1 || (blinkTick & 7) <= 3))
        {
            drawGlyph(slotX, slotY, (nameId >> 8) & 0xff);
        }
        slotX += 8;

        if(activeIndex >= 2 && (activeIndex != 2 || (blinkTick & 7) <= 3))
        {
            drawGlyph(slotX, slotY, (nameId >> 16) & 0xff);
        }
    }

    // wrap text
    private static void wrapText(String text, int maxWidth)
    {
        // lines
        String[] lines = new String[150];

        int lastIndex = 0;
        int lineStart = 0;
        int breakIndex = 0;

        // loop
        int i;
        for(i = 0; i < text.length(); i++)
        {
            // At a space the line is extended while it fits: breakIndex remembers the last fitting
            // space, and the line is emitted only once text up to this space is too wide.
            if(text.charAt(i) == ' ')
            {
                if(text.substring(lineStart, i).length() * 8 <= maxWidth)
                {
                    breakIndex = i;
                    continue;
                }

                // A single word wider than maxWidth has no earlier fitting space, so it is broken
                // at this space and stands on a line of its own.
                if(lineStart == breakIndex)
                {
                    breakIndex = i;
                }

                lines[lastIndex++] = text.substring(lineStart, breakIndex);
                lineStart = breakIndex + 1;
                breakIndex = i;
            }
            else if(text.charAt(i) == '\n')
            {
                if(text.substring(lineStart, i).length() * 8 <= maxWidth)
                {
                    lines[lastIndex++] = text.substring(lineStart, i);
                    breakIndex = lineStart = i + 1;
                }
                else
                {
                    lines[lastIndex++] = text.substring(lineStart, breakIndex);
                    lines[lastIndex++] = text.substring(breakIndex + 1, i);
                    breakIndex = lineStart = i + 1;
                }
            }
        }

        // last index
        if(!(text.charAt(i - 1) == '\n') && !(text.charAt(i - 1) == ' '))
        {
            if(text.substring(lineStart, i).length() * 8 <= maxWidth)
            {
                lines[lastIndex++] = text.substring(lineStart, i);
            }
            else
            {
                lines[lastIndex++] = text.substring(lineStart, breakIndex);
                lines[lastIndex++] = text.substring(breakIndex + 1, i);
            }
        }

        // Copies into an exact-length array so the line count is wrappedText.length.
        wrappedText = new String[lastIndex];
        for(i = 0; i < lastIndex; i++)
        {
            wrappedText[i] = lines[i];
        }

        // New text always starts scrolled to its top.
        scrollOffset = 0;
        System.gc();
    }

    // level data
    private void loadLevel(int levelIndex)
    {
        try
        {
            InputStream stream;
            // Without the resource the previously loaded level values stay in place.
            if((stream = getClass().getResourceAsStream("/levels.bin")) == null)
            {
                return;
            }

            // open stream
            DataInputStream dataStream = new DataInputStream(stream);

            // get level data
            for(int i = 0; i < levelIndex + 1; i++)
            {
                // load header
                pieceCount = dataStream.read();
                levelMoves = dataStream.read();
                easeStep = dataStream.read();

                // load data
                int dataSize = pieceCount * 3;
                levelData = new byte[dataSize];

                // read data
                readFully(dataStream, levelData, 0);
            }

            // close stream
            dataStream.close();
        }
        catch(IOException ex) {}
    }

    // read fully
    public static void readFully(DataInputStream stream, byte[] buffer, int offset)
    {
        try
        {
            int readSize;
            // Repeats because one read may return fewer bytes than asked for.
            do
            {
                readSize = stream.read(buffer, offset, buffer.length - offset);
                offset += readSize;
            }
            while(readSize != -1 && offset < buffer.length);
        }
        catch(IOException ex) {}
    }

    // load images
    private Image[] loadImages(String fileName)
    {
        // create images
        Image[] loadedImages = null;

        try
        {
            // Resource name is "/" + fileName + ".bin"; any IOException leaves the result null.
            InputStream iStream = getClass().getResourceAsStream("/" + fileName + ".bin");

            // open stream
            DataInputStream dataStream = new DataInputStream(iStream);
            loadedImages = readImages(dataStream);

            // close stream
            dataStream.close();
        }
        catch(IOException ex) {}

        return loadedImages;
    }

    // read the image count, the image sizes, then the images
    public static Image[] readImages(DataInputStream dataStream) throws IOException
    {
        // image count
        int sizeNum = dataStream.readByte();
        int[] imageSizes = new int[sizeNum];
        Image[] loadedImages = new Image[sizeNum];

        // load image sizes
        for(int i = 0; i < sizeNum; i++)
        {
            imageSizes[i] = dataStream.readInt();
        }

        // create images
        for(int i = 0; i < sizeNum; i++)
        {
            int size = imageSizes[i];
            byte[] buffer = new byte[size];

            // read
            readFully(dataStream, buffer, 0);

            // set image
            loadedImages[i] = Image.createImage(buffer, 0, size);
        }

        return loadedImages;
    }

    // clear image
    private static void clearImages(Image images[])
    {
        if(images != null)
        {
            for(int i = 0; i < images.length; i++)
            {
                // Only the slots are cleared; the array object itself stays referenced by the
                // caller.
                images[i] = null;
            }
        }
    }

    // set state
    private static void setState(int nextState)
    {
        // Once state is 7 only -1 can replace it.
        if(state != 7 || nextState == -1)
        {
            state = nextState;
        }
    }

    public final void run()
    {
        setState(0);

        try
        {
            // states loop
            while(state != -1)
            {
                // Each pass is one frame: the thread requests a repaint and sleeps on this object
                // until paint clears repaintPending and calls notifyAll.
                synchronized(this)
                {
                    repaintPending = true;
                    repaint();
                    tickCount++;

                    // wait for paint
                    while(repaintPending)
                    {
                        wait();
                    }
                }
            }
        }
        catch(Exception ex) {}

        Main.midlet.destroyApp(true);
    }

    // update
    private void updateState()
    {
        // Each state handler runs once per update frame and changes state through setState when it
        // is done.
        switch(state)
        {
        // exit
        case -1:
            return;

        // prepare intro
        case 0:
            loadIntroImages();
            return;

        // draw intro
        case 1:
            drawIntro();
            return;

        // update menu
        case 2:
            updateMenu();
            return;

        // prepare game
        case 3:
            initGame();
            return;

        // game
        case 4:
            updateGame();
            return;

        // gallery
        case 5:
            updateGallery();
            return;

        // prepare menu
        case 6:
            initMenu();
            break;
        }
    }

    public GameScreen()
    {
        releasePending = false;
        // Five warm-up paints before the state machine runs.
        warmupFrames = 5;
        try
        {
            // load language file
            Text.load("/text.lng");
        }
        catch(Exception ex) {}

        // create session
        session = new Session();

        setFullScreenMode(true);
        Display.getDisplay(Main.midlet).setCurrent(this);

        // random generator
        random = new Random();

        // load scores
        highScores = new int[12];
        loadScores();

        // The frame thread starts last, after all statics it reads are set.
        new Thread(this).start();
    }

    // load intro images
    private void loadIntroImages()
    {
        try
        {
            // load logo images
            introImages = new Image[3];
            for(int i = 0; i < 3; i++)
            {
                // Loads logo2.png, logo.png and title.png in that order.
                introImages[i] = Image.createImage(new StringBuffer().append('/').append(logoNames[i]).append(".png").toString());
            }

            // The background tile and clock image stay loaded after the intro for later screens.
            backgroundImage = Image.createImage("/back.png");
            clockImage = Image.createImage("/clock.png");
            System.gc();
        }
        catch(Exception ex) {}

        introIndex = 0;
        stateTimer = 0;

        setState(1);
    }

    // draw intro
    private void drawIntro()
    {
        int introX = (screenWidth - introImages[introIndex].getWidth()) / 2;
        int introY = (screenHeight - introImages[introIndex].getHeight()) / 2;

        // draw image
        graphics.setColor(introColors[introIndex]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(introImages[introIndex], introX, introY, 20);

        // skip intro
        if(firePressed)
        {
            stateTimer = 80;
            introIndex = 2;
        }

        // next image
        stateTimer++;
        // Each image stays for 81 updates, at least about two seconds given the 25 ms spacing.
        if(stateTimer > 80)
        {
            clearKeys();
            introIndex++;
            if(introIndex == 3)
            {
                // clear images
                for(int i = 0; i < 3; i++)
                {
                    introImages[i] = null;
                }

                stateTimer = 0;
                // Tells the first menu frame to ask the start-up question from confirmMenuIds.
                pendingStart = true;
                setState(6);
            }
            stateTimer = 0;
        }
    }

    // draw background
    private static void drawBackground()
    {
        int tileW = backgroundImage.getWidth();
        int tileH = backgroundImage.getHeight();
        // Full-screen lists are laid out with no top margin and an 8-pixel bottom margin, the
        // strip used by soft keys.
        topOffset = 0;
        bottomOffset = 8;

        // background tiles
        for(int j = 0; j < screenHeight; j += tileH)
        {
            for(int i = 0; i < screenWidth; i += tileW)
            {
                graphics.drawImage(backgroundImage, i, j, 20);
            }
        }
    }

    // update menu
    private void updateMenu()
    {
        // main menu
        if(menuState == 0)
        {
            // set menu
            setMenu(1, mainMenuIds, 2);

            if(pendingStart)
            {
                // The start-up question is shown only when Session.isUnlocked() is true; otherwise
                // the main menu appears directly.
                if(Session.isUnlocked())
                {
                    setMenu(7, confirmMenuIds, 12);
                }
                pendingStart = false;
            }
            else
            {
                // Name entry starts at the first letter with 'A'.
                cursorPos = 0;
                currentLetter = 65;

                // enter new high score
                if(newHighScore)
                {
                    menuState = 10;
                }

                // show message
                if(messagePending)
                {
                    wrapText(Text.strings[38], screenWidth - 20);
                    menuState = 11;
                    messagePending = false;
                }
            }

            System.gc();
            return;
        }

        // background
        drawBackground();

        if(menuState == 7)
        {
            showMenu(true, 11, -1);

            // Choosing id 12 turns sound on and any other choice turns it off.
            if(selectPressed)
            {
                if(selectedItem == 12)
                {
                    sound = 1;
                }
                else
                {
                    sound = 0;
                }

                clearKeys();
                setMenu(1, mainMenuIds, 2);
                return;
            }
        }

        // show text
        else if(menuState == 11)
        {
            drawScrollList(wrappedText);

            if(selectPressed)
            {
                clearKeys();
                menuState = 1;
                setMenu(1, mainMenuIds, 2);

                if(newHighScore)
                {
                    menuState = 10;
                    return;
                }
            }
        }

        // main menu
        else if(menuState == 1)
        {
            showMenu(false, 11, -1);

            if(selectPressed)
            {
                // start game
                if(selectedItem == 2)
                {
                    // A new game resets level and score, and clears the menu arrays so the next
                    // setMenu call rebuilds its labels.
                    topOffset = 0;
                    level = 0;
                    score = 0;
                    menuLabels = null;
                    menuIds = null;
                    stateTimer = 0;
                    setState(3);
                }

                // show records
                else if(selectedItem == 33)
                {
                    menuState = 9;
                }

                // show text
                else if(selectedItem == 5)
                {
                    wrapText(Text.strings[0], screenWidth - 20);
                    menuState = 4;
                }

                // show text
                else if(selectedItem == 4)
                {
                    wrapText(Text.strings[1], screenWidth - 20);
                    menuState = 3;
                }

                // options menu
                else if(selectedItem == 3)
                {
                    setMenu(2, optionsMenuIds, 7);
                }

                // exit confirmation
                else if(selectedItem == 6)
                {
                    setMenu(5, exitMenuIds, 13);
                }

                clearKeys();
                return;
            }
        }

        // high scores
        else if(menuState == 9)
        {
            // record title
            int recordY = (screenHeight - topOffset - bottomOffset - 28 * 3);
            recordY = topOffset + recordY / 2;

            drawText(0, recordY, Text.strings[33], 1);
            drawSoftKeys(11, -1);

            recordY += 8 * 3;

            // scores
            for(int i = 0; i < 5; i++)
            {
                drawNameSlot(highScores[i * 2], highScores[i * 2 + 1], recordY + i * 12, 3);
            }

            // back
            if(selectPressed)
            {
                clearKeys();
                menuState = 1;
                return;
            }
        }

        // new record prompt
        else if(menuState == 10)
        {
            // prompt
            int promptY = (screenHeight - topOffset - bottomOffset - 16 * 3);
            promptY = topOffset + promptY / 2;

            drawText(0, promptY, Text.strings[34], 1);

            promptY += 12;
            drawText(0, promptY, Text.strings[35], 1);
            promptY += 8 * 3;

            // new entered name
            nameCode &= (255 << (cursorPos * 8)) ^ 0xffffff;
            nameCode |= currentLetter << (cursorPos * 8);
            drawNameSlot(score, nameCode, promptY, cursorPos);
            drawSoftKeys(11, -1);

            // side keys
            blinkTick++;
            if(leftPressed)
            {
                // previous letter
                clearKeys();
                currentLetter--;
                if(currentLetter < 65)
                {
                    currentLetter = 90;
                    return;
                }
            }
            else if(rightPressed)
            {
                // next letter
                clearKeys();
                currentLetter++;
                if(currentLetter > 90)
                {
                    currentLetter = 65;
                    return;
                }
            }
            else if(selectPressed)
            {
                // next position
                clearKeys();
                // currentLetter is not reset, so the next position starts from the letter just
                // chosen.
                cursorPos++;
                blinkTick = 0;
                if(cursorPos > 3)
                {
                    menuState = 1;

                    // shift records
                    int i;
                    // Moves ranks insertIndex..4 down one slot; rank 4 moves into the spare sixth
                    // pair and leaves the five shown.
                    for(i = 4; i >= insertIndex; i--)
                    {
                        highScores[(i + 1) * 2] = highScores[i * 2];
                        highScores[(i + 1) * 2 + 1] = highScores[i * 2 + 1];
                    }

                    // insert record
                    i++;
                    highScores[i * 2] = score;
                    highScores[i * 2 + 1] = nameCode;
                    return;
                }
            }
        }

        // text
        else if(menuState == 4)
        {
            drawScrollList(wrappedText);

            if(selectPressed)
            {
                clearKeys();
                setMenu(1, mainMenuIds, 5);
                return;
            }
        }

        // text
        else if(menuState == 3)
        {
            drawScrollList(wrappedText);

            if(selectPressed)
            {
                clearKeys();
                setMenu(1, mainMenuIds, 4);
                return;
            }
        }

        // options menu
        else if(menuState == 2)
        {
            // Rewrites the sound label every frame from its current value; this survives because
            // setMenu keeps labels when called with the same array.
            if(sound == 1)
            {
                menuLabels[indexOf(optionsMenuIds, 7)] = new StringBuffer().append(Text.strings[7]).append(Text.strings[9]).toString();
            }
            else
            {
                menuLabels[indexOf(optionsMenuIds, 7)] = new StringBuffer().append(Text.strings[7]).append(Text.strings[8]).toString();
            }

            showMenu(true, 11, 12);

            if(selectPressed)
            {
                // Id 24 returns to the main menu with the cursor on id 3; id 7 flips sound and
                // stays in the menu.
                if(selectedItem == 24)
                {
                    setMenu(1, mainMenuIds, 3);
                }
                else if(selectedItem == 7)
                {
                    sound ^= 1;
                }

                clearKeys();
            }
            else if(cancelPressed)
            {
                setMenu(1, mainMenuIds, 3);

                clearKeys();
                return;
            }
        }

        // exit confirmation
        else if(menuState == 5)
        {
            showMenu(true, 11, 12);

            if(selectPressed)
            {
                // Id 12 exits through state -1, id 13 goes back with the cursor on the exit entry.
                if(selectedItem == 12)
                {
                    setState(-1);
                }
                else if(selectedItem == 13)
                {
                    setMenu(1, mainMenuIds, 6);
                }

                clearKeys();
            }
            else if(cancelPressed)
            {
                setMenu(1, mainMenuIds, 6);

                clearKeys();
            }
        }
    }

    // prepare game
    private void initGame()
    {
        // First frame only draws the title and frees the previous level, so the screen shows
        // something before the loading in the next frame.
        if(stateTimer == 0)
        {
            drawSoftKeys(-1, -1);

            drawTitle();
            releaseLevel();
            stateTimer++;

            return;
        }

        System.gc();

        // load images
        levelImages = loadImages("gp");
        // Item sprites and the player are created fresh for each level.
        itemSprites = new SpriteSet("items", true, false);
        playerSprite = new Renderer(itemSprites, -1, -1, 0, true);

        // level data
        loadLevel(level);

        // piece slots
        pieceSprites = new Renderer[pieceCount];

        System.gc();

        // setup
        phase = 5;
        setState(4);
    }

    // draw game screen
    private void drawGame()
    {
        // board dimensions
        int boardW = levelImages[3].getWidth() + levelImages[2].getWidth();
        // Board width is the playfield image plus the panel image to its right, and the whole
        // thing is centred.
        int boardH = levelImages[2].getHeight();
        boardX = (screenWidth - boardW) / 2;
        boardY = (screenHeight - boardH) / 2;
        int imageH = levelImages[3].getHeight();

        // draw board
        int cropH = (placedCount * imageH) / pieceCount;

        graphics.drawImage(levelImages[3], boardX, boardY, 20);

        graphics.setClip(0, boardY + (imageH - cropH), screenWidth, screenHeight);
        graphics.drawImage(levelImages[4], boardX, boardY, 20);

        // Restores the full clip for the rest of the frame.
        graphics.setClip(0, 0, screenWidth, screenHeight);

        graphics.drawImage(levelImages[0], boardX, boardY - levelImages[0].getHeight(), 20);

        graphics.drawImage(levelImages[1], boardX, boardY + levelImages[2].getHeight(), 20);

        // panel
        boardX += levelImages[3].getWidth();
        graphics.drawImage(levelImages[2], boardX, boardY, 20);

        boardY += 10;

        // move counter
        drawNumber(boardX + 68, boardY + 138, movesLeft, 2, false);

        // The player is placed once, at a random spot in the play area, after phase 5 marks it
        // unplaced.
        if(playerSprite.posX == -256)
        {
            playerSprite.setPos(boardX + randomInt(128 + 1), boardY + randomInt(128 + 1));
        }
    }

    // game loop
    private void updateGame()
    {
        if(phase == 5)
        {
            // Phase 5 resets counters and rebuilds all pieces from levelData, so it serves both a
            // new level and a retry with the score kept.
            placedCount = 0;
            delayCounter = 0;
            easeProgress = 256;
            movesLeft = levelMoves;
            phase = 4;
            playerSprite.posX = -256;
            // Label ends with the group and stage: level 4 gives "2-2".
            wrapText(new StringBuffer().append(Text.strings[18]).append((level / 3) + 1).append("-").append((level % 3) + 1).toString(), screenWidth - 20);

            // create objects
            for(int i = 0; i < pieceCount; i++)
            {
                // Each piece uses action 3 plus its type byte and starts inactive.
                pieceSprites[i] = new Renderer(itemSprites, 0, 0, 3 + levelData[i * 3 + 2], false);
                pieceSprites[i].active = false;
            }
        }
        else
        {
            // draw board
            drawGame();

            // activate a random piece
            if((tickCount & 3) == 0)
            {
                int i = randomInt(pieceCount);

                if(pieceSprites[i] != null)
                {
                    if(pieceSprites[i].finished)
                    {
                        pieceSprites[i].finish();
                    }
                    else
                    {
                        pieceSprites[i].active = true;
                    }
                }
            }

            // update objects
            boolean updatePlayer = true;
            for(int i = 0; i < pieceCount; i++)
            {
                if(pieceSprites[i] == null)
                {
                    continue;
                }

                // Pieces not collecting are pinned to their level position each frame; a
                // collecting piece (state 2) stays where it is and hides the player for that
                // frame.
                if(pieceSprites[i].state != 2)
                {
                    pieceSprites[i].setPos(boardX + (levelData[i * 3] & 0xff), boardY + (levelData[i * 3 + 1] & 0xff));
                }
                else
                {
                    updatePlayer = false;
                }

                pieceSprites[i].draw();

                // A hit counts only during the player's action 1, when the player's centre lies
                // inside the piece's rectangle.
                if(playerSprite.state == 1 && pieceSprites[i].state != 2)
                {
                    int entityX = pieceSprites[i].posX >> 8;
                    int entityY = pieceSprites[i].posY >> 8;
                    int entityW = pieceSprites[i].width;
                    int entityH = pieceSprites[i].height;

                    int playerCenterX = (playerSprite.posX >> 8) + playerSprite.width / 2;
                    int playerCenterY = (playerSprite.posY >> 8) + playerSprite.height / 2;

                    if(playerCenterX >= entityX && playerCenterY >= entityY &&
                        playerCenterX < entityX + entityW && playerCenterY < entityY + entityH)
                    {
                        // piece collected
                        pieceSprites[i].setAction(2, false);
                        // Uses the size from before setAction to keep the new frame centred where
                        // the old one was: a piece growing from 20 to 30 wide moves left by 5.
                        pieceSprites[i].setPos((pieceSprites[i].posX >> 8) - (pieceSprites[i].width - entityW) / 2, (pieceSprites[i].posY >> 8) - (pieceSprites[i].height - entityH) / 2);

                        placedCount++;
                        score += 1000;
                    }
                }

                // remove piece once its collect animation ended
                if(pieceSprites[i].state == 2 && pieceSprites[i].finished)
                {
                    playerSprite.finished = true;
                    pieceSprites[i] = null;
                }
            }

            // check player state
            if(playerSprite.state != 1)
            {
                if(placedCount == pieceCount)
                {
                    // level finished
                    phase = 3;
                    updatePlayer = false;
                }
                else if(movesLeft == 0)
                {
                    // level failed
                    wrapText(Text.strings[32], screenWidth - 20);
                    phase = 2;
                    updatePlayer = false;
                }
            }

            // player
            if(updatePlayer)
            {
                // Clips the player to the 129 by 129 play area.
                graphics.setClip(boardX, boardY, 128 + 1, 128 + 1);

                playerSprite.draw();

                graphics.setClip(0, 0, screenWidth, screenHeight);
            }

            if(phase == 4)
            {
                drawListBox(wrappedText, -1, -1, -1, -1, false);
                drawSoftKeys(11, -1);

                // skip
                if(selectPressed || delayCounter > 50)
                {
                    clearKeys();
                    phase = 0;
                }
                else
                {
                    delayCounter++;
                }
            }

            // play phase
            else if(phase == 0)
            {
                // A new curve begins only when the previous one reached 256; the target scans
                // forward with wrap-around from a random slot to the next remaining piece.
                if(easeProgress == 256)
                {
                    // random piece
                    int i = randomInt(pieceCount);
                    while(pieceSprites[i] == null)
                    {
                        i++;
                        i %= pieceCount;
                    }

                    // movement bezier coordinates
                    fromX = playerSprite.posX >> 8;
                    fromY = playerSprite.posY >> 8;

                    // Aims the player's top-left so that its centre lands on the piece's centre.
                    toX = (pieceSprites[i].posX >> 8) + pieceSprites[i].width / 2 - playerSprite.width / 2;
                    toY = (pieceSprites[i].posY >> 8) + pieceSprites[i].height / 2 - playerSprite.height / 2;

                    // Both control points are random points of the play area, so each flight bends
                    // differently.
                    ctrl1X = boardX + randomInt(128 + 1);
                    ctrl1Y = boardY + randomInt(128 + 1);
                    ctrl2X = boardX + randomInt(128 + 1);
                    ctrl2Y = boardY + randomInt(128 + 1);

                    easeProgress = 0;
                }

                // range is 0-256
                if(playerSprite.state != 1)
                {
                    // cubic bezier curve
                    long cr0 = easeProgress;
                    long cr1 = 256 - cr0;
                    long crSquare = cr0 * cr0;
                    long cr1Square = cr1 * cr1;

                    long xMath = (cr1Square * cr1) * fromX;
                    xMath += 3 * (cr1Square * cr0) * ctrl1X;
                    xMath += 3 * (cr1 * crSquare) * ctrl2X;
                    xMath += crSquare * cr0 * toX;

                    long yMath = (cr1Square * cr1) * fromY;
                    yMath += 3 * (cr1Square * cr0) * ctrl1Y;
                    yMath += 3 * (cr1 * crSquare) * ctrl2Y;
                    yMath += crSquare * cr0 * toY;

                    // scale back to 8.8 fixed point
                    playerSprite.posX = (int)(xMath >> 16);
                    playerSprite.posY = (int)(yMath >> 16);

                    easeProgress += easeStep;
                    // Clamped so the last step lands exactly on the target and triggers a new
                    // curve next frame.
                    if(easeProgress > 256)
                    {
                        easeProgress = 256;
                    }
                }

                // Fire starts action 1 and costs one move; it cannot restart while an action 1 is
                // still running.
                if(firePressed && playerSprite.state != 1)
                {
                    playerSprite.setAction(1, false);

                    movesLeft--;
                    clearKeys();
                }
                else if(playerSprite.state == 1 && playerSprite.finished)
                {
                    playerSprite.setAction(0, false);
                }

                // open pause menu
                if(leftPressed || hashPressed)
                {
                    phase = 1;

                    setMenu(1, pauseMenuIds, 15);
                    clearKeys();
                }

                if(phase == 0)
                {
                    // Right soft key 8 is drawn only while play continues this frame.
                    drawSoftKeys(-1, 8);
                }
            }

            // level failed
            else if(phase == 2)
            {
                drawListBox(wrappedText, -1, -1, -1, -1, false);
                drawSoftKeys(11, -1);
                if(selectPressed)
                {
                    clearKeys();
                    // Retrying the same level through phase 5 keeps the score already earned.
                    phase = 5;
                }
            }

            // level completed
            else if(phase == 3)
            {
                // Mode 3 draws the combined text boxed and centred on screen.
                drawText(0, 0, new StringBuffer().append(Text.strings[18]).append(Text.strings[19]).toString(), 3);
                drawSoftKeys(11, -1);
                if(selectPressed)
                {
                    clearKeys();
                    stateTimer = 0;
                    setState(5);
                }
            }

            // pause menu
            if(phase == 1)
            {
                // The sound label is rewritten only when Session.isUnlocked() is true.
                if(Session.isUnlocked())
                {
                    if(sound == 1)
                    {
                        menuLabels[indexOf(pauseMenuIds, 7)] = new StringBuffer().append(Text.strings[7]).append(Text.strings[9]).toString();
                    }
                    else
                    {
                        menuLabels[indexOf(pauseMenuIds, 7)] = new StringBuffer().append(Text.strings[7]).append(Text.strings[8]).toString();
                    }
                }

                showMenu(true, 11, -1);

                if(selectPressed)
                {
                    // quit
                    if(selectedItem == 16)
                    {
                        // Quitting goes through state 6, where the current score is checked
                        // against the table.
                        stateTimer = 0;
                        setState(6);
                    }
                    // toggle option
                    else if(selectedItem == 7)
                    {
                        sound ^= 1;
                    }
                    // continue
                    else if(selectedItem == 15)
                    {
                        phase = 0;
                    }

                    clearKeys();
                }
            }
        }
    }

    // level end animation
    private void updateGallery()
    {
        // Step 0 draws the title, step 1 frees the level and loads the picture, step 2 shows it,
        // and step 4 shows the final text after the last level.
        if(stateTimer == 0)
        {
            delayCounter = 0;
            animCounter = 0;
            drawTitle();

            stateTimer = 1;
            return;
        }
        else if(stateTimer == 1)
        {
            releaseLevel();
            System.gc();

            girlIndex = level / 3;
            girlImages = loadImages("girl" + (girlIndex + 1));
            stateTimer = 2;
            return;
        }
        else if(stateTimer == 2)
        {
            // image size
            int basePicW = girlImages[1].getWidth();
            int basePicH = girlImages[1].getHeight();

            // Four images form a 2 by 2 picture, centred using the size of image 1.
            int picX = (screenWidth - basePicW * 2) / 2;
            int picY = (screenHeight - basePicH * 2) / 2;

            // painting
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(girlImages[0], picX, picY, 20);

            graphics.drawImage(girlImages[1], picX + basePicW, picY, 20);

            graphics.drawImage(girlImages[2], picX, picY + basePicH, 20);

            graphics.drawImage(girlImages[3], picX + basePicW, picY + basePicH, 20);

            // Overlays 4 onward: 3 - level % 3 of them, so stage 1 shows three and stage 3 one;
            // bit 2 of animCounter hides the last one every other four frames, and at the final
            // count of 30 (binary 11110) it stays hidden.
            int paintNum = 3 - (level % 3);
            paintNum -= animCounter >> 2 & 1;

            for(int i = 0; i < paintNum; i++)
            {
                // Offsets come from row girlIndex of girlOffsets, two values per overlay.
                graphics.drawImage(girlImages[4 + i], picX + girlOffsets[i * 2 + girlIndex * 6], picY + girlOffsets[i * 2 + 1 + girlIndex * 6], 20);
            }

            // Waits 41 frames before the blinking starts.
            if(delayCounter <= 40)
            {
                delayCounter++;
                return;
            }

            // Select is accepted only after 30 blink frames.
            if(animCounter < 30)
            {
                animCounter++;
            }
            else
            {
                if(selectPressed)
                {
                    clearKeys();
                    level++;
                    clearImages(girlImages);

                    // winning
                    if(level == 9)
                    {
                        if(screenWidth >= 176)
                        {
                            wrapText(Text.strings[38], screenWidth - screenWidth / 4);
                        }
                        else
                        {
                            wrapText(Text.strings[38], screenWidth - 32);
                        }

                        stateTimer = 4;
                    }
                    else
                    {
                        // Otherwise the next level is prepared through state 3.
                        stateTimer = 0;
                        setState(3);
                    }
                }

                drawSoftKeys(11, -1);
            }
        }
        else if(stateTimer == 4)
        {
            drawListBox(wrappedText, -1, -1, -1, -1, false);
            if(selectPressed)
            {
                clearKeys();
                stateTimer = 0;
                setState(6);
            }
        }
    }

    // release level content
    private void releaseLevel()
    {
        clearImages(levelImages);
        itemSprites = null;
        playerSprite = null;
        levelData = null;
        pieceSprites = null;
    }

    // prepare menu
    private void initMenu()
    {
        // First frame draws the clock until the font exists, since text cannot be drawn without
        // it, and the title afterwards; loading happens on the next frame.
        if(stateTimer == 0)
        {
            drawSoftKeys(-1, -1);

            // clock
            if(fontSprites == null)
            {
                graphics.setClip(0, 0, screenWidth, screenHeight);
    
                graphics.drawImage(clockImage, (screenWidth - clockImage.getWidth()) / 2, (screenHeight - clockImage.getHeight()) / 2, 20);
            }
            else
            {
                drawTitle();
            }

            stateTimer = 2;
            return;
        }

        releaseLevel();
        System.gc();

        // check score
        insertIndex = -1;
        newHighScore = false;

        // load fonts
        if(fontSprites == null)
        {
            clockImage = null;
            fontSprites = new SpriteSet("font", true, false);
        }

        // check new score
        for(int i = 0; i < 5; i++)
        {
            // Takes the first rank the score beats strictly, so a score equal to an entry ranks
            // below it.
            if(score > highScores[i * 2])
            {
                insertIndex = i;
                newHighScore = true;
                break;
            }
        }

        stateTimer = 0;
        // Menu state 0 picks the screen that follows, such as name entry when newHighScore is set.
        menuState = 0;
        setState(2);
    }

    // background with centered title
    private void drawTitle()
    {
        // background
        drawBackground();

        // title
        drawText(0, 0, Text.strings[17], 3);
    }

    // canvas paint
    public final synchronized void paint(Graphics g)
    {
		// clear the screen during the first frames
        if(warmupFrames != 0)
        {
            // Screen size is read only during warm-up, and all layout uses these values
            // afterwards.
            screenHeight = getHeight();
            screenWidth = getWidth();

            g.setColor(0xffffff);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            warmupFrames--;
            repaintPending = false;
            notifyAll();
            return;
        }

        if(paused)
        {
            // game paused
            repaintPending = false;
            notifyAll();
            return;
        }

        graphics = g;
        Renderer.graphics = g;

        // limit update rate to 25 ms
        if(System.currentTimeMillis() - lastFrameTime >= 25L)
        {
            lastFrameTime = System.currentTimeMillis();

            // update state
            updateState();

            // release key press
            if(releasePending)
            {
                clearKeys();
            }
        }

        // unlock thread
        repaintPending = false;
        notifyAll();
    }

    // read int from byte array
    private static int readInt(byte[] buffer, int offset)
    {
        // Little-endian: byte offset holds the lowest 8 bits.
        return (buffer[offset] & 0xff) +
            ((buffer[offset + 1] & 0xff) << 8) +
            ((buffer[offset + 2] & 0xff) << 16) +
            ((buffer[offset + 3] & 0xff) << 24);
    }

    // write int to byte array
    private static void writeInt(byte[] buffer, int offset, int value)
    {
        buffer[offset] = (byte)(value & 0xff);
        buffer[offset + 1] = (byte)((value >> 8) & 0xff);
        buffer[offset + 2] = (byte)((value >> 16) & 0xff);
        buffer[offset + 3] = (byte)((value >> 24) & 0xff);
    }

    // load scores
    private void loadScores()
    {
            try
            {
                byte[] saveBuffer = new byte[64];
                RecordStore store;
                // Opens or creates the store; a store with records is read from record 1,
                // otherwise default scores are written.
                if((store = RecordStore.openRecordStore("VMSNEGURKA", true)).getNumRecords() > 0)
                {
                    store.getRecord(1, saveBuffer, 0);
                    // Record layout: byte 0 sound, byte 1 saveFormat, then five 8-byte entries at
                    // 7 + i * 8 holding a score and a name code.
                    sound = saveBuffer[0];
                    saveFormat = saveBuffer[1];
                }
                else
                {
                    // set defaults
                    saveFormat = 1;
                    saveBuffer[0] = (byte)sound;
                    saveBuffer[1] = (byte)saveFormat;

                    // set scores
                    for(int i = 0; i < 5; i++)
                    {
                        // Default scores fall from 50000 to 10000, all with the same name code.
                        writeInt(saveBuffer, 7 + i * 8, (5 - i) * 10000);
                        writeInt(saveBuffer, 7 + i * 8 + 4, 2960685);
                    }

                    // add record
                    store.addRecord(saveBuffer, 0, saveBuffer.length);
                }

                // read scores
                for(int i = 0; i < 5; i++)
                {
                    highScores[i * 2] = readInt(saveBuffer, 7 + i * 8);
                    highScores[i * 2 + 1] = readInt(saveBuffer, 7 + i * 8 + 4);
                }

                // close store
                store.closeRecordStore();
            }
            catch(Exception ex) {}
    }

    // save scores
    public final void saveScores()
    {
        try
        {
            byte[] saveBuffer = new byte[64];
            saveBuffer[0] = (byte)sound;
            saveBuffer[1] = (byte)saveFormat;

            // set scores
            for(int i = 0; i < 5; i++)
            {
                writeInt(saveBuffer, 7 + i * 8, highScores[i * 2]);
                writeInt(saveBuffer, 7 + i * 8 + 4, highScores[i * 2 + 1]);
            }

            // write record
            RecordStore store;
            // Opened without creating it, relying on loadScores having made the store at start-up;
            // any exception drops the save.
            if((store = RecordStore.openRecordStore("VMSNEGURKA", false)).getNumRecords() > 0)
            {
                store.setRecord(1, saveBuffer, 0, saveBuffer.length);
            }
            else
            {
                store.addRecord(saveBuffer, 0, saveBuffer.length);
            }

            // close store
            store.closeRecordStore();
        }
        catch(Exception ex) {}
    }

    // release keys
    private void clearKeys()
    {
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        firePressed = false;
        cancelPressed = false;
        selectPressed = false;
        hashPressed = false;
        // Also ends a pending release, so keyPressed accepts new presses again.
        releasePending = false;
    }

    public final void keyPressed(int key)
    {
        // check busy
        if(releasePending)
        {
            return;
        }

        lastKeyCode = key;

        // ok
        if(lastKeyCode == -21 || lastKeyCode == 21)
        {
            selectPressed = true;
            return;
        }
        // cancel
        if(lastKeyCode == -22 || lastKeyCode == 22)
        {
            cancelPressed = true;
            return;
        }

        // action
        int action = 0;
        try
        {
            // getGameAction throws for codes that are not valid key codes, and action then stays
            // 0.
            action = getGameAction(key);
        }
        catch(Exception ex) {}

        // keys
        switch(lastKeyCode)
        {
        // Digit and # keys are handled by code first; 1 and 3 return without setting a flag, so
        // they never reach the game-action mapping.
        case KEY_NUM1:
            return;

        case KEY_NUM2:
            upPressed = true;
            return;

        case KEY_NUM3:
            return;

        case KEY_NUM4:
            leftPressed = true;
            return;

        // Key 5 counts as both fire and select, so one press can shoot in play and confirm in
        // menus.
        case KEY_NUM5:
            firePressed = true;
            selectPressed = true;
            return;

        case KEY_NUM6:
            rightPressed = true;
            return;

        case KEY_NUM8:
            downPressed = true;
            return;

        case KEY_POUND:
            hashPressed = true;
            return;
        }

        // direction
        if(action == UP)
        {
            upPressed = true;
            return;
        }
        if(action == DOWN)
        {
            downPressed = true;
            return;
        }
        if(action == LEFT)
        {
            leftPressed = true;
            return;
        }
        if(action == RIGHT)
        {
            rightPressed = true;
            return;
        }

        // select
        if(action == FIRE)
        {
            firePressed = true;
            selectPressed = true;
        }
    }

    /**
     * Any release marks pending; paint then clears every flag after its next update.
     */
    public final void keyReleased(int key)
    {
        releasePending = true;
    }

    public final void hideNotify()
    {
        // While hidden, paint keeps the run thread cycling but does nothing else.
        paused = true;
    }

    public final void showNotify()
    {
        paused = false;
    }

    /**
     * Set when the intro ends and cleared by the first menu frame, which may then ask the start-up
     * question.
     */
    public boolean pendingStart;

    static 
    {
        // Three rows of six values, one row per picture set, each holding (x, y) for overlays 4, 5
        // and 6.
        girlOffsets = new int[] {

            78, 85, 55, 42, 49, 59, 71, 154, 43, 68,

            35, 80, 31, 172, 74, 110, 29, 92

        };
    }
}
