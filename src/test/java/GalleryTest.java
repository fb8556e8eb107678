/*
 * Opens the picture gallery from the main menu, where the menu loop stops, and steps through it. A
 * locked picture is drawn with palette colours 5 and 6, an unlocked one fills the 192x192 area
 * once its loader finishes, and back returns to the running main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GalleryTest
{
    /** Job 9: 4 and 6 step through pictures 1 to 16; locked ones show stripes, unlocked ones load. */
    @Test
    public void galleryShowsUnlockedPictures() throws Exception
    {
        Phone.mainMenu();
        GameCanvas canvas = Phone.canvas;
        Phone.choose(61);
        assertEquals(6, canvas.screenState);
        assertFalse(GameMidlet.running);
        Phone.press('4');
        assertEquals(50, canvas.selectedPicture);
        int[] screen = Phone.screen();
        assertTrue(Phone.count(screen, canvas.palette[5]) > 0 && Phone.count(screen, canvas.palette[6]) > 0);

        canvas.maxUnlockedPicture = 51;
        Phone.press(Phone.RIGHT);
        assertEquals(51, canvas.selectedPicture);
        // Counting every picture pixel is only valid after the loader thread has set progress to
        // 100.
        Phone.waitFor(() -> canvas.loader.progress == 100);
        assertEquals(192 * 192, Phone.count(Phone.screen(), Phone.picture()));
        // Sixteen presses of 6 from 51 end at 65, so the last picture holds the selection rather
        // than wrapping round.
        for (int i = 0; i < 16; i++)
            Phone.press('6');
        assertEquals(65, canvas.selectedPicture);

        Phone.press(Phone.BACK);
        assertEquals(3, canvas.screenState);
        assertTrue(GameMidlet.running);
        assertEquals(0, GameMidlet.currentMenu);
    }
}
