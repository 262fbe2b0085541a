/*
 * Runs every unit of a tile-based game world: pets, the cursor, balls, guards, a hand and scenery
 * objects all use this one type, and the slot number picks which parts they get in initialize and
 * which routine step calls each frame. Pet behaviour comes from a bytecode script for each state.
 * update gives deployed units script turns in rotation, processTurn and setState pick the intro,
 * main or outro section of stateScripts, runScript executes its opcodes, and evalConditions tests
 * the 160 bit masks that guard conditional jumps. Movement goes through moveToTile, an A* search
 * into pathTiles, followPath turning at tile centres and step integrating velocity, while
 * GameCanvas.mapTiles records which slot holds each tile. Static tables hold the stats, traits,
 * condition claims and A* scratch arrays for every slot, so all actors read and write the same
 * copies.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Positions and velocities are 8.8 fixed point pixels and a tile is 11 pixels. So posX / 11 >> 8
 * is the tile column, and (tile * 11 << 8) + 1280 is a tile centre, 1280 being 5 pixels. Facings 0
 * to 3 step up, down, left and right, as the first four pairs of dirDeltas show.
 */
final class Actor {

	static final byte[][] frameTable = {
		{2, 0},
		{3, 1},
		{2, 0},
		{4, 1},
		{3, 0},
		{2, 1},
		{1, 0},
		{3, 0},
		{2, 1},
	};

	// glide destination in fixed point
	int targetX, targetY;

	// vertical speed of a thrown ball
	static int verticalSpeed;

	// three shorts per location id (id - 100): x, y, size; claim flags start at index 114
	static short[] locations;
	/**
	 * Result of the last opcode 46 claim attempt, read by conditions 124 and 125. It is static, so
	 * a later claim by any actor replaces it.
	 */
	static boolean locationClaimed = false;
	// five shorts per region id (id - 200): x, y, width, height, target
	static short[] regions;

	/**
	 * True while part 0 is raised from depth 6 to 11 because the unit stands one row below the
	 * slot 15 actor; step and setPartDepth put it back to 6.
	 */
	boolean inZone;
	/**
	 * True while part 0 is raised from depth 6 to 9 on one of the zoneTiles in mode 0.
	 */
	boolean atEdge;

	// destination tile
	int destX, destY;

	// tile picked at random
	int tileX, tileY;

	// facing to use for the next walk animation
	int nextDir;

	/**
	 * While set, update skips followPath. moveToTile clears it and sets it again when no path or
	 * no move is needed, and the blocking checks in updateAi set it when a step is refused.
	 */
	boolean needsRepath;
	/**
	 * Lets update give the unit script turns; freeze stores its argument here and unfreeze sets it
	 * back to true.
	 */
	boolean isActive;

	// pathfinding (A*) working arrays
	static short[] cameFrom = new short[700];
	/**
	 * A* scratch arrays, together with cameFrom above, indexed by tile number y * mapWidth + x, so
	 * a map may have at most 700 tiles. They are static, so each actor's search overwrites the
	 * previous one and only the copy in pathTiles survives. openPrev and openNext link the sorted
	 * open list, with -1 meaning no link.
	 */
	static short[] openPrev = new short[700];
	static short[] openNext = new short[700];
	static short[] costSoFar = new short[700];
	static short[] heuristic = new short[700];
	/**
	 * Head tile of this actor's open list, or -1 when the list is empty.
	 */
	int openHead;
	/**
	 * Path found by findPath, stored goal first: pathTiles[0] is the goal and higher indices lead
	 * back to the start.
	 */
	short[] pathTiles;
	/**
	 * Index of the next path tile to walk to. It counts down towards pathStart and is negative
	 * when no path exists.
	 */
	int pathIndex;
	/**
	 * Lowest index followPath walks to: 0 stops on the goal, 1 stops one tile short, and opcode 24
	 * with argument 5 sets 2.
	 */
	int pathStart;

	/**
	 * Index of this actor in GameCanvas.actors. It is also the bit position in conditionBits and
	 * the value written into GameCanvas.mapTiles for tiles this unit holds.
	 */
	int slot;
	int unitType;
	/**
	 * Bit set read throughout the class. Bit 0 hides and freezes the unit, and bit 3 (0x8) keeps
	 * the parts in the canvas display list so updateParts does not paint them. 0x10 makes step
	 * stop at the goal in timers[0] and timers[1]. 0x100 or 0x200 lets paths cross map tile 2, and
	 * 0x200 also tiles 3 and 6. Bits 16 to 19 give an occupancy size for markOccupied, and bit 21
	 * makes the unit inoperable.
	 */
	int flagBits;
	/**
	 * Script state number for script-driven actors, and the step of the hard-coded state machines
	 * for the cursor, balls, guards and hand.
	 */
	int currentState;
	/**
	 * State queued for the next turn, or -1 for none; processTurn applies it.
	 */
	int nextState;
	public static int stage;
	public static boolean sceneFlag;
	/**
	 * Countdown timers whose meaning and length depend on the slot. For pets, runScript counts
	 * indices 0 to 3 down to -1 once per main-section run, while the cursor keeps its step goal in
	 * indices 0 and 1.
	 */
	int[] timers;
	/**
	 * Frames left in a glide (glideTo, opcode 77, condition 92), or the guard's 48 frame wait in
	 * states 14 and 15.
	 */
	int stepCount;
	/**
	 * Command input for the cursor state machine in updateCursor: 0 hides the cursor, 1 shows it,
	 * 2 plays animation 7 and 3 plays animation 5.
	 */
	int commandState;
	int posX, posY;
	/**
	 * Height above the ground in 8.8 fixed point, used by the balls; parts with flag 0x10 are
	 * drawn this much higher.
	 */
	int airHeight;
	int velX, velY;
	/**
	 * Change of velocity per frame. step treats it as braking and zeroes both values once the
	 * velocity would reach or cross zero.
	 */
	int accelX, accelY;
	/**
	 * Direction 0 up, 1 down, 2 left, 3 right; walk animations are a base animation plus this
	 * value.
	 */
	int facing;
	/**
	 * Facing to switch to at the next startWalkAnim, or -1 to keep the current facing.
	 */
	int pendingFacing;
	/**
	 * Sprite parts. Part 0 is the body; updateAi places part 1 from the body's rect and hotspot.
	 */
	AnimatedSprite[] parts;

	// per state: script start, then the lengths of the intro, main and outro sections
	static short[][] stateScripts;
	/**
	 * Bytecode for all states: one opcode byte followed by 2-byte arguments read with
	 * GameCanvas.readShort.
	 */
	static byte[] scriptCode;
	/**
	 * Eleven claim words with one bit per slot. Conditions 34, 85 and 132 let only one slot at a
	 * time hold word 0, 8 or 9.
	 */
	static int[] conditionBits = new int[11];
	/**
	 * Row of GameCanvas.placements that keeps this actor's position between loads, or -1 for none.
	 */
	int placementSlot;
	/**
	 * Slot whose tiles findPath treats as walls for this search, or -1. updateAi resets it every
	 * frame and sets it when replanning around a blocker.
	 */
	int blockedBy = -1;
	/**
	 * Frames this unit in state 106 has been held up by a unit in state 108; at 5 the move is
	 * flagged as blocked.
	 */
	int waitCount = 0;
	/**
	 * Two bytes per slot: the default part 1 animation used by opcode 22 with -1, and the state
	 * that opcode 75 queues.
	 */
	static byte[] slotParams;
	/**
	 * Counted down once per main-section run; opcode 65 and triggerAlarm set it to 60.
	 */
	int timerA = -1;
	/**
	 * Part 1 is hidden on the main-section run where this drops below 0; opcode 76 sets it to its
	 * argument times 16.
	 */
	int delayTimer = -1;
	/**
	 * Read position in scriptCode while runScript and evalConditions execute.
	 */
	int scriptPos;
	/**
	 * Which script section runs next: 0 intro, 1 main, 2 outro.
	 */
	int statePhase;
	/**
	 * Arguments of the current opcode; readArgs fills the first one to three entries.
	 */
	int[] args;
	/**
	 * Last 160 bit condition mask read by evalConditions, as five 32-bit words; setState zeroes
	 * it.
	 */
	int[] conditionMask;
	/**
	 * Base walk animation used by opcodes 4, 6 and 91; followPath can switch it to running
	 * animation 17.
	 */
	int walkAnim;
	/**
	 * Walk speed used by opcode 6; 0 stops the unit when set through opcode 7.
	 */
	int walkSpeed;
	/**
	 * Roll from opcode 8 that conditions 5 to 13 compare against 10, 20 and so on up to 90.
	 */
	int randomRoll;
	/**
	 * Countdown for the main section, -1 when off. Reaching 0 sets timeout1Expired, which
	 * condition 1 consumes; timeout2 works the same with condition 2.
	 */
	int timeout1 = -1;
	int timeout2 = -1;
	/**
	 * Stat index that conditions 17 to 19 classify; -1 makes getStat return -1.
	 */
	int watchedStat = -1;
	int counter;
	/**
	 * Actor that opcodes 14 to 16, 24, 27, 42, 60, 73 and 91 to 93 act on.
	 */
	Actor partner;
	/**
	 * Partner adopted at the next setState; processTurn clears it after a queued state change.
	 */
	Actor pendingPartner;
	/**
	 * Read by condition 33, which holds when it is the slot 0 unit.
	 */
	Actor nearUnit;
	/**
	 * Partner tile recorded when a move towards it starts; condition 63 holds once the partner has
	 * left that tile.
	 */
	int lastTileX, lastTileY;
	/**
	 * Status bits. 1 to 0x20 are tested by conditions 24, 27 and 68 to 73, 0x40 by condition 78,
	 * and 0x80 makes opcode 6 stand still instead of walking.
	 */
	int statusFlags;
	/**
	 * While set, updateAi places the unit on its partner each frame instead of moving it
	 * independently.
	 */
	boolean linked;
	/**
	 * While set, updateAi moves the partner onto this unit each frame.
	 */
	boolean carrying;
	/**
	 * Holds timeout1 at 0 without expiring it; timeout1 expires on the first main-section run
	 * after this flag clears.
	 */
	boolean forceTimeout;
	boolean timeout1Expired;
	boolean timeout2Expired;
	/**
	 * Set when a move cannot be made or has ended. Condition 3 consumes it, and most move opcodes
	 * clear it before moving.
	 */
	boolean reachedBlocked;
	/**
	 * Cleared by opcode 107 and tested by condition 14.
	 */
	boolean scriptFlag;
	/**
	 * Tested by conditions 15 and 16.
	 */
	boolean stateFlag;
	/**
	 * Tested by conditions 20 and 21.
	 */
	boolean optionFlag;
	/**
	 * Tested by conditions 22 and 23.
	 */
	boolean modeFlag;
	/**
	 * One-shot flag consumed by condition 31.
	 */
	boolean signalFlag;
	/**
	 * Tested by conditions 128 and 129; cursor state 33 clears it on the treasure owner.
	 */
	boolean treasureFlag;
	/**
	 * Set when a guard finishes state 15; condition 49 tests it and condition 50 consumes it. It
	 * is static, so one alarm is seen by every actor.
	 */
	static boolean alarmTriggered;
	/**
	 * Offset triples for isAdjacentTo: the first two bytes of each triple are x and y offsets from
	 * the other actor's tile. The table is chosen by whether sprite sheet 11 is loaded.
	 */
	static byte[] adjacentOffsetsA;
	static byte[] adjacentOffsetsB;
	/**
	 * First used slot that condition 39 found not yet done; it is focused when no slot is active.
	 */
	static int lastFoundSlot;
	/**
	 * Per index, entry 1 is the palette attachSprites gives the shared frames, while index / 3
	 * picks the cached frame set.
	 */
	static final int[][] slotGroups = {
		{1, 0}, {1, 1}, {1, 2},
		{2, 0}, {2, 1}, {2, 2},
		{3, 0}, {3, 1}, {3, 2}};
	/**
	 * Command for the hand state machine in advanceState; setTrigger writes it.
	 */
	static int trigger;
	/**
	 * Pairs of x, y tile steps. The first four pairs are facings 0 to 3 (up, down, left, right),
	 * read as dirDeltas[dir << 1] and dirDeltas[(dir << 1) + 1].
	 */
	static short[] dirDeltas = {
		0, -1,
		0, 1,
		-1, 0,
		1, 0,

		128+53, -128-53,
		128+53, 128+53,
		-128-53, 128+53,
		-128-53, -128-53
	};
	/**
	 * Set when ball slot 25 crosses into zone 2 high in the air; afterwards it keeps its high
	 * drawing depth.
	 */
	static boolean hasLandedStatic;
	// tile x, y pairs
	static byte[] zoneTiles = {
		13, 18, 16, 18, 13, 19, 14, 19, 15, 19, 16, 19
	};
	/**
	 * Number of spawn ticks to run in mode 0, each eighth tick adding a sprite; -1 once finished.
	 */
	static int spawnLimit = 0;
	/**
	 * Spawn ticks done so far; the sprite index is spawnIndex / 8.
	 */
	static int spawnIndex = 0;
	static AnimatedSprite[] spawnedEntities;
	static int[] spawnX, spawnY;
	/**
	 * Counts frames up from 0 while the idle icon shows; -1 when off.
	 */
	int idleTimer = -1;
	/**
	 * Set by applyHit with status 1; updateAi then shows icon 5 until idleTimer passes 100.
	 */
	boolean idleFlag = false;
	/**
	 * Direction order shuffled by opcodes 49 and 59 for random tries.
	 */
	static byte[] dirOrder;
	/**
	 * Number of units in deployOrder. update takes the frame counter modulo this, so it must be
	 * nonzero whenever a unit updates.
	 */
	static int deployedCount;
	/**
	 * Rotation of deployed slots: on each frame only the unit at index frameCounter %
	 * deployedCount takes a script turn, unless a special state overrides.
	 */
	static int[] deployOrder = new int[9];
	/**
	 * Four stats per slot in the range 0 to 99; changeStat moves them three at a time.
	 */
	static byte[][] stats = new byte[9][4];
	static byte[][] pendingStats = new byte[3][4];
	/**
	 * Three display slots for floating stat changes: frames left, stat index and shown amount, in
	 * the next two arrays.
	 */
	static byte[] pendingStatTimer = new byte[3];
	static byte[] pendingStatIndex = new byte[3];
	static byte[] pendingStatAmount = new byte[3];
	/**
	 * Starting stats per slot, copied by initSlot; column 3 also bounds the loss in applyHit.
	 */
	static final byte[][] baseStats = {
		{15, 25, 20, 50},
		{15, 20, 25, 50},
		{25, 15, 20, 50},
		{20, 0, 20, 25},
		{0, 0, 20, 25},
		{20, 20, 20, 25},
		{0, 0, 40, 25},
		{0, 20, 20, 50},
		{0, 0, 40, 50}
	};
	/**
	 * Starting traits per slot; initSlot copies only the first three entries of each row.
	 */
	static final byte[][] baseTraits = {
		{-15,-15, -15,-15, 15, 55},
		{15,-15, -15,-15, 15, 55},
		{-15,15, -15,-15, 15, 55},
		{-15,-15, 15,15, -15, 15},
		{-15,15, -15,-15, -15, 15},
		{-15,-15, 15,-15, -15, -15},
		{-15,-15, 15,15, -15, -55},
		{15,-15, 15,15, -15, -55},
		{-15,15, -15,-15, -15, -55}
	};
	/**
	 * Decay of the five currentStats per slot for each decayStats call, copied into decayRates.
	 */
	static final byte[][] baseRates = {
		{10,5, 10,10, 5},
		{10,10, 10,10, 5},
		{10,5, 10,10, 10},
		{5,10, 5,10, 5},
		{10,5, 5,10, 5},
		{5,10, 5,10, 5},
		{5,10, 5,10, 10},
		{5,10, 10,5, 10},
		{5,5, 5,5, 10}
	};
	/**
	 * Start and maximum of each current stat, on the 0 to 10000 scale.
	 */
	static final int[] defaultStatValues = {
		5000,5000,5000,5000,5000
	};
	/**
	 * For each slot, how long a trait change stays open. applyHit closes it and reduceCooldown
	 * counts it down; -1 means closed.
	 */
	static int[] traitTimers = new int[9];
	/**
	 * Set by applyHit when the trait moved by -1, or when a hit cost stat 0 with no trait change
	 * open.
	 */
	static boolean[] wasHurt = new boolean[9];
	static byte[][] traits = new byte[9][3];
	/**
	 * Trait a hit may change, set by opcode 110 together with the sign in traitDirection.
	 */
	static byte[] traitIndex = new byte[9];
	static byte[] traitDirection = new byte[9];
	static byte[][] decayRates = new byte[9][5];
	/**
	 * Five stats per slot on a 0 to 10000 scale; addStatValue caps the top and decayStats floors
	 * at 0.
	 */
	static int[][] currentStats = new int[9][5];
	static int[][] maxStatValues = new int[9][5];
	/**
	 * Treasure target in 8.8 fixed point pixels, set by setTarget and used by opcodes 100 to 102.
	 */
	int pendingTileX, pendingTileY;
	/**
	 * False while a treasure target is pending.
	 */
	boolean idle = true;
	/**
	 * Marker position in 8.8 fixed point, drawn by drawTreasureMarker.
	 */
	int treasureX, treasureY;
	AnimatedSprite treasureMarker = null;
	// cursor look set by the command menu: 12 for a move order, 8 for an attack order
	int spriteMode;
	// zeroed on the cursor after each cursor move
	int rowOffset;
	// cursor scale: 16 during an interaction sequence, 2 otherwise
	int scale;
	// set when the stats are refilled, cleared when they are carried over or the action ends
	boolean statsActive;
	// variant given when the pet is loaded into its slot
	int variant;
	// slots whose names fill the two arguments of text 289
	static int firstNameIndex, secondNameIndex;

	/**
	 * Prepares a script-driven actor: fresh args and mask arrays, state 0 with its intro pending,
	 * and nothing queued.
	 */
	void resetState() {
		isActive = true;
		needsRepath = false;
		args = new int[7];
		conditionMask = new int[5];
		currentState = 0;
		nextState = -1;
		pendingPartner = null;
		statePhase = 0;
	}

	/**
	 * Only a used pet slot in the current game mode may change state through queued states. It
	 * must also not be frozen, be outside states 266, 267 and 271, and not have flag bit 21.
	 */
	private boolean isOperable() {
		if(slot < 9 && GameCanvas.isSlotUsed(slot)
		&& GameCanvas.slotFlags[slot][1] == GameCanvas.gameMode
		&& !isFrozen()
		&& currentState != 266 && currentState != 267 && currentState != 271
		&& (flagBits & 0x200000) == 0) {
			return true;
		} else {
			return false;
		}
	}

	final void moveToLocation(int location) {
		// Locations are stored as pixel x, y and size. Dividing by 11 gives tiles, so pixel 200
		// becomes tile 18.
		int base = (location - 100) * 3;
		int x = locations[base + 0] / 11;
		int y = locations[base + 1] / 11;
		// Cleared first so that a later condition 3 only sees the result of this move.
		reachedBlocked = false;
		moveToTile(x, y, false);
	}

	/**
	 * Queued states are applied until no script queues a different one. A script that queues its
	 * own state ends the loop, because nextState is then cleared.
	 */
	void processTurn() {
		// Queued states are applied only when the unit is operable; otherwise they stay queued.
		if(isOperable()) {
			while(nextState >= 0) {
				final int next = nextState;
				setState(nextState);
				if(nextState == next)
					nextState = -1;
			}
		}

		// The intro section runs once after each state change, on the first turn in that state.
		if(statePhase == 0) {
			if(stateScripts[currentState][1] != 0)
				runScript();
			statePhase = 1;
		}

		// A state with no main section does nothing after its intro. A state queued by the main
		// section takes effect at the end of the same turn, and its intro runs on the next turn.
		if(stateScripts[currentState][2] != 0) {
			runScript();
			if(isOperable() && nextState != -1) {
				setState(nextState);
				pendingPartner = null;
				nextState = -1;
			}
		}
	}

	final int[] getPartPosition(int part) {
		if(parts == null) {
			return new int[2];
		}
		if(part >= parts.length) {
			return new int[2];
		}
		return parts[part].getLastPartOffset();
	}

	// interprets the script section of the current state that belongs to the current phase
	private final void runScript() {
		// Execution stops at the section end or at opcode 1, which clears running.
		int end = 0;
		int running = 1;
		scriptPos = stateScripts[currentState][0];
		switch (statePhase) {
			case 0:
				end = stateScripts[currentState][1] + scriptPos;
				break;
			case 1:
				scriptPos += stateScripts[currentState][1];
				end = stateScripts[currentState][2] + scriptPos;
				// A timeout set to N expires on the run where it reads 0 and then rests at -1.
				// Example: timeout1 = 2 reads 2, 1, 0 over three runs and sets timeout1Expired on
				// the third.
				if (forceTimeout) {
					timeout1 = 0;
				} else if (timeout1 >= 0) {
					if (timeout1 == 0) {
						timeout1Expired = true;
					}
					timeout1--;
				}
				if (timeout2 >= 0) {
					if (timeout2 == 0) {
						timeout2Expired = true;
					}
					timeout2--;
				}
				if (timerA >= 0) {
					timerA--;
				}
				if (delayTimer >= 0 && --delayTimer < 0) {
					setPartAnim(1, -1);
				}
				if (slot < 9) {
					// A pet shown outside its own game mode loses its part 1 animation.
					if (GameCanvas.slotFlags[slot][1] != GameCanvas.gameMode) {
						setPartAnim(1, -1);
					}
					if (timers[1] >= 0) {
						timers[1]--;
					}
					if (timers[0] >= 0) {
						timers[0]--;
					}
					if (timers[2] >= 0) {
						timers[2]--;
					}
					if (timers[3] >= 0) {
						timers[3]--;
					}
				}
				break;
			case 2:
				scriptPos += stateScripts[currentState][1];
				scriptPos += stateScripts[currentState][2];
				end = stateScripts[currentState][3] + scriptPos;
				break;
			default:
				break;
		}
		// Each opcode is one byte, and its arguments follow as 2-byte values consumed by readArgs.
		// An opcode must read exactly the arguments the script wrote for the next opcode byte to
		// line up.
		while (scriptPos < end && running == 1) {
			byte op = scriptCode[scriptPos++];
			switch (op) {
				case 0:
					// conditional jump over the next block
					if (evalConditions() == 0) {
						// After the 20 mask bytes comes a 2-byte skip length, counted from the end
						// of that field. A false mask skips that many bytes and a true one just
						// steps over the field; for example, a skip of 12 moves scriptPos 14 bytes
						// on.
						scriptPos += GameCanvas.readShort(scriptCode, scriptPos) + 2;
						continue;
					}
					scriptPos += 2;
					continue;
				case 1:
					running = 0;
					continue;
				case 3:
					readArgs(1);
					// setState may run the old state's intro and outro scripts before returning,
					// and those runs move scriptPos.
					setState(args[0]);
					continue;
				case 4:
					// Sets the body animation. With args[1] == 1, args[0] is a walk base to which
					// the queued nextDir or the facing is added. Pets then hide part 2 unless the
					// animation is 16, which shows it, or part 2 already plays 1 or 2.
					readArgs(2);
					if (currentState == 271 && slot == 0) {
						setPartAnim(0, 88);
					} else if (args[1] == 1) {
						walkAnim = args[0];
						if (nextDir != -1) {
							setPartAnim(0, walkAnim + nextDir);
							pendingFacing = nextDir;
							nextDir = -1;
						} else {
							setPartAnim(0, walkAnim + facing);
						}
					} else {
						setPartAnim(0, args[0]);
					}
					if (slot < 9) {
						if (args[0] == 16) {
							setPartAnim(2, 0);
							continue;
						}
						if (parts[2].animIndex != 2 && parts[2].animIndex != 1) {
							setPartAnim(2, -1);
						}
					}
					continue;
				case 5:
					reachedBlocked = false;
					if (GameCanvas.gameMode == 0 && slot == 0 && GameCanvas.storyStep < 36) {
						moveToRegion(213);
						continue;
					}
					readArgs(1);
					// Wanders to a random walkable tile that is at least args[0] tiles away on one
					// axis.
					pickRandomTile(0, 0, GameCanvas.mapWidth, GameCanvas.mapHeight, args[0]);
					moveToTile(tileX, tileY, false);
					continue;
				// Starts walking with walkAnim and walkSpeed. With no command pending, a unit with
				// walk animation 17 or 4 that is marked 0x80 or blocked instead plays base 8 at
				// speed 0, the same base used when a blocked unit stops.
				case 6: {
					int anim = walkAnim;
					int speed = walkSpeed;
					if (GameCanvas.pendingCommand == -1 && (anim == 17 || anim == 4)
							&& ((statusFlags & 0x80) != 0 || reachedBlocked)) {
						anim = 8;
						speed = 0;
					}
					startWalkAnim(anim, speed);
					continue;
				}
				case 7:
					readArgs(1);
					walkSpeed = args[0];
					if (walkSpeed == 0) {
						velX = 0;
						velY = 0;
					}
					continue;
				case 8:
					randomRoll = GameCanvas.randomInRange(0, 100);
					continue;
				case 9:
					readArgs(2);
					timeout1Expired = false;
					if (args[0] == -1) {
						timeout1 = -1;
						continue;
					}
					// Durations are in units of 16 main runs and are divided by deployedCount,
					// because each unit gets a turn only once per deployedCount frames. With args
					// 2 and 4 and two deployed units the range is 16 to 32; deployedCount must not
					// be 0 here.
					timeout1 = GameCanvas.randomInRange(args[0] * 16 / deployedCount, args[1] * 16 / deployedCount);
					continue;
				case 10:
					readArgs(2);
					timeout2Expired = false;
					// timeout2 is not divided by deployedCount, so in frames it lasts longer when
					// more units are deployed.
					timeout2 = GameCanvas.randomInRange(args[0] * 16, args[1] * 16);
					continue;
				case 11:
					readArgs(1);
					watchedStat = args[0];
					continue;
				case 12: {
					// Walks to the cursor actor. When the body is off screen, the unit is first
					// moved onto the tile just outside the view where its path enters the view,
					// and the path is planned again from there.
					moveToUnit(GameCanvas.actors[5], false);
					if (!parts[0].isOnScreen()) {
						// jump to the first path tile that leaves the view
						int index = pathStart;
						while (index <= pathIndex) {
							short tile = pathTiles[index++];
							if (!isTileInView(pathTiles[index]) && isTileInView(tile)) {
								// Ownership of the old tile is released before the position
								// changes, because mapTiles is keyed by the tile under posX and
								// posY.
								int owned = (posY / 11 >> 8) * GameCanvas.mapWidth + (posX / 11 >> 8);
								GameCanvas.mapTiles[owned] = -1;
								posX = (pathTiles[index] % GameCanvas.mapWidth * 11 << 8) + 1280;
								posY = (pathTiles[index] / GameCanvas.mapWidth * 11 << 8) + 1280;
								moveToUnit(GameCanvas.actors[5], false);
								break;
							}
						}
					}
					continue;
				}
				case 13: {
					readArgs(1);
					int index;
					// Argument 15 is relative: it selects actor 15 + slot.
					if ((index = args[0]) == 15) {
						index += slot;
					}
					partner = GameCanvas.actors[index];
					continue;
				}
				case 14:
					readArgs(1);
					if (partner != null) {
						partner.setPartAnim(0, args[0]);
					}
					continue;
				case 15:
					readArgs(1);
					if (partner != null) {
						partner.nextState = args[0];
					}
					continue;
				case 16:
					if (partner != null) {
						linked = true;
					}
					continue;
				case 17:
					linked = false;
					continue;
				case 18:
					readArgs(1);
					facing = args[0];
					pendingFacing = args[0];
					continue;
				case 19:
				// Opcode 19 sets looping on this unit's body and opcode 42 on the partner's;
				// argument 0 turns looping off.
				case 42: {
					Actor target;
					if (op == 42) {
						target = partner;
					} else {
						target = this;
					}
					readArgs(1);
					if (args[0] == 0) {
						target.parts[0].looping = false;
						continue;
					}
					target.parts[0].looping = true;
					continue;
				}
				case 20:
					readArgs(1);
					if (args[0] == 0) {
						parts[0].reversed = false;
						continue;
					}
					parts[0].reversed = true;
					continue;
				case 21:
					if (!GameCanvas.statsLocked) {
						readArgs(2);
						// The argument is in hundredths of the 0 to 10000 stat scale, so 5 adds
						// 500.
						boostStat(args[0], args[1] * 100);
					}
					continue;
				case 22:
					readArgs(1);
					if (args[0] == -1) {
						// Argument -1 uses this slot's default animation from slotParams.
						setPartAnim(1, slotParams[(slot << 1) + 0]);
						continue;
					}
					setPartAnim(1, args[0]);
					continue;
				case 23:
					setPartAnim(1, -1);
					continue;
				case 24:
					readArgs(1);
					if (partner != null) {
						lastTileX = partner.posX / 11 >> 8;
						lastTileY = partner.posY / 11 >> 8;
						reachedBlocked = false;
						// Argument 0 walks onto the partner's tile and 1 next to it. 2 goes to the
						// tile right of the partner (2816 is one tile in fixed point), or the left
						// one if that is not type 0; 3 tries left, then right. 4 goes to the tile
						// below when that spot is zone 0, and 5 goes next to it but stops one more
						// tile short (pathStart 2).
						switch (args[0]) {
							case 0:
								moveToUnit(partner, false);
								continue;
							case 1:
								moveToUnit(partner, true);
								continue;
							case 2:
							case 3: {
								int ty = partner.posY / 11 >> 8;
								if (args[0] == 2) {
									if (GameCanvas.getTileType((partner.posX + 2816) / 11 >> 8, partner.posY / 11 >> 8) == 0) {
										moveToTile((partner.posX + 2816) / 11 >> 8, ty, false);
										continue;
									}
								} else if (args[0] == 3
										&& GameCanvas.getTileType((partner.posX - 2816) / 11 >> 8, partner.posY / 11 >> 8) == 0) {
									moveToTile((partner.posX - 2816) / 11 >> 8, ty, false);
									continue;
								}
								moveToTile((partner.posX + (args[0] == 2 ? -2816 : 2816)) / 11 >> 8, ty, false);
								continue;
							}
							case 4: {
								int tx = partner.posX / 11 >> 8;
								int ty = (partner.posY + 2816) / 11 >> 8;
								if (GameCanvas.getZoneAt(partner.posX, partner.posY + 2816) == 0) {
									moveToTile(tx, ty, false);
								}
								continue;
							}
							case 5:
								moveToUnit(partner, true);
								pathStart = 2;
								continue;
							default:
								continue;
						}
					}
					continue;
				case 25:
					readArgs(2);
					GameCanvas.runEvent(args[0], args[1]);
					continue;
				case 26:
					// Resets the cursor's state machine to state 0, which hides it.
					GameCanvas.actors[5].currentState = 0;
					continue;
				case 27:
					if (partner != null) {
						GameCanvas.setFollowTarget(partner, 0, 0);
					}
					continue;
				case 28:
					readArgs(1);
					GameCanvas.playSound(args[0]);
					continue;
				case 29: {
					readArgs(2);
					int anim = args[0];
					pendingFacing = -1;
					// Picks the left or right version of a paired animation. args[0] + 1 is used
					// when actor args[1] is to the right, or, with args[1] = -1, when facing down
					// or right.
					if (args[1] != -1 ? GameCanvas.actors[args[1]].posX > posX : facing == 1 || facing == 3) {
						anim++;
					}
					setPartAnim(0, anim);
					continue;
				}
				case 30:
					// Walks to a random tile of this slot's home region, 200 + slot.
					moveToRegion(200 + slot);
					continue;
				case 31:
					GameCanvas.beginTransition();
					continue;
				case 32:
					GameCanvas.endTransition();
					continue;
				case 33:
					GameCanvas.clearOverlay();
					statusFlags &= ~0x80;
					continue;
				case 34:
					GameCanvas.transitionTimer = 32;
					GameCanvas.gameState = 3;
					GameCanvas.beginTransition();
					GameCanvas.playSound(-1);
					continue;
				case 37:
					readArgs(1);
					counter = args[0];
					continue;
				case 38:
					// Counts down the value set by opcode 37; condition 42 holds at 0.
					counter--;
					continue;
				case 39:
					readArgs(1);
					GameCanvas.openDialog(0, args[0], -1, 1, -1, 1, null, -1);
					continue;
				case 40: {
					readArgs(2);
					int tx = posX / 11 >> 8;
					int ty = posY / 11 >> 8;
					reachedBlocked = false;
					// Moves by a tile offset relative to the unit's own tile.
					moveToTile(tx + args[0], ty + args[1], false);
					continue;
				}
				case 41:
					GameCanvas.nextScene();
					continue;
				case 43:
					readArgs(1);
					continue;
				case 44:
					GameCanvas.setFollowTarget(GameCanvas.actors[5], 0, 0);
					GameCanvas.targetUnit = this;
					continue;
				case 45:
					readArgs(1);
					setPartDepth(-1, args[0]);
					continue;
				case 46: {
					readArgs(1);
					int base = (args[0] - 100) * 3;
					// A location can be claimed only if its size entry is positive and its claim
					// flag, stored from index 114, is not already 1. The outcome goes to
					// locationClaimed for conditions 124 and 125, and opcode 47 clears the flag.
					if (locations[base + 2] > 0 && locations[args[0] - 100 + 114] != 1) {
						locations[args[0] - 100 + 114] = 1;
						locationClaimed = true;
						continue;
					}
					locationClaimed = false;
					continue;
				}
				case 47:
					readArgs(1);
					locations[args[0] - 100 + 114] = 0;
					continue;
				case 48:
					readArgs(1);
					moveToLocation(args[0]);
					continue;
				case 49: {
					shuffle(dirOrder, 4);
					int dist;
					// Tries distances 5 down to 1 in the four shuffled directions, farthest first.
					// It takes the first tile that lies in none of the home regions 200 to 208 and
					// that moveToTile accepts; if none is found, dist ends at 0 and the unit is
					// marked blocked.
					for (dist = 5; dist > 0; dist--) {
						int n;
						for (n = 0; n < 4; n++) {
							byte dir = dirOrder[n];
							int tx = (posX / 11 >> 8) + dist * dirDeltas[dir + 0];
							int ty = (posY / 11 >> 8) + dist * dirDeltas[dir + 1];
							int region;
							for (region = 200; region <= 208 && !isInRegionAt(region, tx * 11 << 8, ty * 11 << 8); region++) {}
							if (region > 208 && moveToTile(tx, ty, false)) {
								break;
							}
						}
						if (n < 4) {
							break;
						}
					}
					if (dist == 0) {
						reachedBlocked = true;
					}
					continue;
				}
				case 50:
					readArgs(1);
					continue;
				case 51:
					readArgs(1);
					GameCanvas.progressMark = args[0];
					continue;
				case 52:
					readArgs(2);
					// Shows an emote whose duration argument is scaled by 16.
					GameCanvas.showEmote(slot, args[0], args[1] * 16);
					continue;
				case 53:
					GameCanvas.dialogActive = false;
					GameCanvas.repeatDialogId = -1;
					continue;
				case 54:
					// Runs back, at speed 768 with animation 17, to a fixed location chosen by the
					// pet's game mode in slotFlags[slot][1], 0 to 3.
					walkAnim = 17;
					walkSpeed = 768;
					statusFlags &= ~0x80;
					setPartAnim(1, -1);
					switch (GameCanvas.slotFlags[slot][1]) {
						case 0:
							moveToLocation(107);
							continue;
						case 1:
							moveToLocation(126);
							continue;
						case 2:
							moveToLocation(127);
							continue;
						case 3:
							moveToLocation(128);
							continue;
						default:
							continue;
					}
				case 55:
					readArgs(1);
					freeze(args[0] != 0);
					continue;
				case 57:
					readArgs(1);
					GameCanvas.setCurrentActionFor(args[0], this);
					continue;
				case 58:
					// Launches the partner ball. State 2 makes updateBall throw it, and powerA -1
					// makes it roll a random power and aim along the facing copied here.
					partner.currentState = 2;
					GameCanvas.powerA = -1;
					partner.facing = facing;
					continue;
				case 59: {
					partner = GameCanvas.actors[10];
					lastTileX = partner.posX / 11 >> 8;
					lastTileY = partner.posY / 11 >> 8;
					// base indexes locations for location 108 (24 / 3 + 100) when the ball is in
					// region 213, otherwise location 109.
					int base;
					if (partner.isInRegion(213)) {
						base = 24;
					} else {
						base = 27;
					}
					int dx = (partner.posX / 11 >> 8) - locations[base + 0] / 11;
					int dy = (partner.posY / 11 >> 8) - locations[base + 1] / 11;
					byte dir;
					// The direction points from that location to the ball along the larger axis,
					// and the unit targets the tile beyond the ball in that direction. Example: a
					// ball 4 tiles right and 1 down of the location gives dx 4, dy 1, direction 3,
					// so the tile right of the ball.
					if (Math.abs(dy) <= Math.abs(dx)) {
						if (dx > 0) {
							dir = 3;
						} else {
							dir = 2;
						}
					} else if (dy > 0) {
						dir = 1;
					} else {
						dir = 0;
					}
					shuffle(dirOrder, 4);
					int n = 0;
					// About one time in five (a roll below 2 from randomInRange(0, 10)) a random
					// direction is tried first; failed tries fall through dirOrder.
					if (GameCanvas.randomInRange(0, 10) < 2) {
						n++;
						dir = dirOrder[0];
					}
					for (; n < 4; n++) {
						reachedBlocked = false;
						if (moveToTile((partner.posX / 11 >> 8) + dirDeltas[(dir << 1) + 0],
								(partner.posY / 11 >> 8) + dirDeltas[(dir << 1) + 1], false)) {
							break;
						}
						dir = dirOrder[n];
					}
					continue;
				}
				case 60: {
					// Faces the partner, preferring the horizontal axis: a partner to the right
					// (dx < 0) gives facing 3.
					int dx = (posX / 11 >> 8) - (partner.posX / 11 >> 8);
					int dy = (posY / 11 >> 8) - (partner.posY / 11 >> 8);
					if (dx < 0) {
						facing = 3;
						continue;
					}
					if (dx > 0) {
						facing = 2;
						continue;
					}
					if (dy < 0) {
						facing = 1;
						continue;
					}
					facing = 0;
					continue;
				}
				case 61:
					restorePartDepth(-1);
					continue;
				case 62:
					readArgs(1);
					// Sets this slot's bit in claim word args[0]; opcode 63 clears it and opcode
					// 64 clears it in all eleven words.
					setFlagBit(args[0], slot);
					continue;
				case 63:
					readArgs(1);
					clearFlagBit(args[0], slot);
					continue;
				case 64:
					clearFlagForSlot();
					continue;
				case 65:
					timerA = 60;
					continue;
				case 67:
					timeout1 = 64;
					continue;
				case 68:
					partner = GameCanvas.actors[15 + slot];
					continue;
				case 69:
					readArgs(1);
					statusFlags &= ~args[0];
					continue;
				case 70: {
					// Releases the owned tile and moves the unit by the hotspot of the animation's
					// last frame, so the unit ends where that hotspot puts it.
					int owned = (posY / 11 >> 8) * GameCanvas.mapWidth + (posX / 11 >> 8);
					GameCanvas.mapTiles[owned] = -1;
					applyDrift();
					continue;
				}
				case 71:
					statusFlags &= ~0x40;
					// After story step 47, an effect spawns at the centre of the unit's tile: tile
					// * 11 + 5 pixels, shifted to fixed point.
					if (GameCanvas.storyStep > 47) {
						GameCanvas.spawnEffect(13, 1, 91, (posX / 11 >> 8) * 11 + 5 << 8, (posY / 11 >> 8) * 11 + 5 << 8, 32);
					}
					continue;
				case 72:
					// Starts a cooldown of 4800 main runs; condition 78 tests timers[1] < 0.
					timers[1] = 4800;
					continue;
				case 73: {
					readArgs(1);
					int anim = args[0];
					pendingFacing = -1;
					if (partner.posX > posX) {
						anim++;
					}
					setPartAnim(0, anim);
					continue;
				}
				case 75:
					pendingPartner = null;
					// Queues the slot's default state from slotParams and sets timers[2], which
					// must be back at -1 for condition 91.
					nextState = slotParams[(slot << 1) + 1];
					timers[2] = 32;
					continue;
				case 76:
					readArgs(1);
					delayTimer = args[0] * 16;
					continue;
				case 77:
					// Counts down a glide started by opcode 78 or 79; condition 92 ends it.
					stepCount--;
					continue;
				case 78:
					// Glides to a random point on the map, leaving out the bottom row, at speed
					// 768 per step.
					glideTo(GameCanvas.randomInRange(0, GameCanvas.mapWidth * 11 << 8),
							GameCanvas.randomInRange(0, (GameCanvas.mapHeight - 1) * 11 << 8), 768);
					continue;
				case 79: {
					int base = (GameCanvas.randomInRange(121, 126) - 100) * 3;
					glideTo(locations[base + 0] << 8, locations[base + 1] << 8, 768);
					continue;
				}
				case 80: {
					readArgs(1);
					Actor target = GameCanvas.actors[args[0]];
					int tx = target.posX / 11 >> 8;
					int ty = target.posY / 11 >> 8;
					// neighbouring tiles as x, y, facing towards the target
					int[] candidates = new int[12];
					candidates[0] = tx;
					candidates[1] = ty - 1;
					candidates[2] = 1;
					candidates[3] = tx;
					candidates[4] = ty + 1;
					candidates[5] = 0;
					candidates[6] = tx - 1;
					candidates[7] = ty;
					candidates[8] = 3;
					candidates[9] = tx + 1;
					candidates[10] = ty;
					candidates[11] = 2;
					// Neighbours are tried above, below, left and right. The first with map value
					// 0 that moveToTile accepts wins, and nextDir makes the next walk animation
					// face the target from there.
					for (int n = 0; n < candidates.length; n += 3) {
						int tile = candidates[n + 1] * GameCanvas.mapWidth + candidates[n];
						if (GameCanvas.map[tile] == 0) {
							reachedBlocked = false;
							if (moveToTile(candidates[n + 0], candidates[n + 1], false)) {
								nextDir = candidates[n + 2];
								break;
							}
						}
					}
					continue;
				}
				case 81:
					triggerAlarm();
					continue;
				case 83:
					// Centres the slot 10 ball on its tile.
					GameCanvas.actors[10].snapToTile();
					continue;
				case 84:
					readArgs(1);
					GameCanvas.storyFlags |= args[0];
					continue;
				case 85:
					unfreeze();
					continue;
				case 86:
					// Assigns the unit to the current game mode and marks parts of the screen for
					// update.
					GameCanvas.slotFlags[slot][1] = (byte) GameCanvas.gameMode;
					GameCanvas.updateMask |= 0x40007f;
					continue;
				case 87:
					carrying = true;
					continue;
				case 88:
					carrying = false;
					continue;
				case 89: {
					readArgs(1);
					int item = args[0];
					// Sets item args[0] to 2 only while it is still 0, so an existing value is
					// kept.
					if (GameCanvas.flagBytes[item] == 0) {
						GameCanvas.flagBytes[item] = 2;
					}
					continue;
				}
				case 91:
					// Walks (speed 512, animation 4) when within 8192, which is 32 pixels, of the
					// partner on both axes, and runs (768, animation 17) otherwise. It then starts
					// that animation facing nextDir or the current facing.
					if (partner != null) {
						int dx = Math.abs(posX - partner.posX);
						int dy = Math.abs(posY - partner.posY);
						if (dx <= 8192 && dy <= 8192) {
							walkSpeed = 512;
							walkAnim = 4;
						} else {
							walkSpeed = 768;
							walkAnim = 17;
						}
						if (nextDir != -1) {
							setPartAnim(0, walkAnim + nextDir);
							pendingFacing = nextDir;
							nextDir = -1;
							continue;
						}
						setPartAnim(0, walkAnim + facing);
					}
					continue;
				case 92:
					readArgs(2);
					// Queues state args[0] on the partner only while the partner is in state
					// args[1].
					if (partner != null && partner.currentState == args[1]) {
						partner.nextState = args[0];
					}
					continue;
				case 93:
					if (partner != null) {
						int tx = partner.posX / 11 >> 8;
						int ty = partner.posY / 11 >> 8;
						reachedBlocked = false;
						// Walks to the tile directly above the partner.
						moveToTile(tx, ty - 1, false);
					}
					continue;
				case 94:
					if (GameCanvas.treasureOwner == this && GameCanvas.treasureReady) {
						GameCanvas.collectTreasure();
					}
					continue;
				case 95:
					GameCanvas.startTreasureHunt();
					continue;
				case 96: {
					// Sends the current unit to the first spot in part 1 of the encounter object.
					// The spot offset is in pixels and is shifted to fixed point before conversion
					// to a tile.
					int[] point = GameCanvas.encounterObject.parts[1].getPartOffset(0);
					int tx = (GameCanvas.encounterObject.posX + (point[0] << 8)) / 11 >> 8;
					int ty = (GameCanvas.encounterObject.posY + (point[1] << 8)) / 11 >> 8;
					GameCanvas.currentUnit.moveToTile(tx, ty, false);
					continue;
				}
				case 100:
					reachedBlocked = false;
					moveToTile(pendingTileX / 11 >> 8, pendingTileY / 11 >> 8, false);
					continue;
				case 101: {
					readArgs(3);
					int effect = args[0];
					int amount = args[1];
					// Effect 91 also clears status bit 0x40.
					if (effect == 91) {
						statusFlags &= ~0x40;
					}
					GameCanvas.spawnEffect(0, amount, effect, pendingTileX, pendingTileY, 32);
					continue;
				}
				case 102:
					// Without an active treasure hunt the unit just becomes idle.
					if (!GameCanvas.treasureActive) {
						idle = true;
						continue;
					}
					pursueTreasure(pendingTileX, pendingTileY, slot);
					continue;
				case 107:
					scriptFlag = false;
					continue;
				case 108:
					readArgs(1);
					// Sets flag bit args[0]; setting bit 21 also clears status bit 0x80.
					if (args[0] == 21) {
						statusFlags &= ~0x80;
					}
					flagBits |= 1 << args[0];
					continue;
				case 109:
					readArgs(2);
					// Changes to stat 3 are skipped while GameCanvas.statLock is set.
					if (args[0] == 3 && GameCanvas.statLock) {
						continue;
					}
					changeStat(args[0], args[1]);
					continue;
				case 110:
					readArgs(2);
					// Opens a trait change for this slot that applyHit will resolve;
					// reduceCooldown counts the 60000 down.
					traitIndex[slot] = (byte) args[0];
					traitDirection[slot] = (byte) args[1];
					traitTimers[slot] = 60000;
					continue;
				case 111:
					// Raises stat 1 when timers[0] of the actor found by findUnitSlot(12) reads 5.
					// Opcode 113 raises stat 0 by 1 or 3 when the slot 11 lookup reads 8 or 9.
					switch (GameCanvas.actors[GameCanvas.findUnitSlot(12)].timers[0]) {
						case 5:
							changeStat(1, 1);
							continue;
						default:
							continue;
					}
				case 112:
					traitTimers[slot] = 5000;
					continue;
				case 113:
					switch (GameCanvas.actors[GameCanvas.findUnitSlot(11)].timers[0]) {
						case 8:
							changeStat(0, 1);
							continue;
						case 9:
							changeStat(0, 3);
							continue;
						default:
							continue;
					}
				case 114: {
					// Walks to the last waypoint; if that map tile is not 0, the active slot's
					// unit is sent to state 36 instead.
					int tx = GameCanvas.waypointX[GameCanvas.waypointCount - 1] / 11 >> 8;
					int ty = GameCanvas.waypointY[GameCanvas.waypointCount - 1] / 11 >> 8;
					reachedBlocked = false;
					moveToTile(tx, ty, false);
					if (GameCanvas.map[ty * GameCanvas.mapWidth + tx] == 0) {
						moveToTile(tx, ty, false);
						continue;
					}
					GameCanvas.actors[GameCanvas.activeSlot].nextState = 36;
					continue;
				}
				case 115:
					if (GameCanvas.huntActive) {
						GameCanvas.beginHunt(this);
						continue;
					}
					GameCanvas.actors[GameCanvas.activeSlot].nextState = 36;
					continue;
				case 116:
					if (GameCanvas.huntActive) {
						GameCanvas.huntStep();
					}
					continue;
				case 117:
					if (GameCanvas.huntActive) {
						GameCanvas.huntEnd();
					}
					continue;
				case 118:
					readArgs(1);
					// Clears flag bit args[0].
					flagBits &= ~(1 << args[0]);
					continue;
				case 119:
					// Restarts the body's current animation.
					parts[0].setAnimation(parts[0].animIndex);
					continue;
				// Any other opcode is skipped without reading arguments.
				default:
					continue;
			}
		}
	}

	// reads a 160 bit condition mask; returns 1 when every selected condition holds
	private final int evalConditions() {
		// The mask is five 32-bit words read from the script; condition i is bit i & 31 of word i
		// >> 5.
		for (int i = 0; i < 5; i++) {
			conditionMask[i] = GameCanvas.readIntAt(scriptCode, scriptPos);
			scriptPos += 4;
		}
		// Conditions are tested in ascending bit order, and the first selected one that fails
		// returns 0. Conditions that consume a flag (1, 2, 3, 31, 50) or claim a word (34, 85,
		// 132) do so even when a later condition fails. A selected bit without a case below always
		// fails.
		for (int i = 0; i < 160; i++) {
			int met = 0;
			if ((conditionMask[i >> 5] & 1 << (i & 0x1f)) != 0) {
				switch (i) {
					case 0:
						if (isPartDone(0)) {
							met = 1;
						}
						break;
					case 1:
						if (timeout1Expired) {
							timeout1Expired = false;
							met = 1;
						}
						break;
					case 2:
						if (timeout2Expired) {
							timeout2Expired = false;
							met = 1;
						}
						break;
					case 3:
						if (reachedBlocked) {
							// Also fires event 18 when it consumes the blocked flag.
							GameCanvas.runEvent(18, 0);
							reachedBlocked = false;
							met = 1;
						}
						break;
					case 4:
						met = 1;
						break;
					// Conditions 5 to 13 test randomRoll below 10, 20 and so on up to 90; opcode 8
					// makes the roll.
					case 5:
						if (randomRoll < 10) {
							met = 1;
						}
						break;
					case 6:
						if (randomRoll < 20) {
							met = 1;
						}
						break;
					case 7:
						if (randomRoll < 30) {
							met = 1;
						}
						break;
					case 8:
						if (randomRoll < 40) {
							met = 1;
						}
						break;
					case 9:
						if (randomRoll < 50) {
							met = 1;
						}
						break;
					case 10:
						if (randomRoll < 60) {
							met = 1;
						}
						break;
					case 11:
						if (randomRoll < 70) {
							met = 1;
						}
						break;
					case 12:
						if (randomRoll < 80) {
							met = 1;
						}
						break;
					case 13:
						if (randomRoll < 90) {
							met = 1;
						}
						break;
					case 14:
						if (scriptFlag) {
							met = 1;
						}
						break;
					case 15:
						if (stateFlag) {
							met = 1;
						}
						break;
					case 16:
						if (!stateFlag) {
							met = 1;
						}
						break;
					case 17:
						// Stat values range from 0 to 10000. getStat returns -1 for an invalid
						// watchedStat, so condition 19 then holds and 17 and 18 fail.
						if (getStat(watchedStat) > 8000) {
							met = 1;
						}
						break;
					case 18:
						if (getStat(watchedStat) <= 8000 && getStat(watchedStat) >= 1000) {
							met = 1;
						}
						break;
					case 19:
						if (getStat(watchedStat) < 1000) {
							met = 1;
						}
						break;
					case 20:
						if (optionFlag) {
							met = 1;
						}
						break;
					case 21:
						if (!optionFlag) {
							met = 1;
						}
						break;
					case 22:
						if (modeFlag) {
							met = 1;
						}
						break;
					case 23:
						if (!modeFlag) {
							met = 1;
						}
						break;
					// From story step 5, any of status bits 1, 2 or 4.
					case 24:
						if (GameCanvas.storyStep > 4 && (statusFlags & 7) != 0) {
							met = 1;
						}
						break;
					case 25:
						if (GameCanvas.actors[6] != null && GameCanvas.actors[6].parts[0].animIndex == 1) {
							met = 1;
						}
						break;
					case 26:
						if (GameCanvas.actors[6] != null && GameCanvas.actors[6].parts[0].animIndex != 1) {
							met = 1;
						}
						break;
					case 27:
						// From story step 5, any of status bits 8, 0x10 or 0x20.
						if (GameCanvas.storyStep >= 5 && (statusFlags & 0x38) != 0) {
							met = 1;
						}
						break;
					case 28:
						if (GameCanvas.actors[7] != null && GameCanvas.actors[7].parts[0].animIndex == 1) {
							met = 1;
						}
						break;
					case 29:
						if (GameCanvas.actors[7] != null && GameCanvas.actors[7].parts[0].animIndex != 1) {
							met = 1;
						}
						break;
					case 31:
						if (signalFlag) {
							signalFlag = false;
							met = 1;
						}
						break;
					case 33:
						if (nearUnit != null && nearUnit.slot == 0) {
							met = 1;
						}
						break;
					case 34:
						if (GameCanvas.storyStep > 29 && slot == 3 && (flagBits & 0x800) != 0 && GameCanvas.actors[10] != null) {
							int dist;
							if (slot == 3) {
								dist = 0;
							} else {
								int dx = Math.abs((posX / 11 >> 8) - (GameCanvas.actors[10].posX / 11 >> 8));
								int dy = Math.abs((posY / 11 >> 8) - (GameCanvas.actors[10].posY / 11 >> 8));
								dist = dy <= dx ? dx : dy;
							}
							// Claim pattern shared with conditions 85 and 132: it passes when word
							// 0 has no bits set (testFlagBit with mask -1) or only this slot's
							// bit, and then sets the slot's bit, so only one slot holds it at a
							// time.
							if (dist <= 5 && (GameCanvas.actors[10].flagBits & 1) == 0 && GameCanvas.actors[10].parts[0].animIndex != -1
									&& (!testFlagBit(0, -1) || isOnlyFlag(0, slot))) {
								setFlagBit(0, slot);
								met = 1;
							}
						}
						break;
					case 35:
						// Holds while the ball (actor 10) moves, or while the camera follows the
						// ball and the cursor moves.
						if (!GameCanvas.actors[10].isMoving() && (GameCanvas.cameraTarget != GameCanvas.actors[10] || !GameCanvas.actors[5].isMoving())) {
							break;
						}
						met = 1;
						break;
					case 36: {
						Actor ball;
						// Holds when actor 15 + slot exists, is not frozen and has a body part.
						if ((ball = GameCanvas.actors[15 + slot]) != null && (ball.flagBits & 1) == 0 && ball.parts[0] != null) {
							met = 1;
						}
						break;
					}
					case 38:
						if (GameCanvas.cutsceneActive) {
							met = 1;
						}
						break;
					case 39:
						// In game state 2, holds once every used slot is in state 239 in the
						// current mode and no action runs. It then focuses the active slot, or
						// else lastFoundSlot from an earlier failing check, and fires event 25.
						if (GameCanvas.gameState == 2) {
							int allDone = 1;
							for (int other = 0; other < 9; other++) {
								if (GameCanvas.isSlotUsed(other) && (GameCanvas.actors[other].currentState != 239
										|| GameCanvas.slotFlags[other][1] != GameCanvas.gameMode)) {
									lastFoundSlot = other;
									allDone = 0;
									break;
								}
							}
							if (allDone != 0 && GameCanvas.currentAction == 0) {
								if (GameCanvas.activeSlot >= 0) {
									GameCanvas.focusOnActor(GameCanvas.activeSlot);
								} else {
									GameCanvas.focusOnActor(lastFoundSlot);
								}
								GameCanvas.runEvent(25, 0);
								met = 1;
							}
						}
						break;
					case 42:
						if (counter == 0) {
							met = 1;
						}
						break;
					case 43:
						if (slot == 0) {
							met = 1;
						}
						break;
					case 44:
						if (slot == 3) {
							met = 1;
						}
						break;
					case 46:
						if (partner.parts[0].finished) {
							met = 1;
						}
						break;
					case 48:
						if (GameCanvas.isSlotUsed(slot)) {
							met = 1;
						}
						break;
					case 49:
						if (alarmTriggered) {
							met = 1;
						}
						break;
					case 50:
						if (alarmTriggered) {
							alarmTriggered = false;
							met = 1;
						}
						break;
					case 54:
						// Conditions 54 to 56 compare the story step with the mark set by opcode
						// 51.
						if (GameCanvas.progressMark == GameCanvas.storyStep) {
							met = 1;
						}
						break;
					case 55:
						if (GameCanvas.storyStep > GameCanvas.progressMark) {
							met = 1;
						}
						break;
					case 56:
						if (GameCanvas.storyStep < GameCanvas.progressMark) {
							met = 1;
						}
						break;
					case 57:
						if (GameCanvas.slotFlags[slot][1] != GameCanvas.gameMode) {
							met = 1;
						}
						break;
					case 58: {
						Actor other = GameCanvas.actors[3];
						// The combinedMagnitude of the offset to actor 3 must be at most 12288,
						// which is 48 pixels.
						if (GameCanvas.combinedMagnitude(other.posX - posX, other.posY - posY) <= 12288) {
							met = 1;
						}
						break;
					}
					case 59:
						if (!GameCanvas.isBusy()) {
							met = 1;
						}
						break;
					case 61:
						// Holds during action 2 or 3 when the event unit is slot 10.
						if (GameCanvas.currentAction != 2 && GameCanvas.currentAction != 3 || GameCanvas.eventUnit == null
								|| GameCanvas.eventUnit.slot != 10) {
							break;
						}
						met = 1;
						break;
					case 62:
						if (GameCanvas.gameMode == 0 && slot == 3 && GameCanvas.storyStep >= 27) {
							met = 1;
						}
						break;
					case 63:
						if (GameCanvas.gameMode == 0 && (partner.posX / 11 >> 8 != lastTileX || partner.posY / 11 >> 8 != lastTileY)) {
							met = 1;
						}
						break;
					case 64:
						if (GameCanvas.gameMode == 0) {
							Actor ball = GameCanvas.actors[10];
							// Holds in mode 0 with no action running when the ball lies in zone 2
							// and flag 0x100 is clear.
							if (GameCanvas.currentAction == 0 && GameCanvas.getZoneAt(ball.posX, ball.posY) == 2 && (flagBits & 0x100) == 0) {
								met = 1;
							}
						}
						break;
					case 65:
						if (slot == 4) {
							met = 1;
						}
						break;
					case 66:
						met = 1;
						// Fails if any used unit of this mode is in state 106, 107 or 110;
						// condition 67 fails in the same way for states 108 and 105.
						for (int other = 0; other < 9; other++) {
							if (GameCanvas.isSlotUsed(other) && GameCanvas.slotFlags[other][1] == GameCanvas.gameMode
									&& GameCanvas.actors[other].currentState != 108 && GameCanvas.actors[other].currentState != 105
									&& (GameCanvas.actors[other].currentState == 106 || GameCanvas.actors[other].currentState == 107
									|| GameCanvas.actors[other].currentState == 110)) {
								met = 0;
								break;
							}
						}
						break;
					case 67:
						met = 1;
						for (int other = 0; other < 9; other++) {
							if (GameCanvas.isSlotUsed(other) && GameCanvas.slotFlags[other][1] == GameCanvas.gameMode
									&& GameCanvas.actors[other].currentState != 109 && GameCanvas.actors[other].currentState != 104
									&& (GameCanvas.actors[other].currentState == 108 || GameCanvas.actors[other].currentState == 105)) {
								met = 0;
								break;
							}
						}
						break;
					case 68:
						if ((statusFlags & 1) != 0) {
							met = 1;
						}
						break;
					case 69:
						if ((statusFlags & 2) != 0) {
							met = 1;
						}
						break;
					case 70:
						if ((statusFlags & 4) != 0) {
							met = 1;
						}
						break;
					case 71:
						if ((statusFlags & 8) != 0) {
							met = 1;
						}
						break;
					case 72:
						if ((statusFlags & 0x10) != 0) {
							met = 1;
						}
						break;
					case 73:
						if ((statusFlags & 0x20) != 0) {
							met = 1;
						}
						break;
					case 76:
						if (GameCanvas.gameMode == 3) {
							met = 1;
						}
						break;
					case 77:
						if (GameCanvas.gameMode != 3) {
							met = 1;
						}
						break;
					case 78:
						// From story step 36, on a map-0 tile outside mode 6, holds with status
						// bit 0x40. It also holds when stat 0 is below 2000 and the cooldown from
						// opcode 72 has run out.
						if (GameCanvas.storyStep >= 36 && GameCanvas.gameMode != 6
								&& GameCanvas.map[(posY / 11 >> 8) * GameCanvas.mapWidth + (posX / 11 >> 8)] == 0) {
							if ((statusFlags & 0x40) != 0) {
								met = 1;
								break;
							}
							if (getStat(0) < 2000 && timers[1] < 0) {
								met = 1;
							}
						}
						break;
					case 81:
						if (partner != null && GameCanvas.combinedMagnitude(partner.posX - posX, partner.posY - posY) <= 12288) {
							met = 1;
						}
						break;
					case 84:
						// Stat 0 above 5000 and a roll of 0 from randomInRange(0, 2).
						if (getStat(0) > 5000 && GameCanvas.randomInRange(0, 2) == 0) {
							met = 1;
						}
						break;
					case 85: {
						Actor ball;
						// Claims word 8 when the slot 25 ball is moving within 5 tiles on both
						// axes.
						if ((ball = GameCanvas.actors[25]) != null) {
							int dx = Math.abs((posX / 11 >> 8) - (ball.posX / 11 >> 8));
							int dy = Math.abs((posY / 11 >> 8) - (ball.posY / 11 >> 8));
							if (Math.max(dx, dy) <= 5 && ball.isMoving()
									&& (!testFlagBit(8, -1) || isOnlyFlag(8, slot))) {
								setFlagBit(8, slot);
								met = 1;
							}
						}
						break;
					}
					case 86: {
						Actor ball;
						if ((ball = GameCanvas.actors[25]) != null && ball.isMoving()) {
							met = 1;
						}
						break;
					}
					case 87: {
						Actor ball = GameCanvas.actors[25];
						// Holds when the event unit is slot 25 during action 2 or 3, or when that
						// ball is in state 2.
						if ((GameCanvas.currentAction != 2 && GameCanvas.currentAction != 3 || GameCanvas.eventUnit == null
								|| GameCanvas.eventUnit.slot != 25) && ball.currentState != 2) {
							break;
						}
						met = 1;
						break;
					}
					case 89:
						if (isInRegion(200 + slot)) {
							met = 1;
						}
						break;
					case 91:
						// In mode 2 during action 8, with timers[2] run out and the cursor's part
						// 2 on animation 1, holds when the unit stands exactly two tiles below the
						// cursor. It also counts a hit and fires event 51.
						if (GameCanvas.gameMode == 2 && GameCanvas.currentAction == 8 && timers[2] == -1
								&& GameCanvas.actors[5].parts[2].animIndex == 1) {
							int tx = posX / 11 >> 8;
							int ty = posY / 11 >> 8;
							int ox = GameCanvas.actors[5].posX / 11 >> 8;
							int oy = GameCanvas.actors[5].posY / 11 >> 8;
							if (tx == ox && ty == oy + 2) {
								GameCanvas.hitCount++;
								GameCanvas.runEvent(51, 0);
								met = 1;
							}
						}
						break;
					case 92:
						// Ends a glide: once stepCount reaches 0 the unit stops and snaps to the
						// exact target, removing the remainder left by the integer step velocity.
						if (stepCount <= 0) {
							velX = 0;
							velY = 0;
							posX = targetX;
							posY = targetY;
							met = 1;
						}
						break;
					case 93:
						if (GameCanvas.gameState == 2) {
							met = 1;
						}
						break;
					case 95:
						if (GameCanvas.gameMode == 3 && GameCanvas.isBusy()) {}
						break;
					case 96:
						if (!GameCanvas.menuOpen && !GameCanvas.dialogActive) {
							met = 1;
						}
						break;
					case 97:
						if (GameCanvas.isUnitReady(GameCanvas.actors[15 + slot], 0)) {
							met = 1;
						}
						break;
					case 98:
						for (int other = 0; other < 9; other++) {
							if (other != slot && GameCanvas.isSlotUsed(other) && isInRegion(200 + other)) {
								met = 1;
								break;
							}
						}
						break;
					case 101: {
						int tx = posX / 11 >> 8;
						int ty = posY / 11 >> 8;
						Actor guard;
						// A guard (actor 6 here, actor 7 in condition 102) on animation 1 within 3
						// tiles on both axes, while stat 2 (stat 1 for 102) is below 5000.
						if ((guard = GameCanvas.actors[6]) != null && guard.parts[0].animIndex == 1
								&& Math.abs(tx - (guard.posX / 11 >> 8)) <= 3 && Math.abs(ty - (guard.posY / 11 >> 8)) <= 3
								&& getStat(2) < 5000) {
							met = 1;
						}
						break;
					}
					case 102: {
						int tx = posX / 11 >> 8;
						int ty = posY / 11 >> 8;
						Actor guard;
						if ((guard = GameCanvas.actors[7]) != null && guard.parts[0].animIndex == 1
								&& Math.abs(tx - (guard.posX / 11 >> 8)) <= 3 && Math.abs(ty - (guard.posY / 11 >> 8)) <= 3
								&& getStat(1) < 5000) {
							met = 1;
						}
						break;
					}
					case 103:
						// Fails while some unit is active and another unit shares this tile.
						// Otherwise it holds, except that in mode 2 with more than one unit only
						// the turn slot passes.
						if (anyUnitActive() && !isTileFree()) {
							break;
						}
						if (GameCanvas.countOccupiedSlots() > 1) {
							if (GameCanvas.gameMode == 2) {
								if (slot == GameCanvas.turnSlot) {
									met = 1;
								}
								break;
							}
							met = 1;
							break;
						}
						met = 1;
						break;
					case 105:
						if (GameCanvas.getZoneAt(posX, posY) != 0) {
							met = 1;
						}
						break;
					case 106:
						if (GameCanvas.getZoneAt(posX, posY) == 0) {
							met = 1;
						}
						break;
					case 108:
						if ((flagBits & 0x4000) != 0) {
							met = 1;
						}
						break;
					case 109:
						if ((flagBits & 0x8000) != 0) {
							met = 1;
						}
						break;
					case 110:
						if (GameCanvas.gameMode == 3 && (flagBits & 0x1000) != 0) {
							met = 1;
						}
						break;
					case 111:
						if (getStat(0) >= 6500) {
							met = 1;
						}
						break;
					case 115:
						if (GameCanvas.currentAction == 20 && GameCanvas.cameraTarget != null && GameCanvas.cameraTarget.slot == 12) {
							met = 1;
						}
						break;
					case 116:
						if (GameCanvas.currentAction == 20 && GameCanvas.cameraTarget != null && GameCanvas.cameraTarget.slot == 11) {
							met = 1;
						}
						break;
					case 121: {
						Actor ball;
						// Holds when the ball is more than one tile away on some axis, and fails
						// when there is no ball.
						if ((ball = GameCanvas.actors[10]) != null) {
							int dx = Math.abs((posX / 11 >> 8) - (ball.posX / 11 >> 8));
							int dy = Math.abs((posY / 11 >> 8) - (ball.posY / 11 >> 8));
							if (dx <= 1 && dy <= 1) {
								break;
							}
							met = 1;
						}
						break;
					}
					case 122:
						// Blocked and not next to actor 12; condition 123 checks actor 11 instead.
						if (reachedBlocked && !isAdjacentTo(12)) {
							met = 1;
						}
						break;
					case 123:
						if (reachedBlocked && !isAdjacentTo(11)) {
							met = 1;
						}
						break;
					case 124:
						if (locationClaimed) {
							met = 1;
						}
						break;
					case 125:
						if (!locationClaimed) {
							met = 1;
						}
						break;
					case 128:
						if (treasureFlag) {
							met = 1;
						}
						break;
					case 129:
						if (!treasureFlag) {
							met = 1;
						}
						break;
					case 130:
						if (GameCanvas.gameMode == 0) {
							met = 1;
						}
						break;
					case 131: {
						int tx = posX / 11 >> 8;
						int ty = posY / 11 >> 8;
						int wx = GameCanvas.waypointX[GameCanvas.waypointCount - 1] / 11 >> 8;
						int wy = GameCanvas.waypointY[GameCanvas.waypointCount - 1] / 11 >> 8;
						// Fails only while the unit stands on the last waypoint and the hunt is
						// not done.
						if (tx == wx && ty == wy && !GameCanvas.huntDone) {
							break;
						}
						met = 1;
						break;
					}
					case 132:
						if (GameCanvas.huntReady && GameCanvas.huntActive && (!testFlagBit(9, -1) || isOnlyFlag(9, slot))) {
							setFlagBit(9, slot);
							met = 1;
						}
						break;
					case 133:
						if (GameCanvas.gameMode == 3) {
							met = 1;
						}
						break;
					case 134:
						// Only story step 17 passes.
						if (GameCanvas.storyStep > 16 && GameCanvas.storyStep <= 17) {
							met = 1;
						}
						break;
					default:
						break;
				}
				if (met == 0) {
					return 0;
				}
			}
		}
		// Every selected condition held, or none was selected.
		return 1;
	}

	/**
	 * True when any of the first countOccupiedSlots actors is in a state other than 153.
	 */
	private static boolean anyUnitActive() {
		for (int i = 0; i < GameCanvas.countOccupiedSlots(); i++) {
			if (GameCanvas.actors[i].currentState != 153) {
				return true;
			}
		}
		return false;
	}

	/**
	 * False when another used, unfrozen unit outside state 153 stands on this unit's tile.
	 */
	private boolean isTileFree() {
		int tx = posX / 11 >> 8;
		int ty = posY / 11 >> 8;
		for (int other = 0; other < 9; other++) {
			if (other != slot && GameCanvas.isSlotUsed(other) && GameCanvas.actors[other].currentState != 153
					&& !GameCanvas.actors[other].isFrozen() && GameCanvas.actors[other].isAtTile(tx, ty)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks whether this unit's tile is one of the offset tiles around actor index.
	 */
	private boolean isAdjacentTo(int index) {
		int tx = posX / 11 >> 8;
		int ty = posY / 11 >> 8;
		Actor other = GameCanvas.actors[index];
		int ox = other.posX / 11 >> 8;
		int oy = other.posY / 11 >> 8;
		byte[] offsets;
		if (GameCanvas.spriteSheets[11] == null) {
			offsets = adjacentOffsetsA;
		} else {
			offsets = adjacentOffsetsB;
		}
		for (int i = 0; i < offsets.length; i += 3) {
			if (tx == ox + offsets[i + 0] && ty == oy + offsets[i + 1]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Leaving a state first runs its intro if that never ran, then its outro in phase 2; both may
	 * change nextState or partner. The new state then starts with its intro pending, the pending
	 * partner adopted and the condition mask cleared.
	 */
	final void setState(int state) {
		if (currentState != -1 && statePhase == 0 && stateScripts[currentState][1] != 0) {
			runScript();
		}
		if (currentState != -1 && stateScripts[currentState][3] != 0) {
			statePhase = 2;
			runScript();
		}
		currentState = state;
		if (pendingPartner != null) {
			partner = pendingPartner;
			pendingPartner = null;
		}
		for (int i = 0; i < 5; i++) {
			conditionMask[i] = 0;
		}
		statePhase = 0;
	}

	/**
	 * Reads count 2-byte values into args and advances scriptPos past them.
	 */
	private final void readArgs(int count) {
		for (int i = 0; i < count; i++) {
			args[i] = GameCanvas.readShort(scriptCode, scriptPos);
			scriptPos += 2;
		}
	}

	/**
	 * Path following runs every unpaused frame. Script turns rotate through deployOrder so one
	 * unit gets a turn per frame, unless the unit is in state 219 or the cursor is in state 4, 5,
	 * 17, 18 or 19. Turns are held back while GameCanvas is busy and this unit type is busy.
	 */
	final void update() {
		if (!GameCanvas.paused) {
			if (!needsRepath) {
				followPath();
			}
			if ((!GameCanvas.isBusy() || !GameCanvas.isUnitTypeBusy(unitType)) && isActive
					&& (deployOrder[GameCanvas.frameCounter % deployedCount] == slot || GameCanvas.actors[slot].currentState == 219
					|| GameCanvas.actors[5].currentState == 17 || GameCanvas.actors[5].currentState == 18
					|| GameCanvas.actors[5].currentState == 19 || GameCanvas.actors[5].currentState == 4
					|| GameCanvas.actors[5].currentState == 5)) {
				processTurn();
			}
		}
	}

	/**
	 * Frozen means flag bit 0 is set and the body is hidden; bit 0 alone with a visible body does
	 * not count.
	 */
	private boolean isFrozen() {
		if((flagBits & (1<<0)) != 0) {
			if(parts[0].animIndex == -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the facing 0 to 3 that steps from (x, y) to (tx, ty), or -1 when the target is not
	 * one of the four neighbours.
	 */
	private static int findDirection(int x, int y, int tx, int ty) {
		for(int i=0; i<4; i++) {
			int nx = x + dirDeltas[(i<<1)+0];
			int ny = y + dirDeltas[(i<<1)+1];
			if(tx == nx && ty == ny)
				return i;
		}
		return -1;
	}

	/**
	 * Starts action 0 for this slot, shows part 1 animation 12 and sets delayTimer so that part is
	 * hidden after 32 main runs.
	 */
	private void triggerAlarm() {
		GameCanvas.eventArgs[0] = (byte) slot;
		GameCanvas.setCurrentActionFor(0, (Actor) null);
		setPartAnim(1, 12);
		delayTimer = 32;
		timerA = 60;
	}

	/**
	 * Positions every visible part for drawing. The origin is world position minus camera plus
	 * screen offset, all in 8.8 fixed point, lifted by airHeight for parts flagged 0x10. Actors
	 * with flag bit 3 are only positioned here, since the canvas display list paints their parts.
	 */
	final void updateParts(int screenX, int screenY, int cameraX, int cameraY) {
		if ((flagBits & (1<<0)) != 0)
			return;

		for (int i = 0; i < parts.length; i++) {
			AnimatedSprite part;

			if ((part = parts[i]) == null || part.animIndex==-1)
				continue;

			// Slot 11's parts trail the followed sprite: the offset moves 77/256, about 30%, of
			// the remaining gap per frame. When following stops, the offset shrinks to 179/256 of
			// itself each frame.
			if (slot == 11) {
				if (GameCanvas.followIndex >= 0) {
					AnimatedSprite followed = GameCanvas.getFollowSprite();
					if (currentState == 27) {
						posX = GameCanvas.actors[GameCanvas.followIndex].posX;
						posY = GameCanvas.actors[GameCanvas.followIndex].posY;
						part.offsetX = 0;
						part.offsetY = 0;
					} else if (GameCanvas.currentAction == 0 && followed.animIndex != -1) {
						// The trailing offset is computed once, while timers[2] still holds
						// Integer.MAX_VALUE, from the followed sprite's local rect plus 5 pixels.
						if (timers[2] == Integer.MAX_VALUE) {
							int[] rect = followed.getLocalRect(false);
							int radiusX = Math.abs(rect[0] >> 8) + 5;
							int radiusY = Math.abs(rect[1] >> 8) + 5;
							timers[2] = GameCanvas.sineTable[64] * radiusX;
							timers[3] = -(GameCanvas.sineTable[0] * radiusY);
						}
						int px = posX + part.offsetX;
						int py = posY + part.offsetY;
						int tx = GameCanvas.getFollowX() + timers[2];
						int ty = GameCanvas.getFollowY() + timers[3];
						part.offsetX += (((tx - px) * 77) >> 8);
						part.offsetY += (((ty - py) * 77) >> 8);
					} else {
						GameCanvas.followIndex = -1;
						part.offsetX = 0;
						part.offsetY = 0;
					}
				} else if (part.offsetX != 0 || part.offsetY != 0) {
					part.offsetX = (part.offsetX * 179) >> 8;
					part.offsetY = (part.offsetY * 179) >> 8;
				} else {
					part.offsetX = 0;
					part.offsetY = 0;
				}
			}

			part.originX = posX - (cameraX << 8) + (screenX << 8);
			part.originY = posY - (cameraY << 8) + (screenY << 8);
			if ((part.flags & 0x10) != 0) {
				part.originY -= airHeight;
			}

			if ((flagBits & (1<<3)) == 0) {
				part.paint(GameCanvas.backBufferGraphics);
				part.nextFrame();
			}
		}
	}

	/**
	 * A spriteParts value of 0 or less leaves parts null.
	 */
	Actor(int slot, int spriteParts) {
		this.slot = slot;
		if(spriteParts > 0) {
			parts = new AnimatedSprite[spriteParts];
			return;
		}
		parts = null;
	}

	/**
	 * x and y come in whole pixels and are shifted to 8.8 fixed point. Pet slots require
	 * spawnArgs, since spawnArgs[4] adds flag bits.
	 */
	final void initialize(int flags, int x, int y, short[] spawnArgs) {
		if(spawnArgs != null) {
			unitType = spawnArgs[1];
		}

		this.flagBits = flags;
		this.posX = x<<8;
		this.posY = y<<8;
		this.velX = 0;
		this.velY = 0;
		this.accelX = 0;
		this.accelY = 0;
		this.facing = 0;
		this.pendingFacing = -1;
		this.placementSlot = -1;
		inZone = false;
		atEdge = false;

		switch(slot) {
			case 0: case 1: case 2:
			case 3: case 4:
			case 8:
				createPart(0, 0+(slot-0));
				createPart(1, 19);
				createPart(2, 14);
				if (GameCanvas.gameMode == 6)
					parts[0].animIndex = 1;
				setPartDepth(0, 6);
				setPartDepth(1, 14);
				setPartDepth(2, 14);
				timers = new int[7];
				timers[0] = -1;
				timers[1] = -1;
				timers[2] = -1;
				timers[4] = -1;
				GameCanvas.unitFlags[slot] |= 7;
				facing = 3;
				flagBits |= spawnArgs[4] & 0xffff;
				resetState();
				initPath();
				break;
			case 25:
				// Slot 25 resets the shared landed flag, then uses slot 10's setup with its own
				// sheet and placement row.
				hasLandedStatic = false;
				 // fall through
			case 10:
				{
					int sheet;
					if(slot==25) {
						sheet=46;
						placementSlot=19;
					} else {
						// GameCanvas has 37 sheets (none at 43): the object takes sheet 13, after
						// the other two objects' sheets 11 and 12.
						sheet=13;
						placementSlot=0;
					}
					createPart(0, sheet);
					createPart(1, sheet);
					createPart(2, sheet);

					parts[0].depth = 5;
					parts[1].depth = 0;
					parts[2].depth = 5;
					setPartFlags(0, 0x10);
					flagBits |= (1<<3)|(1<<7);
					// Part 1 of an object holds the spots its encounter puts the pet at.
					if(slot==10 && GameCanvas.storyStep >= 0x1b) {
						setPartAnim(0, 0);
						setPartAnim(1, 0);
					} else if (slot == 25 && (GameCanvas.storyFlags & 4) != 0) {
						setPartAnim(0, 0);
					}
					currentState = 0;
				}
				break;
			case 5:
				// timers[0] and timers[1] hold the step goal (-1 for none); timers[2] and
				// timers[3] start at the largest int.
				timers = new int[4];
				timers[0] = -1;
				timers[1] = -1;
				timers[2] = 0x7fffffff;
				timers[3] = 0x7fffffff;
				// GameCanvas gives the cursor 3 parts and has 37 sheets (none at 47, 48, 85): all
				// three parts use sheet 10.
				createPart(0, 10);
				parts[0].depth = 30;
				createPart(1, 10);
				parts[1].depth = 29;
				createPart(2, 10);
				parts[2].depth = 29;
				currentState = 2;
				flagBits |= (1<<3)|(1<<4);
				commandState = 0;
				break;
			case 6:
			case 12:
				timers = new int[1];
				timers[0] = -1;
				createPart(0, 11);
				createPart(1, 11);
				createPart(2, 11);
				setPartDepth(0, 3);
				setPartDepth(1, 0);
				setPartDepth(2, 4);
				setPartAnim(0, 0);
				if (slot == 12)
					setPartAnim(1, 0);
				parts[0].looping = false;
				// 0x400c8 sets bits 3, 6 and 7, plus occupancy size 4 in bits 16 to 19; the
				// placement row depends on the game mode.
				flagBits |= 0x400c8;
				placementSlot = 1 + GameCanvas.gameMode;
				break;
			case 7:
			case 11:
				timers = new int[1];
				timers[0] = -1;
				createPart(0, 12);
				createPart(1, 12);
				createPart(2, 12);
				setPartDepth(0, 3);
				setPartDepth(1, 0);
				setPartDepth(2, 5);
				setPartAnim(0, 0);
				if (slot == 11)
					setPartAnim(1, 0);
				parts[0].looping = false;
				flagBits |= 0x400c8;
				GameCanvas.unitFlags[slot] |= 1;
				placementSlot = 3 + GameCanvas.gameMode;
				break;
			case 15:
				createPart(0, 44);
				createPart(1, 44);
				setPartDepth(0, 4);
				setPartDepth(1, 10);
				setPartAnim(0, 0);
				setPartAnim(1, 4);
				// Sets bits 3, 6, 7 and 17, the last giving occupancy size 2.
				flagBits |= (1<<3) | (1<<6) | (1<<7) | (1<<17);
				placementSlot = 9;
				break;
			case 22:
				createPart(0, 45);
				setPartDepth(0, 4);
				if((GameCanvas.storyFlags & (1<<8)) != 0) {
					setPartAnim(0, 1);
				} else if((GameCanvas.storyFlags & (1<<7)) != 0) {
					setPartAnim(0, 0);
				} else {
					setPartAnim(0, -1);
				}
				flagBits |= (1<<3) | (1<<6) | (1<<7) | (1<<17);
				placementSlot = 16;
				break;
			case 23:
				createPart(0, 50);
				setPartDepth(0, 4);
				if((GameCanvas.storyFlags & (1<<6)) != 0) {
					setPartAnim(0, 2);
				} else if((GameCanvas.storyFlags & (1<<5)) != 0) {
					setPartAnim(0, 0);
				} else {
					setPartAnim(0, -1);
				}
				flagBits |= (1<<3) | (1<<6) | (1<<7) | (1<<17);
				placementSlot = 17;
				break;
			case 26:
				createPart(0, 17);
				setPartDepth(0, 3);
				flagBits |= (1<<3) | (1<<7);
				break;
			case 31:
				createPart(0, 21);
				setPartDepth(0, 5);
				flagBits |= (1<<3) | (1<<7);
				break;
			case 42:
				createPart(0, 49);
				setPartDepth(0, 14);
				setPartAnim(0, 0);
				resetState();
				currentState = 39;
				flagBits |= (1<<3);
				break;
			case 56:
				createPart(0, 55);
				createPart(1, 55);
				setPartDepth(0, 5);
				setPartDepth(1, 10);
				setPartAnim(0, 1);
				setPartAnim(1, 0);
				flagBits |= (1<<3);
				break;
			case 57:
				createPart(0, 76);
				createPart(1, 76);
				createPart(2, 76);
				setPartDepth(0, 3);
				setPartDepth(1, 3);
				setPartDepth(2, 3);
				setPartAnim(0, 13);
				setPartAnim(1, 15);
				flagBits |= (1<<3)|(1<<7);
				break;
			case 58:
				createPart(0, 76);
				createPart(1, 76);
				createPart(2, 76);
				setPartDepth(0, 3);
				setPartDepth(1, 0);
				setPartDepth(2, 3);
				setPartAnim(0, 2);
				setPartAnim(1, 4);
				flagBits |= (1<<3)|(1<<7);
				break;
			case 59:
				createPart(0, 76);
				createPart(1, 76);
				createPart(2, 76);
				setPartDepth(0, 3);
				setPartDepth(1, 3);
				setPartDepth(2, 3);
				setPartAnim(0, 0);
				setPartAnim(1, 16);
				flagBits |= (1<<3)|(1<<7);
				break;
			case 60:
				createPart(0, 76);
				createPart(1, 76);
				createPart(2, 76);
				setPartDepth(0, 5);
				setPartDepth(1, 3);
				setPartDepth(2, 5);
				setPartAnim(0, 8);
				setPartAnim(1, 9);
				flagBits |= (1<<3)|(1<<7);
				break;
			case 61:
				createPart(0, 76);
				createPart(1, 76);
				createPart(2, 76);
				setPartDepth(0, 8);
				setPartDepth(1, 3);
				setPartDepth(2, 9);
				setPartAnim(0, 11);
				setPartAnim(1, 10);
				flagBits |= (1<<3)|(1<<7);
				break;
			case 62:
				createPart(0, 76);
				createPart(1, 76);
				createPart(2, 76);
				setPartDepth(0, 8);
				setPartDepth(1, 8);
				setPartDepth(2, 9);
				setPartAnim(0, 18);
				setPartAnim(1, 17);
				flagBits |= (1<<3)|(1<<7);
				break;
			case 63:
				createPart(0, 74);
				setPartDepth(0, 0);
				setPartAnim(0, 0);
				flagBits |= (1<<3);
				break;
			case 64:
				createPart(0, 83);
				setPartDepth(0, 4);
				setPartAnim(0, 0);
				flagBits |= (1<<3);
				break;
			case 65: case 66: case 67: case 68:
				createPart(0, 84);
				setPartDepth(0, 4);
				// Slots 65 to 68 take their animation from spawnArgs[4].
				setPartAnim(0, spawnArgs[4]);
				flagBits |= (1<<3);
				break;
			case 71:
				createPart(0, 88);
				createPart(1, 89);
				createPart(2, 90);
				createPart(3, 91);
				parts[0].palette = GameCanvas.handPalette;
				parts[1].palette = GameCanvas.handPalette;
				parts[2].palette = GameCanvas.handPalette;
				parts[3].palette = GameCanvas.handPalette;
				timers=new int[1];
				timers[0] = -1;
				setPartAnim(0,-1);
				setPartAnim(1,-1);
				setPartAnim(2,-1);
				setPartAnim(3,-1);
				currentState = 1;
				break;
			case 72:
				createPart(0, 95);
				setPartDepth(0, 8);
				setPartAnim(0, spawnArgs[4]);
				flagBits |= (1<<3);
				break;
			case 73:
				createPart(0, 95);
				setPartDepth(0, 3);
				setPartAnim(0, spawnArgs[4]);
				flagBits |= (1<<3);
				break;
			default:
				break;
		}

		// A stored placement replaces the spawn position. If the stored row is unset (a zero
		// coordinate), or this is slot 12 before story step 4, the spawn position is stored
		// instead. A stored spot where the body cannot be placed is replaced by the spawn
		// position.
		if(placementSlot != -1) {
			if (GameCanvas.placements[placementSlot][0] == 0 || GameCanvas.placements[placementSlot][1] == 0 || (slot == 12 && GameCanvas.storyStep < 4)) {
				GameCanvas.placements[placementSlot][0] = posX;
				GameCanvas.placements[placementSlot][1] = posY;
			} else {
				this.posX = GameCanvas.placements[placementSlot][0];
				this.posY = GameCanvas.placements[placementSlot][1];
				if (this.parts[0] != null) {
					this.parts[0].originX = posX;
					this.parts[0].originY = posY;
					if (this.parts[0].animIndex != -1 && !GameCanvas.canPlaceAt(this.parts[0], GameCanvas.placements[placementSlot][0], GameCanvas.placements[placementSlot][1])) {
						this.posX = x<<8;
						this.posY = y<<8;
						GameCanvas.placements[placementSlot][0] = posX;
						GameCanvas.placements[placementSlot][1] = posY;
					}
				}
			}
			if (this.parts[0] != null) {
				this.parts[0].originX = posX;
				this.parts[0].originY = posY;
			}
		}

		// Actors with flag bit 3 put their parts in the canvas display list, and markOccupied
		// reserves the area given by bits 16 to 19.
		if((flagBits & (1<<3)) != 0) {
			for(int i=0; i<parts.length; i++)
				if(parts[i] != null)
					GameCanvas.pushHead(parts[i]);
			if((flagBits>>16 & 0xf) != 0) {
				GameCanvas.markOccupied(parts[0], this.posX, this.posY, (flagBits>>16&0xf));
			}
		}
	}

	/**
	 * A new trigger is ignored while none is pending and the control unit is in state 1.
	 */
	static void setTrigger(int value) {
		if(trigger != 0 || GameCanvas.controlUnit.currentState != 1) {
			trigger = value;
		}
	}

	/**
	 * The body palette uses handLook % 6 and the other parts handLook % 3; for example, look 4
	 * gives body palette 4 and part palette 1.
	 */
	public final void applyHandLook() {
		GameCanvas.handPalette = GameCanvas.handLook % 3;
		parts[0].palette = GameCanvas.handLook % 6;
		parts[1].palette = GameCanvas.handPalette;
		parts[2].palette = GameCanvas.handPalette;
		parts[3].palette = GameCanvas.handPalette;
		setLookAnim(-1);
	}

	/**
	 * Rebuilds images for all four parts in their palettes, but only when part 0 has a sheet.
	 */
	public final void buildPartImages() {
		if (parts[0].sheet != null) {
			parts[0].sheet.buildImages(parts[0].palette, 0, -1, -1);
			parts[1].sheet.buildImages(parts[1].palette, 0, -1, -1);
			parts[2].sheet.buildImages(parts[2].palette, 0, -1, -1);
			parts[3].sheet.buildImages(parts[3].palette, 0, -1, -1);
		}
	}

	/**
	 * Looks 0 to 2 show the body with part 3, looks 3 to 5 the body with part 1, and any other
	 * look only part 2.
	 */
	private void setLookAnim(int anim) {
		if (GameCanvas.handLook >= 0 && GameCanvas.handLook <= 5) {
			setPartAnim(0, anim);
			if (GameCanvas.handLook == 0 || GameCanvas.handLook == 1 || GameCanvas.handLook == 2) {
				setPartAnim(3, anim);
				setPartAnim(2, -1);
				setPartAnim(1, -1);
			} else if (GameCanvas.handLook == 3 || GameCanvas.handLook == 4 || GameCanvas.handLook == 5) {
				setPartAnim(1, anim);
				setPartAnim(2, -1);
				setPartAnim(3, -1);
			}
		} else {
			setPartAnim(2, anim);
			setPartAnim(0, -1);
			setPartAnim(1, -1);
			setPartAnim(3, -1);
		}
	}

	/**
	 * Even states set up an animation and fall through to the odd state that waits, so each setup
	 * runs once. commandState drives the changes: 0 hides the cursor and 2 plays animation 7,
	 * returning to shown with command 1 when it ends. 3 shows animation 5 until the command
	 * changes.
	 */
	private void updateCursor() {
		switch(this.currentState) {
			case 0:
				this.setPartAnim(0, -1);
				this.flagBits |= (1<<0);
				this.velX = 0;
				this.velY = 0;
				currentState = 1;
			case 1:
				if(commandState == 1) {
					currentState = 2;
					return;
				}
				break;
			case 2:
				this.setPartAnim(1, -1);
				this.setPartAnim(2, -1);
				this.parts[0].flags &= ~(1<<8);
				this.flagBits &= ~(1<<0);
				currentState = 3;
			case 3:
				if(GameCanvas.targetUnit != null) {
					// With a target unit outside story steps 19, 57 and 58, the cursor stays in
					// state 3 (state 0 in mode 6) until leaveFlag is set. It then starts following
					// the target and shows animation 5.
					if(GameCanvas.storyStep != 0x13 && (GameCanvas.storyStep>=0x3b || GameCanvas.storyStep<=0x38)) {
						if(!GameCanvas.leaveFlag) {
							if(GameCanvas.gameMode == 6) {
								currentState = 0;
								return;
							}
							currentState = 3;
							return;
						}
						GameCanvas.followIndex = GameCanvas.targetUnit.slot;
						setPartAnim(0,5);
					}
				} else if(GameCanvas.currentAction == 0) {
					setPartAnim(0,6);
				}

				if(commandState == 0) {
					currentState = 0;
					return;
				}
				if(commandState == 2) {
					currentState = 6;
					return;
				}
				if(commandState == 3 && GameCanvas.storyStep != 0x13 && (GameCanvas.storyStep>=0x3b || GameCanvas.storyStep<=0x38)) {
					currentState = 4;
					return;
				}
				break;
			case 4:
				setPartAnim(0, 5);
				this.flagBits &= ~(1<<0);
				currentState = 5;
			case 5:
				if(commandState != 3) {
					currentState = 2;
					return;
				}
				break;
			case 6:
				setPartAnim(0, 7);
				currentState = 7;
			case 7:
				if(commandState == 0) {
					currentState = 0;
					return;
				}
				if(isPartDone(0)) {
					currentState = 2;
					commandState = 1;
					return;
				}
				break;
			case 16:
				// States 16 and 18 play animation 4 forward and backward; state 19 returns to
				// state 2 when the reversed play ends.
				setPartAnim(0, 4);
				parts[0].looping=false;
				flagBits &= ~(1<<0);
				currentState = 17;
				GameCanvas.playSound(0x13);
				parts[0].flags |= 0x100;
			case 17:
				return;
			case 18:
				parts[0].reversed = true;
				flagBits &= ~(1<<0);
				currentState = 19;
				parts[0].flags |= 0x100;
			case 19:
				if(parts[0].finished) {
					GameCanvas.playSound(0);
					currentState = 2;
					parts[0].reversed = false;
					parts[0].looping = true;
					return;
				}
				break;
			case 24:
				setPartAnim(0, 2);
				parts[0].looping = true;
				currentState = 25;
			case 25:
				return;
			case 26:
				setPartAnim(0, 0);
				setPartAnim(1, 0);
				currentState = 27;
			case 27:
				return;
			case 28:
				setPartAnim(0, -1);
				setPartAnim(2, -1);
				setPartAnim(3, 10);
				currentState = 29;
			case 29:
				return;
			case 30:
				setPartAnim(0, -1);
				flagBits |= (1<<0);
				this.velX = 0;
				this.velY = 0;
				currentState = 31;
				break;
			case 32:
				// After animation 8 ends, the cursor returns to shown and clears the treasure
				// owner, which must be set when this state runs.
				parts[0].looping = false;
				setPartAnim(0, 8);
				currentState = 33;
			case 33:
				if(isPartDone(0)) {
					parts[0].looping = true;
					currentState = 2;
					commandState = 1;
					GameCanvas.treasureOwner.treasureFlag = false;
					GameCanvas.treasureOwner = null;
					return;
				}
				break;
			case 34:
				setPartAnim(0, 1);
			case 35:
				return;
			default:
				break;
		}
	}

	/**
	 * Hand state machine with the same set-up-then-wait pattern. In state 7 the pending trigger
	 * picks the next step: 1 goes to state 4, 6 to 14, 7 to 22, 8 to 24 and 9 to 26.
	 */
	private void advanceState() {
		switch (this.currentState) {
			case 0:
				this.flagBits |= (1 << 0);
				currentState = 1;
			case 1:
				if (trigger == 0) {
					currentState = 2;
					return;
				}
				break;
			case 2:
				this.flagBits &= ~(1 << 0);
				this.setLookAnim(0);
				currentState = 3;
			case 3:
				currentState = 6;
				return;
			case 4:
				this.setLookAnim(1);
				currentState = 5;
			case 5:
				currentState = 0;
				return;
			case 6:
				this.setLookAnim(2);
				currentState = 7;
			case 7:
				switch (trigger) {
					case 1:
						currentState = 4;
						return;
					case 6:
						currentState = 14;
						return;
					case 7:
						currentState = 22;
						return;
					case 8:
						currentState = 24;
						return;
					case 9:
						currentState = 26;
						break;
					default:
						break;
				}
				return;
			case 8:
				currentState = 9;
			case 9:
				if (isPartDone(0) && isPartDone(2)) {
					currentState = 10;
					return;
				}
				break;
			case 10:
				currentState = 11;
			case 11:
				if (isPartDone(0) && isPartDone(2)) {
					this.currentState = 14;
					return;
				}
				break;
			case 14:
				this.setLookAnim(4);
				this.currentState = 15;
			case 15:
				if (isPartDone(0) && !isPartDone(2)) {
					return;
				}
				break;
			case 16:
				currentState = 17;
			case 17:
				if (isPartDone(0) && isPartDone(2)) {
					this.currentState = 18;
					return;
				}
				break;
			case 18:
				currentState = 19;
			case 19:
				if (isPartDone(0) && isPartDone(2)) {
					currentState = 22;
					return;
				}
				break;
			case 22:
				this.setLookAnim(6);
				currentState = 23;
				break;
			case 24:
				this.setLookAnim(7);
				currentState = 25;
			case 25:
				if (isPartDone(0) && !isPartDone(2)) {
					return;
				}
				break;
			case 26:
				this.setLookAnim(8);
				currentState = 27;
			case 27:
				if (isPartDone(0) && !isPartDone(2)) {
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Parts start hidden (animation -1) with depth -2, placed at the actor's pixel position.
	 */
	final void createPart(int index, int sheet) {
		this.parts[index] = new AnimatedSprite(GameCanvas.spriteSheets[sheet], this.posX>>8, this.posY>>8);
		AnimatedSprite part = this.parts[index];
		part.animIndex = -1;
		part.depth = -2;
	}

	final void release() {
		destroyParts();
		pathTiles = null;
		timers = null;
	}

	/**
	 * Parts in the display list (flag bit 3) are unlinked before being dropped; a treasure marker
	 * loses its sheet so it is no longer drawn.
	 */
	private void destroyParts() {
		if(parts != null) {
			for(int i=0; i<parts.length; i++) {
				if(parts[i] != null) {
					if((this.flagBits & (1<<3)) != 0) {
						GameCanvas.unlink(parts[i]);
					}
					parts[i] = null;
				}
			}
			parts = null;
		}
		if(treasureMarker != null) {
			treasureMarker.sheet = null;
		}
	}

	final void boostStat(int statIdx, int amount) {
		addStatValue(statIdx, amount);
	}

	/**
	 * One decay step per call: each current stat drops by its rate and stops at 0.
	 */
	final void decayStats() {
		for(int i=0; i<5; i++) {
			currentStats[slot][i] -= decayRates[slot][i];
			if(currentStats[slot][i] < 0) {
				currentStats[slot][i] = 0;
			}
		}
	}

	final void addStatValue(int statIdx, int amount) {
		if(statIdx < 0 || statIdx >= 5)
			return;
		// Values are capped at 10000 but not at 0 here. decayStats floors at 0.
		currentStats[slot][statIdx] += amount;
		if(currentStats[slot][statIdx] > 10000) {
			currentStats[slot][statIdx] = 10000;
		}
	}

	/**
	 * Returns -1 for an index outside 0 to 4.
	 */
	final int getStat(int statIdx) {
		if(statIdx < 0 || statIdx >= 5)
			return -1;
		return currentStats[slot][statIdx];
	}

	final void setStat(int statIdx, int value) {
		if(statIdx < 0 || statIdx >= 5)
			return;
		currentStats[slot][statIdx] = value;
	}

	/**
	 * Gives the actor its own 700-entry path buffer and an empty path.
	 */
	private void initPath() {
		openHead = -1;
		pathTiles = new short[700];
		pathIndex = -1;
	}

	// A* search from (sx, sy) to (ex, ey); the path is stored backwards in pathTiles
	private boolean findPath(int sx, int sy, int ex, int ey, boolean adjacent) {
		// Tiles of guards 6 and 7 when they are not in state 3; -10 matches no tile.
		int guardTileA = -10;
		int guardTileB = -10;
		if (GameCanvas.actors[6] != null && GameCanvas.actors[6].currentState != 3) {
			Actor guard = GameCanvas.actors[6];
			int gx = guard.posX / 11 >> 8;
			guardTileA = (guard.posY / 11 >> 8) * GameCanvas.mapWidth + gx;
		}
		if (GameCanvas.actors[7] != null && GameCanvas.actors[7].currentState != 3) {
			Actor guard = GameCanvas.actors[7];
			int gx = guard.posX / 11 >> 8;
			guardTileB = (guard.posY / 11 >> 8) * GameCanvas.mapWidth + gx;
		}
		// dir is the direction of the step that reached the tile being expanded, starting with the
		// unit's facing. Moving on in another direction costs 30 extra, so straighter paths win.
		int dir = facing;
		for (int i = 0; i < 700; i++) {
			cameFrom[i] = -1;
			openPrev[i] = -1;
			openNext[i] = -1;
			costSoFar[i] = 0;
			heuristic[i] = 0;
			pathTiles[i] = 0;
		}
		openHead = -1;
		int current = sy * GameCanvas.mapWidth + sx;
		while (current != -1) {
			openRemove(current);
			int currentCost = costSoFar[current];
			// mark as closed
			costSoFar[current] = -1;
			heuristic[current] = -1;
			int cx = current % GameCanvas.mapWidth;
			int cy = current / GameCanvas.mapWidth;
			if (cx == ex && cy == ey) {
				break;
			}
			for (int n = 0; n < 4; n++) {
				int nx = cx + dirDeltas[(n << 1) + 0];
				int ny = cy + dirDeltas[(n << 1) + 1];
				if (nx >= 0 && nx < GameCanvas.mapWidth && ny >= 0 && ny < GameCanvas.mapHeight) {
					int next = ny * GameCanvas.mapWidth + nx;
					// Map rules apply only when header byte 17 is not -1. Tile 2 needs flag 0x100
					// or 0x200, and stays closed to slot 2 in state 189. Tile 4 is open only in
					// states 180 and 241, and tiles 3 and 6 need 0x200. Obstacle layer 1 blocks,
					// layer 2 blocks outside the unit's home region, and tiles held by blockedBy
					// block. From a tile a guard stands on, no neighbour is entered.
					if (GameCanvas.headerBytes[17] != -1) {
						byte tile;
						if ((tile = GameCanvas.map[next]) == 2 && (flagBits & 0x300) == 0) {
							tile = 1;
						} else if (current != guardTileA && current != guardTileB) {
							if (tile == 2 && slot == 2 && currentState == 189) {
								tile = 1;
							} else if (tile == 4 && currentState != 241 && currentState != 180) {
								tile = 1;
							} else if (tile != 3 && tile != 6 || (flagBits & 0x200) != 0) {
								if (GameCanvas.hasObstacle(nx, ny, 1)) {
									tile = 1;
								} else if (GameCanvas.hasObstacle(nx, ny, 2)) {
									if (!isTileInRegion(200 + slot, nx, ny)) {
										tile = 1;
									}
								} else if (blockedBy != -1 && GameCanvas.mapTiles[next] == blockedBy) {
									tile = 1;
								}
							} else {
								tile = 1;
							}
						} else {
							tile = 1;
						}
						if (tile == 1) {
							continue;
						}
					}
					// A neighbour is entered only if no unit holds it or it shares a column or row
					// with the goal, and only if it is not closed.
					if ((GameCanvas.mapTiles[next] == -1 || nx == ex || ny == ey) && costSoFar[next] != -1) {
						// turning costs extra
						int cost = currentCost + 10 + (dir == n ? 0 : 30);
						int adx = Math.abs(nx - ex);
						int ady;
						int estimate;
						// Estimate: 14 per diagonal step plus 10 per straight step. Example: 3
						// columns and 1 row away gives 14 * 1 + 10 * 2 = 34.
						if ((ady = Math.abs(ny - ey)) <= adx) {
							estimate = 14 * ady + 10 * (adx - ady);
						} else {
							estimate = 14 * adx + 10 * (ady - adx);
						}
						// A tile is already open when it has a link or is the head. An open tile
						// whose new route is cheaper gets the new parent and is re-sorted.
						if (openPrev[next] == -1 && openNext[next] == -1 && openHead != next) {
							cameFrom[next] = (short) current;
							costSoFar[next] = (short) cost;
							heuristic[next] = (short) estimate;
							openInsert(next);
						} else if (costSoFar[next] > cost) {
							cameFrom[next] = (short) current;
							costSoFar[next] = (short) cost;
							openRemove(next);
							openInsert(next);
						}
					}
				}
			}
			// The cheapest open tile is expanded next, and dir is set from its parent: a larger
			// column means it was entered moving right (3), a smaller one left (2), a larger row
			// down (1), otherwise up (0).
			if ((current = openHead) != -1) {
				short prev = cameFrom[current];
				if (current % GameCanvas.mapWidth != prev % GameCanvas.mapWidth) {
					if (current % GameCanvas.mapWidth > prev % GameCanvas.mapWidth) {
						dir = 3;
						continue;
					}
					dir = 2;
					continue;
				}
				if (current / GameCanvas.mapWidth > prev / GameCanvas.mapWidth) {
					dir = 1;
					continue;
				}
				dir = 0;
			}
		}
		// An empty open list means the goal could not be reached.
		if (current == -1) {
			pathIndex = -1;
			return adjacent;
		}
		// Follows cameFrom back from the goal, so pathTiles runs from goal to start and pathIndex
		// ends on the start tile. Example: start S, then A, then goal G gives [G, A, S] and
		// pathIndex 2. The return value is the adjacent argument, not success.
		pathIndex = 0;
		for (; current != -1; current = cameFrom[current]) {
			pathTiles[pathIndex++] = (short) current;
		}
		pathIndex--;
		return adjacent;
	}

	// inserts a tile into the open list, sorted by estimated total cost
	private void openInsert(int tile) {
		if (openHead == -1) {
			openHead = tile;
			return;
		}
		int score = costSoFar[tile] + heuristic[tile];
		for (int n = openHead; n != -1; n = openNext[n]) {
			// Equal scores go before existing entries.
			if (costSoFar[n] + heuristic[n] >= score) {
				if (openPrev[n] == -1) {
					openHead = tile;
				} else {
					short prev = openPrev[n];
					openNext[prev] = (short) tile;
				}
				openPrev[tile] = openPrev[n];
				openNext[tile] = (short) n;
				openPrev[n] = (short) tile;
				return;
			}
			if (openNext[n] == -1) {
				openNext[n] = (short) tile;
				openPrev[tile] = (short) n;
				return;
			}
		}
	}

	/**
	 * Unlinks a tile from the open list; a tile that is not in the list only has its links reset.
	 */
	private void openRemove(int tile) {
		if (openNext[tile] != -1) {
			short next = openNext[tile];
			openPrev[next] = openPrev[tile];
		}
		if (openHead == tile) {
			openHead = openNext[tile];
		} else if (openPrev[tile] != -1) {
			short prev = openPrev[tile];
			openNext[prev] = openNext[tile];
		}
		openPrev[tile] = -1;
		openNext[tile] = -1;
	}

	/**
	 * Per-frame pet update. It picks the part 1 icon from idle state, stats and story, then runs
	 * the spawn ticks. It then keeps GameCanvas.mapTiles in step with the unit's position, and
	 * stops or reroutes the unit when the next tile belongs to another unit.
	 */
	private void updateAi() {
		if (idleTimer >= 0) {
			idleTimer++;
		}

		if (idleTimer > 100) {
			this.setPartAnim(1, -1);
			idleTimer = -1;
			idleFlag = false;
		}

		// Icon priority: hidden for flag bit 21 or a hidden body, then idle icon 5. Next is icon 0
		// when stat 0 is used up outside mode 6, early in mode 0 or in state 238, then icon 6 when
		// stat 2 is below 5000, then icon 7 when only stat 1 is below 5000.
		if ((this.flagBits & 2097152) != 0 || this.parts[0].animIndex == -1) {
			this.setPartAnim(1, -1);
		} else if (idleFlag) {
			if (isActive)
				this.setPartAnim(1, 5);
			if (idleTimer == -1)
				idleTimer = 0;
		} else if (getStat(0) <= 0 && GameCanvas.gameMode != 6 || GameCanvas.storyStep < 5 && GameCanvas.gameMode == 0 || currentState == 238) {
			if (isActive)
				this.setPartAnim(1, 0);
		} else if (GameCanvas.gameMode != 6 && (getStat(2) < 5000 && getStat(1) < 5000 || getStat(2) < 5000)) {
			if (isActive)
				this.setPartAnim(1, 6);
		} else if (GameCanvas.gameMode != 6) {
			if (getStat(1) < 5000) {
				if (isActive)
					this.setPartAnim(1, 7);
			} else if (this.parts[1].animIndex == 7) {
				this.setPartAnim(1, -1);
			}
		}

		if (GameCanvas.storyStep >= 40 && GameCanvas.storyStep <= 41) {
			this.setPartAnim(1, 5);
			if ((this.flagBits & 2097152) != 0) {
				this.setPartAnim(1, -1);
			}
		}

		if (GameCanvas.storyStep >= 70 && GameCanvas.storyStep <= 72 && GameCanvas.gameMode == 0) {
			sceneFlag = true;
			if (sceneFlag) {
				this.setPartAnim(2, 1);
			}
		} else if (this.parts[2].animIndex != 2) {
			sceneFlag = false;
			this.setPartAnim(2, -1);
		}

		if (stage >= 49 && stage <= 59) {
			this.setPartAnim(1, -1);
		}

		handleSpawn();
		// blockedBy lasts one frame: it is cleared here and set again below only when the unit
		// replans around a blocker.
		blockedBy = -1;

		// A linked unit sits where its partner will be next frame and moves its tile claim along
		// with it.
		if (linked && partner != null) {
			int oldTile = (partner.posY / 11 >> 8) * GameCanvas.mapWidth + (partner.posX / 11 >> 8);
			posX = partner.posX + partner.velX;
			posY = partner.posY + partner.velY;
			int newTile = (posY / 11 >> 8) * GameCanvas.mapWidth + (posX / 11 >> 8);
			if (newTile != oldTile && GameCanvas.mapTiles[oldTile] == (byte) slot) {
				GameCanvas.mapTiles[oldTile] = (byte) (-1);
			}
			if (GameCanvas.mapTiles[newTile] == (byte) (-1))
				GameCanvas.mapTiles[newTile] = (byte) slot;
		} else {
			if (isMoving()) {
				int fromTile = (posY / 11 >> 8) * GameCanvas.mapWidth + (posX / 11 >> 8);
				int toTile = ((posY + velY) / 11 >> 8) * GameCanvas.mapWidth + ((posX + velX) / 11 >> 8);
				byte toOwner = GameCanvas.mapTiles[toTile];
				int zoneFlag = GameCanvas.getZoneAt(posX + velX, posY + velY) == 1 ? 1 : 0;
				// the next tile is taken by another unit that is not waiting for this one
				if (toOwner != -1 && fromTile != toTile && toOwner != slot && parts[0].depth != 14
						&& GameCanvas.actors[toOwner] != null
						&& (GameCanvas.actors[toOwner].flagBits & (1 << 0)) == 0
						&& GameCanvas.actors[toOwner].parts[0].animIndex != -1
						&& GameCanvas.actors[toOwner].blockedBy != slot
						|| zoneFlag != 0) {
					// When the blocked tile is the path's last tile (pathTiles[pathStart]) or the
					// step enters zone 1, the unit stops and asks for a new plan.
					int ntx = (posX + velX) / 11 >> 8;
					int nty = (posY + velY) / 11 >> 8;
					if (ntx == pathTiles[pathStart] % GameCanvas.mapWidth
							&& nty == pathTiles[pathStart] / GameCanvas.mapWidth
							|| zoneFlag != 0) {
						needsRepath = true;
						reachedBlocked = true;
						velX = 0;
						velY = 0;
						setPartAnim(0, 8 + facing);
					} else if (pathIndex - pathStart == 1 && GameCanvas.mapTiles[pathTiles[pathStart]] != -1) {
						needsRepath = true;
						reachedBlocked = true;
						velX = 0;
						velY = 0;
						setPartAnim(0, 8 + facing);
					} else {
						// Otherwise it stops for this frame and replans from its tile to the same
						// end, with blockedBy making the blocker's tiles walls for that search.
						Actor blocker;
						if ((blocker = GameCanvas.actors[GameCanvas.mapTiles[nty * GameCanvas.mapWidth + ntx]]) != null
								&& this.currentState == 106 && blocker.currentState == 108) {
							waitCount++;
						} else {
							waitCount = 0;
						}
						if (waitCount >= 5) {
							needsRepath = true;
							reachedBlocked = true;
							this.velX = 0;
							this.velY = 0;
							setPartAnim(0, 8 + facing);
						}

						int curTx = posX / 11 >> 8;
						int curTy = posY / 11 >> 8;
						velX = 0;
						velY = 0;
						setPartAnim(0, 8 + facing);
						destX = pathTiles[pathStart] % GameCanvas.mapWidth;
						destY = pathTiles[pathStart] / GameCanvas.mapWidth;
						blockedBy = toOwner;
						planPath(curTx, curTy, false);
						if (pathIndex < 0) {
							reachedBlocked = true;
							needsRepath = true;
							velX = 0;
							velY = 0;
							setPartAnim(0, 8 + facing);
						} else {
							pendingFacing = this.getDirectionToTile(curTx, curTy);
						}
					}
				} else {
					// A free step moves the claim: the old tile is released if this slot held it,
					// and the new tile is claimed if it is free.
					if (fromTile != toTile && GameCanvas.mapTiles[fromTile] == slot) {
						GameCanvas.mapTiles[fromTile] = (byte) (-1);
					}
					if (GameCanvas.mapTiles[toTile] == (byte) (-1)) {
						GameCanvas.mapTiles[toTile] = (byte) slot;
					}
				}
			} else {
				// A standing unit always claims its own tile, overwriting any other owner.
				int tile = (this.posY / 11 >> 8) * GameCanvas.mapWidth + (this.posX / 11 >> 8);
				GameCanvas.mapTiles[tile] = (byte) this.slot;
			}

			if (carrying && this.partner != null) {
				this.partner.posX = posX;
				this.partner.posY = posY;
			}
		}

		// Part 1 is placed relative to the body using the body's local rect and hotspot; the pixel
		// hotspots are shifted to fixed point.
		if (this.parts[1].animIndex != -1 && this.parts[0].animIndex != -1) {
			int[] pos = this.parts[0].getLocalRect(false);
			this.parts[1].offsetX = 0;
			this.parts[1].offsetY = pos[1] - pos[3];
			this.parts[1].offsetX += this.parts[0].getHotspot(false) << 8;
			this.parts[1].offsetY += this.parts[0].getHotspot(true) << 8;
		}

		if (this.parts[2].animIndex != -1) {
			if (this.parts[0].animIndex == 16) {
				int[] pos = this.parts[0].getLocalRect(false);
				this.parts[2].offsetX = 0;
				this.parts[2].offsetY = pos[1] - pos[3];
			} else if (this.parts[2].animIndex != 2 && this.parts[2].animIndex != 1) {
				this.setPartAnim(2, -1);
			}
		}

		// timers[4] shows part 3 with animation 10 while it counts down and hides it when it drops
		// below 0.
		if (timers[4] >= 0) {
			if (--timers[4] < 0) {
				this.setPartAnim(3, -1);
				return;
			}
			this.setPartAnim(3, 10);
		}
	}

	/**
	 * Starts a grid step towards dir (0 to 3, or 4 to 7 for diagonals) and stores the goal in
	 * timers[0] and timers[1] for step to stop at. Returns true when already moving, for dir -1,
	 * or when the step starts. Returns false when the goal tile type is invalid, is a wall with
	 * wallsBlock set, or lies outside GameCanvas.currentRegion.
	 */
	final boolean tryMoveInDirection(int dir, boolean wallsBlock) {
		if(isMoving())
			return true;
		if(dir == -1)
			return true;
		int dirX = dir;
		int dirY = dir;

		// diagonal directions split into a horizontal and a vertical part
		if(dir == 7) {
			dirX = 2;
			dirY = 0;
		} else if(dir == 4) {
			dirX = 3;
			dirY = 0;
		} else if(dir == 6) {
			dirX = 2;
			dirY = 1;
		} else if(dir == 5) {
			dirX = 3;
			dirY = 1;
		}

		final int tx = posX / 11 >> 8;
		final int ty = posY / 11 >> 8;
		int tox = tx + dirDeltas[(dirX<<1)+0];
		int toy = ty + dirDeltas[(dirY<<1)+1];
		boolean step = false;
		int steps = 0;

		// In follow mode the step keeps extending one tile at a time while the followed sprite can
		// be placed, and steps grows by 4 frames per extra tile.
		if (GameCanvas.currentAction == 0 && GameCanvas.followMode && GameCanvas.followIndex >= 0) {
			int savedX = this.posX;
			int savedY = this.posY;
			steps = 4;
			while (true) {
				this.posX = (tox * 11 << 8) + 1280;
				this.posY = (toy * 11 << 8) + 1280;
				GameCanvas.blockedFlag = false;
				if (GameCanvas.canPlace(GameCanvas.getFollowSprite(), GameCanvas.getFollowX(),
						GameCanvas.getFollowY()) || (GameCanvas.followIndex < 9 && GameCanvas.blockedFlag)) {
					steps += 4;
					tox += dirDeltas[(dirX << 1) + 0];
					toy += dirDeltas[(dirY << 1) + 1];
				} else {
					this.posX = savedX;
					this.posY = savedY;
					break;
				}
			}
		}
		// In state 17 the goal row is kept at 2 or more.
		if (currentState == 17 && toy < 2) {
			toy = 2;
		}

		final int movX = (tox *11<<8)+1280 - this.posX;
		final int movY = (toy *11<<8)+1280 - this.posY;
		final int goalX = this.posX + movX;
		final int goalY = this.posY + movY;

		int tileKind;
		if ((tileKind = GameCanvas.getTileType(goalX / 11 >> 8, goalY / 11 >> 8)) >= 0) {
			if (wallsBlock && tileKind == 1)
				step = false;
			else
				step = true;
		} else
			step = false;
		if (step && GameCanvas.currentRegion >= 200) {
			if (!isInRegionAt(GameCanvas.currentRegion, goalX, goalY)) {
				return false;
			}
		}
		if (step) {
			this.timers[0] = goalX;
			this.timers[1] = goalY;
			this.facing = dirX;

			// Velocity covers the move in 2 frames, or in steps frames in follow mode, and a
			// positive value is raised by 1. Example: one tile right is 2816, so velX = 1408 + 1 =
			// 1409.
			if (steps == 0) {
				velX = movX >> 1;
				velY = movY >> 1;
			} else {
				velX = movX / steps;
				velY = movY / steps;
			}

			if (this.velX > 0)
				velX++;

			if (this.velY > 0)
				velY++;

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Guard state machine. States 0 and 1 wait, and return the cursor to state 0 after animations
	 * 27 and 28 on slot 12 or 18 to 20 on slot 11. States 10 and 11 play a transition chosen by
	 * the current animation, and 12 and 13 raise the depths before falling into the state 2
	 * animation below. States 14 and 15 wait 48 frames and raise the alarm.
	 */
	private void updateGuard() {
		int anim = this.parts[0].animIndex;
		switch (this.currentState) {
			case 0:
			case 1:
				if ((this.slot == 12 && this.parts[0].animIndex == 27 || this.slot == 12 && this.parts[0].animIndex == 28) && this.isPartDone(0)) {
					if (this.parts[0].animIndex == 27 || this.parts[0].animIndex == 28) {
						this.setPartAnim(0, 1);
					}
					GameCanvas.actors[GameCanvas.findUnitSlot(5)].currentState = 0;
				}
				if (this.slot == 11 && (this.parts[0].animIndex == 18 || this.parts[0].animIndex == 19 || this.parts[0].animIndex == 20) && this.isPartDone(0)) {
					if (this.parts[0].animIndex != 18 && this.parts[0].animIndex != 19) {
						if (this.parts[0].animIndex == 20) {
							this.setPartAnim(0, 1);
						}
					} else {
						this.setPartAnim(0, 1);
					}
					GameCanvas.actors[GameCanvas.findUnitSlot(5)].currentState = 0;
					return;
				}
				return;
			case 2:
				break;
			case 3:
				return;
			case 10:
				if (anim != 9 && anim != 10) {
					if (anim == 13) {
						this.setPartAnim(0, 14);
					} else {
						this.setPartAnim(0, 5);
					}
				} else {
					this.setPartAnim(0, 6);
				}

				this.currentState = 11;
			case 11:
				GameCanvas.actors[5].setPartAnim(0, -1);
				// When the animation ends, the resting animation is chosen from the one started in
				// state 10, the occupied area is marked again and part depths return to 8 and 0.
				if (this.parts[0].finished) {
					if (anim == 6) {
						this.setPartAnim(0, 0);
					} else if (anim == 14) {
						this.setPartAnim(0, 11);
					} else {
						this.setPartAnim(0, 1);
					}

					GameCanvas.markOccupied(this.parts[0], this.posX, this.posY, this.flagBits >> 16 & 15);
					this.parts[0].depth = 8;
					this.parts[1].depth = 0;
					this.currentState = 0;
				}

				GameCanvas.playSound(0);
				return;
			case 12:
				if (anim == 0) {
					this.setPartAnim(0, 10);
				} else if (anim == 11) {
					this.setPartAnim(0, 12);
				} else {
					this.setPartAnim(0, 8);
				}

				this.parts[0].depth = 14;
				this.parts[1].depth = 12;
				this.setPartAnim(1, 4);
				this.setPartAnim(2, -1);
				this.currentState = 13;
			case 13:
				if (this.parts[0].finished) {
					this.currentState = 2;
					break;
				}
				return;
			case 14:
				GameCanvas.playSound(-1);
				this.setPartAnim(0, 0);
				this.stepCount = 48;
				this.currentState = 15;
			case 15:
				if (--this.stepCount == 0) {
					GameCanvas.playSound(0);
					GameCanvas.actors[5].currentState = 2;
					this.setPartAnim(0, 11);
					alarmTriggered = true;
					this.currentState = 0;
				}
				return;
			default:
				return;
		}
		// state 2: play the closing animation
		if (anim == 10) {
			this.setPartAnim(0, 9);
		} else if (anim == 12) {
			this.setPartAnim(0, 13);
		} else {
			this.setPartAnim(0, 7);
		}
		this.currentState = 3;
	}

	/**
	 * Ball 25 acts only after story flag 4 is set, and ball 10 only from story step 26, which also
	 * sets story flag 1. State 0 stops the ball and waits in state 1. State 2 launches it and
	 * falls into state 3, which picks the height animation for ball 25 and returns to 0 once the
	 * ball rests.
	 */
	private void updateBall() {
		if (this.slot != 25 || (GameCanvas.storyFlags & 4) != 0) {
			if (this.slot != 10 || GameCanvas.storyStep >= 26) {
				if (this.slot == 10 && GameCanvas.storyStep >= 26 && (GameCanvas.storyFlags & 1) == 0) {
					GameCanvas.storyFlags |= 1;
				}

				switch (this.currentState) {
					case 0:
						if (this.slot == 25) {
							this.setPartAnim(0, 0);
						}

						this.velX = 0;
						this.velY = 0;
						verticalSpeed = 0;
						this.currentState = 1;
						break;
					case 2:
						this.flagBits &= ~1;
						this.currentState = 3;
						if (this.slot == 10 && GameCanvas.powerA < 0) {
							GameCanvas.powerA = GameCanvas.randomInRange(0, 100);
							if (this.facing == 0) {
								GameCanvas.aimAngle = 64;
							} else if (this.facing == 1) {
								GameCanvas.aimAngle = 192;
							} else if (this.facing == 2) {
								GameCanvas.aimAngle = 128;
							} else {
								GameCanvas.aimAngle = 0;
							}
						}

						int power;
						if (this.slot == 10) {
							// Power runs from 1280 to 2560 for a power roll of 0 to 100; for
							// example, 50 gives 1920. The aim angle indexes the sine table masked
							// to 0 to 255.
							power = 1280 + 1280 * GameCanvas.powerA / 100;
						} else {
							power = 1280 + 1280 * GameCanvas.powerB / 100;
						}

						this.velX = GameCanvas.sineTable[GameCanvas.aimAngle & 255] * power >> 8;
						this.velY = -(GameCanvas.sineTable[64 - GameCanvas.aimAngle & 255] * power >> 8);
						if (this.slot == 10) {
							// Ball 10 starts with no vertical speed; ball 25 gets sineTable[50] *
							// power >> 8.
							verticalSpeed = 0;
						} else {
							verticalSpeed = GameCanvas.sineTable[50] * power >> 8;
						}

						this.accelX = 0;
						this.accelY = 0;
						if (this.slot == 10) {
							GameCanvas.powerA = -1;
						} else {
							GameCanvas.powerB = -1;
						}

						this.stepCount = 0;
					case 3:
						if (this.slot == 25) {
							if (this.airHeight >= 8192) {
								this.setPartAnim(0, 5);
							} else if (this.airHeight >= 7168) {
								this.setPartAnim(0, 4);
							} else if (this.airHeight >= 6144) {
								this.setPartAnim(0, 3);
							} else {
								this.setPartAnim(0, 2);
							}
						}

						if (!this.isMoving() && verticalSpeed == 0) {
							this.currentState = 0;
						}
						break;
					default:
						break;
				}

				// The resting spot is saved in the placement row, except while the camera follows
				// this ball during action 0x14.
				if (this.placementSlot != -1 && (GameCanvas.currentAction != 0x14 || GameCanvas.cameraTarget != this)) {
					GameCanvas.placements[this.placementSlot][0] = this.posX;
					GameCanvas.placements[this.placementSlot][1] = this.posY;
				}
			}
		}
	}

	/**
	 * Example: pixel 40 is tile 3, so posX becomes 3 * 11 + 5 = 38 pixels, 9728 in fixed point.
	 */
	public final void snapToTile() {
		this.posX = ((this.posX / 11 >> 8) * 11 << 8) + 1280;
		this.posY = ((this.posY / 11 >> 8) * 11 << 8) + 1280;
	}

	/**
	 * Creates twelve hidden sprite slots and zeroed positions for the spawn ticks in handleSpawn.
	 */
	static final void initSpawns() {
		spawnedEntities = new AnimatedSprite[12];
		spawnX = new int[12];
		spawnY = new int[12];

		for(int i = 0; i < 12; ++i) {
			spawnedEntities[i] = new AnimatedSprite(null, 0, 0);
			spawnedEntities[i].animIndex = -1;
		}

		for(int i = 0; i < 12; ++i) {
			spawnX[i] = 0;
			spawnY[i] = 0;
		}
	}

	private static void handleSpawn() {
		if (GameCanvas.gameMode == 0 && spawnLimit > 0 && GameCanvas.storyStep < 74) {
			// One sprite is spawned every 8 ticks until spawnLimit is reached. spawnLimit then
			// becomes -1, and leaving area 0 frees the arrays.
			if (spawnIndex < spawnLimit && (spawnIndex % 8) == 0) {
				AnimatedSprite sprite = new AnimatedSprite();
				sprite.sheet = GameCanvas.spriteSheets[87];
				spawnedEntities[spawnIndex / 8] = sprite;

				++spawnIndex;
				spawnX[spawnIndex / 8] = GameCanvas.actors[0].posX;
				spawnY[spawnIndex / 8] = GameCanvas.actors[0].posY;
				sprite.setAnimationIfChanged(0);
				sprite.flags = 32;
				sprite.depth = 0;
				sprite.palette = 0;
				if (spawnIndex / 8 < 4)
					sprite.setAnimation(0);
				else if (spawnIndex / 8 > 4 && spawnIndex / 8 < 8)
					sprite.setAnimation(4);
				else
					sprite.setAnimation(8);
				sprite.depth = 3;

				if (GameCanvas.actors[5].currentState != 16 && GameCanvas.actors[5].currentState != 17) {
					GameCanvas.pushHead(sprite);
				}
			} else if (spawnIndex < spawnLimit) {
				++spawnIndex;
			} else {
				spawnLimit = -1;
			}
		} else if (GameCanvas.gameMode != 0 && spawnLimit == -1) {
			if (spawnedEntities != null) {
				for (int i = 0; i < spawnedEntities.length; ++i){
					spawnedEntities[i] = null;
				}
				spawnedEntities = null;
			}
			spawnX = null;
			spawnY = null;
		}
	}

	final boolean moveToUnit(Actor other, boolean adjacent) {
		return moveToTile(other.posX / 11 >> 8, other.posY / 11 >> 8, adjacent);
	}

	/**
	 * Rolls tiles in the rectangle until one is walkable for this unit and, when minDistance is
	 * positive, at least minDistance away on some axis. Example: minDistance 3 accepts a tile 1
	 * right and 4 down but rejects one 2 right and 2 down. The result is left in tileX and tileY.
	 */
	private void pickRandomTile(int x, int y, int width, int height, int minDistance) {
		int tx = posX / 11 >> 8;
		int ty = posY / 11 >> 8;
		byte tile;
		do {
			int rx = GameCanvas.randomInRange(0, width);
			int ry = GameCanvas.randomInRange(0, height);
			tileX = x + rx;
			tileY = y + ry;
			if ((tile = GameCanvas.map[tileY * GameCanvas.mapWidth + tileX]) == 2 && (flagBits & 0x300) == 0) {
				tile = 1;
			} else if (tile == 3 && (flagBits & 0x200) == 0) {
				tile = 1;
			}
		} while (tile == 1 || tile == 6 || minDistance > 0 && Math.abs(tileX - tx) < minDistance && Math.abs(tileY - ty) < minDistance);
	}

	/**
	 * Region rectangles are stored in pixels and divided by 11 to get tiles.
	 */
	private void pickTileInRegion(int region, int minDistance) {
		int base = (region - 200) * 5;
		pickRandomTile(regions[base + 0] / 11, regions[base + 1] / 11, regions[base + 2] / 11, regions[base + 3] / 11, minDistance);
	}

	private void moveToRegion(int region) {
		pickTileInRegion(region, 0);
		moveToTile(tileX, tileY, false);
	}

	/**
	 * Stops the unit and plans a path to (tx, ty). Returns false only for a target off the map or
	 * not walkable for this unit. Otherwise it returns true, including when no path exists, in
	 * which case needsRepath and reachedBlocked are set.
	 */
	final boolean moveToTile(int tx, int ty, boolean adjacent) {
		needsRepath = false;
		this.velX = 0;
		this.velY = 0;
		this.pendingFacing = -1;

		if (tx < 0) {
			return false;
		}
		if (tx >= GameCanvas.mapWidth) {
			return false;
		}
		if (ty < 0) {
			return false;
		}
		if (ty >= GameCanvas.mapHeight) {
			return false;
		}

		// Walkability uses the same rules as pickRandomTile: tile 2 needs 0x100 or 0x200, tile 3
		// needs 0x200, and tiles 1 and 6 are never targets.
		if (GameCanvas.map != null) {
			byte tile;
			if ((tile = GameCanvas.map[ty * GameCanvas.mapWidth + tx]) == 2 && (flagBits & 0x300) == 0) {
				tile = 1;
			} else if (tile == 3 && (flagBits & 512) == 0) {
				tile = 1;
			}

			if (tile == 1 || tile == 6) {
				return false;
			}
		}

		final int x = posX / 11 >> 8;
		final int y = posY / 11 >> 8;

		int dir = findDirection(x, y, tx, ty);

		this.destX = tx;
		this.destY = ty;

		// A path is planned unless the unit already stands on the target, or adjacent asks for a
		// neighbour that is already adjacent. Those cases snap the unit to its tile centre and
		// only turn it to face the target.
		if ((x != tx || y != ty || adjacent) && (dir == -1 || !adjacent)) {
			this.planPath(x, y, adjacent);
			pendingFacing = this.getDirectionToTile(x, y);

			if (this.pendingFacing == -1) {
				needsRepath = true;
				reachedBlocked = true;
			}
		} else {
			// The tile centre is tile*11 pixels plus 5 pixels, in 8.8 fixed point. For tile 3 that
			// is 3*11<<8 + 1280 = 9728.
			posX = (x*11<<8) + 1280;
			posY = (y*11<<8) + 1280;
			velX = 0;
			velY = 0;
			pendingFacing = -1;
			if(dir>=0) {
				facing = dir;
				pendingFacing = dir;
			}
			reachedBlocked = true;
			needsRepath = true;
		}

		return true;
	}

	/**
	 * findPath leaves pathIndex on the start tile, so the decrement makes it point at the first
	 * tile to walk to; with no path it goes from -1 to -2.
	 */
	private void planPath(int x, int y, boolean adjacent) {
		boolean found = this.findPath(x, y, this.destX, this.destY, adjacent);
		--this.pathIndex;
		if (found) {
			// pathStart is the lowest index followPath steps down to. When adjacent was true the
			// goal entry 0 is skipped, so the unit stops next to the goal instead of on it.
			this.pathStart = 1;
		} else {
			this.pathStart = 0;
		}
	}

	/**
	 * Compares the next path tile with (tx, ty). The same tile keeps the facing, and a neighbour
	 * gives its direction 0 to 3 (pair index d >> 1). Anything else, or no path, gives -1.
	 */
	final int getDirectionToTile(int tx, int ty) {
		if (pathIndex >= 0 && pathIndex < pathTiles.length) {
			short tile = pathTiles[pathIndex];
			int px = tile % GameCanvas.mapWidth;
			int py = tile / GameCanvas.mapWidth;
			if (tx == px && ty == py) {
				return facing;
			}
			for (int d = 0; d < 8; d += 2) {
				int nx = tx + dirDeltas[d + 0];
				int ny = ty + dirDeltas[d + 1];
				if (nx == px && ny == py) {
					return d >> 1;
				}
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Advances along the path once the unit has reached the centre of the next path tile. Returns
	 * true when a turn is due, with pendingFacing set and the unit stopped at the tile centre for
	 * the next startWalkAnim.
	 */
	private boolean followPath() {
		if (!this.isMoving())
			return false;
		if(this.pathIndex<0) {
			reachedBlocked = true;
			this.needsRepath = true;
			return false;
		}

		int x = posX / 11 >> 8;
		int y = posY / 11 >> 8;
		short tile = pathTiles[pathIndex];
		int px = tile % GameCanvas.mapWidth;
		int py = tile / GameCanvas.mapWidth;
		if (x == px && y == py) {
			// The next position is converted to whole pixels. ntx and nty are the tile about to be
			// entered, and subX and subY are the pixel offset within it, from 0 to 10.
			int nx = (posX + this.velX) >> 8;
			int ny = (posY + this.velY) >> 8;
			int ntx = nx / 11;
			int nty = ny / 11;
			int subX = nx % 11;
			int subY = ny % 11;

			// Units with flag 0x200 switch to running (animation 17, speed 768) when the tile
			// ahead is type 3 or 6, is blocked, or is held by another unit.
			if ((this.flagBits & 0x200) != 0) {
				int nextTile = nty * GameCanvas.mapWidth + ntx;
				byte tileType;
				if ((tileType = GameCanvas.map[nextTile]) != 3 && tileType != 6 && !GameCanvas.isTileBlocked(nextTile)) {
					byte owner;
					if ((owner = GameCanvas.mapTiles[nextTile]) != -1 && owner != slot) {
						this.walkAnim = 17;
						this.walkSpeed = 768;
					}
				} else {
					walkAnim = 17;
					walkSpeed = 768;
				}
			}

			// wait until the tile centre is reached
			int dir = this.facing;
			// While heading left the unit is still short of the centre when subX is above 5; the
			// other three directions follow the same pattern. Turning before the centre would cut
			// corners.
			if (dir == 2 && subX > 5 || dir == 3 && subX < 5 || dir == 0 && subY > 5 || dir == 1 && subY < 5) {
				return false;
			}
			// On reaching pathStart the unit stops at the centre of the tile ahead and is marked
			// done. With pathStart above 0, pathIndex steps down once more and back forces a turn
			// to face that lower entry, which is the skipped goal tile when pathStart is 1.
			int back = 0;
			if (pathIndex > this.pathStart) {
				--pathIndex;
			} else {
				if ((flagBits & 512) != 0) {
					int nextTile = nty * GameCanvas.mapWidth + ntx;
					byte owner;
					if ((owner = GameCanvas.mapTiles[nextTile]) != -1 && owner != slot) {
						// If that tile is held by another unit, a unit with flag 0x200 steps back
						// by one frame's velocity and runs instead of stopping.
						this.posX -= this.velX;
						this.posY -= this.velY;
						this.walkAnim = 17;
						this.walkSpeed = 768;
						return false;
					}
				}

				posX = (ntx * 11 << 8) + 1280;
				posY = (nty * 11 << 8) + 1280;
				velX = 0;
				velY = 0;
				destX = x;
				destY = y;
				needsRepath = true;
				reachedBlocked = true;
				if (pathStart == 0) {
					return false;
				}
				back = 1;
				--pathIndex;
				if (pathIndex == -1) {
					return false;
				}
			}

			int newDir = this.getDirectionToTile(x, y);
			// Continuing straight needs no stop.
			if (back == 0 && newDir == dir) {
				return false;
			}
			pendingFacing = newDir;
			posX = (ntx * 11 << 8) + 1280;
			posY = (nty * 11 << 8) + 1280;
			velX = 0;
			velY = 0;
			if (this.pendingFacing >= 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * States 73, 75 and 96 to 103 count as hiding.
	 */
	final boolean isHiding() {
		if((this.currentState >= 96 && this.currentState <= 103) || this.currentState == 73 || this.currentState == 75) {
			return true;
		}
		return false;
	}

	final boolean isAtTile(int tx, int ty) {
		int x = posX / 11 >> 8;
		int y = posY / 11 >> 8;
		if(x==tx && y==ty) {
			return true;
		}
		return false;
	}

	/**
	 * Example: a combinedMagnitude of 7680 at speed 768 gives 10 steps. A target closer than speed
	 * gives stepCount 0 and leaves the velocity unchanged.
	 */
	private void glideTo(int x, int y, int speed) {
		this.targetX = x;
		targetY = y;
		stepCount = GameCanvas.combinedMagnitude(this.targetX - posX, targetY - posY) / speed;
		if (stepCount != 0) {
			velX = (this.targetX - posX) / stepCount;
			velY = (targetY - posY) / stepCount;
		}
	}

	/**
	 * Releases the owned tile, stores the active flag and hides the unit; isFrozen then holds,
	 * because part 0 is hidden with bit 0 set.
	 */
	final void freeze(boolean active) {
		int owned = (posY / 11 >> 8) * GameCanvas.mapWidth + (posX / 11 >> 8);
		GameCanvas.mapTiles[owned] = -1;
		this.isActive = active;
		setFrozen();
	}

	private void setFrozen() {
		flagBits |= 1;
		setPartAnim(0, -1);
		for (int i = 1; i < parts.length; i++) {
			if (parts[i] != null) {
				parts[i].flags |= 0x100;
			}
		}
	}

	/**
	 * Removes the slot from deployOrder by shifting later entries down, unlinks its parts and
	 * drops its sheets. deployedCount shrinks by one, which the rotation in update depends on.
	 */
	final void removeFromDeployment() {
		int length = deployOrder.length;
		int i = 0;
		while (i < length) {
			if (deployOrder[i] != slot) {
				i++;
				continue;
			}
			for (int j = i; j < length - 1; j++) {
				deployOrder[j] = deployOrder[j + 1];
			}
			break;
		}
		for (int j = 0; j < parts.length; j++) {
			if (parts[j] != null) {
				GameCanvas.unlink(parts[j]);
			}
		}
		parts[0].sheet = null;
		GameCanvas.spriteSheets[slot] = null;
		deployedCount--;
	}

	final void attachSprites() {
		int index = this.slot;
		// A pet joins the rotation when its slot is taken. GameCanvas gives a pet's part 0 the
		// slot's own sheet when it is made, so the shared sheet below is set only for a part
		// still without one.
		deployOrder[deployedCount] = this.slot;
		deployedCount++;
		if (parts[0].sheet == null) {
			// The shared frames are picked by the remapped index: cachedFrames[index / 3] with
			// palette slotGroups[index][1]. For example, index 4 uses frame set 1 and palette 1.
			if (GameCanvas.gameMode != 6 && this.slot < GameCanvas.countOccupiedSlots()) {
				index = GameCanvas.slotRemap[this.slot];
			}
			if (GameCanvas.gameMode == 4 && this.slot >= GameCanvas.countOccupiedSlots()) {
				for (int i = 0; i < GameCanvas.slotRemap.length && GameCanvas.slotRemap[i] != -1; i++) {
					if (GameCanvas.slotRemap[i] == this.slot) {
						index = i;
					}
				}
			}
			FrameData sheet = AnimatedSprite.cachedFrames[index / 3];
			sheet.currentPalette = slotGroups[index][1];
			AnimatedSprite.parentSheets[this.slot] = sheet;
			AnimatedSprite.parentSheets[this.slot].currentPalette = sheet.currentPalette;
			AnimatedSprite.parentSheets[this.slot].parentIndex = this.slot;
			parts[0].sheet = AnimatedSprite.cachedFrames[0];
			parts[0].sheet.parentIndex = this.slot;
			parts[0].parentIndex = this.slot;
			parts[0].sheet.currentPalette = sheet.currentPalette;
			parts[0].palette = sheet.currentPalette;
		}
	}

	/**
	 * Clears the hidden bit, shows the other parts again and marks parts of the screen for update;
	 * part 0 keeps its hidden animation until a script sets one.
	 */
	final void unfreeze() {
		isActive = true;
		flagBits &= ~1;
		for (int i = 1; i < parts.length; i++) {
			if (parts[i] != null) {
				parts[i].flags &= ~0x100;
			}
		}
		GameCanvas.updateMask |= 7;
	}

	final boolean isMoving() {
		if(velX == 0 && velY == 0)
			return false;
		return true;
	}

	final boolean isInRegion(int region) {
		return isInRegionAt(region, posX, posY);
	}

	private static boolean isInRegionAt(int region, int x, int y) {
		int base = (region - 200) * 5;
		int tx = x / 11 >> 8;
		int ty = y / 11 >> 8;
		// Region bounds are inclusive of the far edge tile. For a region at x 33 with width 33,
		// tiles 3 to 6 count.
		if (tx >= regions[base + 0] / 11 && tx <= (regions[base + 0] + regions[base + 2]) / 11 && ty >= regions[base + 1] / 11
				&& ty <= (regions[base + 1] + regions[base + 3]) / 11) {
			return true;
		}
		return false;
	}

	static final boolean isTileInRegion(int region, int tx, int ty) {
		int base = (region - 200) * 5;
		if (tx >= regions[base + 0] / 11 && tx <= (regions[base + 0] + regions[base + 2]) / 11 && ty >= regions[base + 1] / 11
				&& ty <= (regions[base + 1] + regions[base + 3]) / 11) {
			return true;
		}
		return false;
	}

	// returns the target of the exit region the unit stands in, or -1
	final int getExitRegion() {
		int region = 215;
		while (region <= 217) {
			if (!isInRegion(region)) {
				region++;
				continue;
			}
			short target;
			if (GameCanvas.isRegionLocked(target = regions[(region - 200) * 5 + 4])) {
				return -1;
			}
			// The first exit region the unit stands in decides the result: a locked target gives
			// -1, and in mode 0 the story must have reached regionProgress[target - 1].
			if (GameCanvas.gameMode != 0 || GameCanvas.storyStep >= GameCanvas.regionProgress[target - 1]) {
				return target;
			}
			break;
		}
		return -1;
	}

	/**
	 * Hides parts 1 and 2.
	 */
	final void clearEffects() {
		for (int i = 1; i <= 2; i++) {
			if (parts[i] != null) {
				setPartAnim(i, -1);
			}
		}
	}

	private static boolean isStuck() {
		return false;
	}

	/**
	 * Per-frame update: pets run updateAi and other slots their own routine. Unfrozen actors other
	 * than the balls then integrate velocity, and depth is adjusted on special tiles. The balls
	 * run their flight physics, parts are depth-sorted, and a cursor step stops at its goal.
	 */
	final void step() {
		if (slot >= 0 && slot <= 8 && (currentState == 143 || currentState == 144 || currentState == 169 || currentState == 171)) {
			GameCanvas.actionLock = false;
		}
		if (slot >= 0 && slot <= 4) {
			if (!GameCanvas.isSlotUsed(slot) || GameCanvas.paused || isFrozen()) {
				updateSpriteDepth();
				return;
			}
			updateAi();
		} else {
			int anim = parts[0].animIndex;
			switch (slot) {
				case 10:
				case 25:
					updateBall();
					break;
				case 5:
					updateCursor();
					break;
				case 6:
				case 7:
				case 12:
				case 11:
					updateGuard();
					break;
				case 26:
					if (anim == 0 && parts[0].finished) {
						parts[0].looping = true;
						setPartAnim(0, 1);
					}
					break;
				case 31:
					if (anim == 0) {
						if (isPartDone(0)) {
							setPartAnim(0, 1);
						}
						break;
					}
					if (anim == 2 && isPartDone(0)) {
						GameCanvas.runEvent(36, 0);
						setPartAnim(0, -1);
					}
					break;
				case 42:
					processTurn();
					break;
				case 71:
					advanceState();
					break;
				default:
					break;
			}
		}
		if ((flagBits & 1) != 0) {
			updateSpriteDepth();
			return;
		}
		if (slot != 10 && slot != 25) {
			// Acceleration only brakes: when adding it would reach or cross zero, velocity and
			// acceleration are zeroed. Example: velX 300 with accelX -200 becomes 100, then 0.
			if (velX > 0 && velX + accelX <= 0 || velX < 0 && velX + accelX >= 0) {
				velX = 0;
				accelX = 0;
			} else {
				velX += accelX;
			}
			if (velY > 0 && velY + accelY <= 0 || velY < 0 && velY + accelY >= 0) {
				velY = 0;
				accelY = 0;
			} else {
				velY += accelY;
			}
			posX += velX;
			posY += velY;
		}
		int tx = posX / 11 >> 8;
		int ty = posY / 11 >> 8;
		// GameCanvas keeps 13 actors: the ball in slot 15 exists only in a longer table.
		if (slot < 9 && slot != 5 && GameCanvas.actors.length > 15) {
			Actor ball = GameCanvas.actors[15];
			if (GameCanvas.gameMode == 0 && ball.parts[0].animIndex != -1) {
				int bx = ball.posX / 11 >> 8;
				if (ty == (ball.posY / 11 >> 8) + 1 && Math.abs(bx - tx) <= 1) {
					if (parts[0].depth == 6) {
						parts[0].depth = 11;
						inZone = true;
					}
				} else if (inZone) {
					inZone = false;
					parts[0].depth = 6;
				}
			}
		}
		if (GameCanvas.gameMode == 0 && slot < 9 && slot != 5) {
			if (isZoneTile(tx, ty)) {
				if (parts[0].depth == 6) {
					atEdge = true;
					parts[0].depth = 9;
				}
			} else if (atEdge) {
				atEdge = false;
				parts[0].depth = 6;
			}
		}
		// The cursor carries the camera target with it, except in state 17.
		if (slot == 5) {
			if (currentState != 17 && GameCanvas.cameraTarget != null) {
				GameCanvas.cameraTarget.posX = posX;
				GameCanvas.cameraTarget.posY = posY;
			}
		} else if ((slot == 10 || slot == 25) && currentState == 3) {
			// ball flight: height, bounce and friction
			int oldVelX = velX;
			int oldVelY = velY;
			int oldZone = GameCanvas.getZoneAt(posX, posY);
			int gravity;
			int bounce;
			int friction;
			// Constants for each ball in 1/256 units: gravity per frame, the bounce factor applied
			// to the landing speed, and ground friction.
			if (slot == 10) {
				gravity = -64;
				bounce = -97;
				friction = 230;
			} else {
				gravity = -85;
				bounce = -51;
				friction = 179;
			}
			if (airHeight > 0) {
				airHeight += verticalSpeed;
				verticalSpeed += gravity;
				if (airHeight <= 0) {
					airHeight = 0;
					// Landing flips and shrinks the vertical speed; for ball 10 a speed of -1000
					// becomes 1000 * 97 >> 8 = 378. Below 128 the bouncing stops.
					verticalSpeed = verticalSpeed * bounce >> 8;
					if (verticalSpeed < 128) {
						verticalSpeed = 0;
					} else {
						airHeight += verticalSpeed;
					}
					velX = velX * friction >> 8;
					velY = velY * friction >> 8;
				} else {
					// In the air, ground velocity keeps 250/256 of itself per frame.
					velX = velX * 250 >> 8;
					velY = velY * 250 >> 8;
				}
			} else {
				velX = velX * friction >> 8;
				velY = velY * friction >> 8;
			}
			// Below 64 on both axes the ball stops.
			if (Math.abs(velX) < 64 && Math.abs(velY) < 64) {
				velX = 0;
				velY = 0;
			}
			// Low balls draw at ground depth, and high ones draw above the units.
			if (airHeight < 2048 && (slot == 10 || !hasLandedStatic)) {
				parts[0].depth = 5;
				parts[1].depth = 0;
			} else {
				parts[0].depth = 14;
				parts[1].depth = 12;
			}
			posX += velX;
			posY += velY;
			int newZone = GameCanvas.getZoneAt(posX, posY);
			// Only leaving zone 0 matters. Ball 10 entering zone 2 snaps to its tile and stops,
			// and ball 25 entering zone 2 high up only marks hasLandedStatic; any other entry into
			// a non-zero zone bounces.
			if (oldZone == 0) {
				if (slot == 10 && newZone == 2) {
					snapToTile();
					velX = 0;
					velY = 0;
				} else if (newZone != 0) {
					if (slot == 25 && airHeight >= 2048 && newZone == 2) {
						hasLandedStatic = true;
					} else {
						if (!isMoving()) {
							velX = oldVelX;
							velY = oldVelY;
						}
						if (isStuck()) {
							GameCanvas.scoreGoal();
							GameCanvas.resetGoal();
						} else {
							// step back and bounce off the wall
							int wallTx = posX / 11 >> 8;
							int wallTy = posY / 11 >> 8;
							posX -= velX;
							posY -= velY;
							velX >>= 1;
							velY >>= 1;
							int backTx = posX / 11 >> 8;
							int backTy = posY / 11 >> 8;
							// The bounce steps back, halves the velocity and reverses the axis
							// whose tile changed, and Y when only the row changed. Example:
							// crossing into a new column while moving right reverses velX.
							if (wallTx != backTx) {
								velX = -velX;
								if (wallTy != backTy) {
									velY = -velY;
								}
							} else {
								velY = -velY;
							}
						}
					}
				}
			}
		}
		updateSpriteDepth();
		// With flag 0x10, a grid step ends once the position reaches or passes the goal in
		// timers[0] and timers[1] along the facing; the goal is then reset to -1.
		if ((flagBits & 0x10) != 0) {
			int goalX = timers[0];
			int goalY = timers[1];
			int dir;
			if (isMoving() && goalX != -1 && goalY != -1 && ((dir = facing) != 2 || posX <= goalX) && (dir != 3 || posX >= goalX)
					&& (dir != 0 || posY <= goalY) && (dir != 1 || posY >= goalY)) {
				velX = 0;
				velY = 0;
				timers[0] = -1;
				timers[1] = -1;
			}
		}
	}

	/**
	 * Only actors in the display list (flag bit 3) are re-sorted, by posY.
	 */
	final void updateSpriteDepth() {
		if ((flagBits & 8) != 0) {
			for (int i = 0; i < parts.length; i++) {
				if (parts[i] != null) {
					GameCanvas.sortNode(posY, parts[i]);
				}
			}
		}
	}

	private static boolean isZoneTile(int tx, int ty) {
		for (int i = 0; i < zoneTiles.length; i += 2) {
			if (tx == zoneTiles[i + 0] && ty == zoneTiles[i + 1]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Swaps each of the first count entries with an entry picked by randomInRange(0, i + 1).
	 */
	private static void shuffle(byte[] values, int count) {
		for (int i = 0; i < count; i++) {
			int j = GameCanvas.randomInRange(0, i + 1);
			byte entry = values[i];
			values[i] = values[j];
			values[j] = entry;
		}
	}

	private void applyDrift() {
		// Adds the body's last hotspot, in pixels, to the position.
		this.posX += this.parts[0].getLastHotspot(false) << 8;
		this.posY += this.parts[0].getLastHotspot(true) << 8;
	}

	/**
	 * A pending facing is applied together with a new velocity; otherwise the animation follows
	 * the current facing and the velocity is left as it is.
	 */
	final void startWalkAnim(int anim, int speed) {
		if (pendingFacing != -1) {
			setPartAnim(0, anim + pendingFacing);
			facing = pendingFacing;
			pendingFacing = -1;
			setVelocityForFacing(speed);
			// keep the unit centred on the axis it does not move along
			if (facing == 0) {
				posX = ((posX / 11 >> 8) * 11 << 8) + 1280;
				return;
			}
			if (facing == 1) {
				posX = ((posX / 11 >> 8) * 11 << 8) + 1280;
				return;
			}
			if (facing == 2) {
				posY = ((posY / 11 >> 8) * 11 << 8) + 1280;
				return;
			}
			if (facing == 3) {
				posY = ((posY / 11 >> 8) * 11 << 8) + 1280;
				return;
			}
		} else {
			setPartAnim(0, anim + facing);
		}
	}

	/**
	 * Facing 3 or any value above it only sets velocity for 3; an unknown facing leaves velocity
	 * unchanged.
	 */
	final void setVelocityForFacing(int speed) {
		if (facing == 0) {
			velX = 0;
			velY = -speed;
			return;
		}
		if (facing == 1) {
			velX = 0;
			velY = speed;
			return;
		}
		if (facing == 2) {
			velX = -speed;
			velY = 0;
			return;
		}
		if (facing == 3) {
			velX = speed;
			velY = 0;
		}
	}

	/**
	 * -1 hides the part and counts as a change; other values go to setAnimationIfChanged.
	 */
	final boolean setPartAnim(int index, int anim) {
		if (anim == -1) {
			parts[index].animIndex = -1;
			return true;
		}
		return parts[index].setAnimationIfChanged(anim);
	}

	/**
	 * With index < 0, part 0 moves to depth, and every other part of an object (slot 9 and above)
	 * shifts by the same amount; pets move only part 0. Example: body depth 6 to 14 gives a shift
	 * of 8, so a part at 0 goes to 8. The first saved depth is kept until restorePartDepth, and
	 * raises from inZone or atEdge are undone first.
	 */
	final void setPartDepth(int index, int depth) {
		int shift = 0;
		if (index < 0) {
			for (int i = 0; i < parts.length; i++) {
				if ((slot >= 9 || i == 0) && parts[i] != null) {
					if (i == 0) {
						if (inZone) {
							parts[i].depth = 6;
							inZone = false;
						}
						if (atEdge && slot < 9) {
							parts[i].depth = 6;
							atEdge = false;
						}
						shift = depth - parts[i].depth;
						if (parts[i].savedDepth == -2) {
							parts[i].savedDepth = parts[i].depth;
						}
					}
					parts[i].depth += shift;
				}
			}
		} else {
			parts[index].savedDepth = parts[index].depth;
			parts[index].depth = depth;
		}
	}

	/**
	 * Undoes setPartDepth. With index < 0 the parts shift back by part 0's saved depth and the
	 * saves are marked empty with -2; a single index uses -1 as its empty mark.
	 */
	final void restorePartDepth(int index) {
		int shift = 0;
		if (index < 0) {
			for (int i = 0; i < parts.length; i++) {
				if ((slot >= 9 || i == 0) && parts[i] != null) {
					if (i == 0 && parts[i].savedDepth != -2) {
						shift = parts[i].savedDepth - parts[i].depth;
					}
					parts[i].depth += shift;
					parts[i].savedDepth = -2;
				}
			}
		} else if (parts[index].savedDepth != -1) {
			parts[index].depth = parts[index].savedDepth;
			parts[index].savedDepth = -1;
		}
	}

	private void setPartFlags(int index, int mask) {
		if (index < 0) {
			for (int i = 0; i < parts.length; i++) {
				parts[i].flags |= mask;
			}
		} else {
			parts[index].flags |= mask;
		}
	}

	/**
	 * Hidden parts count as done.
	 */
	final boolean isPartDone(int index) {
		AnimatedSprite part;
		if ((part = parts[index]).animIndex == -1) {
			return true;
		}
		return part.isLastFrame();
	}

	// flag helpers
	private static void setFlagBit(int word, int bit) {
		conditionBits[word] |= 1<<bit;
	}
	static void clearFlagBit(int word, int bit) {
		conditionBits[word] &= ~(1<<bit);
	}
	private void clearFlagForSlot() {
		for(int i=0; i<11; i++) {
			conditionBits[i] &= ~(1<<slot);
		}
	}
	static final void clearAllFlags() {
		for(int i=0; i<11; i++) {
			conditionBits[i] = 0;
		}
	}
	static final boolean testFlagBit(int word, int mask) {
		if((conditionBits[word] & mask) != 0) {
			return true;
		}
		return false;
	}
	/**
	 * Reports whether any claim bit is set, but gives false during a cutscene.
	 */
	static final boolean anyFlagsSet() {
		if(GameCanvas.cutsceneActive)
			return false;
		for(int i=0; i<11; i++) {
			if(conditionBits[i] != 0)
				return true;
		}
		return false;
	}

	/**
	 * True when the slot's bit is the only one set in the word.
	 */
	private static boolean isOnlyFlag(int word, int slot) {
		int mask = 1<<slot;
		if((conditionBits[word] & mask) != 0 && (conditionBits[word] & ~mask) == 0) {
			return true;
		}
		return false;
	}

	// checks whether a tile lies inside the visible screen area
	private static boolean isTileInView(int tile) {
		int x = tile % GameCanvas.mapWidth;
		int y = tile / GameCanvas.mapWidth;
		int minX = GameCanvas.camX / 11 >> 8;
		int minY = GameCanvas.camY / 11 >> 8;
		// The view covers 12 columns and 10 rows of tiles starting at the camera's tile.
		if(x >= minX && x <= minX+11 && y >= minY && y <= minY+9) {
			return true;
		}
		return false;
	}

	/**
	 * Resets a slot from the base rows: three traits, four stats, five decay rates, and current
	 * and maximum stats of 5000.
	 */
	static void initSlot(int slot) {
		for(int i=0; i<3; i++) {
			traits[slot][i] = baseTraits[slot][i];
		}
		for(int i=0; i<4; i++) {
			stats[slot][i] = baseStats[slot][i];
		}
		for(int i=0; i<5; i++) {
			decayRates[slot][i] = baseRates[slot][i];
		}
		for(int i=0; i<5; i++) {
			maxStatValues[slot][i] = currentStats[slot][i] = defaultStatValues[i];
		}
		GameCanvas.spawnTimer = 5000;
	}

	final void changeStat(int statIdx, int delta) {
		if(statIdx >= 0 && statIdx < 4) {
			byte old = stats[slot][statIdx];
			// Stat changes are stored times three and clamped to the range 0 to 99; a change is
			// shown only when a display slot is free. The shown amount is the real change divided
			// by 3, so a step of +1 clamped from 98 to 99 shows as 0.
			int value = stats[slot][statIdx] + delta*3;
			if (value > 99) {
				value = 99;
			}
			if (value < 0) {
				value = 0;
			}
			stats[slot][statIdx] = (byte) value;
			int slotIdx;
			if((slotIdx = GameCanvas.findFreeStatSlot(slot)) != -1) {
				if(stats[slot][statIdx] > old || stats[slot][statIdx] < old) {
					pendingStatTimer[slotIdx] = 32;
					pendingStatIndex[slotIdx] = (byte) statIdx;
					pendingStatAmount[slotIdx] = (byte)((stats[slot][statIdx] - old)/3);
				}
			}
		}
	}

	final int getStatValue(int statIdx) {
		if(statIdx < 0 || statIdx >= 4)
			return -1;
		return stats[slot][statIdx];
	}

	/**
	 * Sorts trait statIdx into four bands: -33 or lower gives 0, -32 to -1 gives 1, 0 to 32 gives
	 * 2 and 33 or higher gives 3; a baseTraits value of -15 gives 1. It also records the slot in
	 * GameCanvas.lastActiveSlot.
	 */
	final int classifyStat(int statIdx) {
		if(statIdx < 0 || statIdx >= 3)
			return -1;
		byte value = traits[slot][statIdx];
		GameCanvas.lastActiveSlot = slot;
		if(value <= -33) {
			return 0;
		}
		if(value > -33 && value < 0) {
			return 1;
		}
		if(value >= 0 && value < 33) {
			return 2;
		}
		return 3;
	}

	/**
	 * Status 1 always sets the idle flag; nothing else happens while the control unit exists
	 * outside state 1. With a trait change open, delta is +1 for direction >= 0 with status 0 or
	 * direction < 0 with status 1, and -1 otherwise. The trait moves by delta * stats[3] / 5, so
	 * stats[3] of 50 gives 10; stat 2 gains 2 and the change closes. Without one, status 1 costs
	 * stat 0 and lowers stat 3 while it is above an eighth of its base (50 / 8 = 6).
	 */
	final void applyHit(int status) {
		if(status == 1) {
			idleFlag = true;
		}
		if(GameCanvas.controlUnit != null && GameCanvas.controlUnit.currentState != 1) {
			return;
		}
		byte direction = traitDirection[slot];
		if(traitTimers[slot] > 0) {
			int delta = 0;
			if(direction >= 0 && status == 0) {
				delta = 1;
				wasHurt[slot] = false;
			}
			else if(direction >= 0 && status == 1) {
				delta = -1;
				currentStats[slot][0] -= decayRates[slot][0];
				wasHurt[slot] = true;
			}
			else if(direction < 0 && status == 1) {
				delta = 1;
				currentStats[slot][0] -= decayRates[slot][0];
				wasHurt[slot] = false;
			}
			else if(direction < 0 && status == 0) {
				delta = -1;
				wasHurt[slot] = true;
			}
			traits[slot][traitIndex[slot]] += delta*stats[slot][3]/5;
			changeStat(2, 2);
			traitTimers[slot] = -1;
		} else if(status == 1) {
			currentStats[slot][0] -= decayRates[slot][0];
			if(stats[slot][3] > baseStats[slot][3]/8) {
				changeStat(3, -1);
			}
			wasHurt[slot] = true;
		}
	}

	/**
	 * When the open trait change runs out, the timer rests at -1 and part 1 is hidden.
	 */
	final void reduceCooldown(long cost) {
		if(traitTimers[slot] >= 0) {
			traitTimers[slot] -= cost;
			if(traitTimers[slot] < 0) {
				traitTimers[slot] = -1;
				setPartAnim(1, -1);
			}
		}
	}

	public final void clearTarget() {
		this.idle = true;
		this.treasureMarker = null;
	}

	/**
	 * Queues state 85 with a treasure target in 8.8 fixed point.
	 */
	public final void setTarget(int x, int y) {
		this.pendingTileX = x;
		this.pendingTileY = y;
		this.nextState = 85;
		this.pendingPartner = null;
		this.idle = false;
	}

	/**
	 * GameCanvas.findTreasureDir returns -1 when the target is reached, -2 on error, or a
	 * direction that selects the marker's module. Reaching it ends the treasure and starts the
	 * return with finder as the active slot. In treasure state 1 with a treasureCount of 9 or
	 * more, the treasure ends with event 85.
	 */
	private void pursueTreasure(int x, int y, int finder) {
		if (this.treasureMarker == null) {
			this.treasureMarker = new AnimatedSprite(GameCanvas.spriteSheets[38], x, y);
		}

		int dir;
		if ((dir = GameCanvas.findTreasureDir(x, y)) == -1) {
			System.out.println("Treasure found!!!!!!");
			this.treasureMarker.sheet = null;
			GameCanvas.treasureDone = true;
			GameCanvas.endTreasure();
			GameCanvas.activeSlot = finder;
			GameCanvas.startReturn();
		} else {
			if (dir == -2) {
				System.out.println("ERROR!!!!!!");
				GameCanvas.endTreasure();
			} else {
				if (GameCanvas.treasureState == 1 && GameCanvas.treasureCount >= 9) {
					GameCanvas.endTreasure();
					GameCanvas.runEvent(85, 0);
				} else {
					this.idle = true;
					if (this.treasureMarker.sheet == null) {
						this.treasureMarker.sheet = GameCanvas.spriteSheets[38];
					}

					this.treasureX = x;
					this.treasureY = y;
					System.out.println("dir = " + dir);
					this.treasureMarker.depth = 6;
					this.treasureMarker.setModule(dir);
					GameCanvas.runEvent(82, 0);
				}
			}
		}
	}

	/**
	 * Draws the marker at the stored target, converted to screen space in the same way as
	 * updateParts.
	 */
	final void drawTreasureMarker(Graphics gfx, int screenX, int screenY, int cameraX, int cameraY) {
		if (this.treasureMarker != null && this.treasureMarker.sheet != null) {
			this.treasureMarker.originX = this.treasureX - (cameraX << 8) + (screenX << 8);
			this.treasureMarker.originY = this.treasureY - (cameraY << 8) + (screenY << 8);
			this.treasureMarker.paint(gfx);
		}
	}
}
