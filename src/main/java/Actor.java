/**
 * One figure on a map: the player (index 0), a monster or an NPC.
 */
public class Actor {

    // Map position in pixels: [0] x, [1] y.
    short[] pos = new short[2];
    // 1001 idle, 1002 walk, 1005 attack.
    int action;
    // Current animation frame; -1 restarts the animation.
    short frame;
    short frameEnd;
    // Facing: 0 left, 1 down, 2 right, 3 up.
    short facing;
    // 0 active, 1 dying, 2 drop, 3 used.
    short lifeState;
    short kindId;
    short menuCount;
    // -1/-2 none, otherwise /40 is the chat file and %40 the line.
    short questChat;
    // -1 none.
    short menuId;
    short effectId;
    short mode;
    // Monster stats; null for an NPC.
    int[] stats;
    short hitDelay;
    short targetId;
    short timer;
    boolean visible;
    short dropStep;
    short dropCount;
    int[] dropItem;
    String[] dropItemStr;
    short flag;
    short[] delayCount = new short[2];
    boolean longFlag;
    short nudgeStep;
    short offset;
    // Damage-popup age and value per slot.
    short[] popupAge = new short[3];
    int[] popupDamage = new int[3];
    short doTick;
    String name;

    public Actor() {
    }
}
