/*
 * Tests the title screen through the shared Phone harness. Before each test the canvas is brought
 * to scene 4 with the menu strip showing. Each test then presses keys and checks fields of
 * GameCanvas and TitleScreen. title() always reads the canvas's current title screen, and open()
 * enters a menu entry by stepping right. Tests that call Phone.restart() check that a new canvas
 * gets back the settings and the help mark.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The title screen's jobs, driven through GGame in headless MicroEmulator. */
public class TitleTest {
    /**
     * Negative codes that Phone.press sends as the arrow, fire and back keys. Digit keys use the
     * canvas's keyNumXCode fields instead.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    @Before
    public void toMenu() {
        Phone.start();
        Phone.waitFor("the title", () -> Phone.canvas.scene == 4 && Phone.canvas.titleScreen != null);
        // Phase 1 waits for fire. When the title has already passed it, no press is sent, and the
        // wait below covers both cases.
        if (Phone.canvas.titleScreen.phase == 1) Phone.press(FIRE);
        // State 999 is read as the title being idle, so keys pressed after this line reach the
        // menu strip.
        Phone.waitFor("the menu strip", () -> Phone.canvas.titleScreen.subState == 3 && Phone.canvas.titleScreen.state == 999);
    }

    static TitleScreen title() {
        return Phone.canvas.titleScreen;
    }

    /** Moves right to a menu entry and opens it. */
    static void open(int entry) {
        while (title().menuIndex != entry) Phone.press(RIGHT);
        Phone.press(FIRE);
        // Opening entry e sets subState to 20 + e. For example, help is entry 2 and gives 22.
        assertEquals(20 + entry, title().subState);
    }

    @Test
    public void splashLeadsToTheTitleAndFireToTheMenu() {
        // the splash has run its 90 frames (scene 2 -> 4); @Before pressed fire on the title
        assertEquals(4, Phone.canvas.scene);
        assertEquals(3, title().phase);
        assertEquals(3, title().subState);
    }

    @Test
    public void menuMovesWithArrowsAndDigitsAndWraps() {
        int start = title().menuIndex;
        Phone.press(Phone.canvas.keyNum6Code);
        // Key 6 steps right, and key 4 and LEFT each step back. From start + 1, two steps back
        // give start - 1, which is written (start + 5) % 6 to stay non-negative.
        assertEquals((start + 1) % 6, title().menuIndex);
        Phone.press(Phone.canvas.keyNum4Code);
        Phone.press(LEFT);
        assertEquals((start + 5) % 6, title().menuIndex);
        while (title().menuIndex != 5) Phone.press(RIGHT);
        // From the last entry, 5, one more RIGHT wraps to 0.
        Phone.press(RIGHT);
        assertEquals(0, title().menuIndex);
    }

    @Test
    public void helpPagesScrollTurnAndClose() {
        open(2);
        GameCanvas c = Phone.canvas;
        assertEquals("Help 1", c.textLines[0]);
        Phone.press(DOWN);
        assertEquals(1, c.scroll);
        Phone.press(UP);
        assertEquals(0, c.scroll);
        Phone.press(LEFT);
        // LEFT on page 0 wraps to the last of the 13 pages, index 12. RIGHT from there wraps back
        // to 0.
        assertEquals(12, c.helpPage);
        assertEquals("Help 13", c.textLines[0]);
        Phone.press(RIGHT);
        assertEquals(0, c.helpPage);
        Phone.press(BACK);
        assertEquals(3, title().subState);
        assertNull(c.helpRead);
    }

    @Test
    public void readingAllThirteenHelpPagesMarksMissionZero() {
        GameCanvas c = Phone.canvas;
        // The mark is cleared so that only this run can set it.
        c.missionDone[0] = 0;
        open(2);
        for (int page = 0; page < 13; page++) {
            while (c.scroll < c.helpLengths[page] - 6) Phone.press(DOWN);
            // A scroll of helpLengths[page] - 6 counts as the page read to its end. Page 0 is
            // read, then help is closed and reopened to show that one page does not set the mark.
            // Reopening starts again on page 0, so that page is read again.
            if (page == 0) {
                Phone.press(BACK);
                assertEquals("one page is not all", 0, c.missionDone[0]);
                open(2);
                while (c.scroll < c.helpLengths[0] - 6) Phone.press(DOWN);
            }
            Phone.press(RIGHT);
        }
        Phone.press(BACK);
        assertEquals(1, c.missionDone[0]);
        // The restart builds a new canvas, so the mark can only come from storage.
        Phone.restart();
        assertEquals("kept in the record store", 1, Phone.canvas.missionDone[0]);
    }

    @Test
    public void settingsChangeSpeedAndSoundAndHoldAfterARestart() {
        GameCanvas c = Phone.canvas;
        open(3);
        int speed = c.speedOption;
        Phone.press(RIGHT);
        // The speed cycles through 4 values, so 3 goes to 0.
        assertEquals((speed + 1) % 4, c.speedOption);
        Phone.press(DOWN);
        // DOWN moves to the sound line, and FIRE there turns soundOption to 0.
        Phone.press(FIRE);
        assertEquals(0, c.soundOption);
        Phone.press(BACK);
        assertEquals(3, title().subState);

        Phone.restart();
        // A different canvas object proves the two values below were reloaded, not kept in memory.
        assertNotSame(c, Phone.canvas);
        assertEquals((speed + 1) % 4, Phone.canvas.speedOption);
        assertEquals(0, Phone.canvas.soundOption);
    }

    @Test
    public void aboutTurnsItsFivePagesAndCloses() {
        open(4);
        assertEquals("About 1-1", Phone.canvas.pageLines[0]);
        for (int i = 1; i <= 5; i++) {
            Phone.press(FIRE);
            // Fire shows pages 1 to 4, and the fifth press wraps to 0. LEFT from 0 then goes back
            // to page 4.
            assertEquals(i % 5, title().pageIndex);
        }
        Phone.press(LEFT);
        assertEquals(4, title().pageIndex);
        Phone.press(BACK);
        assertEquals(3, title().subState);
    }

    @Test
    public void continueListsTheTwoSlotsAndGoesBack() {
        open(1);
        GameCanvas c = Phone.canvas;
        // Each save uses two slots. Indices 0 and 2 hold the used marks, and -1 means empty.
        assertEquals(-1, c.saveSlots[0]);
        assertEquals(-1, c.saveSlots[2]);
        Phone.press(DOWN);
        assertEquals(1, c.cursor);
        Phone.press(UP);
        assertEquals(0, c.cursor);
        Phone.press(FIRE);
        // Scene 4 remaining means fire on an empty slot starts no game.
        assertEquals("an empty slot does not load", 4, c.scene);
        Phone.press(BACK);
        assertEquals(3, title().subState);
    }

    @Test
    public void hiddenCanvasShowsTheContinuePromptUntilFire() {
        GameCanvas c = Phone.canvas;
        // While resumed is false, only fire is acted on. RIGHT leaves menuIndex unchanged, and the
        // first fire only sets resumed.
        c.hideNotify();
        assertFalse(c.resumed);
        int index = title().menuIndex;
        c.keyPressed(RIGHT);
        assertEquals(index, title().menuIndex);
        Phone.press(FIRE);
        assertTrue(c.resumed);
        assertEquals("fire only resumes", 3, title().subState);
        Phone.press(RIGHT);
        assertEquals((index + 1) % 6, title().menuIndex);
    }
}
