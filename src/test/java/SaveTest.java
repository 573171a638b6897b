/*
 * Exercises saving and loading through the title's Continue panel and the pause menu, and also
 * covers the pause menu's status and option pages, the world map, the town portal and the soft-key
 * exit. Most tests restart the canvas and start a new game in a chosen slot. They then act in town
 * or field, save through the pause menu, and restart again so the title loads what was written.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Saving and loading a game, the pause menu, the world map and menu, the town's stage select. */
public class SaveTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    static GameCanvas c() {
        return Phone.canvas;
    }

    /** A new game into the slot the Continue panel's cursor is on. */
    static void newGameInSlot(int slot) {
        // Phone.start does nothing once a MIDlet runs, so the canvas is restarted first. On the
        // Continue panel, DOWN moves the cursor and BACK leaves it where it is for the new game.
        if (Phone.game != null) Phone.restart();
        Phone.start();
        Phone.menu(1);
        Phone.press(FIRE);
        while (c().cursor != slot) Phone.press(DOWN);
        Phone.press(BACK);
        Phone.newGame();
    }

    /** Pause menu, the save entry, and back to the map. */
    static void save() {
        Phone.tap(BACK);
        assertTrue(c().paused);
        while (Phone.screen().selector != 3) Phone.tap(DOWN);
        Phone.tap(FIRE);
        Phone.tap(BACK);
        assertFalse(c().paused);
    }

    @Test
    public void theGameSavedFromThePauseMenuContinuesWhereItWas() {
        newGameInSlot(0);
        Phone.walk(LEFT, 0, 180);
        int x = Phone.at(0);
        save();
        // Two values of the slot table are checked straight after the save. After a restart, the
        // Continue label reads Map 2-14.
        assertEquals(214, c().saveSlots[1]);
        assertEquals(30, c().saveSlots[4]);
        Phone.restart();
        Phone.menu(1);
        Phone.press(FIRE);
        assertEquals("Map 2-14", c().textLines[0]);
        Phone.press(FIRE);
        Phone.waitFor("the saved town", () -> c().scene == 7 && Phone.town().screenType == 102);
        // The x from before the save comes back, along with y 125 and facing 0.
        assertEquals(x, Phone.at(0));
        assertEquals(125, Phone.at(1));
        assertEquals(0, Phone.town().actors[0].facing);
    }

    static int seconds(int slot) {
        // Hours, minutes and seconds become seconds; for example, 0, 1, 5 gives 65.
        int[] t = c().playTimeMatrix[slot];
        return t[0] * 3600 + t[1] * 60 + t[2];
    }

    @Test
    public void playTimeAddsEachStretchOnce() {
        newGameInSlot(0);
        save();
        int first = seconds(0);
        assertTrue(first >= 1);
        // A 2.1 s gap between saves must add 2 or 3 seconds, so the stretch before the first save
        // is not counted a second time.
        Phone.sleep(2100);
        save();
        int added = seconds(0) - first;
        assertTrue("added " + added, added >= 2 && added <= 3);
    }

    @Test
    public void aGameSavedInTheFieldContinuesThere() {
        newGameInSlot(0);
        // Down to y 130, then right to x 384, leaves the town by its exit into field map 13.
        Phone.walk(DOWN, 1, 130);
        Phone.walk(RIGHT, 0, 384);
        Phone.waitForStep("the field", () -> c().scene == 6 && Phone.screen().screenType == 102);
        Phone.walk(DOWN, 1, 160);
        int y = Phone.at(1);
        save();
        Phone.restart();
        Phone.menu(1);
        Phone.press(FIRE);
        assertEquals("Map 2-13", c().textLines[0]);
        Phone.press(FIRE);
        Phone.waitFor("the saved field", () -> c().scene == 6 && Phone.screen().screenType == 102);
        assertEquals(y, Phone.at(1));
    }

    @Test
    public void eachSlotLoadsItsOwnInventory() {
        newGameInSlot(0);
        save();
        newGameInSlot(1);
        // Slot 1 gets one extra potion row, 7 in all. The restart reads both slots, and the bag
        // must end with slot 1's rows only, not rows piled up from both.
        c().gameState.storage[0].addElement(new Integer(3200));
        // Columns 1 to 3 get -1 so all four columns stay the same length.
        for (int i = 1; i < 4; i++) c().gameState.storage[i].addElement(new Integer(-1));
        save();
        Phone.restart();
        assertEquals("after loading both slots, the last one's rows only", 7, c().gameState.storage[0].size());
    }

    @Test
    public void thePauseMenuShowsStatusAndOptionsAndResumes() {
        newGameInSlot(0);
        Phone.tap(BACK);
        // menuState 1000 is the pause list. Entry 1 opens page 13 and entry 2 opens option page
        // 15, where RIGHT steps speedOption through four values, from 3 back to 0.
        assertEquals(1000, Phone.town().menuState);
        Phone.tap(DOWN);
        Phone.tap(FIRE);
        assertEquals(13, Phone.town().menuState);
        Phone.tap(FIRE);
        assertEquals(1000, Phone.town().menuState);
        Phone.tap(DOWN);
        Phone.tap(FIRE);
        assertEquals(15, Phone.town().menuState);
        int speed = c().speedOption;
        Phone.tap(RIGHT);
        assertEquals((speed + 1) % 4, c().speedOption);
        Phone.tap(BACK);
        assertEquals(1000, Phone.town().menuState);
        // Two UP presses bring the selector back to entry 0, which resumes play.
        Phone.tap(UP);
        Phone.tap(UP);
        Phone.tap(FIRE);
        assertFalse(c().paused);
        Phone.walk(RIGHT, 0, 221);
        assertTrue("keys walk again", Phone.at(0) >= 221);
    }

    @Test
    public void theWorldMapMovesItsCursorAndTheMenuCloses() {
        newGameInSlot(0);
        // Key code 117 opens world map screen 140 on area 14, and LEFT moves to area 13. The
        // second 117 sets mapState 1, the third returns to the map, and key 0 opens screen 141.
        Phone.tap(117);
        assertEquals(140, Phone.town().screenType);
        assertEquals(14, Phone.town().areaIndex);
        Phone.tap(LEFT);
        assertEquals(13, Phone.town().areaIndex);
        assertEquals("Map 2-13", c().textLines[0]);
        Phone.tap(117);
        assertEquals(1, Phone.town().mapState);
        Phone.tap(117);
        assertEquals(102, Phone.town().screenType);
        Phone.tap(c().keyNum0Code);
        assertEquals(141, Phone.town().screenType);
        Phone.tap(BACK);
        assertEquals(102, Phone.town().screenType);
    }

    @Test
    public void thePortalSellsATripToTheField() {
        newGameInSlot(0);
        // x 42 on the town's left is the portal. With 50 gold, fire opens list 8 and the first
        // entry is refused with alert 139. With 500 gold, the trip costs 100, leaving 400, and
        // lands on field map 13.
        Phone.walk(LEFT, 0, 42);
        c().gameState.money[0] = 50;
        Phone.tap(FIRE);
        assertEquals(8, Phone.town().screenType);
        Phone.tap(FIRE);
        assertEquals("not enough gold", 139, Phone.town().screenType);
        Phone.tap(FIRE);
        assertEquals(102, Phone.town().screenType);
        c().gameState.money[0] = 500;
        Phone.tap(FIRE);
        Phone.tap(FIRE);
        assertEquals(157, Phone.town().screenType);
        Phone.tap(FIRE);
        assertEquals(400, c().gameState.money[0]);
        Phone.waitFor("the field", () -> c().scene == 6 && Phone.screen().screenType == 102);
        assertEquals(13, c().gameState.mapNo);
    }

    @Test
    public void theLeftSoftKeyLeavesTheMapForTheTitleMenu() {
        newGameInSlot(0);
        // The left soft key sends the town to the title's menu strip, subState 3.
        c().keyPressed(-6);
        Phone.waitFor("the title menu", () -> c().scene == 4 && c().titleScreen.subState == 3);
    }
}
