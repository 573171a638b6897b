/*
 * Plays the town's story from a new game in slot 0. One test talks to a chain of NPCs, recording
 * which story event ids appear and which quest marks each set, and then checks the saved record.
 * Another plays the ending and the epilogue that Continue leads to. The class takes a snapshot of
 * the save slot table and the clear count before the tests and writes both back afterwards. It
 * deletes slot 0's record only when that slot was empty before. The last test checks that a
 * mirrored PNG frame still inflates.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Inflater;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The town's story events and the ending (issue 7), from a new game in slot 0. */
public class StoryTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
    /**
     * saveSlots[0] equal to -1 in this snapshot means slot 0 had no record before the tests.
     */
    static int[] slotsBefore;
    static int unlockBefore;
    // The quest marks (setQuestMarkers) as each event of the last fireThrough came: arrow * 10 + marker.
    static List<Integer> marks = new ArrayList<>();

    @BeforeClass
    public static void start() {
        Phone.start();
        slotsBefore = (int[]) c().saveSlots.clone();
        unlockBefore = c().clearCount;
    }

    /** The saves and the clear count of these tests are put back as they were. */
    @AfterClass
    public static void restore() throws Exception {
        // Slot 0's record is deleted only if these tests created it; then the old slot table and
        // clear count are written back to storage.
        if (slotsBefore[0] == -1 && c().saveSlots[0] != -1) RecordStore.deleteRecordStore("DF2_data0");
        System.arraycopy(slotsBefore, 0, c().saveSlots, 0, slotsBefore.length);
        c().saveSlotsData();
        c().clearCount = unlockBefore;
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

    /** Along y 125 to x, then up or down to y. */
    static void goTo(int x, int y) {
        // Each leg is a Phone.walk, so it stops once the player reaches or passes the coordinate,
        // or when its position has not changed for a second.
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
            // An id counts only off map screen 102 and outside chat 134, only inside the ranges 21
            // to 45, 251 to 254 or 2009 to 2012, and only when it differs from the last one added.
            // This way, an event that lasts many frames is listed once.
            if (town().screenType != 102 && town().subScreen != 134 && (e >= 21 && e <= 45 || e >= 251 && e <= 254 || e >= 2009 && e <= 2012)
                    && (seen.isEmpty() || seen.get(seen.size() - 1) != e)) {
                seen.add(e);
                // Example: arrowIndex 2 with markerIndex 9 gives 29; arrow -1 with marker 1 gives
                // -9.
                marks.add(town().arrowIndex * 10 + town().markerIndex);
            }
            // Fire is pressed only when no effect is playing on screen 150 and no step is queued,
            // that is, when dialogState is 999.
            if (town().screenType == 150 || town().dialogState != 999) Phone.sleep(10);
            else Phone.tap(FIRE);
        } while (!(town().screenType == 102 && town().dialogState == 999) && System.currentTimeMillis() < end);
        assertTrue("keys work again", town().inputEnabled);
        return seen;
    }

    /** Beside NPC id: at its x, a step below its y. */
    static void goToNpc(int id) {
        int n = 1;
        while (c().gameState.npcIds[n - 1] != id) n++;
        // npcIds starts at the first NPC while actors[0] is the player, so npcIds[n - 1] belongs
        // to actors[n]. The +1 on each axis places the player just off the NPC.
        goTo(town().actors[n].pos[0] - town().camera[0] + 1, town().actors[n].pos[1] - town().camera[1] + 1);
    }

    static List<Integer> talk(int id) {
        goToNpc(id);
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
        assertEquals(ids(23, 24, 25), talk(9031));
        assertEquals(ids(26), talk(9032));
        assertEquals(ids(27, 28, 29, 30, 31), talk(9033));
        // The marks for 9033's five events: arrow 2 with marker 9 twice, arrow 0 with marker -1,
        // and arrow -1 with marker 1 twice.
        assertEquals("arrows up, left; marker 1", ids(29, -9, 29, -1, -9), marks);
        assertEquals(ids(32), talk(9034));
        assertEquals(ids(34), talk(9035));
        assertEquals(ids(35, 36), talk(9036));
        assertEquals(ids(41), talk(9037));
        assertEquals(ids(42, 43), talk(9038));
        goToNpc(9039);
        int x = Phone.at(0), y = Phone.at(1);
        assertEquals("37 plays effect 251 on screen 150", ids(37, 251), talk());
        int[] figure = town().effectPositions;
        // After the scroll of scrollMax * 12 pixels, the effect's figure must be above the
        // screen's bottom and inside its width.
        assertTrue("the figure rises into view", town().scrollMax > 0 && figure[1] - town().scrollMax * 12 < c().screenHeight
                && figure[0] > 0 && figure[0] < c().screenWidth);
        assertEquals(37, c().gameState.eventId);
        assertEquals("the player stays where it was", x, Phone.at(0));
        assertEquals(y, Phone.at(1));
        assertEquals(ids(38, 252), talk(9040));
        assertEquals(ids(39, 40, 253), talk(9041));
        assertEquals("the story point", 40, c().gameState.eventId);
        // With the story point at 40, talking to 9039 again brings up no story event.
        assertEquals("a turn passed does not start again", ids(), talk(9039));
        y = Phone.at(1);
        Phone.walk(y > 125 ? UP : DOWN, 1, 125);
        assertNotEquals("the player walks after the effects", y, Phone.at(1));
        // With flag 20 at 1, reaching NPC 9014 starts its event without a talk() tap; fireThrough
        // then fires through 2010 to 2012.
        c().gameState.eventFlags[20] = 1;
        goToNpc(9014);
        assertEquals("2009 turns into 2010 as it starts", ids(2010, 2011, 2012), fireThrough());
        assertEquals("the town set up again", 20000, town().eventId);
        assertEquals("2012 closes flag 20", 2, c().gameState.eventFlags[20]);
        save();
        // Reads slot 0's record back into recordData. Index 10 holds the story point, and index
        // 194 + 20 holds flag 20.
        c().loadRecord(1350, "DF2_data0");
        assertEquals("the story point in the save", 40, c().recordData[10]);
        assertEquals("flag 20 in the save", 2, c().recordData[194 + 20]);
    }

    @Test
    public void theEndingPlaysToTheTitleAndItsSecondPartAfterContinue() {
        newGame();
        // saved beside NPC 9042, as near the top wall as the town lets a player stand
        goToNpc(9042);
        int y = Phone.at(1);
        save();
        int clears = c().clearCount;
        // Fire beside 9042 leads to event 45, which ends in effect 254 on screen 150 with keys
        // off; dialogue 151 then opens at event 256.
        Phone.tap(FIRE);
        fireUntil("event 45", () -> town().eventId == 45);
        fireUntil("its end", () -> town().eventId != 45);
        assertEquals("45 ends in the ending's effect", 254, town().eventId);
        assertEquals(150, town().screenType);
        assertFalse("no keys while it plays", town().inputEnabled);
        Phone.waitFor("the end dialogue", () -> town().screenType == 151);
        assertEquals(256, town().eventId);
        fireUntil("event 274", () -> town().eventId == 274);
        assertEquals("the first credits", "Credits line 0", c().textLines[0]);
        // Phone.tap would wait for inputEnabled, which the ending keeps false, so the key is
        // pressed and released directly.
        c().keyPressed(FIRE);
        c().keyReleased(FIRE);
        Phone.waitFor("to be continued", () -> town().pending && town().screenType == 999);
        // The clear count rises by one once the to-be-continued state is reached, before the title
        // returns.
        assertEquals("the clear is counted", clears + 1, c().clearCount);
        Phone.waitFor("the title menu", () -> c().scene == 4);
        // Continue on slot 0 resumes with epilogue event 275 on screen 150, then dialogue 276,
        // with the player 48 pixels above its saved y.
        Phone.menu(1);
        Phone.press(FIRE);
        Phone.press(FIRE);
        Phone.waitFor("the epilogue", () -> c().scene == 7 && town().screenType == 150 && town().eventId == 275);
        Phone.waitFor("its dialogue", () -> town().screenType == 151);
        assertEquals(276, town().eventId);
        assertEquals("the player has walked up", y - 48, Phone.at(1));
        fireUntil("event 287", () -> town().eventId == 287);
        assertEquals("the second credits", "Credits line 12", c().textLines[0]);
        fireUntil("event 290", () -> town().eventId == 290);
        Phone.tap(FIRE);
        assertEquals("the credits", 152, town().screenType);
        assertEquals(15, c().midi.playingTrack);
        // Key code 106 leaves credits screen 152 for the map, and the music goes from track 15
        // back to the town's 16.
        Phone.tap(106);
        assertEquals(102, town().screenType);
        assertEquals("the town's music again", 16, c().midi.playingTrack);
        assertFalse(c().inEpilogue);
        int x = Phone.at(0);
        Phone.walk(LEFT, 0, x - 20);
        assertTrue("keys walk again on the map", Phone.at(0) <= x - 20);
    }

    /** Effect 254's frames are mirrored (loadMonData mode 0): the zlib check must hold for any pixel byte. */
    @Test
    public void aMirroredFrameKeepsItsZlibCheck() throws Exception {
        byte[] png = c().readBytes("/img/mon/4_0.png");
        // The offset of the IDAT chunk's length field, four bytes before its type.
        int idat = new String(png, "ISO-8859-1").indexOf("IDAT") - 4;
        // Only the low two bytes of the big-endian length are used; for example, 0x01 0x2C gives
        // 300.
        int len = (png[idat + 2] & 255) << 8 | png[idat + 3] & 255;
        // A byte 8 bytes into the compressed data is overwritten with 200, so mirroring must
        // produce a matching zlib check for any pixel byte.
        png[idat + 16] = (byte) 200;
        c().initCrcTable();
        // mirrorPng runs between initCrcTable and clearCrcTable; mode 0 with true matches the
        // mirrored frames of effect 254.
        byte[] out = c().mirrorPng(png, 0, true);
        c().clearCrcTable();
        Inflater z = new Inflater();
        // The data starts after the 4-byte length and the 4-byte type. A wrong Adler-32 check
        // makes inflate throw DataFormatException, and finished() is true only when the stream
        // ends cleanly.
        z.setInput(out, idat + 8, len);
        z.inflate(new byte[len]);
        assertTrue(z.finished());
    }
}
