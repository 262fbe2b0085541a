/*
 * Runs the game screen as one class of shared static state: a scrolling tile map, collision
 * bookkeeping, the main menu and the per-unit command menu. Map tiles are drawn into an off-screen
 * buffer that wraps at 13 by 11 tiles. updateTileBuffer redraws through drawTiles only the strips
 * a scroll uncovers, and drawBackground copies the buffer to the screen in four pieces so the
 * wrapped buffer reads as one picture. World positions are fixed point with 8 fraction bits and
 * 11-pixel tiles, so canPlace, markOccupied, getTileAt and getTileKind turn them into tile indices
 * with / 11 >> 8 before reading collisionMap. The menu updaters read keyStates each frame, change
 * the selection, pass confirmed choices to beginAction, selectActor and the other order helpers,
 * and set bits in redrawFlags so the changed parts are repainted.
 */
import com.nokia.mid.sound.Sound;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method shown is static, so all callers, whichever instance they hold, share one
 * game state.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    static boolean menuPending;
    public static int selectedActor;
    public static int selectedTarget = -1;
    static byte[][] slotFlags = new byte[5][2];
    static byte[][] slotLabels = new byte[5][7];
    static int slotCount;
    static boolean slotsLoaded;
    static byte[] saveData;
    static byte[] saveBackup;
    static int saveSize;
    static byte[] flagBytes = new byte[7];
    static int optionIndex;
    static boolean comboMode = false;
    static boolean soundMuted = false;
    static boolean vibrationOff = false;
    static byte[] unlockedArr = new byte[5];
    /**
     * openMainMenu sets this to -1; a value of 0 or more lets the third main-menu entry fire
     * without a key press.
     */
    static int continueSlot;
    static int levelIndex;
    static int levelStage;
    static int levelTime;
    static int bestTime = Integer.MAX_VALUE;
    static int score;
    static Actor focusActor;
    static byte[] levelData;
    static short[] levelOffsets;
    static boolean levelLoaded;
    static int menuIndex;
    static boolean mainMenuVisible;
    /**
     * Slots 6 and 7 are treated as a pair of partner units throughout, and slot 5 is repositioned
     * onto whichever actor receives an order.
     */
    static int[] abilityMasks = new int[13];
    static Actor actingUnit;
    static int cursorX2 = 0;
    static int cursorY2 = 0;
    static int arrowIndex;
    static int menuCount;
    static boolean menuOpen;
    /**
     * Holds seven entries of five ints, read at commandIndex * 5: offset 2 is the command and
     * offset 4 the hover item.
     */
    static int[] menuEntries = new int[35];
    /**
     * Set to -1 once the command it names is chosen in the command menu.
     */
    static int requiredCommand;
    /**
     * -1 means nothing is hovered; any change sets redraw bit 0x4.
     */
    static int hoverItem;
    static int hoverTimer;
    static boolean hoverVisible;
    static Actor[] actors = new Actor[13];
    static int actorCount;
    static int focusedActor = -1;
    static int gameState;
    static boolean stateChanged;
    static boolean firstFrame = true;
    static boolean overlayActive;
    static int stateTicks;
    static long stateStartTime;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int viewOffsetX;
    static int viewOffsetY;
    static FrameData smallFont;
    static FrameData[] spriteSheets;
    /**
     * Layer 1 is drawn over layer 0; a 255 in layer 1, or no layer 1 at all, shows the layer-0
     * tile.
     */
    static byte[][] tileLayers = new byte[3][];
    static byte[][] tileAttributes = new byte[3][];
    static byte[] tileFlags;
    static int mapWidth;
    static int mapHeight;
    /**
     * drawTiles writes into this image modulo 143 x 121 pixels, which is 13 x 11 tiles.
     */
    static Image backBuffer;
    static Graphics screenGraphics;
    /**
     * Tile coordinates of the view's top-left as last drawn; updateTileBuffer treats -1 in both as
     * nothing drawn yet.
     */
    static int gx;
    static int gy;
    /**
     * The pixel position passed to the previous updateTileBuffer call, used to tell which way the
     * view moved.
     */
    static int pixelX;
    static int pixelY;
    static int scrollSpeed;
    static int scrollTargetX;
    static int scrollTargetY;
    static boolean scrolling;
    static boolean scrollLocked;
    static FrameData font;
    static int fontHeight;
    static boolean cursorVisible;
    static boolean cursorMoved;
    static Actor cameraTarget;
    /**
     * Bit mask of areas to repaint; 127 sets all seven low bits, and the command menu sets 0x4.
     */
    static int dirtyFlags2;
    static int redrawTimer;
    static byte[] barCache = new byte[3];
    static int hudTimer;
    static int messageIndex = 0;
    static int messageTimer = 0;
    static byte[] lastStatBytes = new byte[2];
    static byte[] extraByte = new byte[1];
    static byte buttonState = 0;
    static byte blendMode = 0;
    static int[][] petStats = new int[5][2];
    static int dialogX;
    static int dialogY;
    static int dialogWidth;
    static int dialogHeight;
    static int dialogLine;
    static int dialogLineCount;
    static int dialogScroll;
    static int dialogSpeed;
    static int dialogTimer;
    static int dialogPage;
    static byte[] dialogText;
    static int portraitId;
    static int portraitX;
    static int portraitY;
    static FrameData portraitSheet;
    static int missionId;
    static int missionStage;
    static int missionTimer;
    static int objectiveCount;
    static int objectiveDone;
    static int enemyCount;
    static int inputDelay;
    static int enemyKilled;
    static boolean missionComplete;
    /**
     * Unlocks main-menu entry 1 at 28, entry 2 at 53, and commands 5 to 7 at 8.
     */
    static int progress;
    static int money;
    static int bonus;
    static int ammo;
    static int fuel;
    static int rank;
    static boolean missionFailed;
    static boolean retryAllowed;
    static boolean briefingShown;
    static int effectX;
    static int effectY;
    static int effectTimer;
    static short[] effectFrames;
    static byte[] effectTypes;
    static int shakeX;
    static int shakeY;
    static AnimatedSprite effectSprite;
    static int hintType;
    static int hintTimer;
    static Actor hintActor;
    static int hintX;
    static int hintY;
    static int highlightedItem;
    static int highlightTimer;
    static AnimatedSprite hintSprite;
    static int explosionX;
    static int explosionY;
    static AnimatedSprite menuAnimSprite;
    static AnimatedSprite[] effectSprites;
    static int[] effectXs;
    static int[] effectYs;
    /**
     * One byte per tile, row-major with mapWidth per row; 0 is free, and cells with bit 0x40 were
     * set by markOccupied.
     */
    static byte[] collisionMap;
    /**
     * Same layout as collisionMap; any entry other than -1 makes getTileAt report 9.
     */
    static byte[] objectMap;
    static int mapOriginX;
    static int mapOriginY;
    /**
     * Fixed point; cameraX >> 8 is the pixel column used by drawBackground.
     */
    static int cameraX;
    static int cameraY;
    static int cameraTargetX;
    static int cameraTargetY;
    static int cameraMinX;
    static int cameraMinY;
    static int cameraMaxX;
    static int cameraMaxY;
    static AnimatedSprite targetSprite;
    static boolean targetVisible;
    static boolean targetLocked;
    static int screenMode;
    static int screenTimer;
    static int previousScreenMode;
    static int transitionStep;
    static int transitionTimer;
    static byte[] objectTypes;
    static byte[] objectStates;
    static byte[] objectTimers;
    static Actor bossActor;
    static int bossHealth;
    static int bossPhase;
    static boolean bossActive;
    static boolean bossDefeated;
    static short[][] frameTable;
    static Graphics backBufferGraphics;
    static long lastFrameTime;
    /**
     * Indexed by key number; the menus treat a negative value as pressed, and the command menu
     * steps its selection on a value of exactly 1.
     */
    static byte[] keys;
    static byte[] previousKeyStates;
    static boolean keyPressed;
    static long keyTime;
    static int frameCounter;
    static boolean running;
    static long frameDelta;
    private static long sleepTime;
    static long elapsedTime;
    static int loadedTileSet;
    static int loadingStep;
    static int loadingTotal;
    static int loadedLevel;
    static int loadingProgress;
    static short[] specialChars;
    static FrameData[] tileSheets;
    static int popupX;
    static int popupY;
    static int popupWidth;
    static int popupHeight;
    static AnimatedSprite popupSprite;
    static Actor attacker;
    static Actor defender;
    static int combatStep;
    static int combatTimer;
    static int damage;
    static int attackerHealth;
    static int defenderHealth;
    static int hitX;
    static int hitY;
    static int hitTimer;
    static int resultType;
    static int resultTimer;
    static boolean combatActive;
    static long combatStartTime;
    static final int[] menuRowsA;
    static final int[] menuRowsB;
    static final int[] keyMapOrder;
    static boolean alarmOn;
    static int alarmTimer;
    static boolean radarVisible;
    static boolean radarBlink;
    static int radarRange;
    static byte[] fogBytes;
    static int radarTimer;
    static boolean weatherOn;
    static int windX;
    static int windY;
    static int[][] particles;
    static int particleCount;
    static boolean particlesActive;
    static int smokeX;
    static int smokeY;
    static int[] smokeTimers;
    static boolean smokeActive;
    static int[] flagPositions;
    static int flagTimer;
    static boolean flagRaised;
    static AnimatedSprite flagSprite;
    static AnimatedSprite smokeSprite;
    static int statShots;
    static int statHits;
    static int statLosses;
    static int statKills;
    static int statTime;
    static int statBonus;
    static boolean statsShown;
    static boolean statsSaved;
    static int[][] teamStats;
    static int[][] teamTotals;
    static int[] teamScores;
    static byte[] teamFlags;
    static AnimatedSprite[] leftIcons;
    static AnimatedSprite[] rightIcons;
    static boolean showIcons;
    static int iconTimer;
    static short[][] pathTable;
    static boolean pathFound;
    static int[] pathXs;
    static int[] pathYs;
    static int pathLength;
    static int pathStep;
    /**
     * canPlace checks actors 0 through this index inclusive for overlap.
     */
    static int lastPlayerIndex;
    static final int[][] itemTable;
    static int formationX;
    static int formationY;
    static int repairCost;
    static int repairAmount;
    static int refuelCost;
    static int refuelAmount;
    static boolean shopOpen;
    static int shopIndex;
    static int shopScroll;
    static int lives;
    static int livesTimer;
    static boolean gameOver;
    private static byte[] readBuffer;
    static InputStream resourceStream;
    private static String decodeKey;
    private static int textCount;
    private static int[] textOffsets;
    private static int imageCount;
    private static int[] imageOffsets;
    private static int packSize;
    static Random random;
    private static byte[][] cachedTexts;
    static long soundStartTime;
    static final int[] soundDelays;
    static Sound[] sounds;
    static int currentSound;
    static int nextSound;
    public static int volume;
    static boolean soundPlaying;

    static {
        // Runs once when the class is loaded; the final arrays menuRowsA, menuRowsB,
        // keyMapOrder, itemTable and soundDelays can only be assigned here.
        lastStatBytes[0] = 5;
        lastStatBytes[1] = 0;
        extraByte[0] = 0;
        bonus = 0;
        previousScreenMode = -1;
        bossActive = false;
        bossDefeated = false;
        int[] defaultBounds = {0, 0, 4096, 4096};
        loadedTileSet = -1;
        loadingStep = 0;
        loadedLevel = -1;
        loadingProgress = 0;
        // Unicode code points of accented capitals and the copyright sign
        specialChars = new short[]{193, 268, 270, 201, 282, 205, 327, 211, 344, 352, 356, 218, 366, 221, 381, 169};
        tileSheets = new FrameData[3];
        popupSprite = null;
        menuRowsA = new int[]{3, 4, 70, 7, 8, 9, 10};
        menuRowsB = new int[]{12, 15};
        keyMapOrder = new int[]{0, 1, 4, 6, 2, 7};
        alarmOn = false;
        radarRange = 0;
        fogBytes = new byte[3];
        particleCount = 0;
        particlesActive = false;
        smokeX = 0;
        smokeY = 0;
        smokeTimers = new int[5];
        smokeActive = false;
        flagPositions = new int[2];
        teamStats = new int[2][6];
        teamScores = new int[2];
        showIcons = true;
        pathFound = false;
        lastPlayerIndex = 0;
        // The first row uses one position, the second two, the rest three; -1 marks an unused
        // position.
        itemTable = new int[][]{{0, -1, -1}, {0, 1, -1}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}};
        repairCost = 50;
        repairAmount = 5;
        refuelCost = 20;
        refuelAmount = 15;
        shopOpen = false;
        lives = 3;
        String[] mimeTypes = {null, "audio/x-wav", "audio/midi", null, null, "audio/amr", null, null, null, null, null, null,
                null, null, null, null, null, null, null};
        soundStartTime = 0L;
        soundDelays = new int[]{20000, 1000, 3000, 1000};
        volume = 0;
        soundPlaying = false;
    }
    
    // Redraws the tile strips uncovered when the view moves to (lx, ly); tiles are 11 pixels wide
    private static void updateTileBuffer(final int lx, final int ly)
    {
        // lx and ly are pixels here, not fixed point; dividing by 11 gives the top-left tile of
        // the view.
        final int tileX = lx / 11;
        final int tileY = ly / 11;
        // Still in the same top-left tile, so the buffer already holds every visible tile and only
        // the pixel position is stored.
        if (tileX == gx && tileY == gy) {
            gx = tileX;
            gy = tileY;
            pixelX = lx;
            pixelY = ly;
            return;
        }
        final int oldTileX = pixelX / 11;
        final int oldTileY = pixelY / 11;
        // Redraws the whole 13 x 11 window when nothing has been drawn yet or the jump is a full
        // window wide or tall, since no old strip would still be valid.
        if (gx == -1 && gy == -1 || Math.abs(tileX - oldTileX) >= 13 || Math.abs(tileY - oldTileY) >= 11) {
            drawTiles(tileX, tileY, tileX + 13, tileY + 11);
        }
        else {
            // minX..maxX and minY..maxY span the old and new tile positions, ordered low to high
            // whichever way the view moved.
            final int minX = lx >= pixelX ? oldTileX : tileX;
            final int minY = ly >= pixelY ? oldTileY : tileY;
            final int maxX = tileX + oldTileX - minX;
            final int maxY = tileY + oldTileY - minY;
            // New columns enter on the right when moving right, on the left otherwise. Example:
            // pixel x 100 to 130 is tile 9 to 11, so minX = 9, maxX = 11 and columns 22 and 23,
            // the right edge of the new window 11..23, are drawn.
            int colFrom = pixelX < lx ? minX + 13 : minX;
            int colTo = colFrom - minX + maxX;
            // Same tile column but a horizontal pixel shift widens the strip to one edge column,
            // minX + 12 going right or minX going left; with no horizontal shift it stays empty
            // and drawTiles skips it.
            if (colTo == colFrom) {
                if (lx > pixelX) {
                    colFrom--;
                }
                else if (lx < pixelX) {
                    colTo++;
                }
            }
            // Both branches give the new tile row tileY, so the column strip covers the window's
            // new vertical span.
            final int colTop = pixelY <= ly ? maxY : minY;
            drawTiles(colFrom, colTop, colTo, colTop + 11);
            // New rows enter below (from minY + 11) when moving down and above otherwise; the row
            // strip runs over columns maxX to minX + 13, which leaves out the columns the column
            // strip already drew.
            int rowFrom = pixelY < ly ? minY + 11 : minY;
            int rowTo = pixelY < ly ? maxY + 11 : maxY;
            if (rowTo == rowFrom) {
                if (ly > pixelY) {
                    rowFrom--;
                }
                else if (ly < pixelY) {
                    rowTo++;
                }
            }
            drawTiles(maxX, rowFrom, minX + 13, rowTo);
        }
        // Stored so the next call can tell which strips it uncovers.
        gx = tileX;
        gy = tileY;
        pixelX = lx;
        pixelY = ly;
    }
    
    // Draws map tiles [n, n3) x [n2, n4) into the wrapping 143x121 tile buffer
    private static void drawTiles(final int n, final int n2, int n3, int n4)
    {
        // Only the exclusive right and bottom ends are clipped to the map; n and n2 must already
        // be at least zero.
        if (n3 > mapWidth) {
            n3 = mapWidth;
        }
        if (n4 > mapHeight) {
            n4 = mapHeight;
        }
        // An empty range draws nothing, so the strip calls in updateTileBuffer skip any direction
        // the view did not move in.
        if (n == n3 || n2 == n4) {
            return;
        }
        // n5 is the row-major index of the first tile in row i and advances by mapWidth per row.
        int n5 = n2 * mapWidth;
        // Resets the clip to the whole buffer so a clip left by earlier drawing cannot hide tiles.
        GameCanvas.screenGraphics.setClip(0, 0, 143, 121);
        for (int i = n2; i < n4; ++i) {
            int n7 = n * 11;
            // Rows wrap every 11 tiles: tile row 13 lands at 13 * 11 % 121 = 22 pixels.
            final int n8 = i * 11 % 121;
            for (int j = n; j < n3; ++j) {
                final int n9 = j + n5;
                int n10 = 1;
                int n11;
                // n10 picks the sheet and n11 the frame: layer 1 with sheet 1 unless it holds 255,
                // then layer 0 with sheet 0.
                if ((n11 = ((GameCanvas.tileLayers[1] == null) ? 255 : (GameCanvas.tileLayers[1][n9] & 0xFF))) == 255) {
                    --n10;
                    n11 = (GameCanvas.tileLayers[0][n9] & 0xFF);
                }
                // Columns wrap every 13 tiles: column 15 starts at 165 % 143 = 22 pixels.
                final int n12 = n7 % 143;
                tileSheets[n10].drawPart(GameCanvas.screenGraphics, n11, n12, n8, 0);
                n7 += 11;
            }
            n5 += mapWidth;
        }
    }
    
    // Copies the wrapping tile buffer to the screen as four regions
    private static void drawBackground(final int n, final int n2)
    {
        // n3 and n4 are the camera's pixel position modulo the buffer size, where the view's
        // top-left lies inside the wrapped buffer.
        final int n3 = (GameCanvas.cameraX >> 8) * 11 / 11 % 143;
        final int n4 = (GameCanvas.cameraY >> 8) * 11 / 11 % 121;
        // n5 x n7 runs from that point to the buffer's right and bottom edges; n6 and n8 equal n3
        // and n4, the wrapped rest taken from the buffer's start.
        final int n5 = 143 - n3;
        final int n6 = 143 - n5;
        final int n7 = 121 - n4;
        final int n8 = 121 - n7;
        // Anchor 20 is TOP | LEFT. Example: camera pixel x 200 gives n3 = 57, so buffer columns
        // 57..142 go to x = n and columns 0..56 to n + 86.
        GameCanvas.backBufferGraphics.drawRegion(GameCanvas.backBuffer, n3, n4, n5, n7, 0, n + 0, n2 + 0, 20);
        GameCanvas.backBufferGraphics.drawRegion(GameCanvas.backBuffer, n3 - n6, n4, n6, n7, 0, n + n5, n2 + 0, 20);
        GameCanvas.backBufferGraphics.drawRegion(GameCanvas.backBuffer, n3, n4 - n8, n5, n8, 0, n, n2 + n7, 20);
        GameCanvas.backBufferGraphics.drawRegion(GameCanvas.backBuffer, n3 - n6, n4 - n8, n6, n8, 0, n + n5, n2 + n7, 20);
    }
    
    /**
     * Starts the order chosen for actingUnit: 2 stops it and orders a move with next action 101,
     * 3 hands it to selectActor for an attack order, other values do nothing.
     */
    private static void beginAction(final int dx)
    {
        switch (dx) {
            case 2: {
                final Actor actor = GameCanvas.actingUnit;
                GameCanvas.actingUnit.velY = 0;
                actor.velX = 0;
                beginDialog(12, 0);
                setCurrentAction(4);
                // actors[5] is moved onto the ordered actor and given sprite mode 12; selectActor
                // uses mode 8 instead.
                GameCanvas.actors[5].posX = GameCanvas.actingUnit.posX;
                GameCanvas.actors[5].posY = GameCanvas.actingUnit.posY;
                GameCanvas.actors[5].spriteMode = 12;
                GameCanvas.actingUnit.optionFlag = true;
                GameCanvas.actingUnit.stateFlag = false;
                GameCanvas.actingUnit.resetState();
                GameCanvas.actingUnit.nextAnim = 101;
                break;
            }
            case 3: {
                selectActor(GameCanvas.actingUnit, false);
                return;
            }
            default:
                break;
        }
    }
    
    /**
     * Makes actor the active one, gives it an attack order and ends its wait for orders; b2 also
     * queues next action 96, and beginAction passes false.
     */
    private static void selectActor(final Actor actor, final boolean b2)
    {
        GameCanvas.actingUnit = actor;
        beginDialog(14, 0);
        setCurrentAction(-1);
        GameCanvas.actors[5].posX = GameCanvas.actingUnit.posX;
        GameCanvas.actors[5].posY = GameCanvas.actingUnit.posY;
        GameCanvas.actors[5].spriteMode = 8;
        GameCanvas.actingUnit.scriptFlag = true;
        GameCanvas.actingUnit.stateFlag = false;
        if (b2) {
            GameCanvas.actingUnit.nextAnim = 96;
        }
    }
    
    /**
     * Entry 0 is always open, which is what stops the wrapping loops in updateMainMenu. Example:
     * progress 30 opens entries 0 and 1 but not 2.
     */
    private static boolean isMenuItemUnlocked(final int n)
    {
        switch (n) {
            case 1: {
                return GameCanvas.progress >= 28;
            }
            case 2: {
                return GameCanvas.progress >= 53;
            }
            default: {
                return true;
            }
        }
    }
    
    /**
     * Resets the menu to its first entry with no input delay; with continueSlot at -1 the third
     * entry waits for a confirm key like the others.
     */
    private static void openMainMenu()
    {
        menuPending = false;
        inputDelay = 0;
        menuIndex = 0;
        mainMenuVisible = true;
        continueSlot = -1;
        beginDialog(25, 0);
        drawInfoLabels(51, 49, true);
    }
    
    /**
     * Draws the main menu and handles its input in the same frame; does nothing while
     * mainMenuVisible is false.
     */
    private static void updateMainMenu() {
        if (!GameCanvas.mainMenuVisible) {
            return;
        }
        // 16777215 is 0xFFFFFF, white.
        drawBox(10, 33, 108, 67, 16777215);
        // Entries sit 10 pixels apart from y = 55; a locked entry is skipped but keeps its row, so
        // the others never shift.
        int n = 55;
        GameCanvas.font.currentPalette = 2;
        for (int i = 0; i < 3; ++i) {
            if (isMenuItemUnlocked(i)) {
                // blink the highlighted entry
                if (GameCanvas.hintType == 9 && GameCanvas.highlightedItem == i && (GameCanvas.frameCounter >> 1 & 0x1) == 0x0) {
                    // (frameCounter >> 1) & 1 flips every two frames, so the hinted entry
                    // alternates palettes 0 and 2.
                    GameCanvas.font.currentPalette = 0x0;
                }
                else {
                    GameCanvas.font.currentPalette = 0x2;
                }
                GameCanvas.font.drawBytes(GameCanvas.backBufferGraphics, getResource(46 + i), 54, n, 0x0);
                if (i == menuIndex) {
                    GameCanvas.font.currentPalette = 0x2;
                    GameCanvas.font.drawString(GameCanvas.backBufferGraphics, ">", 44, n, 0x0);
                }
            }
            n += 10;
        }
        GameCanvas.font.currentPalette = 0x2;
        GameCanvas.font.drawBytes(GameCanvas.backBufferGraphics, getResource(267), 64, 38, 0x11);
        // Input is ignored while inputDelay is positive or gameState is 41 or 42; the menu is
        // still drawn.
        if (GameCanvas.inputDelay > 0 || GameCanvas.gameState == 41 || GameCanvas.gameState == 42) {
            return;
        }
        // Key 14 closes the menu and asks for a full redraw.
        if (keys[14] < 0) {
            closeMainMenu();
            GameCanvas.dirtyFlags2 = 127;
            return;
        }
        // Up and down wrap around and keep stepping past locked entries.
        if (keys[1] < 0) {
            do {
                if (--menuIndex < 0) {
                    menuIndex = 0x2;
                }
            } while (!isMenuItemUnlocked(menuIndex));
            return;
        }
        if (keys[2] < 0) {
            do {
                if (++menuIndex >= 3) {
                    menuIndex = 0x0;
                }
            } while (!isMenuItemUnlocked(menuIndex));
            return;
        }
        // Goes on only if key 5 or 15 is pressed, or if the third entry is selected and
        // continueSlot is 0 or more.
        if (keys[5] >= 0 && keys[15] >= 0 && (menuIndex != 2 || continueSlot <= -1)) {
            return;
        }
        // Clears key 5 so the same press is not acted on twice.
        keys[5] = 0;
        switch (menuIndex) {
            case 0: {
                closeMainMenu();
                return;
            }
            case 1: {
                // Both submenu entries store the current mode in previousScreenMode, set their own
                // screen flag and move to gameState 36.
                GameCanvas.previousScreenMode = GameCanvas.screenMode;
                GameCanvas.screenMode = 1;
                GameCanvas.unlockedArr[3] = 0x1;
                GameCanvas.gameState = 36;
                return;
            }
            case 2: {
                // Defaults to slot 0 when none has been chosen.
                if (continueSlot == -1) {
                    continueSlot = 0;
                }
                GameCanvas.previousScreenMode = GameCanvas.screenMode;
                GameCanvas.screenMode = 2;
                GameCanvas.unlockedArr[4] = 0x1;
                GameCanvas.gameState = 36;
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Hides the menu and its sprite, resets the current action to 0, enters gameState 39 and sets
     * all seven redraw bits.
     */
    private static void closeMainMenu() {
        overlayActive = false;
        setCurrentAction(0);
        GameCanvas.gameState = 39;
        mainMenuVisible = false;
        GameCanvas.menuAnimSprite.animIndex = -1;
        GameCanvas.dirtyFlags2 = 127;
    }
    
    // Checks whether the sprite can be placed at the fixed-point position (n, n2)
    static boolean canPlace(final AnimatedSprite d, final int n, final int n2)
    {
        // Rejects any spot within 256 units, one pixel, on both axes of an actor from 0 to
        // lastPlayerIndex.
        for (int i = 0; i <= GameCanvas.lastPlayerIndex; ++i) {
            if (Math.abs(GameCanvas.actors[i].posX - n) < 256 && Math.abs(GameCanvas.actors[i].posY - n2) < 256) {
                return false;
            }
        }
        // Nothing may be placed while actor 6 or 7 has status 200, 201 or 209.
        if (GameCanvas.actors[6].animState == 200 || GameCanvas.actors[6].animState == 201 || GameCanvas.actors[6].animState == 209) {
            return false;
        }
        if (GameCanvas.actors[7].animState == 200 || GameCanvas.actors[7].animState == 201 || GameCanvas.actors[7].animState == 209) {
            return false;
        }
        // The second sprite of actor 6 or 7 must stay 8448 units apart horizontally, or more than
        // 1024 vertically, from the other partner.
        if (d == GameCanvas.actors[6].parts[1] && Math.abs(GameCanvas.actors[7].posX - n) < 8448 && Math.abs(GameCanvas.actors[7].posY - n2) <= 1024) {
            return false;
        }
        if (d == GameCanvas.actors[7].parts[1] && Math.abs(GameCanvas.actors[6].posX - n) < 8448 && Math.abs(GameCanvas.actors[6].posY - n2) <= 1024) {
            return false;
        }
        // A sprite with no bounds is always accepted. The box is moved to the position and shrunk
        // by 1280 units (five pixels) on each side; sprites of actors 6 and 7 use the single point
        // instead.
        final int[] bounds = d.getLocalRect(false);
        if (bounds != null) {
            if (isSpecialSprite(d)) {
                bounds[0] = n;
                bounds[1] = n2;
                bounds[2] = n;
                bounds[3] = n2;
            }
            else {
                bounds[0] += n + 1280;
                bounds[1] += n2 + 1280;
                bounds[2] += n - 1280;
                bounds[3] += n2 - 1280;
            }
            // A box narrower than the inset collapses to its start instead of inverting.
            if (bounds[2] < bounds[0]) {
                bounds[2] = bounds[0];
            }
            if (bounds[3] < bounds[1]) {
                bounds[3] = bounds[1];
            }
            // Fixed point to tile index. Example: 28160 / 11 = 2560, and 2560 >> 8 = tile 10.
            bounds[0] = bounds[0] / 11 >> 8;
            bounds[1] = bounds[1] / 11 >> 8;
            bounds[2] = bounds[2] / 11 >> 8;
            bounds[3] = bounds[3] / 11 >> 8;
            if (bounds[0] < 0 || bounds[1] < 0 || bounds[2] > GameCanvas.mapWidth || bounds[3] > GameCanvas.mapHeight) {
                return false;
            }
            // When placing actor 6 or 7, the other partner's tile must not be the box's top-left
            // tile.
            if (GameCanvas.cameraTarget.slot == 6 || GameCanvas.cameraTarget.slot == 7) {
                final Actor other = GameCanvas.actors[GameCanvas.cameraTarget.slot == 6 ? 7 : 6];
                if (other.posX / 11 >> 8 == bounds[0] && other.posY / 11 >> 8 == bounds[1]) {
                    return false;
                }
            }
            // Every covered cell must be 0; value 4 blocks only the sprites of actors 6 and 7, and
            // indexes past the array's end are not tested.
            for (int j = bounds[1]; j <= bounds[3]; ++j) {
                for (int k = bounds[0]; k <= bounds[2]; ++k) {
                    if (j * GameCanvas.mapWidth + k < GameCanvas.collisionMap.length && GameCanvas.collisionMap[j * GameCanvas.mapWidth + k] != 0x0 && (GameCanvas.collisionMap[j * GameCanvas.mapWidth + k] != 0x4 || (GameCanvas.collisionMap[j * GameCanvas.mapWidth + k] == 0x4 && isSpecialSprite(d)))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    // Marks (n3 != 0) or clears (n3 == 0) the tiles covered by the sprite in the collision map
    static final void markOccupied(final AnimatedSprite d, final int n, final int n2, final int n3)
    {
        // Does nothing without a collision map, a sprite, or a running animation (animId -1).
        if (GameCanvas.collisionMap == null || d == null || d.animIndex == -1) {
            return;
        }
        final int[] bounds = d.getLocalRect(false);
        if (bounds == null) {
            return;
        }
        // Same box as canPlace; if it reaches past the map edge, no cell is changed.
        if (isSpecialSprite(d)) {
            bounds[0] = n;
            bounds[1] = n2;
            bounds[2] = n;
            bounds[3] = n2;
        }
        else {
            bounds[0] += n + 1280;
            bounds[1] += n2 + 1280;
            bounds[2] += n - 1280;
            bounds[3] += n2 - 1280;
        }
        if (bounds[2] < bounds[0]) {
            bounds[2] = bounds[0];
        }
        if (bounds[3] < bounds[1]) {
            bounds[3] = bounds[1];
        }
        bounds[0] = bounds[0] / 11 >> 8;
        bounds[1] = bounds[1] / 11 >> 8;
        bounds[2] = bounds[2] / 11 >> 8;
        bounds[3] = bounds[3] / 11 >> 8;
        if (bounds[0] < 0 || bounds[1] < 0 || bounds[2] > GameCanvas.mapWidth || bounds[3] > GameCanvas.mapHeight) {
            return;
        }
        for (int i = bounds[1]; i <= bounds[3]; ++i) {
            for (int j = bounds[0]; j <= bounds[2]; ++j) {
                final int n4 = i * GameCanvas.mapWidth + j;
                // Clearing resets only cells with bit 0x40, so terrain values without it survive;
                // marking writes 64 + n3 only into free cells. Example: n3 = 2 writes 66, and a
                // later clear sees 66 & 0x40 and writes 0.
                if (n3 == 0) {
                    if ((GameCanvas.collisionMap[n4] & 0x40) != 0x0) {
                        GameCanvas.collisionMap[n4] = (byte)n3;
                    }
                }
                else if (GameCanvas.collisionMap[n4] == 0) {
                    GameCanvas.collisionMap[n4] = (byte)(64 + n3);
                }
            }
        }
    }
    
    /**
     * Returns -1 off the map, including the last column and row; 0 with no collision map; 9 where
     * objectMap is not -1; otherwise the collisionMap byte. objectMap must exist whenever
     * collisionMap does.
     */
    static final int getTileAt(final int lx, final int ly)
    {
        final int tx = lx / 11 >> 8;
        final int ty = ly / 11 >> 8;
        if (tx < 0 || ty < 0 || tx >= mapWidth - 1 || ty >= mapHeight - 1) {
            return -1;
        }
        if (GameCanvas.collisionMap == null) {
            return 0;
        }
        final int n = ty * mapWidth + tx;
        if (GameCanvas.objectMap[n] != -1) {
            return 9;
        }
        return GameCanvas.collisionMap[n];
    }
    
    /**
     * Unlike getTileAt, uses the full map edge and ignores objectMap; each side has its own code:
     * -2 left, -1 right, -4 above, -3 below. x is checked first, so a corner off two sides reports
     * the x side.
     */
    static final int getTileKind(final int lx, final int ly)
    {
        final int tx = lx / 11 >> 8;
        if (tx < 0) {
            return -2;
        }
        if (tx >= mapWidth) {
            return -1;
        }
        final int ty = ly / 11 >> 8;
        if (ty < 0) {
            return -4;
        }
        if (ty >= mapHeight) {
            return -3;
        }
        if (GameCanvas.collisionMap == null) {
            return 0;
        }
        final int n = ty * mapWidth + tx;
        return GameCanvas.collisionMap[n];
    }
    
    // True if the sprite belongs to one of the actors in slots 6 and 7
    private static boolean isSpecialSprite(final AnimatedSprite sprite) {
        // An empty slot 6 or 7 is skipped, so with both empty this is false for every sprite.
        final Actor first = GameCanvas.actors[6];
        final Actor second = GameCanvas.actors[7];
        return (first != null && (sprite == first.parts[0] || sprite == first.parts[1])) || (second != null && (sprite == second.parts[0] || sprite == second.parts[1]));
    }
    
    /**
     * Runs the command menu each frame: steps the selection, carries out a confirmed command and
     * keeps hoverItem in step. With actingUnit set the entries come from menuEntries; without
     * one, each entry but the last picks a unit slot.
     */
    private static void updateCommandMenu()
    {
        // Kept to compare at the end, where a change of hover sets redraw bit 0x4.
        final int previousHover = GameCanvas.hoverItem;
        GameCanvas.hoverItem = -1;
        if (GameCanvas.actingUnit != null) {
            final int anim = GameCanvas.actingUnit.parts[0].animIndex;
            // The menu is dropped when actor 6 shows animation 2 or 13, or actor 7 shows animation
            // 2.
            if (GameCanvas.actingUnit.slot == 6 && (anim == 2 || anim == 13)) {
                cancelMenu();
                return;
            }
            if (GameCanvas.actingUnit.slot == 7 && anim == 2) {
                cancelMenu();
                return;
            }
        }
        // Unlike the main menu, a key value of exactly 1 moves the selection, wrapping at both
        // ends.
        if (keys[2] == 1) {
            if (++GameCanvas.arrowIndex >= GameCanvas.menuCount) {
                GameCanvas.arrowIndex = 0;
            }
        }
        else if (keys[1] == 1) {
            if (--GameCanvas.arrowIndex < 0) {
                GameCanvas.arrowIndex = GameCanvas.menuCount - 1;
            }
        }
        else if (keys[5] < 0 || keys[6] < 0) {
            final Actor previous = GameCanvas.actingUnit;
            int command;
            // Key 6 skips the table and forces command 9, which reaches the default branch and
            // just ends the order.
            if (keys[6] < 0) {
                command = 9;
            }
            else {
                keys[5] = 0;
                // Restarts the first animation of actors[5] on each confirm.
                GameCanvas.actors[5].parts[0].frameIndex = 0;
                GameCanvas.actors[5].parts[0].frameTimer = 0;
                // With no active actor, choosing any entry but the last picks that slot through
                // getActiveSlot and closes the menu.
                if (GameCanvas.actingUnit == null && GameCanvas.arrowIndex < GameCanvas.menuCount - 1) {
                    selectedActor = getActiveSlot(GameCanvas.arrowIndex);
                    closeMenu(selectedActor);
                    return;
                }
                // five values per entry: [2] is the command, [4] the hover item
                command = menuEntries[5 * GameCanvas.arrowIndex + 2];
            }
            switch (command) {
                case 0: {
                    // A matching requiredCommand is marked done by setting it to -1.
                    if (GameCanvas.requiredCommand == 0) {
                        GameCanvas.requiredCommand = -1;
                    }
                    GameCanvas.actingUnit.setState(101);
                    beginAction(2);
                    break;
                }
                case 1: {
                    if (GameCanvas.requiredCommand == 1) {
                        GameCanvas.requiredCommand = -1;
                    }
                    // beginAction(3) ends in selectActor; the actor at selectedActor is then
                    // flagged as the marked target.
                    beginAction(3);
                    GameCanvas.actors[selectedActor].signalFlag = true;
                    break;
                }
                case 3: {
                    selectTarget(GameCanvas.actingUnit.slot);
                    break;
                }
                case 4:
                case 5:
                case 6:
                case 7: {
                    // Commands 5 to 7 need progress 8 or more, and all four are refused while
                    // actor 6's first sprite shows animation 1; returning here keeps the menu
                    // open.
                    if (command != 4 && GameCanvas.progress < 8 || GameCanvas.actors[6].parts[0].animIndex == 1) {
                        return;
                    }
                    beginDialog(11, command);
                    // The command number becomes actor 6's order, and commands 5 to 7 also set
                    // comboMode.
                    GameCanvas.actors[6].timers[0] = command;
                    if (command != 4) {
                        GameCanvas.comboMode = true;
                        GameCanvas.actingUnit.changeStat(0, 1);
                    }
                    GameCanvas.actingUnit.changeStat(0, 1);
                    // Records that actor 6 has an order, resets the current action and leaves no
                    // active actor.
                    GameCanvas.buttonState = 1;
                    setCurrentAction(0);
                    GameCanvas.actingUnit = null;
                    break;
                }
                case 8: {
                    // Command 8 becomes order 0 for actor 7; if actor 7 shows animation 1 the
                    // return keeps the menu open.
                    GameCanvas.actors[7].timers[0] = command - 8;
                    if (GameCanvas.actors[7].parts[0].animIndex != 1) {
                        GameCanvas.actingUnit.changeStat(0, 1);
                        GameCanvas.blendMode = 1;
                        setCurrentAction(0);
                        GameCanvas.actingUnit = null;
                        break;
                    }
                    return;
                }
                case 10: {
                    closeMenu(-1);
                    beginDialog(26, 0);
                    break;
                }
                default: {
                    // Only actors of slot below 5 have stateFlag (waiting for an order) cleared here.
                    if (GameCanvas.actingUnit != null && GameCanvas.actingUnit.slot < 5) {
                        GameCanvas.actingUnit.stateFlag = false;
                    }
                    setCurrentAction(0);
                    GameCanvas.actingUnit = null;
                    break;
                }
            }
            // If the command left an active actor, actors[5] returns to the position of the actor
            // the menu was opened for; setFollowTarget runs on it either way.
            if (GameCanvas.actingUnit != null) {
                GameCanvas.actors[5].posX = previous.posX;
                GameCanvas.actors[5].posY = previous.posY;
            }
            setFollowTarget(GameCanvas.actors[5], 0, 0);
            // Every carried-out command closes the menu and asks for redraw bit 0x4.
            GameCanvas.menuOpen = false;
            GameCanvas.dirtyFlags2 |= 0x4;
            return;
        }
        // With an actor, the hover item is field 4 of the selected entry; without one it is the
        // slot index, and the last entry has none (-1).
        final int n3 = 5 * GameCanvas.arrowIndex;
        if (GameCanvas.actingUnit != null) {
            GameCanvas.hoverItem = GameCanvas.menuEntries[n3 + 4];
        }
        else {
            GameCanvas.hoverItem = GameCanvas.arrowIndex;
            if (GameCanvas.hoverItem >= GameCanvas.menuCount - 1) {
                GameCanvas.hoverItem = -1;
            }
        }
        if (GameCanvas.hoverItem != previousHover) {
            GameCanvas.dirtyFlags2 |= 0x4;
        }
    }
}
