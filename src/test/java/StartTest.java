/*
 * Powers on and polls the canvas until it reaches state 14. While polling, it checks that loader
 * progress never goes down. It then checks that one thread runs GameCanvas.run, that a key leaves
 * the splash within 2500 ms, and that answering the sound question with Back or OK writes the
 * expected record bytes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    /** Job 1: loading bar, splash skipped by a key, the sound question answered back and OK. */
    @Test
    public void startsThroughLoadingAndSplashToTheSoundQuestion() throws Exception
    {
        Phone.power();
        GameCanvas canvas = Phone.canvas;
        int last = -1;
        boolean loading = false;
        // This busy-wait samples progress every millisecond, and only while state is 1 with a
        // loader present.
        while (canvas.screenState != 14)
        {
            if (canvas.screenState == 1 && canvas.loader != null)
            {
                loading = true;
                assertTrue(canvas.loader.progress >= last);
                last = canvas.loader.progress;
            }
            Thread.sleep(1);
        }
        assertTrue(loading);
        int loops = 0;
        // Counts GameCanvas.run frames across all live thread stacks, so a second game-loop thread
        // would make the count 2.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run"))
                    loops++;
        assertEquals(1, loops);
        assertEquals(100, canvas.loader.progress);
        Phone.waitFor(() -> canvas.splashImage != null);
        // Timing starts once the splash image is set, so the 2500 ms bound covers the key press up
        // to menu 12.
        long shown = System.currentTimeMillis();
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> GameMidlet.currentMenu == 12);
        assertTrue(System.currentTimeMillis() - shown < 2500);
        assertEquals("Enable sound?", GameMidlet.itemLines[0][0]);

        // Back declines sound, leaving status -1 and record 0 as bytes 1, 2; OK later flips these
        // to 2, 1.
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> GameMidlet.currentMenu == 0);
        assertEquals(-1, GameMidlet.getSoundStatus(0));
        assertEquals(1, GameMidlet.readRecord(0)[0]);
        assertEquals(2, GameMidlet.readRecord(0)[1]);

        // setState(2) brings the sound question back so the OK path can be tested.
        canvas.setState(2);
        Phone.waitFor(() -> GameMidlet.currentMenu == 12);
        Phone.press(Phone.OK);
        Phone.waitFor(() -> GameMidlet.currentMenu == 0);
        byte[] saved = GameMidlet.readRecord(0);
        assertEquals(2, saved[0]);
        assertEquals(1, saved[1]);
        assertNotEquals(-1, GameMidlet.getSoundStatus(0));
    }
}
