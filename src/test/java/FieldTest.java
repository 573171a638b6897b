/*
 * Drives the field map from a fresh new game. Before each test, setup pins two options, sends the
 * canvas back to the title if it was left in field or town, picks menu entry 0, fires through the
 * town's prologue and walks right off the town map into the field. Helpers turn actor positions
 * into map coordinates, hold a direction key until a condition holds, close in on a monster and
 * fire repeatedly. All tests read the live StageScreen and GameState through c, which points at
 * the one canvas Phone keeps running for the whole JVM.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The field (scene 6, StageScreen) through GGame in headless MicroEmulator: each test starts a new
 * game, walks from the town's exit into the field /data/map/a2/m13.txt and acts there.
 */
public class FieldTest {
    /**
     * Negative key codes are passed straight to keyPressed for the arrows, fire, the left soft key
     * and back; digit keys are read from the canvas's keyNum fields instead.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, BACK = -7;
    /**
     * Drop text the test expects when an item from a drop finds no room in the bag; it is compared
     * with StageScreen.dropText by equals.
     */
    static final String FULL = "\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3";
    GameCanvas c;

    @Before
    public void newGameIntoTheField() {
        Phone.start();
        c = Phone.canvas;
        // Phone starts the MIDlet only once, so an earlier test may have changed these options;
        // they are set again here.
        c.speedOption = 2;
        c.soundOption = 1;
        // A test that ended in the field (scene 6) or in town (scene 7) leaves the canvas there,
        // so it goes back to title scene 4 first.
        if (c.scene == 6 || c.scene == 7) c.changeScene(4);
        Phone.waitFor("the title", () -> c.scene == 4 && c.titleScreen != null);
        // Phase 1 is the title's first screen, which needs one fire before the menu strip shows.
        if (c.titleScreen.phase == 1) Phone.press(FIRE);
        Phone.waitFor("the menu strip", () -> c.titleScreen.subState == 3 && c.titleScreen.state == 999);
        while (c.titleScreen.menuIndex != 0) Phone.press(RIGHT);
        Phone.press(FIRE);
        // The extra check keeps the wait going while the town still shows screen type 101.
        Phone.waitFor("the town", () -> c.scene == 7 && c.dialogScreen != null && c.dialogScreen.screenType != 101);
        DialogScreen town = c.dialogScreen;
        // At most 300 fire presses through the prologue, stopping once the town shows its map
        // screen, type 102.
        for (int i = 0; i < 300 && town.screenType != 102; i++) Phone.press(FIRE);
        Phone.waitFor("the town map", () -> town.screenType == 102 && town.dialogState == 999);
        // The town's exit lies to the right of where the prologue leaves the player, so holding
        // RIGHT ends when the canvas switches to field scene 6.
        walk(RIGHT, () -> c.scene == 6);
        Phone.waitFor("play on the field", () -> s().screenType == 102 && s().dialogState == 999);
    }

    /**
     * Read again on every call, because a map change puts a new StageScreen on the canvas; a
     * stored reference would point at the old map.
     */
    StageScreen s() {
        return c.stageScreen;
    }

    GameState g() {
        return c.gameState;
    }

    // Map position of actor i (actors keep screen positions).
    int x(int i) {
        // Example: pos[0] 130 with camera[0] 100 gives map x 30, the arrival x that the first test
        // checks.
        return s().actors[i].pos[0] - s().camera[0];
    }

    int y(int i) {
        return s().actors[i].pos[1] - s().camera[1];
    }

    /** Holds a key down until the condition holds, then lets it go. */
    void walk(int key, Phone.Cond until) {
        // The key stays down across many frames while the canvas moves the player, and it is
        // released only once the condition holds. There is a 150 ms pause after the release,
        // before the caller reads positions again.
        c.keyPressed(key);
        Phone.waitFor("a walk to end", until);
        c.keyReleased(key);
        Phone.sleep(150);
    }

    void walkX(int to) {
        // Nothing moves when the player is already on the target. Because the stop test is >= or
        // <=, the player can end past the target by up to one step.
        if (x(0) < to) walk(RIGHT, () -> x(0) >= to);
        else if (x(0) > to) walk(LEFT, () -> x(0) <= to);
    }

    void walkY(int to) {
        if (y(0) < to) walk(DOWN, () -> y(0) >= to);
        else if (y(0) > to) walk(UP, () -> y(0) <= to);
    }

    /** Walks up to monster i until it fights the player. */
    void approach(int i) {
        // The monsters move while the player walks, so each leg reads their current position. The
        // player stops 40 pixels to the monster's left, lines up on its y, then walks toward it
        // until within 28 pixels or until targetIdx[1], the engaged monster, is i.
        walkX(x(i) - 40);
        walkY(y(i));
        walk(x(0) < x(i) ? RIGHT : LEFT, () -> Math.abs(x(0) - x(i)) <= 28 || g().targetIdx[1] == i);
        Phone.waitFor("monster " + i + " to engage", () -> g().targetIdx[1] == i);
    }

    /** Attacks with fire until the condition holds. */
    void fight(Phone.Cond until) {
        // At most 60 presses 250 ms apart, about 15 seconds. The loop ends quietly if the
        // condition never holds, and the caller's next assert or wait then fails.
        for (int k = 0; k < 60 && !until.holds(); k++) {
            Phone.press(FIRE);
            Phone.sleep(250);
        }
    }

    /** Walks into the exit box (300,30 to 336,66) and opens its paid list. */
    void openTheList() {
        // y 48 and x 318 are the middles of the box's 30 to 66 and 300 to 336, so the fire press
        // lands inside it; screen type 8 is the paid list.
        walkY(48);
        walkX(318);
        Phone.press(FIRE);
        Phone.waitForStep("the paid list", () -> s().screenType == 8);
    }

    @Test
    public void theTownExitLoadsTheFieldWithItsMonstersAndMusic() {
        assertEquals(13, g().mapNo);
        // Five actors are loaded, with the player at index 0. The player arrives at map x 30, y
        // 130.
        assertEquals(5, s().actors.length);
        assertEquals("arrival of the town's warp", 30, x(0));
        assertEquals(130, y(0));
        // Actor 1's stats[3], the value that damage lowers in later tests, starts at 150 from the
        // field's data.
        assertEquals(150, s().actors[1].stats[3]);
        assertEquals(1, g().typeIds[0]);
        assertEquals(32, g().monsterData[0][8]);
        assertNotNull(s().actorImages[0]);
        assertNotNull(s().numberImages[20]);
        assertEquals("the field's track", 22, c.midi.playingTrack);
    }

    @Test
    public void digitKeysWalkAsTheArrowsDoAndWallsStop() {
        // keyNum6Code moves the player right like RIGHT, and keyNum2Code moves it up like UP;
        // facing 2 and 3 are read after each walk.
        int x = x(0);
        walk(c.keyNum6Code, () -> x(0) >= x + 20);
        assertEquals(2, s().actors[0].facing);
        int y = y(0);
        walk(c.keyNum2Code, () -> y(0) <= y - 20);
        assertEquals(3, s().actors[0].facing);
        // Holding UP for 2.5 s runs the player into the top wall, and its y must settle between 24
        // and 31.
        c.keyPressed(UP);
        Phone.sleep(2500);
        c.keyReleased(UP);
        assertTrue("the top wall stops the walk", y(0) >= 24 && y(0) < 32);
    }

    @Test
    public void monstersWanderThenChaseAndHitThePlayer() {
        // The start positions of both monsters are taken first, so the wait proves that one moved
        // on its own before the player came near.
        int x1 = x(1), y1 = y(1), x2 = x(2), y2 = y(2);
        Phone.waitFor("a monster to wander", () -> x(1) != x1 || y(1) != y1 || x(2) != x2 || y(2) != y2);
        int hp = g().hp[0];
        approach(1);
        Phone.waitFor("a blow", () -> g().hp[0] < hp);
        // The monster's attack of 200 minus defence stats[2] and its bonus stats[8]; for example,
        // defence 10 with bonus 5 gives 185.
        int blow = 200 - g().stats[2] - g().stats[8];
        assertEquals("attack 200 against the defence and its bonus", blow, hp - g().hp[0]);
        // The player's actor stores the same blow in popupDamage[0].
        assertEquals(blow, s().actors[0].popupDamage[0]);
    }

    @Test
    public void fireHitsTheMonsterInFrontUntilItDies() {
        approach(2);
        // Firing stops after the first hit that takes actor 2 under 400, so popupDamage[0] still
        // holds that single hit.
        fight(() -> s().actors[2].stats[3] < 400);
        // The player's attack stats[0] plus bonus stats[6], minus the monster's defence of 30.
        assertEquals("attack and its bonus against defence 30", g().stats[0] + g().stats[6] - 30, s().actors[2].popupDamage[0]);
        // lifeState 0 is alive. This monster goes straight to state 3, while the one in the drop
        // test stops at state 2, where its drop waits.
        fight(() -> s().actors[2].lifeState != 0);
        Phone.waitFor("the monster to go without a drop", () -> s().actors[2].lifeState == 3);
        assertEquals(-1, g().targetIdx[1]);
    }

    @Test
    public void aFallenPlayerSeesTheDefeatAlertAndRevivesAtHome() {
        // With 1 HP, the first blow is fatal; screen type 138 is the defeat alert.
        g().hp[0] = 1;
        approach(1);
        Phone.waitForStep("the defeat alert", () -> s().screenType == 138);
        assertEquals(0, g().hp[0]);
        Phone.press(FIRE);
        Phone.waitFor("home", () -> c.scene == 7 && c.dialogScreen.screenType == 102);
        // Revival lands in town map 14 with 10 HP and sets defeatFlag to 1.
        assertEquals(10, g().hp[0]);
        assertEquals(14, g().mapNo);
        assertEquals(1, g().defeatFlag);
    }

    @Test
    public void skillKeysSpendManaAndWarnWhenItIsShort() {
        // Skill ids 1 and 2 go into equip slots 0 and 3. The test expects key 1 to use slot 0 at
        // 12 mana and key 9 to use slot 3 at 14 mana, 26 in all.
        g().equips[0][0] = 1;
        g().equips[0][3] = 2;
        int mp = g().mp[0];
        Phone.press(c.keyNum1Code);
        Phone.waitForStep("skill 1's 12 mana", () -> g().mp[0] == mp - 12);
        Phone.press(c.keyNum9Code);
        Phone.waitForStep("skill 2's 14 mana by key 9", () -> g().mp[0] == mp - 26);
        // 5 mana is below skill 1's 12, so the key press only starts the warning, seen as
        // warningTimer dropping under 20, and mana stays at 5.
        g().mp[0] = 5;
        Phone.press(c.keyNum1Code);
        Phone.waitFor("the warning", () -> s().warningTimer < 20);
        assertEquals(5, g().mp[0]);
    }

    @Test
    public void aDropGivesItsGoldThenItsItemIntoTheBag() {
        approach(1);
        fight(() -> s().actors[1].lifeState != 0);
        Phone.waitFor("the drop", () -> s().actors[1].lifeState == 2);
        walkX(x(1));
        walkY(y(1));
        Phone.waitFor("the drop in reach", () -> g().dropInReach == 1 && g().targetIdx[0] == -1 && g().targetIdx[1] == -1);
        // 99990 gold plus the drop's 50 gives 100040. missionDone[5] is cleared first, so its
        // return to 1 shows that the pickup set it.
        g().money[0] = 99990;
        c.missionDone[5] = 0;
        Phone.press(FIRE);
        Phone.waitForStep("the gold", () -> g().money[0] == 100040);
        assertEquals(1, c.missionDone[5]);

        // The four columns stay the same length: id, quantity, level and gem grade, all Integer.
        Vector[] bag = g().storage;
        // The row of item 3200, the potion the drop gives, which a new game already holds.
        int potion = bag[0].indexOf(new Integer(3200));
        int rows = bag[0].size();
        // The potion stack is set to 99 and filler rows of id 200 fill the bag to bagPages * 7
        // rows, 63 here. The test expects the pickup to be refused in this state.
        bag[1].setElementAt(new Integer(99), potion);
        while (bag[0].size() < g().bagPages * 7) {
            bag[0].addElement(new Integer(200));
            bag[1].addElement(new Integer(-1));
            bag[2].addElement(new Integer(1));
            bag[3].addElement(new Integer(-1));
        }
        Phone.press(FIRE);
        Phone.waitForStep("the full bag", () -> FULL.equals(s().dropText));
        assertEquals(63, bag[0].size());
        assertEquals("the item stays", 2, s().actors[1].lifeState);

        // Cutting all four columns back to the saved row count and setting the potion to 10 lets
        // the next pickup add one, giving 11.
        for (int f = 0; f < 4; f++) bag[f].setSize(rows);
        bag[1].setElementAt(new Integer(10), potion);
        Phone.press(FIRE);
        Phone.waitForStep("the potion", () -> ((Integer) bag[1].elementAt(potion)).intValue() == 11);
        assertEquals("Potion 1", s().dropText);
        // The item bar's label keeps a trailing space after the name.
        assertEquals("Potion 1 ", s().itemBarLabel);
        assertEquals(11, s().itemBarCounts[0]);
        // Once the item is taken, the drop's actor goes from state 2 to 3.
        Phone.waitFor("the drop used up", () -> s().actors[1].lifeState == 3);
    }

    @Test
    public void theWalkInExitLeadsBackToTheTown() {
        // This exit needs no key press: holding LEFT from the arrival point crosses it, and the
        // town places the player at its warp 0, x 340.
        walk(LEFT, () -> c.scene == 7);
        Phone.waitFor("the town", () -> c.dialogScreen.screenType == 102 && c.dialogScreen.dialogState == 999);
        DialogScreen d = c.dialogScreen;
        assertEquals(14, g().mapNo);
        assertEquals("arrival of the field's warp 0", 340, d.actors[0].pos[0] - d.camera[0]);
    }

    @Test
    public void thePaidListChargesAndLeadsToTheChosenMap() {
        g().money[0] = 10;
        openTheList();
        // slotCount reads 1 while two costs are listed; one DOWN moves slotIndex to 1, the 50-gold
        // entry.
        assertEquals(1, s().slotCount);
        assertEquals(100, s().stageCost[0]);
        assertEquals(50, s().stageCost[1]);
        assertEquals("Map 1-17", c.textLines[0]);
        Phone.press(DOWN);
        assertEquals(1, s().slotIndex);
        Phone.press(FIRE);
        // Screen type 139 is the too-little-gold alert. It closes by itself back to the map
        // without taking any gold, since 50 is more than 10.
        Phone.waitFor("too little gold", () -> s().screenType == 139);
        Phone.waitFor("the alert to close", () -> s().screenType == 102 && s().dialogState == 999);
        assertEquals(10, g().money[0]);

        g().money[0] = 500;
        // The player is still in the exit box, so fire reopens the list with the cursor back at 0;
        // one DOWN picks the 50-gold entry again.
        Phone.press(FIRE);
        Phone.waitForStep("the paid list", () -> s().screenType == 8);
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitForStep("the confirmation", () -> s().screenType == 157);
        Phone.press(FIRE);
        Phone.waitFor("the town", () -> c.scene == 7 && c.dialogScreen.screenType == 102);
        // 500 minus 50 leaves 450; entry 1 leads to town map 14 at warp 2, x 200.
        assertEquals(450, g().money[0]);
        assertEquals(14, g().mapNo);
        DialogScreen d = c.dialogScreen;
        assertEquals("arrival of warp 2", 200, d.actors[0].pos[0] - d.camera[0]);
    }

    @Test
    public void theAreaTriggerStopsThePlayerAndRunsItsCodeOnce() {
        // A walk down from x 50 runs into the area trigger, which stops the player with action
        // 1001 and opens screen 8. areaActive is already false at that point, so crossing the area
        // again later leaves the screen at 102.
        walkX(50);
        walk(DOWN, () -> s().screenType == 8);
        assertEquals(1001, s().actors[0].action);
        assertFalse(s().areaActive);
        Phone.press(BACK);
        Phone.waitFor("the map", () -> s().screenType == 102 && s().dialogState == 999);
        walk(UP, () -> y(0) <= 196);
        walk(DOWN, () -> y(0) >= 228);
        assertEquals("spent", 102, s().screenType);
    }

    @Test
    public void fieldNpcsTalkAndListTheirEntries() {
        walkY(60);
        // At y 60, a walk right reaches NPC actor 3 first and actor 4 further on; targetIdx[0]
        // holds the actor in reach.
        walk(RIGHT, () -> g().targetIdx[0] == 3);
        Phone.press(FIRE);
        Phone.waitForStep("the quest chat", () -> s().screenType == 134);
        assertEquals("Nice", c.wrappedLines[0]);
        // At most five fires page through the chat, stopping as soon as the screen leaves 134.
        for (int i = 0; i < 5 && s().screenType == 134; i++) Phone.press(FIRE);
        Phone.waitForStep("the map", () -> s().screenType == 102);

        walk(RIGHT, () -> g().targetIdx[0] == 4);
        Phone.press(FIRE);
        Phone.waitForStep("the entry list", () -> s().screenType == 161);
        assertEquals("Training", c.entryTitles[0]);
        Phone.press(FIRE);
        Phone.waitForStep("the entry", () -> s().screenType == 162);
        int str = g().stats[0];
        // On entry screen 162, key 1 takes the Training entry: stats[0] rises by one and reward
        // panel 9 opens. BACK then steps back first to list 161 and then to the map.
        Phone.press(c.keyNum1Code);
        Phone.waitForStep("the reward panel", () -> s().screenType == 9);
        assertEquals(str + 1, g().stats[0]);
        Phone.press(FIRE);
        Phone.waitForStep("the entry under the panel", () -> s().screenType == 162);
        Phone.press(BACK);
        Phone.waitForStep("the list again", () -> s().screenType == 161);
        Phone.press(BACK);
        Phone.waitFor("the map", () -> s().screenType == 102);
    }

    @Test
    public void map217HasItsBossChatAndEventsThenGoesHome() {
        int money = g().money[0];
        openTheList();
        // Fire with the cursor still on entry 0 picks the 100-gold entry, which leads to field map
        // 17 of area 1 instead of the town.
        Phone.press(FIRE);
        Phone.waitForStep("the confirmation", () -> s().screenType == 157);
        StageScreen field = s();
        Phone.press(FIRE);
        // Both maps are scene 6, so s() != field is what shows that a new StageScreen has replaced
        // the old one.
        Phone.waitFor("map 217", () -> c.scene == 6 && s() != field && s().screenType == 102 && s().dialogState == 999);
        assertEquals(1, g().area);
        assertEquals(17, g().mapNo);
        assertEquals(money - 100, g().money[0]);

        // Walking right starts event 50 on screen 201. Fires move the chain to 51 and then 2022,
        // which goes on by itself to 58; one more fire gives 68, and the last fire takes the game
        // home to scene 7 with eventFinished set.
        walk(RIGHT, () -> s().screenType == 201);
        assertEquals(50, s().eventId);
        assertEquals("Boss 0", c.wrappedLines[0]);
        Phone.press(FIRE);
        Phone.waitForStep("event 51", () -> s().eventId == 51);
        assertEquals("Boss 1", c.wrappedLines[0]);
        Phone.press(FIRE);
        Phone.waitFor("event 2022", () -> s().eventId == 2022);
        Phone.waitForStep("event 58 by state 147", () -> s().eventId == 58);
        assertEquals("Boss 7", c.wrappedLines[0]);
        Phone.press(FIRE);
        Phone.waitForStep("event 68", () -> s().eventId == 68);
        Phone.press(FIRE);
        Phone.waitFor("home", () -> c.scene == 7);
        assertTrue(c.eventFinished);
    }

    @Test
    public void theLeftSoftKeyLeavesForTheTitleMenu() {
        // The left soft key leaves the field for the title scene and clears the canvas's
        // StageScreen reference.
        Phone.press(SOFT_LEFT);
        Phone.waitFor("the title menu", () -> c.scene == 4 && c.titleScreen != null);
        assertNull(c.stageScreen);
    }
}
