/*
 * Runs the game loop on a Nokia full-screen canvas: a background thread calls GameUtil.tick,
 * repaints synchronously, then sleeps out the rest of the frame, switching between 12 and 24
 * frames per second from a smoothed frame duration. The loop keeps going only while its thread
 * equals gameThread, so startThread begins it and stopThread ends it. Hiding the canvas pauses the
 * loop and showing it resumes. Key events fold into the static keyState bitmask.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

final class GameCanvas extends FullCanvas
    implements Runnable
{

        public GameCanvas()
        {
            setFullScreenMode(true);
        DeviceControl.setLights(0, 100);
    }


    public final synchronized void startThread()
    {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final synchronized void stopThread()
    {
        // Nulling the field makes the loop's thread check fail, and notify wakes a pause wait or a
        // frame sleep so the loop exits promptly.
        gameThread = null;
        notify();
    }

    public static synchronized void pauseGame()
    {
        paused = true;
        GameUtil.onPause();
        // Drops held keys so none reads as pressed after the pause.
        keyState = 0;
        GameUtil.setPaused(true);
    }

    public final synchronized void resumeGame()
    {
        paused = false;
        notify();
        GameUtil.onResume();
    }

    public final synchronized void paint(Graphics graphics)
    {
        GameUtil.render(graphics);
    }

    public static final int getFrameDelay()
    {
        return frameDelay;
    }

            public final void run()
        {
        Thread thread = Thread.currentThread();
            long lastFrameWallTime = System.currentTimeMillis();

        while (thread == gameThread)
        {
                synchronized (this)
                {
                    while (paused && thread == gameThread)
                    {
                        try
                        {
                            wait();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }

                // Reached only when stopped while paused; the loop test then exits.
                if (paused)
                    continue;

                long frameStartWallTime = System.currentTimeMillis();
                frameTime = (int) (frameStartWallTime - lastFrameWallTime);
                lastFrameWallTime = frameStartWallTime;

                synchronized (this)
                {
                    // Holds the canvas lock that keyPressed and resumeGame also take, so they
                    // never interleave with a tick.
                    GameUtil.tick();
                }

                if (thread != gameThread)
                    break;

                repaint();
                // Blocks until paint has run, so frameDurationMs covers both the update and the
                // drawing.
                serviceRepaints();

                long frameDurationMs = System.currentTimeMillis() - frameStartWallTime;
                // Moving average in 16.16 fixed point with weight 1/framesPerSecond: at 12 fps, a
                // 40 ms average and a 52 ms frame give 41 ms.
                smoothedFrameTime = (int) (smoothedFrameTime + ((frameDurationMs << 16) - smoothedFrameTime) / framesPerSecond);

                // Between 41 and 62 ms the current rate stays, so it does not flip every frame; 12
                // fps gives an 83 ms delay and 24 fps gives 41 ms.
                if ((smoothedFrameTime >> 16) > 62)
                {
                    framesPerSecond = 12;
                    frameDelay = 1000 / framesPerSecond;
                }
                else
                {
                    if ((smoothedFrameTime >> 16) < 41)
                    {
                        framesPerSecond = 24;
                        frameDelay = 1000 / framesPerSecond;
                    }
                }

                long sleepMs = frameDelay - frameDurationMs;
                if (sleepMs > 0)
                {
                    try
                    {
                        synchronized (this)
                        {
                            // Waiting on the monitor lets stopThread or resumeGame cut the sleep
                            // short; an 83 ms delay after a 30 ms frame waits 53 ms.
                            wait(sleepMs);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
                else
                {
                    Thread.yield();
                }
            }
        }

    /**
     * Bits are up 1, down 2, left 4, right 8 and fire 16; any other action gives 0, which leaves
     * keyState unchanged on press or release.
     */
    public static final int keyToBit(int keyCode)
    {
        int action = GameUtil.canvas.getGameAction(keyCode);
        if(action == UP)
            return 1;
        if(action == DOWN)
            return 2;
        if(action == RIGHT)
            return 8;
        if(action == LEFT)
            return 4;
        if(action == FIRE)
            return 16;
        else
            return 0;
    }

    public final synchronized void keyPressed(int keyCode)
    {
        // These two codes reach only onSoftKey and set no keyState bit.
        if(keyCode == -6)
        {
            GameUtil.onSoftKey(0);
            return;
        }
        if(keyCode == -7)
        {
            GameUtil.onSoftKey(1);
            return;
        } else
        {
            keyState |= keyToBit(keyCode);
            GameUtil.onKeyPressed(keyCode);
            return;
        }
    }

    public final void keyReleased(int keyCode)
    {
        keyState &= ~keyToBit(keyCode);
    }

    public final synchronized void hideNotify()
    {
        pauseGame();
    }

    public final synchronized void showNotify()
    {
            resumeGame();
    }

        public static int framesPerSecond = 12;
        private static int frameDelay = 1000 / framesPerSecond;

        private static boolean sceneReady = false;
        public static int keyState;

        private static int frameTime;
        private static int smoothedFrameTime;
        private static volatile Thread gameThread;

        private static volatile boolean paused;
}
