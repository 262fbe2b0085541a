/**
 * Runs the map actors. Each Unit executes byte-coded state scripts, walks tile routes found by a
 * best-first search, and moves with fixed-point velocities. update advances the route and then
 * calls updateState, which turns pending orders into state switches through setOrder and runs a
 * state's entry, repeating and exit blocks through runScript. Every opcode passes through
 * executeOpcode, executeCommand and runScript's own switch, and condition records pass through
 * evaluateCondition, evaluateCheck and checkOpcode in the same way. The stages hand work over
 * through opHandled and a few shared fields, so each stage must finish before the next one reads
 * them. updateMovement applies velocity, collisions and per-type phase logic, and drawSprites
 * places the sprite layers; many tables are static and indexed by unitType, so stats, moods,
 * registers and the search buffers are shared rather than held per instance.
 */
final class Unit
{
    /**
     * Cost table for pairs of types 0..8. setPairCost writes each pair only under
     * [smaller][larger], so a reader must order the two indices the same way to find the value.
     */
    static byte[][] pairCosts = new byte[9][9];
    /**
     * Static, so one value serves every unit. In updateMovement it is the vertical speed of the
     * jump arc: it is added to jumpTime each tick and reduced by gravity. updateAttackPhase sets
     * it when a launch starts and clears it at rest.
     */
    static int frameCounter;
    /**
     * Holds 23 entries of four shorts. The first two are passed to Game.areaTileX/areaTileY to
     * give a tile, and the fourth records a claim: -1 free, -2 reserved (condition 77 treats it as
     * taken and clearTileFlags keeps it), or the unitType, narrowed to a byte, of the unit that
     * claimed it.
     */
    static short[] tileFlags = new short[92];
    /**
     * Area records of five shorts each. The first two give the corner tile through
     * Game.areaTileX/areaTileY, and the third and fourth give the width and height in tiles. An
     * area number n starts at index n * 5.
     */
    static short[] areaRects;
    /**
     * Goal tile of the current route. findPath searches toward it, goToTile sets it, and
     * advancePath moves it to the tile where the walk stopped.
     */
    int targetX;
    int targetY;
    /**
     * Output of pickRandomTile; callers read these two fields right after the call instead of a
     * return value.
     */
    int randomTileX;
    int randomTileY;
    /**
     * Direction preset for opcode 59. When it is not -1, that opcode uses it instead of dir to
     * choose the step animation, copies it to pendingDir and resets it to -1, so it applies only
     * once.
     */
    int facing;
    /**
     * While true, update skips advancePath. It is set whenever a walk ends or a target is refused,
     * and goToTile clears it at the start of every new walk.
     */
    boolean blockedFlag;
    /**
     * update runs updateState only while this is true. kill can set it either way, and resetState
     * and clearDying set it back to true.
     */
    boolean isActive;
    /**
     * When set and isBlocked is clear, updateState sends the unit to state 947 and clears this
     * flag again. Opcode 54 clears it without that switch, and condition 74 tests it.
     */
    boolean isDying;
    /**
     * Set by opcode 69. While true, isDying is left pending instead of forcing the switch to state
     * 947.
     */
    boolean isBlocked;
    /**
     * Tile that opcode 22 returns to, used once: the opcode resets both coordinates to -1 after
     * walking there, and -1 on either means there is nothing to return to.
     */
    int lastX = -1;
    int lastY = -1;
    /**
     * Three values per player unit that opcode 91 writes. Conditions compare them with fixed
     * limits: entry 0 with 6500 and 5000, entries 1 and 2 with 5000.
     */
    int[] carriedFlags;
    /**
     * Search buffers are static and shared by all units, and each is indexed by tile number y *
     * mapWidth + x. initPathBuffers gives them 1000 entries, so a searched tile index must stay
     * below 1000. This one holds the predecessor of each tile on its best known route.
     */
    static short[] pathPrev;
    /**
     * Back link of the open list: the tile that comes before this one in cost order, or -1 at the
     * head.
     */
    static short[] pathNextOpen;
    /**
     * Forward link of the open list: the tile that comes after this one in cost order, or -1 at
     * the tail.
     */
    static short[] pathNext;
    /**
     * Route cost so far. A value of -1 marks a closed tile that findPath will not enter again.
     */
    static short[] pathCost;
    /**
     * Distance estimate to the goal, from the 14/10 diagonal rule in findPath; -1 once the tile is
     * closed.
     */
    static short[] pathHeur;
    /**
     * Tile with the lowest cost plus estimate in the open list, or -1 when the list is empty.
     */
    int pathHead;
    /**
     * Route written goal first: index 0 is the goal and higher indices lead back toward the start,
     * so walking the route means counting pathIndex down.
     */
    short[] pathTiles;
    /**
     * Index in pathTiles of the tile the unit is heading for. It counts down as tiles are reached,
     * and -1 means there is no route.
     */
    int pathIndex;
    /**
     * Index in pathTiles where the walk stops: 0 ends on the goal, 1 one cell short of it, and 2
     * (set by opcode 24 variant 5) two cells short.
     */
    int pathStep;
    /**
     * Index into the static per-type tables. Types 0..8 get player setup, path buffers and the
     * per-type stats, moods, registers and cooldowns.
     */
    int unitType;
    /**
     * Taken from spawn data entry 1. update passes it to Game.isScriptPaused to hold the state
     * machine while a dialog is open.
     */
    int scriptId;
    /**
     * Bit 1 hides the unit (drawSprites skips it and updateMovement only re-sorts it). Bit 8
     * registers the layers with Game instead of drawing them here. Bit 0x10 makes updateMovement
     * stop at the goal in params[0..1]. Bits 16..19 go to Game.placeShadow.
     */
    int stateFlags;
    /**
     * Row of stateScripts for script-driven units. Types 10, 11, 12, 13 and 25 also use it as the
     * phase number of their built-in updaters in updateMovement.
     */
    int currentState;
    /**
     * Order waiting for updateState to apply through setOrder; -1 means none.
     */
    int nextState;
    /**
     * State saved by opcode 142, which updateState returns to once opcode 143 has set
     * hasQueuedAnim.
     */
    int queuedAnim = -1;
    /**
     * Set by opcode 143 to arm the return to queuedAnim. Condition 75 clears it when it reads it.
     */
    boolean hasQueuedAnim = false;
    /**
     * Per-type scratch values. Player types count params[1] down in updateState. With stateFlags
     * bit 0x10, params[0..1] hold a step goal. Type 11 caches a carry offset in params[2..3], and
     * opcodes 155 and 156 read params[0] of types 12 and 13.
     */
    int[] params;
    /**
     * Signal for type 11's phase logic: 0 hides it, 1 shows it, 2 starts animation 6, and 3 holds
     * the carry phase. Opcode 12 and the phase code itself set it.
     */
    int turnCounter;
    /**
     * Position in fixed point with 8 fractional bits (setSprite passes posX >> 8 as pixels). Cell
     * centres used throughout add 3072 to the y that Game.pixelY returns.
     */
    int posX;
    int posY;
    /**
     * Height above ground for types 10 and 25. drawSprites subtracts it from the y of layers with
     * sprite flag 0x10.
     */
    int jumpTime;
    /**
     * Per-tick change of position, in the same fixed-point units; isMoving is true while either
     * component is nonzero.
     */
    int velX;
    int velY;
    /**
     * Per-tick change of velocity. updateMovement stops a component at zero instead of letting the
     * acceleration push it past zero.
     */
    int accX;
    int accY;
    /**
     * Direction index 0..7. In screen terms 0 is up, 1 down, 2 left and 3 right, and 4..7 are the
     * diagonals (see pixelDirs). On the tile grid, 0..3 change both coordinates and 4..7 change
     * one.
     */
    int dir;
    /**
     * Direction of the next step. takeStep applies it to dir and the velocity and then resets it
     * to -1.
     */
    int pendingDir;
    /**
     * Sprite layers of the unit. When layer 3 shows animation 3 it supplies four attach points,
     * and layer 5 is the one cleared when emotes end.
     */
    Sprite[] sprites;
    /**
     * One row per state: the start offset in scriptBytes followed by the lengths of the phase 0, 1
     * and 2 blocks; a length of 0 means that block does not exist.
     */
    static short[][] stateScripts;
    static byte[] scriptBytes;
    /**
     * Eight bit words, each with one bit per unitType. Conditions 3, 34 and 45 use words 0, 6 and
     * 7 so that only one unit claims a trigger at a time.
     */
    static int[] unitBits = new int[8];
    /**
     * Row of Game.homePositions that holds this unit's saved position; -1 means none.
     */
    int homeSlot;
    /**
     * Occupancy value that findPath treats as a wall. updateWander sets it to the unit blocking
     * the route before replanning and resets it to -1 at the start of each tick.
     */
    int avoidType = -1;
    /**
     * Size in tiles of the area other units aim for in goToUnit and test in overlapsUnit; -1 means
     * the unit covers only its own tile.
     */
    byte footprintHeight = -1;
    byte footprintWidth = -1;
    /**
     * Per-type prompt counter. -1 means no prompt is open; opcodes 80, 93 and 126 open one with
     * 16000, and opcodes 119 and 120 set 80. applyDamage counts it down.
     */
    static int[] cooldowns = new int[9];
    /**
     * Set by applyAction when action 1 arrives with no prompt open. Condition 18 reads and clears
     * it.
     */
    static boolean[] isReady = new boolean[9];
    /**
     * Four mood values per player type, kept within -64..64 by adjustMood and applyAction;
     * moodLevel turns a value into four bands.
     */
    static byte[][] moods = new byte[9][4];
    /**
     * Which of the four moods the open prompt changes in applyAction.
     */
    static byte[] moodKind = new byte[9];
    /**
     * Its sign decides in applyAction whether action 0 raises or lowers the prompted mood.
     */
    static byte[] moodBase = new byte[9];
    /**
     * Reference stats per team slot. adjustStat keeps each stat within 15 of the value here.
     */
    static byte[][] baseStats = new byte[3][4];
    /**
     * Set for a team slot whenever adjustStat changes a stat: this array gets 32, hpDeltaIdx the
     * stat index, and hpDeltaVal the signed change.
     */
    static byte[] hpDelta = new byte[3];
    static byte[] hpDeltaIdx = new byte[3];
    static byte[] hpDeltaVal = new byte[3];
    /**
     * Four stats per player type, kept within 0..99. getStatValue reads them and adjustStat
     * changes them.
     */
    static byte[][] stats = new byte[9][4];
    /**
     * Five values per player type. They start at 1000, addStat caps them at 1000, and decay floors
     * them at 0. getStat and setStat reach them.
     */
    static int[][] statValues = new int[9][5];
    /**
     * Eight script registers per type. Opcodes 63 to 67 write them, conditions 8 and 9 compare
     * them, and clearCounts fills them with Integer.MAX_VALUE.
     */
    static int[][] registers = new int[9][8];
    /**
     * unitType % 3, used as the palette of layer 0; types 0, 3 and 6 share palette 0.
     */
    int variant;
    static short initialMask = 511;
    /**
     * The two units matched by condition 88. Slot 0 is the unit that found the match and slot 1
     * the teammate it found; clearDuel empties both.
     */
    static Unit[] duelPair = new Unit[2];
    /**
     * Set by opcode 153, reset when a duel starts or ends, and read by condition 89.
     */
    static boolean duelFlag = false;
    /**
     * Two bytes per unit in slots 65..73, from spawn data entries 4 and 5. The first is a base
     * body animation and the second a group number that opcode 147 matches.
     */
    static byte[] sequenceCodes;
    /**
     * While true, updateMovement leaves the depth of layer 0 alone when the tile type changes.
     */
    boolean skipFlag;
    /**
     * Set by opcode 32. While true, layer 2 is removed from Game and drawSprites skips it.
     */
    boolean holdFlag = false;
    /**
     * Two bytes per unit type; opcode 48 with operand -1 uses the first as the emote animation.
     */
    static byte[] unitCodes;
    /**
     * Set to 60 by opcode 82 and counted down in each phase 1 turn.
     */
    int alertTimer = -1;
    /**
     * Turns left before layer 5 is cleared. Opcode 76 sets it to its operand times 16, and -1
     * means idle.
     */
    int emoteTimer = -1;
    /**
     * Read position in scriptBytes. Every stage that reads opcodes or operands advances it
     * directly.
     */
    int scriptPos;
    /**
     * Which block of the state runs next: 0 entry, 1 repeating, 2 exit.
     */
    int statePhase;
    /**
     * Operand buffer that readArgs fills from index 0. The largest count read at once is 5.
     */
    int[] args;
    /**
     * Base walking animation and speed that opcode 139 passes to takeStep; opcode 16 sets 17 and
     * 1280.
     */
    int stepAnim;
    int stepSpeed;
    /**
     * Set by opcode 51 from Game.random(0, 100). Condition 17 is true while it is below its
     * operand.
     */
    int counterValue;
    /**
     * Turns left before lockExpired is set; -1 means off. Opcode 108 arms it, and beginTurn counts
     * it down in phase 1 turns.
     */
    int lockTimer = -1;
    /**
     * Second timer of the same kind. Opcode 107 arms it, and it sets lock2Expired when it runs
     * out.
     */
    int lock2Timer = -1;
    /**
     * Unit this one works with. Many opcodes and conditions read it without a null check, so those
     * scripts must set it first (opcode 87 or a queued partner).
     */
    Unit partner;
    /**
     * Partner that takes over at the next setOrder. Opcode 91 and updateState drop it.
     */
    Unit queuedPartner;
    /**
     * Partner's tile as opcode 24 recorded it. Condition 2 is true once the partner has left that
     * tile.
     */
    int partnerTileX;
    int partnerTileY;
    /**
     * Turns left before delayedAnim becomes the order; -1 means off. setOrder cancels it.
     */
    int delayTimer = -1;
    int delayedAnim = -1;
    /**
     * Bit 0x80 makes opcode 139 stand still and goToTile clears it. Bit 0x40 is set when the
     * unitData countdown in updateState runs out, cleared by opcodes 116 and 145, and read by
     * condition 66.
     */
    int flags;
    /**
     * When set with a partner, updateWander places this unit on the partner's next position each
     * tick instead of walking.
     */
    boolean interactFlag;
    /**
     * When set with a partner, updateWander moves the partner onto this unit's position each tick.
     */
    boolean partnerFollow;
    /**
     * While set, beginTurn holds lockTimer at 0, so lockExpired is set on the first phase 1 turn
     * after the flag clears.
     */
    boolean holdResetFlag;
    /**
     * Latched when a timer runs out and cleared by the condition that reads it, so each run-out is
     * reported only once.
     */
    boolean lockExpired;
    boolean lock2Expired;
    /**
     * True once the walk has ended or was refused. Scripts wait on it, and goToTile clears it for
     * a new walk.
     */
    boolean reachedTarget;
    /**
     * Condition 72 reads these flags: value 0 reads and clears signalFlag, 1 and 2 test
     * optionFlag, and 3 and 4 test altOptionFlag.
     */
    boolean signalFlag;
    boolean optionFlag;
    /**
     * Conditions 57 and 58 test it, and opcode 124 clears it on the controlled unit.
     */
    boolean highlighted;
    boolean altOptionFlag;
    /**
     * Set by beginTurn when delayTimer reaches -1; runScript then skips that turn's block.
     */
    public static boolean scriptAborted = false;
    /**
     * Static result of each dispatch stage: true when the stage recognised the opcode or
     * condition, false to pass it on to the next stage.
     */
    public static boolean opHandled = false;
    /**
     * Loop state of runScript shared with the stages: the end offset, the continue flag (1 keeps
     * reading), the last opcode and a value slot.
     */
    int scriptEnd = -1;
    int scriptContinue = -1;
    int currentOp = -1;
    int opValue = -1;
    /**
     * Static hand-over from evaluateCondition to evaluateCheck and checkOpcode: the condition id,
     * its operand count, its operand values and the result so far.
     */
    public static int condId = -1;
    public static int condArgCount = -1;
    public static int[] condArgs;
    public static int condResult = -1;
    /**
     * Trail end tile seen by the previous condition 44 check; -1 before the first check.
     */
    int trackX = -1;
    int trackY = -1;
    /**
     * Static outputs of initUnit. spawn reads initTileIndex to release the tile a type 12 or 13
     * unit held before it moved to its saved home.
     */
    public static int initLoopVar;
    public static int initSlot;
    public static int initTileX;
    public static int initTileY;
    public static int initTileIndex;

    /**
     * Tile step (dx, dy) for each direction index: direction d uses entries 2d and 2d + 1.
     */
    static final short[] tileDirs = {-1, -1, 1, 1, -1, 1, 1, -1, 0, -1, 1, 0, 0, 1, -1, 0};

    /**
     * Fixed-point screen step for each direction. The diagonals move half as far on y, for example
     * (2304, -1152) for direction 4.
     */
    static final short[] pixelDirs = {0, -2304, 0, 2304, -2304, 0, 2304, 0, 2304, -1152, 2304, 1152, -2304, 1152, -2304, -1152};

    /**
     * Static, so shared by all units. updateMovement sets it when a type 10 or 25 unit lands, and
     * it lets the unit bounce off type 6 tiles even at height.
     */
    static boolean landedFlag;
    static final byte[][] initMoods;
    static final byte[][] initStats;
    static final byte[][] statDecay;
    static final int[] initStatValues;
    static final byte[][] stepPairs;

    static
    {
        byte[] offsets = {13, 18, 16, 18, 13, 19, 14, 19, 15, 19, 16, 19};
        // Rows of these tables are indexed by player type 0..8: initMoods has four moods,
        // initStats four stats, statDecay five decay amounts, and initStatValues gives the start
        // value of the five statValues.
        initMoods = new byte[][]{{-30, -20, 15, 15}, {15, -35, 15, 15}, {-30, 10, 15, 15}, {-15, 15, 15, -35},
                {-15, 15, -5, -15}, {-15, -15, 15, -35}, {15, -15, -35, -15}, {15, -5, -15, -15}, {-15, 15, -15, -35}};
        initStats = new byte[][]{{15, 25, 10, 50}, {15, 20, 15, 50}, {25, 15, 10, 50}, {20, 15, 15, 25}, {0, 0, 10, 25},
                {20, 20, 20, 25}, {0, 0, 40, 25}, {0, 20, 40, 50}, {0, 0, 50, 50}};
        statDecay = new byte[][]{{10, 5, 10, 10, 5}, {10, 10, 10, 10, 5}, {10, 5, 10, 10, 10}, {5, 10, 5, 10, 5},
                {10, 5, 5, 10, 5}, {5, 5, 5, 10, 5}, {5, 5, 5, 10, 10}, {5, 10, 10, 5, 5}, {5, 5, 5, 5, 5}};
        initStatValues = new int[]{1000, 1000, 1000, 1000, 1000};
        stepPairs = new byte[][]{{2, 0}, {3, 1}, {2, 0}, {4, 1}, {3, 0}, {2, 1}, {1, 0}, {3, 0}, {2, 1}};
    }

    /**
     * Returns a player unit to an active, idle state: currentState 0 with its entry block pending.
     * args is reallocated with 7 entries.
     */
    final void resetState()
    {
        isActive = true;
        isDying = false;
        isBlocked = false;
        blockedFlag = false;
        // readArgs writes up to five operands, so this buffer must exist before any script of the
        // unit runs.
        args = new int[7];
        currentState = 0;
        nextState = -1;
        queuedPartner = null;
        statePhase = 0;
    }

    /**
     * True for unit 75, and for a player type 0..8 that Game reports active, whose unitData mode
     * entry matches the current game mode, and whose state is not 953 or 956. updateState switches
     * state only when this holds.
     */
    private boolean canAct()
    {
        if (unitType != 75 && (unitType >= 9 || !Game.isPlayerActive(unitType) || Game.unitData[unitType][1] != Game.gameMode || currentState == 953 || currentState == 956))
        {
            return false;
        }
        return true;
    }

    /**
     * Runs once per update for an active unit. It turns the dying flag or an armed return into
     * nextState, counts down per-type timers, applies pending orders, runs the entry block once
     * and the repeating block, and then applies any order those scripts set.
     */
    private void updateState()
    {
        int skipEntry = 0;
        // A dying unit that is not blocked goes to state 947. If it is in the duel, the other side
        // gets state 43 and the duel ends. Any tileFlags claims it holds are released.
        if (isDying && !isBlocked)
        {
            this.nextState = 947;
            isDying = false;
            // statePhase 1 keeps setOrder from running the old state's entry block before it
            // switches to state 947.
            if (this == duelPair[0])
            {
                statePhase = 1;
                duelPair[1].nextState = 43;
                clearDuel();
            }
            else if (this == duelPair[1])
            {
                statePhase = 1;
                duelPair[0].nextState = 43;
                clearDuel();
            }
            // A pending return is dropped, since dying takes priority over it.
            queuedAnim = -1;
            hasQueuedAnim = false;
            clearBlockFlags();
        }
        else if (hasQueuedAnim)
        {
            // This returns to the state saved by opcode 142 once opcode 143 has armed it. Setting
            // skipEntry makes the return skip the new state's entry block by setting statePhase to 1.
            this.nextState = queuedAnim;
            queuedAnim = -1;
            skipEntry = 1;
        }
        // unitData entries 5 and 6 form a 16-bit countdown, high byte then low, as opcode 95
        // stores it. The low byte borrows from the high one, and when both reach 0 flag 0x40 is
        // set. Example: opcode 95 with 2 stores 32, which runs out 32 ticks later.
        if (unitType >= 0 && unitType <= 8)
        {
            if (Game.unitData[unitType][5] != 0 || Game.unitData[unitType][6] != 0)
            {
                if (Game.unitData[unitType][6] == 0)
                    Game.unitData[unitType][5]--;
                Game.unitData[unitType][6]--;
                if (Game.unitData[unitType][5] == 0 && Game.unitData[unitType][6] == 0)
                    flags |= 0x40;
            }
            // params[1] of a player counts down one per tick until it reaches -1.
            if (params[1] >= 0)
                params[1]--;
        }
        if (canAct())
        {
            // Follows chained orders. If an exit or entry script run by setOrder sets nextState
            // again, the loop switches once more. An unchanged nextState is cleared so the loop
            // ends.
            while (this.nextState >= 0)
            {
                int previous = this.nextState;
                setOrder(this.nextState);
                if (this.nextState == previous)
                    this.nextState = -1;
                if (skipEntry != 0)
                    statePhase = 1;
            }
        }
        // The entry block runs once, on the first tick after a state change, and statePhase moves
        // to 1 even when the state has no entry block.
        if (statePhase == 0)
        {
            if (stateScripts[currentState][1] != 0)
                runScript();
            statePhase = 1;
        }
        // runScript picks the block from statePhase, which is 1 here, so this is the repeating
        // block of every tick.
        if (stateScripts[currentState][2] != 0)
        {
            runScript();
        }
        // An order set by this tick's scripts is applied now, and the new state's entry block runs
        // next tick.
        if (canAct() && this.nextState != -1)
        {
            setOrder(this.nextState);
            queuedPartner = null;
            this.nextState = -1;
            if (skipEntry != 0)
                statePhase = 1;
        }
    }

    /**
     * Sets scriptPos and scriptEnd for the block of the current phase. A row of stateScripts holds
     * the start offset in scriptBytes, then the lengths of the phase 0, 1 and 2 blocks. For a row
     * {100, 10, 20, 5}, phase 0 runs bytes 100..109, phase 1 runs 110..129 and phase 2 runs
     * 130..134.
     */
    private final void beginTurn()
    {
        // Cleared for every block, so an abort or a handled flag from the previous block does not
        // carry over.
        scriptAborted = false;
        opHandled = false;
        int end = 0;
        scriptPos = stateScripts[currentState][0];
        switch (statePhase)
        {
        case 0:
            end = stateScripts[currentState][1] + scriptPos;
            break;
        case 1:
            scriptPos += stateScripts[currentState][1];
            end = stateScripts[currentState][2] + scriptPos;
            // Timers count down only in phase 1, so they advance once per turn of the repeating
            // block and not on entry or exit. When delayTimer reads 0 it copies delayedAnim into
            // nextState. On the tick it reaches -1 it aborts this turn's script.
            if (delayTimer >= 0)
            {
                if (delayTimer == 0)
                    nextState = delayedAnim;
                delayTimer--;
                if (delayTimer == -1)
                {
                    scriptAborted = true;
                    return;
                }
            }
            // While holdResetFlag is set the lock timer stays at 0, so it expires on the first
            // turn after the flag clears.
            if (holdResetFlag)
                lockTimer = 0;
            else if (lockTimer >= 0)
            {
                if (lockTimer == 0)
                    lockExpired = true;
                lockTimer--;
            }
            // Works like lockTimer without a hold: the turn it reads 0 it latches lock2Expired,
            // and it then stops at -1.
            if (lock2Timer >= 0)
            {
                if (lock2Timer == 0)
                    lock2Expired = true;
                lock2Timer--;
            }
            if (alertTimer >= 0)
                alertTimer--;
            // Layer 5 is cleared on the turn the timer passes from 0 to -1; a timer already at -1
            // is left alone.
            if (emoteTimer >= 0 && --emoteTimer < 0)
                setSpriteAnim(5, -1);
            // A player whose mode entry differs from the current game mode loses its emote every
            // phase 1 turn.
            if (unitType < 9 && Game.unitData[unitType][1] != Game.gameMode)
                setSpriteAnim(5, -1);
            break;
        case 2:
            scriptPos += stateScripts[currentState][1];
            scriptPos += stateScripts[currentState][2];
            end = stateScripts[currentState][3] + scriptPos;
            break;
        default:
            break;
        }
        scriptEnd = end;
        // 1 lets runScript keep reading; opcode 4 sets it to 0 to end the block early.
        scriptContinue = 1;
        // -255 is a placeholder that no opcode byte (0..255) can equal.
        currentOp = -255;
        opValue = -255;
    }

    /**
     * First dispatch stage. It reads one opcode byte, advancing scriptPos, and handles the opcodes
     * for walking, facing and animation plus some Game calls. Cases that end in a plain break get
     * opHandled set after the switch, and cases that jump out set it themselves. Unknown bytes
     * leave the switch through default with opHandled false, so executeCommand sees the same
     * opcode through currentOp.
     */
    private final void executeOpcode()
    {
        opHandled = false;
        int end = scriptEnd;
        int cont = scriptContinue;
        int value = opValue;
        int op;
        handled:
        {
            // The & 0xff turns the signed byte into an opcode in 0..255.
            switch (op = scriptBytes[scriptPos++] & 0xff)
            {
            // The partner's state is set directly, not through setOrder, because types 10 and 25
            // use currentState as their motion phase; state 2 launches them. kickPower -1 makes a
            // type 10 unit choose its angle from unit 11's position.
            case 3:
                this.partner.currentState = 2;
                Game.kickPower = -1;
                this.partner.dir = this.dir;
                break;
            // Stops runScript after this opcode; any bytes left in the block are not read this
            // turn.
            case 4:
                cont = 0;
                break;
            // Clears the emote unless layer 5 shows animation 18, the one opcodes 119, 120 and 126
            // set.
            case 9:
                if (cooldownOf(5) != 18)
                    setSpriteAnim(5, -1);
                opHandled = true;
                break handled;
            // Only acts when this unit is the carried one. It moves the camera to unit 11, sets
            // turnCounter 1 so that unit's phase logic shows it again, and ends the carry.
            case 12:
                if (Game.carriedUnitId == unitType)
                {
                    Game.focusOn(Game.units[Game.slotOf(11)], 0, 0);
                    Game.units[Game.slotOf(11)].turnCounter = 1;
                    Game.grabbedUnit = null;
                    Game.carriedUnitId = -1;
                }
                opHandled = true;
                break handled;
            // Resets the walk to animation 17 at speed 1280 and clears the stop flag. In mode 0 it
            // also walks to tileFlags entry 0.
            case 16:
            {
                stepAnim = 17;
                stepSpeed = 1280;
                flags &= ~0x80;
                setSpriteAnim(5, -1);
                switch (Game.unitData[unitType][1])
                {
                case 0:
                    goToSlot(0);
                    break;
                default:
                    break;
                }
                opHandled = true;
                break handled;
            }
            // Walks to the spot beside unit 16 that the team slot picks: slot 0 takes unit 16's
            // tile, slot 1 one tile further on x, and slot 2 one further on x and y. Example: unit
            // 16 on (5,7) with slot 2 gives (6,8). Units with no team slot do nothing.
            case 20:
            {
                int team;
                if ((team = Game.teamSlotOf(unitType)) != -1)
                {
                    Unit anchor;
                    int tx = Game.tileX((anchor = Game.units[Game.slotOf(16)]).posX, anchor.posY);
                    int ty = Game.tileY(anchor.posX, anchor.posY);
                    if (team > 0)
                        tx++;
                    if (team == 2)
                        ty++;
                    goToTile(tx, ty, false);
                }
                opHandled = true;
                break handled;
            }
            case 21:
                Game.scriptAction21();
                break;
            // A saved tile is used once unless autoPlay is on. Otherwise the unit walks to unit
            // 11, stopping beside it when not in autoPlay.
            case 22:
                if (lastX > -1 && lastY > -1 && !Game.autoPlay)
                {
                    goToTile(lastX, lastY, false);
                    lastX = -1;
                    lastY = -1;
                }
                else
                {
                    if (Game.autoPlay)
                        goToUnit(Game.units[Game.slotOf(11)], false);
                    else
                        goToUnit(Game.units[Game.slotOf(11)], true);
                    // An unseen walker is first moved by stepAside to where its route enters the
                    // camera window, and the route is then planned again from there.
                    if (!sprites[0].isOnScreen())
                    {
                        stepAside();
                        if (Game.autoPlay)
                            goToUnit(Game.units[Game.slotOf(11)], false);
                        else
                            goToUnit(Game.units[Game.slotOf(11)], true);
                    }
                }
                opHandled = true;
                break handled;
            // Walks to the tile of tileFlags entry operand.
            case 23:
                readArgs(1);
                goToSlot(args[0]);
                break;
            // Records the partner's tile for condition 2 and then picks an approach by operand: 0
            // onto the partner, 1 beside it, 2 and 3 to a side tile, 4 to the tile down-left if it
            // is free, and 5 stopping two cells short. Without a partner the operand is consumed
            // and nothing else happens.
            case 24:
                readArgs(1);
                if (this.partner != null)
                {
                    partnerTileX = Game.tileX(this.partner.posX, this.partner.posY);
                    partnerTileY = Game.tileY(this.partner.posX, this.partner.posY);
                    reachedTarget = false;
                    switch (args[0])
                    {
                    case 0:
                    {
                        goToUnit(this.partner, false);
                        break;
                    }
                    case 1:
                    {
                        goToUnit(this.partner, true);
                        break;
                    }
                    case 2:
                    case 3:
                    {
                        // The side targets take x from the partner's position moved by 6144 and
                        // 3072 in fixed point, and y from the partner's own tile.
                        int ty = Game.tileY(this.partner.posX, this.partner.posY);
                        if (args[0] == 2)
                        {
                            if (Game.tileTypeAt(Game.tileX(this.partner.posX + 6144, this.partner.posY + 3072),
                                    Game.tileY(this.partner.posX + 6144, this.partner.posY + 3072)) == 0)
                            {
                                goToTile(Game.tileX(this.partner.posX + 6144, this.partner.posY + 3072), ty, false);
                                break;
                            }
                        }
                        else if (args[0] == 3 && Game.tileTypeAt(Game.tileX(this.partner.posX - 6144, this.partner.posY - 3072),
                                Game.tileY(this.partner.posX - 6144, this.partner.posY - 3072)) == 0)
                        {
                            goToTile(Game.tileX(this.partner.posX - 6144, this.partner.posY - 3072), ty, false);
                            break;
                        }
                        goToTile(Game.tileX(this.partner.posX - 6144, this.partner.posY - 3072), ty, false);
                        break;
                    }
                    case 4:
                    {
                        int tx = Game.tileX(this.partner.posX, this.partner.posY);
                        int ty = Game.tileY(this.partner.posX - 6144, this.partner.posY + 3072);
                        if (Game.tileTypeAtPixel(this.partner.posX - 6144, this.partner.posY + 3072) == 0)
                            goToTile(tx, ty, false);
                        break;
                    }
                    // goToUnit with adjacent sets pathStep 1, and this raises it to 2, so
                    // advancePath stops on pathTiles[2], two cells from the goal.
                    case 5:
                    {
                        goToUnit(this.partner, true);
                        pathStep = 2;
                        break;
                    }
                    default:
                        break;
                    }
                }
                opHandled = true;
                break handled;
            // Picks a random walkable tile anywhere on the map. pickRandomTile accepts it only if
            // it lies at least operand tiles away on at least one axis.
            case 25:
            {
                reachedTarget = false;
                readArgs(1);
                pickRandomTile(0, 0, Game.mapWidth, Game.mapHeight, args[0]);
                goToTile(randomTileX, randomTileY, false);
                break;
            }
            // Walks to a random free tile within operand tiles of the current tile.
            case 26:
            {
                readArgs(1);
                int tx = Game.tileX(posX, posY);
                int ty = Game.tileY(posX, posY);
                reachedTarget = false;
                takeRandomStep(tx, ty, args[0]);
                break;
            }
            // Chapter 1 with progress bit 0x80 sends the unit to area 1; otherwise the area number
            // is the unit's team slot.
            case 27:
                if (Game.chapter() == 1 && (Game.progressFlags & 0x80) != 0)
                    goToArea(1);
                else
                    goToArea(0 + Game.teamSlotOf(unitType));
                opHandled = true;
                break handled;
            case 28:
                readArgs(1);
                goToArea(args[0]);
                break;
            // Attach point 0 of the marker unit's layer 1 is in pixels, so it is shifted by 8
            // before it is added to the fixed-point position.
            case 29:
            {
                int[] offs = Game.markerUnit.sprites[1].attachPoint(0);
                // The same stepAside fallback as opcode 22: an off-screen walker starts from the
                // edge of the camera window.
                int tx = Game.tileX(Game.markerUnit.posX + (offs[0] << 8), Game.markerUnit.posY + (offs[1] << 8));
                int ty = Game.tileY(Game.markerUnit.posX + (offs[0] << 8), Game.markerUnit.posY + (offs[1] << 8));
                goToTile(tx, ty, false);
                if (!sprites[0].isOnScreen())
                {
                    stepAside();
                    goToTile(tx, ty, false);
                }
                opHandled = true;
                break handled;
            }
            // A nonzero operand keeps the unit active; zero also stops its state machine through
            // isActive.
            case 30:
                readArgs(1);
                kill(args[0] != 0);
                break;
            // Removes or re-adds layer 2 in Game, and drawSprites reads holdFlag to skip the layer
            // too.
            case 32:
                readArgs(1);
                holdFlag = args[0] != 0;
                if (holdFlag)
                    Game.removeSprite(sprites[2]);
                else
                    Game.addSprite(sprites[2]);
                opHandled = true;
                break handled;
            case 34:
                readArgs(2);
                break;
            case 37:
                if (this.partner != null)
                    interactFlag = true;
                opHandled = true;
                break handled;
            case 43:
                opHandled = true;
                break handled;
            // Outside mode 5 it sets the emote layer. Operand -1 uses the type's default from
            // unitCodes. Animations 4 and 5 are always applied, and others only while layer 5 is
            // not showing animation 18. In mode 5 the operand is consumed with no effect.
            case 48:
                if (Game.gameMode != 5)
                {
                    readArgs(1);
                    if (args[0] == -1)
                        setSpriteAnim(5, unitCodes[(unitType << 1) + 0]);
                    else if (args[0] != 5 && args[0] != 4)
                    {
                        if (cooldownOf(5) != 18)
                            setSpriteAnim(5, args[0]);
                    }
                    else
                        setSpriteAnim(5, args[0]);
                    opHandled = true;
                    break handled;
                }
                readArgs(1);
                break;
            case 50:
            {
                readArgs(2);
                Game.postEvent(args[0], args[1]);
                break;
            }
            case 51:
                counterValue = Game.random(0, 100);
                break;
            // Sets the body animation. Unit 0 in state 956 is forced to animation 88. With a
            // second operand of 1, the first operand is a base and the facing is added, with
            // directions 4 and 5 counting as 3 and 6 and 7 as 2. Example: base 17 and dir 5 give
            // 20.
            case 59:
                readArgs(2);
                if (currentState == 956 && unitType == 0)
                {
                    setSpriteAnim(0, 88);
                }
                else if (args[1] == 1)
                {
                    stepAnim = args[0];
                    // A preset facing is used once and becomes the pending direction for the next
                    // takeStep.
                    if (facing != -1)
                    {
                        setSpriteAnim(0, stepAnim + facing);
                        pendingDir = facing;
                        facing = -1;
                    }
                    else
                    {
                        int animDir;
                        if ((animDir = this.dir) == 4)
                            animDir = 3;
                        else if (animDir == 5)
                            animDir = 3;
                        else if (animDir == 6)
                            animDir = 2;
                        else if (animDir == 7)
                            animDir = 2;
                        setSpriteAnim(0, stepAnim + animDir);
                    }
                }
                else
                {
                    setSpriteAnim(0, args[0]);
                }
                // For players, layer 1 shows animation 0 only with body animation 16 and is hidden
                // otherwise; updateWander keeps it that way.
                if (unitType < 9)
                {
                    if (args[0] == 16)
                        setSpriteAnim(1, 0);
                    else
                        setSpriteAnim(1, -1);
                    opHandled = true;
                    break handled;
                }
                break;
            case 72:
                Game.focusOn(this, 0, 0);
                break;
            case 73:
                if (this.partner != null)
                    Game.focusOn(this.partner, 0, 0);
                opHandled = true;
                break handled;
            case 77:
                readArgs(1);
                Game.setCursorMode(args[0]);
                break;
            case 79:
                readArgs(1);
                setSpriteOffset(-1, args[0]);
                break;
            // Opcode 89 changes the partner's layer 0 and opcode 83 this unit's; a zero operand
            // makes the animation play once.
            case 83:
            case 89:
            {
                Unit target;
                if (op == 89)
                    target = this.partner;
                else
                    target = this;
                readArgs(1);
                if (args[0] == 0)
                    target.sprites[0].looping = false;
                else
                    target.sprites[0].looping = true;
                opHandled = true;
                break handled;
            }
            // The chosen animation is operand or operand + 1. Plus one is used when the named unit
            // stands to the right in fixed-point x, or, with no unit named (-1), when dir is 1 or
            // 3. Example: base 30 with another unit further right gives 31.
            case 84:
            {
                readArgs(2);
                value = args[0];
                pendingDir = -1;
                if (args[1] != -1 ? Game.units[Game.slotOf(args[1])].posX > posX : this.dir == 1 || this.dir == 3)
                    value++;
                setSpriteAnim(0, value);
                break;
            }
            // The same left or right choice as opcode 84, always measured against the partner.
            case 85:
            {
                readArgs(1);
                value = args[0];
                pendingDir = -1;
                if (this.partner.posX > posX)
                    value++;
                setSpriteAnim(0, value);
                break;
            }
            // A unit with no slot clears the partner, so later partner opcodes must check it
            // first.
            case 87:
            {
                readArgs(1);
                int id;
                if (Game.slotOf(id = args[0]) == -1)
                    this.partner = null;
                else
                    this.partner = Game.units[Game.slotOf(id)];
                opHandled = true;
                break handled;
            }
            case 88:
                readArgs(1);
                if (this.partner != null)
                    this.partner.setSpriteAnim(0, args[0]);
                opHandled = true;
                break handled;
            case 90:
                readArgs(1);
                break;
            // Sets dir from the tile difference to the partner, testing x first: this unit's x
            // smaller gives 3, larger gives 2, and on the same x it gives 1 when y is not larger
            // and 0 otherwise.
            case 98:
            {
                int dx = Game.tileX(posX, posY) - Game.tileX(this.partner.posX, this.partner.posY);
                int dy = Game.tileY(posX, posY) - Game.tileY(this.partner.posX, this.partner.posY);
                if (dx < 0)
                {
                    this.dir = 3;
                    break;
                }
                if (dx > 0)
                {
                    this.dir = 2;
                    break;
                }
                if (dy <= 0)
                {
                    this.dir = 1;
                    break;
                }
                this.dir = 0;
                break;
            }
            // A speed of 0 also stops any motion in progress at once.
            case 102:
                readArgs(1);
                stepSpeed = args[0];
                if (stepSpeed == 0)
                {
                    velX = 0;
                    velY = 0;
                }
                opHandled = true;
                break handled;
            // Changes state at once rather than through nextState, so the current state's exit
            // block runs from inside this script.
            case 104:
                readArgs(1);
                setOrder(args[0]);
                break;
            // Arms the second timer with a random length between the two operands times 16 turns
            // and clears any old expiry.
            case 107:
                readArgs(2);
                lock2Expired = false;
                lock2Timer = Game.random(args[0] * 16, args[1] * 16);
                break;
            // Operand -1 turns the timer off; otherwise it is armed like the second timer. Either
            // way the old expiry is cleared.
            case 108:
                readArgs(2);
                lockExpired = false;
                if (args[0] == -1)
                    lockTimer = -1;
                else
                    lockTimer = Game.random(args[0] * 16, args[1] * 16);
                opHandled = true;
                break handled;
            case 110:
                clearDying();
                break;
            case 111:
                readArgs(2);
                Game.openMenu(0, args[0], -1, 1, args[1], 1, null, -1);
                break;
            case 112:
                readArgs(2);
                Game.openMenu(8, args[0], args[1], 5, 1, 1, null, -1);
                break;
            case 121:
                readArgs(1);
                Game.assignTask(args[0], this);
                break;
            case 122:
                readArgs(2);
                Game.assignTask(args[1], Game.units[Game.slotOf(args[0])]);
                break;
            case 123:
                Game.endMatch();
                break;
            case 125:
                Game.matchResult = 2;
                Game.matchState = 3;
                Game.endMatch();
                Game.setCursorMode(-1);
                break;
            case 129:
                Game.scriptAction129();
                break;
            // Conditional skip. After checkOpcode, scriptPos is at a 16-bit length. A false result
            // jumps over the length and that many bytes, and a true result jumps only over the
            // length and runs the block. Example: length 10 skips 12 bytes when false.
            case 132:
                if (checkOpcode() == 0)
                    scriptPos += Game.readShort(scriptBytes, scriptPos) + 2;
                else
                    scriptPos += 2;
                opHandled = true;
                break handled;
            case 134:
                interactFlag = false;
                break;
            case 135:
                Game.scriptAction135();
                break;
            // Operand n sets bit 1 << n, so 8 sets 0x100; opcode 137 clears the same bit.
            case 136:
                readArgs(1);
                Game.progressFlags |= 1 << args[0];
                break;
            case 137:
                readArgs(1);
                Game.progressFlags &= ~(1 << args[0]);
                break;
            case 138:
            {
                readArgs(1);
                int layer;
                Game.resetLayer(layer = args[0]);
                System.arraycopy(Game.loadLayer(20 + layer), 0, Game.layerData[layer], 0, Game.loadLayer(20 + layer).length);
                break;
            }
            // Advances one walking step only while the walking animation is 17, 4 or 110.
            case 139:
            {
                value = stepAnim;
                int speed = stepSpeed;
                // With the stop flag set or the walk finished, base 8 and speed 0 turn the unit
                // toward any pending direction and keep it standing.
                if (value == 17 || value == 4 || value == 110)
                {
                    if ((flags & 0x80) != 0 || reachedTarget)
                    {
                        value = 8;
                        speed = 0;
                    }
                    takeStep(value, speed);
                }
                opHandled = true;
                break handled;
            }
            default:
                break handled;
            }
            // Reached only through a plain break, so every case that ends with one counts as
            // handled.
            opHandled = true;
        }
        scriptEnd = end;
        scriptContinue = cont;
        currentOp = op;
        opValue = value;
    }

    /**
     * Second dispatch stage. runScript calls it only when executeOpcode left opHandled false, and
     * it works on currentOp without reading another byte. Each case sets opHandled, and the
     * default leaves it false so runScript's own switch handles the opcode.
     */
    private final void executeCommand()
    {
        int end = scriptEnd;
        int cont = scriptContinue;
        int op = currentOp;
        int value = opValue;
        switch (op)
        {
        case 0:
            readArgs(5);
            Game.scheduleScene(args[0], args[1], args[2], args[3], args[4]);
            opHandled = true;
            break;
        // Releases the occupancy of the unit's tile and then moves the unit by layer 0's move
        // offset.
        case 2:
        {
            // A position off the map (tile -1) falls back to index 0 here, as in every tile-index
            // calculation in this class.
            int idx = Game.tileX(this.posX, this.posY) != -1 && Game.tileY(this.posX, this.posY) != -1
                    ? Game.tileY(this.posX, this.posY) * Game.mapWidth + Game.tileX(this.posX, this.posY) : 0;
            Game.occupancy[idx] = -1;
            applySpriteOffset();
            opHandled = true;
            break;
        }
        // Puts unit 10 back on the centre of its tile.
        case 5:
            Game.units[Game.slotOf(10)].snapToGrid();
            opHandled = true;
            break;
        case 6:
            Game.scriptAction6();
            opHandled = true;
            break;
        case 7:
            clearUnitBits();
            opHandled = true;
            break;
        case 8:
            clearCounts();
            opHandled = true;
            break;
        case 10:
            readArgs(1);
            clearUnitBit(args[0], unitType);
            opHandled = true;
            break;
        case 11:
            Game.closeDialog();
            opHandled = true;
            break;
        // Operand -2 always releases control. Otherwise the unit named, or this one for -1, loses
        // control only if it is the controlled unit and control is active.
        case 13:
            readArgs(1);
            if (args[0] == -2)
            {
                Game.releaseControl();
            }
            else
            {
                Unit target;
                if (args[0] == -1)
                    target = this;
                else
                    target = Game.units[Game.slotOf(args[0])];
                if (target != null && Game.controlledUnit == target && Game.controlActive)
                    Game.releaseControl();
            }
            opHandled = true;
            break;
        // Walks to the last trail point; the trail must have at least one point.
        case 15:
        {
            int tx = Game.tileX(Game.trailX[Game.trailLength - 1], Game.trailY[Game.trailLength - 1]);
            int ty = Game.tileY(Game.trailX[Game.trailLength - 1], Game.trailY[Game.trailLength - 1]);
            reachedTarget = false;
            goToTile(tx, ty, false);
            opHandled = true;
            break;
        }
        case 17:
            opHandled = true;
            break;
        case 18:
            readArgs(1);
            // Moves to the nearest free, walkable attach cell of a target that shows approach
            // markers, measured as tile steps on both axes added together. If none is free, or the
            // target shows no markers, the target's own tile is used with adjacent true, so the
            // unit stops on a cell beside it.
            if (isAdjacentTo(args[0]))
            {
                reachedTarget = true;
            }
            else
            {
                Unit target = Game.units[Game.slotOf(args[0])];
                reachedTarget = false;
                if (target.sprites[3].anim == 3)
                {
                    int tx = Game.tileX(this.posX, this.posY);
                    int ty = Game.tileY(this.posX, this.posY);
                    int best = 10000;
                    int bestX = -1;
                    int bestY = -1;
                    for (int k = 0; k < 4; k++)
                    {
                        int[] offs = target.sprites[3].attachPoint(k);
                        int cellX = Game.tileX(target.posX + (offs[0] << 8), target.posY + (offs[1] << 8));
                        int cellY = Game.tileY(target.posX + (offs[0] << 8), target.posY + (offs[1] << 8));
                        int cellType = Game.tileTypeAt(cellX, cellY);
                        int occupant = Game.occupantAt(cellX, cellY);
                        int distance;
                        // A cell counts when its type is 0 or 2 and it is empty or held by this
                        // type. The strict comparison keeps the earlier attach point on a tie.
                        // Example: from (4,4), cells at (5,4) and (4,6) score 1 and 2, so (5,4)
                        // wins.
                        if ((cellType == 0 || cellType == 2) && (occupant == -1 || occupant == unitType)
                                && (distance = Math.abs(cellX - tx) + Math.abs(cellY - ty)) < best)
                        {
                            best = distance;
                            bestX = target.posX + (offs[0] << 8);
                            bestY = target.posY + (offs[1] << 8);
                        }
                    }
                    // The best cell is kept as a fixed-point position; -1 in both coordinates
                    // means no cell qualified.
                    if (bestX != -1 && bestY != -1)
                        goToTile(Game.tileX(bestX, bestY), Game.tileY(bestX, bestY), false);
                    else
                        goToTile(Game.tileX(target.posX, target.posY), Game.tileY(target.posX, target.posY), true);
                }
                else
                {
                    goToTile(Game.tileX(target.posX, target.posY), Game.tileY(target.posX, target.posY), true);
                }
            }
            opHandled = true;
            break;
        // Changes mood kind operand 0 of this unit by operand 1 through adjustMood.
        case 33:
            readArgs(2);
            adjustMood(args[0], args[1]);
            opHandled = true;
            break;
        case 35:
            readArgs(2);
            addStat(args[0], args[1]);
            opHandled = true;
            break;
        case 36:
            readArgs(2);
            adjustStat(args[0], args[1]);
            opHandled = true;
            break;
        case 44:
            Game.playCue(1, 15, 1, 0);
            opHandled = true;
            break;
        case 45:
            Game.playCue(1, 16, 1, 0);
            opHandled = true;
            break;
        case 46:
            Game.playCue(1, Game.random(12, 14), 1, 0);
            opHandled = true;
            break;
        case 53:
            readArgs(1);
            flags &= ~args[0];
            opHandled = true;
            break;
        case 55:
            Game.releaseUnit(this);
            opHandled = true;
            break;
        case 56:
            Game.scriptAction56();
            opHandled = true;
            break;
        case 57:
            Game.scriptAction57();
            opHandled = true;
            break;
        case 58:
            Game.scriptAction58();
            opHandled = true;
            break;
        case 60:
            readArgs(1);
            Game.objectiveFlags |= args[0];
            opHandled = true;
            break;
        case 61:
            readArgs(1);
            Game.objectiveFlags &= ~args[0];
            opHandled = true;
            break;
        case 62:
            readArgs(1);
            Game.bonusFlags |= args[0];
            opHandled = true;
            break;
        // Stores the mood band (0..3) of a unit in its register operand 2; -1 names this unit. A
        // register index outside 0..7 consumes the operands and does nothing else.
        case 63:
            readArgs(3);
            if (args[2] < 8 && args[2] >= 0)
            {
                Unit target;
                if (args[0] == -1)
                    target = this;
                else
                    target = Game.units[Game.slotOf(args[0])];
                registers[target.unitType][args[2]] = target.moodLevel(args[1]);
                opHandled = true;
                break;
            }
            opHandled = true;
            break;
        // Writes a constant into a unit's register; a unit with no slot is skipped.
        case 64:
            readArgs(3);
            if (args[2] < 8 && args[2] >= 0)
            {
                Unit target;
                if (args[0] == -1)
                    target = this;
                else if (Game.slotOf(args[0]) == -1)
                    target = null;
                else
                    target = Game.units[Game.slotOf(args[0])];
                if (target != null)
                    registers[target.unitType][args[2]] = args[1];
                opHandled = true;
                break;
            }
            opHandled = true;
            break;
        // Copies a statValues entry of the unit, read through getStat, into its register.
        case 65:
            readArgs(3);
            if (args[2] < 8 && args[2] >= 0)
            {
                Unit target;
                if (args[0] == -1)
                    target = this;
                else if (Game.slotOf(args[0]) == -1)
                    target = null;
                else
                    target = Game.units[Game.slotOf(args[0])];
                if (target != null)
                    registers[target.unitType][args[2]] = target.getStat(args[1]);
                opHandled = true;
                break;
            }
            opHandled = true;
            break;
        // Copies a stats byte of the unit, read through getStatValue, into its register.
        case 66:
            readArgs(3);
            if (args[2] < 8 && args[2] >= 0)
            {
                Unit target;
                if (args[0] == -1)
                    target = this;
                else
                    target = Game.units[Game.slotOf(args[0])];
                registers[target.unitType][args[2]] = target.getStatValue(args[1]);
                opHandled = true;
                break;
            }
            opHandled = true;
            break;
        // Writes a constant into one of this unit's own registers.
        case 67:
            readArgs(2);
            if (args[1] < 8 && args[1] >= 0)
            {
                registers[unitType][args[1]] = args[0];
                opHandled = true;
                break;
            }
            opHandled = true;
            break;
        // A nonzero operand blocks dying and clears stateFlags bit 0x40; zero unblocks and sets
        // the bit.
        case 69:
            readArgs(1);
            isBlocked = args[0] != 0;
            if (args[0] != 0)
                stateFlags &= ~0x40;
            else
                stateFlags |= 0x40;
            opHandled = true;
            break;
        // unitData entry 2 is also the count of footprint effects that updateWander spawns while
        // walking in mode 0. Layer 2 restarts at animation 0.
        case 70:
        {
            readArgs(1);
            Game.unitData[unitType][2] = (byte) args[0];
            setSpriteAnim(2, 0);
            opHandled = true;
            break;
        }
        case 71:
            readArgs(3);
            Game.units[Game.slotOf(args[0])].setStat(args[1], args[2]);
            opHandled = true;
            break;
        case 74:
            readArgs(2);
            Game.switchStates[args[0]] = (byte) args[1];
            opHandled = true;
            break;
        case 75:
        {
            readArgs(2);
            int overlay = Game.overlayIndex(args[0]);
            Game.overlaySprites[overlay].setAnimation(args[1]);
            opHandled = true;
            break;
        }
        // Operand is in units of 16 turns: 2 clears the emote after 33 phase 1 turns, since the
        // timer must pass below zero.
        case 76:
            readArgs(1);
            emoteTimer = args[0] * 16;
            opHandled = true;
            break;
        case 78:
            readArgs(1);
            setUnitBit(args[0], unitType);
            opHandled = true;
            break;
        // Opens a prompt on this unit: mood kind, direction base, and a 16000 cooldown that
        // applyDamage counts down and applyAction answers.
        case 80:
            readArgs(2);
            moodKind[unitType] = (byte) args[0];
            moodBase[unitType] = (byte) args[1];
            cooldowns[unitType] = 16000;
            opHandled = true;
            break;
        case 82:
            alertTimer = 60;
            opHandled = true;
            break;
        // Only queues the order. The named unit applies it at its next updateState, and a unit
        // with no slot is skipped.
        case 86:
        {
            readArgs(2);
            Unit target;
            if (args[0] == -1)
                target = this;
            else if (Game.slotOf(args[0]) == -1)
                target = null;
            else
                target = Game.units[Game.slotOf(args[0])];
            if (target != null)
                target.nextState = args[1];
            opHandled = true;
            break;
        }
        // Writes carriedFlags[operand 1] of the named unit and drops its queued partner.
        case 91:
            readArgs(3);
            Game.units[Game.slotOf(args[0])].carriedFlags[args[1]] = args[2];
            Game.units[Game.slotOf(args[0])].queuedPartner = null;
            opHandled = true;
            break;
        case 92:
        {
            readArgs(2);
            Unit target;
            if ((target = Game.units[Game.slotOf(args[0])]) == null)
            {
                opHandled = true;
                break;
            }
            Game.unitData[target.unitType][2] = (byte) args[1];
            target.setSpriteAnim(2, 0);
            opHandled = true;
            break;
        }
        case 93:
        {
            readArgs(3);
            Unit target;
            if ((target = Game.units[Game.slotOf(args[0])]) == null)
            {
                opHandled = true;
                break;
            }
            moodKind[target.unitType] = (byte) args[1];
            moodBase[target.unitType] = (byte) args[2];
            cooldowns[target.unitType] = 16000;
            opHandled = true;
            break;
        }
        // Sets a player's emote with the same animation 18 guard as opcode 48; types 9 and above
        // are skipped.
        case 94:
        {
            readArgs(2);
            Unit target;
            if (args[0] == -1)
                target = this;
            else
                target = Game.units[Game.slotOf(args[0])];
            if (target.unitType >= 9)
            {
                opHandled = true;
                break;
            }
            if (args[1] != 5 && args[1] != 4)
            {
                if (target.cooldownOf(5) != 18)
                    target.setSpriteAnim(5, args[1]);
            }
            else
            {
                target.setSpriteAnim(5, args[1]);
            }
            opHandled = true;
            break;
        }
        case 96:
            readArgs(2);
            setStat(args[0], args[1]);
            opHandled = true;
            break;
        case 97:
            readArgs(1);
            Game.showEmotes = args[0] != 0;
            opHandled = true;
            break;
        // Delayed order. With operand 1, delayTimer is 16: the order is copied to nextState on the
        // 17th phase 1 turn, and that turn's repeating block is aborted when the timer drops to
        // -1.
        case 99:
            readArgs(2);
            delayedAnim = args[0];
            delayTimer = args[1] * 16;
            opHandled = true;
            break;
        case 100:
            readArgs(2);
            Game.units[Game.slotOf(args[0])].flags |= args[1];
            opHandled = true;
            break;
        case 101:
            opHandled = true;
            break;
        // Shows a message of the given kind. Kind 0 does nothing, kind 5 closes the dialog, and
        // kind 6 passes the unit id as the argument and the slot of the fourth operand.
        case 103:
        {
            readArgs(4);
            int kind = args[0];
            int unitId = args[1];
            int arg = args[2];
            int extra = args[3];
            Unit target = null;
            if (unitId >= 0 && kind != 6)
                target = Game.units[Game.slotOf(unitId)];
            if (arg > 0 && kind == 4)
            {
                // For kind 4 the item id is turned into its index among the 30 item slots; an id
                // that is not found is passed on unchanged.
                for (int k = 0; k < 30; k++)
                {
                    if (Game.itemIds[k] == arg)
                    {
                        arg = k;
                        break;
                    }
                }
            }
            if (kind != 0)
            {
                if (kind == 5)
                {
                    Game.closeDialog();
                }
                else
                {
                    if (kind == 6)
                    {
                        arg = unitId;
                        extra = Game.slotOf(extra);
                    }
                    Game.showMessage(kind, target, arg, extra, 0);
                }
            }
            opHandled = true;
            break;
        }
        case 105:
            opHandled = true;
            break;
        // Starts a camera pan; the frame count is always 324.
        case 109:
            readArgs(5);
            Game.panMode = args[0];
            Game.panX = args[1];
            Game.panY = args[2];
            Game.panSpeed = args[3];
            Game.panTarget = args[4];
            Game.panFrames = 324;
            Game.startPan();
            opHandled = true;
            break;
        case 113:
            Game.scriptAction113();
            opHandled = true;
            break;
        case 114:
            Game.scriptAction114();
            opHandled = true;
            break;
        case 115:
            Game.scriptAction115();
            opHandled = true;
            break;
        // Clears flag bit 0x40 and spawns effect 91 at the screen position of the unit's tile, 12
        // pixels lower.
        case 116:
        {
            flags &= ~0x40;
            // The shift binds after the addition, so y is (screenY + 12) << 8.
            Game.spawnEffect(91, 0, Game.screenX(Game.tileX(this.posX, this.posY), Game.tileY(this.posX, this.posY)) << 8,
                    Game.screenY(Game.tileX(this.posX, this.posY), Game.tileY(this.posX, this.posY)) + 12 << 8, -3, 32);
            opHandled = true;
            break;
        }
        case 117:
        {
            Game.scriptAction117();
            opHandled = true;
            break;
        }
        case 118:
            Game.spawnSplash(Game.screenX(Game.tileX(this.posX, this.posY), Game.tileY(this.posX, this.posY)) << 8,
                    Game.screenY(Game.tileX(this.posX, this.posY), Game.tileY(this.posX, this.posY)) + 12 << 8, unitType);
            opHandled = true;
            break;
        // The emote shows only when Game.showEmotes is set, but the cooldown of 80 is applied
        // either way.
        case 119:
            if (Game.showEmotes)
                setSpriteAnim(5, 18);
            cooldowns[unitType] = 80;
            opHandled = true;
            break;
        case 120:
        {
            readArgs(1);
            Unit target;
            if ((target = Game.units[Game.slotOf(args[0])]) == null)
            {
                opHandled = true;
                break;
            }
            if (Game.showEmotes)
                target.setSpriteAnim(5, 18);
            cooldowns[target.unitType] = 80;
            opHandled = true;
            break;
        }
        // Like opcode 120 for a named unit, but with a cooldown of 16000.
        case 126:
        {
            readArgs(1);
            Unit target;
            if ((target = Game.units[Game.slotOf(args[0])]) == null)
            {
                opHandled = true;
                break;
            }
            if (Game.showEmotes)
                target.setSpriteAnim(5, 18);
            cooldowns[target.unitType] = 16000;
            opHandled = true;
            break;
        }
        case 130:
            Game.scriptAction130(1);
            opHandled = true;
            break;
        // Moves a quest from state 0 to 2; quests in any other state are left alone.
        case 133:
        {
            readArgs(1);
            int quest = args[0];
            if (Game.questStates[quest] == 0)
                Game.questStates[quest] = 2;
            opHandled = true;
            break;
        }
        // Queues a state change and saves the current state as the return. After opcode 143 arms
        // it, updateState returns to the saved state and skips its entry block.
        case 142:
            readArgs(1);
            nextState = args[0];
            queuedAnim = currentState;
            opHandled = true;
            break;
        case 143:
            this.hasQueuedAnim = true;
            opHandled = true;
            break;
        // Releases tileFlags entry operand by setting its owner to -1.
        case 144:
            readArgs(1);
            tileFlags[(args[0] << 2) + 3] = -1;
            opHandled = true;
            break;
        // Spawns an effect at the unit's exact position. Effect 91 clears flag bit 0x40.
        case 145:
        {
            readArgs(3);
            int effect = args[0];
            int frame = args[1];
            int layer = args[2];
            if (effect == 91)
                flags &= ~0x40;
            int x = this.posX;
            int y = this.posY;
            // Effect 95 also sets the tile's type to 10, which findPath treats as walkable.
            if (effect == 95)
            {
                Game.tileTypes[Game.tileX(this.posX, this.posY) != -1 && Game.tileY(this.posX, this.posY) != -1
                        ? Game.tileY(this.posX, this.posY) * Game.mapWidth + Game.tileX(this.posX, this.posY) : 0] = 10;
            }
            Game.spawnEffect(effect, frame, x, y, layer, 32);
            opHandled = true;
            break;
        }
        default:
            break;
        }
        scriptEnd = end;
        scriptContinue = cont;
        currentOp = op;
        opValue = value;
    }

    /**
     * Runs the script block that statePhase selects. Each opcode byte goes first to executeOpcode,
     * then to executeCommand, then to the switch below. A stage that recognises the byte sets
     * opHandled, and the later stages then skip it. The loop state passes between stages through
     * scriptEnd, scriptContinue, currentOp and opValue, so every stage writes those back before it
     * returns.
     */
    private final void runScript()
    {
        beginTurn();
        if (!scriptAborted)
        {
            int end = scriptEnd;
            int cont = scriptContinue;
            int op = currentOp;
            int value = opValue;
            // Stops at the end of the block or when an opcode sets the continue flag to 0.
            while (scriptPos < end && cont == 1)
            {
                scriptEnd = end;
                scriptContinue = cont;
                currentOp = op;
                opValue = value;
                // The locals go into the shared fields before each stage and are read back after
                // it, because executeOpcode and executeCommand work only through those fields.
                executeOpcode();
                if (!opHandled)
                {
                    executeCommand();
                }
                end = scriptEnd;
                cont = scriptContinue;
                op = currentOp;
                value = opValue;
                // Third stage for opcodes neither earlier stage handled. Each case ends with
                // continue, so the loop reloads its state and reads the next opcode; unknown
                // opcodes are skipped with no operands read.
                if (!opHandled)
                {
                    switch (op)
                    {
                    case 1:
                        readArgs(1);
                        Game.inputLocked = args[0] != 0;
                        continue;
                    // Only in screen states 2 and 3: the drag is cancelled and the drag and drop
                    // sprites are hidden.
                    case 14:
                    {
                        if (Game.screenState != 2 && Game.screenState != 3)
                            continue;
                        Game.cancelDrag();
                        Game.dragSprite.setAnimation(-1);
                        Game.draggedUnit = null;
                        Game.dropSprite.anim = -1;
                        continue;
                    }
                    // Home tiles are stored as one index. With mapWidth 20, index 47 gives tile
                    // (7, 2).
                    case 19:
                    {
                        int tx = Game.homeTiles[unitType] % Game.mapWidth;
                        int ty = Game.homeTiles[unitType] / Game.mapWidth;
                        reachedTarget = false;
                        goToTile(tx, ty, false);
                        continue;
                    }
                    // Sets the mode entry of every active player and the game mode. Mode 5 also
                    // sends unit 75 to state 790 and unlocks the phase.
                    case 38:
                        readArgs(1);
                        if (args[0] == 5)
                        {
                            Game.units[Game.slotOf(75)].nextState = 790;
                            Game.phaseLocked = false;
                        }
                        for (int k = 0; k < 9; k++)
                        {
                            if (Game.isPlayerActive(k))
                                Game.unitData[k][1] = (byte) args[0];
                        }
                        Game.setGameMode(args[0]);
                        continue;
                    case 39:
                        readArgs(1);
                        Game.hudVisible = args[0] != 0;
                        continue;
                    case 40:
                        readArgs(1);
                        // -2 reserves an entry for every unit: condition 77 treats it as taken and
                        // clearTileFlags keeps it.
                        tileFlags[(args[0] << 2) + 3] = -2;
                        continue;
                    case 41:
                        readArgs(1);
                        // -1 frees the entry.
                        tileFlags[(args[0] << 2) + 3] = -1;
                        continue;
                    case 42:
                        Game.phaseLocked = true;
                        continue;
                    case 47:
                        Game.scriptAction47();
                        continue;
                    case 49:
                        Game.units[Game.slotOf(75)].nextState = Game.directorIdleAnim;
                        continue;
                    case 54:
                        isDying = false;
                        continue;
                    case 68:
                        readArgs(1);
                        Game.stage = args[0];
                        Game.savedStage = args[0];
                        continue;
                    case 81:
                        Game.directorBusy = true;
                        continue;
                    // Splits operand times 16 into high and low bytes for updateState's countdown.
                    // Example: 20 gives 320, stored as 1 in entry 5 and 64 in entry 6.
                    case 95:
                    {
                        readArgs(1);
                        short timer = (short) (args[0] * 16);
                        Game.unitData[unitType][6] = (byte) (timer & 0xff);
                        Game.unitData[unitType][5] = (byte) ((timer & 0xff00) >> 8);
                        continue;
                    }
                    case 106:
                        readArgs(1);
                        Game.directorSavedAnim = args[0];
                        continue;
                    case 124:
                        readArgs(1);
                        if (Game.dialogEnabled)
                        {
                            if (Game.controlledUnit != null && Game.controlledUnit.unitType < 9)
                                Game.controlledUnit.highlighted = false;
                            Game.controlActive = false;
                            Game.grabbedUnit = null;
                            if (Game.screenState != 14)
                                Game.controlledUnit = null;
                            Game.speakerUnit = Game.units[Game.slotOf(unitType)];
                            Game.dialogMode = 2;
                            Game.dialogActive = true;
                            lockTimer = -1;
                            Game.dialogLine = 0;
                            Game.dialogId = args[0];
                            continue;
                        }
                        // With dialogs disabled, the choice is cleared and a cue plays instead: 16
                        // for operand 0 and 15 otherwise.
                        Game.choiceMade = false;
                        if (args[0] == 0)
                        {
                            Game.playCue(1, 16, 1, 0);
                            continue;
                        }
                        Game.playCue(1, 15, 1, 0);
                        continue;
                    case 127:
                        Game.speakerUnit = Game.units[Game.slotOf(Game.speakerId)];
                        Game.directorBusy = true;
                        Game.dialogMode = 3;
                        Game.dialogActive = true;
                        Game.units[Game.slotOf(11)].currentState = 36;
                        continue;
                    case 128:
                        Game.setSkipMode(true);
                        continue;
                    // Moves to the edge of the camera window along the route and walks again to
                    // the route's goal, pathTiles[0].
                    case 131:
                    {
                        stepAside();
                        goToTile(pathTiles[0] % Game.mapWidth, pathTiles[0] / Game.mapWidth, false);
                        continue;
                    }
                    case 140:
                        Game.scriptAction140();
                        continue;
                    case 141:
                        Game.units[Game.slotOf(75)].nextState = Game.directorSavedAnim;
                        Game.speakerId = -1;
                        continue;
                    // For each unit in slots 65..73 within operand 0 tiles (x and y steps added),
                    // sets its body animation to its base code plus operand 1.
                    case 146:
                    {
                        readArgs(2);
                        int tx = Game.tileX(this.posX, posY);
                        int ty = Game.tileY(this.posX, posY);
                        for (int k = 65; k < 74; k++)
                        {
                            Unit other;
                            if ((other = Game.units[Game.slotOf(k)]) != null && Math.abs(tx - Game.tileX(other.posX, other.posY))
                                    + Math.abs(ty - Game.tileY(other.posX, other.posY)) <= args[0])
                            {
                                other.setSpriteAnim(0, sequenceCodes[(k - 65 << 1) + 0] + args[1]);
                            }
                        }
                        continue;
                    }
                    // Applies the offset to every unit in slots 65..73 whose group code matches
                    // operand 0. Offset 2 also starts a 16-tick flash in colour 20.
                    case 147:
                        readArgs(2);
                        for (int k = 65; k < 74; k++)
                        {
                            Unit other;
                            if ((other = Game.units[Game.slotOf(k)]) != null && sequenceCodes[(k - 65 << 1) + 1] == args[0])
                            {
                                other.setSpriteAnim(0, sequenceCodes[(k - 65 << 1) + 0] + args[1]);
                                if (args[1] == 2)
                                {
                                    Game.flashTimer = 16;
                                    Game.flashColor = 20;
                                }
                            }
                        }
                        continue;
                    case 148:
                        readArgs(1);
                        if (Game.itemFlags[args[0]] == 0)
                            Game.itemFlags[args[0]] = 1;
                        continue;
                    case 149:
                        Game.stage++;
                        continue;
                    case 150:
                        Game.stage--;
                        continue;
                    case 151:
                        readArgs(1);
                        Game.selectOption((byte) args[0]);
                        Game.optionValue = Game.optionResult();
                        continue;
                    case 152:
                        clearDuel();
                        continue;
                    case 153:
                        readArgs(1);
                        duelFlag = args[0] != 0;
                        continue;
                    // Sets dir from tiles. On the same row it is 0 when this unit's x is smaller
                    // and 1 otherwise; on other rows it is 3 when x is smaller and 2 otherwise.
                    case 154:
                    {
                        readArgs(1);
                        Unit other = Game.units[Game.slotOf(args[0])];
                        int tx = Game.tileX(this.posX, posY);
                        int ty = Game.tileY(this.posX, posY);
                        int otherX = Game.tileX(other.posX, other.posY);
                        if (Game.tileY(other.posX, other.posY) == ty)
                        {
                            if (tx < otherX)
                            {
                                dir = 0;
                                continue;
                            }
                            dir = 1;
                            continue;
                        }
                        if (tx < otherX)
                        {
                            dir = 3;
                            continue;
                        }
                        dir = 2;
                        continue;
                    }
                    // Raises stat 1 by 1 when unit 12's params[0] is 5. Opcode 156 raises stat 0
                    // by 1 or 3 when unit 13's is 8 or 9.
                    case 155:
                        switch (Game.units[Game.slotOf(12)].params[0])
                        {
                        case 5:
                            adjustStat(1, 1);
                            continue;
                        default:
                            continue;
                        }
                    case 156:
                        switch (Game.units[Game.slotOf(13)].params[0])
                        {
                        case 8:
                            adjustStat(0, 1);
                            continue;
                        case 9:
                            adjustStat(0, 3);
                            continue;
                        default:
                            continue;
                        }
                    case 157:
                        readArgs(1);
                        Game.tutorialStep = args[0];
                        continue;
                    // When standing on the tile of one of the other unit's attach points, the unit
                    // moves to that exact point and dir becomes the point's index; a later match
                    // overrides an earlier one.
                    case 158:
                    {
                        readArgs(1);
                        Unit other;
                        if ((other = Game.units[Game.slotOf(args[0])]).sprites[3].anim == 3)
                        {
                            for (int k = 0; k < 4; k++)
                            {
                                int[] offs = other.sprites[3].attachPoint(k);
                                int px = other.posX + (offs[0] << 8);
                                int py = other.posY + (offs[1] << 8);
                                if (Game.tileX(this.posX, posY) == Game.tileX(px, py) && Game.tileY(this.posX, posY) == Game.tileY(px, py))
                                {
                                    this.posX = px;
                                    posY = py;
                                    dir = k;
                                }
                            }
                        }
                        continue;
                    }
                    default:
                        continue;
                    }
                }
            }
        }
    }

    /**
     * First condition stage. It reads a record made of a 16-bit id, a byte count and that many
     * 16-bit values, leaving scriptPos after it, and answers ids about this unit and shared flags.
     * Results go to the static cond fields, and opHandled tells the later stages whether to act.
     */
    private final void evaluateCondition()
    {
        opHandled = false;
        short id = Game.readShort(scriptBytes, scriptPos);
        scriptPos += 2;
        byte count;
        // The count byte is signed, so a record can carry at most 127 values.
        int[] values = new int[count = scriptBytes[scriptPos++]];
        for (int i = 0; i < count; i++)
        {
            values[i] = Game.readShort(scriptBytes, scriptPos);
            scriptPos += 2;
        }
        int result = 0;
        switch (id)
        {
        case 0:
            if (isSpriteDone(0))
                result = 1;
            opHandled = true;
            break;
        // With stateFlags bit 0x800, this is true when unit 10 is visible, not hidden, and within
        // 5 tiles by the larger axis distance, and unit bit word 0 is empty or holds this type.
        // The unit then claims word 0. Example: a distance of (3, 5) counts as 5 and passes.
        case 3:
            if ((stateFlags & 0x800) != 0 && Game.units[Game.slotOf(10)] != null)
            {
                int distX = Game.tileX(posX, posY) - Game.tileX(Game.units[Game.slotOf(10)].posX, Game.units[Game.slotOf(10)].posY) < 0
                        ? -(Game.tileX(posX, posY) - Game.tileX(Game.units[Game.slotOf(10)].posX, Game.units[Game.slotOf(10)].posY))
                        : Game.tileX(posX, posY) - Game.tileX(Game.units[Game.slotOf(10)].posX, Game.units[Game.slotOf(10)].posY);
                int distY;
                if (((distY = Game.tileY(posX, posY) - Game.tileY(Game.units[Game.slotOf(10)].posX, Game.units[Game.slotOf(10)].posY) < 0
                        ? -(Game.tileY(posX, posY) - Game.tileY(Game.units[Game.slotOf(10)].posX, Game.units[Game.slotOf(10)].posY))
                        : Game.tileY(posX, posY) - Game.tileY(Game.units[Game.slotOf(10)].posX, Game.units[Game.slotOf(10)].posY)) <= distX ? distX : distY) <= 5
                        && (Game.units[Game.slotOf(10)].stateFlags & 1) == 0 && Game.units[Game.slotOf(10)].sprites[0].anim != -1
                        && (!testUnitBit(0, -1) || testUnitBit(0, 1 << unitType)))
                {
                    setUnitBit(0, unitType);
                    result = 1;
                }
                opHandled = true;
                break;
            }
            opHandled = true;
            break;
        // True while unit 10 moves, or while it is being dragged and unit 11 moves.
        case 4:
            if (Game.units[Game.slotOf(10)] != null
                    && (Game.units[Game.slotOf(10)].isMoving() || Game.draggedUnit == Game.units[Game.slotOf(10)] && Game.units[Game.slotOf(11)].isMoving()))
                result = 1;
            opHandled = true;
            break;
        case 5:
            if ((Game.progressFlags & 0x100) != 0)
                result = 1;
            opHandled = true;
            break;
        case 12:
            result = 1;
            opHandled = true;
            break;
        case 17:
            if (counterValue < values[0])
                result = 1;
            opHandled = true;
            break;
        case 19:
            if (unitType >= 0 && unitType <= 8 && Game.isPlayerActive(unitType))
                result = 1;
            opHandled = true;
            break;
        case 20:
            if (!Game.isDialogOpen())
                result = 1;
            opHandled = true;
            break;
        case 21:
            if (Game.activeCutscene >= 0)
                result = 1;
            opHandled = true;
            break;
        // In match state 2, every active player must be in state 851 with its mode entry matching
        // the game mode. Once all are, and the screen state is 0, event 22 is posted and the
        // condition holds.
        case 22:
            if (Game.matchState == 2)
            {
                int allReady = 1;
                for (int k = 0; k < 9; k++)
                {
                    if (Game.isPlayerActive(k) && (Game.units[Game.slotOf(k)].currentState != 851 || Game.unitData[k][1] != Game.gameMode))
                    {
                        allReady = 0;
                        opHandled = true;
                        break;
                    }
                }
                if (allReady != 0 && Game.screenState == 0)
                {
                    Game.postEvent(22, 0);
                    result = 1;
                }
            }
            opHandled = true;
            break;
        case 23:
            opHandled = true;
            break;
        case 52:
            opHandled = true;
            break;
        case 57:
            if (highlighted)
                result = 1;
            opHandled = true;
            break;
        case 58:
            if (!highlighted)
                result = 1;
            opHandled = true;
            break;
        // Unit 12 must show body animation 1. Mode 0 then requires adjacency to it, and mode 1 at
        // most 3 tiles on each axis; carriedFlags[2] must also be below 5000.
        case 59:
        {
            int tx = Game.tileX(posX, posY);
            int ty = Game.tileY(posX, posY);
            Unit other;
            if ((other = Game.units[Game.slotOf(12)]) != null && other.sprites[0].anim == 1 && (values[0] == 0 && isAdjacentTo(12) || values[0] == 1
                    && (tx - Game.tileX(other.posX, other.posY) < 0 ? -(tx - Game.tileX(other.posX, other.posY)) : tx - Game.tileX(other.posX, other.posY)) <= 3
                    && (ty - Game.tileY(other.posX, other.posY) < 0 ? -(ty - Game.tileY(other.posX, other.posY)) : ty - Game.tileY(other.posX, other.posY))
                    <= 3) && carriedFlags[2] < 5000)
            {
                result = 1;
            }
            opHandled = true;
            break;
        }
        // The same test against unit 13, using carriedFlags[1].
        case 60:
        {
            int tx = Game.tileX(posX, posY);
            int ty = Game.tileY(posX, posY);
            Unit other;
            if ((other = Game.units[Game.slotOf(13)]) != null && other.sprites[0].anim == 1 && (values[0] == 0 && isAdjacentTo(13) || values[0] == 1
                    && (tx - Game.tileX(other.posX, other.posY) < 0 ? -(tx - Game.tileX(other.posX, other.posY)) : tx - Game.tileX(other.posX, other.posY)) <= 3
                    && (ty - Game.tileY(other.posX, other.posY) < 0 ? -(ty - Game.tileY(other.posX, other.posY)) : ty - Game.tileY(other.posX, other.posY))
                    <= 3) && carriedFlags[1] < 5000)
            {
                result = 1;
                opHandled = true;
                break;
            }
            opHandled = true;
            break;
        }
        // True when the walk is over but the unit did not end up beside unit 12; id 62 does the
        // same for unit 13.
        case 61:
            if (reachedTarget)
            {
                if (!isAdjacentTo(12))
                    result = 1;
                opHandled = true;
                break;
            }
            opHandled = true;
            break;
        case 62:
            if (reachedTarget)
            {
                if (!isAdjacentTo(13))
                    result = 1;
                opHandled = true;
                break;
            }
            opHandled = true;
            break;
        case 64:
            if (partner.sprites[0].finished)
                result = 1;
            opHandled = true;
            break;
        // Reads and clears the second timer's expiry, so it is true once per run-out.
        case 68:
            if (lock2Expired)
            {
                lock2Expired = false;
                result = 1;
            }
            opHandled = true;
            break;
        // Consumes arrival: event 15 is posted and reachedTarget is cleared when it reports true.
        case 69:
            if (reachedTarget)
            {
                Game.postEvent(15, 0);
                reachedTarget = false;
                result = 1;
            }
            opHandled = true;
            break;
        // For unit 12 or 13, value 1 tests that it shows body animation 1 and value 0 that it does
        // not; other units give false.
        case 70:
            if (Game.units[Game.slotOf(values[0])] != null)
            {
                if (values[0] == 12)
                {
                    if (values[1] == 1 && Game.units[Game.slotOf(12)].sprites[0].anim == 1)
                        result = 1;
                    else if (values[1] == 0 && Game.units[Game.slotOf(12)].sprites[0].anim != 1)
                        result = 1;
                }
                else if (values[0] == 13)
                {
                    if (values[1] == 1 && Game.units[Game.slotOf(13)].sprites[0].anim == 1)
                        result = 1;
                    else if (values[1] == 0 && Game.units[Game.slotOf(13)].sprites[0].anim != 1)
                        result = 1;
                }
                opHandled = true;
                break;
            }
            opHandled = true;
            break;
        case 71:
            if (lockExpired)
            {
                lockExpired = false;
                result = 1;
            }
            opHandled = true;
            break;
        // Value 0 reads and clears signalFlag; values 1 to 4 test the two option flags without
        // clearing them.
        case 72:
            switch (values[0])
            {
            case 0:
                if (signalFlag)
                {
                    signalFlag = false;
                    result = 1;
                }
                opHandled = true;
                break;
            case 1:
                if (optionFlag)
                    result = 1;
                opHandled = true;
                break;
            case 2:
                if (!optionFlag)
                    result = 1;
                opHandled = true;
                break;
            case 3:
                if (altOptionFlag)
                    result = 1;
                opHandled = true;
                break;
            case 4:
                if (!altOptionFlag)
                    result = 1;
                opHandled = true;
                break;
            default:
                break;
            }
            opHandled = true;
            break;
        // With progress bit 0x100 it is true within one tile on each axis of the spot opcode 20
        // walks to.
        case 90:
            if ((Game.progressFlags & 0x100) != 0)
            {
                int team;
                if ((team = Game.teamSlotOf(unitType)) != -1)
                {
                    Unit anchor;
                    int ax = Game.tileX((anchor = Game.units[Game.slotOf(16)]).posX, anchor.posY);
                    int ay = Game.tileY(anchor.posX, anchor.posY);
                    if (team > 0)
                        ax++;
                    if (team == 2)
                        ay++;
                    int tx = Game.tileX(posX, posY);
                    int ty = Game.tileY(posX, posY);
                    if (Math.abs(tx - ax) < 2 && Math.abs(ty - ay) < 2)
                        result = 1;
                }
            }
            else
            {
                // Otherwise it is true inside the team's area widened by one tile on each side.
                // Example: an area at x 4 with width 3 accepts x 3..7.
                int area = 0 + Game.teamSlotOf(unitType);
                if (Game.chapter() == 1 && (Game.progressFlags & 0x80) != 0)
                    area = 1;
                int base = area * 5;
                int tx = Game.tileX(posX, posY);
                int ty = Game.tileY(posX, posY);
                int areaX = Game.areaTileX(areaRects[base + 0], areaRects[base + 1]);
                int areaY = Game.areaTileY(areaRects[base + 0], areaRects[base + 1]);
                if (tx >= areaX - 1 && tx < areaX + areaRects[base + 2] + 1 && ty >= areaY - 1 && ty < areaY + areaRects[base + 3] + 1)
                    result = 1;
            }
            opHandled = true;
            break;
        default:
            break;
        }
        condId = id;
        condArgCount = count;
        condArgs = values;
        condResult = result;
    }

    /**
     * Second condition stage, run when evaluateCondition did not handle the id. It starts from the
     * shared cond fields and writes the result back to them.
     */
    private final void evaluateCheck()
    {
        int id = condId;
        int count = condArgCount;
        int[] values = condArgs;
        int result = condResult;
        switch (id)
        {
        // True once the partner has left the tile recorded by opcode 24.
        case 2:
            if (Game.tileX(partner.posX, partner.posY) != partnerTileX || Game.tileY(partner.posX, partner.posY) != partnerTileY)
                result = 1;
            opHandled = true;
            break;
        case 6:
            if ((stateFlags & 0x2000) != 0)
                result = 1;
            opHandled = true;
            break;
        case 7:
            if (Game.gameMode == 2 && (stateFlags & 0x1000) != 0)
                result = 1;
            opHandled = true;
            break;
        // Outside autoPlay, true while statValues entry 2 (entry 1 for id 26) is at or below the
        // value.
        case 25:
            if (!Game.autoPlay)
            {
                if (statValues[unitType][2] <= values[0] && !Game.autoPlay)
                    result = 1;
                opHandled = true;
                break;
            }
            opHandled = true;
            break;
        case 26:
            if (!Game.autoPlay)
            {
                if (statValues[unitType][1] <= values[0] && !Game.autoPlay)
                    result = 1;
                opHandled = true;
                break;
            }
            opHandled = true;
            break;
        case 27:
            if (Game.gameMode == 2)
                result = 1;
            opHandled = true;
            break;
        case 30:
            if (Game.gameMode != 2)
                result = 1;
            opHandled = true;
            break;
        case 31:
            if (Game.gameMode == values[0])
                result = 1;
            opHandled = true;
            break;
        // With progress bit 4, true when unit 25 moves within 5 tiles by the larger axis distance,
        // and bit word 6 is empty or holds only this type; the unit then claims the word.
        case 34:
        {
            Unit other = Game.units[Game.slotOf(25)];
            if ((Game.progressFlags & 4) != 0 && other != null)
            {
                int distX = Game.tileX(posX, posY) - Game.tileX(other.posX, other.posY) < 0 ? -(Game.tileX(posX, posY) - Game.tileX(other.posX, other.posY))
                        : Game.tileX(posX, posY) - Game.tileX(other.posX, other.posY);
                int distY;
                if (((distY = Game.tileY(posX, posY) - Game.tileY(other.posX, other.posY) < 0 ? -(Game.tileY(posX, posY) - Game.tileY(other.posX, other.posY))
                        : Game.tileY(posX, posY) - Game.tileY(other.posX, other.posY)) <= distX ? distX : distY) <= 5 && other.isMoving()
                        && (!testUnitBit(6, -1) || onlyUnitBit(6, unitType)))
                {
                    setUnitBit(6, unitType);
                    result = 1;
                }
                opHandled = true;
                break;
            }
            opHandled = true;
            break;
        }
        case 35:
        {
            Unit other = Game.units[Game.slotOf(25)];
            if ((Game.progressFlags & 4) != 0 && other != null && other.isMoving())
                result = 1;
            opHandled = true;
            break;
        }
        case 36:
            if (Game.matchState == 2)
                result = 1;
            opHandled = true;
            break;
        case 37:
            if (Game.checkGoal(true))
                result = 1;
            opHandled = true;
            break;
        case 38:
            if (carriedFlags[0] >= 6500)
                result = 1;
            opHandled = true;
            break;
        // True when unit 10 is more than one tile away on either axis; id 40 does the same for
        // unit 25.
        case 39:
        {
            Unit other;
            if ((other = Game.units[Game.slotOf(10)]) != null)
            {
                int distX = Game.tileX(posX, posY) - Game.tileX(other.posX, other.posY) < 0 ? -(Game.tileX(posX, posY) - Game.tileX(other.posX, other.posY))
                        : Game.tileX(posX, posY) - Game.tileX(other.posX, other.posY);
                int distY = Game.tileY(posX, posY) - Game.tileY(other.posX, other.posY) < 0 ? -(Game.tileY(posX, posY) - Game.tileY(other.posX, other.posY))
                        : Game.tileY(posX, posY) - Game.tileY(other.posX, other.posY);
                if (distX > 1 || distY > 1)
                    result = 1;
            }
            opHandled = true;
            break;
        }
        case 40:
        {
            Unit other;
            if ((other = Game.units[Game.slotOf(25)]) != null)
            {
                int distX = Game.tileX(posX, posY) - Game.tileX(other.posX, other.posY) < 0 ? -(Game.tileX(posX, posY) - Game.tileX(other.posX, other.posY))
                        : Game.tileX(posX, posY) - Game.tileX(other.posX, other.posY);
                int distY = Game.tileY(posX, posY) - Game.tileY(other.posX, other.posY) < 0 ? -(Game.tileY(posX, posY) - Game.tileY(other.posX, other.posY))
                        : Game.tileY(posX, posY) - Game.tileY(other.posX, other.posY);
                if (distX > 1 || distY > 1)
                    result = 1;
            }
            opHandled = true;
            break;
        }
        // True when unit 25 is within one tile on both axes, including the same tile.
        case 41:
        {
            Unit other;
            if ((other = Game.units[Game.slotOf(25)]) != null)
            {
                int distX = Game.tileX(posX, posY) - Game.tileX(other.posX, other.posY) < 0 ? -(Game.tileX(posX, posY) - Game.tileX(other.posX, other.posY))
                        : Game.tileX(posX, posY) - Game.tileX(other.posX, other.posY);
                int distY = Game.tileY(posX, posY) - Game.tileY(other.posX, other.posY) < 0 ? -(Game.tileY(posX, posY) - Game.tileY(other.posX, other.posY))
                        : Game.tileY(posX, posY) - Game.tileY(other.posX, other.posY);
                if (distX <= 1 && distY <= 1)
                {
                    result = 1;
                    opHandled = true;
                    break;
                }
            }
            opHandled = true;
            break;
        }
        // Value 10 tests hovering over unit 10, values 12 and 13 test dragging that unit in screen
        // state 15, and value 25 tests hovering over unit 25 or unit 25 being in state 2.
        case 48:
            switch (values[0])
            {
            case 10:
                if ((Game.screenState == 2 || Game.screenState == 3) && Game.hoveredUnit != null && Game.hoveredUnit.unitType == 10)
                    result = 1;
                opHandled = true;
                break;
            case 12:
            case 13:
                if (Game.screenState == 15 && Game.draggedUnit != null && Game.draggedUnit.unitType == values[0])
                    result = 1;
                opHandled = true;
                break;
            case 25:
            {
                Unit other;
                if ((other = Game.units[Game.slotOf(25)]) != null
                        && ((Game.screenState == 2 || Game.screenState == 3) && Game.hoveredUnit != null && Game.hoveredUnit.unitType == 25 || other.currentState == 2))
                    result = 1;
                opHandled = true;
                break;
            }
            default:
                break;
            }
            opHandled = true;
            break;
        // True when the unit's tile has type 0 and is empty or held by this type.
        case 53:
        {
            int tx = Game.tileX(posX, posY);
            int ty = Game.tileY(posX, posY);
            int idx = tx != -1 && ty != -1 ? ty * Game.mapWidth + tx : 0;
            if (Game.tileTypes[idx] == 0 && (Game.occupancy[idx] == unitType || Game.occupancy[idx] == -1))
                result = 1;
            opHandled = true;
            break;
        }
        // From stage 3 on and outside autoPlay, true once flag bit 0x40 is set, which the
        // countdown in updateState does.
        case 66:
            if (Game.stage > 2 && !Game.autoPlay)
            {
                if ((flags & 0x40) == 0)
                {
                    opHandled = true;
                    break;
                }
                result = 1;
                opHandled = true;
                break;
            }
            opHandled = true;
            break;
        case 67:
            if (Game.timeLeft <= 0)
                result = 1;
            opHandled = true;
            break;
        case 73:
            if (carriedFlags[0] > 5000 && Game.random(0, 2) == 0)
                result = 1;
            opHandled = true;
            break;
        default:
            break;
        }
        condId = id;
        condArgCount = count;
        condArgs = values;
        condResult = result;
    }

    /**
     * Evaluates the condition record at scriptPos and returns 1 or 0, leaving scriptPos after it.
     * Ids that neither earlier stage handles are decided here, and an id no stage knows returns 0.
     */
    private final int checkOpcode()
    {
        evaluateCondition();
        if (!opHandled)
            evaluateCheck();
        int id = condId;
        int[] values = condArgs;
        int result = condResult;
        if (!opHandled)
        {
            switch (id)
            {
            // True when every active player has statValues[0] at least value 0, statValues[2] at
            // least value 1, and statValues[1] at least value 2; note the order of the indices.
            case 1:
                result = 1;
                for (int k = 0; k < 9; k++)
                {
                    if (Game.isPlayerActive(k))
                    {
                        if (statValues[k][0] < values[0])
                        {
                            result = 0;
                            break;
                        }
                        if (statValues[k][2] < values[1])
                        {
                            result = 0;
                            break;
                        }
                        if (statValues[k][1] < values[2])
                        {
                            result = 0;
                            break;
                        }
                    }
                }
                break;
            // Compares two of this unit's registers. The middle value picks the test: 0 equal, 1
            // not equal, 2 greater, 3 less, 4 at least, 5 at most. Example: values (2, 3, 5) test
            // register 2 < register 5.
            case 8:
                if (values[0] < 8 && values[0] >= 0 && values[2] < 8 && values[2] >= 0)
                {
                    int left = registers[unitType][values[0]];
                    int right = registers[unitType][values[2]];
                    switch (values[1])
                    {
                    case 0:
                        if (left == right)
                            result = 1;
                        break;
                    case 1:
                        if (left != right)
                            result = 1;
                        break;
                    case 2:
                        if (left > right)
                            result = 1;
                        break;
                    case 3:
                        if (left < right)
                            result = 1;
                        break;
                    case 4:
                        if (left >= right)
                            result = 1;
                        break;
                    case 5:
                        if (left <= right)
                            result = 1;
                        break;
                    default:
                        break;
                    }
                }
                break;
            // The same comparison on another unit's registers, with the unit id first. An unknown
            // unit or a register outside 0..7 gives false.
            case 9:
                if (values[1] < 8 && values[1] >= 0 && values[3] < 8 && values[3] >= 0)
                {
                    Unit other;
                    if (values[0] == -1)
                    {
                        other = this;
                    }
                    else
                    {
                        if (Game.slotOf(values[0]) == -1)
                            break;
                        other = Game.units[Game.slotOf(values[0])];
                    }
                    int left = registers[other.unitType][values[1]];
                    int right = registers[other.unitType][values[3]];
                    switch (values[2])
                    {
                    case 0:
                        if (left == right)
                            result = 1;
                        break;
                    case 1:
                        if (left != right)
                            result = 1;
                        break;
                    case 2:
                        if (left > right)
                            result = 1;
                        break;
                    case 3:
                        if (left < right)
                            result = 1;
                        break;
                    case 4:
                        if (left >= right)
                            result = 1;
                        break;
                    case 5:
                        if (left <= right)
                            result = 1;
                        break;
                    default:
                        break;
                    }
                }
                break;
            // Matches the last event. Value 1 = -1 accepts any argument; otherwise value 2 nonzero
            // requires an equal argument and zero a different one. A match consumes the event.
            case 10:
                if (Game.lastEvent == values[0]
                        && (values[1] == -1 || values[2] != 0 && Game.lastEventArg == values[1] || values[2] == 0 && Game.lastEventArg != values[1]))
                {
                    Game.lastEvent = 0;
                    Game.lastEventArg = -1;
                    result = 1;
                }
                break;
            // True once per stage change to the given stage, since the change flag is consumed.
            case 11:
                if (Game.stageChanged && Game.stage == values[0])
                {
                    Game.stageChanged = false;
                    result = 1;
                }
                break;
            case 13:
            {
                Unit other;
                if ((other = Game.units[Game.slotOf(values[0])]) != null && other.currentState == values[1])
                    result = 1;
                break;
            }
            // Consumes a confirmed choice, so it reports each one once.
            case 14:
                if (Game.choiceMade && Game.choiceConfirmed)
                {
                    Game.choiceMade = false;
                    Game.choiceConfirmed = false;
                    result = 1;
                }
                break;
            case 15:
                if (Game.screenState != 14 && Game.screenState != 15)
                    break;
                result = 1;
                break;
            case 16:
            {
                Unit other;
                if ((other = Game.units[Game.slotOf(values[0])]) != null && other.sprites[0] != null && other.sprites[0].finished)
                    result = 1;
                break;
            }
            case 18:
                if (isReady[unitType])
                {
                    isReady[unitType] = false;
                    result = 1;
                }
                break;
            // A made choice is consumed first. Otherwise an expired lock timer counts, but only
            // when no dialog is pending, and it is consumed too.
            case 24:
                if (Game.choiceMade)
                {
                    Game.choiceMade = false;
                    result = 1;
                    break;
                }
                if (lockExpired && !Game.dialogPending)
                {
                    lockExpired = false;
                    result = 1;
                }
                break;
            case 28:
                if (!sprites[0].isOnScreen())
                    result = 1;
                break;
            case 29:
                if (Game.isStageClear())
                    result = 1;
                break;
            case 32:
                if (values[0] == Game.stage)
                    result = 1;
                break;
            case 33:
                if (Game.autoPlay)
                    result = 1;
                break;
            case 42:
                if (Game.chapter() == 0)
                    result = 1;
                break;
            case 43:
                if (Game.isTrailComplete())
                    result = 1;
                break;
            // True when the trail end is within 5 tiles by the larger axis distance and has moved
            // since the previous check. The first check only records the end, because trackX
            // starts at -1.
            case 44:
                if (Game.trailActive && Game.trailX != null)
                {
                    int tx = Game.tileX(this.posX, posY);
                    int ty = Game.tileY(this.posX, posY);
                    int endX = Game.tileX(Game.trailX[Game.trailLength - 1], Game.trailY[Game.trailLength - 1]);
                    int endY = Game.tileY(Game.trailX[Game.trailLength - 1], Game.trailY[Game.trailLength - 1]);
                    int distX = tx - endX < 0 ? -(tx - endX) : tx - endX;
                    int distY;
                    int dist = (distY = ty - endY < 0 ? -(ty - endY) : ty - endY) <= distX ? distX : distY;
                    // trackX and trackY are updated on every check, so a move is reported only by
                    // the check that first sees it.
                    int moved = trackX != -1 && (trackX != endX || trackY != endY) ? 1 : 0;
                    trackX = endX;
                    trackY = endY;
                    if (dist <= 5 && moved != 0)
                        result = 1;
                }
                break;
            // While a trail is active with no owner, true for the first unit to claim bit word 7,
            // or the one that already holds it alone.
            case 45:
                if (Game.trailOwner == -1 && Game.trailActive && (!testUnitBit(7, -1) || onlyUnitBit(7, unitType)))
                {
                    setUnitBit(7, unitType);
                    result = 1;
                }
                break;
            case 46:
                if (Game.screenState == 4)
                    result = 1;
                break;
            case 47:
                if (!Game.dialogPending)
                    result = 1;
                break;
            case 49:
            {
                int unitId = values[0];
                Unit other = this;
                if (unitId > -1)
                    other = Game.units[Game.slotOf(unitId)];
                if (other.inArea(values[1]))
                    result = 1;
                break;
            }
            case 50:
            {
                int unitId = values[0];
                int otherId = values[1];
                Unit other = this;
                if (unitId > -1)
                    other = Game.units[Game.slotOf(unitId)];
                if (otherId > -1 && other.overlapsUnit(Game.units[Game.slotOf(otherId)]))
                    result = 1;
                break;
            }
            case 51:
            {
                int unitId = values[0];
                int anim = values[1];
                Unit other = this;
                if (unitId > -1)
                    other = Game.units[Game.slotOf(unitId)];
                if (other.sprites[0].anim == anim)
                    result = 1;
                break;
            }
            case 54:
                if (Game.eventTriggered)
                    result = 1;
                break;
            case 55:
                if (Game.eventCompleted)
                    result = 1;
                break;
            // True after event 50 when the selected inventory slot holds item 83.
            case 56:
                if (Game.lastEvent == 50)
                {
                    int slot = Game.selectedItemSlot();
                    if (Game.selectedItemSlot() != -1 && Game.itemIds[slot] == 83)
                        result = 1;
                }
                break;
            // With no trail owner, true unless the unit stands on the trail end while the trail is
            // not yet complete.
            case 63:
                if (Game.trailOwner == -1)
                {
                    int tx = Game.tileX(this.posX, posY);
                    int ty = Game.tileY(this.posX, posY);
                    int endX = Game.tileX(Game.trailX[Game.trailLength - 1], Game.trailY[Game.trailLength - 1]);
                    int endY = Game.tileY(Game.trailX[Game.trailLength - 1], Game.trailY[Game.trailLength - 1]);
                    if (tx == endX && ty == endY && !Game.isTrailComplete())
                        break;
                    result = 1;
                }
                break;
            case 65:
                if (Game.remainingTargets == 0)
                    result = 1;
                break;
            case 74:
                if (isDying)
                    result = 1;
                break;
            case 75:
                if (this.hasQueuedAnim)
                {
                    this.hasQueuedAnim = false;
                    result = 1;
                }
                break;
            // True when the unit stands on the tile of tileFlags entry value.
            case 76:
            {
                int base = values[0] << 2;
                int areaX = Game.areaTileX(tileFlags[base + 0], tileFlags[base + 1]);
                int areaY = Game.areaTileY(tileFlags[base + 0], tileFlags[base + 1]);
                if (areaX == Game.tileX(this.posX, posY) && areaY == Game.tileY(this.posX, posY))
                    result = 1;
                break;
            }
            // True when the entry is reserved (-2) or claimed by another type; free or own entries
            // give false.
            case 77:
            {
                short owner;
                if ((owner = tileFlags[(values[0] << 2) + 3]) != -2 && (owner == -1 || owner == unitType))
                    break;
                result = 1;
                break;
            }
            // Always true, and claims the entry. The type is narrowed to a byte to match the byte
            // comparisons in clearBlockFlags and hasBlockFlag.
            case 78:
                result = 1;
                tileFlags[(values[0] << 2) + 3] = (short) (byte) unitType;
                break;
            case 79:
            {
                Unit other;
                if ((other = Game.units[Game.slotOf(61)]) != null && other.sprites[0].anim == 1)
                    result = 1;
                break;
            }
            case 80:
            {
                Unit other;
                if ((other = Game.units[Game.slotOf(62)]) != null && other.sprites[0].anim == 1)
                    result = 1;
                break;
            }
            case 81:
                if (allTilesFree())
                    result = 1;
                break;
            case 82:
                if (Game.units[Game.slotOf(values[0])].hasBlockFlag())
                    result = 1;
                break;
            // True when a unit in slots 65..73 with base code 16 is within the value in tiles, x
            // and y steps added.
            case 83:
            {
                int tx = Game.tileX(this.posX, posY);
                int ty = Game.tileY(this.posX, posY);
                int k = 65;
                while (true)
                {
                    if (k >= 74)
                        break;
                    Unit other;
                    if ((other = Game.units[Game.slotOf(k)]) != null && sequenceCodes[(k - 65 << 1) + 0] == 16
                            && Math.abs(tx - Game.tileX(other.posX, other.posY)) + Math.abs(ty - Game.tileY(other.posX, other.posY)) <= values[0])
                    {
                        result = 1;
                        break;
                    }
                    k++;
                }
                break;
            }
            case 84:
                if (Game.hasKey(values[0]))
                    result = 1;
                break;
            case 85:
                if (Game.signalPending)
                {
                    Game.signalPending = false;
                    result = 1;
                }
                break;
            case 86:
                if (Game.itemFlags[values[0]] == 1)
                    result = 1;
                break;
            case 87:
                if (Game.collectedCount == values[0])
                    result = 1;
                break;
            // Starts a duel with the first teammate within the value in tiles (x and y steps
            // added). Teammates that are this type, that own the trail, or that have no slot are
            // skipped. Only outside autoPlay and mode 5, and only when no duel exists.
            case 88:
                if (!Game.autoPlay && Game.gameMode != 5 && duelPair[0] == null)
                {
                    int tx = Game.tileX(this.posX, posY);
                    int ty = Game.tileY(this.posX, posY);
                    for (int k = 0; k < Game.teamUnitIds.length; k++)
                    {
                        Unit other;
                        if (Game.teamUnitIds[k] != -1 && Game.teamUnitIds[k] != unitType && Game.teamUnitIds[k] != Game.trailOwner
                                && (other = Game.units[Game.slotOf(Game.teamUnitIds[k])]) != null
                                && Math.abs(tx - Game.tileX(other.posX, other.posY)) + Math.abs(ty - Game.tileY(other.posX, other.posY)) <= values[0])
                        {
                            duelPair[0] = this;
                            duelPair[1] = other;
                            duelFlag = false;
                            result = 1;
                            break;
                        }
                    }
                }
                break;
            case 89:
                if (duelFlag)
                    result = 1;
                break;
            case 91:
                if (Game.timeLeft < 320)
                    result = 1;
                break;
            default:
                break;
            }
        }
        return result;
    }

    /**
     * True when this unit may count as next to the unit. If that unit shows attach markers,
     * standing on an attach cell is enough, but while any attach cell is free and walkable the
     * unit must use one. Otherwise any tile within one step on both axes counts, including the
     * same tile.
     */
    private boolean isAdjacentTo(int slot)
    {
        int tileX = Game.tileX(posX, posY);
        int tileY = Game.tileY(posX, posY);
        Unit target;
        // Layer 3 showing animation 3 is what marks a unit as having attach points.
        if ((target = Game.units[Game.slotOf(slot)]).sprites[3].anim == 3)
        {
            boolean foundEmpty = false;
            for (int k = 0; k < 4; k++)
            {
                int[] offs = target.sprites[3].attachPoint(k);
                int cellX = Game.tileX(target.posX + (offs[0] << 8), target.posY + (offs[1] << 8));
                int cellY = Game.tileY(target.posX + (offs[0] << 8), target.posY + (offs[1] << 8));
                int cellFlag = Game.tileTypeAt(cellX, cellY);
                int cellIndex = cellX != -1 && cellY != -1 ? cellY * Game.mapWidth + cellX : 0;
                if (Game.occupancy[cellIndex] == -1 && (cellFlag == 0 || cellFlag == 2))
                    foundEmpty = true;
                if (Game.tileX(posX, posY) == cellX && Game.tileY(posX, posY) == cellY)
                    return true;
            }
            if (foundEmpty)
                return false;
        }
        // Reached when the unit has no markers or every attach cell is blocked.
        int targetTileX = Game.tileX(target.posX, target.posY);
        int targetTileY = Game.tileY(target.posX, target.posY);
        int distX = Math.abs(targetTileX - tileX);
        int distY = Math.abs(targetTileY - tileY);
        if (distX <= 1 && distY <= 1)
            return true;
        return false;
    }

    /**
     * Switches the unit to a new state. If the old state's phase 0 block never got its turn, it
     * runs first. The old state's phase 2 block then runs as an exit script. Only the low 16 bits
     * of the order become currentState. A partner queued for the new state replaces the current one,
     * and the new state starts from phase 0.
     */
    final void setOrder(int order)
    {
        // Runs the old state's entry block if it never ran, so its one-time setup is not skipped
        // by a quick change.
        if (currentState != -1 && statePhase == 0 && stateScripts[currentState][1] != 0)
            runScript();
        if (currentState != -1 && stateScripts[currentState][3] != 0)
        {
            statePhase = 2;
            runScript();
        }
        // Cancels a pending delayed order, so it cannot fire in the new state.
        delayTimer = -1;
        currentState = order & 0xffff;
        if (queuedPartner != null)
        {
            partner = queuedPartner;
            queuedPartner = null;
        }
        statePhase = 0;
    }

    /**
     * Walks to the tile of tileFlags entry slot; slot is multiplied by 4 to reach the entry's
     * first short.
     */
    final void goToSlot(int slot)
    {
        slot <<= 2;
        int cellX = Game.areaTileX(tileFlags[slot + 0], tileFlags[slot + 1]);
        int cellY = Game.areaTileY(tileFlags[slot + 0], tileFlags[slot + 1]);
        reachedTarget = false;
        goToTile(cellX, cellY, false);
    }

    /**
     * Reads count 16-bit operands into args through Game.readShort, two bytes each, advancing
     * scriptPos.
     */
    private final void readArgs(int count)
    {
        for (int i = 0; i < count; i++)
        {
            args[i] = Game.readShort(scriptBytes, scriptPos);
            scriptPos += 2;
        }
    }

    /**
     * Each call advances along the route unless blockedFlag is set, and then runs the state
     * machine when the unit is active, unless a dialog is open and Game holds this unit's script.
     * Nothing runs while the game is paused.
     */
    final void update()
    {
        if (!Game.paused)
        {
            if (!blockedFlag)
                advancePath();
            if ((!Game.isDialogOpen() || !Game.isScriptPaused(scriptId)) && isActive)
                updateState();
        }
    }

    /**
     * Returns the direction whose tileDirs step leads from the first tile to the second, or -1
     * when they are not neighbours. Example: from (3,3) to (4,3) the step (1,0) gives 5; a tile
     * and itself give -1.
     */
    private static int pickDirectionTo(int fromX, int fromY, int toX, int toY)
    {
        for (int d = 0; d < 8; d++)
        {
            int nx = fromX + tileDirs[(d << 1) + 0];
            int ny = fromY + tileDirs[(d << 1) + 1];
            if (toX == nx && toY == ny)
                return d;
        }
        return -1;
    }

    /**
     * For a unit with a footprint, a random tile inside it is picked that is empty or held by this
     * type, with up to 1000 tries; if all fail, the last pick is used. Otherwise the unit's own
     * tile is the target.
     */
    final boolean goToUnit(Unit other, boolean adjacent)
    {
        if (other.footprintWidth != -1 && other.footprintHeight != -1)
        {
            int tx = Game.tileX(other.posX, other.posY);
            int ty = Game.tileY(other.posX, other.posY);
            int tries = 0;
            int rx;
            int ry;
            do
            {
                rx = Game.random(tx, tx + other.footprintWidth);
                ry = Game.random(ty, ty + other.footprintHeight);
            } while (++tries < 1000 && Game.occupancy[rx != -1 && ry != -1 ? ry * Game.mapWidth + rx : 0] != -1
                    && Game.occupancy[rx != -1 && ry != -1 ? ry * Game.mapWidth + rx : 0] != unitType);
            return goToTile(rx, ry, adjacent);
        }
        return goToTile(Game.tileX(other.posX, other.posY), Game.tileY(other.posX, other.posY), adjacent);
    }

    /**
     * Draws random tiles from the x range starting at x and the y range starting at y. The loop
     * has no try limit, so the range must contain a tile that is accepted.
     */
    private void pickRandomTile(int x, int y, int xrange, int yrange, int minDist)
    {
        int tx = Game.tileX(posX, posY);
        int ty = Game.tileY(posX, posY);
        int tile;
        /* retry until the tile is walkable (type 0 or 2) and, when minDist > 0,
         * not within minDist of the current tile on both axes */
        do
        {
            int xoff = Game.random(0, xrange);
            int yoff = Game.random(0, yrange);
            randomTileX = x + xoff;
            randomTileY = y + yoff;
        } while ((tile = Game.tileTypeAt(randomTileX, randomTileY)) != 0 && tile != 2
                || minDist > 0 && Math.abs(randomTileX - tx) < minDist && Math.abs(randomTileY - ty) < minDist);
    }

    /**
     * Picks a tile inside area number area, using the same five-short records as isUnitInArea.
     */
    private void pickRandomTileInArea(int area, int minDist)
    {
        int base = area * 5;
        pickRandomTile(Game.areaTileX(areaRects[base + 0], areaRects[base + 1]), Game.areaTileY(areaRects[base + 0], areaRects[base + 1]),
                areaRects[base + 2], areaRects[base + 3], minDist);
    }

    /**
     * Walks to a random walkable tile of the area, with no minimum distance.
     */
    private void goToArea(int area)
    {
        pickRandomTileInArea(area, 0);
        goToTile(randomTileX, randomTileY, false);
    }

    /**
     * Starts a walk to tile (tileX, tileY). A target outside the map returns false without moving. A
     * target of type 1, 6 or 9 also returns false, but marks the unit as arrived and blocked so
     * scripts waiting on reachedTarget carry on. Standing on the target with adjacent false snaps to
     * its centre and returns true without a search. Otherwise a route is planned and the first
     * step is queued in pendingDir; if there is no first step, the unit is marked arrived at once.
     */
    final boolean goToTile(int tileX, int tileY, boolean adjacent)
    {
        // Every call first stops the unit and clears arrival, blocking and the stop flag, so a
        // refused target still leaves it standing still.
        blockedFlag = false;
        reachedTarget = false;
        flags &= ~0x80;
        velX = 0;
        velY = 0;
        pendingDir = -1;
        if (tileX < 0)
            return false;
        if (tileX >= Game.mapWidth)
            return false;
        if (tileY < 0)
            return false;
        if (tileY >= Game.mapHeight)
            return false;
        int cellFlag;
        // Types 1, 6 and 9 are the ones findPath treats as walls.
        if (Game.tileTypes != null && ((cellFlag = Game.tileTypeAt(tileX, tileY)) == 1 || cellFlag == 6 || cellFlag == 9))
        {
            reachedTarget = true;
            blockedFlag = true;
            return false;
        }
        int curX = Game.tileX(posX, posY);
        int curY = Game.tileY(posX, posY);
        int direction = pickDirectionTo(curX, curY, tileX, tileY);
        targetX = tileX;
        targetY = tileY;
        // Already on the target: the unit snaps to the tile centre (+3072 on y) and is marked
        // arrived without a search.
        if (curX == tileX && curY == tileY && !adjacent)
        {
            posX = Game.pixelX(curX, curY);
            posY = Game.pixelY(curX, curY) + 3072;
            velX = 0;
            velY = 0;
            pendingDir = -1;
            if (direction >= 0)
            {
                dir = direction;
                pendingDir = direction;
            }
            reachedTarget = true;
            blockedFlag = true;
            return true;
        }
        // Plans the route; pathIndex then points at the first tile after the start, and
        // pathDirectionAt turns it into a direction.
        tryPathStep(curX, curY, adjacent);
        pendingDir = pathDirectionAt(curX, curY);
        if (pendingDir == -1)
        {
            blockedFlag = true;
            reachedTarget = true;
        }
        return true;
    }

    /**
     * Tries random tiles around (x, y): each axis moves by -1, 0 or 1 times a random distance from
     * 1 to dist. The first free tile of type 0 or 2 wins.
     */
    private void takeRandomStep(int x, int y, int dist)
    {
        System.out.println("goToRandomFreeTile X = " + x + " Y = " + y);
        int tx = x;
        int ty = y;
        // Budget of about 4 * dist * dist failed tries; with dist 3 it gives 36. Only tries whose
        // index falls inside the map array count.
        int attempts = dist * dist << 2;
        while (true)
        {
            if (0 != 0)
                break;
            tx = x + Game.random(-1, 2) * Game.random(1, dist + 1);
            ty = y + Game.random(-1, 2) * Game.random(1, dist + 1);
            int cellIndex;
            if ((cellIndex = tx != -1 && ty != -1 ? ty * Game.mapWidth + tx : 0) >= 0 && cellIndex < Game.tileTypes.length)
            {
                byte cellType = Game.tileTypes[cellIndex];
                byte cellFlag = Game.occupancy[cellIndex];
                if (cellFlag == -1 && (cellType == 0 || cellType == 2))
                    break;
                // Once the budget is spent the unit is marked arrived without moving.
                if (attempts < 0)
                {
                    reachedTarget = true;
                    return;
                }
                attempts--;
            }
        }
        System.out.println("goToRandomFreeTile END");
        goToTile(tx, ty, false);
    }

    /**
     * Plans a route to targetX/targetY. An existing path is kept while the unit stands on a cell
     * occupied by unit type 12 or 13. After the search, pathIndex moves one entry past the start
     * cell so it points at the first step. pathStep is 1 when adjacent is set, so the walk stops
     * one cell short of the goal, and 0 otherwise.
     */
    private void tryPathStep(int tileX, int tileY, boolean adjacent)
    {
        // A stored route is kept while the unit stands on a tile marked by type 12 or 13.
        if (pathIndex >= 0 && (Game.occupancy[tileX != -1 && tileY != -1 ? tileY * Game.mapWidth + tileX : 0] == 12
                || Game.occupancy[tileX != -1 && tileY != -1 ? tileY * Game.mapWidth + tileX : 0] == 13))
            return;
        boolean found = findPath(tileX, tileY, targetX, targetY, adjacent);
        // findPath leaves pathIndex on the start tile, and this moves it to the first step.
        pathIndex--;
        if (found)
        {
            pathStep = 1;
            return;
        }
        pathStep = 0;
    }

    /**
     * Direction toward pathTiles[pathIndex] from the given tile. It returns dir when the unit
     * already stands on that tile and -1 when the tile is not a neighbour or the index is out of
     * range.
     */
    final int pathDirectionAt(int curX, int curY)
    {
        if (pathIndex < 0 || pathIndex >= pathTiles.length)
            return -1;
        short tile;
        int stepX = (tile = pathTiles[pathIndex]) % Game.mapWidth;
        int stepY = tile / Game.mapWidth;
        if (curX == stepX && curY == stepY)
            return dir;
        for (int k = 0; k < 16; k += 2)
        {
            int nx = curX + tileDirs[k + 0];
            int ny = curY + tileDirs[k + 1];
            if (nx == stepX && ny == stepY)
                return k >> 1;
        }
        return -1;
    }

    /**
     * Checks each tick whether the unit has passed the centre of the tile it is heading for. Only
     * then does it count the route down, stop at pathStep, or hand over the next direction. It
     * returns true when a new direction is waiting in pendingDir.
     */
    private boolean advancePath()
    {
        if (!isMoving())
            return false;
        if (pathIndex < 0)
        {
            reachedTarget = true;
            blockedFlag = true;
            return false;
        }
        int curX = Game.tileX(this.posX, posY);
        int curY = Game.tileY(this.posX, posY);
        short tile;
        int stepX = (tile = pathTiles[pathIndex]) % Game.mapWidth;
        int stepY = tile / Game.mapWidth;
        int nextX = this.posX + velX;
        int nextY = posY + velY;
        int nextTileX = Game.tileX(nextX, nextY);
        int nextTileY = Game.tileY(nextX, nextY);
        int centerX = Game.pixelX(stepX, stepY);
        int centerY = Game.pixelY(stepX, stepY) + 3072;
        int heading = this.dir;
        boolean arrived = false;
        // Until the next position passes the tile centre along the heading, nothing changes and
        // the unit keeps moving.
        if (curX == stepX && curY == stepY)
        {
            if (heading == 2 && nextX > centerX || heading == 3 && nextX < centerX || heading == 0 && nextY > centerY || heading == 1 && nextY < centerY
                    || heading == 7 && nextX > centerX && nextY > centerY || heading == 4 && nextX < centerX && nextY > centerY || heading == 6 && nextX > centerX && nextY < centerY
                    || heading == 5 && nextX < centerX && nextY < centerY)
                return false;
        }
        else if (heading == 2 && nextX > centerX || heading == 3 && nextX < centerX || heading == 0 && nextY > centerY || heading == 1 && nextY < centerY
                || heading == 7 && nextX > centerX && nextY > centerY || heading == 4 && nextX < centerX && nextY > centerY || heading == 6 && nextX > centerX && nextY < centerY
                || heading == 5 && nextX < centerX && nextY < centerY)
        {
            return false;
        }
        // More route remains before the stop index, so the next tile becomes the target.
        if (pathIndex > pathStep)
        {
            pathIndex--;
        }
        else
        {
            // At the stop index the unit snaps to the centre of the tile it is entering and is
            // marked arrived.
            this.posX = Game.pixelX(nextTileX, nextTileY);
            posY = Game.pixelY(nextTileX, nextTileY) + 3072;
            velX = 0;
            velY = 0;
            targetX = curX;
            targetY = curY;
            blockedFlag = true;
            reachedTarget = true;
            // pathStep 0 means the route ends on the goal itself, so the unit stays where it is.
            if (pathStep == 0)
                return false;
            // When stopping short of the goal, the next direction still points at the goal, so
            // opcode 139, which then passes speed 0, turns the unit to face it.
            arrived = true;
            pathIndex--;
            if (pathIndex == -1)
                return false;
        }
        // A route that goes on in the same direction keeps moving without snapping to the centre.
        int next = pathDirectionAt(curX, curY);
        if (!arrived && next == heading)
            return false;
        // A change of direction snaps the unit to the tile centre and stops it; takeStep then
        // starts the new heading.
        pendingDir = next;
        this.posX = Game.pixelX(nextTileX, nextTileY);
        posY = Game.pixelY(nextTileX, nextTileY) + 3072;
        velX = 0;
        velY = 0;
        if (pendingDir >= 0)
            return true;
        return false;
    }

    /**
     * Stores the cost under [smaller][larger], so (3, 1) and (1, 3) write the same entry.
     */
    static final void setPairCost(int typeA, int typeB, byte cost)
    {
        if (typeA < typeB)
        {
            pairCosts[typeA][typeB] = cost;
            return;
        }
        pairCosts[typeB][typeA] = cost;
    }

    /**
     * Puts the unit on the tile of tileFlags entry slot, with the same +3072 added to y as every cell
     * position in this class.
     */
    final void placeAt(int slot)
    {
        slot <<= 2;
        posX = Game.pixelX(Game.areaTileX(tileFlags[slot + 0], tileFlags[slot + 1]), Game.areaTileY(tileFlags[slot + 0], tileFlags[slot + 1]));
        posY = Game.pixelY(Game.areaTileX(tileFlags[slot + 0], tileFlags[slot + 1]), Game.areaTileY(tileFlags[slot + 0], tileFlags[slot + 1])) + 3072;
    }

    /**
     * True while the unit is hidden by stateFlags bit 1 and its body layer shows nothing.
     */
    private boolean hasFlag1()
    {
        if ((stateFlags & 1) != 0 && sprites[0].anim == -1)
            return true;
        return false;
    }

    /**
     * Frees the unit's tile in the occupancy grid, sets isActive as given, and hides the unit.
     */
    final void kill(boolean active)
    {
        int cellIndex = Game.tileX(posX, posY) != -1 && Game.tileY(posX, posY) != -1 ? Game.tileY(posX, posY) * Game.mapWidth + Game.tileX(posX, posY) : 0;
        Game.occupancy[cellIndex] = -1;
        this.isActive = active;
        markDying();
    }

    /**
     * Hides the unit: stateFlags bit 1 makes drawSprites skip it, and every layer gets sprite flag
     * 0x100.
     */
    final void markDying()
    {
        stateFlags |= 1;
        setSpriteAnim(0, -1);
        for (int i = 0; i < sprites.length; i++)
            if (sprites[i] != null)
                sprites[i].flags |= 0x100;
    }

    /**
     * Undoes markDying: -2 clears bit 1 and -257 clears 0x100, and the unit becomes active again.
     */
    final void clearDying()
    {
        isActive = true;
        stateFlags &= -2;
        for (int i = 0; i < sprites.length; i++)
            if (sprites[i] != null)
                sprites[i].flags &= -257;
    }

    /**
     * Fills this type's registers with Integer.MAX_VALUE, which is larger than any value a script
     * compares them with.
     */
    private void clearCounts()
    {
        for (int i = 0; i < 8; i++)
        {
            registers[unitType][i] = Integer.MAX_VALUE;
        }
    }

    /**
     * Returns statValues entry stat for indices 0..4 and -1 otherwise.
     */
    final int getStat(int stat)
    {
        if (stat >= 0 && stat < 5)
            return statValues[unitType][stat];
        return -1;
    }

    private void setStat(int stat, int val)
    {
        if (stat >= 0 && stat < 5)
            statValues[unitType][stat] = val;
    }

    /**
     * Adds to a value and caps it at 1000; there is no lower limit here.
     */
    final void addStat(int stat, int val)
    {
        if (stat >= 0 && stat < 5)
        {
            statValues[unitType][stat] += val;
            if (statValues[unitType][stat] > 1000)
                statValues[unitType][stat] = 1000;
        }
    }

    /**
     * Lowers each value by the type's decay and floors it at 0. Example: type 0 at 1000 drops to
     * 990, 995, 990, 990 and 995.
     */
    final void decayStats()
    {
        for (int stat = 0; stat < 5; stat++)
        {
            // Value 0 does not decay while stamina is frozen and dialogMode is 0.
            if (stat == 0 && Game.staminaFrozen && Game.dialogMode == 0)
                continue;
            statValues[unitType][stat] -= statDecay[unitType][stat];
            if (statValues[unitType][stat] < 0)
                statValues[unitType][stat] = 0;
        }
    }

    /**
     * Changes stats entry stat (0..3) by val, limits it for units with a team slot, and records
     * any real change for the display fields.
     */
    final void adjustStat(int stat, int val)
    {
        if (stat < 0 || stat >= 4)
            return;
        byte prev = stats[unitType][stat];
        // Units with no team slot keep the raw sum without any limit.
        stats[unitType][stat] += (byte) val;
        int slot = Game.teamSlotOf(unitType);
        if (slot == -1)
            return;
        // The result stays within 15 of the team's base and then within 0..99. Example: base 20
        // with stat 33 + 5 gives 38, limited to 35.
        if (stats[unitType][stat] > baseStats[slot][stat] + 15)
            stats[unitType][stat] = (byte) (baseStats[slot][stat] + 15);
        if (stats[unitType][stat] < baseStats[slot][stat] - 15)
            stats[unitType][stat] = (byte) (baseStats[slot][stat] - 15);
        if (stats[unitType][stat] > 99)
            stats[unitType][stat] = 99;
        if (stats[unitType][stat] < 0)
            stats[unitType][stat] = 0;
        // An unchanged value, including one pushed back to where it was, records nothing.
        if (stats[unitType][stat] > prev || stats[unitType][stat] < prev)
        {
            hpDelta[slot] = 32;
            hpDeltaIdx[slot] = (byte) stat;
            hpDeltaVal[slot] = (byte) (stats[unitType][stat] - prev);
        }
    }

    /**
     * Returns stats entry stat for indices 0..3 and -1 otherwise.
     */
    final int getStatValue(int stat)
    {
        if (stat < 0 || stat >= 4)
            return -1;
        return stats[unitType][stat];
    }

    /**
     * Changes mood kind by delta and clamps it to -64..64.
     */
    private void adjustMood(int kind, int delta)
    {
        if (kind < 0 || kind >= 4)
            return;
        moods[unitType][kind] += delta;
        if (moods[unitType][kind] > 64)
        {
            moods[unitType][kind] = 64;
        }
        else if (moods[unitType][kind] < -64)
        {
            moods[unitType][kind] = -64;
        }
    }

    /**
     * Bands of the mood value: -33 and below give 0, -32..-1 give 1, 0..32 give 2, and 33 and
     * above give 3. Example: -10 gives 1.
     */
    final int moodLevel(int kind)
    {
        if (kind < 0 || kind >= 4)
            return -1;
        byte mood;
        if ((mood = moods[unitType][kind]) <= -33)
            return 0;
        if (mood > -33 && mood < 0)
            return 1;
        if (mood >= 0 && mood < 33)
            return 2;
        return 3;
    }

    /**
     * Answers a pending prompt (cooldown above zero) with an action. Action 0 moves the prompted
     * mood toward the sign of moodBase, and action 1 moves it away, by stats[3] / 3; with stats[3]
     * at 30 the step is 10. Action 1 also costs one decay step of value 0. The prompt is then
     * closed with cooldown -1. With no prompt pending, only action 1 has an effect.
     */
    final boolean applyAction(int action)
    {
        byte base = moodBase[unitType];
        if (cooldowns[unitType] > 0)
        {
            int step = 0;
            if (base >= 0 && action == 0)
                step = 1;
            else if (base >= 0 && action == 1)
            {
                step = -1;
                statValues[unitType][0] -= statDecay[unitType][0];
                if (statValues[unitType][0] < 0)
                    statValues[unitType][0] = 0;
            }
            else if (base < 0 && action == 1)
            {
                step = 1;
                statValues[unitType][0] -= statDecay[unitType][0];
                if (statValues[unitType][0] < 0)
                    statValues[unitType][0] = 0;
            }
            else if (base < 0 && action == 0)
                step = -1;
            // Integer division truncates toward zero: stats[3] of 20 moves the mood by 6 either
            // way.
            moods[unitType][moodKind[unitType]] += step * stats[unitType][3] / 3;
            if (moods[unitType][moodKind[unitType]] > 64)
                moods[unitType][moodKind[unitType]] = 64;
            else if (moods[unitType][moodKind[unitType]] < -64)
                moods[unitType][moodKind[unitType]] = -64;
            // Every answered prompt raises stat 2 by 2.
            adjustStat(2, 2);
            cooldowns[unitType] = -1;
            return true;
        }
        // With no prompt open, action 1 still costs a decay step, lowers stat 3 by 1, and marks
        // the type ready for condition 18.
        if (action == 1)
        {
            statValues[unitType][0] -= statDecay[unitType][0];
            adjustStat(3, -1);
            isReady[unitType] = true;
            return true;
        }
        return false;
    }

    /**
     * Counts a prompt's cooldown down by amount. On passing zero, the prompt closes and the emote layer
     * is cleared. A cooldown of -1 means no prompt is open.
     */
    final void applyDamage(long amount)
    {
        if (cooldowns[unitType] >= 0)
        {
            cooldowns[unitType] -= amount;
            if (cooldowns[unitType] < 0)
            {
                cooldowns[unitType] = -1;
                setSpriteAnim(5, -1);
            }
        }
    }

    /**
     * Places every visible layer on screen from the unit's fixed-point position, the scroll (scx,
     * scy) and the origin (px, py), and draws it here unless stateFlags bit 8 has handed the
     * layers to Game. Type 11 also moves its layers while it carries a unit.
     */
    final void drawSprites(int px, int py, int scx, int scy)
    {
        if ((stateFlags & 1) == 0 && sprites != null)
        {
            for (int i = 0; i < sprites.length; i++)
            {
                Sprite sprite;
                // Layer 2 is skipped while holdFlag is set, and a layer with animation -1 is
                // skipped.
                if ((i != 2 || !holdFlag) && (sprite = sprites[i]) != null && sprite.anim != -1)
                {
                    if (unitType == 11)
                    {
                        if (Game.carriedUnitId >= 0)
                        {
                            Sprite carried;
                            if ((carried = Game.carriedSprite()) == null)
                                continue;
                            // In state 27 type 11 sits on the carried unit with no offset.
                            if (currentState == 27)
                            {
                                posX = Game.units[Game.slotOf(Game.carriedUnitId)].posX;
                                posY = Game.units[Game.slotOf(Game.carriedUnitId)].posY;
                                sprite.offsetX = 0;
                                sprite.offsetY = 0;
                            }
                            else if ((Game.screenState == 0 || Game.screenState == 12) && carried.anim != -1)
                            {
                                // The offset from the pointer is worked out once from the carried
                                // sprite's bounds plus 5 pixels; Integer.MAX_VALUE means not yet
                                // computed.
                                if (params[2] == Integer.MAX_VALUE)
                                {
                                    int[] box;
                                    int halfW = Math.abs((box = carried.bounds(false))[0] >> 8) + 5;
                                    int halfH = Math.abs(box[1] >> 8) + 5;
                                    params[2] = Game.sineTable[64] * halfW;
                                    params[3] = -(Game.sineTable[0] * halfH);
                                }
                                int curX = posX + sprite.offsetX;
                                int curY = posY + sprite.offsetY;
                                int goalX = Game.pointerX() + params[2];
                                int goalY = Game.pointerY() + params[3];
                                // Eases toward the pointer by 77/256 of the gap each frame.
                                // Example: a gap of 1000 moves the offset by 300.
                                sprite.offsetX += (goalX - curX) * 77 >> 8;
                                sprite.offsetY += (goalY - curY) * 77 >> 8;
                            }
                            else
                            {
                                Game.carriedUnitId = -1;
                                sprite.offsetX = 0;
                                sprite.offsetY = 0;
                            }
                        }
                        else if (sprite.offsetX != 0 || sprite.offsetY != 0)
                        {
                            // After a carry the offset shrinks to 179/256 each frame: 1000 becomes
                            // 699.
                            sprite.offsetX = sprite.offsetX * 179 >> 8;
                            sprite.offsetY = sprite.offsetY * 179 >> 8;
                        }
                        else
                        {
                            sprite.offsetX = 0;
                            sprite.offsetY = 0;
                        }
                    }
                    sprite.animation.active = 1;
                    sprite.x = posX - (scx << 8) + (px << 8);
                    if (unitType == 11 && Game.carriedUnitId == -1)
                    {
                        boolean debugFlag = Game.debug;
                    }
                    sprite.y = posY - (scy << 8) + (py << 8);
                    // Layers with sprite flag 0x10 are raised by jumpTime.
                    if ((sprite.flags & 0x10) != 0)
                        sprite.y -= jumpTime;
                    // With stateFlags bit 8 set, the layers are registered with Game by spawn and
                    // are not drawn here.
                    if ((stateFlags & 8) == 0)
                    {
                        sprite.prepare(Game.graphics);
                        sprite.render();
                    }
                }
            }
        }
    }

    /**
     * Only creates the layer array; spawn sets up everything else. A count of zero or less leaves
     * sprites null.
     */
    Unit(int type, int numSprites)
    {
        this.unitType = type;
        if (numSprites > 0)
        {
            sprites = new Sprite[numSprites];
            return;
        }
        sprites = null;
    }

    /**
     * Built-in setup for known types. It sets position, direction and state bits, creates the
     * sprite layers, and sets opHandled when the type matched so spawn skips its own table. Its
     * local results leave through the static init fields.
     */
    private void initUnit(int state, int tileX, int tileY, short[] data)
    {
        opHandled = false;
        int loopVar = -255;
        int slot = -255;
        if (data != null)
            scriptId = data[1];
        this.stateFlags = state;
        // The coordinates are shifted by 8 only, so they come in the units before the fractional
        // bits.
        posX = tileX << 8;
        posY = tileY << 8;
        velX = 0;
        velY = 0;
        accX = 0;
        accY = 0;
        dir = 0;
        pendingDir = -1;
        homeSlot = -1;
        int cellX = Game.tileX(posX, posY);
        int cellY = Game.tileY(posX, posY);
        // Off-map positions fall back to index 0, as elsewhere in this class.
        int cellIndex = cellX != -1 && cellY != -1 ? cellY * Game.mapWidth + cellX : 0;
        switch (unitType)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            // Types 0..2 use sheet 75, 3..5 sheet 76 and 6..8 sheet 77.
            setSprite(0, 75 + unitType / 3);
            setSprite(5, 9);
            setSprite(1, 4);
            setSprite(2, 78);
            setSpriteOffset(0, 10);
            setSpriteOffset(5, 16);
            setSpriteOffset(1, 16);
            setSpriteOffset(2, 11);
            // Layer 2 is shown only for an active player whose unitData entry 2 is not negative,
            // outside mode 3.
            if (Game.isPlayerActive(unitType) && Game.unitData[unitType][2] >= 0 && Game.gameMode != 3)
                setSpriteAnim(2, 0);
            params = new int[2];
            carriedFlags = new int[3];
            Game.unitFlags[unitType] |= 7;
            variant = unitType % 3;
            sprites[0].palette = variant;
            clearCounts();
            dir = 3;
            // 0xc8 sets bits 8, 0x40 and 0x80.
            this.stateFlags |= 0xc8;
            resetState();
            // The search buffers are static, so each player spawn replaces them for all units.
            initPathBuffers();
            opHandled = true;
            break;
        // Type 25 first clears landedFlag and then falls through to type 10's setup with a
        // different sheet.
        case 25:
            landedFlag = false;
        case 10:
        {
            int sheet;
            if (unitType == 25)
                sheet = 24;
            else
                sheet = 12;
            setSprite(0, sheet);
            setSprite(1, sheet);
            setSprite(2, sheet);
            sprites[0].depth = 5;
            sprites[1].depth = 0;
            sprites[2].depth = 5;
            setSpriteFlags(0, 16);
            this.stateFlags |= 0x88;
            currentState = 0;
            opHandled = true;
            break;
        }
        // params[2..3] start at Integer.MAX_VALUE so drawSprites computes the carry offset when it
        // first needs it.
        case 11:
            params = new int[4];
            params[0] = -1;
            params[1] = -1;
            params[2] = Integer.MAX_VALUE;
            params[3] = Integer.MAX_VALUE;
            setSprite(0, 93);
            sprites[0].depth = 30;
            currentState = 2;
            this.stateFlags |= 0x18;
            turnCounter = 0;
            opHandled = true;
            break;
        // Types 12 and 13 hold their tile in the occupancy grid and get a home slot that depends
        // on whether the game mode is 0.
        case 12:
        {
            params = new int[1];
            params[0] = -1;
            slot = 1;
            setSprite(0, 1);
            setSprite(1, 1);
            setSprite(2, 1);
            setSprite(3, 1);
            setSpriteOffset(0, 5);
            setSpriteOffset(1, 5);
            setSpriteOffset(2, 5);
            setSpriteOffset(3, -2);
            setSpriteAnim(0, 0);
            setSpriteAnim(3, 3);
            sprites[0].looping = false;
            this.stateFlags |= 0x80c8;
            if (Game.gameMode == 0)
                homeSlot = 1;
            else
                homeSlot = 2;
            Game.occupancy[cellIndex] = (byte) unitType;
            opHandled = true;
            break;
        }
        case 13:
        {
            params = new int[1];
            params[0] = -1;
            slot = 2;
            setSprite(0, 2);
            setSprite(1, 2);
            setSprite(2, 2);
            setSprite(3, 2);
            setSpriteOffset(0, 5);
            setSpriteOffset(1, 0);
            setSpriteOffset(2, 5);
            setSpriteOffset(3, -2);
            setSpriteAnim(0, 0);
            setSpriteAnim(3, 3);
            sprites[0].looping = false;
            this.stateFlags |= 0x80c8;
            Game.unitFlags[unitType] |= 1;
            if (Game.gameMode == 0)
                homeSlot = 3;
            else
                homeSlot = 4;
            Game.occupancy[cellIndex] = (byte) unitType;
            opHandled = true;
            break;
        }
        case 14:
            setSprite(0, 55);
            setSpriteOffset(0, 7);
            homeSlot = 7;
            this.stateFlags |= 0x88;
            opHandled = true;
            break;
        // Depending on progress bits, the unit turns a block of tiles 2 wide and 3 (bit 0x40) or 2
        // (bit 0x20) tall into type 6, which findPath treats as a wall.
        case 15:
            if ((Game.progressFlags & 0x40) != 0)
            {
                setSprite(0, 34);
                setSprite(1, 34);
            }
            else
            {
                setSprite(0, 23);
                setSprite(1, 23);
            }
            setSpriteOffset(0, 1);
            setSpriteOffset(1, 7);
            if ((Game.progressFlags & 0x40) != 0)
            {
                setSpriteAnim(0, 1);
                setSpriteAnim(1, 2);
                int baseX = Game.tileX(posX, posY);
                int baseY = Game.tileY(posX, posY);
                for (loopVar = baseX; loopVar < baseX + 2; loopVar++)
                {
                    for (int row = baseY; row < baseY + 3; row++)
                        Game.tileTypes[loopVar != -1 && row != -1 ? row * Game.mapWidth + loopVar : 0] = 6;
                }
                // Empty tiles of type 0 in the row above become type 2.
                if (baseY > 0)
                {
                    for (loopVar = baseX; loopVar < baseX + 2; loopVar++)
                    {
                        if (Game.tileTypes[loopVar != -1 && baseY - 1 != -1 ? (baseY - 1) * Game.mapWidth + loopVar : 0] == 0)
                            Game.tileTypes[loopVar != -1 && baseY - 1 != -1 ? (baseY - 1) * Game.mapWidth + loopVar : 0] = 2;
                    }
                }
            }
            else if ((Game.progressFlags & 0x20) != 0)
            {
                setSpriteAnim(0, 1);
                setSpriteAnim(1, 2);
                int baseX = Game.tileX(posX, posY);
                int baseY = Game.tileY(posX, posY);
                for (loopVar = baseX; loopVar < baseX + 2; loopVar++)
                {
                    for (int row = baseY; row < baseY + 2; row++)
                        Game.tileTypes[loopVar != -1 && row != -1 ? row * Game.mapWidth + loopVar : 0] = 6;
                }
                if (baseY > 0)
                {
                    for (loopVar = baseX; loopVar < baseX + 2; loopVar++)
                    {
                        if (Game.tileTypes[loopVar != -1 && baseY - 1 != -1 ? (baseY - 1) * Game.mapWidth + loopVar : 0] == 0)
                            Game.tileTypes[loopVar != -1 && baseY - 1 != -1 ? (baseY - 1) * Game.mapWidth + loopVar : 0] = 2;
                    }
                }
            }
            this.stateFlags |= 0x40c8;
            opHandled = true;
            break;
        case 16:
            setSprite(0, 70);
            setSpriteOffset(0, 2);
            if ((Game.progressFlags & 0x100) != 0)
                setSpriteAnim(0, 1);
            else if ((Game.progressFlags & 0x80) != 0)
                setSpriteAnim(0, 0);
            this.stateFlags |= 0x40c8;
            opHandled = true;
            break;
        case 20:
        {
            setSprite(0, 72);
            setSpriteOffset(0, -1);
            setSpriteAnim(0, 0);
            this.stateFlags |= 0x88;
            opHandled = true;
            break;
        }
        case 26:
            setSprite(0, 7);
            setSpriteOffset(0, 9);
            this.stateFlags |= 0x88;
            opHandled = true;
            break;
        case 31:
            setSprite(0, 11);
            setSpriteOffset(0, 5);
            this.stateFlags |= 0x88;
            opHandled = true;
            break;
        case 57:
        {
            setSprite(0, 52);
            setSpriteOffset(0, 7);
            setSpriteAnim(0, 0);
            this.stateFlags |= 0x88;
            opHandled = true;
            break;
        }
        case 60:
        {
            setSprite(0, 56);
            setSpriteOffset(0, 7);
            setSpriteAnim(0, 0);
            this.stateFlags |= 0x88;
            opHandled = true;
            break;
        }
        case 61:
        {
            setSprite(0, 57);
            setSprite(2, 57);
            setSpriteOffset(0, 7);
            setSpriteOffset(2, 8);
            setSpriteAnim(0, 0);
            this.stateFlags |= 0x88;
            opHandled = true;
            break;
        }
        case 62:
        {
            setSprite(0, 58);
            setSprite(2, 58);
            setSpriteOffset(0, 7);
            setSpriteOffset(2, 8);
            setSpriteAnim(0, 0);
            this.stateFlags |= 0x88;
            opHandled = true;
            break;
        }
        // Units in slots 65..73 keep their spawn codes in sequenceCodes, at two bytes per slot
        // index.
        case 250:
        {
            if (sequenceCodes == null)
                sequenceCodes = new byte[20];
            setSprite(0, 79);
            setSpriteOffset(0, 7);
            setSprite(2, 79);
            setSpriteOffset(2, 8);
            // Index 0..8 of this unit's slot; the unit must already be in Game.units.
            int index = indexOfSlot(this);
            sequenceCodes[(index << 1) + 0] = (byte) data[4];
            sequenceCodes[(index << 1) + 1] = (byte) data[5];
            setSpriteAnim(0, sequenceCodes[(index << 1) + 0]);
            this.stateFlags |= 0x88;
            // Units of group 2 in chapter 3 with the bonus unlocked, and of group 1 when Game
            // reports a bonus, start on base + 2 with a flash.
            if (2 == sequenceCodes[(index << 1) + 1] && Game.chapter() == 3 && Game.bonusUnlocked)
            {
                setSpriteAnim(0, sequenceCodes[(index << 1) + 0] + 2);
                Game.flashTimer = 16;
                Game.flashColor = 20;
            }
            if (1 == sequenceCodes[(index << 1) + 1] && Game.bonusAvailable())
            {
                setSpriteAnim(0, sequenceCodes[(index << 1) + 0] + 2);
                Game.flashTimer = 16;
                Game.flashColor = 20;
            }
            // Group 0 lights up the same way when any of the first 12 item flags is 1.
            if (0 == sequenceCodes[(index << 1) + 1])
            {
                for (loopVar = 0; loopVar < 12; loopVar++)
                {
                    if (Game.itemFlags[loopVar] == 1)
                    {
                        setSpriteAnim(0, sequenceCodes[(index << 1) + 0] + 2);
                        Game.flashTimer = 16;
                        Game.flashColor = 20;
                        Game.bonusShown = true;
                        opHandled = true;
                        break;
                    }
                }
            }
            opHandled = true;
            break;
        }
        default:
            break;
        }
        // Only initTileIndex is read afterward, by spawn.
        initLoopVar = loopVar;
        initSlot = slot;
        initTileX = cellX;
        initTileY = cellY;
        initTileIndex = cellIndex;
    }

    /**
     * Sets up a unit at its start: initUnit first, then this table for other types, then sprite
     * timing, the saved home position and Game registration.
     */
    final void spawn(int state, int tileX, int tileY, short[] data)
    {
        initUnit(state, tileX, tileY, data);
        int startIndex = initTileIndex;
        // Types initUnit left alone get their sprites here; the default takes the sheet from
        // data[4], the animation from data[5] and the depth from data[6].
        if (!opHandled)
        {
            switch (unitType)
            {
            case 21:
            {
                setSprite(0, 72);
                setSpriteOffset(0, -1);
                setSpriteAnim(0, 1);
                stateFlags |= 0x88;
                break;
            }
            case 43:
            {
                setSprite(0, 37);
                setSprite(1, 37);
                setSprite(2, 37);
                setSpriteOffset(0, 5);
                setSpriteOffset(1, 0);
                setSpriteOffset(2, 5);
                sprites[0].looping = false;
                setSpriteAnim(0, 0);
                this.footprintHeight = 2;
                footprintWidth = 2;
                homeSlot = 0;
                stateFlags |= 0x88;
                break;
            }
            case 45:
            {
                setSprite(0, 94);
                setSprite(1, 94);
                setSprite(2, 94);
                setSpriteOffset(0, 7);
                setSpriteOffset(1, 0);
                setSpriteOffset(2, 8);
                setSpriteAnim(0, 2);
                setSpriteAnim(1, 4);
                stateFlags |= 0x88;
                break;
            }
            case 46:
            {
                setSprite(0, 94);
                setSprite(1, 94);
                setSprite(2, 94);
                setSpriteOffset(0, 7);
                setSpriteOffset(1, 3);
                setSpriteOffset(2, 8);
                setSpriteAnim(0, 0);
                setSpriteAnim(1, 16);
                stateFlags |= 0x88;
                break;
            }
            case 47:
            {
                setSprite(0, 94);
                setSprite(1, 94);
                setSprite(2, 94);
                setSpriteOffset(0, 7);
                setSpriteOffset(1, 3);
                setSpriteOffset(2, 8);
                setSpriteAnim(0, 8);
                setSpriteAnim(1, 9);
                stateFlags |= 0x88;
                break;
            }
            case 48:
            {
                setSprite(0, 94);
                setSprite(1, 94);
                setSprite(2, 94);
                setSpriteOffset(0, 7);
                setSpriteOffset(1, 3);
                setSpriteOffset(2, 8);
                setSpriteAnim(0, 11);
                setSpriteAnim(1, 10);
                stateFlags |= 0x88;
                break;
            }
            case 49:
            {
                setSprite(0, 94);
                setSprite(1, 94);
                setSprite(2, 94);
                setSpriteOffset(0, 7);
                setSpriteOffset(1, 3);
                setSpriteOffset(2, 8);
                setSpriteAnim(0, 13);
                setSpriteAnim(1, 15);
                stateFlags |= 0x88;
                break;
            }
            case 50:
            {
                setSprite(0, 94);
                setSprite(1, 94);
                setSprite(2, 94);
                setSpriteOffset(0, 7);
                setSpriteOffset(1, 7);
                setSpriteOffset(2, 8);
                setSpriteAnim(0, 18);
                setSpriteAnim(1, 17);
                stateFlags |= 0x88;
                break;
            }
            case 56:
            {
                setSprite(0, 59);
                setSpriteOffset(0, -1);
                int keys = 0;
                for (int k = 0; k <= 2; k++)
                {
                    if (Game.hasKey(k) || Game.collectedCount > k)
                        keys++;
                }
                setSpriteAnim(0, keys);
                stateFlags |= 0x88;
                break;
            }
            case 58:
            {
                setSprite(0, 53);
                setSpriteOffset(0, 7);
                setSpriteAnim(0, 0);
                stateFlags |= 0x88;
                break;
            }
            case 59:
            {
                setSprite(0, 54);
                setSprite(1, 54);
                setSpriteOffset(0, 5);
                setSpriteOffset(1, 11);
                setSpriteAnim(0, 1);
                setSpriteAnim(1, 0);
                stateFlags |= 8;
                break;
            }
            case 63:
            {
                setSprite(0, 71);
                setSprite(2, 71);
                setSpriteOffset(0, 7);
                setSpriteOffset(2, 8);
                setSpriteAnim(0, 0);
                stateFlags |= 0x88;
                break;
            }
            default:
            {
                setSprite(0, data[4]);
                setSpriteOffset(0, data[6]);
                setSpriteAnim(0, data[5]);
                stateFlags |= 0x88;
                break;
            }
            }
        }
        // All layers start their animation clocks at the current frame time.
        if (sprites != null)
        {
            for (int k = 0; k < sprites.length; k++)
            {
                if (sprites[k] != null)
                    sprites[k].timeBase = Game.frameTime;
            }
        }
        if (homeSlot != -1)
        {
            // A saved home counts only when both coordinates are nonzero.
            if (Game.homePositions[homeSlot][0] != 0 && Game.homePositions[homeSlot][1] != 0)
            {
                posX = Game.homePositions[homeSlot][0];
                posY = Game.homePositions[homeSlot][1];
                if (sprites[0] != null)
                {
                    sprites[0].x = posX;
                    sprites[0].y = posY;
                    // If the saved spot cannot be used, the unit stays at its spawn point and that
                    // point is saved.
                    if (sprites[0].anim != -1 && !Game.canPlaceAt(this, Game.homePositions[homeSlot][0], Game.homePositions[homeSlot][1], 0))
                    {
                        posX = tileX << 8;
                        posY = tileY << 8;
                        Game.homePositions[homeSlot][0] = posX;
                        Game.homePositions[homeSlot][1] = posY;
                    }
                    // Types 12 and 13 move their occupancy mark from the spawn tile to the tile
                    // they now stand on.
                    if (unitType == 12 || unitType == 13)
                    {
                        Game.occupancy[startIndex] = -1;
                        int cellX = Game.tileX(posX, posY);
                        int cellY = Game.tileY(posX, posY);
                        int cellIndex = cellX != -1 && cellY != -1 ? cellY * Game.mapWidth + cellX : 0;
                        Game.occupancy[cellIndex] = (byte) unitType;
                    }
                }
            }
            else
            {
                Game.homePositions[homeSlot][0] = posX;
                Game.homePositions[homeSlot][1] = posY;
            }
            if (sprites[0] != null)
            {
                sprites[0].x = posX;
                sprites[0].y = posY;
            }
        }
        // With bit 8, layers go to Game, and a nonzero value in stateFlags bits 16..19 also places
        // a shadow.
        if ((stateFlags & 8) != 0)
        {
            for (int k = 0; k < sprites.length; k++)
            {
                if (sprites[k] != null)
                    Game.addSprite(sprites[k]);
            }
            // (stateFlags >> 16) & 0xf is the value Game.placeShadow receives.
            if ((stateFlags >> 16 & 0xf) != 0)
                Game.placeShadow(sprites[0], posX, posY, stateFlags >> 16 & 0xf);
        }
    }

    /**
     * Creates the layer from the sheet at the position without its fractional bits, hidden (anim -1)
     * and at depth -2. Non-player units preload the sheet if it is already present.
     */
    final void setSprite(int layer, int sheet)
    {
        if (Game.needsSheet(sheet))
            Game.loadSheet(sheet);
        sprites[layer] = new Sprite(Game.sheet(sheet), posX >> 8, posY >> 8);
        Sprite sprite;
        (sprite = sprites[layer]).anim = -1;
        sprite.depth = -2;
        if (unitType >= 9 && !Game.needsSheet(sheet))
            Game.sheet(sheet).preload(0, 0, -1, -1);
    }

    /**
     * Also drops the static search buffers that every unit shares, so any later route needs
     * initPathBuffers first.
     */
    final void releaseAll()
    {
        releaseSprites();
        pathPrev = null;
        pathNextOpen = null;
        pathNext = null;
        pathCost = null;
        pathHeur = null;
        pathTiles = null;
        params = null;
    }

    /**
     * Layers registered with Game (bit 8) are removed there before the array is dropped.
     */
    private void releaseSprites()
    {
        if (sprites != null)
        {
            for (int i = 0; i < sprites.length; i++)
            {
                if (sprites[i] == null)
                    continue;
                if ((stateFlags & 8) != 0)
                    Game.removeSprite(sprites[i]);
                sprites[i] = null;
            }
            sprites = null;
        }
    }

    /**
     * Restores the starting moods, stats and values of a type from the static tables.
     */
    static void initStatsFor(int type)
    {
        for (int j = 0; j < 4; j++)
            moods[type][j] = initMoods[type][j];
        for (int j = 0; j < 4; j++)
            stats[type][j] = initStats[type][j];
        for (int j = 0; j < 5; j++)
            statValues[type][j] = initStatValues[j];
        Game.statBase = 5000;
    }

    /**
     * Allocates the shared buffers with 1000 entries each and marks the open list and this unit's
     * route as empty.
     */
    private void initPathBuffers()
    {
        pathPrev = new short[1000];
        pathNextOpen = new short[1000];
        pathNext = new short[1000];
        pathCost = new short[1000];
        pathHeur = new short[1000];
        pathHead = -1;
        pathTiles = new short[1000];
        pathIndex = -1;
    }

    /**
     * Best-first search from the start tile to the goal over the eight neighbours. The open list
     * is ordered by cost plus a diagonal estimate. The route is stored goal first in pathTiles
     * with pathIndex on the start tile, and pathIndex is -1 when the list runs dry. It returns the
     * adjacent argument unchanged.
     */
    private boolean findPath(int fromX, int fromY, int toX, int toY, boolean adjacent)
    {
        int heading = this.dir;
        // Clears all 1000 entries, not just those of the current map.
        for (int i = 0; i < 1000; i++)
        {
            pathPrev[i] = -1;
            pathNextOpen[i] = -1;
            pathNext[i] = -1;
            pathCost[i] = 0;
            pathHeur[i] = 0;
            pathTiles[i] = 0;
        }
        this.pathHead = -1;
        // An off-map start (-1) falls back to tile 0.
        int tile = fromX != -1 && fromY != -1 ? fromY * Game.mapWidth + fromX : 0;
        while (tile != -1)
        {
            // The tile is taken off the open list and marked closed with cost and estimate -1.
            pathPush(tile);
            int tileCost = pathCost[tile];
            pathCost[tile] = -1;
            pathHeur[tile] = -1;
            int cx = tile % Game.mapWidth;
            int cy = tile / Game.mapWidth;
            if (cx == toX && cy == toY)
                break;
            for (int d = 0; d < 8; d++)
            {
                int nx = cx + tileDirs[(d << 1) + 0];
                int ny = cy + tileDirs[(d << 1) + 1];
                if (nx >= 0 && nx < Game.mapWidth && ny >= 0 && ny < Game.mapHeight)
                {
                    int next = nx != -1 && ny != -1 ? ny * Game.mapWidth + nx : 0;
                    if (Game.tileTypes != null)
                    {
                        // Types 5 and 10 count as open ground; types 1, 6 and 9, and tiles held by
                        // avoidType, count as walls.
                        byte type = Game.tileTypes[next];
                        if (avoidType != -1 && Game.occupancy[next] == avoidType)
                            type = 1;
                        if (type == 5 || type == 10)
                            type = 0;
                        if (type == 6)
                            type = 1;
                        if (type == 9)
                            type = 1;
                        if (type == 1)
                            continue;
                    }
                    // A neighbour can be entered when it is empty, when it is the goal even if
                    // occupied, or when it is held by this type, and it must not be closed.
                    if ((Game.occupancy[next] == -1 || nx == toX && ny == toY || Game.occupancy[next] == (byte) unitType) && pathCost[next] != -1)
                    {
                        // The step cost depends on the heading of the last move, not on this
                        // neighbour. The heading set after each expansion is 0..3, so only the
                        // first expansion can cost 10, and only when dir is 4..7.
                        int cost = tileCost + (heading <= 3 ? 20 : 10) + 0;
                        int distX = Math.abs(nx - toX);
                        int distY;
                        int heur;
                        // Diagonal estimate: 14 per diagonal step and 10 per straight one.
                        // Example: dx 5 and dy 2 give 2 * 14 + 3 * 10 = 58.
                        if ((distY = Math.abs(ny - toY)) <= distX)
                            heur = 14 * distY + 10 * (distX - distY);
                        else
                            heur = 14 * distX + 10 * (distY - distX);
                        // A tile seen for the first time enters the open list; one already listed
                        // is moved only when this route is cheaper. Its estimate stays as it was.
                        if (pathNextOpen[next] == -1 && pathNext[next] == -1 && this.pathHead != next)
                        {
                            pathPrev[next] = (short) tile;
                            pathCost[next] = (short) cost;
                            pathHeur[next] = (short) heur;
                            pathInsert(next);
                        }
                        else if (pathCost[next] > cost)
                        {
                            pathPrev[next] = (short) tile;
                            pathCost[next] = (short) cost;
                            pathPush(next);
                            pathInsert(next);
                        }
                    }
                }
            }
            // The next tile to expand is the head of the open list. The heading comes from its
            // move from the predecessor: x up gives 3, x down 2, then y up 1, else 0.
            if ((tile = this.pathHead) != -1)
            {
                short prev = pathPrev[tile];
                if (tile % Game.mapWidth != prev % Game.mapWidth)
                {
                    if (tile % Game.mapWidth > prev % Game.mapWidth)
                    {
                        heading = 3;
                        continue;
                    }
                    heading = 2;
                    continue;
                }
                if (tile / Game.mapWidth > prev / Game.mapWidth)
                {
                    heading = 1;
                    continue;
                }
                heading = 0;
            }
        }
        // The goal was not reached before the open list emptied.
        if (tile == -1)
        {
            pathIndex = -1;
            return adjacent;
        }
        // Copies the route from the goal back through the predecessors to the start.
        pathIndex = 0;
        for (; tile != -1; tile = pathPrev[tile])
        {
            pathTiles[pathIndex++] = (short) tile;
        }
        pathIndex--;
        return adjacent;
    }

    /**
     * Inserts a tile into the open list in ascending order of cost plus estimate. A tile goes
     * before the first entry whose total is equal or larger, so on a tie the newest tile comes
     * first.
     */
    private void pathInsert(int tile)
    {
        if (this.pathHead == -1)
        {
            this.pathHead = tile;
            return;
        }
        int newCost = pathCost[tile] + pathHeur[tile];
        for (int cur = this.pathHead; cur != -1; cur = pathNext[cur])
        {
            if (pathCost[cur] + pathHeur[cur] >= newCost)
            {
                // cur was the head, so the new tile becomes the head.
                if (pathNextOpen[cur] == -1)
                {
                    this.pathHead = tile;
                }
                else
                {
                    short before = pathNextOpen[cur];
                    pathNext[before] = (short) tile;
                }
                pathNextOpen[tile] = pathNextOpen[cur];
                pathNext[tile] = (short) cur;
                pathNextOpen[cur] = (short) tile;
                return;
            }
            // Every listed tile is cheaper, so the new tile goes at the end.
            if (pathNext[cur] == -1)
            {
                pathNext[cur] = (short) tile;
                pathNextOpen[tile] = (short) cur;
                return;
            }
        }
    }

    /**
     * Removes a tile from the open list and clears its links. A tile that is not in the list is
     * left as it is.
     */
    private void pathPush(int tile)
    {
        if (pathNext[tile] != -1)
        {
            short after = pathNext[tile];
            pathNextOpen[after] = pathNextOpen[tile];
        }
        // Moving the head forward when the head itself is removed keeps the list start correct.
        if (this.pathHead == tile)
            this.pathHead = pathNext[tile];
        else if (pathNextOpen[tile] != -1)
        {
            short before = pathNextOpen[tile];
            pathNext[before] = pathNext[tile];
        }
        pathNextOpen[tile] = -1;
        pathNext[tile] = -1;
    }

    /**
     * Per-tick motion for every type. It runs the type's own logic, applies velocity and
     * acceleration, keeps the walking depth and the drag, runs the ball-like motion of types 10
     * and 25 in state 3, re-sorts the layers, and stops a one-step move at its goal.
     */
    final void updateMovement()
    {
        // Unit 57 sits at depth 7 while its body shows animation 0 and at depth 5 otherwise.
        if (unitType == 57)
        {
            if (cooldownOf(0) == 0)
                setSpriteOffset(0, 7);
            else
                setSpriteOffset(0, 5);
        }
        if (unitType >= 0 && unitType <= 8)
        {
            // A frozen, paused or hidden player only has its layers re-sorted.
            if (Game.isFrozen(unitType) || Game.paused || hasFlag1())
            {
                syncSprites();
                return;
            }
            updateWander();
        }
        else
        {
            int anim = -1;
            if (unitType != 75 && sprites != null && sprites[0] != null)
                anim = sprites[0].anim;
            switch (unitType)
            {
            case 10:
            case 25:
                updateAttackPhase();
                break;
            case 11:
                updateGuardPhase();
                break;
            case 12:
            case 13:
                updateBuildPhase();
                break;
            case 26:
                if (anim == 0 && sprites[0].finished)
                {
                    sprites[0].looping = true;
                    setSpriteAnim(0, 1);
                }
                break;
            case 31:
                if (anim == 0)
                {
                    if (isSpriteDone(0))
                        setSpriteAnim(0, 1);
                    break;
                }
                if (anim == 2 && isSpriteDone(0))
                {
                    Game.closeDialog();
                    Game.postEvent(33, 0);
                    setSpriteAnim(0, -1);
                }
                break;
            case 63:
                if ((Game.progressFlags & 0x200) != 0)
                {
                    stateFlags &= ~1;
                    break;
                }
                stateFlags |= 1;
                break;
            case 75:
                updateState();
                break;
            default:
                break;
            }
        }
        // Hidden units do not move; their layers are only re-sorted.
        if ((stateFlags & 1) != 0)
        {
            syncSprites();
            return;
        }
        // Velocity never crosses zero through acceleration. Example: velX 100 with accX -150
        // becomes 0, and accX is reset too.
        if (unitType != 10 && unitType != 25)
        {
            if (velX > 0 && velX + accX <= 0 || velX < 0 && velX + accX >= 0)
            {
                velX = 0;
                accX = 0;
            }
            else
            {
                velX += accX;
            }
            if (velY > 0 && velY + accY <= 0 || velY < 0 && velY + accY >= 0)
            {
                velY = 0;
                accY = 0;
            }
            else
            {
                velY += accY;
            }
            posX += velX;
            posY += velY;
        }
        // A walking player's layer 0 switches between depth 10 and 6 as it enters or leaves type 2
        // tiles. This happens only on its route, without skipFlag, and not while it is the unit
        // held in screen state 14.
        if (unitType < 9)
        {
            int cx = Game.tileX(posX, posY);
            int cy = Game.tileY(posX, posY);
            int cellIndex = cx != -1 && cy != -1 ? cy * Game.mapWidth + cx : 0;
            int onPath = 1;
            // The route check accepts the tile ahead or the one just left.
            if (pathIndex > -1 && pathTiles[pathIndex] != cellIndex && pathTiles[pathIndex + 1] != cellIndex)
                onPath = 0;
            if (onPath != 0 && !skipFlag && (Game.screenState != 14 || Game.controlledUnit == null || unitType != Game.controlledUnit.unitType))
            {
                if (sprites[0].depth == 10 && Game.tileTypes[cellIndex] == 2)
                    sprites[0].depth = 6;
                else if (sprites[0].depth == 6 && Game.tileTypes[cellIndex] != 2)
                    sprites[0].depth = 10;
            }
        }
        // Type 11 pulls the dragged unit along with it, except in state 17 or when the screen
        // state is 3.
        if (unitType == 11)
        {
            if (Game.draggedUnit != null && Game.screenState == 3)
                return;
            if (currentState != 17 && Game.draggedUnit != null)
            {
                Game.draggedUnit.posX = posX;
                Game.draggedUnit.posY = posY;
            }
        }
        else if ((unitType == 10 || unitType == 25) && currentState == 3)
        {
            int savedVelX = this.velX;
            int savedVelY = this.velY;
            int groundType = Game.tileTypeAtPixel(posX, posY);
            int gravity;
            int bounce;
            int friction;
            if (unitType == 10)
            {
                gravity = -64;
                bounce = -97;
                friction = 230;
            }
            else
            {
                gravity = -85;
                bounce = -51;
                friction = 179;
            }
            // In the air, frameCounter is the vertical speed added to jumpTime and reduced by
            // gravity each tick.
            if (jumpTime > 0)
            {
                jumpTime += frameCounter;
                frameCounter += gravity;
                if (jumpTime <= 0)
                {
                    landedFlag = true;
                    jumpTime = 0;
                    // On landing the speed reverses and shrinks. Example for type 10: -600 becomes
                    // 227 and bounces again, while -300 becomes 113, below 128, so it stops. Type
                    // 6 ground always bounces with 512.
                    frameCounter = frameCounter * bounce >> 8;
                    if (groundType == 6)
                        frameCounter = 512;
                    else if (frameCounter < 128)
                        frameCounter = 0;
                    jumpTime += frameCounter;
                    this.velX = this.velX * friction >> 8;
                    this.velY = this.velY * friction >> 8;
                }
                else
                {
                    // Air drag of 243/256 per tick: 1000 becomes 949.
                    this.velX = this.velX * 243 >> 8;
                    this.velY = this.velY * 243 >> 8;
                }
            }
            else
            {
                // Ground friction applies except on tiles held by units 12 and 13. Example for
                // type 10: 1000 becomes 898.
                int cellIndex = Game.tileX(posX, posY) != -1 && Game.tileY(posX, posY) != -1 ? Game.tileY(posX, posY) * Game.mapWidth + Game.tileX(posX, posY) : 0;
                if (Game.occupancy[cellIndex] != 12 && Game.occupancy[cellIndex] != 13)
                {
                    this.velX = this.velX * friction >> 8;
                    this.velY = this.velY * friction >> 8;
                }
            }
            // Speeds below 64 on both axes stop the unit.
            if ((this.velX < 0 ? -this.velX : this.velX) < 64 && (this.velY < 0 ? -this.velY : this.velY) < 64)
            {
                this.velX = 0;
                this.velY = 0;
            }
            posX += this.velX;
            posY += this.velY;
            int newGround = Game.tileTypeAtPixel(posX, posY);
            // At rest, on the ground, or low over a type 2 tile, layers 0 and 1 use depths 5 and
            // 0; otherwise they use 16 and 14.
            if (this.velX == 0 && this.velY == 0 && frameCounter == 0 || jumpTime == 0 || jumpTime < 5120 && newGround == 2)
            {
                sprites[0].depth = 5;
                sprites[1].depth = 0;
            }
            else
            {
                sprites[0].depth = 16;
                sprites[1].depth = 14;
            }
            // Collisions: (1 << t) & 0x44 selects tile types 2 and 6, and & 0x202 selects types 1
            // and 9.
            if (newGround != 0)
            {
                if ((1 << newGround & 0x44) != 0)
                {
                    // Slowly moving into type 6 restores the speed from before this tick, so
                    // friction does not stop the unit there.
                    if ((this.velX < 500 && this.velX > -500 && this.velY < 500 && this.velY > -500) && newGround == 6)
                    {
                        this.velX = savedVelX;
                        this.velY = savedVelY;
                    }
                    // Entering type 6 low or after landing, from a tile that is not type 2 or 6 or
                    // from type 2, steps back and reverses.
                    if ((jumpTime < 5120 || landedFlag) && ((1 << groundType & 0x44) == 0 && newGround == 6 || groundType == 2 && newGround == 6))
                    {
                        posX -= this.velX;
                        posY -= this.velY;
                        if (!isMoving())
                        {
                            this.velX = savedVelX;
                            this.velY = savedVelY;
                        }
                        this.velX = -this.velX;
                        this.velY = -this.velY;
                    }
                }
                else if ((1 << newGround & 0x202) != 0)
                {
                    // Types 1 and 9 always push the unit back and reverse it; type 25 moving
                    // faster than 250 on an axis loses half its speed first.
                    posX -= this.velX;
                    posY -= this.velY;
                    if (!isMoving())
                    {
                        this.velX = savedVelX;
                        this.velY = savedVelY;
                    }
                    if (unitType == 25 && (this.velX > 250 || this.velX < -250 || this.velY > 250 || this.velY < -250))
                    {
                        this.velX >>= 1;
                        this.velY >>= 1;
                    }
                    this.velX = -this.velX;
                    this.velY = -this.velY;
                }
            }
        }
        syncSprites();
        if ((stateFlags & 0x10) != 0)
        {
            int goalX = params[0];
            int goalY = params[1];
            int d;
            // Stops a one-step move once the position has reached or passed the goal in params
            // along dir. For diagonals passing on either axis is enough. Example: dir 3 with a
            // goal x of 5000 stops at any x of 5000 or more.
            if (isMoving() && goalX != -1 && goalY != -1 && ((d = this.dir) != 2 || posX <= goalX) && (d != 3 || posX >= goalX)
                    && (d != 0 || posY <= goalY) && (d != 1 || posY >= goalY) && (d != 4 || posX >= goalX || posY <= goalY)
                    && (d != 5 || posX >= goalX || posY >= goalY) && (d != 6 || posX <= goalX || posY >= goalY) && (d != 7 || posX <= goalX || posY <= goalY))
            {
                this.velX = 0;
                this.velY = 0;
                params[0] = -1;
                params[1] = -1;
            }
        }
    }

    /**
     * Re-sorts each registered layer by the unit's y. Layer 0 at depth 10 or 6 is passed to
     * Game.depthSort with atWalkDepth set.
     */
    private void syncSprites()
    {
        if ((stateFlags & 8) != 0)
        {
            for (int i = 0; i < sprites.length; i++)
            {
                if (sprites[i] != null)
                {
                    boolean atWalkDepth = i == 0 && (sprites[i].depth == 10 || sprites[i].depth == 6);
                    Game.depthSort(posY, sprites[i], atWalkDepth);
                }
            }
        }
    }

    /**
     * Motion phases of types 10 and 25; type 25 runs only with progress bit 4. 0 comes to rest, 2
     * launches, and 3 flies until motion and bouncing stop. The position is also saved to the home
     * slot unless the unit is being dragged.
     */
    private void updateAttackPhase()
    {
        if (unitType != 25 || (Game.progressFlags & 4) != 0)
        {
            phase:
            {
                switch (currentState)
                {
                // Phase 0 is entered once and moves straight to 1, where nothing happens until
                // something sets 2.
                case 0:
                    velX = 0;
                    velY = 0;
                    frameCounter = 0;
                    currentState = 1;
                    break phase;
                case 2:
                {
                    landedFlag = false;
                    stateFlags &= ~1;
                    currentState = 3;
                    // With no preset power, type 10 takes power 100 and an angle from unit 11's
                    // place against a 5000 box around itself: above gives 64, below 192, left 128,
                    // right 0, and the corners 32, 96, 160 and 224. Inside the box the angle stays
                    // 64.
                    if (unitType == 10 && Game.kickPower < 0)
                    {
                        Game.kickPower = 100;
                        int kickerX = Game.units[Game.slotOf(11)].posX;
                        int kickerY = Game.units[Game.slotOf(11)].posY;
                        int right = this.posX + 5000;
                        int left = this.posX - 5000;
                        int top = this.posY - 5000;
                        int bottom = this.posY + 5000;
                        Game.kickAngle = 64;
                        if (kickerX > left && kickerX < right && kickerY < top)
                        {
                            dir = 0;
                            Game.kickAngle = 64;
                        }
                        else if (kickerX > left && kickerX < right && kickerY > bottom)
                        {
                            dir = 1;
                            Game.kickAngle = 192;
                        }
                        else if (kickerY > top && kickerY < bottom && kickerX < left)
                        {
                            dir = 2;
                            Game.kickAngle = 128;
                        }
                        else if (kickerY > top && kickerY < bottom && kickerX > right)
                        {
                            dir = 3;
                            Game.kickAngle = 0;
                        }
                        else if (kickerX > right && kickerY < top)
                        {
                            dir = 4;
                            Game.kickAngle = 32;
                        }
                        else if (kickerX < right && kickerY < top)
                        {
                            dir = 7;
                            Game.kickAngle = 96;
                        }
                        else if (kickerX < right && kickerY > bottom)
                        {
                            dir = 6;
                            Game.kickAngle = 160;
                        }
                        else if (kickerX > right && kickerY > bottom)
                        {
                            dir = 5;
                            Game.kickAngle = 224;
                        }
                    }
                    // Speed grows with power: 100 gives 2560, and 50 gives 1920.
                    int speed;
                    if (unitType == 10)
                        speed = 1280 + 1280 * Game.kickPower / 100;
                    else
                        speed = 1280 + 1280 * Game.kickPower2 / 100;
                    // Velocity comes from Game.sineTable at kickAngle for x and 64 - kickAngle for
                    // y, with both indices masked to 0..255.
                    velX = Game.sineTable[Game.kickAngle & 0xff] * speed >> 8;
                    velY = -(Game.sineTable[64 - Game.kickAngle & 0xff] * speed >> 8);
                    // Only type 25 leaves the ground; type 10 gets no vertical speed.
                    if (unitType == 10)
                        frameCounter = 0;
                    else
                        frameCounter = Game.sineTable[50] * speed >> 8;
                    accX = 0;
                    accY = 0;
                    if (unitType == 10)
                    {
                        Game.kickPower = -1;
                        break;
                    }
                    Game.kickPower2 = -1;
                    break;
                }
                case 3:
                    break;
                default:
                    break phase;
                }
                // Type 25's body animation follows its height: 2 below 6144, then 3, 4, and 5 from
                // 8192.
                if (unitType == 25)
                {
                    if (jumpTime >= 8192)
                        setSpriteAnim(0, 5);
                    else if (jumpTime >= 7168)
                        setSpriteAnim(0, 4);
                    else if (jumpTime >= 6144)
                        setSpriteAnim(0, 3);
                    else
                        setSpriteAnim(0, 2);
                }
                // With no movement and no bounce left, the unit goes back to phase 0.
                if (!isMoving() && frameCounter == 0)
                {
                    if (unitType == 25)
                        setSpriteAnim(0, 0);
                    currentState = 0;
                }
            }
            if (homeSlot != -1 && (Game.screenState != 15 || Game.draggedUnit != this))
            {
                Game.homePositions[homeSlot][0] = this.posX;
                Game.homePositions[homeSlot][1] = this.posY;
            }
        }
    }

    /**
     * Moves the unit to the centre of its tile, with the usual +3072 on y.
     */
    public final void snapToGrid()
    {
        posX = Game.pixelX(Game.tileX(posX, posY), Game.tileY(posX, posY));
        posY = Game.pixelY(Game.tileX(posX, posY), Game.tileY(posX, posY)) + 3072;
    }

    /**
     * Per-tick walking bookkeeping for players. It keeps the occupancy grid up to date, handles
     * units blocking the route, spawns footprint effects in mode 0, and keeps the emote layer and
     * layer 1 on the body.
     */
    private void updateWander()
    {
        avoidType = -1;
        // When riding on the partner, the unit takes the partner's next position and moves its
        // occupancy mark with it.
        if (interactFlag && partner != null)
        {
            int partnerCell = Game.tileX(partner.posX, partner.posY) != -1 && Game.tileY(partner.posX, partner.posY) != -1
                    ? Game.tileY(partner.posX, partner.posY) * Game.mapWidth + Game.tileX(partner.posX, partner.posY) : 0;
            posX = partner.posX + partner.velX;
            posY = partner.posY + partner.velY;
            int newCell;
            // The old tile is freed only if this unit held it, and the new one is claimed only if
            // it is free.
            if ((newCell = Game.tileX(posX, posY) != -1 && Game.tileY(posX, posY) != -1 ? Game.tileY(posX, posY) * Game.mapWidth + Game.tileX(posX, posY) : 0) != partnerCell
                    && Game.occupancy[partnerCell] == (byte) unitType)
                Game.occupancy[partnerCell] = -1;
            if (Game.occupancy[newCell] == -1)
                Game.occupancy[newCell] = (byte) unitType;
        }
        else
        {
            // The blocking test runs only while moving, since only then is there a next tile.
            if (isMoving())
            {
                int cell = Game.tileX(posX, posY) != -1 && Game.tileY(posX, posY) != -1 ? Game.tileY(posX, posY) * Game.mapWidth + Game.tileX(posX, posY) : 0;
                int nextCell = Game.tileX(posX + velX, posY + velY) != -1 && Game.tileY(posX + velX, posY + velY) != -1
                        ? Game.tileY(posX + velX, posY + velY) * Game.mapWidth + Game.tileX(posX + velX, posY + velY) : 0;
                int onPath = 1;
                // The next tile counts as on the route when it is the target tile or the tile just
                // left.
                if (pathTiles[pathIndex] != nextCell && pathTiles[pathIndex + 1] != nextCell)
                    onPath = 0;
                if (nextCell >= 0 && nextCell < Game.occupancy.length)
                {
                    byte occupant = Game.occupancy[nextCell];
                    // A visible unit on the next tile blocks the walk when it is not lifted (depth
                    // 16) and does not itself avoid this type.
                    if (cell != nextCell && onPath != 0 && occupant != -1 && occupant != unitType && sprites[0].depth != 16 && Game.units[Game.slotOf(occupant)] != null
                            && (Game.units[Game.slotOf(occupant)].stateFlags & 1) == 0 && Game.units[Game.slotOf(occupant)].sprites[0].anim != -1
                            && Game.units[Game.slotOf(occupant)].avoidType != unitType)
                    {
                        int nextX = Game.tileX(posX + velX, posY + velY);
                        int nextY = Game.tileY(posX + velX, posY + velY);
                        // The blocked tile is the stop tile, so the walk ends here facing it
                        // (animation 8 + dir).
                        if (nextX == pathTiles[pathStep] % Game.mapWidth && nextY == pathTiles[pathStep] / Game.mapWidth)
                        {
                            blockedFlag = true;
                            reachedTarget = true;
                            velX = 0;
                            velY = 0;
                            setSpriteAnim(0, 8 + dir);
                        }
                        else if (pathIndex - pathStep == 1 && Game.occupancy[pathTiles[pathStep]] != -1)
                        {
                            // One tile before an occupied stop tile also ends the walk.
                            blockedFlag = true;
                            reachedTarget = true;
                            velX = 0;
                            velY = 0;
                            setSpriteAnim(0, 8 + dir);
                        }
                        else
                        {
                            // Otherwise the route is planned again to the stop tile with the
                            // blocking type treated as a wall.
                            int curX = Game.tileX(posX, posY);
                            int curY = Game.tileY(posX, posY);
                            velX = 0;
                            velY = 0;
                            setSpriteAnim(0, 8 + dir);
                            targetX = pathTiles[pathStep] % Game.mapWidth;
                            targetY = pathTiles[pathStep] / Game.mapWidth;
                            avoidType = occupant;
                            tryPathStep(curX, curY, false);
                            if (pathIndex < 0)
                            {
                                reachedTarget = true;
                                blockedFlag = true;
                                velX = 0;
                                velY = 0;
                                setSpriteAnim(0, 8 + dir);
                            }
                            else
                            {
                                pendingDir = pathDirectionAt(curX, curY);
                            }
                        }
                    }
                    else
                    {
                        // Normal move: the old tile is released if this unit held it, and the next
                        // one is claimed if it is free.
                        if (cell != nextCell && Game.occupancy[cell] == unitType)
                            Game.occupancy[cell] = -1;
                        if (Game.occupancy[nextCell] == -1)
                            Game.occupancy[nextCell] = (byte) unitType;
                    }
                    // In mode 0, while unitData entry 3 is above 0, one effect 96 is spawned per
                    // tile close to its centre (within 12 px on x and 6 on y), and the count drops
                    // by 1.
                    if (Game.unitData[unitType][3] > 0 && Game.gameMode == 0 && !Game.hasEffectAt(nextCell, 96))
                    {
                        int cellX = nextCell % Game.mapWidth;
                        int cellY = nextCell / Game.mapWidth;
                        int distX = Math.abs(Game.pixelX(cellX, cellY) - (posX + velX) >> 8);
                        int distY = Math.abs(Game.pixelY(cellX, cellY) + 3072 - (posY + velY) >> 8);
                        if (distX < 12 && distY < 6)
                        {
                            // Frame base 12, 16 for count 2, or 20 for count 1, plus 1 for dir 1,
                            // 2 for dirs 2, 6 and 7, or 3 for dirs 3, 4 and 5. Example: count 2
                            // with dir 5 gives 19.
                            int frame = 12;
                            if (Game.unitData[unitType][3] == 2)
                                frame = 16;
                            if (Game.unitData[unitType][3] == 1)
                                frame = 20;
                            if (dir == 1)
                                frame++;
                            if (dir == 2 || dir == 7 || dir == 6)
                                frame += 2;
                            if (dir == 3 || dir == 4 || dir == 5)
                                frame += 3;
                            Game.spawnEffect(96, frame, Game.pixelX(cellX, cellY), Game.pixelY(cellX, cellY) + 3072, -3, 32);
                            Game.unitData[unitType][3]--;
                        }
                    }
                    // The same for unitData entry 2 with effect 94 and bases 0, 4 and 8.
                    if (Game.unitData[unitType][2] > 0 && Game.gameMode == 0 && !Game.hasEffectAt(nextCell, 94))
                    {
                        int cellX = nextCell % Game.mapWidth;
                        int cellY = nextCell / Game.mapWidth;
                        int distX = Math.abs(Game.pixelX(cellX, cellY) - (posX + velX) >> 8);
                        int distY = Math.abs(Game.pixelY(cellX, cellY) + 3072 - (posY + velY) >> 8);
                        if (distX < 12 && distY < 6)
                        {
                            int frame = 0;
                            if (Game.unitData[unitType][2] == 2)
                                frame = 4;
                            if (Game.unitData[unitType][2] == 1)
                                frame = 8;
                            if (dir == 1)
                                frame++;
                            if (dir == 2 || dir == 7 || dir == 6)
                                frame += 2;
                            if (dir == 3 || dir == 4 || dir == 5)
                                frame += 3;
                            Game.spawnEffect(94, frame, Game.pixelX(cellX, cellY), Game.pixelY(cellX, cellY) + 3072, -3, 32);
                            Game.unitData[unitType][2]--;
                        }
                    }
                }
            }
            else
            {
                int cell = Game.tileX(posX, posY) != -1 && Game.tileY(posX, posY) != -1 ? Game.tileY(posX, posY) * Game.mapWidth + Game.tileX(posX, posY) : 0;
                if (Game.occupancy[cell] == -1)
                    Game.occupancy[cell] = (byte) unitType;
            }
            if (partnerFollow && partner != null)
            {
                partner.posX = posX;
                partner.posY = posY;
            }
        }
        // The emote layer follows the body's frame height and anchor each tick.
        if (sprites[5].anim != -1 && sprites[0].anim != -1)
        {
            int[] rect = sprites[0].frameRect(false);
            sprites[5].offsetX = 0;
            sprites[5].offsetY = rect[1] - rect[3];
            sprites[5].offsetX += sprites[0].anchorOffset(false) << 8;
            sprites[5].offsetY += sprites[0].anchorOffset(true) << 8;
        }
        // Layer 1 follows the body only for animation 16 and is hidden otherwise.
        if (sprites[1].anim != -1)
        {
            if (sprites[0].anim == 16)
            {
                int[] rect = sprites[0].frameRect(false);
                sprites[1].offsetX = 0;
                sprites[1].offsetY = rect[1] - rect[3];
                return;
            }
            setSpriteAnim(1, -1);
        }
    }

    /**
     * Checks whether the neighbour in direction wanted can be entered. With wholeTile true the step is one
     * whole tile; with wholeTile false it is the fixed-point step from pixelDirs. Negative tile types and
     * type 9 are refused, and so is type 6 while screenState is 6.
     */
    private boolean probeDir(int wanted, boolean wholeTile)
    {
        int tx, ty;
        if (wholeTile)
        {
            tx = Game.tileX(posX, posY) + tileDirs[(wanted << 1) + 0];
            ty = Game.tileY(posX, posY) + tileDirs[(wanted << 1) + 1];
        }
        else
        {
            int px = posX + pixelDirs[(wanted << 1) + 0];
            int py = posY + pixelDirs[(wanted << 1) + 1];
            tx = Game.tileX(px, py);
            ty = Game.tileY(px, py);
        }
        int type;
        if ((type = Game.tileTypeAt(tx, ty)) < 0 || type == 9 || Game.screenState == 6 && type == 6)
            return false;
        return true;
    }

    /**
     * When the wanted direction is refused, one of two neighbouring directions is tried in a fixed
     * order: 0 tries 4 then 7, 1 tries 5 then 6, 2 tries 7 then 6, and 3 tries 4 then 5. If none
     * is open the wanted direction is returned and callers test the goal themselves.
     */
    private int pickDirection(int wanted, boolean wholeTile)
    {
        if (!probeDir(wanted, wholeTile))
        {
            if (wanted == 0)
            {
                if (probeDir(4, wholeTile))
                    return 4;
                else if (probeDir(7, wholeTile))
                    return 7;
            }
            if (wanted == 1)
            {
                if (probeDir(5, wholeTile))
                    return 5;
                else if (probeDir(6, wholeTile))
                    return 6;
            }
            if (wanted == 2)
            {
                if (probeDir(7, wholeTile))
                    return 7;
                else if (probeDir(6, wholeTile))
                    return 6;
            }
            if (wanted == 3)
            {
                if (probeDir(4, wholeTile))
                    return 4;
                else if (probeDir(5, wholeTile))
                    return 5;
            }
        }
        return wanted;
    }

    /**
     * Starts a one-tile move toward direction wanted. The goal is stored in params[0..1], and the
     * velocity is half the gap, so the move takes about two ticks. When stateFlags has 0x10,
     * updateMovement stops the unit once it passes the goal. Positive halves get 1 added because
     * >> 1 rounds down.
     */
    final boolean goToUnitSlot(int wanted, boolean checkBlocked)
    {
        if (isMoving())
            return true;
        if (wanted == -1)
            return true;
        // The goal is the centre of the neighbouring tile in the chosen direction.
        int d = pickDirection(wanted, true);
        int cx = Game.tileX(posX, posY);
        int cy = Game.tileY(posX, posY);
        int nx = cx + tileDirs[(d << 1) + 0];
        int ny = cy + tileDirs[(d << 1) + 1];
        int moveX = Game.pixelX(nx, ny) - posX;
        int moveY = Game.pixelY(nx, ny) + 3072 - posY;
        int goalX = posX + moveX;
        int goalY = posY + moveY;
        int type;
        // Negative types and type 9 are refused, and with checkBlocked type 1 as well.
        if ((type = Game.tileTypeAt(Game.tileX(goalX, goalY), Game.tileY(goalX, goalY))) >= 0 && type != 9 && (!checkBlocked || type != 1 && type != 9))
        {
            // Goals outside 0..maxPixelX and 0..maxPixelY are refused.
            if (goalX >= 0 && goalY >= 0 && goalX <= Game.maxPixelX && goalY <= Game.maxPixelY)
            {
                params[0] = goalX;
                params[1] = goalY;
                this.dir = d;
                velX = moveX >> 1;
                velY = moveY >> 1;
                // Example: moveX 2304 gives 1153 and moveX -2304 gives -1152.
                if (velX > 0)
                    velX++;
                if (velY > 0)
                    velY++;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Starts a move of one full pixelDirs step. When the unit stands on type 1 or 9 and steps onto
     * another such tile, the checkBlocked test is dropped, so a move between them is allowed.
     */
    final boolean tryMoveStep(int wanted, boolean checkBlocked)
    {
        if (isMoving())
            return true;
        if (wanted == -1)
            return true;
        int d = pickDirection(wanted, false);
        short stepX = pixelDirs[(d << 1) + 0];
        short stepY = pixelDirs[(d << 1) + 1];
        int goalX = this.posX + stepX;
        int goalY = posY + stepY;
        int goalType = Game.tileTypeAt(Game.tileX(goalX, goalY), Game.tileY(goalX, goalY));
        int hereType;
        // hereType is also compared with goalType below, so moves that stay on type 9 are allowed.
        if (((hereType = Game.tileTypeAt(Game.tileX(this.posX, posY), Game.tileY(this.posX, posY))) == 1 || hereType == 9) && (goalType == 1 || goalType == 9))
            checkBlocked = false;
        if (goalType >= 0 && (goalType == hereType || goalType != 9) && (!checkBlocked || goalType != 1 && goalType != 9))
        {
            // In screen state 6, a checked step from type 0 onto type 6 is refused.
            if (checkBlocked && Game.screenState == 6 && goalType == 6 && hereType == 0)
                return false;
            // The edge is checked only in the direction of travel: x beyond maxPixelX is refused
            // only for directions 3, 4 and 5, and y beyond maxPixelY only for 1, 5 and 6.
            if (goalX >= 0 && goalY >= 0 && (goalX <= Game.maxPixelX || d != 3) && (goalX <= Game.maxPixelX || d != 4) && (goalX <= Game.maxPixelX || d != 5)
                    && (goalY <= Game.maxPixelY || d != 1) && (goalY <= Game.maxPixelY || d != 5) && (goalY <= Game.maxPixelY || d != 6))
            {
                params[0] = goalX;
                params[1] = goalY;
                this.dir = d;
                velX = stepX;
                velY = stepY;
                if (velX > 0)
                    velX++;
                if (velY > 0)
                    velY++;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Phases of types 12 and 13. 0 and 1 watch the marker and the finishing animations, 10 and 11
     * set the unit down, 12 and 13 lift it, and 2 ends the lift. Several cases fall through on
     * purpose so a started phase continues in the same tick.
     */
    private void updateBuildPhase()
    {
        int anim = sprites[0].anim;
        switch (currentState)
        {
        // Layer 3 keeps showing the attach markers while at rest.
        case 0:
        case 1:
            if (sprites[3].anim == -1)
                setSpriteAnim(3, 3);
            // When type 12 finishes animation 12 or 13 it goes to animation 1, posts event 16,
            // sets objective bit 1 and resets unit 11 to phase 0. Type 13 does the same for
            // animations 12 to 14 with bit 2 and no event.
            if (unitType == 12 && (sprites[0].anim == 12 || sprites[0].anim == 13) && isSpriteDone(0))
            {
                sprites[0].depth = 5;
                if (sprites[0].anim == 12 || sprites[0].anim == 13)
                    setSpriteAnim(0, 1);
                Game.postEvent(16, -1);
                Game.objectiveFlags |= 1;
                Game.units[Game.slotOf(11)].currentState = 0;
            }
            if (unitType == 13 && (sprites[0].anim == 12 || sprites[0].anim == 13 || sprites[0].anim == 14) && isSpriteDone(0))
            {
                sprites[0].depth = 5;
                setSpriteAnim(0, 1);
                Game.objectiveFlags |= 2;
                Game.units[Game.slotOf(11)].currentState = 0;
                return;
            }
            return;
        case 2:
            break;
        case 3:
            return;
        // The setting-down animation is 7 after animations 10 and 11, and 6 otherwise.
        case 10:
        {
            if (anim != 10 && anim != 11)
                setSpriteAnim(0, 6);
            else
                setSpriteAnim(0, 7);
            setSpriteAnim(3, 3);
            currentState = 11;
        }
        // When it finishes, the unit rests with animation 0 or 1, gets its shadow and ground
        // depths, and posts event 21 with its type.
        case 11:
            if (sprites[0].finished)
            {
                if (anim == 7)
                    setSpriteAnim(0, 0);
                else
                    setSpriteAnim(0, 1);
                Game.placeShadow(sprites[0], posX, posY, stateFlags >> 16 & 0xf);
                sprites[0].depth = 5;
                sprites[1].depth = 0;
                currentState = 0;
                Game.postEvent(21, unitType);
                return;
            }
            return;
        // Lifting uses animation 11 from animation 0, else 9, raises the depths and hides layers 2
        // and 3.
        case 12:
        {
            if (anim == 0)
                setSpriteAnim(0, 11);
            else
                setSpriteAnim(0, 9);
            sprites[0].depth = 16;
            sprites[1].depth = 14;
            setSpriteAnim(1, 5);
            setSpriteAnim(2, -1);
            setSpriteAnim(3, -1);
            currentState = 13;
        }
        case 13:
            if (sprites[0].finished)
            {
                currentState = 2;
                break;
            }
            return;
        // Resets the cursor mode and moves to phase 15, which nothing here leaves.
        case 14:
        {
            Game.setCursorMode(-1);
            setSpriteAnim(0, 0);
            currentState = 15;
            return;
        }
        default:
            return;
        }
        // anim was read at entry, so a lift started from 11 ends on 10 and one from 9 on 8; the
        // unit then waits in phase 3.
        if (anim == 11)
            setSpriteAnim(0, 10);
        else
            setSpriteAnim(0, 8);
        currentState = 3;
    }

    /**
     * Phases of type 11, driven by turnCounter. 0 hides it and 1 waits for a show signal. 2 and 3
     * show it and react to grabbing, 4 and 5 hold a carry, and 6 and 7 play a one-shot animation.
     * The later pairs run a single animation and return to 2.
     */
    private void updateGuardPhase()
    {
        switch (currentState)
        {
        // Hides and stops the unit, then waits in phase 1.
        case 0:
        {
            setSpriteAnim(0, -1);
            stateFlags |= 1;
            velX = 0;
            velY = 0;
            currentState = 1;
        }
        // turnCounter 1, for example from opcode 12, shows the unit again.
        case 1:
            if (turnCounter == 1)
            {
                currentState = 2;
                return;
            }
            break;
        case 2:
            sprites[0].flags &= ~0x100;
            stateFlags &= ~1;
            currentState = 3;
        // While a unit is grabbed and grabbing is allowed, it is carried with animation 5; a grab
        // that is not allowed hides type 11 again.
        case 3:
            if (Game.grabbedUnit != null)
            {
                if (!Game.grabAllowed)
                {
                    currentState = 0;
                    return;
                }
                Game.carriedUnitId = Game.grabbedUnit.unitType;
                setSpriteAnim(0, 5);
                turnCounter = 3;
            }
            else if (Game.screenState == 0 && turnCounter != 3)
            {
                setSpriteAnim(0, 0);
            }
            if (turnCounter == 0)
            {
                currentState = 0;
                return;
            }
            // turnCounter 2 starts the one-shot, and 3 starts the carry phases.
            if (turnCounter == 2)
            {
                currentState = 6;
                return;
            }
            if (turnCounter == 3)
            {
                currentState = 4;
                return;
            }
            break;
        // The carry lasts while turnCounter stays 3.
        case 4:
        {
            setSpriteAnim(0, 5);
            stateFlags &= ~1;
            currentState = 5;
        }
        case 5:
            if (turnCounter != 3)
            {
                currentState = 2;
                return;
            }
            break;
        // Plays cue 19 with animation 6 until it ends, then shows again with turnCounter 1;
        // turnCounter 0 hides at once.
        case 6:
        {
            Game.playCue(1, 19, 1, 0);
            setSpriteAnim(0, 6);
            currentState = 7;
        }
        case 7:
            if (turnCounter == 0)
            {
                currentState = 0;
                return;
            }
            if (isSpriteDone(0))
            {
                currentState = 2;
                turnCounter = 1;
                return;
            }
            break;
        // Plays animation 7 once and then sets cursor mode 14 every tick; nothing here leaves
        // phase 17.
        case 16:
        {
            setSpriteAnim(0, 7);
            sprites[0].looping = false;
            stateFlags &= ~1;
            currentState = 17;
            sprites[0].flags |= 0x100;
        }
        case 17:
            if (isSpriteDone(0))
            {
                Game.setCursorMode(14);
                return;
            }
            break;
        // Freezes the current frame, allows grabbing, and waits for the animation to report
        // finished before it returns to phase 2.
        case 18:
            sprites[0].frozen = true;
            stateFlags &= ~1;
            currentState = 19;
            sprites[0].flags |= 0x100;
            Game.grabAllowed = true;
        case 19:
            if (sprites[0].finished)
            {
                Game.setCursorMode(0);
                currentState = 2;
                sprites[0].frozen = false;
                sprites[0].looping = true;
                return;
            }
            break;
        // Phases 24 and 30 start an animation and stay in 25 or 31 for good; phase 30 is not
        // changed to 31 and restarts animation 2 on every tick.
        case 24:
        {
            setSpriteAnim(0, 8);
            sprites[0].looping = true;
            currentState = 25;
        }
        case 25:
            return;
        case 30:
        {
            setSpriteAnim(0, 2);
        }
        case 31:
            return;
        case 34:
        {
            stateFlags &= ~1;
            setSpriteAnim(0, 11);
            currentState = 35;
        }
        case 35:
            if (isSpriteDone(0))
            {
                currentState = 2;
                return;
            }
            break;
        // Hides and stops the unit in phase 37, which opcode 127 reaches by setting state 36.
        case 36:
        {
            setSpriteAnim(0, -1);
            stateFlags |= 1;
            velX = 0;
            velY = 0;
            currentState = 37;
            break;
        }
        default:
            break;
        }
    }

    /**
     * Returns the frame data of a layer, or two zeros when the unit has no such layer.
     */
    final int[] spriteArgs(int layer)
    {
        if (sprites == null)
            return new int[2];
        if (layer >= sprites.length)
            return new int[2];
        return sprites[layer].frameData();
    }

    /**
     * Moves the unit by layer 0's move offset, which is in pixels, so it is shifted by 8.
     */
    private void applySpriteOffset()
    {
        posX += sprites[0].moveOffset(false) << 8;
        posY += sprites[0].moveOffset(true) << 8;
    }

    /**
     * Starts the pending direction with the walking animation base + screen direction and the
     * given speed. With nothing pending it only refreshes the animation, first planning the route
     * again if the unit has stalled before arriving.
     */
    final void takeStep(int baseAnim, int speed)
    {
        if (pendingDir != -1)
        {
            // Diagonals use the side animations: 4 and 5 count as 3, and 6 and 7 as 2. Example:
            // base 17 with dir 6 gives 19.
            int animDir = pendingDir;
            if (animDir == 4)
                animDir = 3;
            else if (animDir == 5)
                animDir = 3;
            else if (animDir == 6)
                animDir = 2;
            else if (animDir == 7)
                animDir = 2;
            setSpriteAnim(0, baseAnim + animDir);
            dir = pendingDir;
            pendingDir = -1;
            setVelocity(speed);
            // Vertical moves snap x to the tile centre and horizontal moves snap y, so straight
            // walks stay on the grid; diagonals are not snapped.
            if (dir == 0)
            {
                posX = Game.pixelX(Game.tileX(posX, posY), Game.tileY(posX, posY));
                return;
            }
            if (dir == 1)
            {
                posX = Game.pixelX(Game.tileX(posX, posY), Game.tileY(posX, posY));
                return;
            }
            if (dir == 2)
            {
                posY = Game.pixelY(Game.tileX(posX, posY), Game.tileY(posX, posY)) + 3072;
                return;
            }
            if (dir == 3)
            {
                posY = Game.pixelY(Game.tileX(posX, posY), Game.tileY(posX, posY)) + 3072;
                return;
            }
        }
        else
        {
            // A unit that is not moving, not arrived and not stopped starts again toward
            // pathTiles[0], the goal of its last route.
            if (!isMoving() && !reachedTarget && (flags & 0x80) == 0)
                goToTile(pathTiles[0] % Game.mapWidth, pathTiles[0] / Game.mapWidth, false);
            int animDir = dir;
            if (animDir == 4)
                animDir = 3;
            else if (animDir == 5)
                animDir = 3;
            else if (animDir == 6)
                animDir = 2;
            else if (animDir == 7)
                animDir = 2;
            setSpriteAnim(0, baseAnim + animDir);
        }
    }

    /**
     * Sets the velocity for dir at the given speed. Diagonals keep the 2:1 slope of pixelDirs: for speed =
     * 1280, dir 4 gives velX 852 and velY -426.
     */
    final void setVelocity(int speed)
    {
        if (dir == 0)
        {
            velX = 0;
            velY = -speed;
            return;
        }
        if (dir == 1)
        {
            velX = 0;
            velY = speed;
            return;
        }
        if (dir == 2)
        {
            velX = -speed;
            velY = 0;
            return;
        }
        if (dir == 3)
        {
            velX = speed;
            velY = 0;
            return;
        }
        if (dir == 4)
        {
            int major = (speed / 3) << 1;
            int minor = speed / 3;
            velX = major;
            velY = -minor;
            return;
        }
        if (dir == 5)
        {
            int major = (speed / 3) << 1;
            int minor = speed / 3;
            velX = major;
            velY = minor;
            return;
        }
        if (dir == 6)
        {
            int major = (speed / 3) << 1;
            int minor = speed / 3;
            velX = -major;
            velY = minor;
            return;
        }
        if (dir == 7)
        {
            int major = (speed / 3) << 1;
            int minor = speed / 3;
            velX = -major;
            velY = -minor;
        }
    }

    /**
     * Returns the current animation of the layer, or -1 for an index out of range.
     */
    final int cooldownOf(int layer)
    {
        if (layer >= 0 && layer < sprites.length)
            return sprites[layer].anim;
        return -1;
    }

    /**
     * Sets a layer's animation and returns the Sprite result, or false when the layer does not
     * exist. Any value below -1 hides the layer, the same as -1.
     */
    final boolean setSpriteAnim(int layer, int anim)
    {
        if (sprites != null && layer < sprites.length && layer >= 0 && sprites[layer] != null)
        {
            if (anim < -1)
                anim = -1;
            if (anim == -1)
            {
                sprites[layer].anim = -1;
                return true;
            }
            return sprites[layer].setAnimation(anim);
        }
        return false;
    }

    /**
     * Sets layer depth. For layer < 0 every layer moves by the change that brings layer 0 to
     * offset, so their order is kept; players move only layer 0. Example: layer 0 at 10 with
     * offset 7 moves a layer at 8 to 5.
     */
    final void setSpriteOffset(int layer, int offset)
    {
        int adj = 0;
        // The old depth of layer 0 is saved only the first time, while savedDepth is -2.
        if (layer < 0)
        {
            for (int i = 0; i < sprites.length; i++)
            {
                if ((unitType >= 9 || i == 0) && sprites[i] != null)
                {
                    if (i == 0)
                    {
                        adj = offset - sprites[i].depth;
                        if (sprites[i].savedDepth == -2)
                            sprites[i].savedDepth = sprites[i].depth;
                    }
                    sprites[i].depth += adj;
                }
            }
        }
        else
        {
            // A single layer saves its old depth every time.
            sprites[layer].savedDepth = sprites[layer].depth;
            sprites[layer].depth = offset;
        }
    }

    /**
     * Undoes setSpriteOffset. The all-layers form uses -2 to mean nothing saved and moves every
     * layer back by layer 0's saved change. The single-layer form treats -1 as nothing saved.
     */
    final void restoreSpriteTiming(int layer)
    {
        int adj = 0;
        if (layer < 0)
        {
            for (int i = 0; i < sprites.length; i++)
            {
                if ((unitType >= 9 || i == 0) && sprites[i] != null)
                {
                    if (i == 0 && sprites[i].savedDepth != -2)
                        adj = sprites[i].savedDepth - sprites[i].depth;
                    sprites[i].depth += adj;
                    sprites[i].savedDepth = -2;
                }
            }
        }
        else if (sprites[layer].savedDepth != -1)
        {
            sprites[layer].depth = sprites[layer].savedDepth;
            sprites[layer].savedDepth = -1;
        }
    }

    /**
     * ORs flags into one layer, or into every layer for layer < 0; each layer must exist in that
     * case.
     */
    private void setSpriteFlags(int layer, int flags)
    {
        if (layer < 0)
        {
            for (int i = 0; i < sprites.length; i++)
                sprites[i].flags |= flags;
        }
        else
        {
            sprites[layer].flags |= flags;
        }
    }

    /**
     * A hidden layer (-1) counts as done, so waits on it end at once.
     */
    final boolean isSpriteDone(int layer)
    {
        Sprite sprite;
        if ((sprite = sprites[layer]).anim == -1)
            return true;
        return sprite.isAnimationDone();
    }

    final boolean isMoving()
    {
        if (velX == 0 && velY == 0)
            return false;
        return true;
    }

    final boolean inArea(int area)
    {
        return isUnitInArea(area, posX, posY);
    }

    /**
     * True when the tile of (x, y) is inside the area rectangle; the right and bottom edges are
     * excluded. Example: an area at x 4 with width 3 accepts x 4..6.
     */
    private static boolean isUnitInArea(int area, int x, int y)
    {
        int base = area * 5;
        int tx = Game.tileX(x, y);
        int ty = Game.tileY(x, y);
        int areaX = Game.areaTileX(areaRects[base + 0], areaRects[base + 1]);
        int areaY = Game.areaTileY(areaRects[base + 0], areaRects[base + 1]);
        if (tx >= areaX && tx < areaX + areaRects[base + 2] && ty >= areaY && ty < areaY + areaRects[base + 3])
            return true;
        return false;
    }

    final void idleTick() {}

    /**
     * Bit word helpers: word picks one of the eight words and bit is a unitType.
     */
    private static void setUnitBit(int word, int bit)
    {
        unitBits[word] |= 1 << bit;
    }

    private static void clearUnitBit(int word, int bit)
    {
        unitBits[word] &= ~(1 << bit);
    }

    private void clearUnitBits()
    {
        for (int i = 0; i < 8; i++)
            unitBits[i] &= ~(1 << unitType);
    }

    /**
     * Clears every claim of every type.
     */
    static final void clearAllUnitBits()
    {
        for (int i = 0; i < 8; i++)
            unitBits[i] = 0;
    }

    /**
     * True when any bit of mask is set in the word; -1 tests whether the word has any claim.
     */
    private static boolean testUnitBit(int word, int mask)
    {
        if ((unitBits[word] & mask) != 0)
            return true;
        return false;
    }

    /**
     * False during a cutscene; otherwise true when any word holds a claim.
     */
    static final boolean anyUnitBits()
    {
        if (Game.activeCutscene >= 0)
            return false;
        for (int i = 0; i < 8; i++)
            if (unitBits[i] != 0)
                return true;
        return false;
    }

    /**
     * True when the type's bit is the only bit set in the word. Example: word 0b100 with bit 2
     * gives true and 0b110 gives false.
     */
    private static boolean onlyUnitBit(int word, int bit)
    {
        int mask = 1 << bit;
        if ((unitBits[word] & mask) != 0 && (unitBits[word] & ~mask) == 0)
            return true;
        return false;
    }

    /**
     * True when the tile's pixel position lies in a fixed window starting at the camera position.
     * y here has no +3072.
     */
    private static boolean isInPlayArea(int tile)
    {
        int cellX = tile % Game.mapWidth;
        int cellY = tile / Game.mapWidth;
        int px = Game.pixelX(cellX, cellY);
        int py = Game.pixelY(cellX, cellY);
        if (px >= Game.cameraX && px <= Game.cameraX + 92160 && py >= Game.cameraY && py <= Game.cameraY + 141312)
            return true;
        return false;
    }

    /**
     * Returns the first empty unit slot in 76..150, or -1.
     */
    static int findFreeSlotHigh()
    {
        for (int i = 76; i < 151; i++)
            if (Game.units[i] == null)
                return i;
        return -1;
    }

    /**
     * Returns the first empty unit slot in 65..73, or -1.
     */
    static int findFreeSlotLow()
    {
        for (int i = 65; i < 74; i++)
            if (Game.units[i] == null)
                return i;
        return -1;
    }

    /**
     * Returns the index 0..8 of the unit among slots 65..73, or -1.
     */
    private static int indexOfSlot(Unit unit)
    {
        for (int i = 65; i < 74; i++)
            if (Game.units[i] == unit)
                return i - 65;
        return -1;
    }

    /**
     * Releases every tileFlags entry this type has claimed.
     */
    final void clearBlockFlags()
    {
        for (int i = 0; i < 23; i++)
            if (tileFlags[(i << 2) + 3] == (byte) unitType)
                tileFlags[(i << 2) + 3] = -1;
    }

    /**
     * True when this type holds any tileFlags claim.
     */
    private boolean hasBlockFlag()
    {
        for (int i = 0; i < 23; i++)
            if (tileFlags[(i << 2) + 3] == (byte) unitType)
                return true;
        return false;
    }

    /**
     * Marks all 23 entries with owner 9, so allTilesFree fails until they are released.
     */
    static final void setAllTileFlags()
    {
        for (int i = 0; i < 23; i++)
            tileFlags[(i << 2) + 3] = 9;
    }

    /**
     * Frees every entry except those reserved with -2.
     */
    static final void clearTileFlags()
    {
        for (int i = 0; i < 23; i++)
            if (tileFlags[(i << 2) + 3] != -2)
                tileFlags[(i << 2) + 3] = -1;
    }

    /**
     * True when no entry carries an owner of 0 or more and the screen state is 0; reserved entries
     * (-2) do not count.
     */
    static final boolean allTilesFree()
    {
        for (int i = 0; i < 23; i++)
            if (tileFlags[(i << 2) + 3] > -1)
                return false;
        if (Game.screenState == 0)
            return true;
        return false;
    }

    /**
     * Moves the unit along its route to where the route enters the camera window. It scans from
     * the stop index toward the start for a tile in view whose next tile toward the start is out
     * of view. The unit goes to that outside tile and its old tile is freed.
     */
    private void stepAside()
    {
        int index = this.pathStep;
        while (index <= pathIndex)
        {
            short tile = pathTiles[index++];
            // Example: with goal G and tiles a and b, where G and a are in view and b is not, the
            // unit is moved onto b.
            if (isInPlayArea(pathTiles[index]) || !isInPlayArea(tile))
                continue;
            // The old tile is freed without checking who held it; the new tile is not claimed
            // here.
            int cell = Game.tileX(this.posX, posY) != -1 && Game.tileY(this.posX, posY) != -1 ? Game.tileY(this.posX, posY) * Game.mapWidth + Game.tileX(this.posX, posY) : 0;
            Game.occupancy[cell] = -1;
            this.posX = Game.pixelX(pathTiles[index] % Game.mapWidth, pathTiles[index] / Game.mapWidth);
            posY = Game.pixelY(pathTiles[index] % Game.mapWidth, pathTiles[index] / Game.mapWidth) + 3072;
            break;
        }
    }

    /**
     * True when this unit's tile lies in the other unit's footprint, or, when that unit has no
     * footprint, equals its tile.
     */
    private boolean overlapsUnit(Unit other)
    {
        if (other == null)
            return false;
        int tx = Game.tileX(posX, posY);
        int ty = Game.tileY(posX, posY);
        int otherX = Game.tileX(other.posX, other.posY);
        int otherY = Game.tileY(other.posX, other.posY);
        if (other.footprintWidth != -1 && other.footprintHeight != -1)
        {
            if (tx >= otherX && tx < otherX + other.footprintWidth && ty >= otherY && ty < otherY + other.footprintHeight)
                return true;
            return false;
        }
        if (tx == otherX && ty == otherY)
            return true;
        return false;
    }

    /**
     * Ends the duel. Each side loses its emote unless layer 5 shows animation 18, and the duel
     * flag is cleared.
     */
    static final void clearDuel()
    {
        if (duelPair[0] != null && duelPair[0].sprites != null && duelPair[0].sprites[5].anim != 18)
            duelPair[0].setSpriteAnim(5, -1);
        duelPair[0] = null;
        if (duelPair[1] != null && duelPair[1].sprites != null && duelPair[1].sprites[5].anim != 18)
            duelPair[1].setSpriteAnim(5, -1);
        duelPair[1] = null;
        duelFlag = false;
    }
}
