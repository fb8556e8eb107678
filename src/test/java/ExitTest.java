/*
 * Drives the phone from the main menu to its last item, checks that it reads Exit, presses 5
 * directly on the canvas rather than through Phone.press, and polls until the emulator holds no
 * context for the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    /** Job 17: Exit in the main menu ends the MIDlet. */
    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        Phone.mainMenu();
        assertNotNull(MIDletBridge.getMIDletContext(GameMidlet.midlet));
        while (GameMidlet.selectedItem < GameMidlet.itemTotal - 1)
            Phone.press(Phone.DOWN);
        assertEquals("Exit", GameMidlet.itemTexts[GameMidlet.selectedItem]);
        Phone.canvas.keyPressed('5');
        Phone.canvas.keyReleased('5');
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(GameMidlet.midlet) == null);
    }
}
