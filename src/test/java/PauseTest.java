/*
 * Starts each test with the ball in play, which is state 7 after 5 on the level panel, and checks
 * the ways play is held: the 0 pause screen, the in-game menu, interruptions from the phone, and
 * the options screen reached from the pause.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class PauseTest
{
    GameCanvas canvas;

    @Before
    public void play() throws Exception
    {
        Phone.mainMenu();
        Phone.newGame();
        canvas = Phone.canvas;
        Phone.press('5');
        assertEquals(7, canvas.screenState);
    }

    /** Job 6: 0 pauses and resumes; back opens the in-game menu with Resume and Main menu. */
    @Test
    public void pauseScreenAndInGameMenu() throws Exception
    {
        Phone.press('0');
        assertTrue(canvas.menuOpen);
        // paint is run here so that the pause texts read below are current.
        Phone.screen();
        assertEquals("Easy", canvas.valueText);
        assertEquals("Level 1", canvas.labelText);
        assertTrue(canvas.detailText.endsWith(" / 70%"));
        // The ball keeps its place for 300 ms while paused.
        int x = canvas.ballX, y = canvas.ballY;
        Thread.sleep(300);
        assertEquals(x, canvas.ballX);
        assertEquals(y, canvas.ballY);
        Phone.press('0');
        assertFalse(canvas.menuOpen);

        // Back during play opens menu 6; SELECT on its first item, Resume, stops the menu loop and
        // leaves play in state 7.
        Phone.press(Phone.BACK);
        assertEquals(6, GameMidlet.currentMenu);
        assertEquals(Arrays.asList("Resume", "Main menu", "Sound", "Help", "About"), Arrays.asList(GameMidlet.itemTexts));
        Phone.press(Phone.SELECT);
        assertFalse(GameMidlet.running);
        assertEquals(7, canvas.screenState);
        Phone.press(Phone.BACK);
        // Text 73 is Main menu, which leaves the game for the main menu and screen state 3.
        Phone.choose(73);
        assertEquals(0, GameMidlet.currentMenu);
        assertEquals(3, canvas.screenState);
    }

    /** Job 7: an interruption pauses the game, and in a menu covers it with the title screen until 0. */
    @Test
    public void interruptionsPause() throws Exception
    {
        // hideNotify alone opens the pause screen; 0 closes it.
        canvas.hideNotify();
        assertTrue(canvas.menuOpen);
        Phone.press('0');
        assertFalse(canvas.menuOpen);

        Phone.press(Phone.BACK);
        // With the in-game menu open, pauseApp sets hidden and paint draws the Paused header.
        GameMidlet.midlet.pauseApp();
        assertTrue(canvas.hidden);
        Phone.screen();
        assertEquals("Paused", canvas.headerText);
        assertEquals("Press 0", canvas.subheaderText);
        // While hidden, DOWN does not move the menu selection, which stays on item 0.
        Phone.press(Phone.DOWN);
        assertEquals(0, GameMidlet.selectedItem);
        Phone.press('0');
        assertFalse(canvas.hidden);
        // 0 uncovers the in-game menu it left, still menu 6.
        assertEquals(6, GameMidlet.currentMenu);
    }

    /** Job 16: the options screen changes values, applies them all with OK and leaves them with back. */
    @Test
    public void optionsApplyOrLeave() throws Exception
    {
        Phone.press('0');
        // cheatMode and menuIndex 0 put the options screen on the time option.
        GameCanvas.cheatMode = true;
        GameCanvas.menuIndex = 0;
        int time = GameCanvas.optionTable[0][2];
        int score = GameCanvas.optionTable[1][2];
        // UP adds 10 to the time value, and 6 moves on to the next option, the score.
        Phone.press(Phone.UP);
        assertEquals(time + 10, GameCanvas.optionTable[0][2]);
        Phone.press('6');
        assertEquals(1, GameCanvas.menuIndex);
        // Two UPs and a DOWN leave the score one step of 5000 higher.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        // OK applies every option to the game and clears cheatMode.
        Phone.press(Phone.OK);
        assertFalse(GameCanvas.cheatMode);
        assertEquals(time + 10, canvas.timers[0]);
        assertEquals(score + 5000, canvas.score);

        GameCanvas.cheatMode = true;
        // A change followed by back clears cheatMode, leaves the timer at its applied value and
        // keeps the pause open.
        Phone.press(Phone.UP);
        Phone.press(Phone.BACK);
        assertFalse(GameCanvas.cheatMode);
        assertEquals(time + 10, canvas.timers[0]);
        assertTrue(canvas.menuOpen);
    }
}
