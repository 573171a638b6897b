import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The town's services (issue 5): the shop panel 114, the smith and the inn, driven through GGame
 * in headless MicroEmulator on a new game, on inventories the tests set up.
 */
public class TownServicesTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7, KEY1 = 49;
    static DialogScreen d;
    static GameState g;
    static int[] slotsBefore;

    @BeforeClass
    public static void newGame() {
        Phone.start();
        GameCanvas c = Phone.canvas;
        slotsBefore = (int[]) c.saveSlots.clone();
        Phone.press(FIRE);
        Phone.waitFor("the menu strip", () -> c.titleScreen.subState == 3 && c.titleScreen.state == 999);
        while (c.titleScreen.menuIndex != 0) Phone.press(RIGHT);
        Phone.press(FIRE);
        Phone.waitFor("the town", () -> c.scene == 7 && c.dialogScreen != null && c.dialogScreen.screenType == 201);
        d = c.dialogScreen;
        g = c.gameState;
        for (int i = 0; i < 300 && d.screenType != 102; i++) key(FIRE);
        assertEquals("the prologue ends on the map", 102, d.screenType);
    }

    /** The saves of these tests leave the slots as they found them. */
    @AfterClass
    public static void restoreSlots() throws Exception {
        GameCanvas c = Phone.canvas;
        for (int s = 0; s < 2; s++) {
            if (slotsBefore[2 * s] == -1 && c.saveSlots[2 * s] != -1) RecordStore.deleteRecordStore("DF2_data" + s);
        }
        System.arraycopy(slotsBefore, 0, c.saveSlots, 0, slotsBefore.length);
        c.saveSlotsData();
    }

    @Before
    public void onTheMap() {
        for (int i = 0; i < 40 && d.screenType != 102; i++) key(BACK);
        assertEquals(102, d.screenType);
    }

    /** Presses and releases a key, then waits until the state it queued has run. */
    static void key(int k) {
        Phone.canvas.keyPressed(k);
        Phone.canvas.keyReleased(k);
        idle();
    }

    static void idle() {
        Phone.sleep(40);
        Phone.waitFor("the town to go idle", () -> d.dialogState == 999);
        Phone.sleep(60);
    }

    static int x() {
        return d.actors[0].pos[0] - d.camera[0];
    }

    static int y() {
        return d.actors[0].pos[1] - d.camera[1];
    }

    static void walk(int k, Phone.Cond there) {
        Phone.canvas.keyPressed(k);
        Phone.waitFor("the walk", there);
        Phone.canvas.keyReleased(k);
        idle();
    }

    /** Walks down or up, then right or left, to map position (tx, ty). */
    static void walkTo(int tx, int ty) {
        if (y() < ty) walk(DOWN, () -> y() >= ty);
        else if (y() > ty) walk(UP, () -> y() <= ty);
        if (x() < tx) walk(RIGHT, () -> x() >= tx);
        else if (x() > tx) walk(LEFT, () -> x() <= tx);
    }

    /** Walks next to the NPC of that type and talks to it. */
    static void talkTo(int npcType) {
        int n = 1;
        while (d.actors[n].kindId != npcType) n++;
        walkTo(d.actors[n].pos[0] - d.camera[0] + (d.actors[n].pos[0] - d.camera[0] < 200 ? 24 : -24), d.actors[n].pos[1] - d.camera[1]);
        assertEquals(n, g.targetIdx[0]);
        key(FIRE);
    }

    /** The bag: rows of {id, quantity or gem, level, worn place or -1}; money and no hotkeys. */
    static void bag(int money, int[][] rows) {
        for (int f = 0; f < 4; f++) g.storage[f].removeAllElements();
        for (int i = 0; i < 16; i++) g.items[i] = -1;
        for (int i = 0; i < 8; i++) g.equips[1][i] = -1;
        for (int s = 0; s < rows.length; s++) {
            g.storage[0].addElement(new Integer(rows[s][0]));
            g.storage[1].addElement(new Integer(rows[s][1]));
            g.storage[2].addElement(new Integer(rows[s][2]));
            g.storage[3].addElement(new Integer(-1));
            if (rows[s][3] >= 0) {
                g.items[rows[s][3]] = (short) rows[s][0];
                g.items[8 + rows[s][3]] = (short) s;
            }
        }
        g.money[0] = money;
    }

    static int field(int f, int slot) {
        return ((Integer) g.storage[f].elementAt(slot)).intValue();
    }

    /** The slot of the entry with this id and level, or -1. */
    static int find(int id, int level) {
        for (int s = 0; s < g.storage[0].size(); s++) {
            if (field(0, s) == id && field(2, s) == level) return s;
        }
        return -1;
    }

    /** The game is in the slot being played: marked used with its map, and its record holds the gold. */
    static void assertSaved() {
        GameCanvas c = Phone.canvas;
        int s = c.activeSlot;
        assertEquals(1, c.saveSlots[2 * s]);
        assertEquals(g.area * 100 + g.mapNo, c.saveSlots[2 * s + 1]);
        c.recordData = null;
        c.loadRecord(1350, "DF2_data" + s);
        assertNotNull("a saved record", c.recordData);
        assertEquals(g.money[0], c.recordData[33]);
        c.recordData = null;
    }

    /** On the smith's panel 110: the entry at index of the active list is picked. */
    static void pick(int index) {
        for (int i = 0; i < index; i++) key(RIGHT);
        key(FIRE);
    }

    /** Answers the prompt (116 or 121) yes and waits out the roll for the result panel. */
    static void yesAndRoll(int prompt, int result) {
        assertEquals("the confirm prompt", prompt, d.subScreen);
        key(FIRE);
        Phone.waitFor("the result panel", () -> d.subScreen == result && d.dialogState == 999);
    }

    @Test
    public void shopPanelOpensOnTalkAndCloses() {
        // state 101: a shop keeper (type 3) opens the stock of shop 520 on screen 114
        talkTo(3);
        assertEquals(114, d.screenType);
        assertEquals(5, d.shopLines.length);
        assertEquals("Sword 1  100", d.shopLines[0]);
        key(FIRE);
        assertEquals(102, d.screenType);
        // state 97: the smith's last entry talks; with no chat and no entries it shows the shop
        talkTo(6);
        for (int i = 0; i < 4; i++) key(DOWN);
        key(FIRE);
        assertEquals(5, d.screenType);
        assertEquals(114, d.subScreen);
        assertEquals("Potion 1  50", d.shopLines[3]);
        key(BACK);
        assertEquals(103, d.subScreen);
    }

    @Test
    public void smithEnhancesUpgradesSocketsAndCrafts() {
        bag(10000, new int[][] {
            { 200, -1, 1, 1 }, { 200, -1, -1, -1 }, { 800, -1, 1, 4 }, { 3434, 3, -1, -1 },
            { 2200, 1, 1, -1 }, { 3437, 2, 1, -1 }, { 2201, 2, 1, -1 }, { 3400, 5, -1, -1 }, { 3401, 1, -1, -1 } });
        int[] stats = (int[]) g.stats.clone();
        talkTo(6);
        assertEquals(5, d.screenType);

        // enhance the worn helm with a sure stone: cost 50 * 10 / 100, level 2, its defence follows
        key(FIRE);
        assertEquals(110, d.subScreen);
        pick(0);
        key(DOWN);
        pick(3);
        assertEquals(5, d.extraCost);
        key(KEY1);
        yesAndRoll(116, 118);
        assertEquals(2, field(2, 0));
        assertEquals(9995, g.money[0]);
        assertEquals(2, field(1, 3));
        assertEquals(stats[8] + 5, g.stats[8]);
        assertSaved();

        // the other helm, same id, not worn and at level -1: costs as level 1, the stats stay
        key(FIRE);
        assertEquals(110, d.subScreen);
        pick(1);
        assertEquals(0, d.extraCost);
        key(DOWN);
        pick(3);
        assertEquals(5, d.extraCost);
        key(KEY1);
        yesAndRoll(116, 118);
        assertEquals(2, field(2, 1));
        assertEquals(9990, g.money[0]);
        assertEquals(stats[8] + 5, g.stats[8]);

        // -7 leaves the panel for the smith's menu, whose keys still work
        key(BACK);
        assertEquals(110, d.subScreen);
        key(BACK);
        assertEquals(103, d.subScreen);
        key(DOWN);
        assertEquals(1, d.menuIndex);

        // gem upgrade: gem 1 with the sure gem stone; both are used up, a grade 2 gem comes
        key(FIRE);
        assertEquals(1, d.mode);
        pick(0);
        key(DOWN);
        pick(1);
        assertEquals(20, d.extraCost);
        key(KEY1);
        yesAndRoll(116, 118);
        assertEquals(-1, find(2200, 1));
        assertEquals(1, field(1, find(2200, 2)));
        assertEquals(1, field(1, find(3437, 1)));
        assertEquals(9970, g.money[0]);
        assertSaved();

        // socketing gem 2 into the worn boots: the gem leaves the bag, its stats join the player's
        key(BACK);
        key(BACK);
        key(DOWN);
        key(FIRE);
        assertEquals(2, d.mode);
        pick(2);
        key(DOWN);
        pick(0);
        assertEquals(5 + 6, d.extraCost);
        int[] before = (int[]) g.stats.clone();
        key(KEY1);
        yesAndRoll(116, 118);
        assertEquals(2201, field(1, 2));
        assertEquals(1, field(1, find(2201, 1)));
        for (int i = 6; i < 12; i++) assertEquals(before[i] + 10, g.stats[i]);
        assertEquals(9959, g.money[0]);
        assertSaved();

        // crafting gem 1 from two of ore 1: the ore leaves the bag, the gem joins it
        key(BACK);
        key(BACK);
        key(DOWN);
        key(FIRE);
        assertEquals(113, d.subScreen);
        assertEquals(5, d.materialCount[0]);
        key(FIRE);
        yesAndRoll(121, 123);
        assertEquals(3, field(1, find(3400, -1)));
        assertEquals(1, field(1, find(2200, 1)));
        assertSaved();
        key(FIRE);
        assertEquals(113, d.subScreen);
        assertEquals(3, d.materialCount[0]);
    }

    @Test
    public void aFailedGemUpgradeIsChargedAndUsesUpBothGems() {
        bag(100, new int[][] { { 2200, 1, 1, -1 }, { 3435, 1, 1, -1 } });
        java.util.Random random = Phone.canvas.random;
        Phone.canvas.random = new java.util.Random() {
            public int nextInt() {
                return 99;
            }
        };
        talkTo(6);
        while (d.menuIndex != 1) key(DOWN);
        key(FIRE);
        assertEquals(1, d.mode);
        pick(0);
        key(DOWN);
        pick(1);
        assertEquals(20, d.extraCost);
        key(KEY1);
        yesAndRoll(116, 118);
        Phone.canvas.random = random;
        assertEquals("both gems are used up", 0, g.storage[0].size());
        assertEquals(80, g.money[0]);
    }

    @Test
    public void innRestsForItsPriceAndBindsTheHomePoint() {
        assertEquals("the inn's price from the town's map", 30, g.innPrice);
        g.innPrice = 12;
        g.money[0] = 100;
        g.hp[0] = 1;
        g.mp[0] = 1;
        g.location = 0;
        talkTo(5);
        assertEquals(6, d.screenType);

        // rest: 5 x innPrice is paid, hp and mp are full
        key(FIRE);
        assertEquals(126, d.subScreen);
        key(FIRE);
        assertEquals(129, d.subScreen);
        assertEquals(40, g.money[0]);
        assertEquals(g.hp[1], g.hp[0]);
        assertEquals(g.mp[1], g.mp[0]);

        // not enough gold: the alert, nothing paid, nothing restored
        key(FIRE);
        assertEquals(103, d.subScreen);
        g.hp[0] = 1;
        key(FIRE);
        key(FIRE);
        assertEquals(128, d.subScreen);
        assertEquals(40, g.money[0]);
        assertEquals(1, g.hp[0]);

        // bind: the third entry makes this town the home point
        Phone.waitFor("the alert to close by itself", () -> d.subScreen == 103 && d.dialogState == 999);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertEquals(124, d.subScreen);
        key(FIRE);
        assertEquals(125, d.subScreen);
        assertEquals((g.area + 1) * 100 + g.mapNo, g.location);
    }
}
