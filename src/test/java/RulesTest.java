/*
 * Checks the game's helper rules one by one against the real GameMidlet and GameCanvas: text
 * wrapping, random ranges, record stores, menu item tables, key states, uncovering and scoring,
 * ball and wall movement, timers, option bounds, language files and the sound queue. The main menu
 * is reached once and the game thread stopped, so each test calls the methods itself without the
 * loop acting on the same fields. Several tests put back the shared static state they change.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called directly once the game loop has stopped in the main menu. */
public class RulesTest
{
    static GameCanvas canvas;

    @BeforeClass
    public static void stopTheLoop() throws Exception
    {
        Phone.mainMenu();
        canvas = Phone.canvas;
        canvas.running = false;
        Phone.waitFor(() -> !canvas.gameThread.isAlive());
    }

    @Test
    public void wrapTextBreaksAtWidthAndNewlines() throws Exception
    {
        Font font = Font.getDefaultFont();
        // The width fits aaa bbb with two pixels to spare, so a third word starts a new line.
        int width = font.stringWidth("aaa bbb") + 2;
        assertEquals(Arrays.asList("aaa bbb", "ccc"), Arrays.asList(GameMidlet.wrapText("aaa bbb ccc", font, width, 0)));
        // A newline breaks the line even where the text would fit.
        assertEquals(Arrays.asList("aaa", "bbb"), Arrays.asList(GameMidlet.wrapText("aaa\nbbb", font, width, 0)));
        // The last argument indents every line by that many spaces.
        assertEquals(Arrays.asList("  aaa", "  bbb"), Arrays.asList(GameMidlet.wrapText("aaa bbb", font, width, 2)));
        // A word wider than the line is split into pieces, each narrower than the width.
        String[] split = GameMidlet.wrapText("aaaaaaaaaaaaaaaaaaaa", font, font.stringWidth("aaaaa"), 0);
        assertTrue(split.length > 3);
        for (String line : split)
            assertTrue(font.stringWidth(line) < font.stringWidth("aaaaa"));
    }

    @Test
    public void randomNumbersStayInTheirRange()
    {
        HashSet<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 300; i++)
        {
            // Over 300 draws, randomInRange(5, 3) gives 3, 4 and 5, so both ends are included.
            seen.add(GameMidlet.randomInRange(5, 3));
            int below = GameMidlet.randomBelow(3);
            assertTrue(below >= 0 && below < 3);
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(3, 4, 5)), seen);
        assertEquals(4, GameMidlet.randomInRange(4, 4));
        // A bound of zero or below gives 0.
        assertEquals(0, GameMidlet.randomBelow(0));
        assertEquals(0, GameMidlet.randomBelow(-3));
    }

    @Test
    public void recordStoresHoldOneRecord()
    {
        // A missing store reads as null and sets recordStatus to -1.
        assertFalse(GameMidlet.recordStoreExists(5));
        assertNull(GameMidlet.readRecord(5));
        assertEquals(-1, GameMidlet.recordStatus);
        assertEquals(0, GameMidlet.writeRecord(5, new byte[] { 1, 2, 3 }));
        // A second write replaces the record, so the store still holds one record of one byte.
        assertEquals(0, GameMidlet.writeRecord(5, new byte[] { 9 }));
        assertArrayEquals(new byte[] { 9 }, GameMidlet.readRecord(5));
        assertEquals(0, GameMidlet.recordStatus);
        GameMidlet.deleteRecordStore(5);
        assertFalse(GameMidlet.recordStoreExists(5));
    }

    @Test
    public void menuItemsInsertAndFind()
    {
        // Menu 13 is saved here and put back at the end, as menuData is shared static state.
        short[] kept = GameMidlet.menuData[13];
        // Items are four shorts each; menu 13 starts with the one item -1, -1, 50, -1, so
        // inserting at 1 appends after it.
        GameMidlet.insertMenuItem(13, 1, 80, 17, 101, -1);
        GameMidlet.insertMenuItem(13, 0, 60, 1, 101, -1);
        GameMidlet.insertMenuItem(13, 1, 62, 3, 100, -1);
        // Position 5 is past the four items and -1 is before the first, and the insert into menu
        // 17 does not touch menu 13, so none of these three changes the expected array.
        GameMidlet.insertMenuItem(13, 5, 64, 4, 100, -1);
        GameMidlet.insertMenuItem(13, -1, 64, 4, 100, -1);
        GameMidlet.insertMenuItem(17, 0, 64, 4, 100, -1);
        assertArrayEquals(new short[] { 60, 1, 101, -1, 62, 3, 100, -1, -1, -1, 50, -1, 80, 17, 101, -1 }, GameMidlet.menuData[13]);
        // findItemIndex returns the item position, 3 for text 80, and -1 for a text or menu
        // without it.
        assertEquals(3, GameMidlet.findItemIndex(13, 80));
        assertEquals(-1, GameMidlet.findItemIndex(13, 64));
        assertEquals(-1, GameMidlet.findItemIndex(17, 80));
        GameMidlet.menuData[13] = kept;
    }

    @Test
    public void keysBecomeUnitStates()
    {
        // Key code 53 is the 5 key; pressed and released between updates, it still makes unit 35
        // active for one update.
        canvas.keyPressed(53);
        canvas.keyReleased(53);
        canvas.updateKeyStates();
        assertTrue(canvas.isUnitActive(35));
        canvas.updateKeyStates();
        assertFalse(canvas.isUnitActive(35));

        // Held UP keeps unit 15 active on every update, while unit 55 is active only on the update
        // where the press is first seen.
        canvas.keyPressed(Phone.UP);
        canvas.updateKeyStates();
        assertTrue(canvas.isUnitActive(15));
        assertTrue(canvas.isUnitActive(55));
        canvas.updateKeyStates();
        assertTrue(canvas.isUnitActive(15));
        assertFalse(canvas.isUnitActive(55));
        // After release, unit 15 is off after two updates.
        canvas.keyReleased(Phone.UP);
        canvas.updateKeyStates();
        canvas.updateKeyStates();
        assertFalse(canvas.isUnitActive(15));
        assertFalse(canvas.isUnitActive(999));
    }

    @Test
    public void revealScoresEachNewPixelOnceAndGivesExtraLives()
    {
        // Loads ball mask 9 and picture 50 and clears the 192x192 back buffer, the state that
        // revealPixels reads and draws into.
        canvas.ballMaskColors = canvas.loadPalette(9);
        canvas.ballMaskIndices = canvas.loadPixels(9);
        canvas.pixelColors = canvas.loadPalette(50);
        canvas.pixelIndices = canvas.loadPixels(50);
        canvas.backBuffer = Image.createImage(192, 192);
        canvas.backGraphics = canvas.backBuffer.getGraphics();
        canvas.clearBuffer();
        canvas.difficulty = 0;
        canvas.score = 0;
        canvas.pixelsUncovered = 0;
        // At x 24, y 77 the 21x21 mask lies wholly on the picture, so 441 new pixels score 1 each
        // at difficulty 0.
        canvas.ballX = 24;
        canvas.ballY = 77;
        canvas.revealPixels();
        assertEquals(441, canvas.pixelsUncovered);
        assertEquals(441, canvas.score);
        // Pixels already uncovered score nothing the second time.
        canvas.revealPixels();
        assertEquals(441, canvas.score);

        // Moving 21 pixels right uncovers 441 fresh pixels, which at difficulty 2 add 588, that is
        // 441 * 4 / 3.
        canvas.difficulty = 2;
        canvas.ballX = 24 + 21;
        canvas.revealPixels();
        assertEquals(441 + 441 + 147 * 4, canvas.score);

        // Setting mask entry 10 to 1 takes one pixel out of the ball's shape.
        canvas.ballMaskIndices[10] = 1;
        // At x 14 only the 11 columns from x 24 on lie on the picture, so 11 * 21 - 1 = 230 pixels
        // are new.
        canvas.ballX = 24 - 10;
        canvas.ballY = 77 + 21;
        // Starting at 99990 lets these points carry the score over the mark for an extra life,
        // with its message.
        canvas.score = 99990;
        canvas.lives = 3;
        canvas.revealPixels();
        assertEquals(441 * 2 + 11 * 21 - 1, canvas.pixelsUncovered);
        assertEquals(4, canvas.lives);
        assertEquals("Extra life", canvas.messageText);
        canvas.ballMaskIndices[10] = 0;
    }

    @Test
    public void theBallBouncesOffWallsAndBlocksAndIsLostOffScreen()
    {
        canvas.difficulty = 0;
        // layoutWalls places the walls for difficulty 0, and with no enemies only wall collisions
        // remain.
        canvas.layoutWalls();
        canvas.enemies = new int[0][4];
        // The ball sits on top of wall 1 moving down; updateBall turns it up and keeps its
        // 21-pixel height above the wall.
        canvas.ballX = canvas.walls[1][2] + 12;
        canvas.ballY = canvas.walls[1][3] - 22;
        canvas.velocityX = 1;
        canvas.velocityY = 2;
        canvas.updateBall();
        assertTrue(canvas.velocityY < 0);
        assertTrue(canvas.ballY + 21 <= canvas.walls[1][3]);

        // An enemy block at 150, 54 struck from below turns the ball down and grants power 1,
        // Faster ball, with timers[2] at 4.
        canvas.enemies = new int[][] { { 2, 1, 150, 54 } };
        canvas.ballX = 160;
        canvas.ballY = 65;
        canvas.velocityX = 1;
        canvas.velocityY = -2;
        canvas.updateBall();
        assertTrue(canvas.velocityY > 0);
        assertTrue(canvas.powerFlags[1]);
        assertEquals("Faster ball", canvas.messageText);
        assertEquals(4, canvas.timers[2]);

        canvas.lives = 3;
        // x 250 is past the right side, so a life is lost, exitSide becomes 3, the panel state 8
        // returns and the power ends.
        canvas.ballX = 250;
        canvas.updateBall();
        assertEquals(2, canvas.lives);
        assertEquals(3, canvas.exitSide);
        assertEquals(8, canvas.screenState);
        assertFalse(canvas.powerFlags[1]);
    }

    /**
     * Runs one frame of a DOWN press with the bounce counter cleared, then releases the key and
     * clears its state with two more updates.
     */
    static void pressDown()
    {
        canvas.bounceY = 0;
        canvas.keyPressed(Phone.DOWN);
        canvas.updateKeyStates();
        canvas.processInput();
        canvas.keyReleased(Phone.DOWN);
        canvas.updateKeyStates();
        canvas.updateKeyStates();
    }

    @Test
    public void wallsStopAtTheBallByTheirOwnSize()
    {
        // With GameMidlet.running false and state 7, processInput moves walls; the power flags are
        // cleared so no power-up affects the move.
        GameMidlet.running = false;
        canvas.screenState = 7;
        canvas.powerFlags = new boolean[4];
        canvas.walls[2][3] = 100;
        canvas.walls[3][3] = 100;
        canvas.difficulty = 0;
        // Wall 2 would move 5 to 105, and its 45-pixel length at difficulty 0 would reach 150,
        // past the ball's 147, so it stays at 100.
        canvas.ballX = canvas.walls[2][2] + 10;
        canvas.ballY = 100 + 5 + 45 - 3;
        pressDown();
        assertEquals(100, canvas.walls[2][3]);

        // At difficulty 2 the same move ends at 130, exactly the ball's y, so walls 2 and 3 both
        // reach 105.
        canvas.difficulty = 2;
        canvas.ballX = canvas.walls[2][2];
        canvas.ballY = 100 + 5 + 25;
        pressDown();
        assertEquals(105, canvas.walls[2][3]);
        assertEquals(105, canvas.walls[3][3]);
        GameMidlet.running = true;
    }

    @Test
    public void timersTickOncePerSecondAndEndTheirPowerUps()
    {
        // With tickTime at -1, two immediate calls leave every timer unchanged.
        canvas.tickTime = -1L;
        canvas.timers = new int[] { 50, 1, 3, -1, -1, 2 };
        canvas.powerFlags[0] = true;
        canvas.messageText = "Frozen walls";
        canvas.tickTimers();
        canvas.tickTimers();
        assertArrayEquals(new int[] { 50, 1, 3, -1, -1, 2 }, canvas.timers);
        // Moving tickTime back 1500 ms stands for more than a second passing: positive timers drop
        // by one, timer 1 ends as -1 and clears power 0, and timers at -1 stay there.
        canvas.tickTime -= 1500;
        canvas.tickTimers();
        assertArrayEquals(new int[] { 49, -1, 2, -1, -1, 1 }, canvas.timers);
        assertFalse(canvas.powerFlags[0]);
        // Timer 5 then ends as -1 and takes the message with it.
        canvas.tickTime -= 1500;
        canvas.tickTimers();
        assertNull(canvas.messageText);
        assertEquals(-1, canvas.timers[5]);
    }

    @Test
    public void optionsStayWithinTheirBounds()
    {
        // Each case is option index, start value, step direction and expected value: option 0
        // moves by 10 and stops at 0, option 1 falls to 0 from 3000, option 2 stops at 0 and 100,
        // option 3 at 1, option 4 at 1 and 16, and option 5 at 0 and 16.
        int[][] cases = { { 0, 5, -1, 0 }, { 1, 3000, -1, 0 }, { 2, 95, 1, 100 }, { 2, 5, -1, 0 }, { 3, 1, -1, 1 },
                          { 4, 16, 1, 16 }, { 4, 1, -1, 1 }, { 5, 16, 1, 16 }, { 5, 0, -1, 0 }, { 0, 20, 1, 30 } };
        for (int[] c : cases)
        {
            GameCanvas.menuIndex = (byte) c[0];
            GameCanvas.optionTable[c[0]][2] = c[1];
            canvas.adjustOption(c[2]);
            assertEquals(Arrays.toString(c), c[3], GameCanvas.optionTable[c[0]][2]);
        }
        // menuIndex is static, so it is set back to 0 for other tests.
        GameCanvas.menuIndex = 0;
    }

    /**
     * Builds language data holding one text: the encoding byte, the byte pairs 1,0 then 7,0 then 7
     * + length,0, and the text bytes from offset 7. write keeps only the low eight bits, so texts
     * of up to 248 bytes fit.
     */
    static byte[] body(int encoding, byte[] text)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(encoding);
        out.write(1);
        out.write(0);
        out.write(7);
        out.write(0);
        out.write(7 + text.length);
        out.write(0);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    /** Job 18: /ldf picks the language file in modes 0 to 3; texts read in all three encodings. */
    @Test
    public void languageFileModesAndEncodings() throws Exception
    {
        // The header read from the jar sets mode 1 with default language en, in which an unknown
        // code XX still loads text 80 as Play.
        assertEquals(0, GameMidlet.loadLangHeader());
        assertEquals(1, GameMidlet.langMode);
        assertEquals("en", GameMidlet.langDefault);
        GameMidlet.langData = null;
        assertEquals(0, GameMidlet.loadLanguageFile("XX"));
        assertEquals("Play", GameMidlet.getText(80));

        // Mode 2 takes the lower-case code and mode 3 maps a code through langTable; each resets
        // langData first so that the file is read again.
        GameMidlet.langMode = 2;
        GameMidlet.langData = null;
        GameMidlet.loadLanguageFile("xx");
        assertEquals("Play", GameMidlet.getText(80));
        GameMidlet.langMode = 3;
        GameMidlet.langTable = new String[][] { { "EN-GB", "en" } };
        GameMidlet.langData = null;
        GameMidlet.loadLanguageFile("EN-GB");
        assertEquals("Play", GameMidlet.getText(80));

        GameMidlet.langData = body(0, "H\u00e9".getBytes("ISO-8859-1"));
        assertEquals("H\u00e9", GameMidlet.getText(0));
        // UTF-16LE and the modified UTF-8 of writeUTF both turn a carriage return into a newline;
        // the two-byte length that writeUTF puts first is cut off.
        GameMidlet.langData = body(1, "H\u00e9\r".getBytes("UTF-16LE"));
        assertEquals("H\u00e9\n", GameMidlet.getText(0));
        ByteArrayOutputStream utf = new ByteArrayOutputStream();
        new DataOutputStream(utf).writeUTF("H\u00e9\r");
        GameMidlet.langData = body(2, Arrays.copyOfRange(utf.toByteArray(), 2, utf.size()));
        assertEquals("H\u00e9\n", GameMidlet.getText(0));
        // An index past the texts held gives an empty string.
        assertEquals("", GameMidlet.getText(5));

        GameMidlet.langMode = 0;
        // Mode 0 makes loadLanguageFile return -1, after which getText yields a fixed marker text.
        assertEquals(-1, GameMidlet.loadLanguageFile("en"));
        assertEquals("BAADFOOD", GameMidlet.getText(80));
        // The header and default texts are loaded again for later tests.
        GameMidlet.loadLangHeader();
        GameMidlet.loadLanguageFile(null);
    }

    @Test
    public void queuedSoundsKeepTheHighestPriority()
    {
        // -1 means no pending sound; 5 outranks 7 and 8 but 6 outranks 5, so the rank does not
        // follow the order of the sound numbers.
        GameMidlet.pendingSound = -1;
        GameMidlet.queueSound(7);
        GameMidlet.queueSound(5);
        GameMidlet.queueSound(8);
        assertEquals(5, GameMidlet.pendingSound);
        GameMidlet.queueSound(6);
        assertEquals(6, GameMidlet.pendingSound);
        // With ascendingPriority false the comparison turns round, and 5 no longer replaces 6.
        GameMidlet.ascendingPriority = false;
        GameMidlet.queueSound(5);
        assertEquals(6, GameMidlet.pendingSound);
        GameMidlet.ascendingPriority = true;
        // Playing the pending sound clears it and starts sound 6 with status 0.
        GameMidlet.playPendingSound();
        assertEquals(-1, GameMidlet.pendingSound);
        assertEquals(0, GameMidlet.getSoundStatus(6));
        GameMidlet.startSound(1);
        assertNotEquals(0, GameMidlet.getSoundStatus(1));
        // While paused, queued sounds are dropped.
        GameMidlet.paused = true;
        GameMidlet.queueSound(9);
        assertEquals(-1, GameMidlet.pendingSound);
        GameMidlet.paused = false;
    }
}
