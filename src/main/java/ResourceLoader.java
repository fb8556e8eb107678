/**
 * Loads the resources of one screen state on its own thread, so the loop keeps drawing the
 * progress that GameCanvas.loadResources reports through progress.
 */
public class ResourceLoader implements Runnable
{
    GameCanvas      canvas;
    int             state;
    int             progress = 0;

    public ResourceLoader(GameCanvas canvas, int state)
    {
        this.canvas = canvas;
        this.state = state;
    }

    public void run()
    {
        // progress becomes 100 only after loadResources returns, so 100 means the whole state has
        // loaded.
        canvas.loadResources(state);
        progress = 100;
    }
}
