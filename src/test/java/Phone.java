import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs GGame in MicroEmulator's headless mode and presses its keys, for the tests. */
class Phone {
    static GGame game;
    static GameCanvas canvas;

    /** Starts the MIDlet once per JVM (each test class has its own) and waits for the title. */
    static void start() {
        if (game != null) return;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--appclassloader", "system", "GGame" });
        game = (GGame) MIDletBridge.getCurrentMIDlet();
        canvas = game.canvas;
        waitFor("the title", () -> canvas.scene == 4 && canvas.battle.phase == 1);
    }

    interface Cond { boolean holds(); }

    static void waitFor(String what, Cond c) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                if (c.holds()) return;
            } catch (RuntimeException e) {
                // a field the game is still building
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key, then waits until the title screen has taken it. */
    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        if (canvas.scene == 4) waitFor("the title to take key " + key,
                () -> canvas.battle.state == 999 && canvas.battle.stateReady);
        sleep(30);
    }
}
