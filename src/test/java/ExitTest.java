import org.junit.Test;

import static org.junit.Assert.*;

// Runs in a JVM of its own: leaving the game ends the MIDlet
public class ExitTest
{

    @Test
    public void rightSoftKeyInTheMenuLeavesTheGame() throws Exception
    {
        GameTest.startGame();
        GameMIDlet midlet = (GameMIDlet)GameUtil.midlet;
        // Leaving calls notifyDestroyed, after which MicroEmulator no longer reports this MIDlet
        // as current.
        assertSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
        GameTest.press(GameTest.RIGHT_SOFT);
        assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
