/*
 * Exercises the menus from the main menu: moving and scrolling, clearing high scores, the sound
 * settings and the sounds they allow, the help and about pages, and the More games link. Each test
 * starts at the running main menu via Phone.mainMenu, and page() flattens what the current menu
 * shows so that texts can be matched across lines.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class MenuTest
{
    @Before
    public void home() throws Exception
    {
        Phone.mainMenu();
    }

    /**
     * Every wrapped line of every item is followed by a newline, the last one included, so a check
     * such as Medium then Score 1234 can span two lines.
     */
    static String page()
    {
        StringBuilder text = new StringBuilder();
        for (String[] lines : GameMidlet.itemLines)
            for (String line : lines)
                text.append(line).append('\n');
        return text.toString();
    }

    /** Job 2: selection skips headers, submenus open, back returns to the item, long pages scroll. */
    @Test
    public void menusMoveOpenReturnAndScroll() throws Exception
    {
        Phone.press(Phone.DOWN);
        assertEquals(1, GameMidlet.selectedItem);
        // Text 62 is the Help item, which opens menu 3 with item 1 chosen.
        Phone.choose(62);
        assertEquals(3, GameMidlet.currentMenu);
        assertEquals(1, GameMidlet.selectedItem);
        // UP from item 1 stays there because item 0 of menu 3 is a header that the selection
        // skips.
        Phone.press(Phone.UP);
        assertEquals(1, GameMidlet.selectedItem);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(8, GameMidlet.currentMenu);
        // Menu 8 is taller than the 320-pixel screen, so DOWN scrolls it up by 40 pixels and UP
        // returns it to 0.
        assertTrue(GameMidlet.contentHeight > 320);
        Phone.press(Phone.DOWN);
        assertEquals(-40, GameMidlet.scrollOffset);
        Phone.press(Phone.UP);
        assertEquals(0, GameMidlet.scrollOffset);
        // Back pops menu 8 and restores item 3, the one that opened it; a second back reaches the
        // main menu with Help selected.
        Phone.press(Phone.BACK);
        assertEquals(3, GameMidlet.currentMenu);
        assertEquals(3, GameMidlet.selectedItem);
        Phone.press(Phone.BACK);
        assertEquals(0, GameMidlet.currentMenu);
        assertEquals("Help", GameMidlet.itemTexts[GameMidlet.selectedItem]);
    }

    /** Job 10: high scores show, OK asks, back cancels, OK again clears and saves. */
    @Test
    public void highScoresClearOnlyWhenConfirmed() throws Exception
    {
        // Index 1 of bestScores is the score listed under Medium.
        Phone.canvas.bestScores[1] = 1234;
        Phone.choose(63);
        assertTrue(page().contains("Medium\nScore 1234"));
        // OK opens the confirmation menu 14, whose back leaves the score alone; OK there clears it
        // and returns to menu 7.
        Phone.press(Phone.OK);
        assertEquals(14, GameMidlet.currentMenu);
        Phone.press(Phone.BACK);
        assertEquals(7, GameMidlet.currentMenu);
        assertEquals(1234, Phone.canvas.bestScores[1]);
        Phone.press(Phone.OK);
        Phone.press(Phone.OK);
        assertEquals(7, GameMidlet.currentMenu);
        assertEquals(0, Phone.canvas.bestScores[1]);
        // Clearing writes twelve zero bytes at the start of record 1.
        assertArrayEquals(new byte[12], Arrays.copyOf(GameMidlet.readRecord(1), 12));
        assertTrue(page().contains("Medium\nScore 0"));
    }

    /** Job 11: exclusive boxes, OK saves and starts the music, back restores the saved boxes. */
    @Test
    public void soundSettingsSaveOrRestore() throws Exception
    {
        // Text 71 opens sound menu 2; after the toggles, the first three boxes must read 2, 1, 2.
        Phone.choose(71);
        assertEquals(2, GameMidlet.currentMenu);
        Phone.press('5');
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertArrayEquals(new byte[] { 2, 1, 2 }, Arrays.copyOf(GameMidlet.checkBoxes, 3));
        // OK saves all boxes as record 0 and leaves the menu music with a status other than -1.
        Phone.press(Phone.OK);
        assertEquals(0, GameMidlet.currentMenu);
        assertArrayEquals(GameMidlet.checkBoxes, GameMidlet.readRecord(0));
        assertNotEquals(-1, GameMidlet.getSoundStatus(1));

        Phone.choose(71);
        // On reopening, 5 sets box 0 to 1, and back throws that away by restoring the boxes last
        // saved.
        Phone.press('5');
        assertEquals(1, GameMidlet.checkBoxes[0]);
        Phone.press(Phone.BACK);
        assertEquals(0, GameMidlet.currentMenu);
        assertArrayEquals(new byte[] { 2, 1, 2 }, Arrays.copyOf(GameMidlet.checkBoxes, 3));
    }

    /** Job 12: the jingle is followed by menu music; the game's music comes from its group and loops. */
    @Test
    public void soundsAreRequestedAsTheSettingsAllow() throws Exception
    {
        // The boxes are set directly and all sounds stopped, so the request below starts from
        // silence.
        GameMidlet.checkBoxes = new byte[] { 2, 1, 2 };
        GameMidlet.stopAllSounds();
        GameMidlet.requestSound(0);
        Phone.waitFor(() -> GameMidlet.getSoundStatus(0) == 0);
        // playerSlots[n][2] gives the index into players of sound n's player.
        Player jingle = (Player) GameMidlet.players[GameMidlet.playerSlots[0][2]];
        // Sending endOfMedia by hand stands for the jingle finishing, after which sound 1 must
        // start.
        GameMidlet.midlet.playerUpdate(jingle, "endOfMedia", null);
        Phone.waitFor(() -> GameMidlet.getSoundStatus(1) == 0);

        // Play then Easy starts a level whose music is one of players 2 to 4; the loop below finds
        // which one plays.
        Phone.choose(80);
        Phone.choose(16);
        Phone.waitFor(() -> GameMidlet.playerStatus[2] == 0 || GameMidlet.playerStatus[3] == 0 || GameMidlet.playerStatus[4] == 0);
        int music = 2;
        while (GameMidlet.playerStatus[music] != 0)
            music++;
        // Ending that player leaves none of the three playing for a moment, and the wait shows the
        // group starts again.
        GameMidlet.midlet.playerUpdate((Player) GameMidlet.players[GameMidlet.playerSlots[music][2]], "endOfMedia", null);
        assertFalse(GameMidlet.playerStatus[2] == 0 || GameMidlet.playerStatus[3] == 0 || GameMidlet.playerStatus[4] == 0);
        Phone.waitFor(() -> GameMidlet.playerStatus[2] == 0 || GameMidlet.playerStatus[3] == 0 || GameMidlet.playerStatus[4] == 0);

        // With these boxes, a request for sound 7 leaves it at status -1.
        GameMidlet.requestSound(7);
        assertEquals(-1, GameMidlet.getSoundStatus(7));
    }

    /** Job 13: description, rules, the keys page built from texts, and the blocks page with icons. */
    @Test
    public void helpShowsItsFourPages() throws Exception
    {
        // Texts 62, 7, 27, 26 and 29 open Help and then each of its pages in turn; back returns to
        // the Help menu between them.
        Phone.choose(62);
        Phone.choose(7);
        assertTrue(page().startsWith("Uncover the hidden pictures"));
        Phone.press(Phone.BACK);
        Phone.choose(27);
        assertTrue(page().startsWith("Move the walls with 2, 4, 6 and 8"));
        Phone.press(Phone.BACK);
        Phone.choose(26);
        assertTrue(page().contains("2, Up: move the side walls up"));
        assertTrue(page().contains("Right soft key: Main menu"));
        Phone.press(Phone.BACK);
        Phone.choose(29);
        String blocks = page();
        for (int id : new int[] { 94, 95, 96, 97, 98 })
            assertTrue(blocks.contains(GameMidlet.getText(id)));
        int[] screen = Phone.screen();
        // The icon colours are counted on the drawn screen, as they are not part of the text.
        assertTrue(Phone.count(screen, 0xF0A028) > 0 && Phone.count(screen, 0x50A0F0) > 0);
    }

    /** Job 14: the about page names the year, rights holder, title and the jar's version. */
    @Test
    public void aboutShowsVersion() throws Exception
    {
        Phone.choose(64);
        // page() ends the last line with a newline too, so the expected text does as well.
        assertEquals("(c) 2007,\nThe authors\nReveal\nv.1.0.0\n", page());
    }

    /** Job 15: "More games" follows Help and hands its link to the phone, which keeps the MIDlet. */
    @Test
    public void moreGamesHandsTheLinkToThePhone() throws Exception
    {
        final Vector<String> told = new Vector<String>();
        // MicroEmulator reports the link it is handed as a message, which this listener collects.
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> told.add(text));
        int help = Arrays.asList(GameMidlet.itemTexts).indexOf("Help");
        assertEquals("More games", GameMidlet.itemTexts[help + 1]);
        Phone.choose(66);
        Phone.waitFor(() -> !told.isEmpty());
        assertTrue(told.get(0).endsWith("http://localhost/"));
        // After the link is handed over, the MIDlet is still in the main menu with screen state 3.
        assertEquals(0, GameMidlet.currentMenu);
        assertEquals(3, Phone.canvas.screenState);
    }
}
