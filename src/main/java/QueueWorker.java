import java.util.Vector;

/** A worker class for the GameMidlet class which runs a separate thread
 * that continuously processes the sounds waiting in the event queue.
 */
public class QueueWorker extends Thread
{
    /**
     * Vector methods are synchronized, letting enqueue() and run() touch the queue from different
     * threads.
     */
    static Vector queue;
    static boolean started = false;
    static boolean idle = false;
    static int iterations = 0;

    /**
     * Enqueue an event.
     * @param s the integer key of the sound asset
     *
     */
    public static void enqueue(int s)
    {
        // The queue is created lazily on first enqueue, so run() must tolerate a null queue until
        // then.
        if (queue == null) queue = new Vector(1, 1);
        queue.addElement(new Integer(s));
    }

    /**
     * Stops the sound at the given index, if the index is valid.
     * @param i the integer index of the sound asset in the GameMidlet sound list
     */
    public static void stopSound(int i)
    {
        if (i >= 0) GameMidlet.stopSound(i);
    }

    /** 
     *  The main loop of the worker thread; drains the queue every 100 ms.
     */
    public void run()
    {

        while (true)
        {
            try
            {
                iterations++;
                idle = false;
                started = true;

                int size = 0;

                if (queue != null)
                {
                    size = queue.size();
                }


                //SKIP if paused

                if (size > 0 && !GameMidlet.paused)
                {
                    for (int i = 0; i < size; i++)
                    {
                        // Always reads index 0 and removes it before handing it on, so items leave
                        // in FIFO order and one that throws is not retried; size is captured before
                        // the loop, so events enqueued meanwhile wait for the next pass.
                        int s = ((Integer) queue.elementAt(0)).intValue();
                        queue.removeElementAt(0);
                        GameMidlet.queueSound(s);
                        GameMidlet.findSoundIndex(s);
                    }

                }
                // While paused, queued events stay in the queue and are replayed after resume.
                if (GameMidlet.paused)
                {
                    GameMidlet.pauseSounds();
                }
                idle = true;
                sleep(100);
            } catch (Exception E)
            {
            }
        }
    }
}
