import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

/** Starts the MIDlet once per test JVM in MicroEmulator and drives it with the phone's key codes. */
final class Phone
{
    /**
     * Key codes of the handset device for the soft keys and the direction pad.
     */
    static final int OK = -1, BACK = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26;

    static GameCanvas canvas;

    /** Starts the phone; returns once the loading screen is up. */
    static synchronized void power() throws Exception
    {
        // The emulator starts once per JVM; later calls reuse it.
        if (GameMidlet.canvas != null)
            return;
        final String jad = new java.io.File(Phone.class.getResource("/game.jad").toURI()).getPath();
        Thread phone = new Thread(() -> org.microemu.app.Headless.main(new String[] { "--usesystemclassloader",
            "--device", "handset/device.xml", "GameMidlet", "--propertiesjad", jad }));
        // Daemon, so the emulator does not keep the JVM alive after the tests.
        phone.setDaemon(true);
        phone.start();
        waitFor(() -> GameMidlet.canvas != null);
        canvas = GameMidlet.canvas;
    }

    /** Starts the phone, skips the splash image with a key and waits for the sound question. */
    static void boot() throws Exception
    {
        power();
        // Only while currentMenu is -1 is the splash still up.
        if (GameMidlet.currentMenu == -1)
        {
            waitFor(() -> canvas.splashImage != null);
            press('5');
            waitFor(() -> GameMidlet.currentMenu == 12);
        }
    }

    /** Boots, answers the sound question with back (sound off) or leaves a game, and opens the main menu. */
    static void mainMenu() throws Exception
    {
        boot();
        // Order matters: sound question, then leave a running game, then Main menu from the
        // in-game menu, then pop submenus.
        if (GameMidlet.currentMenu == 12)
            press(BACK);
        if (!GameMidlet.running)
            press(BACK);
        if (GameMidlet.currentMenu == 6)
            choose(73);
        while (!GameMidlet.menuStack.empty())
            press(BACK);
        waitFor(() -> GameMidlet.currentMenu == 0 && GameMidlet.running);
    }

    /** From the main menu: Play, New game when a saved game is offered, then Easy; waits for the level panel. */
    static void newGame() throws Exception
    {
        choose(80);
        if (GameMidlet.currentMenu == 15)
        {
            choose(86);
            press(OK);
        }
        choose(16);
        waitFor(() -> canvas.screenState == 8);
    }

    /** Waits for the game loop to end n more frames. */
    static void frames(int n) throws Exception
    {
        for (int i = 0; i < n; i++)
        {
            // A change in lastFrameTime marks one finished frame.
            final long frame = canvas.lastFrameTime;
            waitFor(() -> canvas.lastFrameTime != frame);
        }
    }

    /** Presses and releases a key; returns once the frame that acts on it has ended. */
    static void press(int key) throws Exception
    {
        canvas.keyPressed(key);
        // Two frames each side so the loop sees the key held before it sees the release.
        frames(2);
        canvas.keyReleased(key);
        frames(2);
    }

    /** Moves the selection to the item showing text id and runs it with 5. */
    static void choose(int textId) throws Exception
    {
        String text = GameMidlet.getText(textId);
        int item = java.util.Arrays.asList(GameMidlet.itemTexts).indexOf(text);
        // At most 12 steps, so a missing item (index -1) ends in the assertion rather than
        // stepping forever.
        for (int i = 0; i < 12 && GameMidlet.selectedItem != item; i++)
            press(GameMidlet.selectedItem < item ? DOWN : UP);
        assertTrue(text, text.equals(GameMidlet.itemTexts[GameMidlet.selectedItem]));
        press('5');
    }

    static void waitFor(BooleanSupplier condition) throws Exception
    {
        // A 15-second limit turns a hang into a failed assertion.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** What paint draws now, as 0xRRGGBB pixels of the 240x320 screen. */
    static int[] screen()
    {
        Image image = Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] &= 0xFFFFFF;
        return pixels;
    }

    /** The colour of the loaded picture, one flat colour in the placeholder art. */
    static int picture()
    {
        // Packs palette entry 0's three bytes as 0xRRGGBB.
        return (canvas.pixelColors[0] & 0xFF) << 16 | (canvas.pixelColors[1] & 0xFF) << 8 | canvas.pixelColors[2] & 0xFF;
    }

    static int count(int[] pixels, int colour)
    {
        int n = 0;
        for (int i = 0; i < pixels.length; i++)
            if (pixels[i] == colour)
                n++;
        return n;
    }
}
