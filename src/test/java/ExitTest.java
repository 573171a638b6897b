/*
 * Starts the MIDlet, moves the title menu strip to entry 5 and fires, then waits until
 * MicroEmulator no longer reports this game as the current MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit on the title menu ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Phone.start();
        Phone.press(-5);
        Phone.waitFor("the menu", () -> Phone.canvas.titleScreen.subState == 3 && Phone.canvas.titleScreen.state == 999);
        while (Phone.canvas.titleScreen.menuIndex != 5) Phone.press(-4);
        Phone.canvas.keyPressed(-5);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.game);
    }
}
