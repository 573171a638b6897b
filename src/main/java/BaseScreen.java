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
    int subScreen;
    // One-shot state queue, 999 = idle.
    int dialogState = 999;
    // Second key gate; any value other than 999 blocks all keys.
    int sceneOffset = 999;
    // Input enabled.
    boolean inputEnabled;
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
    int warpStep;
    int currentMusic = -1;
    int hintState;
    // The event's marks (drawQuestMarks), -1 none.
    int arrowIndex = -1;
    int markerIndex = -1;
    int skillRow;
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
    int walkTick;
    Image[] actorImages;

    int chatMax;
    // Directions latched during an attack: up, left, down, right.
    boolean[] attackKeys = new boolean[4];
    boolean skillBlocked;
    boolean canStep;
    boolean engaged;
    int tmpX;
    int tmpY;
    int tmpFY;
    int tmpTY;
    int targetCode;
    int frameColumn;
    int spriteIdx;
    // Frames a damage number rises (an actor's ranges count up to it).
    int popupFrames = 6;
    int markedActor = -1;
    int markPhase;
    Image[] markImages;
    Image[] cursorImages;
    boolean pressedKeyFlag;
    Image bigShadowImage;
    Image[] numberImages;
    int[] digits;
    int messageTimer = 99;
    int warningTimer = 99;
    int itemBarTimer = 99;
    int[] messageIds = new int[] { -1, -1 };
    int itemCount = -1;
    int[] itemBarCounts = new int[2];
    String itemBarLabel;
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
    // The shop panel's rows (openShop): name and price of each item.
    String[] shopLines;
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
    // The worn item's stats, loaded with loadItemInfo target 101 (and addGemStats) for removeEquipStats.
    int[] wornStats = new int[10];
    int itemLevel;
    short gemGrade;
    // Most of one item an inventory entry holds.
    int maxStack = 99;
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

    // A step of 4 pixels for each facing (0 left, 1 down, 2 right, 3 up); the walk cycle's cells.
    static final int[] STEP_X = { -4, 0, 4, 0 };
    static final int[] STEP_Y = { 0, 4, 0, -4 };
    static final int[] WALK = { 0, 1, 0, 2 };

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
        subScreen = n;
    }

    /**
     * The pause menu (canvas.paused; 995 opens it on menuState 1000): up and down move the
     * selector over resume, status (menuState 13), options (15) and save; fire picks, -7 resumes
     * (990). On the status screen any key goes back to the list; on the options screen the keys
     * are the title's settings keys and -7 saves them and goes back.
     */
    public void handlePauseKey(int key) {
        if (menuState == 13) {
            menuState = 1000;
        } else if (menuState == 15) {
            if (key == canvas.rightSoftKey) {
                canvas.saveOptions();
                canvas.unloadOptionImages();
                menuState = 1000;
            } else {
                canvas.handleOptionKey(key);
            }
        } else if (key == canvas.keyUpCode || key == canvas.keyNum2Code) {
            selector = canvas.wrapDecrement(selector, 3);
        } else if (key == canvas.keyDownCode || key == canvas.keyNum8Code) {
            selector = canvas.wrapIncrement(selector, 3);
        } else if (key == canvas.rightSoftKey || (key == canvas.fireKey || key == canvas.keyNum5Code) && selector == 0) {
            setDialogState(990, false);
        } else if (key == canvas.fireKey || key == canvas.keyNum5Code) {
            if (selector == 1) {
                openStatusScreen();
            } else if (selector == 2) {
                openOptionScreen();
            } else {
                saveGame(canvas.activeSlot);
                canvas.saveSlotsData();
            }
        }
    }

    /**
     * Walks an actor: a direction key (arrows, or the digits 2 4 6 8, codes 50 52 54 56) sets its
     * facing (0 left, 1 down, 2 right, 3 up) and the walk action 1002; stepMap moves it. On
     * the map 'u' and 'j' open the world map (907) and '0' the world menu (141).
     */
    public void applyDirectionKey(int actor, int key) {
        int facing = -1;
        if (key == canvas.keyLeftCode || key == canvas.keyNum4Code) {
            facing = 0;
        } else if (key == canvas.keyDownCode || key == canvas.keyNum8Code) {
            facing = 1;
        } else if (key == canvas.keyRightCode || key == canvas.keyNum6Code) {
            facing = 2;
        } else if (key == canvas.keyUpCode || key == canvas.keyNum2Code) {
            facing = 3;
        } else if (key == canvas.keyU || key == canvas.keyJ || key == canvas.keyNum0Code) {
            // The world map (907) and the world menu (141) stop a walking player, as the pause
            // menu does: a direction released while they are up never reaches the map.
            stopPlayer();
            if (actors[actor].action == walkAction) {
                actors[actor].action = idleAction;
                actors[actor].frame = 0;
            }
            if (key == canvas.keyNum0Code) {
                setScreenType(141);
            } else {
                setDialogState(907, false);
            }
        }
        if (facing != -1) {
            actors[actor].facing = (short) facing;
            actors[actor].action = walkAction;
        }
    }

    /**
     * Pages a quest chat opened in an NPC window, or on the field's chat screen 134: fire turns the
     * page; after the last one the window goes back to its top (99), the chat screen to the map
     * (121).
     */
    public void handleSpecialKey(int key) {
        if (key == canvas.fireKey || key == canvas.keyNum5Code) {
            canvas.chatPage++;
            if (canvas.chatPage == canvas.chatPages) {
                canvas.chatPage--;
                setDialogState(screenType == 134 ? 121 : 99, false);
            }
        }
    }

    /**
     * The NPC list (161): up and down move the highlighted row (four rows show), fire opens the
     * entry (1001), -7 closes the list (1000).
     */
    public void handleMenuKeyPress(int key) {
        if (key == canvas.keyUpCode || key == canvas.keyNum2Code) {
            if (listOffset > 0) {
                listOffset--;
            } else if (listTop > 0) {
                listTop--;
            }
        } else if (key == canvas.keyDownCode || key == canvas.keyNum8Code) {
            if (listTop + listOffset < menuSlots.length - 1) {
                if (listOffset < 3) {
                    listOffset++;
                } else {
                    listTop++;
                }
            }
        } else if (key == canvas.fireKey || key == canvas.keyNum5Code) {
            setDialogState(1001, false);
        } else if (key == canvas.rightSoftKey) {
            setDialogState(1000, false);
        }
    }

    /**
     * The world map's keys (913): 'u' or fire switch the name panel (mapState 1) on or off; a
     * direction moves the cursor to the neighbouring map that worldPos names (-1 none):
     * worldPos is {x, y, up, down, left, right}, the map's row of world_map_{area}.txt.
     */
    public void moveWorldCursor(int key) {
        int to = -1;
        if (key == canvas.keyUpCode || key == canvas.keyNum2Code) {
            to = worldPos[2];
        } else if (key == canvas.keyDownCode || key == canvas.keyNum8Code) {
            to = worldPos[3];
        } else if (key == canvas.keyLeftCode || key == canvas.keyNum4Code) {
            to = worldPos[4];
        } else if (key == canvas.keyRightCode || key == canvas.keyNum6Code) {
            to = worldPos[5];
        } else {
            mapState = 1 - mapState;
        }
        if (to >= 0) {
            areaIndex = to;
            worldPos = canvas.readIntArrayFile("/data/map/world_map_" + worldId + ".txt", 6, areaIndex);
            canvas.loadTextLines(canvas.readTextLine("/data/map/a" + worldId + "/map_name.txt", areaIndex, 15), 15, 1, 3);
        }
    }

    /**
     * Load of a saved game or a new game (GameCanvas.restorePending): the map as on arrival, then the
     * camera, first tile, player position and facing that GameCanvas holds (savedCamera,
     * savedTileOffset, savedPlayerPos, savedFacing).
     */
    public void restoreSavedMap(int n) {
        loadStageData();
        setUpMapView();
        loadActorImages();
        sortDrawOrder();
        for (int i = 1; i < actors.length; i++) {
            actors[i].pos[0] += canvas.savedCamera[0] - camera[0];
            actors[i].pos[1] += canvas.savedCamera[1] - camera[1];
        }
        camera[0] = canvas.savedCamera[0];
        camera[1] = canvas.savedCamera[1];
        tileOffset[0] = canvas.savedTileOffset[0];
        tileOffset[1] = canvas.savedTileOffset[1];
        actors[0].pos[0] = canvas.savedPlayerPos[0];
        actors[0].pos[1] = canvas.savedPlayerPos[1];
        actors[0].facing = canvas.savedFacing;
    }

    // A new map starts with nothing targeted; n is the engaged flag (0 none).
    public void setMonsterState(int n) {
        gameState.targetIdx[0] = -1;
        gameState.targetIdx[1] = -1;
        gameState.dropInReach = -1;
        markedActor = -1;
        engaged = n != 0;
    }

    /**
     * Loads the map of gameState.area and mapNo from /data/map/a{area}/m{mapNo}.txt. Row 0 is
     * {columns, rows, startX, startY, facing, monsters, NPCs, exitX, exitY, portalX, portalY,
     * triggerX, triggerY, triggerRange, triggerCode, warps}. Then come a row of tiles for each
     * map row (ground cell + 100 * top cell; a ground cell of 50 or more blocks), a row for each
     * actor, monsters first ({id, kindId, x, y, facing, questChat, menuId, menuCount, nameLine,
     * markHeight, eventId, eventChat, and for an inn (kindId 5) its innPrice}; a monster's column 5 is its type, whose
     * /data/mon/mon_{type}.txt holds the kind's monsterData row, {level, attack, defence, hp,
     * gold, item, item, wander delay} and the kind's four frameTable rows; in a field all kindIds,
     * NPCs' too, are below 15), and a row for each warp ({area, mapNo, x, y, facing,
     * cost}; warp 0 is the walk-in exit's, the others the paid list). Positions are map pixels
     * at the foot of a sprite; the player arrives where the warp taken (lastWarp) says, or at
     * the start.
     */
    public void loadStageData() {
        String path = "/data/map/a" + gameState.area + "/m" + gameState.mapNo + ".txt";
        short[] head = canvas.readShortArray(path, 16, 0);
        int count = head[5] + head[6];
        short[][] rows = canvas.readShortMatrix(path, 1 + head[1] + count + head[15], Math.max(head[0], 16));
        short[] start = { head[2], head[3], head[4] };
        if (gameState.lastWarp >= 0) {
            short[] warp = gameState.warpTable[gameState.lastWarp];
            start = new short[] { warp[2], warp[3], warp[4] };
            gameState.lastWarp = -1;
        }
        gameState.mapData = head;
        gameState.pathTable = new short[head[1]][];
        for (int r = 0; r < head[1]; r++) {
            gameState.pathTable[r] = rows[1 + r];
        }
        gameState.warpTable = new short[head[15]][];
        for (int w = 0; w < head[15]; w++) {
            gameState.warpTable[w] = rows[1 + head[1] + count + w];
        }
        mapTiles[0] = head[1];
        mapTiles[1] = head[0];
        mapSize[0] = (short) (head[0] * 24);
        mapSize[1] = (short) (head[1] * 24);
        exitArea[0] = head[7];
        exitArea[1] = head[8];
        portalPos[0] = head[9];
        portalPos[1] = head[10];
        camera[0] = 0;
        camera[1] = 0;
        actors = new Actor[count + 1];
        drawOrder = new short[count + 1];
        gameState.actorCounts = new short[] { head[5] > 0 ? head[5] : head[6], (short) count };
        gameState.npcData = new short[head[6]][];
        gameState.npcIds = new short[head[6]];
        gameState.typeIds = new short[15];
        gameState.monsterData = new short[15][10];
        gameState.frameTable = new short[60][];
        for (int i = 0; i <= count; i++) {
            short[] row = i == 0 ? new short[] { 0, 0, start[0], start[1], start[2], -1, -1, 0, -1 } : rows[head[1] + i];
            actors[i] = new Actor();
            actors[i].kindId = row[1];
            actors[i].pos[0] = row[2];
            actors[i].pos[1] = row[3];
            actors[i].facing = row[4];
            actors[i].questChat = row[5];
            actors[i].menuId = row[6];
            actors[i].menuCount = row[7];
            actors[i].name = canvas.readTextLine("/data/npc_name.txt", row[8], 12);
            actors[i].action = idleAction;
            actors[i].targetId = 999;
            actors[i].visible = true;
            actors[i].timer = 99;
            actors[i].popupAge[0] = actors[i].popupAge[1] = actors[i].popupAge[2] = (short) popupFrames;
            drawOrder[i] = (short) i;
            if (i > head[5]) {
                if (row[1] == 5) {
                    gameState.innPrice = row[12];
                }
                gameState.npcData[i - 1 - head[5]] = row;
                gameState.npcIds[i - 1 - head[5]] = row[0];
            } else if (i > 0) {
                short[][] type = canvas.readShortMatrix("/data/mon/mon_" + row[5] + ".txt", 6, 16);
                gameState.typeIds[row[1]] = row[5];
                gameState.monsterData[row[1]] = type[0];
                for (int r = 0; r < 4; r++) {
                    gameState.frameTable[row[1] * 4 + r] = type[2 + r];
                }
                actors[i].stats = new int[] { type[1][0], type[1][1], type[1][2], type[1][3] };
                actors[i].delayCount[1] = type[1][7];
                if (type[1][4] > 0) {
                    actors[i].dropItem = new int[] { type[1][4], type[1][5], type[1][6] };
                    actors[i].dropItemStr = new String[] { canvas.readTextLine("/data/item/item_name_" + type[1][5] / 200 + ".txt", type[1][5] % 200, 12), canvas.readTextLine("/data/item/item_name_" + type[1][6] / 200 + ".txt", type[1][6] % 200, 12) };
                    actors[i].dropCount = (short) (type[1][6] != -1 ? 3 : type[1][5] != -1 ? 2 : 1);
                }
            }
        }
    }

    // Map geometry: visible tiles, the camera's limits, the tile images; the camera centres.
    public void setUpMapView() {
        viewTiles[0] = GameCanvas.screenHeight / 24 + 1;
        viewTiles[1] = GameCanvas.screenWidth / 24 + 1;
        scrollBounds[1] = Math.min(0, GameCanvas.screenWidth - mapSize[0]);
        scrollBounds[3] = Math.min(0, GameCanvas.screenHeight - mapSize[1]);
        reloadMapImages();
        updateCamera();
    }

    // NPC images, /img/npc/{kindId}: at kindId in a town (types from 15 share 13), at kindId * 20 in a field.
    // A monster's frames, /img/mon/{type}_{frame}, at kindId * 20 + frame.
    public void loadActorImages() {
        actorImages = new Image[300];
        for (int i = 1; i < actors.length; i++) {
            int kind = actors[i].kindId;
            if (actors[i].stats != null) {
                for (int f = 0; f < 20; f++) {
                    actorImages[kind * 20 + f] = canvas.loadImage("/img/mon/" + gameState.typeIds[kind] + "_" + f);
                }
            } else if (gameState.stageType != 1) {
                actorImages[kind * 20] = canvas.loadImage("/img/npc/" + kind);
            } else {
                actorImages[kind < 15 ? kind : 13] = canvas.loadImage("/img/npc/" + (kind < 15 ? kind : 13));
            }
        }
    }

    // Sorts drawOrder by the actors' feet, so that nearer figures are painted over farther ones.
    public void sortDrawOrder() {
        for (int i = 1; i < drawOrder.length; i++) {
            short a = drawOrder[i];
            int j = i;
            while (j > 0 && actors[drawOrder[j - 1]].pos[1] > actors[a].pos[1]) {
                drawOrder[j] = drawOrder[j - 1];
                j--;
            }
            drawOrder[j] = a;
        }
    }

    /**
     * Centres the camera on the player within scrollBounds. Actors keep screen positions, so all
     * move with the camera; tileOffset follows it.
     */
    public void updateCamera() {
        int dx = Math.max(scrollBounds[1], Math.min(0, GameCanvas.screenWidth / 2 - actors[0].pos[0] + camera[0])) - camera[0];
        int dy = Math.max(scrollBounds[3], Math.min(0, GameCanvas.screenHeight / 2 - actors[0].pos[1] + camera[1])) - camera[1];
        for (int i = 0; i < actors.length; i++) {
            actors[i].pos[0] += dx;
            actors[i].pos[1] += dy;
        }
        camera[0] += dx;
        camera[1] += dy;
        tileOffset[0] = (short) (-camera[0] / 24);
        tileOffset[1] = (short) (-camera[1] / 24);
    }

    /**
     * Player frames, /img/char/{cell}, into GameCanvas.cellImages from playerFrameBase: three
     * walk cells for each facing (0-11), then eleven attack cells for each facing (12-55); and
     * the shadow, cell 229; and the big shadow of a monster 45 or more wide, /img/char/230.
     */
    public void loadPlayerImages() {
        if (canvas.cellImages == null) {
            canvas.cellImages = new Image[385];
        }
        gameState.playerFrameBase = 0;
        for (int i = 0; i < 56; i++) {
            canvas.cellImages[i] = canvas.loadImage("/img/char/" + i);
        }
        canvas.cellImages[229] = canvas.loadImage("/img/char/229");
        bigShadowImage = canvas.loadImage("/img/char/230");
    }

    // Arms the map's one-shot area trigger (loadStageData's row 0) and returns its code.
    public int armAreaTrigger() {
        short[] head = (short[]) gameState.mapData;
        areaDX = head[11];
        areaDY = head[12];
        areaRange = head[13];
        areaActive = head[14] != 0;
        return head[14];
    }

    // The player stands idle at the start of the map.
    public void initScene() {
        walkTick = 0;
        actors[0].action = idleAction;
        actors[0].frame = 0;
    }

    public void finishLoading() {
        reloadUi();
    }

    // The left soft key on the map leaves the game for the title menu.
    public void quitToTitle() {
        canvas.changeScene(4);
    }

    /**
     * Leaves the map for the one the warp taken leads to (lastWarp; the walk-in exit is warp 0),
     * or, with none taken, for the home point (location): scene 7 for a town, scene 6 otherwise.
     * At the end of the ending's first part (123 sets inEpilogue on its last page, 151) it leaves
     * for the title menu instead, under the "to be continued" overlay (pending, screen 999).
     */
    public void resetStage() {
        if (canvas.inEpilogue && screenType == 151) {
            pending = true;
            setScreenType(999);
            return;
        }
        if (gameState.portalEntered) {
            gameState.portalEntered = false;
            gameState.lastWarp = 0;
        }
        if (gameState.lastWarp >= 0) {
            gameState.area = gameState.warpTable[gameState.lastWarp][0];
            gameState.mapNo = gameState.warpTable[gameState.lastWarp][1];
        } else {
            gameState.area = (short) (gameState.location / 100 - 1);
            gameState.mapNo = (short) (gameState.location % 100);
        }
        gameState.stageType = (short) canvas.mapType((gameState.area + 1) * 100 + gameState.mapNo);
        canvas.changeScene(gameState.stageType == 1 ? 7 : 6);
    }

    // 990: resume from the pause menu, or else go to the destination bought at the paid list.
    public void resumeGame() {
        if (canvas.paused) {
            canvas.paused = false;
            canvas.playMapMusic();
        } else {
            resetStage();
        }
    }

    public void closeWorldMenu() {
        setScreenType(playPhase);
    }

    public void openWorldMap() {
        canvas.bgImage = canvas.loadImage("/img/map/w" + worldId);
    }

    public void closeWorldMap() {
        canvas.bgImage = null;
    }

    // Event dialogue: the player stops where it is.
    public void startScript() {
        stopPlayer();
        actors[0].action = idleAction;
        actors[0].frame = 0;
    }

    public void spawnEvent(int id, int chat, int c) {
        eventId = id;
        chatPos = chat;
        chatMax = c;
    }

    /**
     * An event is over. The story's turns play their effect as the chat closes (103 in
     * endingMode): 37, 38 and 40 a figure coming (251-253), 45 the ending (254); the game keeps
     * the turn as its story point (gameState.eventId, saved with the game). 2012, NPC 9014's
     * event, closes its flag 20 and sets the town up again (20000). eventId stays for the others.
     */
    public void endEvent() {
        int effect = eventId == 37 ? 251 : eventId == 38 ? 252 : eventId == 40 ? 253 : eventId == 45 ? 254 : eventId == 2012 ? 20000 : 0;
        if (effect == 0) {
            return;
        }
        if (eventId == 2012) {
            gameState.eventFlags[20] = 2;
        } else {
            gameState.eventId = (short) eventId;
        }
        endingMode = true;
        eventId = effect;
        setDialogState(103, false);
    }

    public void clearEventImages() {
        effectFrames = null;
    }

    // The NPC's own entry (menuId) in the text window, screen 7.
    public void openNpcMenu(int actor) {
        menuImages = new Image[10];
        menuImages[8] = canvas.loadImage("/img/ui_text/72");
        menuImages[9] = canvas.loadImage("/img/ui_text/73");
        menuImage = canvas.loadImage("/img/ui_text/14");
        loadMenuEntry(actors[actor].menuId, 0);
    }

    /**
     * Performs an entry: a list row (mode 1) or an NPC's own entry (mode 0). Its row of
     * /data/chat/menu_stat.txt, {stat, amount}, raises a player stat, and the reward panel
     * (screen 9) shows it. Afterwards the screen under the panel comes back (149 in a field); in a
     * town a list of several entries is built again (1007), while a single entry or the NPC's own
     * restores the screen under the panel (129) and closes it (103).
     */
    public void setCharacterStat(int idx, int mode) {
        int entry = mode == 1 ? menuSlots[idx] : actors[idx].menuId;
        short[] reward = canvas.readShortArray("/data/chat/menu_stat.txt", 2, entry);
        gameState.stats[reward[0]] += reward[1];
        canvas.subtitle = canvas.pageLines[0] + " +" + reward[1];
        boolean town = gameState.stageType == 1;
        pendingScreen = mode == 0 ? 102 : town && (screenType == 161 || screenType == 162) ? 999 : screenType;
        pendingNext = subScreen;
        returnState = town && (mode == 0 || menuSlots.length == 1) ? 103 : 999;
        alertTimer = 0;
        setScreenType(9);
    }

    // Mode 2 lists count entries: their titles go to canvas.entryTitles (mode 1, one entry, needs none).
    public void initMenuSlots(int count, int mode, int first) {
        if (mode == 2) {
            canvas.entryTitles = new String[count];
            for (int i = 0; i < count; i++) {
                canvas.entryTitles[i] = canvas.splitText(canvas.readTextLine("/data/chat/npc_menu.txt", menuSlots[i], 90), 0)[0];
            }
        }
    }

    // Entry text, line entry of /data/chat/npc_menu.txt ("title|text|..."), into canvas.pageLines.
    public void loadMenuEntry(int entry, int mode) {
        canvas.loadTextLines(canvas.readTextLine("/data/chat/npc_menu.txt", entry, 90), 90, 5, 0);
        textScroll = 0;
        textMax = Math.max(0, canvas.pageLines.length - 5);
    }

    // The entries of the NPC at index actor (its data row npcRow) are stride apart from its menuId.
    public void loadNpcMenu(int npcRow, int actor, int stride) {
        for (int i = 0; i < menuSlots.length; i++) {
            menuSlots[i] = actors[actor].menuId + i * stride;
        }
    }

    // An entry holds nothing beyond what its windows free themselves.
    public void clearMessage() {
    }

    // The paid list and its confirmation draw text and the list cursor (cursorFrame): no images of their own to free.
    public void releasePopupImages() {
    }

    // State 899: the row bought (slotIndex) is warp slotIndex + 1, taken at the end of screen 159.
    public void closeMenu() {
        gameState.lastWarp = (short) (slotIndex + 1);
    }

    public void closeResult() {
        setScreenType(playPhase);
    }

    /**
     * The paid list at the exit box (screen 8): the map's warps from 1 on, with their costs (warp
     * column 5) and their maps' names (canvas.textLines); slotCount is the last row.
     */
    public void openStageSelect() {
        slotCount = gameState.warpTable.length - 2;
        stageCost = new int[slotCount + 1];
        canvas.textLines = new String[slotCount + 1];
        for (int i = 0; i <= slotCount; i++) {
            short[] warp = gameState.warpTable[1 + i];
            stageCost[i] = warp[5];
            canvas.setMapName(canvas.readTextLine("/data/map/a" + warp[0] + "/map_name.txt", warp[1], 15), 15, 1, i);
        }
    }

    public void resetMenu() {
        slotIndex = 0;
    }

    /**
     * The map's step on screen 102: a walking player moves 4 pixels where canMove lets it, the
     * camera follows, the painting order is sorted again, and stepping into the 20-pixel exit
     * box leaves the map (900). still keeps the exit shut.
     */
    public void stepMap(boolean walk, boolean follow, boolean still) {
        if (walk && actors[0].action == walkAction) {
            if (canMove(0)) {
                actors[0].pos[0] += STEP_X[actors[0].facing];
                actors[0].pos[1] += STEP_Y[actors[0].facing];
            }
            walkTick = (walkTick + 1) % 12;
        }
        if (follow) {
            updateCamera();
        }
        sortDrawOrder();
        if (!still && exitArea[0] != -1 && dialogState == 999 && actors[0].pos[0] >= camera[0] + exitArea[0] && actors[0].pos[0] <= camera[0] + exitArea[0] + 20 && actors[0].pos[1] >= camera[1] + exitArea[1] && actors[0].pos[1] <= camera[1] + exitArea[1] + 20) {
            gameState.portalEntered = true;
            setDialogState(900, false);
        }
    }

    public void stopPlayer() {
        for (int i = 0; i < 4; i++) {
            attackKeys[i] = false;
        }
        walkTick = 0;
    }

    public void beginFrame() {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // Fills the screen with the current colour, then the ground cells.
    public void drawBackdrop() {
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawCells(0);
    }

    // This map format has no second ground layer.
    public void drawMap() {
    }

    // This map format has nothing between the ground and the figures.
    public void drawTimeLine() {
    }

    // The top cells, drawn over the figures.
    public void drawObjects() {
        drawCells(1);
    }

    /**
     * The warp effect at step (screen 159 after a purchase, from warpStep -1; event 2022): a
     * ring that closes in on the player. On 159 the steps go on by one a frame, and after the
     * tenth the warp is taken (990).
     */
    public void drawWarpRing(int step) {
        int r = 80 - step * 8;
        graphics.setColor(0xffffff);
        graphics.drawArc(actors[0].pos[0] - r, actors[0].pos[1] - 20 - r, 2 * r, 2 * r, 0, 360);
        if (screenType == 159 && ++warpStep == 10) {
            setDialogState(990, false);
        }
    }

    // This map format has no layer over the top cells.
    public void drawLayer(int n) {
    }

    // Hit points and mana, two bars in the top left corner.
    public void drawHud() {
        canvas.fillRect(0, 2, 2, 52, 10);
        canvas.fillRect(0xd02020, 3, 3, 50 * gameState.hp[0] / gameState.hp[1], 3);
        canvas.fillRect(0x2040d0, 3, 7, 50 * gameState.mp[0] / gameState.mp[1], 3);
    }

    // The square where fire opens the stage list.
    public void drawPortalBox() {
        if (portalPos[0] != -1) {
            graphics.setColor(0xffffff);
            graphics.drawRect(camera[0] + portalPos[0], camera[1] + portalPos[1], 36, 36);
        }
    }

    /**
     * A chat that has ended (107 on the chat screen, 109 elsewhere) closes: a window goes back to
     * its top (103), the chat and event screens to the map.
     */
    public void closeEndedChat() {
        if (dialogState == 107 || dialogState == 109) {
            if (screenType >= 3 && screenType <= 6) {
                setNextScreen(103);
            } else {
                setScreenType(playPhase);
            }
            setDialogState(999, true);
        }
    }

    // The notice that mana is short (warningTimer from 0): alert line 24, for 20 frames.
    public void drawManaWarning() {
        if (warningTimer == 0) {
            canvas.loadTextLines(canvas.readTextLine("/data/chat/alert.txt", 24, 50), 25, 2, 3);
        }
        if (warningTimer < 20) {
            warningTimer++;
            drawFooterLines();
        }
    }

    /**
     * The marks that setQuestMarkers sets while an event talks (screen 201, or 134 with 201): a
     * triangle at the screen's edge pointing the way arrowIndex (a facing: 0 left, 1 down, 2
     * right, 3 up), and markerIndex + 1 dots over the player.
     */
    public void drawQuestMarks() {
        if (screenType != 201 && (screenType != 134 || subScreen != 201)) {
            return;
        }
        graphics.setColor(0xffff00);
        if (arrowIndex != -1) {
            int dx = STEP_X[arrowIndex];
            int dy = STEP_Y[arrowIndex];
            int x = GameCanvas.screenWidth / 2 + dx * (GameCanvas.screenWidth / 8 - 3);
            int y = GameCanvas.screenHeight / 2 + dy * (GameCanvas.screenHeight / 8 - 3);
            graphics.fillTriangle(x + 2 * dx, y + 2 * dy, x - dx - 2 * dy, y - dy - 2 * dx, x - dx + 2 * dy, y - dy + 2 * dx);
        }
        for (int i = 0; i <= markerIndex; i++) {
            graphics.fillRect(actors[0].pos[0] - 3 * markerIndex - 2 + 6 * i, actors[0].pos[1] - 56, 4, 4);
        }
    }

    /**
     * The field's step after each frame of play (screen 102): walking monsters and attacking
     * figures go on a frame; the player's blows (frames 1, 3 and 6) hit the monsters in front;
     * a monster at its last frame is idle again, after its blow on the player if it attacked;
     * the fallen blink six frames, then leave their drop (lifeState 2) or go (lifeState 3); damage
     * numbers rise.
     */
    public void stepFieldActors() {
        if (screenType != playPhase) {
            return;
        }
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].action == 1005 || actors[i].action == walkAction && i > 0) {
                if (actors[i].frame < actors[i].frameEnd) {
                    actors[i].frame++;
                    if (i == 0 && (actors[i].frame == 1 || actors[i].frame == 3 || actors[i].frame == 6)) {
                        applyAreaDamage(0, 100, false);
                    }
                } else if (i > 0) {
                    if (actors[i].action == 1005) {
                        int damage = Math.max(1, actors[i].stats[1] - gameState.stats[2] - gameState.stats[8]);
                        damageActor(0, damage);
                        if (gameState.hp[0] - damage > 0) {
                            if (!canvas.godMode) {
                                gameState.hp[0] -= damage;
                            }
                        } else {
                            gameState.hp[0] = 0;
                            killPlayer(0);
                        }
                    }
                    resetActor(i);
                }
            }
            if (actors[i].lifeState == 1 && actors[i].timer < 99 && ++actors[i].timer == 6 && i > 0) {
                actors[i].lifeState = (short) (actors[i].dropItem != null ? 2 : 3);
                actors[i].timer = 99;
            }
            for (int s = 0; s < 3; s++) {
                if (actors[i].popupAge[s] < popupFrames) {
                    actors[i].popupAge[s]++;
                }
            }
        }
    }

    // StageScreen's blow on the monsters in front (type 0) or on screen (type 1), percent of the player's attack.
    public void applyAreaDamage(int actorType, int damagePercent, boolean superCharged) {
    }

    // The pause menu's shade and box.
    public void drawCover() {
        fillRect(graphics, 0xa0000000, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        canvas.drawWindow(10 + baseX, 40 + baseY, 155, 4 * canvas.fontHeight + 30, 1);
    }

    // The pause menu's list, the status screen (13) or the options screen (15).
    public void drawCaption() {
        int y = 50 + baseY + canvas.fontOffset;
        String[] lines = { "Resume", "Status", "Options", "Save" };
        if (menuState == 13) {
            lines = new String[] { "Lv " + gameState.level + "  G " + gameState.money[0], "HP " + gameState.hp[0] + "/" + gameState.hp[1],
                "MP " + gameState.mp[0] + "/" + gameState.mp[1], "Exp " + gameState.exp[0] + "/" + gameState.exp[1] };
        } else if (menuState == 15) {
            canvas.drawOptions(cursorFrame[0], cursorFrame[1], 10 + baseY);
            return;
        } else {
            canvas.drawTwoIconBar(9207904, cursorFrame[0], cursorFrame[1], 36 + baseX, y - canvas.fontOffset + selector * canvas.fontHeight, 104);
        }
        graphics.setColor(16445378);
        for (int i = 0; i < 4; i++) {
            graphics.drawString(lines[i], GameCanvas.screenWidth / 2, y + i * canvas.fontHeight, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // The paid list, screen 8: each warp's map name and cost, the row slotIndex highlighted.
    public void drawSlots() {
        canvas.drawWindow(10 + baseX, 30 + baseY, 155, (slotCount + 1) * canvas.fontHeight + 20, 1);
        canvas.drawTwoIconBar(9207904, cursorFrame[0], cursorFrame[1], 20 + baseX, 40 + baseY + slotIndex * canvas.fontHeight, 135);
        for (int i = 0; i <= slotCount; i++) {
            graphics.setColor(i == slotIndex ? 16510917 : 7102787);
            graphics.drawString(canvas.textLines[i] + "  " + stageCost[i], GameCanvas.screenWidth / 2, 40 + baseY + i * canvas.fontHeight + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // The confirmation, screen 157: the chosen map and its cost over the two choices (selector).
    public void drawWarpConfirm() {
        canvas.drawWindow(10 + baseX, 80 + baseY, 155, 2 * canvas.fontHeight + 16, 1);
        graphics.setColor(0);
        graphics.drawString(canvas.textLines[slotIndex] + "  " + stageCost[slotIndex], GameCanvas.screenWidth / 2, 88 + baseY + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        drawChoice("OK", "Back", GameCanvas.screenWidth / 2 - 35, GameCanvas.screenWidth / 2 + 35, 88 + baseY + canvas.fontHeight + canvas.fontOffset, selector);
    }

    // The world map, screen 140: the area's picture, the cursor on the map, and its name (mapState 1).
    public void drawMapNames() {
        canvas.fillRect(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(canvas.bgImage, baseX, baseY, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(0xffff00);
        graphics.drawRect(baseX + worldPos[0] - 4, baseY + worldPos[1] - 4, 8, 8);
        if (mapState == 1) {
            canvas.drawWindow(10 + baseX, 170 + baseY, 155, canvas.fontHeight + 10, 1);
            graphics.setColor(16445378);
            graphics.drawString(canvas.textLines[0], GameCanvas.screenWidth / 2, 175 + baseY + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // The world menu, screen 141: where the player is.
    public void drawWorldMap() {
        canvas.drawWindow(10 + baseX, 80 + baseY, 155, 2 * canvas.fontHeight + 16, 1);
        graphics.setColor(16445378);
        graphics.drawString(canvas.readTextLine("/data/map/a" + gameState.area + "/map_name.txt", gameState.mapNo, 15), GameCanvas.screenWidth / 2, 88 + baseY + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("Lv " + gameState.level, GameCanvas.screenWidth / 2, 88 + baseY + canvas.fontHeight + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
    }

    // The reward panel, screen 9: what setCharacterStat gave.
    public void drawRewardPanel() {
        canvas.drawWindow(10 + baseX, 80 + baseY, 155, canvas.fontHeight + 16, 1);
        graphics.setColor(16445378);
        graphics.drawString(canvas.subtitle, GameCanvas.screenWidth / 2, 88 + baseY + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
    }

    // The NPC list, screen 161: four entry titles from listTop, the row listOffset highlighted.
    public void drawMenuList(int n) {
        canvas.drawWindow(10 + baseX, 30 + baseY, 155, 4 * canvas.fontHeight + 20, 1);
        canvas.drawTwoIconBar(9207904, cursorFrame[0], cursorFrame[1], 36 + baseX, 40 + baseY + listOffset * canvas.fontHeight, 104);
        if (listTop > 0) {
            graphics.drawImage(menuImages[6], GameCanvas.screenWidth / 2, 32 + baseY, Graphics.HCENTER | Graphics.TOP);
        }
        if (listTop + 4 < canvas.entryTitles.length) {
            graphics.drawImage(menuImages[7], GameCanvas.screenWidth / 2, 48 + baseY + 4 * canvas.fontHeight, Graphics.HCENTER | Graphics.BOTTOM);
        }
        for (int i = 0; i < 4 && listTop + i < canvas.entryTitles.length; i++) {
            graphics.setColor(i == listOffset ? 16510917 : 7102787);
            graphics.drawString(canvas.entryTitles[listTop + i], GameCanvas.screenWidth / 2, 40 + baseY + i * canvas.fontHeight + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // A message box with the alert text (canvas.textLines).
    public void drawFooterLines() {
        canvas.drawWindow(10 + baseX, 80 + baseY, 155, 2 * canvas.fontHeight + 16, 1);
        graphics.setColor(16445378);
        for (int i = 0; i < 2 && i < canvas.textLines.length; i++) {
            graphics.drawString(canvas.textLines[i], GameCanvas.screenWidth / 2, 88 + baseY + i * canvas.fontHeight + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Screen or window 134: the quest chat, two lines of canvas.wrappedLines a page (chatPage)
     * under the NPC's name. Otherwise the shop (114): the rows openShop loaded.
     */
    public void drawShopPanel() {
        if (screenType == 134 || subScreen == 134) {
            canvas.drawWindow(0, GameCanvas.screenHeight - 3 * canvas.fontHeight - 12, GameCanvas.screenWidth, 3 * canvas.fontHeight + 12, 2);
            graphics.setColor(0);
            graphics.drawString(actors[gameState.targetIdx[0]].name, 15, GameCanvas.screenHeight - 3 * canvas.fontHeight - 11 + canvas.fontOffset, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(0xffffff);
            for (int i = 0; i < 2 && canvas.chatPage * 2 + i < canvas.wrappedLines.length; i++) {
                graphics.drawString(canvas.wrappedLines[canvas.chatPage * 2 + i], 10, GameCanvas.screenHeight - 42 + i * canvas.fontHeight + canvas.fontOffset, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            canvas.drawWindow(10 + baseX, 30 + baseY, 155, shopLines.length * canvas.fontHeight + 16, 1);
            graphics.setColor(0);
            for (int i = 0; i < shopLines.length; i++) {
                graphics.drawString(shopLines[i], GameCanvas.screenWidth / 2, 38 + baseY + i * canvas.fontHeight + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    // The text window (7, 162): the entry's title and four lines of its text from textScroll.
    public void drawDialogFrame(int n) {
        canvas.drawWindow(10 + baseX, 30 + baseY, 155, 5 * canvas.fontHeight + 24, n);
        graphics.drawImage(menuImage, GameCanvas.screenWidth / 2, 34 + baseY, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(16445378);
        graphics.drawString(canvas.pageLines[0], GameCanvas.screenWidth / 2, 40 + baseY + canvas.fontOffset, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < 4 && 1 + textScroll + i < canvas.pageLines.length; i++) {
            graphics.drawString(canvas.pageLines[1 + textScroll + i], 18 + baseX, 44 + baseY + (i + 1) * canvas.fontHeight + canvas.fontOffset, Graphics.LEFT | Graphics.TOP);
        }
    }

    // Soft-key labels in the bottom corners.
    public void drawArrows(int n, Image left, Image right) {
        if (left != null) graphics.drawImage(left, 2, GameCanvas.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
        if (right != null) graphics.drawImage(right, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    // Ground shadow (cell 229), bottom-centred at (x, y).
    public void drawShadow(int x, int y) {
        drawIconAt(graphics, 229, x, y, Graphics.HCENTER, Graphics.BOTTOM);
    }

    // The player has no separate layers in front of or behind its sprite.
    public void drawPlayerLayer(int n) {
    }

    // The walk cycle: cells 0, 1, 0, 2 of the player's facing.
    public void drawSprite() {
        drawPlayer(actors[0].pos[0], actors[0].pos[1], gameState.playerFrameBase + WALK[walkTick / 3] + actors[0].facing * 3, false);
    }

    public void drawPlayerIdle() {
        drawPlayer(actors[0].pos[0], actors[0].pos[1], gameState.playerFrameBase + actors[0].facing * 3, false);
    }

    // Over an NPC: mark 0 while it has a quest chat, mark 1 while it has entries.
    public void drawNpcMark(int idx, int x, int y) {
        if (actors[idx].questChat >= 0) {
            graphics.drawImage(markImages[0], x, y, Graphics.HCENTER | Graphics.BOTTOM);
        } else if (actors[idx].menuId != -1) {
            graphics.drawImage(markImages[1], x, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    // Player cell bottom-centred at (x, y); mirror flips it.
    public void drawPlayer(int x, int y, int cell, boolean mirror) {
        if (canvas.cellImages == null || canvas.cellImages[cell] == null) return;
        Image img = canvas.cellImages[cell];
        if (mirror) {
            graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            graphics.drawImage(img, x, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    public void fillAlphaRect(int rgb, int alpha, int x, int y, int w, int h) {
        fillRect(graphics, (alpha << 24) | (rgb & 0xFFFFFF), x, y, w, h);
    }

    public Image loadSprite(String path, int a, int b, int c, int d) {
        byte[] bytes = canvas.loadMonData(path, a, b, c, d);
        return bytes == null ? null : Image.createImage(bytes, 0, bytes.length);
    }

    // A sound effect, recorded as the current music (GameCanvas.playTrack plays no effect ids).
    public void playSound(int id, boolean loop) {
        currentMusic = id;
        canvas.playTrack(loop, id, canvas.soundOption);
    }

    // An area trigger stops the player and runs its code as a state (145 on map 217 starts the boss chat).
    public void goToMenu(int code) {
        startScript();
        setDialogState(code, false);
    }

    // The player's swing: sound effect 89 (90 is a monster's blow).
    public void playSwingSound() {
        playSound(89, false);
    }

    // A skill's mana cost, row skillId of /data/skill_mp.txt, into tmpY; nothing else stops a skill.
    public boolean isSkillBlocked(int skillId) {
        tmpY = canvas.readShortArray("/data/skill_mp.txt", 1, skillId)[0];
        return false;
    }

    /**
     * Puts item dropItem[step] of a drop into the bag as the new game's rows are: equipment (ids
     * below 1600) a row of its own {id, -1, level 1, -1}, goods onto their stack below maxStack or
     * a new row {id, 1, -1, -1}; false when the bag (bagPages * 7 rows) is full.
     */
    public boolean applyItem(int actor, int step) {
        int id = actors[actor].dropItem[step];
        for (int i = 0; id >= 1600 && i < gameState.storage[0].size(); i++) {
            if (getSlotField(0, i) == id && getSlotField(1, i) < maxStack) {
                gameState.storage[1].setElementAt(new Integer(getSlotField(1, i) + 1), i);
                return true;
            }
        }
        if (gameState.storage[0].size() >= gameState.bagPages * 7) {
            return false;
        }
        gameState.storage[0].addElement(new Integer(id));
        gameState.storage[1].addElement(new Integer(id < 1600 ? -1 : 1));
        gameState.storage[2].addElement(new Integer(id < 1600 ? 1 : -1));
        gameState.storage[3].addElement(new Integer(-1));
        return true;
    }

    // After an item is taken, the counter bar: "name a/b", a the number of it in the bag, b maxStack.
    public void showGameMessage(int actor, int step) {
        int id = actors[actor].dropItem[step];
        itemBarCounts[0] = 0;
        for (int i = 0; i < gameState.storage[0].size(); i++) {
            if (getSlotField(0, i) == id) {
                itemBarCounts[0] += Math.max(1, getSlotField(1, i));
            }
        }
        itemBarCounts[1] = maxStack;
        itemBarLabel = actors[actor].dropItemStr[step - 1] + " ";
        itemBarTimer = 0;
    }

    // Nothing sets gameState.cutsceneFlag, so no load reaches this; what it would prepare is not known.
    public void drawCutscene() {
    }

    // Whether an actor can take a step in its facing: onto the map, on a ground cell below 50.
    public boolean canMove(int idx) {
        int x = actors[idx].pos[0] - camera[0] + STEP_X[actors[idx].facing];
        int y = actors[idx].pos[1] - camera[1] + STEP_Y[actors[idx].facing];
        return x >= 0 && y >= 0 && x < mapSize[0] && y < mapSize[1] && gameState.pathTable[y / 24][x / 24] % 100 < 50;
    }

    // One cell layer of the visible tiles (0 ground, 1 top; top cell 0 is none) from the area's tile image.
    private void drawCells(int layer) {
        Image tiles = (Image) gameState.tileData;
        if (tiles == null) return;
        for (int r = -camera[1] / 24; r < mapTiles[0] && r <= -camera[1] / 24 + viewTiles[0]; r++) {
            for (int c = -camera[0] / 24; c < mapTiles[1] && c <= -camera[0] / 24 + viewTiles[1]; c++) {
                int cell = layer == 0 ? gameState.pathTable[r][c] % 100 : gameState.pathTable[r][c] / 100;
                if (layer == 0 || cell != 0) {
                    int x = camera[0] + c * 24;
                    int y = camera[1] + r * 24;
                    graphics.setClip(x, y, 24, 24);
                    graphics.drawImage(tiles, x - cell % 10 * 24, y - cell / 10 * 24, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // A walking monster's step of 4 pixels: up here; left, down and right in the three below.
    public void stepUp(int idx, int b, boolean c) {
        actors[idx].pos[1] -= 4;
    }

    public void stepLeft(int idx, int b, boolean c) {
        actors[idx].pos[0] -= 4;
    }

    public void stepDown(int idx, int b, boolean c, boolean d) {
        actors[idx].pos[1] += 4;
    }

    public void stepRight(int idx, int b, boolean c, boolean d) {
        actors[idx].pos[0] += 4;
    }

    // A monster that turns toward the player, or starts to walk, begins its walk frames afresh.
    public void moveActorTo(short dir, int idx) {
        if (actors[idx].action != walkAction || actors[idx].facing != dir) {
            actors[idx].frame = -1;
        }
    }

    // A monster back to idle, its wander count from 0.
    public void resetActor(int idx) {
        actors[idx].action = idleAction;
        actors[idx].frame = 0;
        actors[idx].delayCount[0] = 0;
    }

    // A damage number over actor idx: the newest in slot 0, the two before it a slot on.
    public void damageActor(int idx, int dmg) {
        for (int s = 2; s > 0; s--) {
            actors[idx].popupAge[s] = actors[idx].popupAge[s - 1];
            actors[idx].popupDamage[s] = actors[idx].popupDamage[s - 1];
        }
        actors[idx].popupAge[0] = 0;
        actors[idx].popupDamage[0] = dmg;
    }

    // A monster at 0 hp stops and blinks (lifeState 1, timer from 0); stepFieldActors then leaves its drop.
    public void killActor(int idx) {
        resetActor(idx);
        actors[idx].stats[3] = 0;
        actors[idx].lifeState = 1;
        actors[idx].timer = 0;
        if (gameState.targetIdx[1] == idx) {
            gameState.targetIdx[1] = -1;
        }
    }

    // The player (idx 0) falls: it blinks out (lifeState 1) and the defeat alert follows (137).
    public void killPlayer(int idx) {
        actors[idx].lifeState = 1;
        actors[idx].timer = 0;
        setDialogState(137, false);
    }

    // Only [1] is read, by branches that do nothing.
    public short[] getMonsterSize(short typeId) {
        return new short[] { 0, typeId };
    }

    public void drawIconAt(Graphics g, int cell, int x, int y, int h, int v) {
        if (canvas.cellImages == null || canvas.cellImages[cell] == null) return;
        g.drawImage(canvas.cellImages[cell], x, y, h | v);
    }

    // Behind a menu only the tiles are let go (the figures still draw).
    public void releaseMapImages() {
        gameState.tileData = null;
    }

    public void reloadMapImages() {
        gameState.tileData = canvas.loadImage("/img/map/" + gameState.area);
    }

    public void reloadNpcImages() {
        loadActorImages();
    }

    // The list cursor and the NPC marks.
    public void reloadUi() {
        cursorFrame = new Image[] { canvas.loadImage("/img/ui/21"), canvas.loadImage("/img/ui/22") };
        markImages = new Image[] { canvas.loadImage("/img/ui/49"), canvas.loadImage("/img/ui/50") };
    }

    public void openStatusScreen() {
        menuState = 13;
    }

    // The title's settings screen: speed and sound.
    public void openOptionScreen() {
        canvas.loadOptionImages();
        canvas.menuRow = 0;
        menuState = 15;
    }

    // The window body of screens 3 to 6, inset pixels in, in the given drawWindow style (9 draws none).
    public void drawFrame(int inset, int style) {
        canvas.drawWindow(5 + inset + baseX, 5 + inset + baseY, 166 - 2 * inset, 192 - 2 * inset, style);
    }

    // Two choice labels centred at xa and xb; sel (0 or 1) is highlighted.
    public void drawChoice(String a, String b, int xa, int xb, int y, int sel) {
        int color = graphics.getColor();
        graphics.setColor(sel == 0 ? 0xFFFF00 : color);
        graphics.drawString(a, xa, y, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(sel == 1 ? 0xFFFF00 : color);
        graphics.drawString(b, xb, y, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(color);
    }

    public void closeDialog() {
        menuImage = null;
        clearMessage();
        setScreenType(playPhase);
    }

    /**
     * The shop's stock, /data/item/shop_{kind}.txt ({count, id, ...}, up to eight ids), as rows
     * of name and price (item table column 9, or 7 for goods) in shopLines.
     */
    public void openShop(int kind) {
        short[] stock = canvas.readShortArray("/data/item/shop_" + kind + ".txt", 9, 0);
        shopLines = new String[stock[0]];
        for (int i = 0; i < stock[0]; i++) {
            loadItemInfo(stock[1 + i], (short) -1, 102, true, false);
            shopLines[i] = canvas.subtitle + "  " + Math.max(itemStats[9], itemStats[7]);
        }
    }

    // A quest chat ends in its NPC's event (npcData column 10, chat line column 11), if it has one
    // the story has not passed (gameState.eventId, the last turn ended: see endEvent).
    public boolean isCardAvailable(int npc) {
        short[] row = gameState.npcData[npc - 1];
        if (row[10] == 0 || row[10] <= gameState.eventId) {
            return false;
        }
        spawnEvent(row[10], row[11], row[11]);
        return true;
    }

    public void finishNpcEvent(int npc) {
    }

    /**
     * Rebuilds a smith list from the inventory, in its order: kind 1 the item list (itemIds,
     * itemSlots), kinds 2 to 4 the material list (materialIds, materialSlots), of the entries with
     * ids from..to; kind 3 also takes the stones 3432-3434, kind 4 the stones 3435-3437. Kind 0
     * lists as items the ids from..to that have a row in /data/item/jewel_material_no.txt.
     */
    public void collectItems(int from, int to, int kind) {
        Vector ids = new Vector();
        Vector slots = new Vector();
        for (int id = from; kind == 0 && id <= to; id++) {
            if (canvas.readShortArray("/data/item/jewel_material_no.txt", 7, id % 200)[0] > 0) {
                ids.addElement(new Integer(id));
            }
        }
        for (int i = 0; kind != 0 && i < gameState.storage[0].size(); i++) {
            int id = getSlotField(0, i);
            if (id >= from && id <= to || kind == 3 && id >= 3432 && id <= 3434 || kind == 4 && id >= 3435 && id <= 3437) {
                ids.addElement(new Integer(id));
                slots.addElement(new Integer(i));
            }
        }
        short[] list = new short[ids.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = ((Integer) ids.elementAt(i)).shortValue();
        }
        if (kind <= 1) {
            itemIds = list;
            itemSlots = slots;
        } else {
            materialIds = list;
            materialSlots = slots;
        }
    }

    public int getSlotField(int field, int slot) {
        return ((Integer) gameState.storage[field].elementAt(slot)).intValue();
    }

    public short readSlotField(int field, int slot) {
        return (short) getSlotField(field, slot);
    }

    /**
     * Loads item id: its name (/data/item/item_name_{id/200}.txt, line id%200) into the canvas
     * text that target names (loadTextLines: 101 title, 102 subtitle); with b, its level from
     * inventory slot (field 2) into itemLevel; with a, its row of /data/item/item_info_{id/200}.txt
     * ({tier, six stat bonuses, goods value, 0, value}), equipment (ids below 1600) gaining a tenth
     * of its bonuses a level above 1 (-1 counts as 1, as the smith shows it). Target 102 loads the item shown (itemStats), 101 the item
     * worn (wornStats), whose stats removeEquipStats takes off the player.
     */
    public void loadItemInfo(short id, short slot, int target, boolean a, boolean b) {
        canvas.loadTextLines(canvas.readTextLine("/data/item/item_name_" + id / 200 + ".txt", id % 200, 12), 12, 1, target);
        if (b) {
            itemLevel = getSlotField(2, slot);
        }
        if (a) {
            int[] stats = canvas.readIntArrayFile("/data/item/item_info_" + id / 200 + ".txt", 10, id % 200);
            for (int i = 1; i < 7 && id < 1600; i++) {
                stats[i] = stats[i] * (9 + Math.max(1, itemLevel)) / 10;
            }
            if (target == 101) {
                wornStats = stats;
            } else {
                itemStats = stats;
            }
        }
    }

    // The item on the rolling panel: item id of inventory slot, at its level as the smith shows it (-1 as 1).
    public void showMessageAt(short id, int slot, boolean a) {
        loadItemInfo(id, (short) slot, 102, a, true);
        itemLevel = Math.max(1, itemLevel);
    }

    // The gem socketed in the worn item: its stats join wornStats, to come off with the item's.
    public void addGemStats(short id, int target) {
        int[] stats = canvas.readIntArrayFile("/data/item/item_info_" + id / 200 + ".txt", 10, id % 200);
        for (int i = 1; i < 7; i++) {
            wornStats[i] += stats[i];
        }
    }

    // The crafting list's highlighted recipe (itemCursor): its name and stats.
    public void refreshItemInfo(boolean a, boolean b, boolean c) {
        loadItemInfo(itemIds[itemCursor], (short) -1, 102, true, false);
    }

    // An item's worth in the smith's prices: the sum of its six stat bonuses.
    public int sumStatBonuses(int[] stats) {
        return stats[1] + stats[2] + stats[3] + stats[4] + stats[5] + stats[6];
    }

    // Takes the worn item's stats (wornStats) off the player's bonuses (stats 6-11).
    public void removeEquipStats() {
        for (int i = 0; i < 6; i++) {
            gameState.stats[6 + i] -= wornStats[1 + i];
        }
        wornStats = new int[10];
    }

    // Puts the item shown (itemStats) and what was loaded as worn since (wornStats) on the player's bonuses.
    public void refreshEquipStats() {
        for (int i = 0; i < 6; i++) {
            gameState.stats[6 + i] += itemStats[1 + i] + wornStats[1 + i];
        }
        wornStats = new int[10];
    }

    // After the inventory changed: the worn items' ids (items 0-7) follow their slots (items 8-15).
    public void updateInventory(int n) {
        for (int i = 0; i < 8; i++) {
            if (gameState.items[8 + i] != -1) {
                gameState.items[i] = readSlotField(0, gameState.items[8 + i]);
            }
        }
    }

    /**
     * Saves the game into slot: marks the slot used, with its map (area * 100 + mapNo) and level,
     * adds the play time since the last save, and writes the game with the camera, first tile,
     * player position and facing (GameCanvas.saveGameState). The caller writes the slot table.
     */
    public void saveGame(int slot) {
        canvas.saveSlots[2 * slot] = 1;
        canvas.saveSlots[2 * slot + 1] = gameState.area * 100 + gameState.mapNo;
        canvas.saveSlots[4 + slot] = gameState.level;
        canvas.currentTime = nowMillis();
        canvas.updatePlayTime(slot);
        canvas.sessionStart = canvas.currentTime;
        canvas.saveGameState(camera, tileOffset, actors[0].pos, actors[0].facing, slot);
    }

    // The smith's panels draw text and boxes; their images are loaded by DialogScreen.loadResources.
    public void loadEnhanceImages() {
    }

    // The arrows that show a smith list goes on above or below.
    public void loadItemIcons() {
        cursorImages = new Image[] { canvas.loadImage("/img/ui/23"), canvas.loadImage("/img/ui/24") };
    }

    public void releaseItemIcons() {
        cursorImages = null;
    }
}
