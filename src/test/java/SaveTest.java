/*
 * Finishes a level, then checks that the stored game restores on load and that the Play menu
 * offers both Continue and New game. The test calls the shared static helpers Phone, GameMidlet
 * and LevelTest, so each step depends on the state the one before it left behind.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class SaveTest
{
    /** Job 8: a solved level is saved and loaded; Play then offers Continue or, after asking, a new game. */
    @Test
    public void savedGameContinuesOrStartsAnew() throws Exception
    {
        Phone.mainMenu();
        Phone.newGame();
        GameCanvas canvas = Phone.canvas;
        assertEquals(1, LevelTest.saved()[8]);
        // In integer arithmetic 36864 * 70 / 100 is 25804, so adding 1 puts the uncovered count
        // just above that threshold before '5' is pressed.
        canvas.pixelsUncovered = 36864 * 70 / 100 + 1;
        Phone.press('5');
        Phone.waitFor(() -> canvas.screenState == 11);
        // These values are captured before the fields are cleared, so Continue can be compared
        // against them.
        int score = canvas.score, lives = canvas.lives;
        Phone.mainMenu();

        // The fields are zeroed so the assertions that follow can pass only if loadGameState
        // restored the values.
        canvas.score = 0;
        canvas.lives = 0;
        canvas.level = 0;
        canvas.levelPicture = 0;
        canvas.maxUnlockedPicture = 49;
        canvas.bestScores[0] = 0;
        canvas.loadGameState();
        assertEquals(score, canvas.bestScores[0]);
        assertEquals(2, canvas.level);
        assertEquals(50, canvas.maxUnlockedPicture);

        Phone.choose(80);
        assertEquals(Arrays.asList("Play", "Continue", "New game"), Arrays.asList(GameMidlet.itemTexts));
        Phone.press('5');
        Phone.waitFor(() -> canvas.screenState == 8);
        assertEquals("Picture 2", canvas.messageText);
        assertEquals(score, canvas.score);
        assertEquals(lives, canvas.lives);

        // This path picks New game, and OK on the confirmation menu returns to menu 1 with level
        // and score reset.
        Phone.mainMenu();
        Phone.choose(80);
        Phone.choose(86);
        assertEquals(16, GameMidlet.currentMenu);
        Phone.press(Phone.OK);
        assertEquals(1, GameMidlet.currentMenu);
        assertEquals(1, canvas.level);
        assertEquals(0, canvas.score);
    }
}
