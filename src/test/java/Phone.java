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
        waitFor("the title", () -> canvas.scene == 4 && canvas.titleScreen.phase == 1);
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

    /** Waits until the condition holds and the map screen's step that made it hold has ended. */
    static void waitForStep(String what, Cond c) {
        waitFor(what, () -> c.holds() && screen().dialogState == 999);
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
                () -> canvas.scene != 4 || canvas.titleScreen.state == 999 && canvas.titleScreen.stateReady);
        sleep(30);
    }

    /** Starts the MIDlet's canvas again (GGame.restart), as after quitting, and waits for the title. */
    static void restart() {
        canvas.timer.cancel();
        game.restart();
        canvas = game.canvas;
        waitFor("the title", () -> canvas.scene == 4 && canvas.titleScreen != null);
    }

    /** From the title's first screen to the menu strip, on entry n. */
    static void menu(int n) {
        if (canvas.titleScreen.phase == 1) press(-5);
        waitFor("the menu", () -> canvas.titleScreen.subState == 3 && canvas.titleScreen.state == 999);
        while (canvas.titleScreen.menuIndex != n) press(-4);
    }

    static DialogScreen town() {
        return canvas.dialogScreen;
    }

    static BaseScreen screen() {
        return canvas.scene == 7 ? (BaseScreen) canvas.dialogScreen : canvas.stageScreen;
    }

    /** New game from the title menu, fire through the prologue, until the town map takes keys. */
    static void newGame() {
        start();
        menu(0);
        press(-5);
        waitFor("the town", () -> canvas.scene == 7 && town().screenType == 201);
        long end = System.currentTimeMillis() + 20000;
        while (town().screenType != 102 && System.currentTimeMillis() < end) {
            if (town().dialogState == 999 && town().eventId != 2002) press(-5);
            sleep(20);
        }
        waitForStep("the town map", () -> town().screenType == 102 && town().inputEnabled);
    }

    /** The player's position on the map, in pixels: x for axis 0, y for axis 1. */
    static int at(int axis) {
        return screen().actors[0].pos[axis] - screen().camera[axis];
    }

    /**
     * Holds a direction key until the player stands at (or stops short of) the given map
     * coordinate, or the map changes.
     */
    static void walk(int key, int axis, int to) {
        BaseScreen map = screen();
        int way = Integer.signum(to - at(axis));
        canvas.keyPressed(key);
        int last = -1;
        long still = System.currentTimeMillis();
        while (screen() == map && Integer.signum(to - at(axis)) == way && System.currentTimeMillis() - still < 1000) {
            if (at(axis) != last) {
                last = at(axis);
                still = System.currentTimeMillis();
            }
            sleep(5);
        }
        try {
            canvas.keyReleased(key);
        } catch (NullPointerException e) {
            // GameCanvas.changeScene drops the old screen before it sets the new scene
        }
        if (screen() == map) waitFor("the player to stop", () -> screen().actors[0].action == 1001 && screen().dialogState == 999);
    }

    /** Presses a key on a map screen once it takes keys, and waits until its queued state has run. */
    static void tap(int key) {
        waitFor("the screen to take keys", () -> screen().inputEnabled && screen().dialogState == 999 && screen().sceneOffset == 999);
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        waitFor("the screen to take key " + key, () -> screen().dialogState == 999);
        sleep(30);
    }
}
