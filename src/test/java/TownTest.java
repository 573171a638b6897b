/*
 * Tests a new game in the town, scene 7, through the Phone harness. A game is started only when
 * Phone.game is null, so later tests reuse the running town. Each test therefore ends by walking
 * back to map point (200, 125). Positions come from Phone.at with axis 0 for x and 1 for y.
 * Phone.walk takes a key, an axis and a target on that axis. Screen results are read from the
 * DialogScreen that Phone.town() returns.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** A new game and the town (scene 7): the prologue, walking, NPCs, the exit, hiding. */
public class TownTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    @Before
    public void start() {
        // A test starts wherever the previous one left the player, which is why each test ends
        // with goTo.
        if (Phone.game == null) Phone.newGame();
    }

    static DialogScreen town() {
        return Phone.town();
    }

    /** Walks from wherever the player is to a map point, x first. */
    static void goTo(int x, int y) {
        // The walk first goes to row 125, where the prologue leaves the player, then along x, then
        // to y. Each leg is a straight line along one axis.
        Phone.walk(Phone.at(1) > y ? UP : DOWN, 1, 125);
        Phone.walk(Phone.at(0) > x ? LEFT : RIGHT, 0, x);
        Phone.walk(Phone.at(1) > y ? UP : DOWN, 1, y);
    }

    @Test
    public void newGamePlaysThePrologueAndEndsOnTheMapWithKeys() {
        assertEquals(7, Phone.canvas.scene);
        // The prologue ends with eventStep 1 and the player at (205, 125).
        assertEquals(1, Phone.canvas.gameState.eventStep);
        assertEquals(205, Phone.at(0));
        assertEquals(125, Phone.at(1));
        Phone.walk(RIGHT, 0, 213);
        assertTrue(Phone.at(0) >= 213);
    }

    @Test
    public void walkingScrollsTheCameraAndWallsStopIt() {
        goTo(200, 125);
        int camera = town().camera[0];
        // Key 4 walks left, like LEFT. Camera x is expected to grow on this walk.
        Phone.walk(Phone.canvas.keyNum4Code, 0, 150);
        assertTrue(Phone.at(0) <= 150);
        assertTrue("the camera scrolls", town().camera[0] > camera);
        assertEquals("facing left", 0, town().actors[0].facing);
        Phone.walk(UP, 1, 0);
        // Walking up toward row 0 must stop between rows 72 and 76.
        assertTrue("the wall below the top street stops the player", Phone.at(1) >= 72 && Phone.at(1) < 76);
        goTo(200, 125);
    }

    @Test
    public void anEntryTakenRaisesAStatAndShowsTheReward() {
        goTo(180, 189);
        // targetIdx[0] holds the actor in reach, here actor 3.
        assertEquals("the single-entry NPC is in reach", 3, Phone.canvas.gameState.targetIdx[0]);
        Phone.tap(FIRE);
        assertEquals(162, town().screenType);
        assertEquals("Training", Phone.canvas.pageLines[0]);
        Phone.tap(DOWN);
        // DOWN scrolls the entry text by one line.
        assertEquals(1, town().textScroll);
        int str = Phone.canvas.gameState.stats[0];
        // Key 1 takes the entry. Screen 9 shows the reward, and strength rises by one.
        Phone.tap(Phone.canvas.keyNum1Code);
        assertEquals(9, town().screenType);
        assertEquals(str + 1, Phone.canvas.gameState.stats[0]);
        // The reward panel closes back to the map, 102, with no key pressed.
        Phone.waitFor("the panel to close", () -> town().screenType == 102);
        goTo(200, 125);
    }

    @Test
    public void theListOpensAnEntryAndClosesBackToTheMap() {
        goTo(240, 189);
        Phone.tap(FIRE);
        assertEquals(161, town().screenType);
        // The list has three entries, and DOWN then FIRE opens the second, "Study 2".
        assertEquals(3, Phone.canvas.entryTitles.length);
        Phone.tap(DOWN);
        Phone.tap(FIRE);
        assertEquals(162, town().screenType);
        assertEquals("Study 2", Phone.canvas.pageLines[0]);
        Phone.tap(BACK);
        assertEquals(161, town().screenType);
        Phone.tap(FIRE);
        Phone.tap(Phone.canvas.keyNum1Code);
        assertEquals(9, town().screenType);
        Phone.tap(FIRE);
        // Fire on the reward returns to the list, not the map.
        assertEquals("a list comes back after the reward", 161, town().screenType);
        Phone.tap(BACK);
        assertEquals(102, town().screenType);
        goTo(200, 125);
    }

    @Test
    public void questChatTurnsPagesAndStartsTheNpcsEvent() {
        goTo(120, 189);
        Phone.tap(FIRE);
        assertEquals(134, town().screenType);
        while (town().subScreen == 134) Phone.tap(FIRE);
        // The chat pages are turned while subScreen is 134. Event 21 then runs as subScreen 201
        // while screenType stays 134. More fire presses play the event out until the map.
        assertEquals("the chat ends in event 21", 201, town().subScreen);
        assertEquals(21, town().eventId);
        while (town().screenType == 134) Phone.tap(FIRE);
        assertEquals(102, town().screenType);
        goTo(200, 125);
    }

    @Test
    public void questChatWithoutAnEventEndsOnTheMap() {
        // This NPC's chat has no event, so fire alone ends on the map.
        goTo(120, 241);
        Phone.tap(FIRE);
        assertEquals(134, town().screenType);
        while (town().screenType == 134) Phone.tap(FIRE);
        assertEquals(102, town().screenType);
        goTo(200, 125);
    }

    @Test
    public void theNpcWindowTalksAndLeaves() {
        goTo(300, 241);
        Phone.tap(FIRE);
        // The window is screen 4 with its menu as subScreen 103. Talk opens the chat inside it.
        assertEquals(4, town().screenType);
        assertEquals(103, town().subScreen);
        Phone.tap(FIRE);
        assertEquals("talk opens the chat in the window", 134, town().subScreen);
        while (town().subScreen == 134) Phone.tap(FIRE);
        assertEquals(103, town().subScreen);
        Phone.tap(BACK);
        assertEquals(102, town().screenType);
        goTo(200, 125);
    }

    @Test
    public void theExitLeadsToTheFieldAndItsExitBack() {
        goTo(350, 130);
        // Walking right to x 384 crosses into the field, scene 6 on map 13, at x 30. Walking left
        // toward 0 there returns to map 14 at x 340.
        Phone.walk(RIGHT, 0, 384);
        Phone.waitForStep("the field", () -> Phone.canvas.scene == 6 && Phone.screen().screenType == 102);
        assertEquals(13, Phone.canvas.gameState.mapNo);
        assertEquals(30, Phone.at(0));
        Phone.walk(LEFT, 0, 0);
        Phone.waitForStep("the town", () -> Phone.canvas.scene == 7 && Phone.screen().screenType == 102);
        assertEquals(14, Phone.canvas.gameState.mapNo);
        assertEquals(340, Phone.at(0));
        goTo(200, 125);
    }

    @Test
    public void hidingStopsAWalkingPlayer() {
        // Holding DOWN without a release keeps action at 1002, walking. hideNotify must set it to
        // 1001, standing.
        Phone.canvas.keyPressed(DOWN);
        Phone.waitFor("walking", () -> town().actors[0].action == 1002);
        Phone.canvas.hideNotify();
        assertEquals(1001, town().actors[0].action);
        Phone.canvas.keyReleased(DOWN);
        // Fire clears the hidden prompt so the next test gets keys.
        Phone.press(FIRE);
        assertTrue(Phone.canvas.resumed);
        goTo(200, 125);
    }

    @Test
    public void theWorldMapAndMenuStopAWalkingPlayer() {
        // Each key is pressed mid-walk, RIGHT is released while that screen is up, and BACK closes
        // it. An x unchanged after 300 ms shows the walk did not resume.
        for (int key : new int[] { 117, Phone.canvas.keyNum0Code }) {
            Phone.canvas.keyPressed(RIGHT);
            Phone.waitFor("walking", () -> town().actors[0].action == 1002);
            Phone.tap(key);
            Phone.canvas.keyReleased(RIGHT);
            Phone.tap(BACK);
            int x = Phone.at(0);
            Phone.sleep(300);
            assertEquals("standing after key " + key, x, Phone.at(0));
            assertEquals(1001, town().actors[0].action);
        }
        goTo(200, 125);
    }
}
