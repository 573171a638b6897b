import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The town's story events and the ending (issue 7), from a new game in slot 0. */
public class StoryTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
    static int[] slotsBefore;
    static int unlockBefore;
    // The quest marks (setQuestFlags) as each event of the last fireThrough came: arrow * 10 + marker.
    static List<Integer> marks = new ArrayList<>();

    @BeforeClass
    public static void start() {
        Phone.start();
        slotsBefore = (int[]) c().saveSlots.clone();
        unlockBefore = c().unlock;
    }

    /** The saves and the clear count of these tests are put back as they were. */
    @AfterClass
    public static void restore() throws Exception {
        if (slotsBefore[0] == -1 && c().saveSlots[0] != -1) RecordStore.deleteRecordStore("DF2_data0");
        System.arraycopy(slotsBefore, 0, c().saveSlots, 0, slotsBefore.length);
        c().saveSlotsData();
        c().unlock = unlockBefore;
        c().saveOptions();
    }

    static GameCanvas c() {
        return Phone.canvas;
    }

    static DialogScreen town() {
        return Phone.town();
    }

    static void newGame() {
        if (c().scene != 4) Phone.restart();
        Phone.newGame();
    }

    /** Along y 125 to x, then up or down to y (the NPC rows stand at the walls). */
    static void goTo(int x, int y) {
        Phone.walk(Phone.at(1) > 125 ? UP : DOWN, 1, 125);
        Phone.walk(Phone.at(0) > x ? LEFT : RIGHT, 0, x);
        Phone.walk(Phone.at(1) > y ? UP : DOWN, 1, y);
    }

    /** Fires until the map takes keys again; the story's event ids seen off the map, in order. */
    static List<Integer> fireThrough() {
        List<Integer> seen = new ArrayList<>();
        marks.clear();
        long end = System.currentTimeMillis() + 30000;
        do {
            int e = town().eventId;
            if (town().screenType != 102 && town().charId != 134 && (e >= 21 && e <= 45 || e >= 251 && e <= 254 || e >= 2009 && e <= 2012)
                    && (seen.isEmpty() || seen.get(seen.size() - 1) != e)) {
                seen.add(e);
                marks.add(town().arrowIndex * 10 + town().markerIndex);
            }
            if (town().screenType == 150 || town().dialogState != 999) Phone.sleep(10);
            else Phone.tap(FIRE);
        } while (!(town().screenType == 102 && town().dialogState == 999) && System.currentTimeMillis() < end);
        assertTrue("keys work again", town().needsRefresh);
        return seen;
    }

    static List<Integer> talk(int x, int y) {
        goTo(x, y);
        return talk();
    }

    static List<Integer> talk() {
        Phone.tap(FIRE);
        assertEquals("the quest chat", 134, town().screenType);
        return fireThrough();
    }

    /** Fires (at most 100 times) until the condition holds. */
    static void fireUntil(String what, Phone.Cond c) {
        for (int i = 0; i < 100 && !c.holds(); i++) Phone.tap(FIRE);
        assertTrue(what, c.holds());
    }

    static List<Integer> ids(Integer... e) {
        return Arrays.asList(e);
    }

    /** Pause menu, the save entry, back to the map. */
    static void save() {
        Phone.tap(BACK);
        while (town().selector != 3) Phone.tap(DOWN);
        Phone.tap(FIRE);
        Phone.tap(BACK);
    }

    @Test
    public void questChatsAndNpc9014StartTheEventsAndTheTurnsAreKept() {
        newGame();
        assertEquals(ids(23, 24, 25), talk(37, 261));
        assertEquals(ids(26), talk(85, 261));
        assertEquals(ids(27, 28, 29, 30, 31), talk(133, 261));
        assertEquals("arrows up, left; marker 1", ids(29, -9, 29, -1, -9), marks);
        assertEquals(ids(32), talk(181, 261));
        assertEquals(ids(34), talk(229, 261));
        assertEquals(ids(35, 36), talk(277, 261));
        assertEquals(ids(41), talk(325, 261));
        assertEquals(ids(42, 43), talk(37, 25));
        goTo(85, 25);
        int x = Phone.at(0), y = Phone.at(1);
        assertEquals("37 plays effect 251 on screen 150", ids(37, 251), talk());
        assertEquals(37, c().gameState.eventId);
        assertEquals("the player stays where it was", x, Phone.at(0));
        assertEquals(y, Phone.at(1));
        assertEquals(ids(38, 252), talk(133, 25));
        assertEquals(ids(39, 40, 253), talk(181, 25));
        assertEquals("the story point", 40, c().gameState.eventId);
        assertEquals("a turn passed does not start again", ids(), talk(85, 25));
        Phone.walk(DOWN, 1, 45);
        assertTrue("the player walks after the effects", Phone.at(1) >= 45);
        c().gameState.eventFlags[20] = 1;
        goTo(325, 25);
        assertEquals("2009 turns into 2010 as it starts", ids(2010, 2011, 2012), fireThrough());
        assertEquals("the town set up again", 20000, town().eventId);
        assertEquals("2012 closes flag 20", 2, c().gameState.eventFlags[20]);
        save();
        c().loadRecord(1350, "DF2_data0");
        assertEquals("the story point in the save", 40, c().recordData[10]);
        assertEquals("flag 20 in the save", 2, c().recordData[194 + 20]);
    }

    @Test
    public void theEndingPlaysToTheTitleAndItsSecondPartAfterContinue() {
        newGame();
        goTo(229, 125);
        int y = Phone.at(1);
        save();
        int clears = c().unlock;
        goTo(229, 25);
        Phone.tap(FIRE);
        fireUntil("event 45", () -> town().eventId == 45);
        fireUntil("its end", () -> town().eventId != 45);
        assertEquals("45 ends in the ending's effect", 254, town().eventId);
        assertEquals(150, town().screenType);
        assertFalse("no keys while it plays", town().needsRefresh);
        Phone.waitFor("the end dialogue", () -> town().screenType == 151);
        assertEquals(256, town().eventId);
        fireUntil("event 274", () -> town().eventId == 274);
        assertEquals("the first credits", "Credits line 0", c().mapNames[0]);
        c().keyPressed(FIRE);
        c().keyReleased(FIRE);
        Phone.waitFor("to be continued", () -> town().pending && town().screenType == 999);
        assertEquals("the clear is counted", clears + 1, c().unlock);
        Phone.waitFor("the title menu", () -> c().scene == 4);
        Phone.menu(1);
        Phone.press(FIRE);
        Phone.press(FIRE);
        Phone.waitFor("the epilogue", () -> c().scene == 7 && town().screenType == 150 && town().eventId == 275);
        Phone.waitFor("its dialogue", () -> town().screenType == 151);
        assertEquals(276, town().eventId);
        assertEquals("the player has walked up", y - 48, Phone.at(1));
        fireUntil("event 287", () -> town().eventId == 287);
        assertEquals("the second credits", "Credits line 12", c().mapNames[0]);
        fireUntil("event 290", () -> town().eventId == 290);
        Phone.tap(FIRE);
        assertEquals("the credits", 152, town().screenType);
        assertEquals(15, c().midi.playingTrack);
        Phone.tap(106);
        assertEquals(102, town().screenType);
        assertEquals("the town's music again", 16, c().midi.playingTrack);
        assertFalse(c().charFlag);
        Phone.walk(DOWN, 1, 101);
        assertTrue("keys walk again", Phone.at(1) >= 101);
    }
}
