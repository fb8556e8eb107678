/*
 * Runs a picture-uncovering ball game on a MIDP canvas. The player slides four walls around a
 * 192x192 play box to keep a bouncing ball inside, and every pixel the ball passes over reveals
 * part of a hidden picture and scores points. Key callbacks fill per-slot key markers, and
 * processInput acts on the unit states that updateKeyStates derives from them. run then calls
 * updateState and repaints, about ten times a second. setState switches screens through
 * enterState, which starts ResourceLoader threads built with this canvas and a state number;
 * loadResources fills loader.progress for that state. processInput reads no keys before the first
 * loader exists or while a load is between 1 and 99 percent, and scores, progress and unlocked
 * pictures live in record 1.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Work is spread over threads: the platform calls paint and the key callbacks, run loops on
 * gameThread, and enterState starts a ResourceLoader thread for each loading state, so key slots,
 * loader.progress, backBuffer and the ball position are touched from more than one thread.
 */
public class GameCanvas extends Canvas implements Runnable
{
    /**
     * The owning MIDlet as passed to the constructor; the shown code otherwise reaches the MIDlet
     * through GameMidlet's static members.
     */
    GameMidlet      midlet;
    /**
     * Keeps run looping; once it is false the loop ends and pressed units are turned into held
     * ones. showNotify sets it back to true.
     */
    boolean         running = true;
    /**
     * While true, run skips updateState so the game stands still, paint draws drawPauseScreen
     * instead of the current screen, and processInput handles the pause keys and the option
     * screen.
     */
    boolean         menuOpen = false;
    /**
     * Set when menu 6 is opened from the pause screen, so that resumeGame keeps menuOpen true and
     * lands back on the pause screen rather than in play.
     */
    boolean         resumeToMenu = false;
    /**
     * Set by pauseGame when GameMidlet.running is true or picture selection is shown; paint then
     * draws drawTitleScreen over everything, and only unit 90 clears it again through resumeGame.
     */
    boolean         hidden = false;
    /**
     * Time at the end of the previous frame; run sleeps so frames start at least 100 ms apart. It
     * starts at 0, so the first frame never sleeps.
     */
    long            lastFrameTime;
    /**
     * The thread running run; showNotify starts a fresh one when this one has ended, so it must
     * already hold a thread when showNotify is first called.
     */
    Thread          gameThread = null;

    /**
     * Screen size in pixels, static and so shared by every canvas. The constructor and sizeChanged
     * set it, and nearly every position in this class is derived from it when it is used.
     */
    static int      screenWidth = 0;
    static int      screenHeight = 0;
    /**
     * Colours passed to Graphics.setColor, looked up by index; the splash screen for image N fills
     * the screen with entry 20 + N.
     */
    int[]           palette;
    /**
     * Font choices; loadFonts uses only fonts[1], for all six text roles.
     */
    Font[]          fonts;
    /**
     * Loader of the current loading state; its progress gates processInput and drives the progress
     * bar and the loading boxes drawn by paint.
     */
    ResourceLoader  loader;
    /**
     * setFullScreenMode is called only once, from the first paint.
     */
    boolean         fullScreenSet = false;

    /**
     * Splash timing for state 14: lastSplashTime 0 means the next image is shown on the next
     * update, splashIndex counts images tried, and splashImage is the one on screen.
     */
    long            lastSplashTime = 0L;
    Image           splashImage = null;
    int             splashIndex = 0;

    // Each row: unit id, repeat flag (15 = also active while held), then the key slots mapped to the unit
    static final byte[][] unitTable =
    {
        { 15, 15, 0, 7 }, { 20, 15, 3, 13 }, { 25, 15, 1, 9 }, { 30, 15, 2, 11 }, { 35, 0, 4, 10 },
        { 50, 0, 17 }, { 45, 0, 18 }, { 40, 0, 5 }, { 100, 0, 11, 2 }, { 95, 0, 9, 1 }, { 55, 0, 0, 7 }, { 60, 0, 3, 13 },
        { 65, 0, 4, 10, 18 }, { 85, 0, 17 }, { 80, 0, 18 }, { 90, 0, 5 }, { 105, 0, 4, 10 }
    };

    /**
     * Number of rows in unitTable, 17; unitState holds one entry per row, in the same order, so a
     * row index is also a unitState index.
     */
    static int      unitCount = unitTable.length;

    // Current state of each unit in the table above
    static byte[]   unitState = new byte[unitCount];

    // Per key slot: press and release markers
    byte[]          keyDown = new byte[19];
    /**
     * keyDown per slot: 20 pressed and not yet seen by updateKeyStates, 30 held, 10 released.
     * keyUp: 10 or 40 asks updateKeyStates to release the slot, 0 means nothing pending. There are
     * 19 slots, 0 to 18, matching the slot numbers in unitTable.
     */
    byte[]          keyUp = new byte[19];

    /**
     * Six shorts per text sprite, 15 sprites: x, y, width, height, flags, visible. Much code
     * writes one field directly, so spriteRect[19] is sprite 3's y (19 = 3 * 6 + 1) and
     * spriteRect[38] is sprite 6's width (6 * 6 + 2).
     */
    static short[]  spriteRect = new short[90];
    /**
     * Three shorts per sprite: horizontal step, vertical step, and the current scroll offset that
     * drawTextLines adds to x or y and advances by the step on each draw.
     */
    static short[]  spriteOffset = new short[45];
    /**
     * Per-sprite edge marker from bounce scrolling: 1 when clamped at the lower limit, 2 at the
     * upper limit, 0 in between.
     */
    static short[]  spriteFlag = new short[15];
    /**
     * One-element array shared by every unwrapped drawTextBlock call, which overwrites its entry
     * each time.
     */
    String[]        textLines = new String[1];

    /**
     * Images by id, 66 slots, created on first use by loadImage; a slot stays null when its image
     * failed to load, and drawImageAt skips null slots.
     */
    Image[]         images = null;

    // Each row: image id, two strip layout flags, frame width, frame height, frame count
    static int[][]  layoutTable =
    {
        { 1, 1, 9, 12, 12, 0 }, { 26, 1, 1, 10, 48, 0 }, { 27, 1, 1, 48, 10, 0 }, { 24, 1, 1, 10, 48, 0 },
        { 25, 1, 1, 48, 10, 0 }, { 20, 1, 1, 10, 48, 0 }, { 21, 1, 1, 48, 10, 0 }, { 22, 1, 1, 10, 48, 0 },
        { 23, 1, 1, 48, 10, 0 }, { 28, 1, 1, 10, 48, 0 }, { 29, 1, 1, 48, 10, 0 }, { 3, 1, 10, 14, 20, 0 },
        { 4, 1, 3, 12, 12, 3 }
    };

    /**
     * Images loaded during startup state 1 by loadPreloadImages: the arrow strip 1, image 2 drawn
     * atop the option screen, the digit strip 3, and tile 30.
     */
    int[]           barImageIds = { 1, 2, 3, 30, 30 };
    /**
     * Images loaded with each level by loadHudImages: ball 9, falling sprite 4, wall images 10 to
     * 15 and enemy images 20 to 29.
     */
    int[]           hudImageIds = { 9, 4, 10, 11, 12, 13, 14, 15, 26, 27, 24, 25, 20, 21, 22, 23, 28, 29 };

    /**
     * Six text roles; loadFonts points all of them at fonts[1] and caches their heights in the
     * fields below.
     */
    Font            fontBody = null;
    Font            fontTitle = null;
    Font            fontMono = null;
    Font            fontDigits = null;
    Font            fontLabel = null;
    Font            fontHint = null;

    // These values are set at initialization, derived from the font sizes
    int             bodyHeight = -1;
    int             titleHeight = -1;
    int             monoHeight = -1;
    int             labelHeight = -1;
    int             hintHeight = -1;

    /**
     * True from entering state 11 until the next level load in state 13; paint then replaces the
     * HUD with the solved banner and the falling sprites.
     */
    boolean         statsVisible = false;
    /**
     * False in state 7, where messageText shows in a centred box; paint sets it in state 8, which
     * switches to the info panels and the bottom hint line instead.
     */
    boolean         messageShown = false;
    /**
     * Blocks the input of picture selection (state 6) and state 12 until loading ends;
     * loadResources, paint in state 6 and the end of the state 11 sweep clear it.
     */
    boolean         waitingForLoad = false;
    /**
     * Set in state 9 when the score beats the stored best of this difficulty; states 10 and 11
     * then route through a finished-picture screen (15 or 12). layoutWalls clears it for the next
     * level.
     */
    boolean         newBest = false;
    /**
     * Set when the level timer runs out; state 8 then restarts the timer and the cover, and
     * releasing the ball with unit 35 in state 8 clears it.
     */
    boolean         gameOver = false;

    /**
     * Texts shown by paint, set in enterState and loadResources from GameMidlet.getText; a null
     * text draws nothing because drawOutlinedString returns early on null.
     */
    String          titleText = null;
    String          statusText = null;
    String          footerText = null;
    String          timeText = null;
    String          messageText = null;
    String          headerText = null;
    String          subheaderText = null;
    String          detailText = null;
    String          valueText = null;
    String          labelText = null;
    String          hudText = null;

    /**
     * Edge the ball left through: 0 top, 1 bottom, 2 left, 3 right. State 8 places the ball beside
     * the matching wall.
     */
    int             exitSide = 0;
    /**
     * Picture shown on the selection screen (state 6), kept within 50 to 65 by nextPicture and
     * previousPicture; it is also the number of the .pal and .data resources loaded for it.
     */
    int             selectedPicture = 50;
    /**
     * Picture resource for the next level, loaded in state 13 and advanced in state 9.
     */
    int             levelPicture = 50;
    /**
     * Highest picture resource the selection screen shows; 49 means none, since the first picture
     * is 50.
     */
    int             maxUnlockedPicture = 49;

    // Each row: power-up type, base image id, duration in seconds
    int[][]         spawnTable = { { 0, 28, -1 }, { 1, 26, 2 }, { 2, 24, 4 }, { 3, 20, 4 }, { 4, 22, 3 } };
    /**
     * [row][col] over the 192x192 picture: 1 once revealPixels or the option screen has uncovered
     * that pixel. Null means no mask, and repaintRegion then paints every pixel.
     */
    byte[][]        dirtyMask = null;
    /**
     * Start of the current timer second; -1 until the first tickTimers call.
     */
    long            tickTime = -1L;
    /**
     * The play box image: the striped cover from clearBuffer with uncovered picture pixels painted
     * in. paint copies it into the box, and state 13 replaces it with a new image.
     */
    Image           backBuffer = Image.createImage(192, 192);
    /**
     * Drawing context of backBuffer; it must be replaced together with backBuffer, as state 13
     * does.
     */
    Graphics        backGraphics = backBuffer.getGraphics();

    /**
     * Level number: it sets the enemy count, time and target in startLevel and rises by one for
     * each solved picture.
     */
    int             level = 0;
    /**
     * Picture that was just played, kept in states 9 and 10 so that states 12 and 15 can load and
     * show it whole.
     */
    int             finishedPicture = 0;
    /**
     * Field initializers run before the constructor sets the screen size. These positions, and the
     * walls table below, therefore use the static size as it stands then, which is 0 for the first
     * canvas. layoutWalls and state 8 set the real positions.
     */
    int             ballX = (screenWidth >> 1) - 10;
    int             ballY = (screenHeight >> 1) + 13 - 10;
    /**
     * Velocity before speed is added: updateBall moves by the velocity pushed away from zero by
     * the difficulty's ball speed. startLevel and state 8 pick it so that neither component is
     * zero.
     */
    int             velocityX = 1;
    int             velocityY = -2;
    /**
     * Wall movement made this frame: moveDirH 1 left, 2 right; moveDirV 3 up, 4 down; 0 none.
     * processInput resets both each frame, and updateBall pushes the ball harder when it meets a
     * wall that moved.
     */
    int             moveDirH = 0;
    int             moveDirV = 0;
    /**
     * Wall momentum: each frame a direction key is held, the wall step grows by one pixel, from 5
     * up to 17. Any key release, a snap to the box edge, an enemy bounce, or pausing resets it to
     * 0.
     */
    int             bounceX = 0;
    int             bounceY = 0;
    /**
     * Both arrays are indexed by difficulty.
     */
    int[]           bestScores = new int[3];
    int[]           bestLevels = new int[3];
    /**
     * Count of uncovered pixels out of 36864; the percentage shown and tested everywhere is
     * pixelsUncovered * 100 / 36864 with integer division.
     */
    int             pixelsUncovered = 0;
    int             score = 0;
    /**
     * Score at the last level end, set by updateScore and kept in the saved record.
     */
    int             lastScore = 0;
    /**
     * Seconds left, -1 when off: 0 is the level time, 1 to 4 the power-ups of the same type
     * number, 5 the on-screen message. tickTimers counts them down.
     */
    int[]           timers = new int[6];
    int             lives = 0;
    /**
     * Lives as last saved or loaded.
     */
    int             prevLives = 0;
    /**
     * Percentage of the picture needed to solve the level, set by startLevel.
     */
    int             targetPercent = 0;
    // Each row: image id, x, y, frame
    int[][]         sprites = new int[15][4];
    // Each row: image id, orientation, x, y
    int[][]         walls = { { 0, 1, 0, (screenHeight >> 1) + 13 - 96 - 0 - 12 },
                              { 0, 1, 0, (screenHeight >> 1) + 13 + 96 + 0 },
                              { 0, 0, (screenWidth >> 1) - 96 - 0 - 12, 0 },
                              { 0, 0, (screenWidth >> 1) + 96 + 0, 0 } };
    // Each row: power-up type, orientation, x, y
    int[][]         enemies = null;
    /**
     * Row of difficultyTable in use, 0 to 2; also indexes bestScores and bestLevels.
     */
    int             difficulty = 0;

    /**
     * Ball mask from resource 9: ballMaskColors holds three bytes (red, green, blue) per palette
     * index, and ballMaskIndices one palette index per pixel of the 21x21 mask. pixelColors and
     * pixelIndices hold the same for the current 192x192 picture.
     */
    byte[]          ballMaskColors = null;
    byte[]          ballMaskIndices = null;
    byte[]          pixelColors = null;
    byte[]          pixelIndices = null;
    /**
     * Active power-ups: 0 stops wall movement, 1 adds 1 to the ball speed, 2 hides the ball, 3
     * swaps the direction keys.
     */
    boolean[]       powerFlags = new boolean[4];

    // Each row: lives, ball speed, wall length, start speed range, speed limit
    public int[][]  difficultyTable = { { 5, 3, 45, 2, 2 }, { 5, 3, 35, 2, 2 }, { 5, 3, 25, 2, 2 } };

    /**
     * Current screen, changed only through setState; -1 before the first one.
     */
    int             screenState = -1;
    /**
     * False while enterState runs; paint and updateState do nothing until it is true again.
     */
    boolean         ready = false;

    /**
     * Raw code of the last key pressed; processInput feeds it to handleCheatKey once and then sets
     * it to -26, which marks that nothing is pending.
     */
    public static int       lastKey;
    /**
     * Eight staggered rolling values of the recent key sequence, compared by handleCheatKey;
     * keyHistoryPos picks the one reset on each key.
     */
    public static int[]     keyHistory = new int[8];
    public static int       keyHistoryPos;
    /**
     * Selected row of optionTable on the option screen.
     */
    public static byte      menuIndex = 0;
    /**
     * While true, the pause screen shows the option screen, and processInput edits and applies the
     * option values.
     */
    public static boolean   cheatMode = false;

    // Each row: value type, text id, current value
    public static int[][]   optionTable = { { 0, 100, 0 }, { 1, 25, 0 }, { 2, 13, 0 }, { 3, 21, 0 }, { 5, 56, 0 }, { 6, 14, 0 } };

    /**
     * Records the press in the key slot for this key code; updateKeyStates turns it into unit
     * states at the end of the next processInput. During startup loading (state 1) presses are
     * dropped, every slot is marked released instead, and lastKey is left as it was.
     */
    protected void keyPressed(int key)
    {
        if (screenState == 1)
        {
            clearKeyReleases();
            return;
        }

        // Each code fills one slot, and unitTable joins slots into units: KEY_NUM2 (slot 7) and
        // code -59 (slot 0) both drive unit 15, for example.
        switch (key)
        {
            case -62: keyDown[2] = 20;            break;
            case -61: keyDown[1] = 20;            break;
            case -60: keyDown[3] = 20;            break;
            case -59: keyDown[0] = 20;            break;
            case -26: keyDown[4] = 20;            break;
            case -4: keyDown[17] = 20;            break;
            case -1: keyDown[18] = 20;            break;
            case KEY_POUND: keyDown[15] = 20;     break;
            case KEY_STAR: keyDown[16] = 20;      break;
            case KEY_NUM0: keyDown[5] = 20;       break;
            case KEY_NUM1: keyDown[6] = 20;       break;
            case KEY_NUM2: keyDown[7] = 20;       break;
            case KEY_NUM3: keyDown[8] = 20;       break;
            case KEY_NUM4: keyDown[9] = 20;       break;
            case KEY_NUM5: keyDown[10] = 20;      break;
            case KEY_NUM6: keyDown[11] = 20;      break;
            case KEY_NUM7: keyDown[12] = 20;      break;
            case KEY_NUM8: keyDown[13] = 20;      break;
            case KEY_NUM9: keyDown[14] = 20;      break;
            default:                              break;
        }

        // Kept raw, including codes with no slot, for handleCheatKey.
        lastKey = key;
    }

    /**
     * Nothing is needed for repeats: a held key keeps slot state 30 until it is released, and
     * units with repeat flag 15 stay active while held.
     */
    protected void keyRepeated(int key)
    {
    }

    /**
     * Marks the slot released for the next updateKeyStates. Any release, even of a key with no
     * slot, also ends wall momentum, so the next wall step starts again at 5 pixels.
     */
    protected void keyReleased(int key)
    {
        if (screenState == 1)
        {
            clearKeyReleases();
            return;
        }

        bounceX = 0;
        bounceY = 0;

        switch (key)
        {
            case -62: keyUp[2] = 10;              break;
            case -61: keyUp[1] = 10;              break;
            case -60: keyUp[3] = 10;              break;
            case -59: keyUp[0] = 10;              break;
            case -26: keyUp[4] = 10;              break;
            case -4: keyUp[17] = 10;              break;
            case -1: keyUp[18] = 10;              break;
            case KEY_POUND: keyUp[15] = 10;       break;
            case KEY_STAR: keyUp[16] = 10;        break;
            case KEY_NUM0: keyUp[5] = 10;         break;
            case KEY_NUM1: keyUp[6] = 10;         break;
            case KEY_NUM2: keyUp[7] = 10;         break;
            case KEY_NUM3: keyUp[8] = 10;         break;
            case KEY_NUM4: keyUp[9] = 10;         break;
            case KEY_NUM5: keyUp[10] = 10;        break;
            case KEY_NUM6: keyUp[11] = 10;        break;
            case KEY_NUM7: keyUp[12] = 10;        break;
            case KEY_NUM8: keyUp[13] = 10;        break;
            case KEY_NUM9: keyUp[14] = 10;        break;
            default:                              break;
        }
    }

    // Marks every key slot as released
    void clearKeyReleases()
    {
        // After the next updateKeyStates every slot reads released, so a press already counted is
        // not counted again and held keys stop acting until pressed anew.
        for (int row = 0; row < 19; row++)
        {
            keyUp[row] = 10;
        }
    }

    // Updates the unit states from the key slots, then advances the key slot states
    void updateKeyStates()
    {
        // Units are computed from keyDown before the slots advance below, so a press and release
        // that both land between two frames still show the unit as pressed once. A unit with
        // several slots is pressed if any slot was just pressed, otherwise held if any slot is
        // held.
        for (int table_count = 0; table_count < unitCount; table_count++)
        {
            byte[]  row = unitTable[table_count];
            int     key_id = findUnitIndex(row[0]);
            int     length = row.length;
            boolean held = false;
            boolean pressed = false;

            for (int a = 2; a < length; a++)
            {
                byte    key = row[a];

                if (keyDown[key] == 20)
                {
                    pressed = true;
                }
                else if (keyDown[key] == 30)
                {
                    held = true;
                }
            }

            if (pressed)
            {
                unitState[key_id] = 5;
            }
            else if (held)
            {
                unitState[key_id] = 10;
            }
            else
            {
                unitState[key_id] = 0;
            }
        }

        // A press (20) becomes held (30) so that it counts only once; a pending release then drops
        // the slot to 10, even one that arrived in the same frame as the press.
        for (int row = 0; row < 19; row++)
        {
            if (keyDown[row] == 20)
            {
                keyDown[row] = 30;
            }
            if (keyUp[row] == 10 || keyUp[row] == 40)
            {
                keyDown[row] = 10;
                keyUp[row] = 0;
            }
        }
    }

    /**
     * Linear search of unitTable by unit id; returns the row, which is also the unitState index,
     * or -1 for an id not in the table.
     */
    int findUnitIndex(int unit_id)
    {
        int     result = -1;

        for (int a = 0; a < unitCount; a++)
        {
            if (unit_id == unitTable[a][0])
            {
                result = a;
                break;
            }
        }

        return result;
    }

    /**
     * Returns false for an id not in the table. Units 15, 20, 25 and 30 are the only rows with
     * repeat flag 15, so only they keep acting every frame while held; every other unit acts once
     * per press.
     */
    boolean isUnitActive(int unit_id)
    {
        boolean result = false;
        int     index = findUnitIndex(unit_id);

        if (index >= 0)
        {
            // Active when just pressed, or while held for units that repeat
            result = unitState[index] == 5;
            if (!result)
            {
                byte    source[] = unitTable[index];

                if (unitState[index] == 10)
                {
                    result = source[1] == 15;
                }
            }
        }

        return result;
    }

    /**
     * Overrides a unit's state until the next updateKeyStates. layoutWalls and states 8 and 12
     * clear unit 35 with it so a confirm press does not act twice; processInput skips
     * updateKeyStates while a load is in progress, so a press recorded before loading would
     * otherwise still read as active after it.
     */
    void setUnitState(int unit_id, int state)
    {
        int     index = findUnitIndex(unit_id);

        unitState[index] = (byte) state;
    }

    // Clips to the text area of the given sprite and draws the text
    public void drawClippedText(String text, int x, int y, int index, Graphics g, Font f, int anchor, int style, int color, int outlined_color)
    {
        // The sprite's box, fields 0 to 3 of its six.
        short left = spriteRect[index * 6 + 0];
        short top = spriteRect[index * 6 + 1];
        short width = spriteRect[index * 6 + 2];
        short height = spriteRect[index * 6 + 3];

        // While GameMidlet.running is true and the title screen is not shown, a box that starts above y 78
        // is clipped from y 78 with the same height. Sprite 14 is exempt. The text is drawn one
        // pixel right of x.
        if (top < 78 && GameMidlet.running && !hidden && index != 14)
        {
            g.setClip(left, 78, width - 0, height);
        }
        else
        {
            g.setClip(left, top, width - 0, height);
        }

        // The clip set above is left in place; callers reset it to the full screen after drawing.
        drawOutlinedString(g, text, x + 1, y, f, anchor, style, color, outlined_color);
    }

    /**
     * drawTextBlock and drawTextLines draw only sprites whose field 5 is 1.
     */
    public static void setSpriteVisible(int index, boolean visible)
    {
        if (visible)
        {
            spriteRect[index * 6 + 5] = 1;
        }
        else
        {
            spriteRect[index * 6 + 5] = 0;
        }
    }

    /**
     * Also makes the sprite visible. The flag bits read by the text code are 1 left, 2 right, 4
     * centre, 0x10 scroll, 0x20 wrap and 0x40 bounce.
     */
    public static void setSpriteRect(int index, int x, int y, int width, int height, int flags)
    {
        spriteRect[index * 6 + 0] = (short) x;
        spriteRect[index * 6 + 1] = (short) y;
        spriteRect[index * 6 + 2] = (short) width;
        spriteRect[index * 6 + 3] = (short) height;
        spriteRect[index * 6 + 4] = (short) flags;
        setSpriteVisible(index, true);
    }

    /**
     * Sets the per-draw scroll steps and restarts the scroll at offset 0. A non-zero stepX makes
     * the offset move the text sideways; otherwise it moves it up or down.
     */
    public void setSpriteOffset(int index, int stepX, int stepY)
    {
        spriteOffset[index * 3 + 0] = (short) stepX;
        spriteOffset[index * 3 + 1] = (short) stepY;
        spriteOffset[index * 3 + 2] = 0;
    }

    /**
     * Turns the text into lines, wrapped to the sprite width when flag 0x20 is set, and hands them
     * to drawTextLines. A hidden sprite draws nothing.
     */
    public void drawTextBlock(String text, int index, Font f, Graphics g, int style, int anchor, int color, int outlined_color)
    {
        if (spriteRect[index * 6 + 5] == 1)
        {
            String[] lines;

            // Flag 0x20 wraps the text to the sprite width
            if ((spriteRect[index * 6 + 4] & 0x20) == 32)
            {
                lines = GameMidlet.wrapText(text, f, spriteRect[index * 6 + 2], 0);
            }
            else
            {
                // The shared textLines array is reused, so its line is overwritten by the next
                // unwrapped call.
                lines = textLines;
                lines[0] = text;
            }

            drawTextLines(lines, index, f, g, style, anchor, color, outlined_color);
        }
    }

    /**
     * Draws lines inside a sprite box with the sprite's alignment, then advances its scroll offset
     * by one step, so text that does not fit moves a little on every frame. The width of the first
     * line decides horizontal scrolling, the total height of all lines decides vertical scrolling.
     */
    public void drawTextLines(String[] lines, int index, Font f, Graphics g, int style, int anchor, int color, int outlined_color)
    {
        if (spriteRect[index * 6 + 5] == 1)
        {
            short flags = spriteRect[index * 6 + 4];
            short left = spriteRect[index * 6 + 0];
            short top = spriteRect[index * 6 + 1];
            short width = spriteRect[index * 6 + 2];
            short height = spriteRect[index * 6 + 3];
            int line_height = f.getHeight();
            int total_height = lines.length * line_height;
            int first_width = f.stringWidth(lines[0]);
            boolean align_left = (flags & 1) == 1;
            boolean align_right = (flags & 2) == 2;
            boolean align_center = (flags & 4) == 4;
            boolean scroll = (flags & 0x10) == 16;
            boolean bounce = (flags & 0x40) == 64;
            int x = 0;
            boolean horizontal = spriteOffset[index * 3 + 0] != 0;
            int max_width = 0;
            short step_x = spriteOffset[index * 3 + 0];
            short step_y = spriteOffset[index * 3 + 1];
            boolean scrolling = false;
            int wrap_gap = -1;

            // Looping scroll: when the first line is wider than the box, the offset runs negative
            // by the step each draw, and once it passes the excess a second copy follows 40 pixels
            // after the end of the text.
            if (!bounce)
            {
                if (scroll)
                {
                    int excess = first_width - width - 40;
                    int offset = spriteOffset[index * 3 + 2];

                    if (offset < 0)
                    {
                        offset = -offset;
                    }

                    if (first_width > width)
                    {
                        scrolling = true;
                        if (offset >= excess)
                        {
                            wrap_gap = first_width + 40;
                        }
                        if (offset >= first_width)
                        {
                            spriteOffset[index * 3 + 2] = (short) (40 - (offset - first_width));
                        }
                    }
                    else if (step_y == 0)
                    {
                        // Text that fits stops scrolling sideways, unless the sprite scrolls
                        // vertically.
                        spriteOffset[index * 3 + 2] = 0;
                    }

                    // Vertical scroll: once the offset has moved the whole block past, it restarts
                    // at the box height, one box below the top.
                    if (total_height > height)
                    {
                        scrolling = true;
                        if (total_height <= offset)
                        {
                            spriteOffset[index * 3 + 2] = (short) height;
                        }
                    }
                    else if (step_x == 0)
                    {
                        spriteOffset[index * 3 + 2] = 0;
                    }
                }
            }
            else if (scroll)
            {
                // Bounce mode only decides whether scrolling is needed here; the offset is not
                // advanced by this method, only clamped below.
                if (first_width > width)
                {
                    scrolling = true;
                }
                else if (step_y == 0)
                {
                    spriteOffset[index * 3 + 2] = 0;
                }

                if (total_height > height)
                {
                    scrolling = true;
                }
                else if (step_x == 0)
                {
                    spriteOffset[index * 3 + 2] = 0;
                }
            }

            // The offset is clamped between height - total_height (last line on the bottom edge)
            // and 0 (first line on the top edge), and spriteFlag records which end was hit.
            // Example: height 20 and three 16-pixel lines keep the offset within -28 to 0.
            if (bounce && scrolling)
            {
                short offset = spriteOffset[index * 3 + 2];
                int min_offset = height - total_height;

                spriteFlag[index] = 0;
                if (offset < min_offset)
                {
                    spriteOffset[index * 3 + 2] = (short) min_offset;
                    spriteFlag[index] = 1;
                }
                if (offset > 0)
                {
                    spriteOffset[index * 3 + 2] = 0;
                    spriteFlag[index] = 2;
                }
            }

            for (int line = 0; line < lines.length; line++)
            {
                int line_width = f.stringWidth(lines[line]);

                if (line_width > max_width)
                {
                    max_width = line_width;
                }

                // Alignment is tested in the order left, right, centre; with none set x stays 0.
                // Centring subtracts before shifting, so a line wider than the box would start
                // left of it and is pulled back to the box x.
                if (align_left)
                {
                    x = left;
                }
                else if (align_right)
                {
                    x = left + (width - line_width);
                }
                else if (align_center)
                {
                    x = left + (width - line_width >> 1);
                    if (x < spriteRect[index * 6 + 0])
                    {
                        x = spriteRect[index * 6 + 0];
                    }
                }

                int y = top;

                // The offset moves x for sprites with a horizontal step and y for the others.
                if (horizontal)
                {
                    step_x = spriteOffset[index * 3 + 0];
                    if (step_x != 0)
                    {
                        x += spriteOffset[index * 3 + 2];
                    }
                }
                else
                {
                    y += spriteOffset[index * 3 + 2];
                }

                drawClippedText(lines[line], x, y + line * line_height, index, g, f, anchor, style, color, outlined_color);
                if (wrap_gap > 0)
                {
                    drawClippedText(lines[line], x + wrap_gap, y + line * line_height, index, g, f, anchor, style, color, outlined_color);
                }
            }

            // The scroll moves after drawing, by stepX when it is set, else by stepY; layoutPanels
            // sets -2, so overflowing text moves left 2 pixels per frame.
            if (scrolling)
            {
                f.stringWidth(lines[0]);
                if (!bounce)
                {
                    if (step_x != 0)
                    {
                        spriteOffset[index * 3 + 2] += step_x;
                    }
                    else
                    {
                        spriteOffset[index * 3 + 2] += step_y;
                    }
                }
            }
        }
    }

    /**
     * Loads /images/NN.png once per id, padding ids below 10 to two digits, so id 5 reads
     * /images/05.png. A failed load is ignored and the slot stays null, so it is tried again on
     * the next call.
     */
    public void loadImage(int index, boolean purge)
    {
        if (images == null)
        {
            images = new Image[66];
        }

        if (images[index] != null)
        {
            return;
        }

        String prefix = "/images/";

        if (index < 10)
        {
            prefix = "/images/" + "0";
        }

        String path = prefix + index + ".png";

        try
        {
            images[index] = Image.createImage(path);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Id 30 is listed twice; the second call returns at once because the slot is already filled.
     */
    public void loadPreloadImages()
    {
        for (int a = 0; a < barImageIds.length; a++)
        {
            loadImage(barImageIds[a], false);
        }
    }

    public void loadHudImages()
    {
        for (int a = 0; a < hudImageIds.length; a++)
        {
            loadImage(hudImageIds[a], false);
        }
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y are the image's top-left corner; a
     * missing image draws nothing. images must already exist, which the first loadImage call
     * ensures.
     */
    public void drawImageAt(Graphics g, int index, int x, int y)
    {
        if (images[index] != null)
        {
            g.drawImage(images[index], x, y, 20);
        }
    }

    // Draws one frame of a strip image listed in the layout table
    public void drawLayoutImage(Graphics g, int index, int frame, int x, int y)
    {
        // Draws nothing without a Graphics, without a layout row for this image id, or when the
        // image is not loaded.
        int found = 0;
        int column = 0;

        if (g != null)
        {
            for (int row = 0; row < layoutTable.length; row++)
            {
                if (layoutTable[row][0] == index)
                {
                    column = row;
                    found = 1;
                    break;
                }
            }

            Image image = images[index];

            if (found != 0 && image != null)
            {
                int width = layoutTable[column][3];
                int height = layoutTable[column][4];
                int draw_x = 0;
                int draw_y = 0;

                // A strip whose frames run sideways (column 1 is 1, column 2 is not) is shifted
                // left by whole frames, one whose frames run down is shifted up. Image 3 (14 wide)
                // with frame 7 is drawn at x - 98, so only its eighth frame falls in the clip.
                // With both columns 1 the image is drawn unshifted.
                if (layoutTable[column][2] != 1 && layoutTable[column][1] == 1)
                {
                    draw_x = x - frame * layoutTable[column][3];
                    draw_y = y;
                }
                else if (layoutTable[column][2] == 1 && layoutTable[column][1] != 1)
                {
                    draw_x = x;
                    draw_y = y - frame * layoutTable[column][4];
                }

                // The clip shows exactly one frame, and the full-screen clip is restored
                // afterwards.
                g.setClip(x, y, width, height);
                g.drawImage(image, draw_x, draw_y, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
        }
    }

    /**
     * Draws a falling sprite from its image id and current frame; the position comes from the
     * caller.
     */
    public void drawEntity(Graphics g, int index, int x, int y)
    {
        drawLayoutImage(g, sprites[index][0], sprites[index][3], x, y);
    }

    /**
     * Cycles the frame through 0, 1 and 2 using the frame count of row 12 (image 4), which is the
     * image state 11 gives every sprite.
     */
    public void advanceAnimation(int index)
    {
        if (sprites[index][3] + 1 >= layoutTable[12][5])
        {
            sprites[index][3] = 0;
        }
        else
        {
            sprites[index][3]++;
        }
    }

    /**
     * Resets sprite 5's scroll offset (spriteOffset[17] = 5 * 3 + 2) first. Past 65, the last
     * picture, the step is undone; otherwise state 6 loads the new picture, and waitingForLoad
     * blocks further selection keys until it is loaded.
     */
    public void nextPicture()
    {
        selectedPicture++;

        spriteOffset[17] = 0;

        if (selectedPicture > 65)
        {
            selectedPicture--;
        }
        else
        {
            setState(6);
            waitingForLoad = true;
        }
    }

    /**
     * Steps back one picture, down to 50 (picture 1), and starts loading it, the same way as
     * nextPicture.
     */
    public void previousPicture()
    {
        selectedPicture--;

        spriteOffset[17] = 0;

        if (selectedPicture < 50)
        {
            selectedPicture++;
        }
        else
        {
            setState(6);
            waitingForLoad = true;
        }
    }

    // Places the four walls around the play box
    public void layoutWalls()
    {
        // Centres each wall on its side of the box, one pixel outside it. Example on a 240x320
        // screen at difficulty 0 (length 45): the box spans x 24 to 216 and y 77 to 269, so the
        // top wall sits at x 98 (120 - 22) and y 64 (77 - 12 - 1).
        int wall_size = difficultyTable[difficulty][2];

        walls[0][2] = (screenWidth >> 1) - (wall_size >> 1);
        walls[0][3] = (screenHeight >> 1) + 13 - 96 - 0 - 12 - 1;
        walls[1][2] = (screenWidth >> 1) - (wall_size >> 1);
        walls[1][3] = (screenHeight >> 1) + 13 + 96 + 0 + 1;
        walls[2][2] = (screenWidth >> 1) - 96 - 0 - 12 - 1;
        walls[2][3] = (screenHeight >> 1) + 13 - (wall_size >> 1);
        walls[3][2] = (screenWidth >> 1) + 96 + 0 + 1;
        walls[3][3] = (screenHeight >> 1) + 13 - (wall_size >> 1);

        // Image ids depend on the difficulty. Horizontal walls use 11, 13 or 15 and vertical walls
        // 10, 12 or 14; all of these are in hudImageIds.
        walls[0][0] = 10 + difficulty * 2 + 1;
        walls[1][0] = 10 + difficulty * 2 + 1;
        walls[2][0] = 10 + difficulty * 2 + 0;
        walls[3][0] = 10 + difficulty * 2 + 0;

        // A new layout starts with no pending best-score flag and with unit 35 cleared, so a
        // confirm press recorded before loading does not release the ball.
        newBest = false;
        setUnitState(35, 0);
    }

    /**
     * Runs once per level end from state 9: adds 10 points per second left and records the score
     * and lives of this end. Example: score 99500 with 60 seconds left becomes 100100; its
     * remainder 100 is below 99500, so one life is added.
     */
    public void updateScore()
    {
        int old_extra_count = 0;

        switch (difficulty)
        {
            case 0:
                old_extra_count = score % 100000;
                break;
            case 1:
                old_extra_count = score % 100000;
                break;
            case 2:
                old_extra_count = score % 100000;
                break;
            default:
                break;
        }

        score += timers[0] * 10;

        lastScore = score;
        prevLives = lives;

        int extra_count = 0;

        switch (difficulty)
        {
            case 0:
                extra_count = score % 100000;
                break;
            case 1:
                extra_count = score % 100000;
                break;
            case 2:
                extra_count = score % 100000;
                break;
            default:
                break;
        }

        // An extra life for every 100000 points
        if (extra_count < old_extra_count)
        {
            lives++;
        }
    }

    /**
     * Counts every active timer down by one per elapsed second and acts on each expiry. The first
     * call only starts the clock.
     */
    public void tickTimers()
    {
        if (tickTime == -1L)
        {
            tickTime = System.currentTimeMillis();
            return;
        }

        // One second has elapsed
        if (tickTime + 1000L < System.currentTimeMillis())
        {
            // The next second is timed from the call that noticed this one, so with frames 100 ms
            // apart each counted second lasts about 1.1 s.
            for (int a = 0; a < timers.length; a++)
            {
                if (timers[a] != -1)
                {
                    timers[a]--;

                    if (timers[a] <= 0)
                    {
                        switch (a)
                        {
                            // Time up ends the level through state 9, which continues to state 10
                            // unless the target was already met.
                            case 0:
                                gameOver = true;
                                setState(9);
                                break;
                            // Power-up timers 1 to 3 switch off flags 0 to 2, and timer 5 removes
                            // the message.
                            case 1:
                                powerFlags[0] = false;
                                break;
                            case 2:
                                powerFlags[1] = false;
                                break;
                            case 3:
                                powerFlags[2] = false;
                                break;
                            case 5:
                                messageText = null;
                                break;
                            default:
                                break;
                        }
                        // Expired timers are switched off so they are not counted again.
                        timers[a] = -1;
                    }
                }
            }
            tickTime = System.currentTimeMillis();
        }
    }

    /**
     * Reads record 1 in the order saveGameState writes it, 13 ints: three best scores, score,
     * levelPicture, maxUnlockedPicture, difficulty, lives, level, three best levels, lastScore. A
     * failure part way leaves the fields not yet read unchanged.
     */
    public void loadGameState()
    {
        // openInputRecord prepares GameMidlet.inStream for record 1; any exception, including a
        // record too short for all 13 ints, is swallowed.
        try
        {
            GameMidlet.openInputRecord(1);

            bestScores[0] = GameMidlet.inStream.readInt();
            bestScores[1] = GameMidlet.inStream.readInt();
            bestScores[2] = GameMidlet.inStream.readInt();
            score = GameMidlet.inStream.readInt();
            levelPicture = GameMidlet.inStream.readInt();
            maxUnlockedPicture = GameMidlet.inStream.readInt();
            difficulty = GameMidlet.inStream.readInt();
            lives = GameMidlet.inStream.readInt();
            // prevLives matches the loaded lives, as it does after saveGameState.
            prevLives = lives;
            level = GameMidlet.inStream.readInt();
            bestLevels[0] = GameMidlet.inStream.readInt();
            bestLevels[1] = GameMidlet.inStream.readInt();
            bestLevels[2] = GameMidlet.inStream.readInt();
            lastScore = GameMidlet.inStream.readInt();

            lastScore = score;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Writes the 13 ints into record 1 in the order loadGameState reads them, so both lists must
     * change together. Errors are swallowed, and prevLives is updated only after the flush
     * returns.
     */
    public void saveGameState()
    {
        try
        {
            GameMidlet.resetOutputBuffer();

            GameMidlet.outStream.writeInt(bestScores[0]);
            GameMidlet.outStream.writeInt(bestScores[1]);
            GameMidlet.outStream.writeInt(bestScores[2]);
            GameMidlet.outStream.writeInt(score);
            GameMidlet.outStream.writeInt(levelPicture);
            GameMidlet.outStream.writeInt(maxUnlockedPicture);
            GameMidlet.outStream.writeInt(difficulty);
            GameMidlet.outStream.writeInt(lives);
            GameMidlet.outStream.writeInt(level);
            GameMidlet.outStream.writeInt(bestLevels[0]);
            GameMidlet.outStream.writeInt(bestLevels[1]);
            GameMidlet.outStream.writeInt(bestLevels[2]);
            GameMidlet.outStream.writeInt(lastScore);

            GameMidlet.flushOutputBuffer(1);

            prevLives = lives;
        }
        catch (Exception e)
        {
        }
    }

    // Tiles the background, leaving out the play box in the middle
    public void drawBackground(Graphics g, int resource_id)
    {
        // Tiles 64-pixel images, leaving out those wholly inside the play box, which is drawn over
        // them later. Example on 240x320 with the box at x 24 to 216 and y 77 to 269: only tiles
        // at x 64 and 128 with y 128 and 192 are skipped; tiles overlapping the box edge are still
        // drawn.
        g.setClip(0, 0, screenWidth, screenHeight);

        for (int x = 0; x < screenWidth; x += 64)
        {
            for (int y = 0; y < screenHeight; y += 64)
            {
                if ((screenHeight >> 1) + 13 - 96 <= y && (screenHeight >> 1) + 13 + 96 - 64 >= y)
                {
                    if ((screenWidth >> 1) - 96 > x || (screenWidth >> 1) + 96 - 64 < x)
                    {
                        drawImageAt(g, resource_id, x, y);
                    }
                }
                else
                {
                    drawImageAt(g, resource_id, x, y);
                }
            }
        }
    }

    /**
     * Tiles the whole screen with 64-pixel images, starting at the top-left corner.
     */
    public void drawTiles(Graphics g, int resource_id)
    {
        g.setClip(0, 0, screenWidth, screenHeight);

        for (int x = 0; x < screenWidth; x += 64)
        {
            for (int y = 0; y < screenHeight; y += 64)
            {
                drawImageAt(g, resource_id, x, y);
            }
        }
    }

    /**
     * Draws the tiled title screen with a header box near the top and a text box near the bottom.
     * Each box is a 184-pixel fill in one colour with a 182-pixel fill inside it, leaving a
     * 1-pixel border, and the sprite is moved onto the box before drawTextBlock because the text
     * is clipped to the sprite.
     */
    public void drawTitleScreen(Graphics g)
    {
        drawTiles(g, 30);
        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(palette[13]);
        g.fillRect((screenWidth >> 1) - 96 + 4 - 1, labelHeight + 1 - 1, 184, labelHeight + 2);
        g.setColor(palette[11]);
        g.fillRect((screenWidth >> 1) - 96 + 4, labelHeight + 1, 182, labelHeight);

        headerText = GameMidlet.getText(90);
        // spriteRect[18], [19] and [20] are sprite 3's x, y and width.
        spriteRect[19] = (short) (labelHeight + 1);
        spriteRect[18] = (short) ((screenWidth >> 1) - 96 + 4 + 1);
        spriteRect[20] = 182;
        drawTextBlock(headerText, 3, fontLabel, g, 3, 4, palette[0], palette[13]);

        g.setClip(0, 0, screenWidth, screenHeight);
        subheaderText = GameMidlet.getText(93) + " " + GameMidlet.getText(42);

        g.setColor(palette[13]);
        g.fillRect((screenWidth >> 1) - 96 + 4 - 1, screenHeight - 2 * labelHeight - 1 - 1, 184, bodyHeight + 2);
        g.setColor(palette[11]);
        g.fillRect((screenWidth >> 1) - 96 + 4, screenHeight - 2 * labelHeight - 1, 182, bodyHeight);

        // spriteRect[12], [13] and [14] are sprite 2's x, y and width.
        spriteRect[13] = (short) (screenHeight - 2 * labelHeight - 1);
        spriteRect[14] = 182;
        spriteRect[12] = (short) ((screenWidth >> 1) - 96 + 4 + 1);
        drawTextBlock(subheaderText, 2, fontLabel, g, 3, 4, palette[0], palette[13]);

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the pause screen: the play box with the current cover, the top bar, and, for states 7
     * and 8, the difficulty, level and percentage panels. While the option code is active, the
     * option screen replaces it.
     */
    public void drawPauseScreen(Graphics g, int state)
    {
        if (cheatMode)
        {
            drawOptions(g);
            return;
        }

        drawBackground(g, 30);

        boolean addonText = false;

        footerText = GameMidlet.getText(90);
        headerText = GameMidlet.getText(93) + " " + GameMidlet.getText(42);

        switch (state)
        {
            case 7:
            case 8:
                valueText = "";

                switch (difficulty)
                {
                    case 0:
                        valueText = GameMidlet.getText(16);
                        break;
                    case 1:
                        valueText = GameMidlet.getText(18);
                        break;
                    case 2:
                        valueText = GameMidlet.getText(17);
                        break;
                    default:
                        break;
                }

                labelText = GameMidlet.getText(56) + " " + String.valueOf(level);
                // Integer percent: 27648 uncovered pixels gives 75.
                detailText = String.valueOf(pixelsUncovered * 100 / 36864) + " / " + String.valueOf(targetPercent) + "%";
                addonText = true;
                break;
            default:
                break;
        }

        // Frame and play box
        g.setColor(palette[16]);
        // A 2-pixel frame in two colours around the 192x192 box, which sits 13 pixels below the
        // screen centre.
        g.fillRect((screenWidth >> 1) - 96 - 2, (screenHeight >> 1) + 13 - 96 - 2, 196, 196);
        g.setColor(palette[17]);
        g.fillRect((screenWidth >> 1) - 96 - 1, (screenHeight >> 1) + 13 - 96 - 1, 194, 194);
        g.drawImage(backBuffer, (screenWidth >> 1) - 96, (screenHeight >> 1) + 13 - 96, 20);

        // Top bar
        g.setColor(palette[7]);
        g.fillRect(0, 0, screenWidth, titleHeight);
        g.setColor(palette[8]);
        g.drawLine(0, titleHeight, screenWidth, titleHeight);
        g.setColor(palette[9]);
        g.drawLine(0, titleHeight + 1, screenWidth, titleHeight + 1);
        // Sprite 6 spans the whole top bar.
        spriteRect[37] = 0;
        spriteRect[38] = (short) screenWidth;
        spriteRect[36] = 0;

        drawTextBlock(footerText, 6, fontTitle, g, 3, 4, palette[10], palette[13]);
        g.setClip(0, 0, screenWidth, screenHeight);

        if (addonText)
        {
            // Three panels stack down from the top of the box, each bodyHeight + 4 below the one
            // before, using sprites 3, 5 and 7 (spriteRect[18] to [20], [30] to [32], [42] to
            // [44]).
            g.setClip(0, 0, screenWidth, screenHeight);

            // Difficulty name
            g.setColor(palette[13]);
            g.fillRect((screenWidth >> 1) - 96 + 4 - 1, (screenHeight >> 1) + 13 - 96 + 1 + bodyHeight + 4 - 1, 184, bodyHeight + 2);
            g.setColor(palette[11]);
            g.fillRect((screenWidth >> 1) - 96 + 4, (screenHeight >> 1) + 13 - 96 + 1 + bodyHeight + 4, 182, bodyHeight);
            spriteRect[19] = (short) ((screenHeight >> 1) + 13 - 96 + 1 + bodyHeight + 4);
            spriteRect[20] = 182;
            spriteRect[18] = (short) ((screenWidth >> 1) - 96 + 4 + 1);
            drawTextBlock(valueText, 3, fontBody, g, 3, 4, palette[0], palette[13]);
            g.setClip(0, 0, screenWidth, screenHeight);

            // Level label
            g.setColor(palette[13]);
            g.fillRect((screenWidth >> 1) - 96 + 4 - 1, (screenHeight >> 1) + 13 - 96 + 1 + bodyHeight + 4 + bodyHeight + 4 - 1, 184, bodyHeight + 2);
            g.setColor(palette[11]);
            g.fillRect((screenWidth >> 1) - 96 + 4, (screenHeight >> 1) + 13 - 96 + 1 + bodyHeight + 4 + bodyHeight + 4, 182, bodyHeight);
            spriteRect[31] = (short) ((screenHeight >> 1) + 13 - 96 + 1 + bodyHeight + 4 + bodyHeight + 4);
            spriteRect[32] = 182;
            spriteRect[30] = (short) ((screenWidth >> 1) - 96 + 4 + 1);
            drawTextBlock(labelText, 5, fontBody, g, 3, 4, palette[0], palette[13]);
            g.setClip(0, 0, screenWidth, screenHeight);

            // Fill percentage
            g.setColor(palette[13]);
            g.fillRect((screenWidth >> 1) - 96 + 4 - 1, (screenHeight >> 1) + 13 - 96 + 1 + bodyHeight + 4 + bodyHeight + 4 + bodyHeight + 4 - 1, 184, bodyHeight + 2);
            g.setColor(palette[11]);
            g.fillRect((screenWidth >> 1) - 96 + 4, (screenHeight >> 1) + 13 - 96 + 1 + bodyHeight + 4 + bodyHeight + 4 + bodyHeight + 4, 182, bodyHeight);
            spriteRect[43] = (short) ((screenHeight >> 1) + 13 - 96 + 1 + bodyHeight + 4 + bodyHeight + 4 + bodyHeight + 4);
            spriteRect[44] = 182;
            spriteRect[42] = (short) ((screenWidth >> 1) - 96 + 4 + 1);
            drawTextBlock(detailText, 7, fontBody, g, 3, 4, palette[0], palette[13]);
            g.setClip(0, 0, screenWidth, screenHeight);
        }

        // Bottom bar
        g.setColor(palette[13]);
        g.fillRect((screenWidth >> 1) - 96 + 4 - 1, screenHeight - titleHeight - 1 - 1, 184, bodyHeight + 2);
        g.setColor(palette[11]);
        g.fillRect((screenWidth >> 1) - 96 + 4, screenHeight - titleHeight - 1, 182, bodyHeight);
        spriteRect[13] = (short) (screenHeight - titleHeight - 1);
        spriteRect[12] = (short) ((screenWidth >> 1) - 96 + 4 + 1);
        spriteRect[14] = 182;
        drawTextBlock(headerText, 2, fontBody, g, 3, 4, palette[0], palette[13]);

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws nothing for null text. Style 1 puts an outline-coloured shadow one pixel down-right
     * under the text, style 2 swaps the two colours, style 3 rings the text with eight offset
     * copies, and any other style draws plain text. The text is always placed with its top-left
     * corner at x, y (anchor 20).
     */
    public static void drawOutlinedString(Graphics g, String text, int x, int y, Font f, int anchor, int style, int color, int outlined_color)
    {
        if (text == null)
        {
            return;
        }

        g.setFont(f);
        switch (style)
        {
            case 1:
                g.setColor(outlined_color);
                g.drawString(text, x + 1, y + 1, 20);

                g.setColor(color);
                g.drawString(text, x, y, 20);
                break;
            case 2:
                g.setColor(color);
                g.drawString(text, x + 1, y + 1, 20);

                g.setColor(outlined_color);
                g.drawString(text, x, y, 20);
                break;
            case 3:
                g.setColor(outlined_color);
                g.drawString(text, x - 1, y - 1, 20);
                g.drawString(text, x + 1, y - 1, 20);
                g.drawString(text, x + 1, y + 1, 20);
                g.drawString(text, x - 1, y + 1, 20);
                g.drawString(text, x, y - 1, 20);
                g.drawString(text, x, y + 1, 20);
                g.drawString(text, x - 1, y, 20);
                g.drawString(text, x + 1, y, 20);
                g.setColor(color);
                g.drawString(text, x, y, 20);
                break;
            default:
                g.setColor(color);
                g.drawString(text, x, y, 20);
                break;
        }
    }

    // 101 and 102 draw a loading box, any other amount draws a progress bar in percent
    public void drawTransition(Graphics g, int amount)
    {
        // 101 draws tiles and then the loading box, 102 draws only the box over what is already on
        // screen. Progress example on a 240-pixel screen: amount 50 gives a bar 100 pixels long
        // inside the 202-pixel frame at x 19.
        if (amount == 101)
        {
            drawTiles(g, 30);
            g.setClip(0, 0, screenWidth, screenHeight);

            String text = GameMidlet.getText(92);
            g.setColor(palette[14]);
            g.fillRect((screenWidth >> 1) - 96 + 4 - 1, (screenHeight - bodyHeight) / 2 - 1, 184, bodyHeight + 2);
            g.setColor(palette[12]);
            g.fillRect((screenWidth >> 1) - 96 + 4, (screenHeight - bodyHeight) / 2, 182, bodyHeight);

            spriteRect[31] = (short) ((screenHeight - bodyHeight) / 2);
            spriteRect[32] = 182;
            spriteRect[30] = (short) ((screenWidth >> 1) - 96 + 4 + 1);
            drawTextBlock(text, 5, fontTitle, g, 3, 4, palette[10], palette[2]);
        }
        else if (amount == 102)
        {
            String text = GameMidlet.getText(92);
            g.setColor(palette[14]);
            g.fillRect((screenWidth >> 1) - 96 + 4 - 1, (screenHeight - bodyHeight) / 2 - 1, 184, bodyHeight + 2);
            g.setColor(palette[12]);
            g.fillRect((screenWidth >> 1) - 96 + 4, (screenHeight - bodyHeight) / 2, 182, bodyHeight);

            spriteRect[31] = (short) ((screenHeight - bodyHeight) / 2);
            spriteRect[32] = 182;
            spriteRect[30] = (short) ((screenWidth >> 1) - 96 + 4 + 1);
            drawTextBlock(text, 5, fontTitle, g, 3, 4, palette[10], palette[2]);
        }
        else
        {
            int hcenter = screenHeight >> 1;
            int width = (screenWidth - 40) * amount / 100;
            String message = GameMidlet.getText(92);

            // Background
            g.setColor(palette[4]);
            g.fillRect(0, 0, screenWidth, screenHeight);

            // Fonts are loaded at 20 percent of startup, so the caption appears from then on;
            // anchor 17 is Graphics.TOP | Graphics.HCENTER.
            if (fontLabel != null)
            {
                g.setColor(palette[1]);
                g.drawString(message, screenWidth >> 1, hcenter - 20 - labelHeight, 17);
            }

            // Frame
            g.setColor(palette[13]);
            g.fillRect(19, hcenter - 1, screenWidth - 40 + 2, 22);

            // Bar
            g.setClip(20, hcenter, width, 20);
            // The bar is filled across the screen and cut to its length by the clip set just
            // before it; the clip is restored afterwards.
            g.setColor(palette[0]);
            g.fillRect(0, hcenter, screenWidth, 20);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Draws the 25-pixel top bar with lives on the left, time in the middle and score on the
     * right, each as frames of digit strip image 3, 14 pixels per digit.
     */
    public void drawHud(Graphics g)
    {
        int img_width = layoutTable[11][3];

        g.setColor(palette[7]);
        g.fillRect(0, 0, screenWidth, 25);
        g.setColor(palette[8]);
        g.drawLine(0, 25, screenWidth, 25);
        g.setColor(palette[9]);
        g.drawLine(0, 26, screenWidth, 26);

        // Lives at the top-left
        String text = String.valueOf(lives);
        int num = text.length();
        int x = 28;
        drawImageAt(g, 9, 2, 2);

        for (int a = 0; a < num; a++)
        {
            // Each decimal digit selects its frame in the digit strip; with frames 20 high, y is
            // 12 - 10 = 2.
            int digit = Integer.valueOf(text.substring(a, a + 1));
            drawLayoutImage(g, layoutTable[11][0], digit, x, 12 - (layoutTable[11][4] >> 1));
            x += img_width;
        }

        // Time remaining in the center
        String time_text = String.valueOf(timers[0]);
        int time_num = time_text.length();
        // Centred on the screen: 127 seconds has 3 digits, 42 pixels, so it starts 21 pixels left
        // of the centre.
        int time_x = (screenWidth >> 1) - (time_num * img_width >> 1);

        for (int a = 0; a < time_num; a++)
        {
            int digit = Integer.valueOf(time_text.substring(a, a + 1));
            drawLayoutImage(g, layoutTable[11][0], digit, time_x, 12 - (layoutTable[11][4] >> 1));
            time_x += img_width;
        }

        // Score at the top-right
        String score_text = String.valueOf(score);
        int score_num = score_text.length();
        int score_x = screenWidth - score_num * img_width;

        for (int a = 0; a < score_num; a++)
        {
            int digit = Integer.valueOf(score_text.substring(a, a + 1));
            drawLayoutImage(g, layoutTable[11][0], digit, score_x, 12 - (layoutTable[11][4] >> 1));
            score_x += img_width;
        }
    }

    /**
     * Sets up a level from level and the given difficulty: lives on a new game, cleared power-ups,
     * a random start velocity, the enemy placement, the level time and the target percentage.
     */
    public void startLevel(int difficulty)
    {
        // levelPicture above 65 restarts the picture sequence at 50, with all 16 pictures unlocked
        // (maxUnlockedPicture 65).
        if (levelPicture > 65)
        {
            levelPicture = 50;
            maxUnlockedPicture = 65;
        }

        pixelsUncovered = 0;
        // A new game (no score or no lives) takes its lives from difficultyTable. Otherwise lives
        // and score carry over from the previous level.
        if (score <= 0 || lives == 0)
        {
            lives = difficultyTable[difficulty][0];
            score = 0;
        }

        timers[1] = -1;
        timers[2] = -1;
        timers[3] = -1;
        timers[4] = -1;

        for (byte a = (byte) (powerFlags.length - 1); a > -1; a--)
        {
            powerFlags[a] = false;
        }

        messageText = null;

        // Both components come from randomInRange between -r and r, where r is column 3 (2 in
        // every row), and are drawn again until neither is zero, so the ball always starts on a
        // diagonal.
        do
        {
            velocityX = GameMidlet.randomInRange(-1 * difficultyTable[difficulty][3], difficultyTable[difficulty][3]);
            velocityY = GameMidlet.randomInRange(-1 * difficultyTable[difficulty][3], difficultyTable[difficulty][3]);
        } while (velocityX == 0 || velocityY == 0);

        // A level of 17 is brought back to 16.
        if (level > 16)
        {
            level--;
        }

        // Fewer enemies on higher levels and difficulties
        int enemy_count = 11 - (((level << 6 << 6) / 1024 >> 3) * 56 >> 6) - 2 * difficulty;

        // ((level << 12) / 1024 >> 3) is level / 2 rounded down, and times 56 >> 6 it reaches 7 at
        // level 16. Level 4 gives 11 - 1 = 10 enemies at difficulty 0; level 16 gives 4 at
        // difficulty 0 and 0 at difficulty 2. A negative count becomes 0.
        if (enemy_count < 0)
        {
            enemy_count = 0;
        }

        enemies = new int[enemy_count][4];

        // Sixteen slots, four per side just outside the walls: x, y and orientation (1 lies along
        // the top or bottom, 0 along a side). The four on a side are 48 pixels apart, the length
        // of an enemy, so neighbours touch end to end across the whole side.
        int[][] spawn_points =
        {
            { (screenWidth >> 1) - 48, (screenHeight >> 1) + 13 - 96 - 0 - 1 - 12 - 10, 1 },
            { (screenWidth >> 1) - 96, (screenHeight >> 1) + 13 - 96 - 0 - 1 - 12 - 10, 1 },
            { screenWidth >> 1, (screenHeight >> 1) + 13 - 96 - 0 - 1 - 12 - 10, 1 },
            { (screenWidth >> 1) + 48, (screenHeight >> 1) + 13 - 96 - 0 - 1 - 12 - 10, 1 },
            { (screenWidth >> 1) + 96 + 0 + 1 + 12, (screenHeight >> 1) + 13 - 48, 0 },
            { (screenWidth >> 1) + 96 + 0 + 1 + 12, (screenHeight >> 1) + 13 - 96, 0 },
            { (screenWidth >> 1) + 96 + 0 + 1 + 12, (screenHeight >> 1) + 13, 0 },
            { (screenWidth >> 1) + 96 + 0 + 1 + 12, (screenHeight >> 1) + 13 + 48, 0 },
            { (screenWidth >> 1) - 48, (screenHeight >> 1) + 13 + 96 + 0 + 1 + 12, 1 },
            { (screenWidth >> 1) - 96, (screenHeight >> 1) + 13 + 96 + 0 + 1 + 12, 1 },
            { screenWidth >> 1, (screenHeight >> 1) + 13 + 96 + 0 + 1 + 12, 1 },
            { (screenWidth >> 1) + 48, (screenHeight >> 1) + 13 + 96 + 0 + 1 + 12, 1 },
            { (screenWidth >> 1) - 96 - 0 - 1 - 12 - 10, (screenHeight >> 1) + 13 - 48, 0 },
            { (screenWidth >> 1) - 96 - 0 - 1 - 12 - 10, (screenHeight >> 1) + 13 - 96, 0 },
            { (screenWidth >> 1) - 96 - 0 - 1 - 12 - 10, (screenHeight >> 1) + 13, 0 },
            { (screenWidth >> 1) - 96 - 0 - 1 - 12 - 10, (screenHeight >> 1) + 13 + 48, 0 }
        };
        // Marks slots already used in this level.
        boolean[] spawn_flag = new boolean[spawn_points.length];

        for (int a = 0; a < enemy_count; a++)
        {
            // Picks one of the 16 - a free slots by count; the loop below turns the count into a
            // slot index. Example: slots 0 and 2 taken and random 1: slot 0 raises it to 2, slot 2
            // raises it to 3, so the enemy takes slot 3, the second free one.
            int random = GameMidlet.randomInRange(0, spawn_points.length - 1 - a);

            // Skip over every spawn point already taken up to the chosen one
            for (int b = 0; b < spawn_flag.length && b <= random; b++)
            {
                if (spawn_flag[b])
                {
                    random++;
                }
            }
            spawn_flag[random] = true;

            // The type picks a power-up row of spawnTable; type 0 carries none. paint draws the
            // type's base image plus the orientation, so a type 1 enemy on the top side uses image
            // 27, which is 48 by 10.
            enemies[a][0] = spawnTable[GameMidlet.randomInRange(0, spawnTable.length - 1)][0];
            enemies[a][2] = spawn_points[random][0];
            enemies[a][3] = spawn_points[random][1];
            enemies[a][1] = spawn_points[random][2];
        }

        // Time and target follow the same level / 2 step: level 1 gives 127 seconds and 70
        // percent, level 4 gives 110 and 75, level 16 gives 57 and 90.
        timers[0] = 127 - (((level << 6 << 6) / 1024 >> 3) * 560 >> 6);
        targetPercent = 70 + (((level << 6 << 6) / 1024 >> 3) * 160 >> 6);
    }

    // Checks whether the rectangle overlaps the 21x21 ball at x2, y2
    public boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2)
    {
        // The comparisons are strict, so shapes that only touch do not overlap; the step-back
        // loops in updateBall stop exactly at contact, and the edge tests after them rely on that.
        if (x2 < x1 + w1 && x2 + 21 > x1 && y2 < y1 + h1 && y2 + 21 > y1)
        {
            return true;
        }
        return false;
    }

    // Moves the ball and handles collisions against walls and enemies
    public void updateBall()
    {
        // Ball speed is column 1 of difficultyTable, 3 in every row.
        int speed = difficultyTable[difficulty][1];
        int new_x = 0;
        int new_y = 0;

        if (powerFlags[1])
        {
            speed++;
        }

        // Slow the ball down while it is above the speed limit
        int limit = difficultyTable[difficulty][4];
        // Over the limit, each component moves one step toward zero but never reaches it: (4, -1)
        // with limit 2 becomes (3, -1), then (2, -1) on the next frame.
        if (velocityX < limit * -1 || velocityX > limit || velocityY < limit * -1 || velocityY > limit)
        {
            if (velocityX < 0 && velocityX + 1 != 0)
            {
                velocityX++;
            }
            if (velocityX > 0 && velocityX - 1 != 0)
            {
                velocityX--;
            }
            if (velocityY < 0 && velocityY + 1 != 0)
            {
                velocityY++;
            }
            if (velocityY > 0 && velocityY - 1 != 0)
            {
                velocityY--;
            }
        }

        // The step is the velocity pushed away from zero by the ball speed, with zero counted as
        // negative. Velocity -2 with speed 3 gives -5 pixels, or -6 with the speed power-up.
        if (velocityX <= 0)
        {
            new_x = velocityX - speed;
        }
        if (velocityX > 0)
        {
            new_x = velocityX + speed;
        }
        if (velocityY <= 0)
        {
            new_y = velocityY - speed;
        }
        if (velocityY > 0)
        {
            new_y = velocityY + speed;
        }

        // Only check collisions when the ball leaves the play box
        if (ballX + new_x < (screenWidth >> 1) - 96
            || ballX + new_x + 21 > (screenWidth >> 1) + 96
            || ballY + new_y < (screenHeight >> 1) + 13 - 96
            || ballY + new_y + 21 > (screenHeight >> 1) + 13 + 96)
        {
            // Every wall is tested in turn, so one step can bounce off two walls near a corner.
            for (int a = 0; a < walls.length; a++)
            {
                int w_orientation = walls[a][1];
                int width;
                int height;

                // Orientation 0 is a side wall, 12 wide and as tall as the difficulty's wall
                // length; orientation 1 is a top or bottom wall lying flat.
                if (w_orientation == 0)
                {
                    width = 12;
                    height = difficultyTable[difficulty][2];
                }
                else
                {
                    width = difficultyTable[difficulty][2];
                    height = 12;
                }

                int base_x = walls[a][2];
                int base_y = walls[a][3];

                if (rectsOverlap(base_x, base_y, width, height, ballX + new_x, ballY + new_y))
                {
                    if (velocityX == 0)
                    {
                        velocityX += GameMidlet.randomInRange(1, 2);
                    }
                    if (velocityY == 0)
                    {
                        velocityY += GameMidlet.randomInRange(1, 2);
                    }

                    // Step back until the ball no longer overlaps the wall
                    while (rectsOverlap(base_x, base_y, width, height, ballX + new_x, ballY + new_y))
                    {
                        if (velocityX > 0)
                        {
                            new_x--;
                        }
                        else if (velocityX < 0)
                        {
                            new_x++;
                        }

                        if (velocityY > 0)
                        {
                            new_y--;
                        }
                        else if (velocityY < 0)
                        {
                            new_y++;
                        }
                    }

                    // After stepping back the ball touches the wall, so a zero gap at a left or
                    // right edge reverses X and at a top or bottom edge reverses Y. Example on a
                    // 240-pixel screen: right wall at x 217, ball at 194 stepping +5 overlaps;
                    // stepping back to +2 puts its right edge at 217, so X reverses.
                    if (base_x - (new_x + ballX + 21) == 0 || base_x + width - (new_x + ballX) == 0)
                    {
                        velocityX *= -1;
                    }
                    if (base_y - (new_y + ballY + 21) == 0 || base_y + height - (new_y + ballY) == 0)
                    {
                        velocityY *= -1;
                    }

                    // A moving wall speeds the ball up along its direction
                    if (w_orientation == 0)
                    {
                        // moveDirV 3 and 4 are the up and down moves made this frame in
                        // processInput; either one adds 1 or 2 to the size of velocityY in its
                        // present direction, and the speed limit above then brings it back by one
                        // per frame.
                        if (moveDirV == 3)
                        {
                            if (velocityY < 0)
                            {
                                velocityY -= GameMidlet.randomInRange(1, 2);
                            }
                            else
                            {
                                velocityY += GameMidlet.randomInRange(1, 2);
                            }
                        }
                        if (moveDirV == 4)
                        {
                            if (velocityY < 0)
                            {
                                velocityY -= GameMidlet.randomInRange(1, 2);
                            }
                            else
                            {
                                velocityY += GameMidlet.randomInRange(1, 2);
                            }
                        }
                    }
                    else
                    {
                        // Top and bottom walls slide sideways, so their movement adds to velocityX
                        // the same way.
                        if (moveDirH == 1)
                        {
                            if (velocityX < 0)
                            {
                                velocityX -= GameMidlet.randomInRange(1, 2);
                            }
                            else
                            {
                                velocityX += GameMidlet.randomInRange(1, 2);
                            }
                        }
                        if (moveDirH == 2)
                        {
                            if (velocityX < 0)
                            {
                                velocityX -= GameMidlet.randomInRange(1, 2);
                            }
                            else
                            {
                                velocityX += GameMidlet.randomInRange(1, 2);
                            }
                        }
                    }

                    // Bounce sound
                    if (GameMidlet.checkBoxes[2] == 1)
                    {
                        GameMidlet.requestSound(7);
                    }
                }
            }

            // Enemies are 48 by 10 pixels (10 by 48 for orientation 0). Only the first enemy hit
            // in a frame is handled, because of the break at the end of this branch.
            for (int a = 0; a < enemies.length; a++)
            {
                int w_orientation = enemies[a][1];
                int width;
                int height;

                if (w_orientation == 0)
                {
                    width = 10;
                    height = 48;
                }
                else
                {
                    width = 48;
                    height = 10;
                }

                int base_x = enemies[a][2];
                int base_y = enemies[a][3];

                if (rectsOverlap(base_x, base_y, width, height, ballX + new_x, ballY + new_y))
                {
                    // Steps back to contact exactly as for walls.
                    while (rectsOverlap(base_x, base_y, width, height, ballX + new_x, ballY + new_y))
                    {
                        if (velocityX > 0)
                        {
                            new_x--;
                        }
                        else if (velocityX < 0)
                        {
                            new_x++;
                        }

                        if (velocityY > 0)
                        {
                            new_y--;
                        }
                        else if (velocityY < 0)
                        {
                            new_y++;
                        }
                    }

                    boolean boundX = false;
                    boolean boundY = false;

                    // A hit on the joint of two adjacent enemies bounces on the other axis
                    if (base_x - (new_x + ballX + 21) == 0)
                    {
                        // Example on a 240-pixel screen: the top row has enemies at x 72 and 120.
                        // A ball reaching the one at 120 from the left finds the one at 72 (120 -
                        // 48) at the same y, so it reverses vertically instead of sideways.
                        boundX = true;

                        if (w_orientation == 1)
                        {
                            for (int a2 = 0; a2 < enemies.length; a2++)
                            {
                                if (base_x - 48 == enemies[a2][2] && base_y == enemies[a2][3])
                                {
                                    boundX = false;
                                    boundY = true;
                                    break;
                                }
                            }
                        }
                    }
                    else if (base_x + width - (new_x + ballX) == 0)
                    {
                        boundX = true;

                        if (w_orientation == 1)
                        {
                            for (int a2 = 0; a2 < enemies.length; a2++)
                            {
                                if (base_x + 48 == enemies[a2][2] && base_y == enemies[a2][3])
                                {
                                    boundX = false;
                                    boundY = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (base_y - (new_y + ballY + 21) == 0)
                    {
                        boundY = true;

                        if (w_orientation == 0)
                        {
                            for (int a2 = 0; a2 < enemies.length; a2++)
                            {
                                if (base_y - 48 == enemies[a2][3] && base_x == enemies[a2][2])
                                {
                                    boundY = false;
                                    boundX = true;
                                    break;
                                }
                            }
                        }
                    }
                    else if (base_y + height - (new_y + ballY) == 0)
                    {
                        boundY = true;

                        if (w_orientation == 0)
                        {
                            for (int a2 = 0; a2 < enemies.length; a2++)
                            {
                                if (base_y + 48 == enemies[a2][3] && base_x == enemies[a2][2])
                                {
                                    boundY = false;
                                    boundX = true;
                                    break;
                                }
                            }
                        }
                    }

                    // An enemy bounce also ends wall momentum on the axis it reverses.
                    if (boundX)
                    {
                        velocityX *= -1;
                        bounceX = 0;
                    }
                    if (boundY)
                    {
                        velocityY *= -1;
                        bounceY = 0;
                    }

                    // Power-up carried by the enemy
                    switch (enemies[a][0])
                    {
                        // The timer index equals the type, and its length comes from spawnTable:
                        // type 1 stops the walls for 2 seconds, type 2 speeds the ball for 4, type
                        // 3 hides it for 4. Type 4 toggles the swapped keys, so a second hit swaps
                        // them back. Enemies stay after a hit, so each hit starts the power-up
                        // again.
                        case 1:
                            timers[enemies[a][0]] = spawnTable[enemies[a][0]][2];
                            messageText = GameMidlet.getText(95);
                            powerFlags[0] = true;
                            break;
                        case 2:
                            timers[enemies[a][0]] = spawnTable[enemies[a][0]][2];
                            messageText = GameMidlet.getText(98);
                            powerFlags[1] = true;
                            break;
                        case 3:
                            timers[enemies[a][0]] = spawnTable[enemies[a][0]][2];
                            messageText = GameMidlet.getText(96);
                            powerFlags[2] = true;
                            break;
                        case 4:
                            timers[enemies[a][0]] = spawnTable[enemies[a][0]][2];
                            messageText = GameMidlet.getText(94);
                            powerFlags[3] = !powerFlags[3];
                            break;
                        default:
                            messageText = null;
                            break;
                    }
                    // The message stays for two timer seconds.
                    timers[5] = 2;

                    if (GameMidlet.checkBoxes[2] == 1)
                    {
                        GameMidlet.requestSound(8);
                    }

                    break;
                }
            }
        }

        // The step is applied as shortened by any collision above.
        ballX += new_x;
        ballY += new_y;

        // Ball left the screen
        if (ballX > screenWidth || ballY > screenHeight || ballY + 21 < 26 || ballX + 21 < 0)
        {
            // The checks run in this order and the last match wins, so for a ball past two edges
            // left wins over top, top over bottom and bottom over right. The top test uses y 26,
            // the bottom of the HUD bar, rather than 0.
            if (ballX > screenWidth)
            {
                exitSide = 3;
            }
            if (ballY > screenHeight)
            {
                exitSide = 1;
            }
            if (ballY + 21 < 26)
            {
                exitSide = 0;
            }
            if (ballX + 21 < 0)
            {
                exitSide = 2;
            }

            // Losing the ball costs a life and every active power-up.
            lives--;

            timers[1] = -1;
            timers[2] = -1;
            timers[3] = -1;
            timers[4] = -1;

            for (byte a = (byte) (powerFlags.length - 1); a > -1; a--)
            {
                powerFlags[a] = false;
            }

            messageText = null;

            // With no lives left the level ends at once through state 9, without the wait in state
            // 8.
            if (lives == 0)
            {
                setState(9);

                if (GameMidlet.checkBoxes[2] == 1)
                {
                    GameMidlet.requestSound(6);
                }

                return;
            }

            if (GameMidlet.checkBoxes[2] == 1)
            {
                GameMidlet.requestSound(9);
            }

            setState(8);
        }
    }

    /**
     * Reads /images/NN.pal one byte at a time into a zero-filled 770-byte buffer, room for 256
     * three-byte colours. A missing resource returns null; a read error returns whatever was read
     * before it.
     */
    public byte[] loadPalette(int resource_id)
    {
        byte[] data = new byte[770];
        InputStream is = null;

        try
        {
            String prefix = "";

            if (resource_id < 10)
            {
                prefix = "" + "0";
            }

            is = GameMidlet.midlet.getClass().getResourceAsStream("/images/" + prefix + resource_id + ".pal");

            if (is == null)
            {
                return null;
            }

            for (int a = 0; is.read(data, a, 1) > 0; a++)
            {
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (Exception e)
            {
            }
        }

        return data;
    }

    /**
     * Works like loadPalette for /images/NN.data, with 36865 bytes: one palette index per pixel of
     * a 192x192 picture (36864) plus one.
     */
    public byte[] loadPixels(int resource_id)
    {
        byte[] data = new byte[36865];
        InputStream is = null;

        try
        {
            String prefix = "";

            if (resource_id < 10)
            {
                prefix = "" + "0";
            }

            is = GameMidlet.midlet.getClass().getResourceAsStream("/images/" + prefix + resource_id + ".data");

            if (is == null)
            {
                return null;
            }

            for (int a = 0; is.read(data, a, 1) > 0; a++)
            {
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (Exception e)
            {
            }
        }

        return data;
    }

    /**
     * Starts a fresh cover: a new all-zero dirtyMask and a back buffer in colour 5 with colour 6
     * on every even row. palette must be set first.
     */
    public void clearBuffer()
    {
        dirtyMask = new byte[192][192];
        for (int row = 0; row < 192; row++)
        {
            for (int col = 0; col < 192; col++)
            {
                dirtyMask[row][col] = 0;
            }
        }

        backGraphics.setColor(palette[5]);
        backGraphics.fillRect(0, 0, 192, 192);

        // Striped cover over the hidden picture
        backGraphics.setColor(palette[6]);
        for (int row = 0; row < 192; row += 2)
        {
            backGraphics.drawLine(0, row, 192, row);
        }
    }

    // Uncovers the picture under the ball and scores every newly uncovered pixel
    public void revealPixels()
    {
        // The ball's position relative to the box's top-left corner; the picture and dirtyMask use
        // the same 192x192 coordinates.
        int base_object_x = ballX - ((screenWidth >> 1) - 96);
        int base_object_y = ballY - ((screenHeight >> 1) + 13 - 96);

        for (int row = 0; row < 21; row++)
        {
            for (int col = 0; col < 21; col++)
            {
                // A mask pixel counts only when its colour has red, green and blue all non-zero;
                // pixels outside the box or already uncovered are skipped, so each picture pixel
                // scores once. Example: ball at box offset (10, 5), mask row 2 and col 3 read
                // picture index 192 * 7 + 13 = 1357.
                if ((ballMaskColors[(ballMaskIndices[21 * row + col] & 0xff) * 3 + 0] & 0xff) != 0
                    && (ballMaskColors[(ballMaskIndices[21 * row + col] & 0xff) * 3 + 1] & 0xff) != 0
                    && (ballMaskColors[(ballMaskIndices[21 * row + col] & 0xff) * 3 + 2] & 0xff) != 0
                    && base_object_y + row >= 0
                    && base_object_x + col >= 0
                    && base_object_y + row < 192
                    && base_object_x + col < 192
                    && dirtyMask[base_object_y + row][base_object_x + col] == 0)
                {
                    int index = 192 * (base_object_y + row) + base_object_x + col;
                    backGraphics.setColor(pixelColors[(pixelIndices[index] & 0xff) * 3 + 0] & 0xff,
                                          pixelColors[(pixelIndices[index] & 0xff) * 3 + 1] & 0xff,
                                          pixelColors[(pixelIndices[index] & 0xff) * 3 + 2] & 0xff);
                    backGraphics.fillRect(base_object_x + col, base_object_y + row, 1, 1);

                    dirtyMask[base_object_y + row][base_object_x + col] = 1;

                    int old_extra_count = 0;

                    switch (difficulty)
                    {
                        case 0:
                            old_extra_count = score % 100000;
                            break;
                        case 1:
                            old_extra_count = score % 100000;
                            break;
                        case 2:
                            old_extra_count = score % 100000;
                            break;
                        default:
                            break;
                    }

                    score++;

                    // Every third diagonal of the ball mask earns 2 bonus points per difficulty. On
                    // difficulty 2 those pixels score 5, and the others score 1.
                    if ((row + col) % 3 == 0)
                    {
                        score += difficulty * 2;
                    }

                    int extra_count = 0;

                    switch (difficulty)
                    {
                        case 0:
                            extra_count = score % 100000;
                            break;
                        case 1:
                            extra_count = score % 100000;
                            break;
                        case 2:
                            extra_count = score % 100000;
                            break;
                        default:
                            break;
                    }

                    // Crossing a multiple of 100000 lowers the remainder: 99999 to 100000 gives 0
                    // < 99999. That grants one life and shows text 21 for two ticks. A difficulty
                    // outside 0 to 2 leaves both remainders 0, so no life is ever granted.
                    if (extra_count < old_extra_count)
                    {
                        lives++;
                        messageText = GameMidlet.getText(21);
                        timers[5] = 2;
                    }

                    // Elsewhere the percentage is pixelsUncovered * 100 / 36864, where 36864 =
                    // 192 * 192.
                    pixelsUncovered++;
                }
            }
        }
    }

    // With any zero argument the whole picture is drawn, skipping uncovered pixels
    public void repaintRegion(int resource_id, int top_left_x, int top_left_y, int dst_width, int dst_height)
    {
        if (dst_width != 0 && dst_height != 0 && top_left_x != 0 && top_left_y != 0)
        {
            // The arguments are screen coordinates and become picture coordinates here; the
            // rectangle is painted from the picture whether or not it was uncovered, and dirtyMask
            // is not marked. Parts outside 192x192 are skipped.
            int mask_x = top_left_x - ((screenWidth >> 1) - 96);
            int mask_y = top_left_y - ((screenHeight >> 1) + 13 - 96);

            for (int row = mask_y; row < mask_y + dst_height; row++)
            {
                for (int col = mask_x; col < mask_x + dst_width; col++)
                {
                    if (row >= 0 && col >= 0 && row < 192 && col < 192)
                    {
                        backGraphics.setColor(pixelColors[(pixelIndices[192 * row + col] & 0xff) * 3 + 0] & 0xff,
                                              pixelColors[(pixelIndices[192 * row + col] & 0xff) * 3 + 1] & 0xff,
                                              pixelColors[(pixelIndices[192 * row + col] & 0xff) * 3 + 2] & 0xff);
                        backGraphics.fillRect(col, row, 1, 1);
                    }
                }
            }
        }
        else
        {
            for (int row = 0; row < 192; row++)
            {
                for (int col = 0; col < 192; col++)
                {
                    // With no mask every pixel is painted, showing the whole picture.
                    if (dirtyMask == null || dirtyMask[row][col] == 0 && dirtyMask != null)
                    {
                        backGraphics.setColor(pixelColors[(pixelIndices[192 * row + col] & 0xff) * 3 + 0] & 0xff,
                                              pixelColors[(pixelIndices[192 * row + col] & 0xff) * 3 + 1] & 0xff,
                                              pixelColors[(pixelIndices[192 * row + col] & 0xff) * 3 + 2] & 0xff);
                        backGraphics.fillRect(col, row, 1, 1);
                    }
                }
            }
        }
    }

    /**
     * Gives every text sprite a box and a scroll step of -2: sprites 0, 4 and 8 to 13 are one
     * label line high across the screen (0 and 13 inset 20 pixels on each side), sprites 1, 2, 3,
     * 5, 6 and 7 are bodyHeight high and 182 wide inside the box. Flags 20 are 0x10 | 0x04, scroll
     * and centre. Draw code later moves many of these boxes before each use.
     */
    public void layoutPanels()
    {
        setSpriteRect(4, 0, 0, screenWidth, labelHeight, 20);
        setSpriteOffset(4, -2, 0);
        setSpriteRect(13, 20, 0, screenWidth - 40, labelHeight, 20);
        setSpriteOffset(13, -2, 0);
        setSpriteRect(0, 20, 0, screenWidth - 40, labelHeight, 20);
        setSpriteOffset(0, -2, 0);
        for (byte b = 4; b > -1; b--)
        {
            setSpriteRect(8 + b, 0, 0, screenWidth, labelHeight, 20);
            setSpriteOffset(8 + b, -2, 0);
        }
        setSpriteRect(1, (screenWidth >> 1) - 96 + 4 + 1, 0, 182, bodyHeight, 20);
        setSpriteOffset(1, -2, 0);
        setSpriteRect(2, (screenWidth >> 1) - 96 + 4 + 1, 0, 182, bodyHeight, 20);
        setSpriteOffset(2, -2, 0);
        setSpriteRect(3, (screenWidth >> 1) - 96 + 4 + 1, (screenHeight - bodyHeight) / 2 + 2 * bodyHeight, 182, bodyHeight, 20);
        setSpriteOffset(3, -2, 0);
        setSpriteRect(5, (screenWidth >> 1) - 96 + 4 + 1, (screenHeight - bodyHeight) / 2, 182, bodyHeight, 20);
        setSpriteOffset(5, -2, 0);
        setSpriteRect(6, (screenWidth >> 1) - 96 + 4 + 1, 0, 182, bodyHeight, 20);
        setSpriteOffset(6, -2, 0);
        setSpriteRect(7, (screenWidth >> 1) - 96 + 4 + 1, 0, 182, bodyHeight, 20);
        setSpriteOffset(7, -2, 0);
    }

    /**
     * fonts must already be set; all six roles use fonts[1], so the cached heights are all equal.
     */
    public void loadFonts()
    {
        fontBody = fonts[1];
        fontTitle = fonts[1];
        fontMono = fonts[1];
        fontDigits = fonts[1];
        fontLabel = fonts[1];
        fontHint = fonts[1];

        bodyHeight = fontBody.getHeight();
        titleHeight = fontTitle.getHeight();
        monoHeight = fontMono.getHeight();
        fontDigits.getHeight();
        labelHeight = fontLabel.getHeight();
        hintHeight = fontHint.getHeight();
    }

    /**
     * Switches screen. ready drops first so paint and updateState on other threads skip frames
     * while enterState runs. enterState may itself call setState (state 9 moves on to 10 or 11),
     * and each finishing enterState sets ready again.
     */
    public void setState(int state)
    {
        clearReady();

        screenState = state;

        enterState();
    }

    /**
     * Runs the one-time setup of the state just set; ready becomes true at the end.
     */
    public void enterState()
    {
        ready = false;

        if (fontLabel != null)
        {
            fontLabel.getHeight();
        }

        // State codes: 1 startup loading, 2 GameMidlet.openMenu(12), 5 exit, 6 picture selection, 7
        // playing, 8 ball waiting by a wall, 9 level end, 10 target missed, 11 level solved, 12
        // and 15 finished picture after a new best, 13 level loading, 14 splash screens.
        switch (screenState)
        {
            case 1:
                // Startup loading runs on its own thread; updateState moves on to the splash
                // screens once loader.progress reaches 100.
                loader = new ResourceLoader(GameMidlet.canvas, 1);
                new Thread(loader).start();
                break;
            case 2:
                GameMidlet.running = true;
                GameMidlet.openMenu(12);
                break;
            case 6:
                menuOpen = false;
                loader = new ResourceLoader(GameMidlet.canvas, 6);
                new Thread(loader).start();
                break;
            case 7:
                messageShown = false;
                break;
            case 8:
                // With nothing uncovered (a new level, or a retry after the time ran out) the ball
                // starts centred just above the bottom wall.
                if (pixelsUncovered == 0)
                {
                    exitSide = 1;
                    ballX = walls[1][2] + (difficultyTable[difficulty][2] >> 1) - 10;
                    ballY = walls[1][3] - 21 - 1;
                }

                // After the time ran out the same picture is tried again: full time from the same
                // level formula as startLevel, and a fresh cover.
                if (gameOver)
                {
                    timers[0] = 127 - (((level << 6 << 6) / 1024 >> 3) * 560 >> 6);

                    clearBuffer();
                }

                // A new random diagonal start, as in startLevel.
                do
                {
                    velocityX = GameMidlet.randomInRange(-1 * difficultyTable[difficulty][3], difficultyTable[difficulty][3]);
                    velocityY = GameMidlet.randomInRange(-1 * difficultyTable[difficulty][3], difficultyTable[difficulty][3]);
                } while (velocityX == 0 || velocityY == 0);

                // Picture numbers count from 1: levelPicture 50 shows 1.
                messageText = GameMidlet.getText(91) + " " + String.valueOf(levelPicture - 50 + 1);
                timeText = GameMidlet.getText(100) + " " + String.valueOf(timers[0]);
                titleText = "";
                statusText = GameMidlet.getText(13) + " ";
                statusText = statusText + String.valueOf(targetPercent) + "%";

                switch (difficulty)
                {
                    case 0:
                        titleText = GameMidlet.getText(16);
                        break;
                    case 1:
                        titleText = GameMidlet.getText(18);
                        break;
                    case 2:
                        titleText = GameMidlet.getText(17);
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                // Level end: power-ups and the message go off, then updateScore adds the time
                // bonus.
                timers[1] = -1;
                timers[2] = -1;
                timers[3] = -1;
                timers[4] = -1;

                for (byte a = (byte) (powerFlags.length - 1); a > -1; a--)
                {
                    powerFlags[a] = false;
                }

                messageText = null;

                updateScore();

                // A higher score for this difficulty becomes its best, together with its level,
                // and sets newBest.
                if (bestScores[difficulty] < score)
                {
                    bestScores[difficulty] = score;
                    bestLevels[difficulty] = level;
                    newBest = true;
                }

                // Below the target (74 percent or less for a 75 percent target) the level has
                // failed, and state 10 takes over.
                if (pixelsUncovered * 100 / 36864 <= targetPercent - 1)
                {
                    setState(10);
                    break;
                }

                // The ball position becomes the cursor of the reveal sweep in state 11, starting
                // at the box's top-left corner.
                ballX = (screenWidth >> 1) - 96;
                ballY = (screenHeight >> 1) + 13 - 96;

                // A finished picture becomes unlocked on the selection screen. finishedPicture keeps
                // its id for states 12 and 15.
                if (maxUnlockedPicture <= levelPicture)
                {
                    maxUnlockedPicture = levelPicture;
                }
                finishedPicture = levelPicture;
                level++;
                levelPicture++;

                // Each difficulty wraps within its own range after its last picture: difficulty 0
                // goes from 55 back to 50, difficulty 1 from 60 back to 56, and difficulty 2 from 65
                // back to 61.
                switch (difficulty)
                {
                    case 0:
                        if (levelPicture - 50 >= 6)
                        {
                            levelPicture = 50;
                        }
                        break;
                    case 1:
                        if (levelPicture - 50 >= 11)
                        {
                            levelPicture = 56;
                        }
                        break;
                    case 2:
                        if (levelPicture - 50 > 15)
                        {
                            levelPicture = 61;
                        }
                        break;
                    default:
                        break;
                }

                setState(11);
                break;
            case 10:
                // Time ran out
                if (timers[0] <= 0)
                {
                    titleText = GameMidlet.getText(99);
                    gameOver = true;
                    pixelsUncovered = 0;
                    lives--;
                }

                // Kept so that state 15 can show this picture.
                finishedPicture = levelPicture;

                // Running out of lives with time left shows text 88; a timeout keeps text 99.
                if (lives <= 0 && !gameOver)
                {
                    titleText = GameMidlet.getText(88);
                }

                saveGameState();
                break;
            case 11:
                statsVisible = true;
                // Fifteen falling sprites, all image 4, at a random x across the screen, a random
                // y above it (from -screenHeight to 0) and a random frame.
                for (int a = 0; a < 15; a++)
                {
                    sprites[a][0] = layoutTable[12][0];
                    sprites[a][1] = GameMidlet.randomInRange(0, screenWidth - layoutTable[12][3]);
                    sprites[a][2] = GameMidlet.randomInRange(-1 * screenHeight, 0);
                    sprites[a][3] = GameMidlet.randomInRange(0, layoutTable[12][5] - 1);
                }

                if (GameMidlet.checkBoxes[2] == 1)
                {
                    GameMidlet.requestSound(5);
                }

                // Clamped to the last picture before saving.
                if (maxUnlockedPicture > 65)
                {
                    maxUnlockedPicture = 65;
                }

                saveGameState();
                break;
            case 12:
            case 15:
                // Loads the picture just played on a loader thread; input waits for it, and
                // dirtyMask null makes repaintRegion paint all of it.
                waitingForLoad = true;
                dirtyMask = null;

                titleText = GameMidlet.getText(87);
                loader = new ResourceLoader(GameMidlet.canvas, screenState);
                new Thread(loader).start();
                break;
            case 13:
                loader = new ResourceLoader(GameMidlet.canvas, 13);
                new Thread(loader).start();
                break;
            default:
                break;
        }

        ready = true;
    }

    public void clearReady()
    {
        ready = false;
    }

    /**
     * Advances the current state once per frame from run; does nothing while enterState is
     * running.
     */
    public void updateState()
    {
        if (!ready)
        {
            return;
        }

        switch (screenState)
        {
            case 1:
                // Startup ends once the loader reports 100 or more; state 14 then shows the splash
                // images.
                if (loader != null && loader.progress >= 100)
                {
                    GameMidlet.running = false;

                    setState(14);
                }
                break;
            case 5:
                GameMidlet.midlet.destroyApp(false);
                break;
            case 7:
                // Uncovers under the ball's current position before moving it, then runs the
                // clock; reaching the target (a percentage of at least targetPercent) ends the
                // level in state 9.
                revealPixels();
                updateBall();
                tickTimers();
                if (pixelsUncovered * 100 / 36864 > targetPercent - 1)
                {
                    setState(9);
                }
                break;
            case 8:
                // Place the ball next to the wall on the side where it was lost
                switch (exitSide)
                {
                    // This runs every frame, so the waiting ball follows its wall while
                    // processInput moves the walls. Subtracting 10 centres the 21-pixel ball on
                    // the wall, and the extra 1 keeps a 1-pixel gap from the 12-pixel wall.
                    case 0:
                        ballX = walls[0][2] + (difficultyTable[difficulty][2] >> 1) - 10;
                        ballY = walls[0][3] + 12 + 1;
                        break;
                    case 1:
                        ballX = walls[1][2] + (difficultyTable[difficulty][2] >> 1) - 10;
                        ballY = walls[1][3] - 21 - 1;
                        break;
                    case 2:
                        ballX = walls[2][2] + 12 + 1;
                        ballY = walls[2][3] + (difficultyTable[difficulty][2] >> 1) - 10;
                        break;
                    case 3:
                        ballX = walls[3][2] - 21 - 1;
                        ballY = walls[3][3] + (difficultyTable[difficulty][2] >> 1) - 10;
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                // Uncover the rest of the picture block by block
                repaintRegion(selectedPicture, ballX, ballY, 21, 21);

                // The cursor moves 21 pixels at a time along each row and drops 21 at the row end.
                // From the box's left edge it paints offsets 0 to 189, then once at 210, outside
                // the picture, before wrapping, so each row takes 11 frames and the ten rows about
                // 110.
                if (ballX > (screenWidth >> 1) + 96)
                {
                    ballX = (screenWidth >> 1) - 96;
                    ballY += 21;
                }
                else
                {
                    ballX += 21;
                }

                if (ballY > (screenHeight >> 1) + 13 + 96)
                {
                    waitingForLoad = false;
                }

                // Sprites fall 2 pixels per frame and restart at the top after passing the bottom.
                for (int a = 0; a < 15; a++)
                {
                    if (sprites[a][2] - 2 > screenHeight)
                    {
                        sprites[a][2] = 0;
                    }
                    else
                    {
                        sprites[a][2] += 2;
                    }

                    advanceAnimation(a);
                }
                break;
            case 13:
                if (loader != null && loader.progress >= 100)
                {
                    setState(8);
                }
                break;
            case 14:
                // Images 65000 to 65004 are tried in turn; after the fifth, state 2 starts.
                if (splashIndex > 4)
                {
                    setState(2);
                    break;
                }

                // Show each splash image for three seconds
                if (System.currentTimeMillis() < lastSplashTime + 3000L && lastSplashTime != 0L)
                {
                    break;
                }

                lastSplashTime = System.currentTimeMillis();

                // A missing image skips to the next one on the next frame, leaving the previous
                // image on screen.
                try
                {
                    splashImage = Image.createImage("/images/" + (65000 + splashIndex) + ".png");
                    splashIndex++;
                }
                catch (Exception e)
                {
                    lastSplashTime = 0L;
                    splashIndex++;
                }
                break;
            default:
                break;
        }
    }

    // Shifts each key into the history and turns on the option menu when the code matches
    public void handleCheatKey(int key)
    {
        if (cheatMode)
        {
            return;
        }

        // The slot after the last one is reset to the start value, so at any time the eight values
        // hold the start value followed by the last one to eight keys.
        keyHistoryPos = (keyHistoryPos + 1) % 8;
        keyHistory[keyHistoryPos] = 397594;

        for (int a = 0; a < 8; a++)
        {
            int key_selection;

            // Only codes -59 to -62 and the digit codes 49 to 57 have values; any other key
            // returns at once, leaving the slot just reset and shifting none.
            switch (key)
            {
                case -62:
                    key_selection = 13;
                    break;
                case -61:
                    key_selection = 12;
                    break;
                case -60:
                    key_selection = 11;
                    break;
                case -59:
                    key_selection = 10;
                    break;
                case 49:
                    key_selection = 1;
                    break;
                case 50:
                    key_selection = 2;
                    break;
                case 51:
                    key_selection = 3;
                    break;
                case 52:
                    key_selection = 4;
                    break;
                case 53:
                    key_selection = 5;
                    break;
                case 54:
                    key_selection = 6;
                    break;
                case 55:
                    key_selection = 7;
                    break;
                case 56:
                    key_selection = 8;
                    break;
                case 57:
                    key_selection = 9;
                    break;
                default:
                    return;
            }

            // The key's value is shifted into every slot, four bits per key, and the result is
            // masked.
            keyHistory[a] = (keyHistory[a] << 4 ^ key_selection) & 0xdfffffff;

            // A match opens the option screen with the current values and restarts every slot.
            if (keyHistory[a] == 1148745505)
            {
                cheatMode = true;

                // Fill the options with the current values
                for (int b = 0; b < optionTable.length; b++)
                {
                    switch (optionTable[b][0])
                    {
                        case 0:
                            optionTable[b][2] = timers[0];
                            break;
                        case 1:
                            optionTable[b][2] = score;
                            break;
                        case 2:
                            optionTable[b][2] = pixelsUncovered * 100 / 36864;
                            break;
                        case 3:
                            optionTable[b][2] = lives;
                            break;
                        case 5:
                            optionTable[b][2] = level;
                            break;
                        case 6:
                            // Option 6 shows the number of unlocked pictures: maxUnlockedPicture
                            // 49 gives 0, and 65 gives 16.
                            optionTable[b][2] = maxUnlockedPicture - 49;
                            break;
                        default:
                            break;
                    }
                }

                for (int b = 0; b < 8; b++)
                {
                    keyHistory[b] = 397594;
                }

                break;
            }
        }
    }

    /**
     * Draws the option screen shown while cheatMode is on: the option name in sprite 2 with arrows
     * (image 1, frames 7 and 8) just outside its box, and the value in sprite 5 three label lines
     * lower with frame 5 above and frame 4 below. Everything is clipped to y 78 and below, the
     * same line drawClippedText starts boxes from while GameMidlet.running is true.
     */
    public final void drawOptions(Graphics g)
    {
        drawTiles(g, 30);
        drawImageAt(g, 2, (screenWidth >> 1) - 69, 0);

        g.setClip(0, 78, screenWidth, screenHeight - 78);
        g.setColor(palette[11]);
        g.fillRect(0, 81, screenWidth, screenHeight - 78 - 6 - titleHeight);

        int line_height = labelHeight;

        // Option name
        g.setColor(palette[14]);
        g.fillRect(0, 80, screenWidth, line_height + 2);
        g.setColor(palette[12]);
        g.fillRect(0, 81, screenWidth, line_height);
        spriteRect[13] = 81;
        drawTextBlock(GameMidlet.getText(optionTable[menuIndex][1]), 2, fontLabel, g, 3, 4, palette[1], palette[2]);

        g.setClip(0, 78, screenWidth, screenHeight);

        // Centres the 12-pixel arrow vertically in the name box; with labelHeight 16 it sits at 81
        // + 3 = 84.
        int arrow_y = 81 + (line_height + 2 - layoutTable[0][4] >> 1);
        drawLayoutImage(g, 1, 7, spriteRect[12] - layoutTable[0][3] - 5, arrow_y);
        drawLayoutImage(g, 1, 8, spriteRect[12] + spriteRect[14] + 5, arrow_y);

        // Option value
        int value_y = 81 + 3 * line_height;
        g.setColor(palette[14]);
        g.fillRect(0, value_y - 1, screenWidth, line_height + 2);
        g.setColor(palette[12]);
        g.fillRect(0, value_y, screenWidth, line_height);
        spriteRect[31] = (short) value_y;
        drawTextBlock("" + optionTable[menuIndex][2], 5, fontLabel, g, 3, 4, palette[1], palette[2]);

        g.setClip(0, 78, screenWidth, screenHeight);

        int up_y = value_y - layoutTable[0][4] - 0;
        // (screenWidth - 12) >> 1 centres the 12-pixel arrow across the screen.
        drawLayoutImage(g, 1, 5, screenWidth - layoutTable[0][3] >> 1, up_y);
        drawLayoutImage(g, 1, 4, screenWidth - layoutTable[0][3] >> 1, value_y + line_height + 2 + 0);

        GameMidlet.drawBottomBarWith(g, 1, 0);
    }

    /**
     * Moves the selected option one step in the given direction (+1 or -1) within per-type limits:
     * time by 10 down to 0, score by 5000 down to 0, percent by 10 within 0 to 100, lives by 1
     * down to 1, level within 1 to 16, unlocked pictures within 0 to 16. Values take effect only
     * when unit 45 applies them in processInput.
     */
    public void adjustOption(int direction)
    {
        switch (optionTable[menuIndex][0])
        {
            case 0:
                if (optionTable[menuIndex][2] + direction * 10 < 0)
                {
                    optionTable[menuIndex][2] = 0;
                    break;
                }
                optionTable[menuIndex][2] += direction * 10;
                break;
            case 1:
                if (optionTable[menuIndex][2] + direction * 5000 < 0)
                {
                    optionTable[menuIndex][2] = 0;
                    break;
                }
                optionTable[menuIndex][2] += direction * 5000;
                break;
            case 2:
                if (optionTable[menuIndex][2] + direction * 10 < 0)
                {
                    optionTable[menuIndex][2] = 0;
                    break;
                }
                if (optionTable[menuIndex][2] + direction * 10 > 100)
                {
                    optionTable[menuIndex][2] = 100;
                    break;
                }
                optionTable[menuIndex][2] += direction * 10;
                break;
            case 3:
                if (optionTable[menuIndex][2] + direction < 1)
                {
                    optionTable[menuIndex][2] = 1;
                    break;
                }
                optionTable[menuIndex][2] += direction;
                break;
            case 5:
                if (optionTable[menuIndex][2] + direction < 1)
                {
                    optionTable[menuIndex][2] = 1;
                    break;
                }
                if (optionTable[menuIndex][2] + direction > 16)
                {
                    optionTable[menuIndex][2] = 16;
                    break;
                }
                optionTable[menuIndex][2] += direction;
                break;
            case 6:
                if (optionTable[menuIndex][2] + direction < 0)
                {
                    optionTable[menuIndex][2] = 0;
                    break;
                }
                if (optionTable[menuIndex][2] + direction > 16)
                {
                    optionTable[menuIndex][2] = 16;
                    break;
                }
                optionTable[menuIndex][2] += direction;
                break;
            default:
                break;
        }
    }

    /**
     * The size read here can change once paint turns on full-screen mode; MIDP then reports the
     * new size through sizeChanged, which updates the same static fields.
     */
    public GameCanvas(GameMidlet midlet)
    {
        this.midlet = midlet;

        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * Draws only when ready. With menuOpen set, drawPauseScreen draws the pause screen. Otherwise
     * states 7, 8 and 11 fall out of the switch into the play-field code after it, and every other
     * state ends with break screen. When GameMidlet.running is true, GameMidlet.drawMenu or the
     * title screen is drawn over everything.
     */
    public void paint(Graphics g)
    {
        // Full-screen mode is requested once, on the first paint.
        if (!fullScreenSet)
        {
            fullScreenSet = true;
            setFullScreenMode(true);
        }

        if (ready)
        {
            if (menuOpen)
            {
                drawPauseScreen(g, screenState);
            }
            else
            {
                screen:
                {
                    // Clears to one fixed colour first; states that draw the whole screen cover
                    // it.
                    g.setColor(12303291);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    switch (screenState)
                    {
                        case 0:
                        case 1:
                            // Startup progress bar, using the loader started by state 1.
                            drawTransition(g, loader.progress);
                            break screen;

                        case 6:
                        {
                            // Picture selection
                            drawTiles(g, 30);
                            int arrow_width = layoutTable[0][3];
                            int arrow_height = layoutTable[0][4];
                            // Selection screen: the box is centred on the screen here, without the
                            // 13-pixel shift used in play.
                            g.setColor(palette[16]);
                            g.fillRect((screenWidth >> 1) - 96 - 2, (screenHeight >> 1) - 96 - 2, 196, 196);
                            g.setColor(palette[17]);
                            g.fillRect((screenWidth >> 1) - 96 - 1, (screenHeight >> 1) - 96 - 1, 194, 194);

                            // The picture is shown only when unlocked (selectedPicture <=
                            // maxUnlockedPicture) and loaded. A locked picture gets a striped
                            // cover and text 89.
                            if (loader.progress < 100 && selectedPicture <= maxUnlockedPicture)
                            {
                                drawTransition(g, 102);
                            }
                            else
                            {
                                waitingForLoad = false;
                                if (selectedPicture <= maxUnlockedPicture)
                                {
                                    g.drawImage(backBuffer, (screenWidth >> 1) - 96, (screenHeight >> 1) - 96, 20);
                                }
                                else
                                {
                                    // Locked picture
                                    g.setColor(palette[5]);
                                    g.fillRect((screenWidth >> 1) - 96, (screenHeight >> 1) - 96, 192, 192);
                                    g.setColor(palette[6]);
                                    for (int y = (screenHeight >> 1) - 96; y < (screenHeight >> 1) + 96; y += 2)
                                    {
                                        g.drawLine((screenWidth >> 1) - 96, y, (screenWidth >> 1) + 96 - 1, y);
                                    }
                                    g.setColor(palette[14]);
                                    g.fillRect((screenWidth >> 1) - 96 + 4 - 1, (screenHeight - bodyHeight) / 2 - 1, 184, bodyHeight + 2);
                                    g.setColor(palette[12]);
                                    g.fillRect((screenWidth >> 1) - 96 + 4, (screenHeight - bodyHeight) / 2, 182, bodyHeight);
                                    spriteRect[30] = (short) ((screenWidth >> 1) - 96 + 4 + 1);
                                    spriteRect[32] = 182;
                                    drawTextBlock(GameMidlet.getText(89), 5, fontTitle, g, 3, 4, palette[1], palette[2]);
                                }
                            }

                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(palette[7]);
                            g.fillRect(0, 0, screenWidth, titleHeight);
                            g.setColor(palette[8]);
                            g.drawLine(0, titleHeight, screenWidth, titleHeight);
                            g.setColor(palette[9]);
                            g.drawLine(0, titleHeight + 1, screenWidth, titleHeight + 1);
                            g.setColor(palette[7]);
                            g.fillRect(0, screenHeight - titleHeight, screenWidth, titleHeight);
                            g.setColor(palette[8]);
                            g.drawLine(0, screenHeight - titleHeight, screenWidth, screenHeight - titleHeight);
                            g.setColor(palette[9]);
                            g.drawLine(0, screenHeight - titleHeight + 1, screenWidth, screenHeight - titleHeight + 1);

                            // selectedPicture 50 to 65 shows as pictures 1 to 16.
                            String text = GameMidlet.getText(91) + " " + String.valueOf(selectedPicture - 50 + 1) + " / " + "16";
                            spriteRect[37] = 0;
                            spriteRect[36] = 0;
                            spriteRect[38] = (short) screenWidth;
                            drawTextBlock(text, 6, fontTitle, g, 3, 4, palette[10], palette[13]);
                            g.setClip(0, 0, screenWidth, screenHeight);

                            // The right arrow shows only when a later picture exists and the left
                            // one only when an earlier one does; frame 2 is drawn at the bottom
                            // right.
                            if (selectedPicture < 65)
                            {
                                drawLayoutImage(g, 1, 8, screenWidth - 5 - arrow_width, (titleHeight >> 1) - (arrow_height >> 1) - 0);
                            }
                            if (selectedPicture > 50)
                            {
                                drawLayoutImage(g, 1, 7, 5, (titleHeight >> 1) - (arrow_height >> 1) - 0);
                            }
                            drawLayoutImage(g, 1, 2, screenWidth - 5 - arrow_width, screenHeight - (titleHeight >> 1) - (arrow_height >> 1) + 0);
                            break screen;
                        }

                        // State 7 draws only the play field below.
                        case 7:
                            break;

                        case 8:
                        case 11:
                            // State 8 switches the field to the panel view; with statsVisible on,
                            // as in state 11, the solved view shows instead.
                            if (!statsVisible)
                            {
                                messageShown = true;
                            }
                            break;

                        // Failed level: the box with its cover, text 23 in the top bar, titleText
                        // in the centre and hudText at the bottom.
                        case 10:
                            drawBackground(g, 30);
                            g.setColor(palette[16]);
                            g.fillRect((screenWidth >> 1) - 96 - 2, (screenHeight >> 1) + 13 - 96 - 2, 196, 196);
                            g.setColor(palette[17]);
                            g.fillRect((screenWidth >> 1) - 96 - 1, (screenHeight >> 1) + 13 - 96 - 1, 194, 194);
                            g.drawImage(backBuffer, (screenWidth >> 1) - 96, (screenHeight >> 1) + 13 - 96, 20);
                            g.setColor(palette[7]);
                            g.fillRect(0, 0, screenWidth, titleHeight);
                            g.setColor(palette[8]);
                            g.drawLine(0, titleHeight, screenWidth, titleHeight);
                            g.setColor(palette[9]);
                            g.drawLine(0, titleHeight + 1, screenWidth, titleHeight + 1);
                            spriteRect[37] = 0;
                            spriteRect[36] = 0;
                            spriteRect[38] = (short) screenWidth;
                            drawTextBlock(GameMidlet.getText(23), 6, fontTitle, g, 3, 4, palette[10], palette[13]);

                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(palette[14]);
                            g.fillRect((screenWidth >> 1) - 96 + 4 - 1, (screenHeight - bodyHeight) / 2 + 2 * bodyHeight - 1, 184, bodyHeight + 2);
                            g.setColor(palette[12]);
                            g.fillRect((screenWidth >> 1) - 96 + 4, (screenHeight - bodyHeight) / 2 + 2 * bodyHeight, 182, bodyHeight);
                            spriteRect[19] = (short) ((screenHeight - bodyHeight) / 2 + 2 * bodyHeight);
                            spriteRect[18] = (short) ((screenWidth >> 1) - 96 + 4 + 1);
                            spriteRect[20] = 182;
                            drawTextBlock(titleText, 3, fontBody, g, 3, 4, palette[1], palette[2]);

                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(palette[13]);
                            g.fillRect((screenWidth >> 1) - 96 + 4 - 1, screenHeight - titleHeight - 1 - 1, 184, bodyHeight + 2);
                            g.setColor(palette[11]);
                            g.fillRect((screenWidth >> 1) - 96 + 4, screenHeight - titleHeight - 1, 182, bodyHeight);
                            spriteRect[13] = (short) (screenHeight - titleHeight - 1);
                            spriteRect[12] = (short) ((screenWidth >> 1) - 96 + 4 + 1);
                            spriteRect[14] = 182;
                            drawTextBlock(hudText, 2, fontBody, g, 3, 4, palette[0], palette[13]);
                            break screen;

                        case 12:
                        case 15:
                            g.setClip(0, 0, screenWidth, screenHeight);
                            // A loading box over tiles shows until the loader reports 100.
                            if (loader.progress < 100 && selectedPicture <= maxUnlockedPicture)
                            {
                                drawTiles(g, 30);
                                drawTransition(g, 102);
                            }
                            else
                            {
                                drawBackground(g, 30);
                                g.setColor(palette[16]);
                                g.fillRect((screenWidth >> 1) - 96 - 2, (screenHeight >> 1) + 13 - 96 - 2, 196, 196);
                                g.setColor(palette[17]);
                                g.fillRect((screenWidth >> 1) - 96 - 1, (screenHeight >> 1) + 13 - 96 - 1, 194, 194);
                                g.drawImage(backBuffer, (screenWidth >> 1) - 96, (screenHeight >> 1) + 13 - 96, 20);
                                g.setColor(palette[7]);
                                g.fillRect(0, 0, screenWidth, titleHeight);
                                g.setColor(palette[8]);
                                g.drawLine(0, titleHeight, screenWidth, titleHeight);
                                g.setColor(palette[9]);
                                g.drawLine(0, titleHeight + 1, screenWidth, titleHeight + 1);
                                spriteRect[37] = 0;
                                spriteRect[36] = 0;
                                spriteRect[38] = (short) screenWidth;
                                drawTextBlock(titleText, 6, fontTitle, g, 3, 4, palette[10], palette[13]);

                                g.setClip(0, 0, screenWidth, screenHeight);
                                g.setColor(palette[13]);
                                g.fillRect((screenWidth >> 1) - 96 + 4 - 1, screenHeight - titleHeight - 1 - 1, 184, bodyHeight + 2);
                                g.setColor(palette[11]);
                                g.fillRect((screenWidth >> 1) - 96 + 4, screenHeight - titleHeight - 1, 182, bodyHeight);
                                spriteRect[13] = (short) (screenHeight - titleHeight - 1);
                                spriteRect[12] = (short) ((screenWidth >> 1) - 96 + 4 + 1);
                                spriteRect[14] = 182;
                                drawTextBlock(hudText, 2, fontBody, g, 3, 4, palette[0], palette[13]);
                            }
                            g.setClip(0, 0, screenWidth, screenHeight);
                            break screen;

                        case 13:
                            drawTransition(g, 101);
                            break screen;

                        case 14:
                            // Splash screens
                            g.setClip(0, 0, screenWidth, screenHeight);
                            if (splashImage != null)
                            {
                                try
                                {
                                    // splashIndex has already moved past the image on screen, so
                                    // image N uses palette[20 + N]; an index outside the palette
                                    // falls back to colour 16777215.
                                    g.setColor(palette[20 + splashIndex - 1]);
                                }
                                catch (Exception e)
                                {
                                    g.setColor(16777215);
                                }
                                g.fillRect(0, 0, screenWidth, screenHeight);

                                try
                                {
                                    // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, centring
                                    // the image on the screen.
                                    g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
                                }
                                catch (Exception e)
                                {
                                }
                            }
                            break screen;

                        default:
                            drawBackground(g, 30);
                            break screen;
                    }

                    // Play field for states 7, 8 and 11
                    drawBackground(g, 30);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(palette[16]);
                    g.fillRect((screenWidth >> 1) - 96 - 2, (screenHeight >> 1) + 13 - 96 - 2, 196, 196);
                    g.setColor(palette[17]);
                    g.fillRect((screenWidth >> 1) - 96 - 1, (screenHeight >> 1) + 13 - 96 - 1, 194, 194);
                    g.drawImage(backBuffer, (screenWidth >> 1) - 96, (screenHeight >> 1) + 13 - 96, 20);

                    // Enemies
                    for (int a = 0; a < enemies.length; a++)
                    {
                        // Image is the type's base image plus the orientation, one of 20 to 29.
                        drawImageAt(g, spawnTable[enemies[a][0]][1] + enemies[a][1], enemies[a][2], enemies[a][3]);
                    }

                    // Walls
                    for (int a = 0; a < walls.length; a++)
                    {
                        drawImageAt(g, walls[a][0], walls[a][2], walls[a][3]);
                    }

                    // Ball
                    if (!powerFlags[2] && screenState != 11)
                    {
                        // Not drawn while power-up 2 is on, or in state 11, where ballX and ballY
                        // are the reveal cursor.
                        drawImageAt(g, 9, ballX, ballY);
                    }

                    // In state 7 the current message (a power-up or an extra life) shows in a
                    // centred box.
                    if (messageText != null && !messageShown)
                    {
                        g.setColor(palette[14]);
                        g.fillRect((screenWidth >> 1) - 96 + 4 - 1, (screenHeight - bodyHeight) / 2 - 1, 184, bodyHeight + 2);
                        g.setColor(palette[12]);
                        g.fillRect((screenWidth >> 1) - 96 + 4, (screenHeight - bodyHeight) / 2, 182, bodyHeight);
                        spriteRect[31] = (short) ((screenHeight - bodyHeight) / 2);
                        spriteRect[30] = (short) ((screenWidth >> 1) - 96 + 4 + 1);
                        spriteRect[32] = 182;
                        drawTextBlock(messageText, 5, fontLabel, g, 3, 4, palette[1], palette[2]);
                    }

                    // The panels for picture number, difficulty, time and target show only before
                    // anything is uncovered.
                    if (messageShown && pixelsUncovered == 0)
                    {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(palette[14]);
                        g.fillRect((screenWidth >> 1) - 96 + 4 - 1, (screenHeight >> 1) + 13 - 96 + 1 - 1, 184, bodyHeight + 2);
                        g.setColor(palette[12]);
                        g.fillRect((screenWidth >> 1) - 96 + 4, (screenHeight >> 1) + 13 - 96 + 1, 182, bodyHeight);
                        spriteRect[37] = (short) ((screenHeight >> 1) + 13 - 96 + 1);
                        spriteRect[36] = (short) ((screenWidth >> 1) - 96 + 4 + 1);
                        spriteRect[38] = 182;
                        drawTextBlock(messageText, 6, fontBody, g, 3, 4, palette[1], palette[2]);

                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(palette[14]);
                        g.fillRect((screenWidth >> 1) - 96 + 4 - 1, (screenHeight >> 1) + 13 - 96 + 1 + bodyHeight + 4 - 1, 184, bodyHeight + 2);
                        g.setColor(palette[12]);
                        g.fillRect((screenWidth >> 1) - 96 + 4, (screenHeight >> 1) + 13 - 96 + 1 + bodyHeight + 4, 182, bodyHeight);
                        spriteRect[19] = (short) ((screenHeight >> 1) + 13 - 96 + 1 + bodyHeight + 4);
                        spriteRect[18] = (short) ((screenWidth >> 1) - 96 + 4 + 1);
                        spriteRect[20] = 182;
                        drawTextBlock(titleText, 3, fontBody, g, 3, 4, palette[1], palette[2]);

                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(palette[14]);
                        g.fillRect((screenWidth >> 1) - 96 + 4 - 1, (screenHeight >> 1) + 13 - 96 + 1 + bodyHeight + 4 + bodyHeight + 4 - 1, 184, bodyHeight + 2);
                        g.setColor(palette[12]);
                        g.fillRect((screenWidth >> 1) - 96 + 4, (screenHeight >> 1) + 13 - 96 + 1 + bodyHeight + 4 + bodyHeight + 4, 182, bodyHeight);
                        // spriteRect[6], [7] and [8] are sprite 1's x, y and width.
                        spriteRect[7] = (short) ((screenHeight >> 1) + 13 - 96 + 1 + bodyHeight + 4 + bodyHeight + 4);
                        spriteRect[6] = (short) ((screenWidth >> 1) - 96 + 4 + 1);
                        spriteRect[8] = 182;
                        drawTextBlock(timeText, 1, fontBody, g, 3, 4, palette[1], palette[2]);

                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(palette[14]);
                        g.fillRect((screenWidth >> 1) - 96 + 4 - 1, (screenHeight >> 1) + 13 - 96 + 1 + bodyHeight + 4 + bodyHeight + 4 + bodyHeight + 4 - 1, 184, bodyHeight + 2);
                        g.setColor(palette[12]);
                        g.fillRect((screenWidth >> 1) - 96 + 4, (screenHeight >> 1) + 13 - 96 + 1 + bodyHeight + 4 + bodyHeight + 4 + bodyHeight + 4, 182, bodyHeight);
                        spriteRect[43] = (short) ((screenHeight >> 1) + 13 - 96 + 1 + bodyHeight + 4 + bodyHeight + 4 + bodyHeight + 4);
                        spriteRect[42] = (short) ((screenWidth >> 1) - 96 + 4 + 1);
                        spriteRect[44] = 182;
                        drawTextBlock(statusText, 7, fontBody, g, 3, 4, palette[1], palette[2]);
                    }

                    if (messageShown)
                    {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(palette[13]);
                        g.fillRect((screenWidth >> 1) - 96 + 4 - 1, screenHeight - titleHeight - 1 - 1, 184, bodyHeight + 2);
                        g.setColor(palette[11]);
                        g.fillRect((screenWidth >> 1) - 96 + 4, screenHeight - titleHeight - 1, 182, bodyHeight);
                        spriteRect[13] = (short) (screenHeight - titleHeight - 1);
                        spriteRect[12] = (short) ((screenWidth >> 1) - 96 + 4 + 1);
                        spriteRect[14] = 182;
                        drawTextBlock(hudText, 2, fontBody, g, 3, 4, palette[0], palette[13]);
                    }

                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (!statsVisible)
                    {
                        drawHud(g);
                    }

                    // Level solved
                    if (statsVisible)
                    {
                        g.setColor(palette[7]);
                        g.fillRect(0, 0, screenWidth, 25);
                        g.setColor(palette[8]);
                        g.drawLine(0, 25, screenWidth, 25);
                        g.setColor(palette[9]);
                        g.drawLine(0, 26, screenWidth, 26);
                        spriteRect[37] = 0;
                        spriteRect[36] = 0;
                        spriteRect[38] = (short) screenWidth;
                        drawTextBlock(GameMidlet.getText(22), 6, fontTitle, g, 3, 4, palette[10], palette[13]);

                        // Only sprites with y of -3 or more are drawn, the frame count of row 12
                        // taken as a limit.
                        for (int a = 0; a < 15; a++)
                        {
                            if (sprites[a][2] >= 0 - layoutTable[12][5])
                            {
                                drawEntity(g, a, sprites[a][1], sprites[a][2]);
                            }
                        }

                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(palette[13]);
                        g.fillRect((screenWidth >> 1) - 96 + 4 - 1, screenHeight - titleHeight - 1 - 1, 184, bodyHeight + 2);
                        g.setColor(palette[11]);
                        g.fillRect((screenWidth >> 1) - 96 + 4, screenHeight - titleHeight - 1, 182, bodyHeight);
                        spriteRect[13] = (short) (screenHeight - titleHeight - 1);
                        spriteRect[12] = (short) ((screenWidth >> 1) - 96 + 4 + 1);
                        spriteRect[14] = 182;
                        drawTextBlock(hudText, 2, fontBody, g, 3, 4, palette[0], palette[13]);
                    }
                }
            }
        }

        // The GameMidlet menu, or the title screen when hidden is set, is drawn over whatever the
        // state drew.
        if (GameMidlet.running)
        {
            if (hidden)
            {
                drawTitleScreen(g);
            }
            else
            {
                GameMidlet.drawMenu(g);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Acts on the unit states computed at the end of the previous call, for the current mode
     * (title cover, GameMidlet menu, play screens, or pause screen), then recomputes them from the
     * key slots. Leaving the block with break input skips wall movement but still updates key
     * states; the return paths update them themselves.
     */
    void processInput()
    {
        // No input while a loader is in progress
        if (loader != null && (loader.progress <= 0 || loader.progress >= 100))
        {
            // Before the first loader exists no input is read, and the key slots are not advanced
            // either, so a press made during loading still counts once when loading ends.
            input:
            {
                // Title cover: only unit 90 removes it, and from picture selection it also sets
                // GameMidlet.running to false.
                if (hidden)
                {
                    if (isUnitActive(90))
                    {
                        hidden = false;

                        if (screenState == 6)
                        {
                            GameMidlet.running = false;
                            resumeToMenu = false;
                        }

                        resumeGame();
                    }
                }
                else if (GameMidlet.running)
                {
                    // Menu navigation: unit 60 moves to the next item, unit 55 to the previous
                    // one.
                    if (isUnitActive(60))
                    {
                        GameMidlet.selectNext();
                    }
                    if (isUnitActive(55))
                    {
                        GameMidlet.selectPrevious();
                    }

                    boolean selection_active = false;

                    // Unit 105 activates only items whose menuData entry, field 2 of the item's
                    // four, is 102.
                    if (isUnitActive(105) && GameMidlet.selectedItem >= 0 && GameMidlet.menuData[GameMidlet.currentMenu][GameMidlet.selectedItem * 4 + 2] == 102)
                    {
                        GameMidlet.activateSelected();
                        selection_active = true;
                    }

                    // Confirm with unit 80 or 65: some menus map it to a command, menu 7 only when
                    // some best score exists, and menu 2 only for unit 80.
                    if (!selection_active && (isUnitActive(80) || isUnitActive(65)))
                    {
                        switch (GameMidlet.currentMenu)
                        {
                            case 2:
                                if (isUnitActive(80))
                                {
                                    GameMidlet.handleCommand(11);
                                }
                                break;
                            case 7:
                                if (bestScores[0] == 0 && bestScores[1] == 0 && bestScores[2] == 0)
                                {
                                    break;
                                }
                                GameMidlet.handleCommand(12);
                                break;
                            case 12:
                                GameMidlet.handleCommand(18);
                                break;
                            case 14:
                                GameMidlet.handleCommand(13);
                                break;
                            case 16:
                                GameMidlet.handleCommand(14);
                                break;
                            default:
                                GameMidlet.activateSelected();
                                break;
                        }
                    }

                    // Cancel
                    if (isUnitActive(85))
                    {
                        switch (GameMidlet.currentMenu)
                        {
                            case 2:
                                GameMidlet.handleCommand(20);
                                break;
                            case 6:
                                GameMidlet.handleCommand(2);
                                break;
                            case 12:
                                GameMidlet.handleCommand(19);
                                break;
                            case 14:
                                GameMidlet.openMenu(7);
                                break;
                            default:
                                GameMidlet.popMenu();
                                break;
                        }
                    }
                }
                else if (!menuOpen)
                {
                    // Pause key
                    if (isUnitActive(40) && screenState != 14)
                    {
                        bounceX = 0;
                        bounceY = 0;

                        pauseGame();
                    }
                    else
                    {
                        // Per-state keys; states 7 and 8 fall out of the switch into wall
                        // movement, and every other state leaves the block.
                        switch (screenState)
                        {
                            case 6:
                                // Selection keys are ignored while the next picture loads.
                                if (!waitingForLoad)
                                {
                                    if (isUnitActive(100))
                                    {
                                        nextPicture();
                                    }
                                    if (isUnitActive(95))
                                    {
                                        previousPicture();
                                    }
                                    // Unit 50 leaves selection with the first picture selected,
                                    // for state 3 with GameMidlet.running set.
                                    if (isUnitActive(50))
                                    {
                                        selectedPicture = 50;
                                        setState(3);
                                        GameMidlet.running = true;
                                    }
                                }
                                break input;
                            case 7:
                                break;
                            case 8:
                                // Unit 50 opens menu 6 over the paused game; menuOpen stops
                                // updateState until resumeGame.
                                if (isUnitActive(50))
                                {
                                    menuOpen = true;
                                    GameMidlet.openMenu(6);
                                    GameMidlet.menuStack.removeAllElements();
                                    GameMidlet.running = true;
                                }
                                // Unit 35 releases the ball into play.
                                if (isUnitActive(35))
                                {
                                    messageText = null;
                                    gameOver = false;
                                    setState(7);
                                }
                                // The press is used up here, so it cannot act again before the
                                // next updateKeyStates.
                                setUnitState(35, 0);
                                break;
                            case 10:
                                if (isUnitActive(35))
                                {
                                    // With no lives left, a new best leads to the finished-picture
                                    // screen (15); otherwise the game resets to state 3 and menu 0
                                    // with score 0 and level 1. With lives left the level is
                                    // retried from state 8.
                                    if (lives <= 0)
                                    {
                                        if (newBest)
                                        {
                                            setState(15);
                                        }
                                        else
                                        {
                                            score = 0;
                                            level = 1;
                                            levelPicture = 0;
                                            dirtyMask = null;
                                            GameMidlet.pauseSounds();
                                            GameMidlet.requestSound(1);
                                            setState(3);
                                            GameMidlet.openMenu(0);
                                            GameMidlet.running = true;
                                        }
                                    }
                                    else
                                    {
                                        setState(8);
                                    }
                                }
                                if (isUnitActive(50))
                                {
                                    menuOpen = true;
                                    GameMidlet.openMenu(6);
                                    GameMidlet.menuStack.removeAllElements();
                                    GameMidlet.running = true;
                                }
                                break input;
                            case 11:
                                if (isUnitActive(35))
                                {
                                    // A new best shows the finished picture (state 12) before the
                                    // next level loads (state 13).
                                    if (newBest)
                                    {
                                        setState(12);
                                    }
                                    else
                                    {
                                        setState(13);
                                    }
                                }
                                if (isUnitActive(50))
                                {
                                    menuOpen = true;
                                    GameMidlet.openMenu(6);
                                    GameMidlet.menuStack.removeAllElements();
                                    GameMidlet.running = true;
                                }
                                break input;
                            case 12:
                                if (!waitingForLoad)
                                {
                                    if (isUnitActive(35))
                                    {
                                        setState(13);
                                        setUnitState(35, 0);
                                    }
                                    if (isUnitActive(50))
                                    {
                                        menuOpen = true;
                                        GameMidlet.openMenu(6);
                                        GameMidlet.menuStack.removeAllElements();
                                        GameMidlet.running = true;
                                    }
                                }
                                break input;
                            case 14:
                                // Any key skips to the next splash image
                                for (int a = 0; a < 19; a++)
                                {
                                    if (keyDown[a] == 20)
                                    {
                                        lastSplashTime = 0L;
                                    }
                                }
                                break input;
                            case 15:
                                // Confirm after a new best ends the game the same way as state 10
                                // without lives.
                                if (isUnitActive(35))
                                {
                                    score = 0;
                                    level = 1;
                                    levelPicture = 0;
                                    dirtyMask = null;
                                    GameMidlet.pauseSounds();
                                    GameMidlet.requestSound(1);
                                    setState(3);
                                    GameMidlet.openMenu(0);
                                    GameMidlet.running = true;
                                }
                                if (isUnitActive(50))
                                {
                                    menuOpen = true;
                                    GameMidlet.openMenu(6);
                                    GameMidlet.menuStack.removeAllElements();
                                    GameMidlet.running = true;
                                }
                                break input;
                            default:
                                break input;
                        }

                        // Wall movement in states 7 and 8
                        moveDirV = 0;
                        moveDirH = 0;

                        // Momentum is kept within -12 to 12 before use, so a step is at most 5 +
                        // 12 = 17 pixels. Holding up from rest gives steps of 5, 6, 7 and so on,
                        // reaching 17 on the thirteenth frame.
                        if (bounceY > 12)
                        {
                            bounceY--;
                        }
                        if (bounceY < -12)
                        {
                            bounceY++;
                        }
                        if (bounceX > 12)
                        {
                            bounceX--;
                        }
                        if (bounceX < -12)
                        {
                            bounceX++;
                        }

                        // Units 15, 20, 25 and 30 are the repeating ones, so the walls move every
                        // frame while a direction is held.
                        int up_index = 15;
                        int down_index = 20;
                        int left_index = 25;
                        int right_index = 30;

                        // Reversed controls power-up
                        if (powerFlags[3])
                        {
                            up_index = 20;
                            down_index = 15;
                            left_index = 30;
                            right_index = 25;
                        }

                        // Power-up 0 freezes the walls.
                        if (!powerFlags[0])
                        {
                            if (isUnitActive(up_index))
                            {
                                moveDirV = 3;
                                // Both side walls move up together, and only if neither would then
                                // overlap the ball; a move that would pass the top of the box
                                // snaps them to it and ends the momentum.
                                int offset = 5 - bounceY * 1;
                                if (!rectsOverlap(walls[2][2], walls[2][3] - offset, 12, difficultyTable[difficulty][2], ballX, ballY)
                                    && !rectsOverlap(walls[3][2], walls[3][3] - offset, 12, difficultyTable[difficulty][2], ballX, ballY))
                                {
                                    if (walls[2][3] - offset > (screenHeight >> 1) + 13 - 96)
                                    {
                                        walls[2][3] -= 5 - bounceY * 1;
                                        walls[3][3] -= 5 - bounceY * 1;
                                        bounceY--;
                                    }
                                    else
                                    {
                                        walls[2][3] = (screenHeight >> 1) + 13 - 96;
                                        walls[3][3] = (screenHeight >> 1) + 13 - 96;
                                        bounceY = 0;
                                    }
                                }
                            }
                            if (isUnitActive(down_index))
                            {
                                // Moving down stops with the walls' lower ends at the bottom of
                                // the box: y at most the box bottom minus the wall length.
                                moveDirV = 4;
                                int offset = 5 + bounceY * 1;
                                if (!rectsOverlap(walls[2][2], walls[2][3] + offset, 12, difficultyTable[difficulty][2], ballX, ballY)
                                    && !rectsOverlap(walls[3][2], walls[3][3] + offset, 12, difficultyTable[difficulty][2], ballX, ballY))
                                {
                                    if (walls[2][3] + offset < (screenHeight >> 1) + 13 + 96 - difficultyTable[difficulty][2])
                                    {
                                        walls[2][3] += 5 + bounceY * 1;
                                        walls[3][3] += 5 + bounceY * 1;
                                        bounceY++;
                                    }
                                    else
                                    {
                                        walls[2][3] = (screenHeight >> 1) + 13 + 96 - difficultyTable[difficulty][2];
                                        walls[3][3] = (screenHeight >> 1) + 13 + 96 - difficultyTable[difficulty][2];
                                        bounceY = 0;
                                    }
                                }
                            }
                            if (isUnitActive(left_index))
                            {
                                // The top and bottom walls slide left and right together the same
                                // way, within the width of the box.
                                moveDirH = 1;
                                int offset = 5 - bounceX * 1;
                                if (!rectsOverlap(walls[0][2] - offset, walls[0][3], difficultyTable[difficulty][2], 12, ballX, ballY)
                                    && !rectsOverlap(walls[1][2] - offset, walls[1][3], difficultyTable[difficulty][2], 12, ballX, ballY))
                                {
                                    if (walls[0][2] - offset > (screenWidth >> 1) - 96)
                                    {
                                        walls[0][2] -= 5 - bounceX * 1;
                                        walls[1][2] -= 5 - bounceX * 1;
                                        bounceX--;
                                    }
                                    else
                                    {
                                        walls[0][2] = (screenWidth >> 1) - 96;
                                        walls[1][2] = (screenWidth >> 1) - 96;
                                        bounceX = 0;
                                    }
                                }
                            }
                            if (isUnitActive(right_index))
                            {
                                moveDirH = 2;
                                int offset = 5 + bounceX * 1;
                                if (!rectsOverlap(walls[0][2] + offset, walls[0][3], difficultyTable[difficulty][2], 12, ballX, ballY)
                                    && !rectsOverlap(walls[1][2] + offset, walls[1][3], difficultyTable[difficulty][2], 12, ballX, ballY))
                                {
                                    if (walls[0][2] + offset < (screenWidth >> 1) + 96 - difficultyTable[difficulty][2])
                                    {
                                        walls[0][2] += 5 + bounceX * 1;
                                        walls[1][2] += 5 + bounceX * 1;
                                        bounceX++;
                                    }
                                    else
                                    {
                                        walls[0][2] = (screenWidth >> 1) + 96 - difficultyTable[difficulty][2];
                                        walls[1][2] = (screenWidth >> 1) + 96 - difficultyTable[difficulty][2];
                                        bounceX = 0;
                                    }
                                }
                            }
                        }

                        // Unit 50 opens menu 6 over the game and pauses it.
                        if (isUnitActive(50))
                        {
                            bounceX = 0;
                            bounceY = 0;

                            menuOpen = true;
                            GameMidlet.openMenu(6);
                            GameMidlet.menuStack.removeAllElements();
                            GameMidlet.running = true;
                        }
                    }
                }
                else
                {
                    // Option screen: each key acts once per press, because clearKeyReleases below
                    // marks every slot released after each update.
                    if (cheatMode)
                    {
                        if (isUnitActive(50))
                        {
                            cheatMode = false;
                        }

                        // Apply the option values
                        if (isUnitActive(45))
                        {
                            for (int a = 0; a < optionTable.length; a++)
                            {
                                switch (optionTable[a][0])
                                {
                                    case 0:
                                        timers[0] = optionTable[a][2];
                                        break;
                                    case 1:
                                        score = optionTable[a][2];
                                        break;
                                    case 2:
                                        // The cover is rebuilt only when the percentage changes:
                                        // whole rows from the top, then part of the next row.
                                        // Example, 50 percent: 18432 pixels is 96 full rows and
                                        // nothing more.
                                        if (pixelsUncovered * 100 / 36864 != optionTable[a][2])
                                        {
                                            clearBuffer();

                                            int row = 36864 * optionTable[a][2] / 100 / 192;
                                            int col = 36864 * optionTable[a][2] / 100 % 192;

                                            for (int row2 = 0; row2 < row; row2++)
                                            {
                                                for (int col2 = 0; col2 < 192; col2++)
                                                {
                                                    backGraphics.setColor(pixelColors[(pixelIndices[192 * row2 + col2] & 0xff) * 3 + 0] & 0xff,
                                                                          pixelColors[(pixelIndices[192 * row2 + col2] & 0xff) * 3 + 1] & 0xff,
                                                                          pixelColors[(pixelIndices[192 * row2 + col2] & 0xff) * 3 + 2] & 0xff);
                                                    backGraphics.fillRect(col2, row2, 1, 1);
                                                    dirtyMask[row2][col2] = 1;
                                                }
                                            }

                                            if (row < 192)
                                            {
                                                for (int col2 = 0; col2 < col; col2++)
                                                {
                                                    backGraphics.setColor(pixelColors[(pixelIndices[192 * row + col2] & 0xff) * 3 + 0] & 0xff,
                                                                          pixelColors[(pixelIndices[192 * row + col2] & 0xff) * 3 + 1] & 0xff,
                                                                          pixelColors[(pixelIndices[192 * row + col2] & 0xff) * 3 + 2] & 0xff);
                                                    backGraphics.fillRect(col2, row, 1, 1);
                                                    dirtyMask[row][col2] = 1;
                                                }
                                            }

                                            // pixelsUncovered is set from the percentage and then
                                            // raised by 100 until the whole-number percentage
                                            // matches, because the division truncates. Example,
                                            // 33%: 12165 pixels shows 32%; one step gives 12265,
                                            // which shows 33%.
                                            pixelsUncovered = optionTable[a][2] * 36864 / 100;
                                            while (pixelsUncovered * 100 / 36864 < optionTable[a][2])
                                            {
                                                pixelsUncovered += 100;
                                            }
                                        }
                                        break;
                                    case 3:
                                        lives = optionTable[a][2];
                                        break;
                                    case 5:
                                        level = optionTable[a][2];
                                        break;
                                    case 6:
                                        // The inverse of option 6's value: 16 gives 65, every
                                        // picture unlocked.
                                        maxUnlockedPicture = optionTable[a][2] + 49;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            cheatMode = false;
                        }

                        // Unit 55 raises the value, unit 60 lowers it; 95 and 100 move between
                        // options and wrap at both ends.
                        if (isUnitActive(55))
                        {
                            adjustOption(1);
                        }
                        if (isUnitActive(60))
                        {
                            adjustOption(-1);
                        }
                        if (isUnitActive(95))
                        {
                            if (menuIndex > 0)
                            {
                                menuIndex--;
                            }
                            else
                            {
                                menuIndex = (byte) (optionTable.length - 1);
                            }
                        }
                        if (isUnitActive(100))
                        {
                            if (menuIndex < optionTable.length - 1)
                            {
                                menuIndex++;
                            }
                            else
                            {
                                menuIndex = 0;
                            }
                        }

                        updateKeyStates();
                        clearKeyReleases();

                        return;
                    }

                    // Resuming requires GameMidlet.running to be false.
                    if (isUnitActive(40) && !GameMidlet.running)
                    {
                        moveDirV = 0;
                        moveDirH = 0;

                        resumeGame();
                    }

                    // Unit 50 opens menu 6 from the pause screen; resumeToMenu makes resumeGame
                    // return to the pause screen.
                    if (isUnitActive(50))
                    {
                        resumeToMenu = true;
                        GameMidlet.openMenu(6);
                        GameMidlet.menuStack.removeAllElements();
                        GameMidlet.running = true;
                    }

                    // The last raw key is fed to handleCheatKey once; -26 marks that nothing is
                    // pending.
                    if (!cheatMode && lastKey != -26)
                    {
                        handleCheatKey(lastKey);
                        lastKey = -26;

                        updateKeyStates();
                        clearKeyReleases();

                        return;
                    }
                }
            }

            // Recomputes unit states for the next call.
            updateKeyStates();
        }
    }

    /**
     * The canvas leaving the screen pauses the game, as the pause key does.
     */
    public void hideNotify()
    {
        pauseGame();
    }

    /**
     * Restarts the loop thread if it has ended; gameThread must already hold a thread.
     */
    public void showNotify()
    {
        if (!gameThread.isAlive())
        {
            gameThread = new Thread(this);
            gameThread.start();
        }

        if (!running)
        {
            running = true;
        }
    }

    /**
     * Leaves the pause or title cover. Every slot is first marked released so keys held through
     * the pause do not act. With resumeToMenu set the pause screen stays open, and the flag stays
     * only while GameMidlet.running is true; otherwise menuOpen follows GameMidlet.running and
     * sounds resume.
     */
    public void resumeGame()
    {
        clearKeyReleases();

        if (resumeToMenu)
        {
            if (GameMidlet.running)
            {
                menuOpen = true;
                resumeToMenu = true;
            }
            else
            {
                menuOpen = true;
                resumeToMenu = false;
            }
        }
        else
        {
            if (GameMidlet.running)
            {
                menuOpen = true;
            }
            else
            {
                menuOpen = false;
            }

            GameMidlet.resumeSounds();
        }

        // Reset all text scroll offsets
        for (int a = 14; a > -1; a--)
        {
            spriteOffset[a * 3 + 2] = 0;
        }
    }

    /**
     * Outside picture selection, and while GameMidlet.running is false, this opens the pause screen;
     * otherwise the title screen covers the game. The text scroll restarts in both cases.
     */
    public void pauseGame()
    {
        if (!GameMidlet.running && screenState != 6)
        {
            menuOpen = true;
        }
        else
        {
            hidden = true;

            if (screenState == 6)
            {
                GameMidlet.running = true;
            }
        }

        // Reset all text scroll offsets
        for (int a = 14; a > -1; a--)
        {
            spriteOffset[a * 3 + 2] = 0;
        }

        // Sounds are paused when checkbox 1 is not 1 and sound 0 reports a status other than 0 or
        // 3; otherwise every sound is stopped.
        if (GameMidlet.checkBoxes[1] != 1 && GameMidlet.getSoundStatus(0) != 0 && GameMidlet.getSoundStatus(0) != 3)
        {
            GameMidlet.pauseSounds();
        }
        else
        {
            GameMidlet.stopAllSounds();
        }
    }

    // Main loop, about ten frames per second
    public void run()
    {
        while (running)
        {
            // Input first, then the state update (skipped while paused), any queued sound, and a
            // repaint that is waited for, so each frame draws the state just updated.
            processInput();

            if (!menuOpen)
            {
                updateState();
            }

            if (GameMidlet.queueMode)
            {
                GameMidlet.playPendingSound();
            }

            try
            {
                repaint();
                serviceRepaints();
            }
            catch (Exception e)
            {
            }

            // Sleeps away the rest of 100 ms; a frame that took longer starts the next one at
            // once.
            long elapsed = System.currentTimeMillis() - lastFrameTime;

            if (elapsed < 100L)
            {
                try
                {
                    Thread.sleep(100L - elapsed);
                }
                catch (Exception e)
                {
                }
            }

            lastFrameTime = System.currentTimeMillis();
        }

        // Turn pressed units into held ones
        for (int a = 0; a < unitCount; a++)
        {
            // After the loop stops, a press not yet acted on no longer reads as a new press; only
            // the repeating units stay active in the held state (10).
            int index = findUnitIndex(unitTable[a][0]);

            if (unitState[index] == 5)
            {
                unitState[index] = 10;
            }
        }
    }

    /**
     * Updates the shared size; positions stored in walls, enemies and the ball stay where they are
     * until layoutWalls, startLevel or state 8 set them again.
     */
    public void sizeChanged(int width, int height)
    {
        screenWidth = width;
        screenHeight = height;
    }

    // Loads the resources for the given state, reporting progress through the loader
    public void loadResources(int state)
    {
        // Startup first loads the language resources, using the upper-cased microedition.locale,
        // which may be null.
        switch (state)
        {
            case 1:
            {
                GameMidlet.loadLangHeader();
                GameMidlet.loadPlatformUrl();
                String locale = System.getProperty("microedition.locale");
                if (locale != null)
                {
                    locale = locale.toUpperCase();
                }
                GameMidlet.loadLanguageFile(locale);
                break;
            }
            default:
                break;
        }

        switch (state)
        {
            case 1:
                // These steps feed the startup progress bar; processInput ignores keys while
                // progress is between 1 and 99.
                loader.progress = 0;
                loadFonts();
                loader.progress = 20;
                layoutPanels();
                hudText = GameMidlet.getText(93) + " " + GameMidlet.getText(47);
                loader.progress = 40;
                GameMidlet.menuData[1][10] = -1;
                GameMidlet.menuData[1][14] = -1;
                loader.progress = 50;
                loadPreloadImages();
                loader.progress = 60;
                // A saved game replaces the defaults; levelPicture is then forced into 50 to 65
                // whether or not a record was loaded.
                if (GameMidlet.recordStoreExists(1))
                {
                    loadGameState();
                }
                if (levelPicture < 50 || levelPicture > 65)
                {
                    levelPicture = 50;
                }
                loader.progress = 65;
                GameMidlet.restoreCheckBoxes();
                loader.progress = 75;
                loader.progress = 85;
                GameMidlet.initSounds();
                // This method stops at 99; updateState waits for 100 or more before leaving
                // startup.
                loader.progress = 99;
                break;
            case 6:
                loader.progress = 0;
                // Only unlocked pictures are loaded; paint draws a striped cover for a locked one.
                if (selectedPicture <= maxUnlockedPicture)
                {
                    pixelColors = loadPalette(selectedPicture);
                    pixelIndices = loadPixels(selectedPicture);
                    // With no mask, repaintRegion paints the whole picture into the back buffer.
                    dirtyMask = null;
                    repaintRegion(selectedPicture, 0, 0, 0, 0);
                }
                waitingForLoad = false;
                loader.progress = 100;
                break;
            case 12:
            case 15:
                loader.progress = 0;
                // The picture just played is painted whole, since enterState set dirtyMask to
                // null.
                pixelColors = loadPalette(finishedPicture);
                pixelIndices = loadPixels(finishedPicture);
                repaintRegion(finishedPicture, 0, 0, 0, 0);
                waitingForLoad = false;
                loader.progress = 100;
                break;
            case 13:
                loader.progress = 0;
                // startLevel needs the difficulty and level; layoutWalls then places the walls for
                // that difficulty and clears a stale confirm press.
                startLevel(difficulty);
                layoutWalls();
                // Resource 9 is the ball mask used by revealPixels; the level picture is resource
                // levelPicture.
                ballMaskColors = loadPalette(9);
                ballMaskIndices = loadPixels(9);
                loadHudImages();
                pixelColors = loadPalette(levelPicture);
                pixelIndices = loadPixels(levelPicture);
                // A fresh back buffer and cover for the new picture; statsVisible goes off so the
                // HUD returns.
                backBuffer = Image.createImage(192, 192);
                backGraphics = backBuffer.getGraphics();
                clearBuffer();
                statsVisible = false;
                // The new level's lives and picture are saved before play begins.
                saveGameState();
                loader.progress = 99;
                break;
            default:
                break;
        }
    }
}
