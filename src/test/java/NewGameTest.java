/*
 * Follows a new game from Play. The difficulty list grows with the highest unlocked picture, a
 * chosen difficulty sets up the level panel, and holding keys moves the walls while the ball
 * uncovers the picture and scores.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class NewGameTest
{
    /** Job 3: Play opens Difficulty, finished pictures unlock Medium and Hard, a choice loads the level. */
    @Test
    public void playChoosesADifficultyAndLoadsTheLevel() throws Exception
    {
        Phone.mainMenu();
        GameCanvas canvas = Phone.canvas;
        Phone.choose(80);
        assertEquals(Arrays.asList("Difficulty", "Easy"), Arrays.asList(GameMidlet.itemTexts));
        Phone.press(Phone.BACK);
        // Raising maxUnlockedPicture to 55 adds Medium and 60 adds Hard; each check reopens the
        // menu after back.
        canvas.maxUnlockedPicture = 55;
        Phone.choose(80);
        assertEquals(Arrays.asList("Difficulty", "Easy", "Medium"), Arrays.asList(GameMidlet.itemTexts));
        Phone.press(Phone.BACK);
        canvas.maxUnlockedPicture = 60;
        Phone.choose(80);
        assertEquals(Arrays.asList("Difficulty", "Easy", "Medium", "Hard"), Arrays.asList(GameMidlet.itemTexts));
        // Text 18 is the Medium item, as difficulty 1 and the title below show.
        Phone.choose(18);
        // State 13 may show before the level panel, state 8, so the first wait accepts either.
        Phone.waitFor(() -> canvas.screenState == 13 || canvas.screenState == 8);
        Phone.waitFor(() -> canvas.screenState == 8);
        assertEquals(1, canvas.difficulty);
        assertEquals("Picture 7", canvas.messageText);
        assertEquals("Medium", canvas.titleText);
        assertEquals("Time 127", canvas.timeText);
        assertEquals("Target 70%", canvas.statusText);
        // The ball starts 22 pixels above the top of wall 1.
        assertEquals(canvas.walls[1][3] - 22, canvas.ballY);
        int[] screen = Phone.screen();
        // More than forty rows' worth of each of palette colours 5 and 6 show that the picture is
        // still covered.
        assertTrue(Phone.count(screen, canvas.palette[5]) > 192 * 40 && Phone.count(screen, canvas.palette[6]) > 192 * 40);
        Phone.press('5');
        assertEquals(7, canvas.screenState);
    }

    /** Job 4: held keys move the walls faster and faster; the ball uncovers and scores, the HUD shows it. */
    @Test
    public void wallsMoveAndTheBallUncoversThePicture() throws Exception
    {
        Phone.mainMenu();
        Phone.newGame();
        GameCanvas canvas = Phone.canvas;
        int start = canvas.walls[0][2];
        canvas.keyPressed(Phone.RIGHT);
        // Once bounceX reaches 3 the wall has moved at least 5 + 6 + 7 pixels, a step that grows
        // while the key is held.
        Phone.waitFor(() -> canvas.bounceX >= 3);
        assertTrue(canvas.walls[0][2] - start >= 5 + 6 + 7);
        // The wall stops at x 171, which is 216 minus 45, and wall 1 follows it to the same x.
        Phone.waitFor(() -> canvas.walls[0][2] == 216 - 45);
        canvas.keyReleased(Phone.RIGHT);
        assertEquals(canvas.walls[0][2], canvas.walls[1][2]);

        int lives = canvas.lives;
        Phone.press('5');
        Phone.waitFor(() -> canvas.score > 0 && canvas.pixelsUncovered > 0);
        int[] screen = Phone.screen();
        // Colour 0xFFD040 must cover more than 3 * 14 * 20 pixels once points have been scored.
        assertTrue(Phone.count(screen, 0xFFD040) > 3 * 14 * 20);
        assertTrue(Phone.count(screen, Phone.picture()) > 0);

        Phone.waitFor(() -> {
            // Pushing the ball to x 300 while playing sends it off the right side; the level panel
            // then returns with one life fewer.
            if (canvas.screenState == 7)
                canvas.ballX = 300;
            return canvas.screenState == 8;
        });
        assertEquals(lives - 1, canvas.lives);
        assertEquals(3, canvas.exitSide);
        // The ball is then placed 22 pixels left of wall 3, on the side it left by, exitSide 3.
        Phone.waitFor(() -> canvas.ballX == canvas.walls[3][2] - 22);
    }
}
