import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Shared base of the map screens (StageScreen, DialogScreen): state queue, actors, map and menu state.
 */
public class BaseScreen {

    GGame game;

    public BaseScreen() {
    }

    public BaseScreen(GGame g) {
        game = g;
    }

    public void start() {
        game.initUi();
    }

    public static boolean isLocked() {
        return false;
    }

    public static boolean isFrozen() {
        return false;
    }

    public static boolean isBusy() {
        return false;
    }

    public static boolean isBusy2() {
        return false;
    }

    public static boolean _isPaused() {
        return false;
    }

    public static boolean _isIdleTick() {
        return false;
    }

    public static boolean isFrameBlocked() {
        return false;
    }

    public static boolean isActionBlocked() {
        return false;
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Reads the resource fully, so that one read of available() bytes gets all of it; null when
     * the resource is missing or cannot be read.
     */
    public static InputStream openResource(Class c, String p) {
        InputStream in = c.getResourceAsStream(p);
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new ByteArrayInputStream(out.toByteArray());
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Fills a rectangle with a translucent colour: the top byte of argb is the alpha
     * (TitleScreen passes Integer.MIN_VALUE + rgb, alpha 0x80).
     */
    public static void fillRect(Graphics g, int argb, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) return;
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = argb;
        }
        g.drawRGB(rgb, 0, w, x, y, w, h, true);
    }

    GameCanvas canvas;
    // Always canvas.gameState (set by setScreenType).
    GameState gameState;
    Graphics graphics;
    int baseX;
    int baseY;
    // Current screen: 101 load, 102 map.
    int screenType;
    // Sub-screen / panel id.
    int charId;
    // One-shot state queue, 999 = idle.
    int dialogState = 999;
    // Second key gate; any value other than 999 blocks all keys.
    int sceneOffset = 999;
    // Input enabled.
    boolean needsRefresh;
    // Screen, sub-screen and state restored after the result panel (999 = none).
    int pendingScreen = 999;
    int pendingNext = 999;
    int returnState = 999;
    int menuState;
    int lastKey;
    // Script/event id, 9999 = finished.
    int eventId;
    int selector;
    int slotIndex;
    int slotCount;
    int[] stageCost;
    Image[] stageImages;
    byte[] stageData;
    int textScroll;
    int textMax;
    int[] menuSlots;
    int listTop;
    int listOffset;
    // Allocated as Image[10] by the list openers.
    Image[] menuImages;
    Image menuImage;
    int alertIndex;
    int chatPos;
    int chatLine;
    int alertTimer = 99;
    int nameTimer = 99;
    int cursorLine;
    int currentMusic = -1;
    int hintState;
    int arrowIndex;
    int markerIndex;
    int direction;
    int worldId;
    int areaIndex;
    int mapState;
    int[] worldPos = new int[6];
    boolean showHint;
    // Map offset in screen pixels.
    short[] camera = new short[2];
    // 36x36 portal box, -1 = none.
    short[] portalPos = new short[] { -1, -1 };
    // 0 = player.
    Actor[] actors;
    short[] drawOrder;
    int currentActor;
    int playerX;
    int playerY;
    int shadowLevel;
    int animTick2;
    Image[] actorImages;

    int chatMax;
    // Directions latched during an attack: up, left, down, right.
    boolean[] attackKeys = new boolean[4];
    boolean stopFlag;
    boolean moveDone;
    boolean engaged;
    int tmpX;
    int tmpY;
    int tmpFY;
    int tmpTY;
    int targetCode;
    int attackIdx;
    int spriteIdx;
    int animTickLimit;
    int markedActor = -1;
    int markPhase;
    Image[] markImages;
    Image[] cursorImages;
    boolean pressedKeyFlag;
    Image overlayImage;
    Image[] numberImages;
    int[] digits;
    int messageTimer = 99;
    int warningTimer = 99;
    int cursorTimer = 99;
    int[] messageIds = new int[] { -1, -1 };
    int itemCount = -1;
    int[] hpBarValues = new int[2];
    String hpPrefix;
    int questFlag;
    short[] mapSize = new short[2];
    // 20x20 walk-in portal, [0] = -1 off.
    short[] exitArea = new short[] { -1, -1 };
    boolean areaActive;
    int areaDX;
    int areaDY;
    int areaSize;
    int areaRange;
    int menuOffset;
    short[] itemIds;
    short[] materialIds;
    Vector itemSlots;
    Vector materialSlots;
    int[] itemLocked;
    short itemCursor;
    short materialCursor;
    short itemScroll;
    short materialScroll;
    int confirmFlag;
    int selectedItemId;
    int priceValue;
    int[] itemStats = new int[10];
    int itemLevel;
    short gemGrade;
    int maxStack;
    short itemCategory;
    int tempValue;
    int randomRoll;
    Image[] enhanceFrames;
    Image numberImage;
    Image sprite;
    int blinkTimer;
    Image[] cursorFrame;
    boolean pending;
    int pendingFrames;
    boolean endingMode;
    Image[] effectFrames;
    int[] effectPositions;
    int scrollStep;
    int scrollMax;
    // First visible tile.
    short[] tileOffset = new short[2];
    int[] scrollBounds = new int[4];
    int[] viewTiles = new int[2];
    int[] mapTiles = new int[2];

    public final int playPhase = 102;
    public final int walkAction = 1002;
    public final int idleAction = 1001;
    public final int startMode = 101;

    public void setDialogState(int s, boolean b) {
        dialogState = s;
    }

    public void setScreenType(int n) {
        screenType = n;
        if (canvas != null) gameState = canvas.gameState;
    }

    public void setNextScreen(int n) {
        charId = n;
    }

    public void handleRawKey(int key) {
    }

    public void fireAction(int actor, int key) {
    }

    public void handleSpecialKey(int key) {
    }

    public void handleMenuKeyPress(int key) {
    }

    public void moveWorldCursor(int key) {
    }

    public void setMusicOff(int n) {
    }

    public void setMonsterState(int n) {
    }

    public void loadStageData() {
    }

    public void drawStageMap() {
    }

    public void updateMonsters() {
    }

    public void scrollView() {
    }

    public void updateCamera() {
    }

    public void updatePlayers() {
    }

    public int resetCursor() {
        return 0;
    }

    public void initScene() {
    }

    public void finishLoading() {
    }

    public void tryStart() {
    }

    public void resetStage() {
    }

    public void resumeGame() {
    }

    public void closeWorldMenu() {
        setScreenType(102);
    }

    public void openWorldMap() {
    }

    public void closeWorldMap() {
    }

    public void startScript() {
    }

    public void spawnEvent(int id, int chat, int c) {
        eventId = id;
        chatPos = chat;
        chatMax = c;
    }

    public void endEvent() {
    }

    public void clearEventImages() {
        effectFrames = null;
    }

    public void openNpcMenu(int actor) {
    }

    public void setCharacterStat(int idx, int mode) {
    }

    public void initMenuSlots(int count, int mode, int first) {
    }

    public void loadMenuEntry(int entry, int mode) {
    }

    public void loadNpcMenu(int a, int b, int c) {
    }

    // Runs every frame in StageScreen; must stay cheap and must not drop menuImages.
    public void clearMessage() {
    }

    public void releasePopupImages() {
    }

    public void closeMenu() {
    }

    public void closeResult() {
        setScreenType(102);
    }

    public void openStageSelect() {
    }

    public void resetMenu() {
        slotIndex = 0;
    }

    public void drawMinimap(boolean a, boolean b, boolean c) {
    }

    public void stopPlayer() {
        for (int i = 0; i < 4; i++) {
            attackKeys[i] = false;
        }
    }

    public void beginFrame() {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public void drawBackdrop() {
    }

    public void drawMap() {
    }

    public void drawTimeLine() {
    }

    public void drawObjects() {
    }

    public void drawTarget(int step) {
    }

    public void drawLayer(int n) {
    }

    public void drawHud() {
    }

    public void drawMapTiles() {
    }

    public void drawHud2() {
    }

    public void drawHud3() {
    }

    public void drawHud4() {
    }

    public void drawHud5() {
    }

    public void drawCover() {
    }

    public void drawCaption() {
    }

    public void drawSlots() {
    }

    public void drawBattle() {
    }

    public void drawMapNames() {
    }

    public void drawWorldMap() {
    }

    public void drawRewardPanel() {
    }

    public void drawMenuList(int n) {
    }

    public void drawFooterLines() {
    }

    public void drawShopPanel() {
    }

    public void drawDialogFrame(int n) {
    }

    // Soft-key labels in the bottom corners.
    public void drawArrows(int n, Image left, Image right) {
        if (left != null) graphics.drawImage(left, 2, GameCanvas.screenHeight - 2, 4 | 32);
        if (right != null) graphics.drawImage(right, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, 8 | 32);
    }

    // Ground shadow (cell 229), bottom-centred at (x, y).
    public void drawShadow(int x, int y) {
        drawIconAt(graphics, 229, x, y, 1, 32);
    }

    public void drawPlayerLayer(int n) {
    }

    public void drawSprite() {
    }

    public void drawPlayerIdle() {
    }

    public void drawNpcMark(int idx, int x, int y) {
    }

    // Player cell bottom-centred at (x, y); mirror flips it.
    public void drawPlayer(int x, int y, int cell, boolean mirror) {
        if (canvas.cellImages == null || canvas.cellImages[cell] == null) return;
        Image img = canvas.cellImages[cell];
        if (mirror) {
            graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, 1 | 32);
        } else {
            graphics.drawImage(img, x, y, 1 | 32);
        }
    }

    public void fillAlphaRect(int rgb, int alpha, int x, int y, int w, int h) {
        fillRect(graphics, (alpha << 24) | (rgb & 0xFFFFFF), x, y, w, h);
    }

    public Image loadSprite(String path, int a, int b, int c, int d) {
        byte[] bytes = canvas.loadMonData(path, a, b, c, d);
        return bytes == null ? null : Image.createImage(bytes, 0, bytes.length);
    }

    public void playSound(int id, boolean loop) {
    }

    public void goToMenu(int code) {
    }

    public void showAttackMenu() {
    }

    public boolean canAfford(int skillId) {
        return false;
    }

    public boolean applyItem(int actor, int step) {
        return false;
    }

    public void showGameMessage(int actor, int step) {
    }

    public void drawCutscene() {
    }

    public boolean canMove(int idx) {
        return false;
    }

    public void attackRight(int a, int b, boolean c) {
    }

    public void attackUp(int a, int b, boolean c) {
    }

    public void attackLeft(int a, int b, boolean c, boolean d) {
    }

    public void attackDown(int a, int b, boolean c, boolean d) {
    }

    public void moveActorTo(short dir, int idx) {
    }

    public void resetActor(int idx) {
    }

    public void damageActor(int idx, int dmg) {
    }

    public void killActor(int idx) {
    }

    public void killBoss(int idx) {
    }

    // Only [1] is read, by branches that do nothing.
    public short[] getMonsterSize(short typeId) {
        return new short[] { 0, typeId };
    }

    public void drawIconAt(Graphics g, int cell, int x, int y, int h, int v) {
        if (canvas.cellImages == null || canvas.cellImages[cell] == null) return;
        g.drawImage(canvas.cellImages[cell], x, y, h | v);
    }

    public void releaseMapImages() {
    }

    public void reloadMapImages() {
    }

    public void reloadNpcImages() {
    }

    public void reloadUi() {
    }

    public void openStatusScreen() {
    }

    public void openOptionScreen() {
    }

    public void drawFrame(int a, int b) {
    }

    // Two choice labels centred at xa and xb; sel (0 or 1) is highlighted.
    public void drawChoice(String a, String b, int xa, int xb, int y, int sel) {
        int color = graphics.getColor();
        graphics.setColor(sel == 0 ? 0xFFFF00 : color);
        graphics.drawString(a, xa, y, 1 | 16);
        graphics.setColor(sel == 1 ? 0xFFFF00 : color);
        graphics.drawString(b, xb, y, 1 | 16);
        graphics.setColor(color);
    }

    public void closeDialog() {
        menuImage = null;
        clearMessage();
        setScreenType(102);
    }

    public void openShop(int kind) {
    }

    public boolean isCardAvailable(int npc) {
        return false;
    }

    public void finishNpcEvent(int npc) {
    }

    public void collectItems(int from, int to, int kind) {
    }

    public int getSlotField(int field, int slot) {
        return ((Integer) gameState.storage[field].elementAt(slot)).intValue();
    }

    public short readSlotField(int field, int slot) {
        return (short) getSlotField(field, slot);
    }

    public void showMessage(short id, short slot, int target, boolean a, boolean b) {
    }

    public void showMessageAt(short id, int slot, boolean a) {
    }

    public void showItemInfo(short id, int target) {
    }

    public void refreshItemInfo(boolean a, boolean b, boolean c) {
    }

    public int calcItemLevel(int[] stats) {
        return 0;
    }

    public void removeEquipStats() {
    }

    public void refreshEquipStats() {
    }

    public void updateInventory(int n) {
    }

    public void saveInventory(int slot) {
    }

    public void loadEnhanceImages() {
    }

    public void loadItemIcons() {
    }

    public void releaseItemIcons() {
    }
}
