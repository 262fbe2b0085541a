/*
 * Loads a tile-map scene in numbered steps, tears it down again, parses the packed header, tile,
 * actor and script tables, and draws a paged options menu through a cached back-buffer image.
 * Almost all state is in static fields shared by these methods. readHeader fills headerBytes,
 * headerBlockA and headerBlockB, which later load steps index into. introTicks serves as the read
 * cursor for any step that spans several calls. runLoadStep has to run in increasing order: step 3
 * reads the header that steps 4 to 16 use, and step 5 arms stepScript before step 7 consumes the
 * script. releaseAssets saves first and then drops everything the steps created.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Row j belongs to sprite sheet j (0 to 4). When the stage is 6 or higher, a nonzero [j][0]
     * keeps that sheet, and loadSlotSprites picks its load slot from these flags.
     */
    static byte[][] slotFlags = new byte[5][2];
    static int selectedEntry;
    static int eventIndex;
    static byte[] flagBytes = new byte[7];
    static int frameTick;
    static int menuState;
    static int fontHeight;
    static int lineHeight;
    static int textBlockHeight;
    /**
     * Starts with every bit except the sign bit set, so every redraw bit is pending until the code
     * that uses it clears it. drawOptionMenu clears bit value 2 after repainting the static panel.
     */
    static int dirtyFlags2 = Integer.MAX_VALUE;
    static int menuOffset;
    static Actor focusActor;
    static int eventTimer;
    static boolean gameOver;
    static Actor actingUnit;
    static int screenState = 0;
    static boolean menuOpen;
    static int queuedAction;
    static int pendingCommand;
    static int pendingScene;
    /**
     * Indexed by actor id. stepScript stores actors[args[0]], so script ids must be below 13. Step
     * 11 creates index 5, and releaseAssets releases all 13.
     */
    static Actor[] actors = new Actor[13];
    static int turnCount;
    static int lastKey = -1;
    static int gameState;
    static boolean hasLoaded;
    static int waitTicks;
    static long lastTime;
    static int stepCounter;
    /**
     * Reused as a per-step cursor: the byte offset into headerBlockA in step 4 and headerBlockB in
     * step 8, and the count of script calls in step 7. Each step resets it to 0 when it finishes.
     */
    static int introTicks;
    /**
     * -1 tells stepScript that frameData has not been scanned yet. After the scan it holds the
     * number of calls step 7 needs.
     */
    static int frameDelay;
    /**
     * Byte offset in frameData of the next script record still to execute.
     */
    static int spawnLimit;
    static int loadProgress;
    /**
     * Progress share per remaining load unit: what is left of 25600 after loadProgress, divided by
     * the unit count that stepScript computes.
     */
    static int spawnGap;
    static FrameData audioManager;
    /**
     * Sheets sit in fixed slots: 0 to 4 are per-stage sheets, 5 is the font before runLoadPhase
     * moves it, and 7, 8, 9 and 20 to 28 come from the header or "/0".
     */
    static FrameData[] spriteSheets;
    /**
     * Up to three tile grids, selected by header bytes 14 to 16. A value of -1 leaves that page
     * unloaded.
     */
    static byte[][] pageData = new byte[3][];
    static byte[][] levelChunks = new byte[3][];
    /**
     * Actor script read in step 5 and freed at the end of step 7.
     */
    static byte[] frameData;
    /**
     * Overwritten by every readTileGrid call, so these hold the size of the grid read last.
     */
    static int mapWidth;
    static int mapHeight;
    static Image backBuffer;
    static Graphics screenGraphics;
    /**
     * Step 6 sets all four to -1 when a map has just been loaded.
     */
    static int cachedTileX;
    static int cachedTileY;
    static int cachedMinX;
    static int cachedMinY;
    /**
     * Cursor row in the option pages, wrapped by navigateOptions.
     */
    static int charIndex;
    static boolean isGameOver;
    static boolean secondSlotMarked;
    static FrameData menuSprite;
    /**
     * Ranges over 0 to 3, and updateVolume maps it onto soundVolume.
     */
    static int volumeLevel;
    static Actor cameraTarget;
    static int dirtyFlags;
    static int barColor;
    static byte[] barCache = new byte[3];
    static int actionTicks;
    static byte buttonState = 0;
    static int battleState;
    static int lastItemY;
    static int lastItemX;
    static int lastMenuIndex;
    static int energy;
    static boolean hasMoved;
    static int offsetX;
    static int offsetY;
    static int animFrame;
    static boolean hasTextBox;
    static boolean hasFought;
    static boolean pendingResume;
    static int previousSelection;
    static int startDelay;
    static short[] shortBuffer;
    static byte[] byteBuffer;
    static AnimatedSprite effectSprite;
    static int effectX;
    static int blinkTimer;
    static Actor activePet;
    static int fadeOffset;
    static AnimatedSprite overlayEffect;
    static AnimatedSprite currentLayer;
    static AnimatedSprite[] dogSprites;
    static int[] spriteX;
    static int[] spriteIndexes;
    static byte[] tileFlags;
    /**
     * One byte per map cell, every cell set to -1 when step 3 creates it.
     */
    static byte[] mapTiles;
    static int lastCamX;
    static int lastCamY;
    /**
     * Camera coordinates use the same 8-fraction-bit units as actor posX and posY. One tile is 11
     * before the shift, so 11 << 8 after it.
     */
    static int camX;
    static int camY;
    static int camMinX;
    static int camMinY;
    static int camMaxX;
    static int camMaxY;
    /**
     * Visible map width is the map pixel width capped at 128. The height is fixed at 91.
     */
    static int mapPixelW;
    static int mapPixelH;
    /**
     * Head of the linked sprite-node list. releaseAssets unlinks the head until this becomes null.
     */
    static AnimatedSprite activeLayer;
    static boolean hasMapFlag;
    static boolean busyFlag;
    static int mode;
    static int lastMode;
    static int eventCursor;
    static int headerVersion;
    static byte[] headerBlockA;
    static byte[] headerBlockB;
    /**
     * The 25 fixed header bytes. The code reads 5, 9, 11 to 17 and 18; a value of -1 in the slot
     * bytes means none.
     */
    static byte[] headerBytes;
    static Actor followTarget;
    static Graphics backBufferGraphics;
    /**
     * A negative entry marks a key as active; navigateOptions checks entries 1, 2, 5, 14 and 15.
     */
    static byte[] keys;
    static long keyFlags;
    static int gold;
    static FrameData[] spritesAlt;
    static int cursorBoxX;
    static int cursorBoxY;
    static int secondBoxX;
    static int secondBoxY;
    static AnimatedSprite spareNode;
    /**
     * Text ids for the rows of option page 0. Page 1 uses menuRowsB.
     */
    static final int[] menuRowsA;
    static final int[] menuRowsB;
    static boolean dialogActive;
    static boolean hasTalked;
    /**
     * For stages 0 to 5, the three sheet indices 0 to 4 that stage keeps and loads.
     */
    static final int[][] itemTable;
    static boolean cameraFollow;
    static InputStream resourceStream;
    private static String decodeKey;
    static int soundVolume;

    /**
     * Performs one step of the scene load. Steps 4, 7 and 8 run once per record, so several calls
     * can stay on the same step until their data is used up.
     */
    private static void runLoadStep(int loadStep) {
        switch (loadStep) {
            case 0:
            case 1:
            case 2: {
                // Steps 0 to 2 pass the step number as the slot, so step 0 also drops sheets the
                // stage does not need.
                GameCanvas.loadSlotSprites(loadStep - 0);
                break;
            }
            //:情報ロード
            case 3: {
                // 75 entries hold fifteen five-value records, which stepScript fills for script
                // opcodes 200 to 214.
                Actor.regions = new short[75];
                // 38 three-value location records for opcodes 100 to 137, then one claim flag per
                // location from index 114.
                Actor.locations = new short[152];
                // The header entry is chosen by mode. Every later step reads the headerBytes and
                // blocks loaded here.
                GameCanvas.readHeader(GameCanvas.mode);
                // Header byte 14 names the main tile grid, and -1 skips it.
                int mainMapId = GameCanvas.headerBytes[14];
                // Mode 0 reads pack "/8" and every other mode reads "/9". Step 5 and step 6 repeat
                // this choice.
                GameCanvas.openPack(GameCanvas.mode == 0 ? "/8" : "/9");
                if (mainMapId != -1) {
                    GameCanvas.pageData[0] = GameCanvas.readTileGrid(mainMapId);
                }
                if ((mainMapId = GameCanvas.headerBytes[17]) != -1) {
                    GameCanvas.loadLevelGrid(mainMapId);
                }
                // mapHeight and mapWidth come from whichever readTileGrid ran last. If byte 14 is -1,
                // they keep values from an earlier load.
                GameCanvas.mapTiles = new byte[mapHeight * mapWidth];
                for (int i = 0; i < GameCanvas.mapTiles.length; ++i) {
                    GameCanvas.mapTiles[i] = -1;
                }
                // Runs after the pack-based reads, because readTileTable opens and closes pack
                // "/12" itself.
                GameCanvas.readTileTable();
                GameCanvas.resetState();
                GameCanvas.introTicks = 0;
                break;
            }
            //:スプライトロード
            case 4: {
                // headerBlockA is a list of three-byte records (target slot, entry index, pack
                // number), and each call uses one. For example, the record {20, 0, 1} loads entry
                // 0 of "/1" into spriteSheets[20], unless that slot is already filled.
                int slot = GameCanvas.headerBlockA[GameCanvas.introTicks++] & 0xFF;
                int index = GameCanvas.headerBlockA[GameCanvas.introTicks++] & 0xFF;
                GameCanvas.loadSpriteById(GameCanvas.headerBlockA[GameCanvas.introTicks++] & 0xFF, index, slot);
                // Sheet 28 is always ensured, and sheet 27 only in mode 0. Both come from "/0" and
                // use their slot number as the entry index.
                if (GameCanvas.spriteSheets[28] == null) {
                    GameCanvas.loadSpriteSlot(28);
                }
                if (GameCanvas.mode == 0 && GameCanvas.spriteSheets[27] == null) {
                    GameCanvas.loadSpriteSlot(27);
                }
                // Mode 3 loads sheets without preparing them. In mode 2, slot 20 is prepared, slot
                // 21 is only reset and slots 22 to 25 are left alone. Every other case is prepared
                // and activated, and exceptions from these calls are swallowed.
                if (GameCanvas.mode != 3) {
                    if (GameCanvas.mode == 2 && slot == 20) {
                        GameCanvas.spriteSheets[20].buildImages(0, 0, -1, -1);
                        GameCanvas.spriteSheets[20].clearPixelData();
                    } else if (GameCanvas.mode == 2 && slot == 21) {
                        try {
                            GameCanvas.spriteSheets[slot].clearAllImages();
                        } catch (Exception exception) {
                        }
                    } else if (GameCanvas.mode != 2 || (slot != 24 && slot != 25 && slot != 22 && slot != 23)) {
                        try {
                            GameCanvas.spriteSheets[slot].buildImages(0, 0, -1, -1);
                            GameCanvas.spriteSheets[slot].clearPixelData();
                        } catch (Exception exception) {
                        }
                    }
                }
                new StringBuffer().append("after sprite [").append(slot).append("] loading").toString();
                // Once the cursor reaches the end of the block, introTicks goes back to 0 so the
                // next multi-call step starts at its own beginning.
                if (GameCanvas.introTicks >= GameCanvas.headerBlockA.length) {
                    GameCanvas.introTicks = 0;
                    break;
                }
                // Stepping stepCounter back holds the sequence on this step while records remain.
                --stepCounter;
                break;
            }
            // Fills spritesAlt[0..2] from header bytes 11 to 13. A -1 at index 0 ends the loop; a
            // -1 at a later index skips only that index.
            case 5: {
                GameCanvas.openPack(GameCanvas.mode == 0 ? "/8" : "/9");
                for (int k = 0; k < 3; ++k) {
                    int spriteSlot = GameCanvas.headerBytes[11 + k];
                    if (spriteSlot == -1) {
                        if (k != 0) continue;
                        break;
                    }
                    if (k > 0) {
                        int j = 0;
                        // If an earlier index names the same entry, the Sprite is shared rather
                        // than loaded again. For example, bytes {4, 4, -1} load entry 4 once into
                        // index 0, copy it to index 1, and leave index 2 untouched.
                        while (j < k) {
                            if (spriteSlot == GameCanvas.headerBytes[11 + j]) {
                                // the same sheet is already loaded in an earlier slot
                                GameCanvas.spritesAlt[k] = GameCanvas.spritesAlt[j];
                                break;
                            }
                            ++j;
                        }
                        // j reaches k only when no earlier index matched, and only then is a new
                        // Sprite loaded.
                        if (j != k) continue;
                    }
                    GameCanvas.spritesAlt[k] = GameCanvas.loadSpriteData(spriteSlot);
                    GameCanvas.spritesAlt[k].clearAllImages();
                }
                if (GameCanvas.headerBytes[14] != -1) {
                    GameCanvas.openPack(GameCanvas.mode == 0 ? "/8" : "/9");
                    // The script is the pack entry one below header byte 14. The grid reads that
                    // follow also reset mapWidth and mapHeight.
                    GameCanvas.frameData = GameCanvas.readPackEntry(GameCanvas.headerBytes[14] - 1);
                    for (int k = 0; k < 3; ++k) {
                        int tileSlot;
                        if ((tileSlot = GameCanvas.headerBytes[14 + k]) == -1) continue;
                        GameCanvas.pageData[k] = GameCanvas.readTileGrid(tileSlot + 0);
                    }
                }
                GameCanvas.introTicks = 0;
                // -1 makes the first stepScript call in step 7 scan and size the script instead of
                // running it.
                GameCanvas.frameDelay = -1;
                break;
            }
            case 6: {
                GameCanvas.headerBlockA = null;
                GameCanvas.openPack(GameCanvas.mode == 0 ? "/8" : "/9");
                // The entry read here is not stored; the pack is closed right after it.
                GameCanvas.readPackEntry(4);
                GameCanvas.closePack();
                GameCanvas.cachedTileX = GameCanvas.cachedTileY = -1;
                GameCanvas.cachedMinX = GameCanvas.cachedMinY = -1;
                break;
            }
            case 7: {
                // The first call only scans the script, leaving introTicks at 0. Later calls each
                // spawn at most one actor. For example, three spawn records plus trailing records
                // of 100 or more give frameDelay 4, so step 7 runs five times: one scan, three
                // spawns, and one call that uses up the rest. With no script, frameDelay stays -1
                // and the step ends at once.
                GameCanvas.stepScript();
                if (GameCanvas.introTicks < GameCanvas.frameDelay) {
                    --stepCounter;
                    break;
                }
                GameCanvas.frameData = null;
                GameCanvas.introTicks = 0;
                break;
            }
            case 8: {
                // Header block B is a list of (type, volume, id) triples. Each call loads the
                // sound "/id" at that volume.
                if (GameCanvas.headerBlockB == null) break;
                int type = GameCanvas.headerBlockB[GameCanvas.introTicks++];
                int volume = GameCanvas.headerBlockB[GameCanvas.introTicks++];
                int id = GameCanvas.headerBlockB[GameCanvas.introTicks++];
                GameCanvas.loadSound(new StringBuffer().append("/").append(id).toString(), volume);
                new StringBuffer().append("after sound [").append(type).append("] loading").toString();
                if (GameCanvas.introTicks >= GameCanvas.headerBlockB.length) {
                    GameCanvas.closePack();
                    GameCanvas.introTicks = 0;
                    break;
                }
                --stepCounter;
                break;
            }
            case 9: {
                // After loading, this step falls into case 10, which only breaks.
                GameCanvas.loadResources("/10", 2);
            }
            case 10: {
                break;
            }
            case 11: {
                // Actor 5 is made only when header byte 5 is nonzero. It is placed 11 pixels above
                // actor 0 in mode 1, 11 below in the other modes, or at the map centre when there
                // is no actor 0.
                if (GameCanvas.headerBytes[5] == 0) break;
                GameCanvas.actors[5] = new Actor(5, 3);
                if (GameCanvas.actors[0] != null) {
                    if (GameCanvas.mode == 1) {
                        GameCanvas.actors[5].initialize(0, GameCanvas.actors[0].posX >> 8, (GameCanvas.actors[0].posY >> 8) - 11, null);
                    } else {
                        GameCanvas.actors[5].initialize(0, GameCanvas.actors[0].posX >> 8, (GameCanvas.actors[0].posY >> 8) + 11, null);
                    }
                } else {
                    // Centre example: a 20 by 14 map gives (10 * 11, 7 * 11), which is (110, 77).
                    GameCanvas.actors[5].initialize(0, (mapWidth >> 1) * 11, (mapHeight >> 1) * 11, null);
                }
                GameCanvas.currentLayer = new AnimatedSprite(GameCanvas.spriteSheets[7], 0, 0);
                GameCanvas.currentLayer.depth = -1;
                break;
            }
            case 12: {
                GameCanvas.setCurrentAction(0);
                GameCanvas.hasMapFlag = GameCanvas.headerBytes[18] != 0;
                GameCanvas.setFollowTarget(GameCanvas.actors[5], 0, 0);
                GameCanvas.camX = 0;
                GameCanvas.camY = 0;
                GameCanvas.lastCamX = 0;
                GameCanvas.lastCamY = 0;
                if (GameCanvas.followTarget != null) {
                    // The offsets 16896 and 14848 are 66 and 58 after the shift by 8, so the
                    // camera starts that far up and left of the target.
                    GameCanvas.camX = GameCanvas.followTarget.posX - 16896;
                    GameCanvas.camY = GameCanvas.followTarget.posY - 14848;
                }
                // The largest scroll is the tile count beyond an 11 by 8 view. For example, 20
                // columns give 9 * 11 = 99, or 25344 after the shift. Mode 0 then subtracts 2560
                // to reach 22784 and sets a lower limit of 768.
                GameCanvas.camMaxX = Math.max(0, mapWidth - 11) * 11 << 8;
                GameCanvas.camMaxY = Math.max(0, mapHeight - 8) * 11 << 8;
                GameCanvas.camMinX = GameCanvas.camMinY = 0;
                if (GameCanvas.mode == 0) {
                    GameCanvas.camMinX = 768;
                    GameCanvas.camMinY = 512;
                    GameCanvas.camMaxX -= 2560;
                    GameCanvas.camMaxY -= 2560;
                } else {
                    GameCanvas.camMaxX -= 1792;
                    GameCanvas.camMaxY -= 1280;
                }
                // The camera is clamped to the limits, lower bound checked first. The camera clamp
                // is applied once here, at load.
                if (GameCanvas.camX < GameCanvas.camMinX) {
                    GameCanvas.camX = GameCanvas.camMinX;
                } else if (GameCanvas.camX > GameCanvas.camMaxX) {
                    GameCanvas.camX = GameCanvas.camMaxX;
                }
                if (GameCanvas.camY < GameCanvas.camMinY) {
                    GameCanvas.camY = GameCanvas.camMinY;
                } else if (GameCanvas.camY > GameCanvas.camMaxY) {
                    GameCanvas.camY = GameCanvas.camMaxY;
                }
                // For example, 10 columns give 110 pixels, and 12 or more columns give the cap of
                // 128.
                GameCanvas.mapPixelW = 128 < GameCanvas.mapWidth * 11 ? 128 : GameCanvas.mapWidth * 11;
                GameCanvas.mapPixelH = 91;
                break;
            }
            case 13: {
                // 127 sets the low seven dirty bits. The -1 values that follow mark menu and item
                // positions as not yet chosen.
                dirtyFlags = 127;
                GameCanvas.actionTicks = 0;
                GameCanvas.battleState = -1;
                GameCanvas.lastMenuIndex = -1;
                GameCanvas.lastItemY = -1;
                energy = -1;
                break;
            }
            case 14: {
                // Header byte 9 nonzero gives a layer node on sheet 7. This replaces any node step
                // 11 already made.
                if (GameCanvas.headerBytes[9] == 0) break;
                GameCanvas.currentLayer = new AnimatedSprite(GameCanvas.spriteSheets[7], 0, 0);
                GameCanvas.currentLayer.depth = -1;
                break;
            }
            case 15: {
                GameCanvas.effectSprite = new AnimatedSprite(GameCanvas.spriteSheets[9], 0, 0);
                GameCanvas.effectX = 0;
                GameCanvas.blinkTimer = 0;
                GameCanvas.activePet = null;
                break;
            }
            case 16: {
                GameCanvas.saveOrLoad(false);
                // Saved data is loaded before gold is derived from getLevel, so the level in use
                // is the loaded one.
                GameCanvas.gold = GameCanvas.getLevel() + 1;
                GameCanvas.startDelay = 50;
            }
        }
    }

    /**
     * Reverses the scene load. saveOrLoad(true) runs first, while actors and header data still
     * exist. The font kept in menuSprite survives, because runLoadPhase removed it from
     * spriteSheets.
     */
    private static void releaseAssets() {
        // Resets the clip so later full-screen drawing is not limited by an older clip.
        GameCanvas.screenGraphics.setClip(0, 0, backBuffer.getWidth(), GameCanvas.backBuffer.getHeight());
        GameCanvas.saveOrLoad(true);
        GameCanvas.stopCurrentSound();
        if (GameCanvas.headerBlockB != null) {
            int i;
            // Steps over block B in triples and passes the first byte of each triple to
            // releaseSound.
            for (i = 0; i < GameCanvas.headerBlockB.length; i += 3) {
                GameCanvas.releaseSound(GameCanvas.headerBlockB[i]);
            }
            GameCanvas.headerBlockB = null;
        }
        GameCanvas.actingUnit = null;
        for (int i = 0; i < GameCanvas.pageData.length; ++i) {
            GameCanvas.pageData[i] = null;
            GameCanvas.levelChunks[i] = null;
        }
        for (int i = 0; i < GameCanvas.spritesAlt.length; ++i) {
            GameCanvas.spritesAlt[i] = null;
        }
        AnimatedSprite node;
        // Loops until unlink changes activeLayer, so unlink must advance or clear the head on
        // every call.
        while ((node = GameCanvas.activeLayer) != null) {
            GameCanvas.unlink(node);
        }
        GameCanvas.activeLayer = null;
        GameCanvas.cameraTarget = null;
        GameCanvas.overlayEffect = null;
        GameCanvas.currentLayer = null;
        GameCanvas.effectSprite = null;
        GameCanvas.tileFlags = null;
        GameCanvas.headerBytes = null;
        GameCanvas.followTarget = null;
        GameCanvas.activePet = null;
        // Each actor gets clearPaths() before its slot is cleared.
        for (int i = 0; i < 13; ++i) {
            if (GameCanvas.actors[i] != null) {
                GameCanvas.actors[i].clearPaths();
                GameCanvas.actors[i] = null;
            }
        }
        GameCanvas.focusActor = null;
        if (GameCanvas.dogSprites != null) {
            for (int i = 0; i < GameCanvas.dogSprites.length; ++i) {
                GameCanvas.dogSprites[i] = null;
            }
            GameCanvas.dogSprites = null;
        }
        spriteX = null;
        GameCanvas.spriteIndexes = null;
        for (int i = 0; i < spriteSheets.length; ++i) {
            GameCanvas.spriteSheets[i] = null;
        }
        GameCanvas.dialogActive = false;
        GameCanvas.fadeOffset = 0;
        // Resets the first two shared actor counters so the next scene starts from zero.
        int[] counters = Actor.conditionBits;
        Actor.conditionBits[1] = 0;
        counters[0] = 0;
    }

    /**
     * Runs the actor script in frameData. Each record is an argument count followed by that many
     * two-byte little-endian signed values, and the first value is the opcode.
     */
    private static void stepScript() {
        if (GameCanvas.frameData != null && GameCanvas.frameData.length > 0) {
            // first call only counts the script entries and sizes the progress step
            if (GameCanvas.frameDelay == -1) {
                int pos = 0;
                GameCanvas.frameDelay = 0;
                GameCanvas.spawnLimit = 0;
                byte hasWait = 0;
                // The scan counts each spawn record as one call. If any record has opcode 100 or
                // more, one extra call is added so config records at the end still run.
                while (pos < GameCanvas.frameData.length) {
                    int argc = GameCanvas.frameData[pos++];
                    int opcode = (short) ((GameCanvas.frameData[pos] & 0xFF) + (GameCanvas.frameData[pos + 1] << 8));
                    if (opcode >= 200 || opcode >= 100) {
                        hasWait = 1;
                    } else {
                        ++GameCanvas.frameDelay;
                    }
                    pos += argc << 1;
                }
                if (hasWait != 0) {
                    ++GameCanvas.frameDelay;
                }
                // Nine extra units plus the sound-block length are added. total is therefore at
                // least 9, so the division cannot be by zero. For example, loadProgress 0,
                // frameDelay 4 and a 9-byte block give 25600 / 22 = 1163.
                int total = GameCanvas.frameDelay + 9;
                if (GameCanvas.headerBlockB != null) {
                    total += GameCanvas.headerBlockB.length;
                }
                GameCanvas.spawnGap = (25600 - GameCanvas.loadProgress) / total;
                return;
            }
            ++GameCanvas.introTicks;
            // Holds up to eight arguments, so a record's count must not exceed 8.
            short[] args = new short[8];
            while (GameCanvas.spawnLimit < GameCanvas.frameData.length) {
                int argc = GameCanvas.frameData[GameCanvas.spawnLimit++];
                for (int i = 0; i < argc; ++i) {
                    args[i] = (short) ((GameCanvas.frameData[GameCanvas.spawnLimit++] & 0xFF) + (GameCanvas.frameData[GameCanvas.spawnLimit++] << 8));
                }
                // Opcodes 200 and up write arguments 2 to 6 into the five-value timer record
                // (opcode - 200). For example, opcode 202 fills regions[10..14]. Execution
                // then moves to the next record without returning.
                if (args[0] >= 200) {
                    int sid = (args[0] - 200) * 5;
                    Actor.regions[sid + 0] = args[2];
                    Actor.regions[sid + 1] = args[3];
                    Actor.regions[sid + 2] = args[4];
                    Actor.regions[sid + 3] = args[5];
                    Actor.regions[sid + 4] = args[6];
                    continue;
                }
                // Opcodes 100 to 199 write arguments 2, 3 and 1, in that order, into the
                // three-value offset record (opcode - 100).
                if (args[0] >= 100) {
                    int sid = (args[0] - 100) * 3;
                    Actor.locations[sid + 0] = args[2];
                    Actor.locations[sid + 1] = args[3];
                    Actor.locations[sid + 2] = args[1];
                    continue;
                }
                // Below 100, the opcode is the actor id. The actor is placed at arguments 2 and 3
                // and receives the whole argument array.
                short actId = args[0];
                GameCanvas.actors[actId] = new Actor(actId, 3);
                GameCanvas.actors[actId].initialize(0, args[2], args[3], args);
                // Ids below 5 make sure the block table is loaded, which happens once because
                // readBlockTable caches it, and then set commandState to 0.
                if (actId < 5) {
                    GameCanvas.readBlockTable();
                    GameCanvas.actors[actId].commandState = 0;
                }
                // Returns after one spawn, so each call advances the progress share by a single
                // actor.
                return;
            }
        }
    }

    /**
     * Sets scene flags back to their defaults. A value of -1 means no event, action, entry, scene,
     * selection or item is chosen.
     */
    private static void resetState() {
        GameCanvas.hasLoaded = false;
        eventIndex = -1;
        queuedAction = -1;
        GameCanvas.selectedEntry = -1;
        Actor.locationClaimed = true;
        GameCanvas.hasTalked = false;
        GameCanvas.cameraFollow = true;
        menuState = 0;
        menuOffset = 0;
        GameCanvas.offsetX = 0;
        GameCanvas.offsetY = 0;
        pendingScene = -1;
        GameCanvas.focusActor = null;
        GameCanvas.busyFlag = false;
        GameCanvas.lastMode = -1;
        GameCanvas.hasTextBox = false;
        GameCanvas.hasFought = false;
        GameCanvas.pendingResume = false;
        GameCanvas.previousSelection = -1;
        GameCanvas.lastItemX = -1;
        GameCanvas.hasMoved = false;
        menuOpen = false;
        pendingCommand = -1;
        GameCanvas.gameOver = false;
        // ORs in bit 0x10 and keeps any redraw bits already pending.
        dirtyFlags2 |= 0x10;
    }

    /**
     * Keeps and loads the per-stage sheets 0 to 4 for load slot 0, 1 or 2. In modes 2 and up, slot
     * 0 only drops sheets 0 to 4 and nothing is loaded.
     */
    private static void loadSlotSprites(int slot) {
        int stage = GameCanvas.getLevel();
        if (mode >= 2) {
            if (slot == 0) {
                for (int i = 0; i < 5; ++i) {
                    GameCanvas.spriteSheets[i] = null;
                }
            }
            return;
        }
        if (slot == 0) {
            GameCanvas.screenGraphics.setClip(0, 0, GameCanvas.backBuffer.getWidth(), GameCanvas.backBuffer.getHeight());
            for (int j = 0; j < 5; ++j) {
                boolean found = false;
                // Below stage 6, a sheet is kept if itemTable[stage] lists it. From stage 6 on,
                // slotFlags decides.
                if (stage < 6) {
                    for (int s = 0; s < 3; ++s) {
                        if (j != GameCanvas.itemTable[stage][s]) continue;
                        found = true;
                        break;
                    }
                } else {
                    found = GameCanvas.slotFlags[j][0] != 0;
                }
                if (found) continue;
                GameCanvas.spriteSheets[j] = null;
            }
        }
        int k = -1;
        // From stage 6 on, the slot picks the slot-th flagged sheet. For example, with flags at 1
        // and 3, slot 1 gives k = 3, and slot 2 finds none, so k stays -1 and nothing loads.
        if (stage >= 6) {
            int count = -1;
            for (int idx = 0; idx < 5; ++idx) {
                if (GameCanvas.slotFlags[idx][0] != 0) {
                    ++count;
                }
                if (count != slot) continue;
                k = idx;
                break;
            }
        } else {
            k = GameCanvas.itemTable[stage][slot];
        }
        // Entries come from entry 0 of "/1". Only sheets 0 to 2 are prepared, using their own
        // index.
        if (k >= 0 && GameCanvas.spriteSheets[k] == null) {
            GameCanvas.loadSpriteById(1, 0, k);
            if (k < 3) {
                GameCanvas.spriteSheets[k].buildImages(k, 0, -1, -1);
            }
        }
    }

    /**
     * Loads shared resources in order. Phase 1 depends on phase 0 having put the font in sheet 5.
     */
    private static void runLoadPhase(int phase) {
        switch (phase) {
            case 0: {
                // Checking menuSprite rather than the slot keeps the font from being loaded again
                // once phase 1 has moved it out.
                if (GameCanvas.menuSprite == null) {
                    GameCanvas.loadSpriteSlot(5);
                    GameCanvas.spriteSheets[5].clearAllImages();
                }
                if (spriteSheets[8] == null) {
                    GameCanvas.loadSpriteSlot(8);
                    GameCanvas.spriteSheets[8].clearAllImages();
                }
                break;
            }
            case 1: {
                if (GameCanvas.menuSprite == null) {
                    GameCanvas.menuSprite = GameCanvas.spriteSheets[5];
                    // Line spacing adds 3 pixels to the font height taken from frame data index 3.
                    // The text block height adds the sprite's rowHeight.
                    GameCanvas.fontHeight = GameCanvas.menuSprite.frameHeights[3];
                    GameCanvas.lineHeight = GameCanvas.fontHeight + 3;
                    GameCanvas.textBlockHeight = GameCanvas.fontHeight + GameCanvas.menuSprite.lineGap;
                    // Clearing slot 5 stops releaseAssets, which nulls every sheet, from dropping
                    // the font.
                    GameCanvas.spriteSheets[5] = null;
                    GameCanvas.initCharMap(GameCanvas.menuSprite, false);
                }
                break;
            }
            case 2: {
                if (GameCanvas.gameState == 6) {
                    return;
                }
                break;
            }
            case 3: {
                GameCanvas.audioManager = GameCanvas.loadPackEntry("/7", 0);
                GameCanvas.audioManager.buildImages(0, 0, -1, -1);
                GameCanvas.audioManager.clearPixelData();
                break;
            }
            case 4: {
                break;
            }
            case 5: {
                GameCanvas.loadResources("/10", 0);
                break;
            }
            case 6: {
                GameCanvas.loadSound("/13", 1);
                GameCanvas.loadSound("/13", 0);
                GameCanvas.closePack();
            }
        }
    }

    /**
     * Drops the audio sprite from phase 3 and releases resources and sound 0.
     */
    private static void clearAudio() {
        GameCanvas.audioManager = null;
        GameCanvas.clearResources();
        GameCanvas.releaseSound(0);
    }

    /**
     * Entry layout is: length A, then A bytes, length B, then B bytes, a version byte, and 25
     * header bytes. Lengths are unsigned, 0 to 255. For example, with A = 6 and B = 3, the version
     * is at offset 11 and the header covers offsets 12 to 36.
     */
    private static void readHeader(int index) {
        GameCanvas.openPack("/11");
        byte[] data = GameCanvas.readPackEntry(index);
        GameCanvas.closePack();
        int ptr = 0;
        // The length of A is at offset 0. If A is empty, block B's length is read from offset 1.
        ++ptr;
        int size;
        if ((size = data[0] & 0xFF) > 0) {
            GameCanvas.headerBlockA = new byte[size];
            System.arraycopy(data, 1, GameCanvas.headerBlockA, 0, size);
            ptr = 1 + size;
        }
        if ((size = data[ptr++] & 0xFF) > 0) {
            GameCanvas.headerBlockB = new byte[size];
            System.arraycopy(data, ptr, GameCanvas.headerBlockB, 0, size);
            ptr += size;
        }
        GameCanvas.headerVersion = data[ptr++];
        GameCanvas.headerBytes = new byte[25];
        System.arraycopy(data, ptr, GameCanvas.headerBytes, 0, 25);
        barColor = 4223216;
        GameCanvas.eventCursor = 0;
    }

    /**
     * Entry 0 of "/12" holds a count byte, then that many two-byte values for shortBuffer. Every
     * byte after them is copied into byteBuffer.
     */
    private static void readTileTable() {
        GameCanvas.openPack("/12");
        byte[] data = GameCanvas.readPackEntry(0);
        GameCanvas.closePack();
        int pos = 0;
        byte size;
        GameCanvas.shortBuffer = new short[size = data[pos++]];
        for (int i = 0; i < size; ++i) {
            GameCanvas.shortBuffer[i] = GameCanvas.readShort(data, pos);
            pos += 2;
        }
        GameCanvas.byteBuffer = new byte[data.length - pos];
        for (int i = pos; i < data.length; ++i) {
            GameCanvas.byteBuffer[i - pos] = data[i];
        }
    }

    /**
     * Parsed only while scriptCode is null. The format is a two-byte record count, four two-byte
     * values per record, and the remaining bytes as the blob. If parsing throws, scriptCode stays
     * null and the next call reads the pack again.
     */
    private static void readBlockTable() {
        if (Actor.scriptCode == null) {
            GameCanvas.openPack("/17");
            byte[] data = GameCanvas.readPackEntry(0);
            GameCanvas.closePack();
            int pos = 0;
            try {
                short size = GameCanvas.readShort(data, 0);
                pos += 2;
                Actor.animTable = new short[size][];
                for (int i = 0; i < size; ++i) {
                    Actor.animTable[i] = new short[4];
                    Actor.animTable[i][0] = GameCanvas.readShort(data, pos);
                    pos += 2;
                    Actor.animTable[i][1] = GameCanvas.readShort(data, pos);
                    pos += 2;
                    Actor.animTable[i][2] = GameCanvas.readShort(data, pos);
                    pos += 2;
                    Actor.animTable[i][3] = GameCanvas.readShort(data, pos);
                    pos += 2;
                }
                Actor.scriptCode = new byte[data.length - pos];
                for (int i = pos; i < data.length; ++i) {
                    Actor.scriptCode[i - pos] = data[i];
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Does nothing if the target slot is already filled. It does not call closePack, so the load
     * steps close the pack later.
     */
    private static void loadSpriteAt(String resource, int slot, int targetId) {
        if (spriteSheets[targetId] == null) {
            GameCanvas.openPack(resource);
            byte[] data = GameCanvas.readPackEntry(slot);
            spriteSheets[targetId] = new FrameData();
            spriteSheets[targetId].load(data, 0);
        }
    }

    private static void loadSpriteById(int pack, int slot, int targetId) {
        GameCanvas.loadSpriteAt(new StringBuffer().append("/").append(pack).toString(), slot, targetId);
    }

    private static void loadSpriteSlot(int slot) {
        GameCanvas.loadSpriteAt("/0", slot, slot);
    }

    /**
     * The entry starts with the column and row counts, then one byte per cell. The counts are also
     * stored in mapWidth and mapHeight.
     */
    private static byte[] readTileGrid(int slot) {
        GameCanvas.seekEntry(slot);
        mapWidth = GameCanvas.readUnsignedByte();
        mapHeight = GameCanvas.readUnsignedByte();
        byte[] buf = new byte[mapWidth * mapHeight];
        for (int i = 0; i < buf.length; ++i) {
            buf[i] = (byte) GameCanvas.readUnsignedByte();
        }
        return buf;
    }

    /**
     * Reads from whichever pack is open. Step 5 opens it first.
     */
    private static FrameData loadSpriteData(int slot) {
        byte[] data = GameCanvas.readPackEntry(slot);
        FrameData sprite = new FrameData();
        sprite.load(data, 0);
        return sprite;
    }

    /**
     * Returns 1 if key 5 or 15 is active, -1 if key 14 is active, and otherwise 0 after moving
     * charIndex with wraparound in 0 to max-1. Key 1 moves up and is checked before key 2. For
     * example, with max 3, moving up from 0 gives 2, and moving down from 2 gives 0.
     */
    private static int navigateOptions(int max) {
        if (keys[5] >= 0 && keys[15] >= 0) {
            if (keys[14] < 0) {
                return -1;
            }
            --max;
            if (keys[1] < 0) {
                if (--charIndex < 0) {
                    charIndex = max;
                }
            } else if (keys[2] < 0 && ++charIndex > max) {
                charIndex = 0;
            }
            return 0;
        }
        return 1;
    }

    private static void drawColoredBox(int x, int y, int w, int h) {
        GameCanvas.drawBox(x, y, w, h, 16053486);
    }

    /**
     * Draws at the bottom edge, text 33 right-aligned at x 126 and text 69 left-aligned at x 2,
     * using Graphics anchors BOTTOM|RIGHT (40) and BOTTOM|LEFT (36). The caller's textMode is
     * restored afterwards.
     */
    private static void drawOptionLabels(boolean hasLeft, boolean hasRight) {
        int savedMode = GameCanvas.menuSprite.currentPalette;
        GameCanvas.menuSprite.currentPalette = 0;
        if (hasLeft) {
            GameCanvas.menuSprite.drawBytes(GameCanvas.backBufferGraphics, GameCanvas.getResource(33), 126, 127, 40);
        }
        if (hasRight) {
            GameCanvas.menuSprite.drawBytes(GameCanvas.backBufferGraphics, GameCanvas.getResource(69), 2, 127, 36);
        }
        GameCanvas.menuSprite.currentPalette = savedMode;
    }

    /**
     * The optional bar fills y 112 to 127 with a black top line. Text mode stays at 1 afterwards,
     * and an id of -1 skips that side.
     */
    private static void drawInfoLabels(int leftId, int rightId, boolean drawBar) {
        int lk = leftId;
        int rk = rightId;
        if (drawBar) {
            GameCanvas.backBufferGraphics.setColor(barColor);
            GameCanvas.backBufferGraphics.fillRect(0, 112, 128, 16);
            GameCanvas.backBufferGraphics.setColor(0);
            GameCanvas.backBufferGraphics.drawLine(0, 112, 128, 112);
        }
        GameCanvas.menuSprite.currentPalette = 1;
        if (lk != -1) {
            GameCanvas.menuSprite.drawBytes(GameCanvas.backBufferGraphics, GameCanvas.getResource(lk), 3, 127, 36);
        }
        if (rk != -1) {
            GameCanvas.menuSprite.drawBytes(GameCanvas.backBufferGraphics, GameCanvas.getResource(rk), 125, 127, 40);
        }
    }

    /**
     * Levels outside 0 to 3 leave soundVolume unchanged.
     */
    private static void updateVolume() {
        switch (volumeLevel) {
            case 0: {
                GameCanvas.soundVolume = 0;
                return;
            }
            case 1: {
                GameCanvas.soundVolume = 33;
                return;
            }
            case 2: {
                GameCanvas.soundVolume = 66;
                return;
            }
            case 3: {
                GameCanvas.soundVolume = 100;
                return;
            }
        }
    }

    private static void drawOptionMenu(int page) {
        GameCanvas.backBufferGraphics.setClip(0, 0, 128, 128);
        GameCanvas.drawMessage(false);
        // The static panel is redrawn only while bit value 2 is set. Swapping backBufferGraphics
        // makes the panel helpers draw through screenGraphics. The & -3 clears just that bit.
        if ((dirtyFlags2 & 2) != 0) {
            Graphics old = GameCanvas.backBufferGraphics;
            GameCanvas.backBufferGraphics = GameCanvas.screenGraphics;
            if (page == 0) {
                GameCanvas.drawOptionsMenu();
            } else if (page == 1) {
                GameCanvas.drawKeyMenu();
            } else {
                GameCanvas.drawHelpMenu();
            }
            GameCanvas.backBufferGraphics = old;
            dirtyFlags2 &= -3;
        }
        // The cached panel is copied every frame, and the highlighted row is drawn over it.
        GameCanvas.backBufferGraphics.drawImage(backBuffer, 0, 0, 20);
        GameCanvas.menuSprite.currentPalette = 1;
        if (page == 0) {
            GameCanvas.drawHighlight(8, 43 + GameCanvas.charIndex * GameCanvas.lineHeight, 113, 10);
            // When optional rows are hidden, the label index skips them. For example, with neither
            // slot present and the cursor on 1, the label comes from menuRowsA[3].
            if (!Input.hasText() && GameCanvas.charIndex >= 1) {
                GameCanvas.menuSprite.drawBytes(GameCanvas.backBufferGraphics, GameCanvas.getResource(GameCanvas.menuRowsA[GameCanvas.charIndex + (!Input.hasAltText() ? 2 : 1)]), 23, 44 + GameCanvas.charIndex * GameCanvas.lineHeight, 20);
            } else if (!Input.hasAltText() && GameCanvas.charIndex >= 2) {
                GameCanvas.menuSprite.drawBytes(GameCanvas.backBufferGraphics, GameCanvas.getResource(GameCanvas.menuRowsA[GameCanvas.charIndex + 1]), 23, 44 + GameCanvas.charIndex * GameCanvas.lineHeight, 20);
            } else {
                GameCanvas.menuSprite.drawBytes(GameCanvas.backBufferGraphics, GameCanvas.getResource(GameCanvas.menuRowsA[GameCanvas.charIndex]), 23, 44 + GameCanvas.charIndex * GameCanvas.lineHeight, 20);
            }
        } else if (page == 1) {
            GameCanvas.drawHighlight(7, 69 + GameCanvas.charIndex * GameCanvas.lineHeight, 114, 10);
            GameCanvas.menuSprite.drawBytes(GameCanvas.backBufferGraphics, GameCanvas.getResource(GameCanvas.menuRowsB[GameCanvas.charIndex]), 23, 70 + GameCanvas.charIndex * GameCanvas.lineHeight, 20);
            byte[] text = null;
            switch (GameCanvas.charIndex) {
                case 0: {
                    // The volume row shows text 21 when the volume is above 0 and 22 when it is 0.
                    // It is right-aligned at x 105 with anchor TOP|RIGHT (24).
                    text = GameCanvas.wrapInTag(GameCanvas.volumeLevel > 0 ? 21 : 22, GameCanvas.volumeLevel > 0, GameCanvas.volumeLevel < 1);
                    break;
                }
            }
            if (text != null) {
                GameCanvas.menuSprite.drawBytes(GameCanvas.backBufferGraphics, text, 105, 70 + GameCanvas.charIndex * GameCanvas.lineHeight, 24);
            }
        } else {
            // Page 2 draws two rows lower. Cursor 0 shows text 22 and cursor 1 shows text 21,
            // centred at x 64 with TOP|HCENTER (17).
            GameCanvas.drawHighlight(7, 69 + (GameCanvas.charIndex + 2) * GameCanvas.lineHeight, 114, 10);
            GameCanvas.menuSprite.drawBytes(GameCanvas.backBufferGraphics, GameCanvas.getResource(21 + (1 - GameCanvas.charIndex)), 64, 70 + (GameCanvas.charIndex + 2) * GameCanvas.lineHeight, 17);
        }
        // Frame 9 of sheet 8 marks a slot box on page 0 only. It needs the slot present, its flag
        // set, and bit 0x200 of keyFlags.
        if (Input.hasText() && GameCanvas.isGameOver && page == 0 && (keyFlags & 0x200L) != 0L) {
            GameCanvas.spriteSheets[8].paintPiece(GameCanvas.backBufferGraphics, 9, GameCanvas.cursorBoxX, GameCanvas.cursorBoxY, 0, 0, 0);
        }
        if (Input.hasAltText() && GameCanvas.secondSlotMarked && page == 0 && (keyFlags & 0x200L) != 0L) {
            GameCanvas.spriteSheets[8].paintPiece(GameCanvas.backBufferGraphics, 9, GameCanvas.secondBoxX, GameCanvas.secondBoxY, 0, 0, 0);
        }
    }
}
