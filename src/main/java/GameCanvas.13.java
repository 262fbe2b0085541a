/*
 * Members Actor needs from GameCanvas that no other piece holds: the tile type lookups of the
 * path finder, the follow and hold state of the hand (slot 11), the kick table, story flags and
 * locks, the treasure and hunt games, and the small helpers the unit scripts call.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    /** Unit the current cursor mode works on (Actor conditions 61 and 87 test its slot); set by startEvent. */
    static Actor eventUnit;
    /** [0]: slot of the unit that raised the last alarm (Actor.triggerAlarm). */
    static byte[] eventArgs = new byte[1];
    /** Slot of the unit the hand follows and carries, -1 for none. */
    static int followIndex = -1;
    /** While set, a carried unit is pushed tile by tile as far as it still fits (Actor.moveInDirection). */
    static boolean followMode;
    /** Set when a placement test failed only on another unit (Actor.moveInDirection lets the push go on). */
    static boolean blockedFlag;
    /** Sine in 256 steps per turn, scaled by 256: [64] is 1.0; cosine is [64 - a & 255]. */
    static short[] trig = new short[256];
    /** Kick direction (trig index) and strengths in percent for the ball (slot 10) and ball 2 (slot 25); -1 = pick anew. */
    static int aimAngle;
    static int powerA = -1;
    static int powerB = -1;
    /** Unit the hand walks to (script opcode 44). */
    static Actor targetUnit;
    /** Unit whose state 1 holds off new triggers and hits (Actor.setTrigger, applyHit). */
    static Actor controlUnit;
    /** Layer choice of the hand's look, 0 to 5 (Actor.refreshFrames, setPartStates). */
    static int tick;
    /** Last position (x, y fixed point) of each placeable object, by its actionType (0 to 19). */
    static int[][] anchors = new int[20][2];
    /** Story flag bits: set by script opcode 84, bit 0 when the ball first appears; bits 2, 5 to 8 show story objects. */
    static int storyFlags;
    /** Per unit slot: 1 = has a sprite sheet of its own, 7 = pet with all three stat bars. */
    static int[] unitFlags = new int[26];
    /** Story step a script marked (opcode 51), compared with progress (conditions 54 to 56). */
    static int progressMark;
    /** Per target area (id - 1): progress needed before its exit opens in area 0; negative = locked. */
    static short[] regionProgress = new short[7];
    /** Exit region the unit must stay in while walking, or -1 (Actor.moveInDirection). */
    static int currentRegion = -1;
    /** Set while the hand may leave its place to follow targetUnit. */
    static boolean leaveFlag;
    /** Held while a pet plays one of the action states 143, 144, 169, 171 (cleared by Actor.step). */
    static boolean actionLock;
    /** Stat 3 changes from scripts are ignored while set (opcode 109). */
    static boolean statLock;
    /** Stat boosts from scripts are ignored while set (opcode 21). */
    static boolean statsLocked;
    /** Frames before the next spawn; reset to 5000 when a pet slot is set up (Actor.initSlot). */
    static int spawnTimer;
    /** Pet slot whose stat was last classified (Actor.classifyStat). */
    static int lastActiveSlot;
    /** Pet slot to unit index remap, -1 ends the list (Actor.attachSprites). */
    static int[] slotRemap = new int[9];
    /** In area mode 2 the pet slot whose turn it is (condition 103). */
    static int turnSlot;

    /** Treasure hunt: hidden spot (fixed point), owner of a find, counters. */
    static boolean treasureActive;
    static boolean treasureReady;
    static boolean treasureDone;
    static Actor treasureOwner;
    static int treasureState;
    static int treasureCount;
    static int treasureX, treasureY;

    /** Hunt trail: waypoints in fixed point, the last one is the goal. */
    static boolean huntActive;
    static boolean huntReady;
    static boolean huntDone;
    static int[] waypointX = new int[16];
    static int[] waypointY = new int[16];
    static int waypointCount;

    static {
        for (int i = 0; i < 256; i++)
            trig[i] = (short) Math.floor(Math.sin(i * Math.PI / 128) * 256 + 0.5);
    }

    // Tile type at tile (tx, ty) of the level's type grid; -1 off the map, 0 with no grid.
    static final int getTileType(int tx, int ty) {
        if (tx < 0 || ty < 0 || tx >= mapWidth || ty >= mapHeight)
            return -1;
        if (map == null)
            return 0;
        return map[ty * mapWidth + tx];
    }

    // Tile type under a fixed-point position (16-pixel tiles).
    static final int getZoneAt(int x, int y) {
        return getTileType(x / 16 >> 8, y / 16 >> 8);
    }

    // A tile holding an object (objectMap not -1) blocks walking.
    static final boolean isTileBlocked(int tile) {
        return objectMap != null && objectMap[tile] != -1;
    }

    // True where markOccupied has marked the tile with this kind (64 + kind).
    static final boolean hasObstacle(int tx, int ty, int kind) {
        return collisionMap != null && collisionMap[ty * mapWidth + tx] == 64 + kind;
    }

    static final AnimatedSprite getFollowSprite() {
        return actors[followIndex].parts[0];
    }

    static final int getFollowX() {
        return actors[followIndex].posX;
    }

    static final int getFollowY() {
        return actors[followIndex].posY;
    }

    // Switches the cursor mode and names the unit it works on.
    static final void startEvent(int mode, Actor unit) {
        eventUnit = unit;
        setCurrentAction(mode);
    }

    // One-shot sound; a negative id stops the current one.
    static final void playSound(int id) {
        if (id < 0)
            stopCurrentSound();
        else
            playSound(id, 1);
    }

    // A scripted scene: pointer and bubbles are hidden until endTransition.
    static final void beginTransition() {
        cutsceneActive = true;
        dirtyFlags |= 0x7f;
    }

    static final void endTransition() {
        cutsceneActive = false;
        dirtyFlags |= 0x7f;
    }

    static final void clearOverlay() {
        if (overlayEffect != null)
            overlayEffect.animIndex = -1;
    }

    static final void nextScene() {
        pendingScene = sceneId + 1;
    }

    // Shows emote anim on the unit's part 1 for the given frames (as script opcodes 22 and 76).
    static final void showEmote(int slot, int anim, int frames) {
        actors[slot].setPartAnim(1, anim);
        actors[slot].delayTimer = frames;
    }

    // Plays animation anim of the effect sprite at (x, y) fixed point for the given frames.
    static final void spawnEffect(int layer, int count, int anim, int x, int y, int frames) {
        effectSprite.originX = x;
        effectSprite.originY = y;
        effectSprite.layer = layer;
        effectSprite.setAnimation(anim);
        effectX = x;
        effectY = y;
        effectTimer = frames * count;
    }

    // Index in actors of the unit with this slot id, or -1.
    static final int findUnitSlot(int id) {
        for (int i = 0; i < actors.length; i++)
            if (actors[i] != null && actors[i].slot == id)
                return i;
        return -1;
    }

    static final boolean isUnitReady(Actor unit, int part) {
        return unit != null && unit.parts != null && unit.parts[part] != null && unit.isPartDone(part);
    }

    // While the game is busy, the held unit's type does not act on its own.
    static final boolean isUnitTypeBusy(int type) {
        return cameraTarget != null && cameraTarget.unitType == type;
    }

    static final boolean isSlotUsed(int slot) {
        return slot < slotFlags.length && slotFlags[slot][0] != 0;
    }

    static final boolean isRegionLocked(int target) {
        return regionProgress[target - 1] < 0;
    }

    // Free display row for a stat change badge (Actor.pendingStatTimer), or -1.
    static final int findFreeStatSlot(int slot) {
        for (int i = 0; i < Actor.pendingStatTimer.length; i++)
            if (Actor.pendingStatTimer[i] <= 0)
                return i;
        return -1;
    }

    static final void scoreGoal() {
        score++;
        dirtyFlags |= 7;
    }

    // Puts the ball back on its anchor, at rest.
    static final void resetGoal() {
        Actor ball = actors[10];
        ball.posX = anchors[ball.actionType][0];
        ball.posY = anchors[ball.actionType][1];
        ball.velX = 0;
        ball.velY = 0;
    }

    // Hides the treasure on a random free tile.
    static final void startTreasureHunt() {
        int tx, ty;
        do {
            tx = randomInRange(0, mapWidth);
            ty = randomInRange(0, mapHeight);
        } while (getTileType(tx, ty) != 0);
        treasureX = (tx * 16 << 8) + 2048;
        treasureY = (ty * 16 << 8) + 2048;
        treasureActive = true;
        treasureReady = false;
        treasureDone = false;
        treasureOwner = null;
        treasureCount = 0;
        treasureState = 1;
    }

    // Direction 0 to 7 from (x, y) to the treasure, -1 when on it, -2 with no hunt running.
    static final int findTreasureDir(int x, int y) {
        if (!treasureActive)
            return -2;
        treasureCount++;
        int dx = (treasureX / 16 >> 8) - (x / 16 >> 8);
        int dy = (treasureY / 16 >> 8) - (y / 16 >> 8);
        if (dx == 0 && dy == 0)
            return -1;
        if (dx == 0)
            return dy < 0 ? 0 : 1;
        if (dy == 0)
            return dx < 0 ? 2 : 3;
        if (dx > 0)
            return dy < 0 ? 4 : 5;
        return dy > 0 ? 6 : 7;
    }

    static final void endTreasure() {
        treasureActive = false;
        treasureState = 0;
    }

    // The finder (activeSlot) brings the treasure back.
    static final void startReturn() {
        treasureOwner = actors[activeSlot];
        treasureOwner.treasureFlag = true;
        treasureReady = true;
    }

    static final void collectTreasure() {
        treasureReady = false;
        treasureOwner.changeStat(0, 5);
        dirtyFlags |= 7;
    }

    // Starts a trail at the leader; huntStep adds the goal points.
    static final void beginHunt(Actor leader) {
        waypointCount = 0;
        waypointX[waypointCount] = leader.posX;
        waypointY[waypointCount] = leader.posY;
        waypointCount++;
        huntDone = false;
        huntReady = false;
    }

    // Adds a waypoint on a free tile next to the last one.
    static final void huntStep() {
        if (waypointCount >= waypointX.length)
            return;
        int tx = waypointX[waypointCount - 1] / 16 >> 8;
        int ty = waypointY[waypointCount - 1] / 16 >> 8;
        int nx = tx + randomInRange(-3, 4);
        int ny = ty + randomInRange(-3, 4);
        if (getTileType(nx, ny) != 0)
            return;
        waypointX[waypointCount] = (nx * 16 << 8) + 2048;
        waypointY[waypointCount] = (ny * 16 << 8) + 2048;
        waypointCount++;
        huntReady = true;
    }

    static final void huntEnd() {
        huntActive = false;
        huntReady = false;
        huntDone = true;
    }
}
