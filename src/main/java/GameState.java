import java.util.Vector;

/**
 * The running game's saved and shared state: position, party, items, flags and map tables.
 */
public class GameState {

    // Map position: area and map number, the home point, the stage type of the map.
    short area;
    short mapNo;
    short location;
    short stageType;
    short questStep;
    short eventId;
    short eventStep;
    short stepCount;
    short lastWarp;
    short pendingEvent;
    short wave;
    short gameMode;
    short selectedItem;
    int selectedSkill;

    // Player: [0] current, [1] maximum.
    int[] hp = new int[2];
    int[] mp = new int[2];
    int[] exp = new int[2];
    int[] money = new int[2];
    // [0..5] base stats, [6..11] bonuses, [12] extra.
    int[] stats = new int[13];
    int rank;
    int level;
    int battles;
    int levelCap;
    int cardFlag;

    int[] partyFlags = new int[4];
    int[] partyLevels = new int[4];
    int[] partyExp = new int[4];
    short[] slotItems = new short[13];
    short[] markers = new short[2];
    short[] team;
    short[] reserve;

    // Four parallel columns of Integer: id, quantity or gem, level, gem grade.
    Vector[] storage;
    // [0..7] ids, [8..15] storage rows.
    short[] items;
    // [0][i] id, [1][i] storage row.
    short[][] equips;
    short[] cards;
    short[] chips;
    short bagPages;
    short[][] chipCounts;
    short[][] chipFlags;
    Vector collected;
    short[] eventFlags;
    short[] treasures;
    short[] partners;
    short[] partnerIds;
    short[][] partnerSkills;
    short[][] pathTable;
    short[][] warpTable;

    Object mapData;
    Object eventData;
    Object objectData;
    Object tileData;
    Object enemyData;
    Object itemData;
    short[][] npcData;

    // Map screens.
    short[] actorCounts;
    // [0] actor in reach, -1 none.
    short[] targetIdx = new short[] { -1, -1 };
    int playerFrameBase;
    boolean battlePending;
    boolean clearFlag;
    short[][] monsterData;
    int dropInReach = -1;
    int autoGetIdx;
    short[] typeIds;
    short[][] frameTable;
    int weaponType;
    String[] names = new String[1];
    int defeatFlag;
    boolean cutsceneFlag;
    short lastTarget;
    boolean talkFlag;
    boolean portalEntered;

    // Town screens.
    int innPrice;
    short[] npcIds;
    Vector members;
    short[] memberIds;
    short[][] memberEquip;
}
