/*
 * Plays the first Easy level from the moment its panel is shown and checks how it ends. Reaching
 * the uncover target saves and unlocks, running out of time costs a life and resets the cover, and
 * losing the last life returns to a reset main menu. Each test starts from a fresh level through
 * Phone.newGame, and saved() reads the record the game writes.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

public class LevelTest
{
    GameCanvas canvas;

    @Before
    public void level() throws Exception
    {
        Phone.mainMenu();
        Phone.newGame();
        canvas = Phone.canvas;
    }

    /**
     * Reads record 1 as thirteen big-endian ints; readInt throws EOFException when the record
     * holds fewer than 52 bytes.
     */
    static int[] saved() throws Exception
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameMidlet.readRecord(1)));
        int[] values = new int[13];
        for (int i = 0; i < values.length; i++)
            values[i] = in.readInt();
        return values;
    }

    /** Job 5: the target solves the level, unlocks and saves it; 5 shows the best picture, then the next. */
    @Test
    public void reachingTheTargetSolvesTheLevel() throws Exception
    {
        // 36864 is the 192x192 picture; 36864 * 70 / 100 truncates to 25804, so 25805 is one pixel
        // past the 70% target.
        canvas.pixelsUncovered = 36864 * 70 / 100 + 1;
        Phone.press('5');
        Phone.waitFor(() -> canvas.screenState == 11);
        assertTrue(canvas.statsVisible);
        assertEquals(50, canvas.maxUnlockedPicture);
        int[] saved = saved();
        assertEquals(canvas.score, saved[3]);
        assertEquals(51, saved[4]);
        assertEquals(50, saved[5]);
        assertEquals(2, saved[8]);
        // The sprite's third value is sampled so that the wait below ends only once it has moved.
        int fallen = canvas.sprites[0][2];
        Phone.waitFor(() -> canvas.sprites[0][2] != fallen);
        // Index 82 * 240 + 30 is the pixel at x 30, y 82 of the 240-wide screen.
        assertEquals(Phone.picture(), Phone.screen()[82 * 240 + 30]);

        Phone.press('5');
        assertEquals(12, canvas.screenState);
        assertEquals("New best score!", canvas.titleText);
        Phone.waitFor(() -> !canvas.waitingForLoad);
        Phone.press('5');
        Phone.waitFor(() -> canvas.screenState == 8);
        assertEquals("Picture 2", canvas.messageText);
    }

    /** Job 5: time running out costs a life and restarts the level with full time and a new cover. */
    @Test
    public void timeRunningOutRestartsTheLevel() throws Exception
    {
        int lives = canvas.lives;
        // Leaving one second on the clock lets the next timer tick end the time.
        canvas.timers[0] = 1;
        Phone.press('5');
        Phone.waitFor(() -> canvas.screenState == 10);
        assertEquals("Time is up", canvas.titleText);
        assertEquals(lives - 1, canvas.lives);
        Phone.press('5');
        Phone.waitFor(() -> canvas.screenState == 8);
        // 127 matches the full time that a starting level shows as Time 127.
        assertEquals(127, canvas.timers[0]);
        assertEquals(0, canvas.pixelsUncovered);
        for (byte[] row : canvas.dirtyMask)
            for (byte pixel : row)
                assertEquals(0, pixel);
    }

    /** Job 5: losing the last ball ends the game; the main menu follows with score, level and picture reset. */
    @Test
    public void losingTheLastLifeEndsTheGame() throws Exception
    {
        canvas.lives = 1;
        Phone.press('5');
        // While play is running, the ball is moved above the screen on each poll until the
        // game-over screen appears.
        Phone.waitFor(() -> {
            if (canvas.screenState == 7)
                canvas.ballY = -100;
            return canvas.screenState == 10;
        });
        assertEquals("Game over", canvas.titleText);
        Phone.press('5');
        // State 15 may follow Game over before the menu; it needs its load to finish and another
        // 5.
        if (canvas.screenState == 15)
        {
            Phone.waitFor(() -> !canvas.waitingForLoad);
            Phone.press('5');
        }
        Phone.waitFor(() -> GameMidlet.currentMenu == 0 && GameMidlet.running);
        assertEquals(3, canvas.screenState);
        assertEquals(0, canvas.score);
        assertEquals(1, canvas.level);
        assertEquals(0, canvas.levelPicture);
    }
}
