/*
 * Ties the MIDlet lifecycle to the game. The first start wires the canvas and MIDlet into
 * GameUtil, loads the records, shows the canvas and starts its thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{

    public void startApp()
    {
        if(canvas == null)
        {
            canvas = new GameCanvas();
            GameUtil.canvas = canvas;
            GameUtil.midlet = this;
            GameUtil.loadRecords();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        }
    }

    public void pauseApp()
    {
        GameCanvas.pauseGame();
    }

    public void destroyApp(boolean unconditional)
    {
        canvas.stopThread();
    }

    private GameCanvas canvas;
}
