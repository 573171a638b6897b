/*
 * Runs the game on a MIDP Canvas. A java.util.Timer fires ScheduledTick tasks that call run(), and
 * run() schedules the next tick with a scene-dependent delay before repainting, so ticks keep
 * coming while each run() is reached. paint, keyPressed and keyReleased dispatch on the int field
 * scene to the splash, title, stage or dialog screen that changeScene builds while dropping the
 * others. Game progress lives in gameState and the saved position fields, and save and load
 * helpers pass them as big-endian ints through the shared recordData buffer to RMS record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏主画布：负责场景切换、绘制、按键分发以及存档读写。
 */
public class GameCanvas extends Canvas implements Runnable {

    Display display;
    // 当前绘制用的 Graphics
    Graphics graphics;
    /**
     * Drawing context of offscreenImage, a fixed 480 by 480 image made in the constructor whatever
     * the real screen size.
     */
    Graphics offscreenGraphics;
    Image offscreenImage;
    GGame game;
    SplashAnimation splash;
    TitleScreen titleScreen;
    StageScreen stageScreen;
    DialogScreen dialogScreen;
    MidiPlayer midi;
    /**
     * The one GameState of the running game. resetGameState clears it, loadGameState and
     * setupNewGame fill it, and saveGameState writes it out. loadSlotsData loads each existing
     * save into it to read its level, so after start-up it holds the last slot loaded.
     */
    GameState gameState = new GameState();
    Actor savedPlayer;
    Random random = new Random();
    Thread thread;
    Timer timer;

    // 键码常量
    public final int keyUpCode = -1;
    /**
     * The negative codes are compared directly with what keyPressed and keyReleased receive,
     * because mapKey passes any code it does not list through unchanged.
     */
    public final int keyDownCode = -2;
    public final int keyLeftCode = -3;
    public final int keyRightCode = -4;
    public final int fireKey = -5;
    public final int leftSoftKey = -6;
    public final int rightSoftKey = -7;
    public final int keyLeftSoft = 90;
    public final int keyRightSoft = 92;
    /**
     * keyNum0Code to keyNum9Code are 48 to 57, the codes Canvas reports for the number keys 0 to
     * 9; mapKey also returns them for ten letter keys.
     */
    public int keyNum0Code = 48;
    public int keyNum1Code = 49;
    public int keyNum2Code = 50;
    public int keyNum3Code = 51;
    public int keyNum4Code = 52;
    public int keyNum5Code = 53;
    public int keyNum6Code = 54;
    public int keyNum7Code = 55;
    public int keyNum8Code = 56;
    public int keyNum9Code = 57;
    public final int keyU = 117;
    public final int keyJ = 106;
    public final int keyNum8 = 1;
    public final int keyDown = 2;
    public final int keyNum5 = 3;
    public final int keyNum3 = 4;
    /**
     * Values compared with scene. changeScene never stores 12: asking for sceneConsole, like
     * asking for 3, leaves scene at 4.
     */
    public final int sceneConsole = 12;
    public final int sceneInput = 11;
    public final int sceneStage = 6;
    public final int sceneDialog = 7;
    public final int keyNum1 = 99;
    public static final int MAX_DEPTH = 24;
    // 单个汉字的宽度
    public static int charSize;

    // 当前场景 ID
    int scene = 0;
    int subScene = 0;
    /**
     * Lookup table of 256 CRC-32 entries used by crcOf. It is null until initCrcTable runs and
     * again after clearCrcTable, and every PNG helper that writes a CRC needs it filled.
     */
    int[] crcTable;
    /**
     * Static and set once by the constructor after full-screen mode is switched on, so they hold
     * the full-screen size; computeOffsets and the draw helpers read them.
     */
    static int screenWidth;
    static int screenHeight;

    Image bgImage;
    Image frameImage;
    Image[] optionImages;
    Image[] numArr;
    Image[] cellImages;
    Image[] largeImages;
    Image[] iconImages;
    Image[] loadingImages;
    Image cornerImage;
    Image[] titleArr;
    Image[] effectImages;

    // 定时器延迟时间（毫秒）
    int[] delays = { 210, 160, 110, 55, 5 };
    /**
     * Stored as the first option value. run() uses delays[speedOption + 1], handleOptionKey keeps
     * it in 0 to 3, and drawOptions shows it as filled pips.
     */
    int speedOption = 2;
    /**
     * 0 or 1, cycled by handleOptionKey and passed with every playTrack call; saved as the second
     * option value.
     */
    int soundOption = 1;
    /**
     * playTrack plays nothing unless this is 1; loadOptions sets it from the fourth option value.
     */
    int musicEnabled = 1;
    int diff = 1;
    int lastScore = 0;
    // 记录存储读写用的缓冲
    int[] recordData;
    /**
     * resumeFromHide restarts music in scenes 6 and 7 only when this equals 99.
     */
    int mapReady = 0;
    /**
     * Raised by prepareEnding and stored as the sixth option value, so it survives restarts.
     */
    int clearCount = 0;
    /**
     * Stored as the seventh option value and restored by loadOptions.
     */
    int spawnCount = 0;
    /**
     * xOff and yOff place the 176 by 202 design area on the real screen; computeOffsets sets them
     * and the draw helpers add them to their coordinates.
     */
    int xOff = 0;
    int yOff = 0;
    boolean paused = false;
    // 覆层绘制标志
    boolean overlay = false;
    boolean ready2 = false;
    /**
     * Set to true by handleLoadKey and setupNewGame just before the stage or dialog screen is
     * built, and cleared by resetGameState.
     */
    boolean restorePending = false;
    boolean sceneShown = false;
    boolean stateDirty = false;
    boolean music = true;
    boolean soundChanged = false;
    /**
     * True only from setupNewGame until the next updatePlayTime, which then starts the slot's time
     * from zero and clears the flag.
     */
    boolean freshPlayTime = false;
    boolean coop = false;
    int coopRole = 0;
    boolean advancePending = false;
    boolean menuLocked = false;
    boolean godMode = false;
    boolean eventFinished = false;
    boolean inEpilogue = false;
    Image cardImage;

    String[] pageLines;
    String[] entryTitles;
    String title;
    String subtitle;
    String footer;
    String[] menuChoices;
    String[] textLines;
    String[] wrappedLines;
    String[] names2;
    String[] descriptions;
    String[] lines3;
    String[] labels2;
    String[] names;
    String message;
    String hint;
    String[] options;

    int pageIndex = 0;
    /**
     * Options row, 0 for speed and 1 for sound; handleOptionKey wraps it within 0 to 1 and
     * drawOptions moves the highlight bar 20 px per row.
     */
    int menuRow = 0;
    /**
     * Help page 0 to 12; it indexes helpLengths and helpRead and picks the file
     * /data/method_<n>.txt.
     */
    int helpPage = 0;
    /**
     * Save slot under the cursor. handleLoadKey and setupNewGame use it as the slot number and
     * index saveSlots at cursor * 2, so it has to be 0 or 1.
     */
    int cursor = 0;
    /**
     * Thirteen flags, one per help page. handleHelpKey sets a page's flag once it is scrolled to
     * the end or has nothing to scroll, and checkHelpRead needs all thirteen set.
     */
    int[] helpRead;
    // 上次按键码
    int key = 999;
    int depth;
    /**
     * Page of the text last wrapped by wrapText, which resets it to 0 and sets chatPages to the
     * page count at two lines a page.
     */
    int chatPage = 0;
    int chatPages = 0;
    int idleTicks = 0;
    /**
     * Millisecond time from BaseScreen.nowMillis taken when a game is started or loaded;
     * updatePlayTime subtracts it from currentTime.
     */
    long sessionStart = 0L;
    long currentTime = 0L;
    // 各关卡说明的行数
    int[] helpLengths = { 20, 8, 11, 7, 10, 8, 9, 8, 9, 11, 10, 7, 6 };
    /**
     * First body line shown by drawHelpPage, from 0 to helpLengths[helpPage] - 6; any page change
     * resets it to 0.
     */
    int scroll = 0;
    /**
     * 99 hides the loading bar. handleLoadKey walks it through 1 to 8 while a save loads and then
     * sets it back to 99.
     */
    int loadStep = 99;
    int[] counts;
    /**
     * Camera, tile offset, player position and facing kept for the next screen. saveGameState
     * writes the caller's values at offsets 0 to 6, loadGameState restores these fields from them,
     * resetGameState sets them to 0 or -1, and setupNewGame sets fixed start values.
     */
    short[] savedTileOffset = { 0, 0 };
    short[] savedCamera = { -1, -1 };
    short[] savedPlayerPos = { -1, -1 };
    short savedFacing = -1;
    short moveStep = 0;
    short active = -1;
    short[] tiles;
    short saved = -1;
    short lastAction = -1;
    int stepCounter = 0;
    boolean vibrateOn = false;
    boolean loadingDone = false;
    boolean autoMode = false;
    boolean demoMode = false;
    /**
     * Six ints: [0] and [2] are -1 when slot 0 or 1 is empty, [1] and [3] hold the map code whose
     * hundreds pick the map_name folder and whose remainder picks the line, and [4] and [5] hold
     * the levels shown in the slot list.
     */
    int[] saveSlots;
    /**
     * Play time per slot as [slot][hours, minutes, seconds]; updatePlayTime keeps minutes and
     * seconds below 60 and saveSlotsData stores all six values.
     */
    int[][] playTimeMatrix;
    int activeSlot = -1;
    /**
     * Slot whose stored time updatePlayTime adds onto; -1 until a game is started or loaded.
     */
    int currentSlot = -1;
    /**
     * Thirteen 0 or 1 flags created by loadMissions; markMissionDone sets one and saves the whole
     * array.
     */
    int[] missionDone;
    String versionText;
    int frameCount = 0;
    boolean resumed = true;
    // 帧计数器
    public static int frameCounter = 0;
    Font font;
    boolean fontReady = false;
    /**
     * Height of the small system font, refreshed by each paint; the bar helpers use it as the
     * height of one text row.
     */
    int fontHeight;
    int textX = 0;
    int textGap = 2;
    /**
     * Added to the y of drawn strings so text sits a few pixels lower inside the bars drawn at the
     * same y.
     */
    int fontOffset = 3;
    Runtime runtime;
    long memoryKb;
    long freeKb;
    long usedKb;
    public Image logo;

    /**
     * 进入后台：停止音乐，游戏中行走的角色停下。
     */
    protected void hideNotify()
    {
        // midi is created only by changeScene(1), so that scene must have run before the canvas
        // can be hidden.
        midi.stop();

        // Only player actor 0, walking in the play phase of the current scene and not paused, is
        // stopped and set idle at frame 0, so it does not keep walking while the game is hidden.
        if (scene == sceneDialog && dialogScreen.screenType == dialogScreen.playPhase
                && dialogScreen.actors[0].action == dialogScreen.walkAction && !paused)
        {
            dialogScreen.stopPlayer();
            dialogScreen.actors[0].action = dialogScreen.idleAction;
            dialogScreen.actors[0].frame = 0;
        }
        else if (scene == sceneStage && stageScreen.screenType == stageScreen.playPhase
                && stageScreen.actors[0].action == stageScreen.walkAction && !paused)
        {
            stageScreen.stopPlayer();
            stageScreen.actors[0].action = stageScreen.idleAction;
            stageScreen.actors[0].frame = 0;
        }

        // While resumed is false, paint draws only the continue hint and keyPressed waits for the
        // fire key.
        resumed = false;
    }

    /**
     * 绘制继续提示：黑底上居中两行文字。
     */
    public void drawContinueHint()
    {
        // fillRect takes the colour first, so this clears the whole screen to colour 0 before the
        // text goes on top.
        fillRect(0, 0, 0, screenWidth, screenHeight);
        graphics.setColor(16445378);
        // Both strings are centred on screenWidth / 2, the first 5 px below the vertical middle
        // and the second 25 px under it.
        graphics.drawString("\u6309\u786e\u8ba4\u952e", screenWidth / 2, screenHeight / 2 + 5, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("\u7ee7\u7eed\u6e38\u620f", screenWidth / 2,
            screenHeight / 2 + 5 + 25, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * 从后台恢复：重新激活并恢复背景音乐。
     */
    public void resumeFromHide()
    {
        // Setting resumed first makes the next paint draw the scene again instead of the hint.
        resumed = true;
        int savedTrack = midi.playingTrack;
        // A paused game stays silent. Scenes 6 and 7 resume track 18 only when mapReady is 99. Other
        // scenes above 2 always resume track 18, and scenes 0 to 2 stay silent.
        if (paused)
        {
        }
        else
        {
            if (scene == sceneStage || scene == sceneDialog)
            {
                if (mapReady == 99)
                {
                    playTrack(true, 18, soundOption);
                }
            }
            else
            {
                if (scene > 2)
                {
                    playTrack(true, 18, soundOption);
                }
            }
        }
    }

    /**
     * Empty: coming back to the foreground does not resume play; keyPressed calls resumeFromHide
     * once the fire key is pressed.
     */
    protected void showNotify()
    {
    }

    public GameCanvas(GGame game)
    {
        this.game = game;
        resumed = true;
        // Full-screen mode is switched on before getWidth and getHeight are read, so the stored
        // size is the full-screen one.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();

        // computeOffsets needs screenWidth and screenHeight, which are set just above.
        computeOffsets();
        initCharWidth(-1);

        offscreenImage = Image.createImage(480, 480);
        offscreenGraphics = offscreenImage.getGraphics();

        // drawLoadingBar uses these three images: loadingImages[0] and [1] alternate with each step, and
        // [2] is drawn below them.
        loadingImages = new Image[3];
        for (int i1 = 0; i1 < 3; ++i1)
        {
            loadingImages[i1] = loadImage("/img/ui/" + (25 + i1));
        }
        timer = new Timer();
        // Only the first tick is scheduled here, one second after construction; every later tick
        // is scheduled by run() itself.
        timer.schedule(new ScheduledTick(this, this), 1000L);
    }

    /**
     * 更新加载进度并绘制进度条。
     */
    public void setLoadStep(int wave)
    {
        loadStep = wave;
        // No repaint is asked for; drawLoadingBar paints at once with the Graphics kept from the
        // last paint.
        drawLoadingBar();
    }

    /**
     * 当前地图是否为特殊地图。
     */
    public boolean isSpecialMap()
    {
        // This set of (area, mapNo) pairs matches the one in playMapMusic that plays track 22.
        // Change both together.
        boolean result = false;
        if (gameState.area == 1 && gameState.mapNo == 17)
        {
            result = true;
        }
        else if (gameState.area == 2 && gameState.mapNo == 13)
        {
            result = true;
        }
        else if (gameState.area == 3 && gameState.mapNo == 15)
        {
            result = true;
        }
        else if (gameState.area == 4 && gameState.mapNo == 14)
        {
            result = true;
        }
        else if (gameState.area == 5 && gameState.mapNo == 16)
        {
            result = true;
        }
        else if (gameState.area == 6 && gameState.mapNo == 21)
        {
            result = true;
        }
        else if (gameState.area == 7 && gameState.mapNo == 18)
        {
            result = true;
        }
        else if (gameState.area == 8 && gameState.mapNo == 3)
        {
            result = true;
        }
        else if (gameState.area == 8 && gameState.mapNo == 7)
        {
            result = true;
        }
        else if (gameState.area == 8 && gameState.mapNo == 11)
        {
            result = true;
        }
        else if (gameState.area == 8 && gameState.mapNo == 15)
        {
            result = true;
        }
        else if (gameState.area == 8 && gameState.mapNo == 16)
        {
            result = true;
        }
        // Every other pair gives false, including all of areas 0 and 9.
        return result;
    }

    /**
     * 通关：记下通关次数并保存设置。
     */
    public void prepareEnding()
    {
        // saveOptions writes the new count at once as the sixth option value.
        clearCount++;
        saveOptions();
    }

    /**
     * 13 篇说明全部读完时标记第 0 个任务完成。
     */
    public void checkHelpRead()
    {
        // Mission 0 needs all 13 entries of helpRead to be nonzero.
        int all = 1;
        // The loop stops at the first page still unread.
        for (int i2 = 0; i2 < 13; ++i2)
        {
            if (helpRead[i2] != 0)
            {
            }
            else
            {
                all = 0;
                break;
            }
        }
        if (all != 0)
        {
            // markMissionDone writes to storage only the first time mission 0 is set.
            markMissionDone(0);
        }
    }

    /**
     * 主循环：按场景重新调度定时器后重绘。
     */
    public void run()
    {
        // The test sees the value before the increment, so frameCounter reaches 601 and is reset
        // to 0 on the following tick.
        if (frameCounter++ > 600) frameCounter = 0;
        // Scenes 1, 3 and 4 use delays[4], which is 5 ms, and the splash in scene 2 uses a fixed 5
        // ms, so these run at the fastest rate whatever speedOption holds.
        if (scene == 1 || scene == 3 || scene == 4)
        {
            timer.schedule(new ScheduledTick(this, this), delays[4]);
        }
        else if (scene == 2)
        {
            timer.schedule(new ScheduledTick(this, this), 5L);
        }
        else
        {
            // handleOptionKey keeps speedOption in 0 to 3, so this picks delays[1] to delays[4]: 160,
            // 110, 55 or 5 ms.
            timer.schedule(new ScheduledTick(this, this), delays[speedOption + 1]);
        }
        // repaint only queues a paint; serviceRepaints blocks until it has run, so each tick
        // finishes drawing before run() returns.
        repaint();
        serviceRepaints();
        try
        {
            // Together with the 5 ms sleep in the ScheduledTick constructor, a frame takes the
            // delay plus about 10 ms plus paint time. Example: speedOption 2 gives roughly 65 ms.
            Thread.sleep(5L);
        } catch (Exception ex)
        {
        }
    }

    protected void keyPressed(int rawKey)
    {
        // Letter keys are turned into digit codes first, so the screens only see the number-key
        // codes.
        int code = mapKey(rawKey);

        // While hidden every key but fire is dropped, and fire only resumes; it is not passed on
        // to any screen.
        if (!resumed)
        {
            if (code == fireKey)
            {
                resumeFromHide();
            }
            return;
        }
        if (scene == 2)
        {
        }
        // Scene 3 never reaches this check because changeScene stores 4 for it, so the title
        // screen gets keys only as scene 4.
        if (scene == 4)
        {
            titleScreen.onKeyPressed(code);
        }
        else if (scene == sceneStage)
        {
            stageScreen.handleKeyInput(code);
        }
        else if (scene == sceneDialog)
        {
            dialogScreen.handleKey(code);
        }
        else if (scene == sceneInput)
        {
            // The input scene only records the last code in key for other code to read.
            key = code;
        }
    }

    protected void keyReleased(int rawKey)
    {
        // Releases go through mapKey as presses do, so a letter key releases the same digit code
        // it pressed; only the stage and dialog scenes receive releases.
        int code = mapKey(rawKey);
        if (scene == sceneStage)
        {
            stageScreen.handleKeyRelease(code);
        }
        else if (scene == sceneDialog)
        {
            dialogScreen.handleKeyRelease(code);
        }
    }

    /**
     * 将全键盘字母键映射为数字键码。
     */
    public int mapKey(int rawKey)
    {
        // The codes are the lower-case letters m, r, t, y, f, g, h, v, b and n in that order,
        // giving digits 0 to 9; r t y, f g h and v b n form a 3 by 3 block on a QWERTY keyboard.
        switch (rawKey)
        {
            case 109:
                return keyNum0Code;
            case 114:
                return keyNum1Code;
            case 116:
                return keyNum2Code;
            case 121:
                return keyNum3Code;
            case 102:
                return keyNum4Code;
            case 103:
                return keyNum5Code;
            case 104:
                return keyNum6Code;
            case 118:
                return keyNum7Code;
            case 98:
                return keyNum8Code;
            case 110:
                return keyNum9Code;
            default:
                return rawKey;
        }
    }

    /**
     * 根据 scene 分发到对应场景的绘制。
     */
    public void paint(Graphics gfx)
    {
        try
        {
            // The Graphics is kept in a field so helpers called outside paint, such as
            // drawLoadingBar, keep drawing on it.
            this.graphics = gfx;

            // fontHeight is refreshed here, so helpers that use it need at least one paint first.
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            gfx.setFont(font);
            fontHeight = font.getHeight();

            // The font is set before this check, so the continue hint is drawn in the small font
            // too.
            if (!resumed)
            {
                drawContinueHint();
                return;
            }

            // Scene 1 draws nothing: its first paint moves on to the splash, so the records loaded
            // by changeScene(1) are in place before the splash starts.
            if (scene == 1)
            {
                changeScene(2);
            }
            else if (scene == 2)
            {
                splash.paint(gfx);
            }
            else if (scene == 3 || scene == 4 || scene == sceneInput)
            {
                titleScreen.paint(gfx);
            }
            else if (scene == sceneStage)
            {
                stageScreen.renderScene(gfx);
            }
            else if (scene == sceneDialog)
            {
                dialogScreen.paint(gfx);
            }

            if (overlay)
            {
                drawOverlay();
            }

        } catch (Exception ex)
        {
            // An exception from any screen is printed and the rest of the frame, including the
            // overlay, is skipped.
            ex.printStackTrace();
        }
    }

    /**
     * 在左上角显示内存使用情况。
     */
    void showMemoryUsage()
    {
        // Nothing is drawn while BaseScreen reports a lock.
        if (BaseScreen.isLocked()) return;
        // A collection is requested first so the free figure is less inflated by objects that are
        // already unreachable.
        System.gc();
        runtime = Runtime.getRuntime();
        // All three figures are in kilobytes, with used taken as total minus free.
        memoryKb = runtime.totalMemory() / 1024L;
        freeKb = runtime.freeMemory() / 1024L;
        usedKb = memoryKb - freeKb;

        graphics.setColor(255, 255, 255);
        graphics.setClip(0, 0, 180, 20);
        graphics.fillRect(0, 0, 180, 20);
        graphics.setColor(255, 0, 0);
        graphics.drawString("use=" + usedKb + "  free=" + freeKb, 0, 1, 0);
    }

    /**
     * 计算画面偏移量：以 176x202 的设计尺寸居中。
     */
    public void computeOffsets()
    {
        // A negative difference is kept whole instead of halved, so a screen narrower than the
        // design shifts it left by the full shortfall. Example: width 240 gives (240 - 176) / 2 =
        // 32, while width 128 gives -48.
        xOff = screenWidth - 176;
        if (xOff > 0)
        {
            xOff /= 2;
        }
        yOff = screenHeight - 202;
        if (yOff > 0)
        {
            yOff /= 2;
        }
    }

    /**
     * 切换场景。3 和 12 执行后都进入场景 4。
     */
    public void changeScene(int newScene)
    {
        switch (newScene)
        {
            // Each case builds the objects for the new scene, and scene is stored only after the
            // switch, so the new screen exists before scene names it.
            case 1:
                // Loads slots, options and missions from record storage and creates the MIDI
                // player; playTrack, stopMusic and hideNotify all need midi, so this must come
                // first.
                loadSlotsData();
                loadOptions();
                loadMissions();
                this.midi = new MidiPlayer();
                break;
            case 2:
                splash = new SplashAnimation(this, xOff, yOff);
                splash.setTimer(splash.minValue);
                break;
            case 3:
                // Dropping the splash lets its images be collected before the title images are
                // loaded.
                splash = null;
                titleScreen = new TitleScreen(this, xOff, yOff);
                titleScreen.loadTitleImages();
                titleScreen.setPhase(titleScreen.modeOne);
                playTrack(true, 15, soundOption);
                break;
            case 4:
                // Returning to the menu drops the stage and dialog screens and builds a fresh
                // title screen.
                dialogScreen = null;
                stageScreen = null;
                titleScreen = new TitleScreen(this, xOff, yOff);
                titleScreen.loadBackdrop();
                titleScreen.noopLoad();
                titleScreen.setPhase(titleScreen.modeThree);
                titleScreen.setState(2, false);
                titleScreen.setHoldLimit();
                titleScreen.timer = 40;
                // The menu always starts unpaused.
                paused = false;
                playTrack(true, 15, soundOption);
                break;
            case sceneStage:
                // The other screens are dropped and garbage-collected before the new screen is
                // built, so only one large screen is alive at a time. stopMusic here only stops
                // music.
                splash = null;
                dialogScreen = null;
                titleScreen = null;
                System.gc();
                stopMusic();
                // music is set false here and for the dialog scene; resetGameState sets it back to
                // true.
                music = false;
                stageScreen = new StageScreen(this, xOff, yOff);
                stageScreen.setScreenType(stageScreen.startMode);
                break;
            case sceneDialog:
                splash = null;
                stageScreen = null;
                titleScreen = null;
                System.gc();
                // Unlike the stage case, this does not call stopMusic; handleLoadKey and
                // setupNewGame stop music before asking for either scene.
                music = false;
                dialogScreen = new DialogScreen(this, xOff, yOff);
                dialogScreen.setScreenType(dialogScreen.startMode);
                break;
            case 12:
                // This reuses the current titleScreen object, so scene 3 or 4 must have created one.
                titleScreen.setSubState(titleScreen.modeThree);
                break;
            case 99:
                // Scene 99 closes the MIDlet through GGame; scene is still set to 99 below.
                game.destroyApp(true);
                game.notifyDestroyed();
                break;
            default:
                break;
        }

        // The logo is loaded on the first scene change; since loadImage returns null on failure, a
        // failed load is tried again on the next change.
        if (this.logo == null)
        {
            try
            {
                this.logo = loadImage("/img/ui/114");
            } catch (Exception ex)
            {
            }
        }
        // 3 and 12 both end in the menu scene 4.
        if (newScene != 3 && newScene != 12)
        {
            this.scene = newScene;
        }
        else
        {
            this.scene = 4;
        }
    }

    /**
     * 标记任务完成并保存。
     */
    public void markMissionDone(int index)
    {
        // Setting a mission that is already done does nothing and causes no write; index must be 0
        // to 12.
        if (missionDone[index] == 0)
        {
            missionDone[index] = 1;
            saveMissions();
        }
    }

    /**
     * 生成 [0, bound) 的随机数。
     */
    public int randomInt(int bound)
    {
        // nextInt() % bound lies strictly between -bound and bound, so flipping the sign gives 0
        // to bound - 1; bound must not be 0. Example: -17 % 5 = -2 becomes 2.
        int value = random.nextInt() % bound;
        if (value < 0)
        {
            value = -value;
        }
        return value;
    }

    /**
     * 加载 png 图片，失败时返回 null。
     */
    public Image loadImage(String path)
    {
        Image result = null;

        // The inner catch turns a missing or unreadable file into null. An Error, such as running
        // out of memory, reaches the outer catch, which drops largeImages and cellImages, collects
        // garbage, gives them fresh empty arrays of 385 and 320 slots and tries once more; an
        // Error on that second try is not caught.
        try
        {
            try
            {
                result = Image.createImage(path + ".png");
            } catch (Exception ex)
            {
            }
        } catch (Error er)
        {
            largeImages = null;
            cellImages = null;
            System.gc();
            largeImages = new Image[385];
            cellImages = new Image[320];
            try
            {
                result = Image.createImage(path + ".png");
            } catch (Exception ex3)
            {
            }
        }
        return result;
    }

    public void setOverlayOn()
    {
        overlay = true;
    }

    public void setOverlayOff()
    {
        overlay = false;
    }

    /**
     * 加载标题框用的图片。
     */
    public void loadTitleImages()
    {
        // titleArr[0] to [3] hold m_16 to m_19, [4] and [5] hold ui/21 and ui/22, and [6] holds
        // ui/16; drawHeader uses [0] to [3] and [6].
        titleArr = new Image[7];
        for (int i1 = 0; i1 < 4; i1++)
        {
            titleArr[i1] = loadImage("/img/title/m_" + (16 + i1));
        }
        titleArr[4] = loadImage("/img/ui/21");
        titleArr[5] = loadImage("/img/ui/22");
        titleArr[6] = loadImage("/img/ui/16");
    }

    public void unloadTitleImages()
    {
        titleArr = null;
    }

    /**
     * 加载数字图片。
     */
    public void loadNumberImages()
    {
        // While BaseScreen reports frozen, numArr keeps its old value.
        if (BaseScreen.isFrozen()) return;
        // [0] to [2] stay null; [3] and [4] hold m_22 and m_23, and n_d sits at [5 + d] for d from
        // 0 to 10, which drawHelpPage relies on.
        numArr = new Image[16];
        numArr[3] = loadImage("/img/title/m_22");
        numArr[4] = loadImage("/img/title/m_23");
        for (int i1 = 0; i1 < 11; i1++)
        {
            numArr[i1 + 5] = loadImage("/img/title/n_" + i1);
        }
    }

    public void unloadNumberImages()
    {
        numArr = null;
    }

    /**
     * 加载选项界面用的图片。
     */
    public void loadOptionImages()
    {
        optionImages = new Image[13];
        // optionImages[2] to optionImages[11] hold m_21 to m_30; [0], [1] and [12] stay null.
        for (int i1 = 2; i1 < 12; i1++)
        {
            optionImages[i1] = loadImage("/img/title/m_" + (i1 + 19));
        }
    }

    public void unloadOptionImages()
    {
        optionImages = null;
    }

    /**
     * 读取怪物图片数据。
     *
     * @param mode 0=还原，1=还原后换色，2=直接换色
     */
    public byte[] loadMonData(String name, int mode, int paletteRow, int colorCount, int paletteFile)
    {
        // colorCount and paletteFile go on to recolorMonData. Any other mode or any failure returns
        // null.
        byte[] result = null;
        try
        {
            // readBytes gives null for a missing resource; mirrorPng or readPalette then throws
            // inside a catch and the result is null.
            byte[] chunk = readBytes(name);
            if (mode == 0)
            {
                // mirrorPng writes a CRC through crcTable, so initCrcTable must have run.
                result = mirrorPng(chunk, 0, true);
            }
            // Mode 1 mirrors first and then swaps colours on the mirrored copy; mode 2 swaps
            // colours on the bytes as read.
            if (mode == 1)
            {
                result = recolorMonData(null, mirrorPng(chunk, 0, true), paletteRow, colorCount, paletteFile);
            }
            else if (mode == 2)
            {
                result = recolorMonData(null, chunk, paletteRow, colorCount, paletteFile);
            }
        } catch (Exception ex)
        {
        }
        return result;
    }

    /**
     * 按换色表替换图片调色板。
     */
    public byte[] recolorMonData(String name, byte[] raw, int paletteRow, int colorCount, int paletteFile)
    {
        byte[] result = null;
        // Only row 0 of these one-row arrays is used.
        int[][] sourceColors = new int[1][colorCount];
        int[][] targetColors = new int[1][colorCount];
        // newPalette has colorCount entries and is indexed by palette position, so the palette must
        // hold exactly colorCount colours; writePalette also returns null when the counts differ.
        int[] newPalette = new int[colorCount];
        // Row 0 of the colour file is the source palette and row paletteRow the target. paletteFile picks the
        // file, and colorCount is the number of colours per row.
        sourceColors[0] = readIntArrayFile("/data/mon/mon_color_chg_" + paletteFile + ".txt", colorCount, 0);
        targetColors[0] = readIntArrayFile("/data/mon/mon_color_chg_" + paletteFile + ".txt", colorCount, paletteRow);
        try
        {
            int[] palette = readPalette(raw);
            // Each palette entry takes the target colour at the index of the first source colour
            // equal to it. Example: if palette[2] equals sourceColors[0][5], newPalette[2] becomes
            // targetColors[0][5]; an entry matching no source colour is left as 0.
            for (int i4 = 0; i4 < palette.length; i4++)
            {
                for (int i5 = 0; i5 < colorCount; i5++)
                {
                    if (palette[i4] == sourceColors[0][i5])
                    {
                        newPalette[i4] = targetColors[0][i5];
                        break;
                    }
                }
            }
            if (raw != null)
            {
                // writePalette changes raw in place and returns that same array, so the caller's
                // bytes are altered too.
                result = writePalette(raw, newPalette);
            }
        } catch (Exception ex)
        {
        }
        return result;
    }

    /**
     * 循环减一：为 0 时回到 max。
     */
    public int wrapDecrement(int value, int max)
    {
        // Range is 0 to max inclusive. Example: with max 3, 2 gives 1 and 0 gives 3.
        if (value > 0)
        {
            value--;
        }
        else
        {
            value = max;
        }
        return value;
    }

    /**
     * 循环加一：到达 max 时回到 0。
     */
    public int wrapIncrement(int value, int max)
    {
        // Range is 0 to max inclusive. Example: with max 12, 11 gives 12 and 12 gives 0.
        if (value < max)
        {
            value++;
        }
        else
        {
            value = 0;
        }
        return value;
    }

    /**
     * 读档界面按键处理：确认读取选中的存档并进入游戏。
     */
    public void handleLoadKey(int code, int cursorPos)
    {
        // Only an occupied slot, with saveSlots[cursor * 2] not -1, is loaded; on an empty slot
        // the key does nothing.
        if (code == fireKey || code == keyNum5Code)
        {
            if (saveSlots[cursor * 2] != -1)
            {
                // Both slot fields take the cursor, so the next updatePlayTime adds onto this
                // slot's stored time.
                activeSlot = cursor;
                currentSlot = activeSlot;
                // Each setLoadStep call redraws the loading bar at once with one more step.
                setLoadStep(1);
                // Resetting first matters because loadGameState appends storage rows and collected
                // entries to the Vectors, and resetGameState gives it empty ones.
                resetGameState();
                setLoadStep(2);
                loadGameState(cursor);
                setLoadStep(3);
                restorePending = true;
                paused = false;
                // Play time for this session counts from here.
                sessionStart = BaseScreen.nowMillis();
                setLoadStep(4);
                active = -1;
                setLoadStep(5);
                gameState.stageType = 0;
                // The stage type comes from the loaded area and map through mapType; type 1 opens
                // the dialog scene and every other type the stage scene.
                gameState.stageType = (short) mapType((gameState.area + 1) * 100 + gameState.mapNo);
                setLoadStep(6);
                stopMusic();
                setLoadStep(7);
                if (gameState.stageType == 1)
                {
                    changeScene(sceneDialog);
                }
                else
                {
                    changeScene(sceneStage);
                }
                setLoadStep(8);
                // 99 hides the loading bar again.
                loadStep = 99;
            }
        }
        else if (code == keyUpCode || code == keyNum2Code)
        {
            cursor = wrapDecrement(cursor, 1);
        }
        else if (code == keyDownCode || code == keyNum8Code)
        {
            cursor = wrapDecrement(cursor, 1);
        }
    }

    /**
     * 说明界面按键处理：左右切换篇目，上下滚动。
     */
    public void handleHelpKey(int key)
    {
        // Fire, 5, right and 6 go to the next page and left and 4 to the previous one, both
        // wrapping within 0 to 12.
        if (key == fireKey || key == keyNum5Code || key == keyRightCode || key == keyNum6Code)
        {
            helpPage = wrapIncrement(helpPage, 12);
            // A page of 6 lines or fewer has nothing to scroll, so it counts as read as soon as it
            // is shown; with the current helpLengths only page 12, with 6 lines, does this.
            if (helpLengths[helpPage] - 6 <= 0) helpRead[helpPage] = 1;
        }
        else if (key == keyLeftCode || key == keyNum4Code)
        {
            helpPage = wrapDecrement(helpPage, 12);
            if (helpLengths[helpPage] - 6 <= 0) helpRead[helpPage] = 1;
        }
        else if (key == keyUpCode || key == keyNum2Code)
        {
            if (scroll > 0) scroll--;
        }
        else if (key == keyDownCode || key == keyNum8Code)
        {
            // helpLengths[n] - 6 is the last scroll position, and reaching it marks the page read.
            // Example: 20 lines allow scroll 0 to 14.
            if (scroll < helpLengths[helpPage] - 6) scroll++;
            if (scroll == helpLengths[helpPage] - 6) helpRead[helpPage] = 1;
        }

        // 切换篇目后重新读取说明文字
        if (key == fireKey || key == keyNum5Code || key == keyRightCode || key == keyNum6Code
                || key == keyLeftCode || key == keyNum4Code)
        {
            // A page change resets scroll and reloads that page's text into textLines, which
            // drawHelpPage shows.
            scroll = 0;
            loadTextLines(readTextLine("/data/method_" + helpPage + ".txt", 0, helpLengths[helpPage] * 20), 20,
                    helpLengths[helpPage], 3);
        }
    }

    /**
     * 设置界面按键处理：上下选择项目，左右修改速度或声音。
     */
    public void handleOptionKey(int key)
    {
        // Up and down wrap menuRow between the two rows.
        if (key == keyUpCode || key == keyNum2Code)
        {
            menuRow = wrapDecrement(menuRow, 1);
        }
        else if (key == keyDownCode || key == keyNum8Code)
        {
            menuRow = wrapIncrement(menuRow, 1);
        }
        else if (key == fireKey || key == keyNum5Code || key == keyRightCode || key == keyNum6Code)
        {
            if (menuRow == 0)
            {
                // speedOption cycles 0 to 3 and selects the tick delay used in run().
                speedOption = wrapIncrement(speedOption, 3);
            }
            else if (menuRow == 1)
            {
                // soundOption flips between 0 and 1 and track 18 is played at once with the new
                // value; soundChanged records that the setting moved.
                soundOption = wrapIncrement(soundOption, 1);
                playTrack(true, 18, soundOption);
                soundChanged = true;
            }
        }
        else if (key == keyLeftCode || key == keyNum4Code)
        {
            if (menuRow == 0)
            {
                speedOption = wrapDecrement(speedOption, 3);
            }
            else if (menuRow == 1)
            {
                soundOption = wrapDecrement(soundOption, 1);
                playTrack(true, 18, soundOption);
                soundChanged = true;
            }
        }
    }

    /**
     * 按当前地图选择背景音乐。
     */
    public void playMapMusic()
    {
        // For stage type 0, the twelve pairs of isSpecialMap play track 22; otherwise areas 0 and
        // 3 play 18, area 1 plays 19, areas 2, 4, 5 and 7 play 20, and areas 6, 8 and 9 play 21,
        // while other areas play nothing. Type 1 plays 16 and type 2 plays 17.
        if (gameState.stageType == 0)
        {
            if (gameState.area == 1 && gameState.mapNo == 17)
                playTrack(true, 22, soundOption);
            else if (gameState.area == 2 && gameState.mapNo == 13)
                playTrack(true, 22, soundOption);
            else if (gameState.area == 3 && gameState.mapNo == 15)
                playTrack(true, 22, soundOption);
            else if (gameState.area == 4 && gameState.mapNo == 14)
                playTrack(true, 22, soundOption);
            else if (gameState.area == 5 && gameState.mapNo == 16)
                playTrack(true, 22, soundOption);
            else if (gameState.area == 6 && gameState.mapNo == 21)
                playTrack(true, 22, soundOption);
            else if (gameState.area == 7 && gameState.mapNo == 18)
                playTrack(true, 22, soundOption);
            else if (gameState.area == 8 && gameState.mapNo == 3)
                playTrack(true, 22, soundOption);
            else if (gameState.area == 8 && gameState.mapNo == 7)
                playTrack(true, 22, soundOption);
            else if (gameState.area == 8 && gameState.mapNo == 11)
                playTrack(true, 22, soundOption);
            else if (gameState.area == 8 && gameState.mapNo == 15)
                playTrack(true, 22, soundOption);
            else if (gameState.area == 8 && gameState.mapNo == 16)
                playTrack(true, 22, soundOption);
            else if (gameState.area == 0)
                playTrack(true, 18, soundOption);
            else if (gameState.area == 3)
                playTrack(true, 18, soundOption);
            else if (gameState.area == 1)
                playTrack(true, 19, soundOption);
            else if (gameState.area == 2)
                playTrack(true, 20, soundOption);
            else if (gameState.area == 4)
                playTrack(true, 20, soundOption);
            else if (gameState.area == 5)
                playTrack(true, 20, soundOption);
            else if (gameState.area == 7)
                playTrack(true, 20, soundOption);
            else if (gameState.area == 6)
                playTrack(true, 21, soundOption);
            else if (gameState.area == 8)
                playTrack(true, 21, soundOption);
            else if (gameState.area == 9)
                playTrack(true, 21, soundOption);
        }
        else if (gameState.stageType == 1)
            playTrack(true, 16, soundOption);
        else if (gameState.stageType == 2)
            playTrack(true, 17, soundOption);
    }

    /**
     * 播放音乐。
     */
    public void playTrack(boolean loop, int trackId, int sound)
    {
        boolean play = false;
        // Plays only when musicEnabled is 1 and the track id is above 14 and not 23, 24, 89 or 90;
        // other requests are dropped silently. musicEnabled is stored with the options.
        if (musicEnabled == 1 && trackId > 14 && trackId != 23 && trackId != 24 && trackId != 89 && trackId != 90)
        {
            play = true;
        }
        if (play)
        {
            // midi must already exist; midi.setEnabled is given the same sound value before each
            // play.
            midi.setEnabled(sound);
            midi.play(loop, trackId, sound);
        }
    }

    /**
     * 停止音乐。
     */
    public void stopMusic()
    {
        // midi must exist, so changeScene(1) must have run.
        midi.stop();
    }

    void goToMenu()
    {
        // Scene 12 reuses the current title screen and switches it to modeThree; the scene id
        // stored is 4.
        changeScene(12);
    }

    /**
     * 填充矩形。
     */
    public void fillRect(int color, int x, int y, int w, int h)
    {
        // Colour is a 0xRRGGBB int, and the Graphics is the one kept by the last paint.
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    public void drawOverlay()
    {
    }

    /**
     * 绘制读档时的加载进度条。
     */
    public void drawLoadingBar()
    {
        // Drawn only while loadStep is below 99. It paints on the Graphics kept from the last paint,
        // so at least one paint must have happened.
        if (loadStep < 99)
        {
            fillRect(0, 0, 0, screenWidth, screenHeight);
            // loadStep % 2 alternates between loadingImages[0] and [1] on each step.
            graphics.drawImage(loadingImages[loadStep % 2], xOff + 64,
                    yOff + 67, Graphics.LEFT | Graphics.TOP);

            graphics.drawImage(loadingImages[2], xOff + 54,
                    yOff + 120, Graphics.LEFT | Graphics.TOP);
            // Nine 2 by 2 dots spaced 4 px apart start at xOff + 88.
            for (int i1 = 0; i1 < 9; ++i1)
            {
                // Dots before index loadStep - 1 are white and the rest dim. Example: loadStep 4 lights
                // dots 0 to 2 of 9.
                if (loadStep - 1 <= i1)
                {
                    fillRect(4736582, xOff + 88 + i1 * 4,
                            yOff + 124, 2, 2);
                }
                else
                {
                    fillRect(16777215, xOff + 88 + i1 * 4,
                            yOff + 124, 2, 2);
                }
            }
        }
    }

    /**
     * 绘制单行高亮条及两端图标。
     */
    public void drawTwoIconBar(int color, Image arrowAc, Image arrowDc, int x, int y, int w)
    {
        // The bar is fontHeight tall, so a paint must have set fontHeight first; arrowDc is placed
        // 10 px inside the right end.
        fillRect(color, x, y, w, fontHeight);
        graphics.drawImage(arrowAc, x, y + 1, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(arrowDc, x + w - 10, y + 1, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * 绘制两行高的高亮条及两端图标。
     */
    public void drawCard(int color, Image arrowAc, Image arrowDc, int x, int y, int w)
    {
        // A fixed 36 px bar with a pair of arrows on each of two rows, at y + 2 and y + 21.
        fillRect(color, x, y, w, 36);
        graphics.drawImage(arrowAc, x, y + 2, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(arrowAc, x, y + 21, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(arrowDc, x + w - 10, y + 2, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(arrowDc, x + w - 10, y + 21, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * 绘制存档槽列表。
     */
    public void drawSaveSlots(Image leftArrow, Image rightArrow, int y, int extra, int selected)
    {
        String[] arr = {"", "", ""};
        int i5 = 0;

        // Selections 0 and 1 highlight a two-row slot card, 44 px apart from y + 25; 2 and above
        // highlight a one-row bar starting at y + 98, 30 px apart. Example: selected 3 puts the
        // bar at y + 128.
        if (selected < 2)
            drawCard(9207904, leftArrow, rightArrow, xOff + 13, y + 25 + selected * 44, 152);
        else
            drawTwoIconBar(9207904, leftArrow, rightArrow, xOff + 13, y + 98 + (selected - 2) * 30, 152);

        // Text is drawn for save slots 0 and 1 only, in one colour for the selected slot and
        // another for the rest.
        for (int i6 = 0; i6 < 2; ++i6)
        {
            if (i6 == selected)
                graphics.setColor(16445378);
            else
                graphics.setColor(7168321);
            // An empty slot shows only its numbered label, centred on the screen, and skips the
            // name and time.
            if (saveSlots[i6 * 2] == -1)
            {
                graphics.drawString("记录空间 " + (i6 + 1), screenWidth / 2, y + 30 + i6 * 46 + fontOffset, Graphics.HCENTER | Graphics.TOP);
                continue;
            }
            // textLines comes from loadMapNames; the length check skips the name when fewer entries
            // exist.
            if (i6 < textLines.length)
            {
                graphics.drawString(textLines[i6], xOff + 45, y + 25 + i6 * 44 + fontOffset, Graphics.LEFT | Graphics.TOP);
            }

            // 游戏时间补足两位
            for (i5 = 0; i5 < 3; ++i5)
            {
                if (playTimeMatrix[i6][i5] >= 10)
                    arr[i5] = String.valueOf(playTimeMatrix[i6][i5]);
                else
                    arr[i5] = "0" + String.valueOf(playTimeMatrix[i6][i5]);
            }
            // The line reads level/hh:mm:ss. Example: level 23 with 1, 5 and 9 gives 23/01:05:09.
            graphics.drawString(saveSlots[4 + i6] + "/" + arr[0] + ":" + arr[1] + ":" + arr[2], xOff + 45,
                    y + 45 + i6 * 44 + fontOffset, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * 绘制说明界面的文字、滚动条和页码。
     */
    public void drawHelpPage(int y)
    {
        // Nothing is drawn while BaseScreen reports frozen.
        if (BaseScreen.isFrozen()) return;
        graphics.setColor(16445378);
        // textLines[0] is the page title; lines scroll + 1 to scroll + 4 follow it, four at a time.
        graphics.drawString(textLines[0].trim(), screenWidth / 2, y + 25 + fontOffset, Graphics.HCENTER | Graphics.TOP);
        int idx = 1;
        for (int i6 = scroll + 1; i6 < scroll + 5; ++i6)
        {
            if (i6 < textLines.length)
            {
                graphics.drawString(textLines[i6], xOff + 14, y + 27 + idx * fontHeight + fontOffset, Graphics.LEFT | Graphics.TOP);
                idx++;
            }
        }
        // The maximum is helpLengths - 6, the same bound handleHelpKey scrolls to.
        drawScrollBar(xOff + 149, y + 42, 82, scroll, helpLengths[helpPage] - 6);

        // After numArr[3] come the page number in one or two digits, then numArr[15] (n_10),
        // numArr[6] and numArr[8] (n_1 and n_3) and numArr[4]; the total 13 is fixed, not taken
        // from helpLengths.
        graphics.drawImage(numArr[3], xOff + 66, y + 154, Graphics.LEFT | Graphics.TOP);
        // numArr[5 + d] holds n_d, so the page number is drawn one digit at a time, with a tens
        // digit only from 10 up. Example: helpPage 11 draws 1 and then 2.
        if ((helpPage + 1) / 10 > 0)
        {
            graphics.drawImage(numArr[5 + (helpPage + 1) / 10], xOff + 74, y + 154, Graphics.LEFT | Graphics.TOP);
        }
        graphics.drawImage(numArr[5 + (helpPage + 1) % 10], xOff + 80, y + 154, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(numArr[15], xOff + 86, y + 154, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(numArr[6], xOff + 92, y + 154, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(numArr[8], xOff + 98, y + 154, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(numArr[4], xOff + 106, y + 154, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * 绘制竖直滚动条。
     */
    public void drawScrollBar(int x, int y, int length, int cur, int max)
    {
        int knobOffset = 0;
        if (max > 0)
        {
            // A 2 px wide track of the given length is drawn first; a 4 by 7 knob with a 2 by 5
            // centre goes over it.
            fillRect(2694666, x, y, 2, length);
            // The knob offset is (length - 9) times the percentage, divided by 100, with the percentage
            // truncated first. Example: length 82, cur 7, max 14 gives 73 * 50 / 100 = 36. With max <=
            // 0 nothing is drawn.
            knobOffset = (length - 9) * (cur * 100 / max) / 100;
            fillRect(2694666, x - 1, y + 1 + knobOffset, 4, 7);
            fillRect(16445377, x, y + 2 + knobOffset, 2, 5);
        }
    }

    /**
     * 绘制选项画面（运行速度、声音设置）。
     */
    public void drawOptions(Image leftArrow, Image rightArrow, int y)
    {
        // Needs loadOptionImages first, which fills optionImages[2] to optionImages[11].
        drawTwoIconBar(9207904, leftArrow, rightArrow, xOff + 13, y + 54 + menuRow * 20, 152);

        // Rows 1 and 2, at y + 59 and y + 79, each get optionImages[3] at x + 104 and
        // optionImages[4] at x + 136.
        for (int i1 = 1; i1 < 3; ++i1)
        {
            graphics.drawImage(optionImages[3], xOff + 104, y + 39 + i1 * 20,
                    Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(optionImages[4], xOff + 136, y + 39 + i1 * 20,
                    Graphics.LEFT | Graphics.TOP);
        }

        setSelectColor(menuRow, 0);
        graphics.drawString("运行速度", xOff + 20, y + 54 + fontOffset, Graphics.LEFT | Graphics.TOP);

        setSelectColor(menuRow, 1);
        graphics.drawString("声音设置", xOff + 20, y + 74 + fontOffset, Graphics.LEFT | Graphics.TOP);

        // Three pips. The first speedOption of them use optionImages[8] and the rest optionImages[9], so
        // speedOption 2 fills two.
        for (int i5 = 0; i5 < 3; ++i5)
        {
            graphics.drawImage(optionImages[8], xOff + 115 + 0, y + 59, Graphics.LEFT | Graphics.TOP);
            if (speedOption > i5)
            {
                graphics.drawImage(optionImages[8], xOff + 115 + (i5 + 1) * 4, y + 59, Graphics.LEFT | Graphics.TOP);
            }
            else
            {
                graphics.drawImage(optionImages[9], xOff + 115 + (i5 + 1) * 4, y + 59, Graphics.LEFT | Graphics.TOP);
            }
        }
        // soundOption 0 shows optionImages[11]; any other value shows optionImages[10].
        if (soundOption == 0)
        {
            graphics.drawImage(optionImages[11], xOff + 115, y + 79, Graphics.LEFT | Graphics.TOP);
        }
        else
        {
            graphics.drawImage(optionImages[10], xOff + 115, y + 79, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * 选中项与未选中项使用不同的文字颜色。
     */
    public void setSelectColor(int selected, int row)
    {
        // Used by drawOptions so the selected row's label takes the first colour and the others
        // the second, the same pair drawSaveSlots uses.
        if (selected == row)
        {
            graphics.setColor(16445378);
        }
        else
        {
            graphics.setColor(7168321);
        }
    }

    /**
     * 按样式绘制窗口框。
     */
    public void drawWindow(int x, int y, int w, int h, int button)
    {
        // Styles 0 and 1 draw a border and a filled face, 1 adding a notched inner panel; style 2
        // draws a framed window with a header strip and corner images; style 3 is style 1 with a
        // different notch colour. Any other value draws nothing.
        if (button == 0 || button == 1)
        {
            fillRect(0, x, y, w, h);
            fillRect(3943956, x + 2, y + 2, w - 4, h - 4);
            fillRect(16445378, x + 3, y + 3, w - 6, h - 6);
            if (button == 1)
            {
                drawDotted(3943956, x + 5, y + 5, w - 10, h - 10);
            }
        }
        else if (button == 2)
        {
            // cornerImage is loaded once and kept.
            if (cornerImage == null) cornerImage = loadImage("/img/ui/16");
            graphics.setColor(3943956);
            graphics.drawRect(x, y, w - 1, h - 1);
            graphics.drawRect(x + 1, y + 1, w - 3, h - 3);

            fillRect(16445378, x + 2, y + 2, w - 4, fontHeight + 3);
            fillRect(16445378, x + 2, y + 2, 5, h - 4);
            fillRect(16445378, x + w - 5 - 2, y + 2, 5, h - 4);
            fillRect(16445378, x + 2, y + h - 3 - 2, w - 4, 3);
            // The notched panel below the header is a fixed 60 px tall whatever h is.
            drawDotted(0, x + 4, y + fontHeight + 2, w - 8, 60);

            graphics.drawImage(cornerImage, x + 5, y + 9, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(cornerImage, x + w - 10, y + 9, Graphics.LEFT | Graphics.TOP);
        }
        else if (button == 3)
        {
            fillRect(0, x, y, w, h);
            fillRect(3943956, x + 2, y + 2, w - 4, h - 4);
            fillRect(16445378, x + 3, y + 3, w - 6, h - 6);

            drawDotted(16771996, x + 5, y + 5, w - 10, h - 10);
        }
    }

    /**
     * 绘制两侧带锯齿边的矩形。
     */
    public void drawDotted(int color, int x, int y, int w, int h)
    {
        int i7 = 0;
        int i8 = 0;
        // The middle is filled inset 3 px on each side, leaving the side columns to the notches
        // below.
        fillRect(color, x + 3, y, w - 6, h);
        // ceil(h / 6) squares of 3 by 3 go down each side every 6 px, and the last one is cut to
        // fit. Example: h 20 gives notches at 0, 6, 12 and 18, the last only 2 px tall.
        i7 = h / 6;
        if (h % 6 > 0)
        {
            i7++;
        }
        for (i8 = 0; i8 < i7; ++i8)
        {
            if (y + i8 * 6 + 3 > y + h)
            {
                fillRect(color, x, y + i8 * 6, 3, y + h - (y + i8 * 6));
                fillRect(color, x + w - 3, y + i8 * 6, 3, y + h - (y + i8 * 6));
            }
            else
            {
                fillRect(color, x, y + i8 * 6, 3, 3);
                fillRect(color, x + w - 3, y + i8 * 6, 3, 3);
            }
        }
    }

    /**
     * 绘制带标题图片的窗口框。
     */
    public void drawHeader(Image icon, int x, int y, int w, int h)
    {
        fillRect(0, x, y, w, h);
        fillRect(16445378, x + 1, y + 1, w - 2, h - 2);

        // An 81 by 19 strip at x + 42 sits behind the title images; titleArr must have been filled
        // by loadTitleImages.
        fillRect(3747604, x + 42, y + 4, 81, 19);
        drawDotted(3747604, x + 4, y + 23, w - 8, h - 27);

        graphics.drawImage(titleArr[0], x + 42, y + 4, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(titleArr[1], x + 36, y + 17, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(titleArr[2], x + 117, y + 4, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(titleArr[3], x + 123, y + 17, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(titleArr[6], x + 4, y + 5, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(titleArr[6], x + w - 9, y + 5, Graphics.LEFT | Graphics.TOP);
        // The icon is centred on screenWidth / 2, not on x + w / 2.
        graphics.drawImage(icon, screenWidth / 2, y + 6, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * 按区域（百位减一）和地图号（个位十位）返回地图类型：0、1 或 2。
     */
    public int mapType(int mapCode)
    {
        int result = 0;

        // mapCode is (area + 1) * 100 + mapNo, so zoneIndex is the area and mapNo must stay below 100.
        // Example: area 2, map 14 gives 314: zone 2, cell 14, type 1.
        int zoneIndex = mapCode / 100 - 1;
        int cellPos = mapCode % 100;

        // Zones and cells not listed here, including zones above 9, give 0.
        if (zoneIndex == 0)
        {
            if (cellPos >= 17 && cellPos <= 19) result = 1;
            else if (cellPos >= 20 && cellPos <= 24) result = 2;
        }
        else if (zoneIndex == 1)
        {
            if (cellPos >= 18 && cellPos <= 21) result = 1;
        }
        else if (zoneIndex == 2)
        {
            if (cellPos >= 14 && cellPos <= 16) result = 1;
            else if (cellPos >= 17 && cellPos <= 21) result = 2;
        }
        else if (zoneIndex == 3)
        {
            if (cellPos >= 16 && cellPos <= 19) result = 1;
            else if (cellPos >= 20 && cellPos <= 27) result = 2;
        }
        else if (zoneIndex == 4)
        {
            if (cellPos >= 15 && cellPos <= 17) result = 1;
            else if (cellPos >= 18 && cellPos <= 27) result = 2;
        }
        else if (zoneIndex == 5)
        {
            if (cellPos >= 17 && cellPos <= 19) result = 1;
            else if (cellPos >= 20 && cellPos <= 29) result = 2;
        }
        else if (zoneIndex == 6)
        {
            if (cellPos >= 22 && cellPos <= 23) result = 1;
        }
        else if (zoneIndex == 7)
        {
            if (cellPos >= 19 && cellPos <= 22) result = 1;
            else if (cellPos >= 23 && cellPos <= 34) result = 2;
        }
        else if (zoneIndex == 8)
        {
            if (cellPos >= 17 && cellPos <= 19) result = 1;
        }
        else if (zoneIndex == 9)
        {
            // Zone 9 also marks cells 4, 9 and 14 as type 2, besides the run 17 to 43.
            if (cellPos >= 15 && cellPos <= 16) result = 1;
            else if (cellPos == 4 || cellPos == 9 || cellPos == 14 || cellPos >= 17 && cellPos <= 43) result = 2;
        }
        return result;
    }

    /**
     * 重置游戏状态为初始值。
     */
    public void resetGameState()
    {
        // Returns with nothing changed while BaseScreen reports a lock.
        if (BaseScreen.isLocked()) return;

        gameState.questStep = 0;
        gameState.eventStep = 0;
        gameState.eventId = 0;
        gameState.stageType = 0;
        gameState.area = 0;
        gameState.mapNo = 0;
        gameState.selectedItem = -1;
        gameState.stepCount = 0;
        gameState.location = 117;
        for (int i1 = 0; i1 < 4; i1++)
        {
            gameState.partyFlags[i1] = 0;
            gameState.partyLevels[i1] = 0;
            gameState.partyExp[i1] = 0;
        }
        for (int i1 = 0; i1 < 13; i1++)
        {
            gameState.slotItems[i1] = -1;
        }
        // Arrays are created only when null and then refilled, so arrays already held by gameState
        // are reused; stats, hp, mp, markers and the party arrays are never created here and must
        // already exist.
        if (gameState.team == null) gameState.team = new short[6];
        if (gameState.reserve == null) gameState.reserve = new short[6];
        for (int i1 = 0; i1 < 6; i1++)
        {
            gameState.team[i1] = -1;
            gameState.reserve[i1] = -1;
        }
        for (int i1 = 0; i1 < 6; i1++)
        {
            gameState.stats[i1] = 5;
        }
        for (int i1 = 6; i1 < 12; i1++)
        {
            gameState.stats[i1] = 0;
        }
        gameState.stats[12] = -1;
        gameState.hp[1] = gameState.hp[0] = 300;
        gameState.mp[1] = gameState.mp[0] = 72;
        gameState.rank = 0;

        gameState.level = 1;
        gameState.exp[0] = 0;
        gameState.exp[1] = 100;
        gameState.money[0] = 0;
        gameState.money[1] = 1000;
        if (gameState.items == null) gameState.items = new short[16];
        for (int i1 = 0; i1 < 16; i1++)
        {
            gameState.items[i1] = -1;
        }
        if (gameState.equips == null) gameState.equips = new short[2][8];
        for (int i1 = 0; i1 < 2; i1++)
            for (int i2 = 0; i2 < 8; i2++)
            {
                gameState.equips[i1][i2] = -1;
            }
        if (gameState.cards == null) gameState.cards = new short[16];
        for (int i1 = 0; i1 < 16; i1++)
        {
            gameState.cards[i1] = -1;
        }
        if (gameState.chips == null) gameState.chips = new short[18];
        for (int i1 = 0; i1 < 18; i1++)
        {
            gameState.chips[i1] = -1;
        }
        gameState.bagPages = 9;
        if (gameState.chipCounts == null) gameState.chipCounts = new short[3][18];
        for (int i1 = 0; i1 < 3; i1++)
            for (int i2 = 0; i2 < 18; i2++)
            {
                gameState.chipCounts[i1][i2] = 0;
            }
        if (gameState.chipFlags == null) gameState.chipFlags = new short[2][18];
        for (int i1 = 0; i1 < 2; i1++)
            for (int i2 = 0; i2 < 18; i2++)
            {
                gameState.chipFlags[i1][i2] = 0;
            }
        // storage gets four new empty Vectors, one per column of a storage row, so loadGameState
        // appends into empty lists.
        gameState.storage = null;
        gameState.storage = new Vector[4];
        for (int i1 = 0; i1 < 4; i1++)
        {
            gameState.storage[i1] = new Vector();
        }
        gameState.lastWarp = -1;
        gameState.battles = 0;
        gameState.levelCap = 0;
        gameState.pendingEvent = -1;
        // The per-map data arrays are released.
        gameState.mapData = null;
        gameState.eventData = null;
        gameState.npcData = null;
        gameState.objectData = null;
        gameState.tileData = null;
        gameState.enemyData = null;
        gameState.itemData = null;
        gameState.partnerIds = null;
        gameState.partners = null;
        gameState.treasures = null;
        gameState.eventFlags = null;
        gameState.pathTable = gameState.warpTable = gameState.partnerSkills = null;
        // eventFlags has 789 entries, the same count saveGameState and loadGameState copy.
        gameState.eventFlags = new short[789];
        gameState.treasures = new short[16];
        gameState.partners = new short[8];
        gameState.partnerIds = new short[8];
        gameState.partnerSkills = new short[8][9];
        for (int i1 = 0; i1 < 8; i1++)
        {
            for (int i2 = 0; i2 < 9; i2++)
            {
                gameState.partnerSkills[i1][i2] = -1;
            }
        }
        gameState.collected = new Vector();
        gameState.markers[0] = -1;
        gameState.markers[1] = -1;
        gameState.wave = -1;
        gameState.cardFlag = -1;
        gameState.gameMode = 0;
        // The canvas-level flags go back to their defaults too, so a new or loaded game does not
        // inherit them from the previous one.
        freshPlayTime = false;
        soundChanged = false;
        stateDirty = false;
        sceneShown = false;
        restorePending = false;
        ready2 = false;
        overlay = false;
        paused = false;
        music = true;
        savedTileOffset[1] = savedTileOffset[0] = 0;
        savedCamera[1] = savedCamera[0] = -1;
        savedPlayerPos[1] = savedPlayerPos[0] = -1;
        savedFacing = -1;
        moveStep = 0;
        active = -1;
        tiles = null;
        tiles = new short[6];
        for (int i1 = 0; i1 < 6; ++i1)
        {
            tiles[i1] = -1;
        }
        saved = -1;
        lastAction = -1;
        stepCounter = 0;
    }

    /**
     * 以固定的初始数据开始新游戏并进入地图。
     */
    public void setupNewGame()
    {
        // Uses the slot under the cursor and only overwrites fields, indexing equips, chipCounts,
        // chipFlags, eventFlags, treasures, partners, partnerIds and partnerSkills, which
        // resetGameState creates, so that must run first.
        activeSlot = cursor;
        currentSlot = activeSlot;
        savedCamera[0] = -41;
        savedCamera[1] = -1;
        savedTileOffset[0] = 1;
        savedTileOffset[1] = 0;
        savedPlayerPos[0] = 164;
        savedPlayerPos[1] = 124;
        savedFacing = 0;

        // A new game starts at area 2, map 14, with location 314, which equals (area + 1) * 100 +
        // mapNo.
        gameState.mapNo = 14;
        gameState.area = 2;
        gameState.location = 314;
        for (int i1 = 0; i1 < 6; i1++)
        {
            gameState.stats[i1] = 115;
        }
        gameState.stats[6] = 4;
        gameState.stats[7] = 2;
        gameState.stats[8] = 8;
        gameState.stats[9] = 2;
        gameState.stats[10] = 3;
        gameState.stats[11] = 4;
        gameState.stats[12] = -5;
        gameState.hp[0] = 2770;
        gameState.hp[1] = 2770;
        gameState.mp[0] = 936;
        gameState.mp[1] = 936;
        gameState.rank = 1;
        gameState.level = 23;
        gameState.exp[0] = 8830;
        gameState.exp[1] = 13123;
        gameState.money[0] = 2188;
        gameState.money[1] = 6500;
        for (int i1 = 0; i1 < 8; i1++)
        {
            gameState.equips[0][i1] = -1;
        }
        for (int i1 = 0; i1 < 8; i1++)
        {
            gameState.equips[1][i1] = -1;
        }
        for (int i1 = 0; i1 < 16; i1++)
        {
            gameState.cards[i1] = -1;
        }
        for (int i1 = 0; i1 < 18; i1++)
        {
            gameState.chips[i1] = -1;
        }
        gameState.bagPages = 9;
        gameState.chipCounts[0][0] = 0;
        gameState.chipCounts[0][1] = 0;
        gameState.chipCounts[0][2] = 0;
        gameState.chipCounts[0][3] = 0;
        for (int i1 = 4; i1 < 18; i1++)
        {
            gameState.chipCounts[0][i1] = 0;
        }
        for (int i1 = 0; i1 < 18; i1++)
        {
            gameState.chipCounts[1][i1] = 0;
        }
        for (int i1 = 0; i1 < 18; i1++)
        {
            gameState.chipCounts[2][i1] = 0;
        }
        for (int i1 = 0; i1 < 2; i1++)
            for (int i2 = 0; i2 < 18; i2++)
            {
                gameState.chipFlags[i1][i2] = 0;
            }
        gameState.battles = 0;
        gameState.levelCap = 23;
        // 初始事件标志
        for (int i1 = 0; i1 < 8; i1++)
        {
            // Indices 0 to 132 are set one by one or in short runs to 0 or 2, then 133 to 788 are
            // filled by loops with a few entries raised to 2.
            gameState.eventFlags[i1] = 2;
        }
        gameState.eventFlags[8] = 0;
        gameState.eventFlags[9] = 0;
        gameState.eventFlags[10] = 0;
        gameState.eventFlags[11] = 2;
        gameState.eventFlags[12] = 2;
        gameState.eventFlags[13] = 2;
        gameState.eventFlags[14] = 2;
        gameState.eventFlags[15] = 0;
        for (int i1 = 16; i1 < 33; i1++)
        {
            gameState.eventFlags[i1] = 2;
        }
        gameState.eventFlags[33] = 0;
        gameState.eventFlags[34] = 0;
        gameState.eventFlags[35] = 2;
        gameState.eventFlags[36] = 2;
        gameState.eventFlags[37] = 2;
        gameState.eventFlags[38] = 0;
        gameState.eventFlags[39] = 2;
        gameState.eventFlags[40] = 2;
        gameState.eventFlags[41] = 2;
        gameState.eventFlags[42] = 0;
        gameState.eventFlags[43] = 0;
        gameState.eventFlags[44] = 0;
        gameState.eventFlags[45] = 2;
        gameState.eventFlags[46] = 0;
        gameState.eventFlags[47] = 0;
        gameState.eventFlags[48] = 2;
        gameState.eventFlags[49] = 0;
        gameState.eventFlags[50] = 0;
        gameState.eventFlags[51] = 0;
        gameState.eventFlags[52] = 0;
        gameState.eventFlags[53] = 0;
        gameState.eventFlags[54] = 0;
        gameState.eventFlags[55] = 0;
        gameState.eventFlags[56] = 0;
        gameState.eventFlags[57] = 0;
        gameState.eventFlags[58] = 2;
        gameState.eventFlags[59] = 2;
        gameState.eventFlags[60] = 2;
        gameState.eventFlags[61] = 2;
        gameState.eventFlags[62] = 2;
        gameState.eventFlags[63] = 2;
        gameState.eventFlags[64] = 2;
        gameState.eventFlags[65] = 2;
        gameState.eventFlags[66] = 2;
        gameState.eventFlags[67] = 0;
        gameState.eventFlags[68] = 2;
        gameState.eventFlags[69] = 2;
        gameState.eventFlags[70] = 2;
        gameState.eventFlags[71] = 2;
        gameState.eventFlags[72] = 0;
        gameState.eventFlags[73] = 0;
        gameState.eventFlags[74] = 0;
        gameState.eventFlags[75] = 2;
        gameState.eventFlags[76] = 2;
        gameState.eventFlags[77] = 2;
        gameState.eventFlags[78] = 2;
        gameState.eventFlags[79] = 2;
        gameState.eventFlags[80] = 2;
        gameState.eventFlags[81] = 0;
        gameState.eventFlags[82] = 2;
        gameState.eventFlags[83] = 2;
        gameState.eventFlags[84] = 0;
        gameState.eventFlags[85] = 2;
        gameState.eventFlags[86] = 0;
        gameState.eventFlags[87] = 0;
        gameState.eventFlags[88] = 2;
        gameState.eventFlags[89] = 2;
        gameState.eventFlags[90] = 0;
        gameState.eventFlags[91] = 2;
        gameState.eventFlags[92] = 2;
        gameState.eventFlags[93] = 0;
        gameState.eventFlags[94] = 0;
        gameState.eventFlags[95] = 0;
        gameState.eventFlags[96] = 0;
        gameState.eventFlags[97] = 0;
        gameState.eventFlags[98] = 2;
        gameState.eventFlags[99] = 2;
        gameState.eventFlags[100] = 2;
        gameState.eventFlags[101] = 0;
        gameState.eventFlags[102] = 0;
        gameState.eventFlags[103] = 2;
        gameState.eventFlags[104] = 2;
        gameState.eventFlags[105] = 2;
        gameState.eventFlags[106] = 2;
        gameState.eventFlags[107] = 0;
        gameState.eventFlags[108] = 0;
        gameState.eventFlags[109] = 0;
        gameState.eventFlags[110] = 2;
        gameState.eventFlags[111] = 0;
        gameState.eventFlags[112] = 2;
        gameState.eventFlags[113] = 2;
        gameState.eventFlags[114] = 0;
        gameState.eventFlags[115] = 2;
        gameState.eventFlags[116] = 2;
        gameState.eventFlags[117] = 2;
        gameState.eventFlags[118] = 2;
        gameState.eventFlags[119] = 0;
        gameState.eventFlags[120] = 0;
        gameState.eventFlags[121] = 0;
        gameState.eventFlags[122] = 0;
        gameState.eventFlags[123] = 0;
        gameState.eventFlags[124] = 0;
        gameState.eventFlags[125] = 0;
        gameState.eventFlags[126] = 2;
        gameState.eventFlags[127] = 2;
        gameState.eventFlags[128] = 2;
        gameState.eventFlags[129] = 2;
        gameState.eventFlags[130] = 2;
        gameState.eventFlags[131] = 2;
        gameState.eventFlags[132] = 2;
        // This zero fill must stay before the entries set to 2 just after it, or it would wipe
        // them.
        for (int i1 = 133; i1 < 623; i1++)
        {
            gameState.eventFlags[i1] = 0;
        }
        gameState.eventFlags[139] = 2;
        gameState.eventFlags[140] = 2;
        gameState.eventFlags[141] = 2;
        gameState.eventFlags[142] = 2;
        gameState.eventFlags[143] = 2;
        gameState.eventFlags[219] = 2;
        gameState.eventFlags[298] = 2;
        gameState.eventFlags[361] = 2;
        gameState.eventFlags[485] = 2;
        // Entry 623 lies past the fill above and before the one below, so it is set on its own.
        gameState.eventFlags[623] = 2;
        for (int i1 = 624; i1 < 789; ++i1)
        {
            gameState.eventFlags[i1] = 0;
        }
        for (int i1 = 0; i1 < 16; i1++)
        {
            gameState.treasures[i1] = 0;
        }
        gameState.partners[0] = 0;
        gameState.partners[1] = 0;
        gameState.partners[2] = 0;
        gameState.partners[3] = 0;
        gameState.partners[4] = 0;
        gameState.partners[5] = 0;
        gameState.partners[6] = 0;
        gameState.partners[7] = 0;
        gameState.partnerIds[0] = 9054;
        gameState.partnerIds[1] = 9021;
        gameState.partnerIds[2] = 9014;
        gameState.partnerIds[3] = 9014;
        gameState.partnerIds[4] = 0;
        gameState.partnerIds[5] = 0;
        gameState.partnerIds[6] = 0;
        gameState.partnerIds[7] = 0;
        for (int i1 = 0; i1 < 8; i1++)
        {
            for (int i2 = 0; i2 < 9; ++i2)
            {
                gameState.partnerSkills[i1][i2] = -1;
            }
        }
        // These replace the level 23, stats 115, hp 2770, mp 936 and levelCap 23 set earlier, so a
        // new game starts at level 30 with 150 in each of the first six stats and 3000 hp and mp.
        gameState.level = 30;

        for (int i1 = 0; i1 < 6; i1++)
        {
            gameState.stats[i1] = 150;
        }
        gameState.mp[0] = 3000;
        gameState.mp[1] = 3000;
        gameState.hp[0] = 3000;
        gameState.hp[1] = 3000;
        gameState.levelCap = 30;
        gameState.wave = -1;
        gameState.cardFlag = -1;
        gameState.gameMode = 1;
        restorePending = true;
        paused = false;
        sessionStart = BaseScreen.nowMillis();
        // A new game's play time starts from 0:00:00, whatever the slot held before.
        freshPlayTime = true;
        active = -1;
        gameState.stageType = 0;
        // With area 2 and map 14 the code is 314, which mapType gives type 1, so a new game always
        // opens in the dialog scene.
        gameState.stageType = (short) mapType((gameState.area + 1) * 100 + gameState.mapNo);
        stopMusic();
        if (gameState.stageType == 1)
        {
            changeScene(sceneDialog);
        }
        else
        {
            changeScene(sceneStage);
        }
    }

    /**
     * 读取各存档所在地图的名字。
     */
    public void loadMapNames()
    {
        // Three entries are made but only slots 0 and 1 are filled; an empty slot's entry stays
        // null.
        textLines = new String[3];
        for (int i1 = 0; i1 < 2; i1++)
        {
            if (saveSlots[i1 * 2] != -1)
            {
                setMapName(readTextLine("/data/map/a" + (saveSlots[i1 * 2 + 1] / 100) + "/map_name.txt",
                        saveSlots[i1 * 2 + 1] % 100, 15), 15, 1, i1);
            }
        }
    }

    /**
     * 把本次游戏时间累加到存档槽的时:分:秒上。
     */
    public void updatePlayTime(int slot)
    {
        // currentTime must be set by the caller before this; sessionStart is set when a game starts or
        // loads.
        long deltaS = (currentTime - sessionStart) / 1000L;
        // Example: 3725 s gives hour 1 and rest 125, so 2 minutes and 5 seconds.
        int hour = (int) (deltaS / 3600L);
        int rest = (int) (deltaS % 3600L);
        int min = rest / 60;
        int sec = rest % 60;

        // -1, meaning no slot chosen yet, is treated as slot 0.
        if (slot == -1) slot = 0;

        int totalH;
        int totalMin;
        int totalSec;
        // freshPlayTime starts the sum from 0:00:00. Otherwise the totals come from currentSlot,
        // which must then be 0 or 1, and go into slot, so saving into the other slot carries the
        // time over.
        if (freshPlayTime)
        {
            totalH = 0;
            totalMin = 0;
            totalSec = 0;
            currentSlot = slot;
            freshPlayTime = false;
        }
        else
        {
            totalH = playTimeMatrix[currentSlot][0];
            totalMin = playTimeMatrix[currentSlot][1];
            totalSec = playTimeMatrix[currentSlot][2];
            currentSlot = slot;
        }
        int carryMin;
        // Seconds and then minutes carry into the next unit. Example: stored 50 s plus 20 s gives
        // 10 s and carries 1 minute; stored 59 min plus 0 min plus that carry gives 0 min and
        // carries 1 hour.
        if (totalSec + sec < 60)
        {
            playTimeMatrix[slot][2] = totalSec + sec;
            carryMin = 0;
        }
        else
        {
            playTimeMatrix[slot][2] = (totalSec + sec) % 60;
            carryMin = (totalSec + sec) / 60;
        }
        int carryHour;
        if (totalMin + min + carryMin < 60)
        {
            playTimeMatrix[slot][1] = totalMin + min + carryMin;
            carryHour = 0;
        }
        else
        {
            playTimeMatrix[slot][1] = (totalMin + min + carryMin) % 60;
            carryHour = (totalMin + min + carryMin) / 60;
        }
        // Hours are not capped.
        playTimeMatrix[slot][0] = totalH + hour + carryHour;
    }

    /**
     * 保存存档槽信息和游戏时间。
     */
    public void saveSlotsData()
    {
        // Only the first four entries, existence and map code per slot, go to DF2_saveExist; the
        // levels in [4] and [5] are rebuilt by loadSlotsData from each save.
        recordData = new int[4];
        for (int i1 = 0; i1 < 4; i1++)
        {
            recordData[i1] = saveSlots[i1];
        }
        saveRecord(4, "DF2_saveExist");
        recordData = null;

        // Times are stored row by row as h, m, s for slot 0 and then slot 1.
        recordData = new int[6];
        for (int i1 = 0; i1 < 2; i1++)
        {
            for (int i2 = 0; i2 < 3; i2++)
            {
                recordData[i1 * 3 + i2] = playTimeMatrix[i1][i2];
            }
        }
        saveRecord(6, "DF2_saveTime");
        recordData = null;
    }

    /**
     * 读取存档槽信息、游戏时间及各存档的等级。
     */
    public void loadSlotsData()
    {
        // An empty store leaves recordData untouched, so the test below relies on it being null on
        // entry.
        loadRecord(4, "DF2_saveExist");
        // All six entries start at -1, so with no record both slots read as empty.
        saveSlots = new int[6];
        playTimeMatrix = new int[2][3];
        for (int i1 = 0; i1 < 6; i1++)
        {
            saveSlots[i1] = -1;
        }
        if (recordData != null)
        {
            for (int i1 = 0; i1 < 4; i1++)
            {
                saveSlots[i1] = recordData[i1];
            }
            recordData = null;

            // Times are read only when the existence record was found; otherwise all play times
            // stay 0.
            loadRecord(6, "DF2_saveTime");
            if (recordData != null)
            {
                for (int i1 = 0; i1 < 2; i1++)
                {
                    for (int i2 = 0; i2 < 3; i2++)
                    {
                        playTimeMatrix[i1][i2] = recordData[i1 * 3 + i2];
                    }
                }
                recordData = null;
            }
        }

        // The state is reset before each load because loading appends to the storage and collected
        // Vectors; afterwards gameState holds slot 1 if it exists, else slot 0, else the reset
        // values.
        resetGameState();
        if (saveSlots[0] != -1)
        {
            loadGameState(0);
            saveSlots[4] = gameState.level;
        }
        if (saveSlots[2] != -1)
        {
            resetGameState();
            loadGameState(1);
            saveSlots[5] = gameState.level;
        }
    }

    /**
     * 保存选项。
     */
    public void saveOptions()
    {
        // Layout: speed, sound, diff, musicEnabled, lastScore, clearCount, spawnCount, and a spare
        // 0 in [7] that loadOptions does not read.
        recordData = new int[8];
        recordData[0] = speedOption;
        recordData[1] = soundOption;
        recordData[2] = diff;
        recordData[3] = musicEnabled;
        recordData[4] = lastScore;
        recordData[5] = clearCount;
        recordData[6] = spawnCount;
        recordData[7] = 0;
        saveRecord(8, "DF2_Option");
        recordData = null;
    }

    /**
     * 读取选项。
     */
    public void loadOptions()
    {
        loadRecord(8, "DF2_Option");
        if (recordData != null)
        {
            speedOption = recordData[0];
            soundOption = recordData[1];
            diff = recordData[2];
            musicEnabled = recordData[3];
            lastScore = recordData[4];
            clearCount = recordData[5];
            spawnCount = recordData[6];
            recordData = null;
        }
    }

    /**
     * 保存任务记录。
     */
    public void saveMissions()
    {
        recordData = new int[13];
        for (int i1 = 0; i1 < 13; i1++)
        {
            recordData[i1] = missionDone[i1];
        }
        saveRecord(13, "DF2_Mission");
        recordData = null;
    }

    /**
     * 读取任务记录。
     */
    public void loadMissions()
    {
        loadRecord(13, "DF2_Mission");
        // missionDone is created even when no record exists, so markMissionDone can index it
        // afterwards; every flag then starts at 0.
        missionDone = new int[13];
        if (recordData != null)
        {
            for (int i1 = 0; i1 < 13; i1++)
            {
                missionDone[i1] = recordData[i1];
            }
            recordData = null;
        }
    }

    /**
     * 把游戏状态写成 1350 个整数保存到指定存档槽。
     */
    public void saveGameState(short[] camera, short[] tileOffset, short[] playerPos, short facing, int slot)
    {
        // Fixed layout of 1350 ints that loadGameState reads back at the same offsets. 0-11
        // position and map fields, 12-24 stats, 25-34 hp, mp, rank, level, exp, money, 35-50
        // items, 51-66 equips, 67-82 cards, 83-100 chips, 101 bagPages, 102-155 chipCounts,
        // 156-191 chipFlags, 192-193 battles and levelCap. Then 194-982 the 789 event flags,
        // 983-998 treasures, 999-1014 partners and partnerIds, 1015-1086 partnerSkills, 1087-1338
        // storage, 1339-1346 collected, 1347-1349 the last three. Moving any block makes existing
        // saves load into the wrong fields.
        recordData = new int[1350];
        recordData[0] = camera[0];
        recordData[1] = camera[1];
        recordData[2] = tileOffset[0];
        recordData[3] = tileOffset[1];
        recordData[4] = playerPos[0];
        recordData[5] = playerPos[1];
        recordData[6] = facing;
        recordData[7] = gameState.mapNo;
        recordData[8] = gameState.area;
        recordData[9] = gameState.location;
        recordData[10] = gameState.eventId;
        recordData[11] = gameState.eventStep;

        for (int i1 = 0; i1 < 13; i1++)
            recordData[12 + i1] = gameState.stats[i1];

        recordData[25] = gameState.hp[0];
        recordData[26] = gameState.hp[1];
        recordData[27] = gameState.mp[0];
        recordData[28] = gameState.mp[1];
        recordData[29] = gameState.rank;
        recordData[30] = gameState.level;
        recordData[31] = gameState.exp[0];
        recordData[32] = gameState.exp[1];
        recordData[33] = gameState.money[0];
        recordData[34] = gameState.money[1];

        for (int i1 = 0; i1 < 16; i1++)
        {
            recordData[35 + i1] = gameState.items[i1];
        }
        for (int i1 = 0; i1 < 2; i1++)
        {
            for (int i2 = 0; i2 < 8; i2++)
            {
                recordData[51 + i1 * 8 + i2] = gameState.equips[i1][i2];
            }
        }
        for (int i1 = 0; i1 < 16; i1++)
        {
            recordData[67 + i1] = gameState.cards[i1];
        }
        for (int i1 = 0; i1 < 18; i1++)
        {
            recordData[83 + i1] = gameState.chips[i1];
        }

        recordData[101] = gameState.bagPages;

        for (int i1 = 0; i1 < 3; i1++)
        {
            for (int i2 = 0; i2 < 18; i2++)
            {
                recordData[102 + i1 * 18 + i2] = gameState.chipCounts[i1][i2];
            }
        }
        for (int i1 = 0; i1 < 2; i1++)
        {
            for (int i2 = 0; i2 < 18; i2++)
            {
                recordData[156 + i1 * 18 + i2] = gameState.chipFlags[i1][i2];
            }
        }

        recordData[192] = gameState.battles;
        recordData[193] = gameState.levelCap;

        for (int i1 = 0; i1 < 789; i1++)
        {
            recordData[194 + i1] = gameState.eventFlags[i1];
        }
        for (int i1 = 0; i1 < 16; i1++)
        {
            recordData[983 + i1] = gameState.treasures[i1];
        }
        for (int i1 = 0; i1 < 8; i1++)
        {
            recordData[999 + i1] = gameState.partners[i1];
        }
        for (int i1 = 0; i1 < 8; i1++)
        {
            recordData[1007 + i1] = gameState.partnerIds[i1];
        }
        for (int i1 = 0; i1 < 8; i1++)
        {
            for (int i2 = 0; i2 < 9; i2++)
            {
                recordData[1015 + i1 * 9 + i2] = gameState.partnerSkills[i1][i2];
            }
        }

        // 最多保存 63 组，空位写 -1
        int storageRows = gameState.storage[0].size();
        // storage[0] sets the row count, and the other three Vectors must hold at least as many
        // elements. Example: 2 rows fill offsets 1087 to 1094 and the other 61 rows are padding.
        for (int i1 = 0; i1 < 63; i1++)
        {
            if (i1 < storageRows)
            {
                // The casts expect the Vectors to hold Integer objects, which is what
                // loadGameState adds.
                recordData[1087 + i1 * 4] = (Integer) gameState.storage[0].elementAt(i1);
                recordData[1088 + i1 * 4] = (Integer) gameState.storage[1].elementAt(i1);
                recordData[1089 + i1 * 4] = (Integer) gameState.storage[2].elementAt(i1);
                recordData[1090 + i1 * 4] = (Integer) gameState.storage[3].elementAt(i1);
            }
            else
            {
                recordData[1087 + i1 * 4] = -1;
                recordData[1088 + i1 * 4] = -1;
                recordData[1089 + i1 * 4] = -1;
                recordData[1090 + i1 * 4] = -1;
            }
        }

        // At most 8 collected entries are saved; the rest are dropped and unused places hold -1.
        int collectedCount = gameState.collected.size();
        for (int i1 = 0; i1 < 8; i1++)
        {
            if (i1 < collectedCount)
            {
                recordData[1339 + i1] = (Integer) gameState.collected.elementAt(i1);
            }
            else
            {
                recordData[1339 + i1] = -1;
            }
        }

        recordData[1347] = gameState.wave;
        recordData[1348] = gameState.cardFlag;
        recordData[1349] = gameState.gameMode;

        // Each slot has its own store, DF2_data0 or DF2_data1, holding one 5400-byte record.
        saveRecord(1350, "DF2_data" + slot);
        recordData = null;
    }

    /**
     * 从指定存档槽读取游戏状态。
     */
    public void loadGameState(int slot)
    {
        // When no record exists nothing changes, so the values already in gameState stay.
        loadRecord(1350, "DF2_data" + slot);
        if (recordData != null)
        {
            // Values are narrowed back to short where the fields are short; they were widened from
            // those fields when saved.
            savedCamera[0] = (short) recordData[0];
            savedCamera[1] = (short) recordData[1];
            savedTileOffset[0] = (short) recordData[2];
            savedTileOffset[1] = (short) recordData[3];
            savedPlayerPos[0] = (short) recordData[4];
            savedPlayerPos[1] = (short) recordData[5];
            System.out.println("cmXY[0]==" + savedCamera[0]);
            System.out.println("cmXY[1]==" + savedCamera[1]);
            System.out.println("bs[0] ==" + savedTileOffset[0]);
            System.out.println("bs[1] ==" + savedTileOffset[1]);
            System.out.println("ccXY[0]  ==" + savedPlayerPos[0]);
            System.out.println("ccXY[1]  ==" + savedPlayerPos[1]);
            savedFacing = (short) recordData[6];
            gameState.mapNo = (short) recordData[7];
            gameState.area = (short) recordData[8];
            gameState.location = (short) recordData[9];
            gameState.eventId = (short) recordData[10];
            gameState.eventStep = (short) recordData[11];

            for (int i1 = 0; i1 < 13; i1++)
            {
                gameState.stats[i1] = recordData[12 + i1];
            }

            gameState.hp[0] = recordData[25];
            gameState.hp[1] = recordData[26];
            gameState.mp[0] = recordData[27];
            gameState.mp[1] = recordData[28];
            gameState.rank = recordData[29];
            gameState.level = recordData[30];
            gameState.exp[0] = recordData[31];
            gameState.exp[1] = recordData[32];
            gameState.money[0] = recordData[33];
            gameState.money[1] = recordData[34];

            for (int i1 = 0; i1 < 16; i1++)
            {
                gameState.items[i1] = (short) recordData[35 + i1];
            }
            for (int i1 = 0; i1 < 2; i1++)
            {
                for (int i2 = 0; i2 < 8; i2++)
                {
                    gameState.equips[i1][i2] = (short) recordData[51 + i1 * 8 + i2];
                }
            }
            for (int i1 = 0; i1 < 16; i1++)
            {
                gameState.cards[i1] = (short) recordData[67 + i1];
            }
            for (int i1 = 0; i1 < 18; i1++)
            {
                gameState.chips[i1] = (short) recordData[83 + i1];
            }

            gameState.bagPages = (short) recordData[101];

            for (int i1 = 0; i1 < 3; i1++)
            {
                for (int i2 = 0; i2 < 18; i2++)
                {
                    gameState.chipCounts[i1][i2] = (short) recordData[102 + i1 * 18 + i2];
                }
            }
            for (int i1 = 0; i1 < 2; i1++)
            {
                for (int i2 = 0; i2 < 18; i2++)
                {
                    gameState.chipFlags[i1][i2] = (short) recordData[156 + i1 * 18 + i2];
                }
            }

            gameState.battles = recordData[192];
            gameState.levelCap = recordData[193];

            for (int i1 = 0; i1 < 789; i1++)
            {
                gameState.eventFlags[i1] = (short) recordData[194 + i1];
            }
            for (int i1 = 0; i1 < 16; i1++)
            {
                gameState.treasures[i1] = (short) recordData[983 + i1];
            }
            for (int i1 = 0; i1 < 8; i1++)
            {
                gameState.partners[i1] = (short) recordData[999 + i1];
            }
            for (int i1 = 0; i1 < 8; i1++)
            {
                gameState.partnerIds[i1] = (short) recordData[1007 + i1];
            }
            for (int i1 = 0; i1 < 8; i1++)
            {
                for (int i2 = 0; i2 < 9; i2++)
                {
                    gameState.partnerSkills[i1][i2] = (short) recordData[1015 + i1 * 9 + i2];
                }
            }

            for (int i1 = 0; i1 < 63; i1++)
            {
                // A row comes back only when its first value is not -1, matching the padding
                // written on save; rows are appended, so the Vectors must be empty first.
                if (recordData[1087 + i1 * 4] != -1)
                {
                    gameState.storage[0].addElement(new Integer(recordData[1087 + i1 * 4]));
                    gameState.storage[1].addElement(new Integer(recordData[1088 + i1 * 4]));
                    gameState.storage[2].addElement(new Integer(recordData[1089 + i1 * 4]));
                    gameState.storage[3].addElement(new Integer(recordData[1090 + i1 * 4]));
                }
            }

            // collected follows the same rule: -1 entries are skipped and the rest appended.
            for (int i1 = 0; i1 < 8; i1++)
            {
                if (recordData[1339 + i1] != -1)
                {
                    gameState.collected.addElement(new Integer(recordData[1339 + i1]));
                }
            }

            gameState.wave = (short) recordData[1347];
            gameState.cardFlag = recordData[1348];
            gameState.gameMode = (short) recordData[1349];
            recordData = null;
        }
    }

    /**
     * 读取发送计数。
     */
    public void loadSendCount()
    {
        // counts is created even without a record and then holds zeros.
        loadRecord(3, "sendCount.txt");
        counts = new int[3];
        if (recordData != null)
        {
            for (int i1 = 0; i1 < 3; i1++)
            {
                counts[i1] = recordData[i1];
            }
            recordData = null;
        }
    }

    /**
     * 保存发送计数。
     */
    public void saveSendCount()
    {
        // The same three values go to a store named sendCount.txt, which loadSendCount reads back.
        recordData = new int[3];
        for (int i1 = 0; i1 < 3; i1++)
        {
            recordData[i1] = counts[i1];
        }
        saveRecord(3, "sendCount.txt");
    }

    /**
     * 把 recordData 的前 length 个整数写入记录存储。
     */
    public void saveRecord(int length, String label)
    {
        try
        {
            // Passing true creates the store when missing. Each store keeps a single record:
            // record 1 is overwritten once it exists, else added. Failures are swallowed and
            // nothing tells the caller.
            RecordStore rs = RecordStore.openRecordStore(label, true);
            // Each value takes 4 big-endian bytes from intToBytes, so recordData must hold at
            // least length values. Example: length 8 gives a 32-byte record.
            byte[] data = new byte[length * 4];
            for (int i2 = 0; i2 < length; i2++)
            {
                System.arraycopy(intToBytes(recordData[i2]), 0, data, i2 * 4, 4);
            }
            if (rs.getNumRecords() > 0)
                rs.setRecord(1, data, 0, data.length);
            else
                rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e)
        {
        }
    }

    /**
     * 从记录存储读取 length 个整数到 recordData。
     */
    public void loadRecord(int length, String name)
    {
        byte[] data = new byte[length * 4];
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0)
            {
                ByteArrayInputStream is = new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream dis = new DataInputStream(is);
                // The whole of record 1 is read, and the loop below needs at least length * 4
                // bytes of it.
                byte[] buf = new byte[dis.available()];
                dis.read(buf, 0, dis.available());
                // recordData is replaced only when record 1 exists; callers test it for null and
                // set it back to null after use.
                recordData = new int[length];
                for (int i3 = 0; i3 < length; ++i3)
                {
                    byte[] word = new byte[4];
                    System.arraycopy(buf, i3 * 4, word, 0, 4);
                    recordData[i3] = bytesToInt(word);
                }
                dis.close();
                is.close();
            }
            rs.closeRecordStore();
        } catch (Exception e)
        {
        }
    }

    /**
     * 读取资源文本文件中以回车分隔的第 lineNo 行。
     */
    public String readTextLine(String path, int lineNo, int rate)
    {
        InputStream is = null;
        String result = null;
        try
        {
            is = BaseScreen.openResource(this.getClass(), path);
            // The buffer is sized by available() and filled with one read call.
            byte[] data = new byte[is.available()];
            is.read(data);
            is.close();
            // [0]=行首位置，[1]=行长度，[3]=已读行数
            int[] pos = new int[4];
            pos[1] = 1;
            pos[3] = 0;
            for (int i6 = 0; i6 < data.length; i6++)
            {
                // Only lines ended by byte 13 are found: a final line without it, or a lineNo past
                // the end, gives null.
                if (data[i6] == 13)
                {
                    pos[3]++;
                    if (pos[3] - 1 == lineNo)
                    {
                        // Bytes are decoded as UTF-8 and trimmed.
                        result = new String(data, pos[0], pos[1] - 1, "UTF-8").trim();
                    }
                    pos[0] = pos[0] + pos[1] + 1;
                    pos[1] = 0;
                }
                else
                {
                    pos[1]++;
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally
        {
            try
            {
                // is is closed again here; when opening failed it is null and the resulting
                // exception is swallowed.
                is.close();
            } catch (Exception ex2)
            {}
        }
        return result;
    }

    /**
     * 按换行符或像素宽度拆分文字；wrapWidth 为 0 时只按换行符拆分。
     */
    String[] splitText(String text, int wrapWidth)
    {
        Vector lines = new Vector();
        StringBuffer sb = new StringBuffer();
        int lineWidth = 0;

        for (int i5 = 0; i5 < text.length(); i5++)
        {
            char ch = text.charAt(i5);

            // A newline, a backslash or a vertical bar each end the current line and are not kept.
            if (ch == '\n' || ch == '\\' || ch == '|')
            {
                lines.addElement(sb.toString());
                sb = new StringBuffer();
                lineWidth = 0;
                continue;
            }

            // Wraps once the running width plus 5 reaches wrapWidth pixels, but not before a space;
            // wrapWidth 0 turns width wrapping off. Example: with 150, the break comes before a
            // character that would start at 145 px or more.
            if (lineWidth + 5 >= wrapWidth && ch != ' ' && wrapWidth != 0)
            {
                lines.addElement(sb.toString());
                sb = new StringBuffer();
                lineWidth = 0;
            }

            if (i5 == text.length() - 1)
            {
                if (lineWidth != 0)
                {
                    sb.append(ch);
                    lines.addElement(sb.toString());
                }
            }
            else
            {
                // Widths come from the default font, not the small font paint sets.
                lineWidth += Font.getDefaultFont().charWidth(ch);
                sb.append(ch);
            }
        }
        // If no line was produced, the whole text becomes the only line.
        if (lines.size() == 0)
        {
            lines.addElement(text);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * 拆分文字并按 target 存入对应的文字字段。
     */
    public void loadTextLines(String text, int unused, int splitMode, int target)
    {
        try
        {
            String[] arr = new String[splitMode];
            // splitMode 1 keeps the text as a single line, 31 splits only at separators, and any other
            // value wraps at 150 px. Apart from that, splitMode only sizes the array that splitText
            // replaces.
            if (splitMode == 1)
            {
                for (int i5 = 0; i5 < splitMode; i5++)
                    arr[i5] = text;
            }
            else if (splitMode == 31)
            {
                arr = splitText(text, 0);
            }
            else
            {
                arr = splitText(text, 150);
            }
            // target 0 to 3 take all lines (3 is textLines); 101 to 104 take only the first.
            // Failures are swallowed, and a null text with splitMode other than 1 leaves the field
            // unchanged.
            if (target == 0)
            {
                pageLines = null; pageLines = arr;
            }
            else if (target == 1)
            {
                entryTitles = null; entryTitles = arr;
            }
            else if (target == 2)
            {
                menuChoices = null; menuChoices = arr;
            }
            else if (target == 3)
            {
                textLines = null; textLines = arr;
            }
            else if (target == 101)
            {
                this.title = null; this.title = arr[0];
            }
            else if (target == 102)
            {
                subtitle = null; subtitle = arr[0];
            }
            else if (target == 103)
            {
                subtitle = null; subtitle = arr[0].trim();
            }
            else if (target == 104)
            {
                footer = null; footer = arr[0];
            }
        } catch (Exception ex2)
        {
        }
    }

    /**
     * 设置第 slot 个存档的地图名。
     */
    public void setMapName(String name, int maxLength, int lineCount, int slot)
    {
        try
        {
            // textLines must exist and be long enough, as loadMapNames makes it; any exception is
            // swallowed and the entry left as it was.
            textLines[slot] = name;
        } catch (Exception ex4)
        {
        }
    }

    /**
     * 拆分文字并按 target 存入对应的文字字段或数组元素。
     */
    public void setText(String text, int i2, int splitMode, int target, int gb)
    {
        try
        {
            String[] arr = new String[splitMode];
            // Any splitMode other than 1 wraps at 150 px; unlike loadTextLines there is no
            // separator-only mode.
            if (splitMode != 1)
                arr = splitText(text, 150);
            else
                for (int i6 = 0; i6 < splitMode; i6++)
                    arr[i6] = text;
            // 201, 204 and 207 write the first line into one element, at index gb, of an array
            // that must already exist; 202 and 203 replace the whole array; 205 keeps the trimmed
            // first line. Only 204 and 205 trim. Other targets do nothing, and exceptions are
            // swallowed.
            if (target == 201)
            {
                names2[gb] = arr[0];
            }
            else if (target == 202)
            {
                lines3 = null; lines3 = arr;
            }
            else if (target == 203)
            {
                labels2 = null; labels2 = arr;
            }
            else if (target == 204)
            {
                names[gb] = arr[0].trim();
            }
            else if (target == 205)
            {
                hint = null; hint = arr[0].trim();
            }
            else if (target == 207)
            {
                descriptions[gb] = arr[0];
            }
        } catch (Exception ex3)
        {
        }
    }

    /**
     * 读取资源文件的全部字节。
     */
    public byte[] readBytes(String path)
    {
        byte[] result = null;
        InputStream is = null;
        try
        {
            is = BaseScreen.openResource(this.getClass(), path);
            // The array is sized by available() and filled with one read call; a resource that
            // cannot be opened gives null.
            result = new byte[is.available()];
            is.read(result);
            is.close();
        } catch (Exception ex)
        {
        } finally
        {
            try
            {
                is.close();
            } catch (Exception ex2)
            {}
        }
        return result;
    }

    /**
     * 读取形如 {a,b,...}{...} 的文件为 short 二维数组。
     */
    public short[][] readShortMatrix(String path, int rows, int cols)
    {
        short[][] result = new short[rows][cols];
        try
        {
            byte[] data = readBytes(path);
            int start = 0;
            int col = 0;
            int row = 0;
            int inBlock = 0;

            // Each '{' starts a row at column 0, a comma inside a block ends one value, and '}'
            // ends the last value and moves to the next row; commas between blocks are skipped.
            // Example: {1,2}{3,4} gives rows [1,2] and [3,4].
            for (int i8 = 0; i8 < data.length; i8++)
            {
                switch (data[i8])
                {
                    case 44: // ','
                        if (inBlock == 0) break;
                        result[row][col] = Short.parseShort(new String(data, start, i8 - start).trim());
                        col++;
                        start = i8 + 1;
                        break;
                    case 123: // '{'
                        inBlock = 1;
                        start = i8 + 1;
                        col = 0;
                        break;
                    case 125: // '}'
                        // A value that does not parse, or more rows or columns than requested,
                        // throws; the catch returns the matrix filled so far, with zeros
                        // elsewhere.
                        result[row][col] = Short.parseShort(new String(data, start, i8 - start).trim());
                        inBlock = 0;
                        row++;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e)
        {
        }
        return result;
    }

    /**
     * 读取第 page 组 {...} 为 short 数组；page 为 999 时读取所有组。
     */
    public short[] readShortArray(String path, int length, int page)
    {
        if (BaseScreen.isFrozen()) return null;

        // length is the array length; a block with more values throws and ends parsing early.
        short[] result = new short[length];
        try
        {
            byte[] data = readBytes(path);
            int start = 0;
            int col = 0;
            int block = 0;
            int inBlock = 0;

            for (int i8 = 0; i8 < data.length; i8++)
            {
                int match = 0;
                // The block number is the count of '}' seen so far, and a value is stored only
                // when it belongs to the chosen block.
                if (page == 999 || page == block)
                {
                    match = 1;
                }
                switch (data[i8])
                {
                    case 44: // ','
                        if (match != 0)
                        {
                            if (inBlock == 0) break;
                            result[col] = Short.parseShort(new String(data, start, i8 - start).trim());
                        }
                        // col still advances in other blocks, but each '{' resets it. With page
                        // 999 every block writes from index 0, so later blocks overwrite earlier
                        // ones. Example: {1,2}{3} gives [3,2] for page 999 and [3,0] for page 1.
                        col++;
                        start = i8 + 1;
                        break;
                    case 123: // '{'
                        inBlock = 1;
                        start = i8 + 1;
                        col = 0;
                        break;
                    case 125: // '}'
                        if (match != 0)
                        {
                            result[col] = Short.parseShort(new String(data, start, i8 - start).trim());
                        }
                        inBlock = 0;
                        block++;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e)
        {
        }
        return result;
    }

    /**
     * 读取第 page 组 {...} 为 int 数组；page 为 999 时读取所有组。
     */
    public int[] readIntArrayFile(String path, int length, int page)
    {
        // Parses like readShortArray but into ints and without the frozen check; recolorMonData
        // reads rows 0 and paletteRow of a colour file this way.
        int[] result = new int[length];
        try
        {
            byte[] data = readBytes(path);
            int start = 0;
            int col = 0;
            int block = 0;
            int inBlock = 0;

            for (int i8 = 0; i8 < data.length; i8++)
            {
                int match = 0;
                if (page == 999 || page == block)
                {
                    match = 1;
                }
                switch (data[i8])
                {
                    case 44: // ','
                        if (match != 0)
                        {
                            if (inBlock == 0) break;
                            result[col] = Integer.parseInt(new String(data, start, i8 - start).trim());
                        }
                        col++;
                        start = i8 + 1;
                        break;
                    case 123: // '{'
                        inBlock = 1;
                        start = i8 + 1;
                        col = 0;
                        break;
                    case 125: // '}'
                        if (match != 0)
                        {
                            result[col] = Integer.parseInt(new String(data, start, i8 - start).trim());
                        }
                        inBlock = 0;
                        block++;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e)
        {
        }
        return result;
    }

    /**
     * 读取形如 {a,b,...}{...} 的文件为 int 二维数组。
     */
    public int[][] readIntMatrix(String path, int rows, int cols)
    {
        int[][] result = new int[rows][cols];
        try
        {
            byte[] data = readBytes(path);
            int start = 0;
            int col = 0;
            int row = 0;
            int inBlock = 0;

            // Parses like readShortMatrix but into ints; a bad number or extra rows or columns end
            // parsing early and leave the rest 0.
            for (int i8 = 0; i8 < data.length; i8++)
            {
                switch (data[i8])
                {
                    case 44: // ','
                        if (inBlock == 0) break;
                        result[row][col] = Integer.parseInt(new String(data, start, i8 - start).trim());
                        col++;
                        start = i8 + 1;
                        break;
                    case 123: // '{'
                        inBlock = 1;
                        start = i8 + 1;
                        col = 0;
                        break;
                    case 125: // '}'
                        result[row][col] = Integer.parseInt(new String(data, start, i8 - start).trim());
                        inBlock = 0;
                        row++;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e)
        {
        }
        return result;
    }

    /**
     * 把字节区间按 UTF-8 解码后解析为整数。
     */
    public int readIntField(byte[] data, int i2, int i3)
    {
        String tmp = null;
        try
        {
            // A decoding failure leaves tmp null, and Integer.parseInt then throws
            // NumberFormatException to the caller, as it does for text that is not a number.
            tmp = new String(data, i2, i3, "UTF-8").trim();
        } catch (Exception e)
        {
        }
        return Integer.parseInt(tmp);
    }

    /**
     * 初始化 CRC32 表。
     */
    public void initCrcTable()
    {
        // Builds the standard reflected CRC-32 table with polynomial 0xedb88320, the one PNG and
        // zlib use. Example: entry 0 is 0 and entry 1 is 0x77073096.
        crcTable = new int[256];
        int n = 0, k = 0, c = 0;
        for (n = 0; n < 256; n++)
        {
            c = n;
            for (k = 0; k < 8; k++)
            {
                // Each of the 8 rounds shifts right and XORs in the polynomial when the bit
                // shifted out is 1.
                if ((c & 1) == 1)
                    c = 0xedb88320 ^ c >>> 1;
                else
                    c = c >>> 1;
            }
            crcTable[n] = c;
        }
    }

    public void clearCrcTable()
    {
        // After this, crcOf fails until initCrcTable runs again.
        crcTable = null;
    }

    /**
     * 还原 PNG 数据：逐行反转像素字节，重算 adler32 与 IDAT 块的 CRC。
     */
    public byte[] mirrorPng(byte[] data, int i2, boolean adler)
    {
        int bytes = 0, copy = 0, adlerPos = 0, deflLen = 0, deflPos = 0, offset = 0;
        // bytes is the image width and copy the height, both from IHDR; adlerPos is the IDAT
        // length field, deflLen the IDAT data length, deflPos the start of the row bytes and
        // offset their length.
        int[] b = readChunkHeader(data);
        bytes = b[0]; copy = b[1]; adlerPos = b[2];
        deflLen = b[3]; deflPos = b[4]; offset = b[5];
        byte[] result = new byte[data.length];
        // Rows are read from data and written into the copy, so the input array is not changed.
        System.arraycopy(data, 0, result, 0, result.length);

        int i3, i4;
        // Only mode 0 reverses rows; any other mode just rewrites the checksums.
        switch (i2)
        {
            case 0:
                for (i3 = 0; i3 < copy; i3++)
                {
                    // Each row is one filter byte followed by width bytes, so this fits images
                    // with one byte per pixel, and writing those bytes in reverse order mirrors
                    // the row left to right. Example: width 4 puts row 1 at deflPos + 6.
                    int idx = deflPos + 1 + i3 * (bytes + 1);
                    for (i4 = 0; i4 < bytes; i4++)
                    {
                        result[idx + i4] = data[idx + bytes - i4 - 1];
                    }
                }
                break;
            default:
                break;
        }
        // The Adler-32 at the end of the zlib data must be redone because the row bytes changed.
        if (adler == true)
        {
            writeAdler(result, adlerPos, deflLen);
        }
        // The CRC covers the 4-byte chunk type and the data and is written just past the data:
        // deflPos + offset + 4 equals the length field position plus 8 plus the data length.
        byte[] chk = computeCrc(result, adlerPos + 4, deflLen + 4);
        System.arraycopy(chk, 0, result, deflPos + offset + 4, 4);
        return result;
    }

    /**
     * 计算 CRC32。
     */
    private int crcOf(byte[] buf, int offset, int len)
    {
        // Table-driven CRC-32 starting from all ones and inverted at the end. Example: over the
        // four bytes IEND it gives 0xAE426082, the CRC every PNG end chunk carries.
        int crc = -1;
        for (int i1 = 0; i1 < len; i1++)
        {
            crc = crcTable[(crc ^ buf[i1 + offset]) & 255] ^ crc >>> 8;
        }
        return ~crc;
    }

    /**
     * 计算 CRC32 并转为 4 字节。
     */
    public byte[] computeCrc(byte[] buf, int offset, int length)
    {
        // Returned as 4 big-endian bytes, the order PNG stores a CRC in.
        return intToBytes(crcOf(buf, offset, length));
    }

    /**
     * 读取 PNG 头信息：[0]=宽，[1]=高，[2]=IDAT 块起始，[3]=IDAT 长度，[4]=像素数据起始，[5]=像素数据长度。
     */
    private int[] readChunkHeader(byte[] data)
    {
        int[] result = new int[6];
        // Bytes 16 to 23 are the IHDR width and height, after the 8-byte PNG signature and the
        // IHDR length and type.
        result[0] = bytesToInt(new byte[]{data[16], data[17], data[18], data[19]});
        result[1] = bytesToInt(new byte[]{data[20], data[21], data[22], data[23]});
        // With no IDAT found this is -1 and the next line throws, so callers see an exception.
        result[2] = findIdatOffset(data);
        result[3] = bytesToInt(new byte[]{data[result[2]], data[result[2] + 1], data[result[2] + 2], data[result[2] + 3]});
        // 15 skips the 4-byte length, the 4-byte type, a 2-byte zlib header and a 5-byte
        // stored-block header, so the row bytes are taken to be stored uncompressed.
        result[4] = result[2] + 15;
        // 11 removes that 2-byte zlib header, the 5-byte block header and the 4-byte Adler-32 from
        // the chunk length.
        result[5] = result[3] - 11;
        return result;
    }

    /**
     * 查找 "IDAT" 块，返回其长度字段的位置。
     */
    private int findIdatOffset(byte[] data)
    {
        // The search starts at byte 48 and matches the ASCII bytes of IDAT; the returned index is
        // 4 bytes earlier, at the chunk's length field.
        int i = 48;
        while (i < data.length)
        {
            if ((data[i] == 73) && (data[i + 1] == 68) && (data[i + 2] == 65) &&
                    (data[i + 3] == 84))
            {
                return i - 4;
            }
            i++;
        }
        return -1;
    }

    /**
     * 计算 adler32 并写回数据。
     */
    private void writeAdler(byte[] data, int offset, int length)
    {
        // Adler-32 as zlib defines it, with both sums kept modulo 65521. Example: the single byte
        // 97 gives s1 98 and s2 98, so 0x00620062.
        int s1 = 1;
        int s2 = 0;
        // Sums the same payload range that mirrorPng edits: from 15 bytes past the length
        // field, for length - 11 bytes.
        int i = offset + 15;
        while (i < offset + 15 + length - 11)
        {
            s1 += data[i] & 255;
            s2 += s1;
            s1 %= 65521;
            s2 %= 65521;
            i++;
        }
        // The result goes into the last 4 bytes of the IDAT data, at the length field position
        // plus length plus 4.
        byte[] adler = intToBytes(s2 << 16 | s1);
        System.arraycopy(adler, 0, data, offset + length + 4, 4);
    }

    /**
     * int 转大端 4 字节。
     */
    public byte[] intToBytes(int value)
    {
        byte[] o = new byte[4];
        // Big-endian. Example: 0x01020304 gives bytes 1, 2, 3, 4.
        o[0] = (byte) (value >> 24);
        o[1] = (byte) (value >> 16);
        o[2] = (byte) (value >> 8);
        o[3] = (byte) value;
        return o;
    }

    /**
     * 大端 4 字节转 int。
     */
    public int bytesToInt(byte[] b)
    {
        // Each byte is masked after shifting so sign extension cannot spill into higher bits.
        // Example: bytes 0, 0, 0, -1 give 255, not -1.
        return b[0] << 24 & 0xff000000 | b[1] << 16 & 16711680 |
                b[2] << 8 & 0xff00 | b[3] & 255;
    }

    public static int[] bytesToIntsStatic(byte[] data)
    {
        int[] result = new int[data.length / 4];
        for (int i = 0; i < result.length; i++)
        {
        }
        return result;
    }

    public static byte[] intsToBytesStatic(int[] data)
    {
        byte[] result = new byte[data.length * 4];
        for (int i = 0; i < data.length; i++)
        {
        }
        return result;
    }

    /**
     * 读取 PLTE 调色板的颜色。
     */
    public int[] readPalette(byte[] data)
    {
        // count comes from paletteSize, and each colour becomes 0x00RRGGBB.
        int count = paletteSize(data);
        int[] result = new int[count];
        int i = 0, offset = 0;
        while (i < count)
        {
            offset = i * 3;
            // 41 is where PLTE data starts when PLTE follows a 13-byte IHDR: 8 signature bytes
            // plus 25 for IHDR put the PLTE length at 33 to 36, its type at 37 to 40 and its data
            // at 41.
            result[i] = bytesToInt(new byte[]{0, data[37 + 4 + offset], data[37 + 5 + offset], data[37 + 6 + offset]});
            i++;
        }
        return result;
    }

    /**
     * 调色板颜色数。
     */
    public int paletteSize(byte[] data)
    {
        // Only the low byte of the PLTE length is read, as a signed byte, so the count is right
        // for palettes of at most 42 colours, 126 bytes.
        return data[37 - 1] / 3;
    }

    /**
     * 写入调色板颜色并重算 CRC；颜色数不符时返回 null。
     */
    public byte[] writePalette(byte[] data, int[] value)
    {
        if (paletteSize(data) != value.length) return null;
        int i = 0, offset = 0;
        // The counter is raised in the test, so the body uses i - 1 as the colour index.
        while (i++ < value.length)
        {
            offset = (i - 1) * 3;
            // Bytes 1 to 3 of each int, the red, green and blue parts, are written.
            System.arraycopy(intToBytes(value[i - 1]), 1, data, 37 + 4 + offset, 3);
        }
        return writePaletteCrc(data);
    }

    /**
     * 重算调色板块的 CRC。
     */
    private byte[] writePaletteCrc(byte[] data)
    {
        int count = paletteSize(data);
        // The CRC covers the 4 type bytes from 37 and the 3 * count colour bytes, and is stored
        // right after them. Example: 16 colours give a 52-byte span and the CRC at 89.
        byte[] crc = computeCrc(data, 37, (4 + count * 3));
        System.arraycopy(crc, 0, data, 37 + 4 + count * 3, 4);
        return data;
    }

    /**
     * 格式化号码串：type 为 0 时把 10 位补成 11 位，否则去掉第 4 位起的前导零。
     */
    public static String formatPhone(String source, int type)
    {
        String result, rest;
        // Type 0 inserts a 0 after the first three characters of a 10-character string and returns
        // other lengths unchanged. Example: 1234567890 becomes 12304567890.
        if (type == 0)
        {
            switch (source.length())
            {
                case 11:
                    result = source;
                    break;
                case 10:
                    result = source.substring(0, 3);
                    rest = source.substring(3, 10);
                    result += "0" + rest;
                    break;
                default:
                    result = source;
            }
            return (result);
        }
        // Any other type removes leading zeros from the part after the first three characters by
        // parsing it as an int, then drops the first character if the result is longer than 10.
        // Example: 12304567890 gives 123 plus 4567890, which is 1234567890. The source needs at
        // least 3 characters and a numeric rest that fits an int.
        result = source.substring(0, 3);
        rest = source.substring(3, source.length());
        result += Integer.parseInt(rest);
        if (result.length() > 10)
        {
            result = result.substring(1, result.length());
        }
        return (result);
    }

    /**
     * 读取一行文字并按屏幕宽度折行。
     */
    public void loadStageText(int lineNo, String path, int c1)
    {
        String text = readTextLine(path, lineNo, c1);
        // splitMode 1 stores the line unsplit in textLines[0], which wrapText then breaks to
        // screenWidth - 120.
        loadTextLines(text, c1, 1, 3);
        // textLines is used as scratch and is null afterwards. The save list and page text must be
        // reloaded before they are drawn again.
        wrappedLines = wrapText(screenWidth - 120, textLines[0].trim());
        textLines = null;
    }

    /**
     * 初始化字符宽度；w 不大于 0 时取默认字体的汉字宽度。
     */
    public void initCharWidth(int w)
    {
        if (w > 0)
        {
            charSize = w;
        }
        else
        {
            // The width of one CJK character in the default font.
            charSize = Font.getDefaultFont().charWidth('强');
        }
    }

    /**
     * 按字节宽度折行，遇到 '|' 或 '$' 强制换行。
     */
    public String[] wrapText(int width, String text)
    {
        if (charSize == 0) initCharWidth(-1);
        Vector lines = new Vector();
        // The limit is in bytes of getBytes(), two per character of charSize width; a width of 0
        // or less means no limit. Example: width 120 with charSize 12 gives 20 bytes.
        int totalW = width <= 0 ? 9999999 : width / charSize * 2;
        int lineStart = 0;

        for (int i2 = 0; i2 <= text.length(); i2++)
        {
            int flag = 0;
            if (i2 == text.length())
            {
                flag = 1;
            }
            else if (text.charAt(i2) != '|' && text.charAt(i2) != '$')
            {
                // A line is cut before the character at i2 once the text from lineStart already
                // has totalW bytes or more.
                if (text.substring(lineStart, i2).getBytes().length >= totalW)
                {
                    flag = 1;
                }
            }
            else
            {
                flag = 1;
            }
            if (flag != 0)
            {
                // A line that starts with a marker drops it before trimming.
                char ch = text.charAt(lineStart);
                if (ch == '|' || ch == '$')
                {
                    lineStart++;
                }
                lines.addElement(text.substring(lineStart, i2).trim());
                lineStart = i2;
            }
        }

        String[] result = new String[lines.size()];
        for (int i9 = 0; i9 < lines.size(); i9++)
        {
            result[i9] = (String) lines.elementAt(i9);
        }
        chatPage = 0;
        // Also resets chatPage and sets chatPages to half the line count, rounded up: 5 lines
        // give 3 pages.
        chatPages = result.length / 2;
        if (result.length % 2 == 1)
        {
            chatPages++;
        }
        return result;
    }

    /**
     * 定时器任务：回调画布的 run。
     */
    static class ScheduledTick extends TimerTask
    {
        GameCanvas canvas;
        private final GameCanvas owner;

        public ScheduledTick(GameCanvas owner, GameCanvas canvas)
        {
            this.owner = owner;
            this.canvas = canvas;
            try
            {
                // Tasks are created inside run(), so this 5 ms sleep falls on the timer thread
                // before the next tick is scheduled.
                Thread.sleep(5L);
            } catch (Exception e1)
            {
            }
        }

        public void run()
        {
            // Each task calls run() once, and run() schedules the next task, so the ticks form a
            // single chain.
            canvas.run();
        }
    }
}
