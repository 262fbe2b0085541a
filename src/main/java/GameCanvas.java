import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	/*
	 * Runs the game screen as one class of shared static state: a scrolling tile map, collision
	 * bookkeeping, the main menu and the per-unit command menu. Map tiles are drawn into an off-screen
	 * buffer that wraps at 13 by 11 tiles. updateTileBuffer redraws through drawTiles only the strips
	 * a scroll uncovers, and drawBackground copies the buffer to the screen in four pieces so the
	 * wrapped buffer reads as one picture. World positions are fixed point with 8 fraction bits and
	 * 11-pixel tiles, so canPlace, markOccupied, getTileAt and getTileKind turn them into tile indices
	 * with / 11 >> 8 before reading map. The menu updaters read keyStates each frame, change
	 * the selection, pass confirmed choices to beginAction, selectActor and the other order helpers,
	 * and set bits in redrawFlags so the changed parts are repainted.
	 */


	/**
	 * Every field and method shown is static, so all callers, whichever instance they hold, share one
	 * game state.
	 */

    public static int selectedActor;
    public static int selectedTarget = -1;
    /**
     * Row j belongs to sprite sheet j (0 to 4). When the stage is 6 or higher, a nonzero [j][0]
     * keeps that sheet, and loadSlotSprites picks its load slot from these flags.
     */
    static byte[][] slotFlags = new byte[5][2];
    /**
     * Name bytes for each slot, handed straight to drawText as the slot's label.
     */
    static byte[][] slotLabels = new byte[5][7];
    static int slotCount;
    static boolean slotsLoaded;
    static byte[] saveData;
    static byte[] saveBackup;
    static int saveSize;
    /**
     * updatePopup sets the entry for activeQuest to 4 when that quest's popup closes, and then
     * resets activeQuest to -1, which means no quest popup is pending.
     */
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
    /**
     * Cursor row in the menus and option pages, wrapped by navigateOptions.
     */
    static int menuIndex;
    /**
     * Slots 6 and 7 are treated as a pair of partner units throughout, and slot 5 is repositioned
     * onto whichever actor receives an order.
     */
    static int[] abilityMasks = new int[13];
    static Actor actingUnit;
    static int savedCursorX = 0;
    static int savedCursorY = 0;
    static int arrowIndex;
    static int menuCount;
    static boolean menuOpen;
    /**
     * Seven menu entries of five ints each. executeAction writes slot 2 (label), slot 3 (1 marks a
     * disabled entry) and slot 4 (icon).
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
    /**
     * Index 5 is the actor that the camera, tile snapping and sprite hiding treat as the player,
     * and indexes 0 to 4 line up with the five slot arrays; the update and draw loops walk all 13
     * and skip null entries.
     */
    static Actor[] actors = new Actor[13];
    static int actorCount;
    static int focusedActor = -1;
    static int gameState;
    static boolean stateChanged;
    static boolean firstFrame = true;
    static int stateTicks;
    static long stateStartTime;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int viewOffsetX;
    static int viewOffsetY;
    static FrameData smallFont;
    /**
     * Sheets sit in fixed slots: 0 to 4 are per-stage sheets, 5 is the font before runLoadPhase
     * moves it, and 7, 8, 9 and 20 to 28 come from the header or "/0".
     */
    static FrameData[] spriteSheets;
    /**
     * Layer 1 is drawn over layer 0; a 255 in layer 1, or no layer 1 at all, shows the layer-0
     * tile.
     */
    static byte[][] tileLayers = new byte[3][];
    static byte[][] tileAttributes = new byte[3][];
    static byte[] tileFlags;
    /**
     * Overwritten by every readTileGrid call, so these hold the size of the grid read last.
     */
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
    static int drawnTileX;
    static int drawnTileY;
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
    static int fontHeight;
    static boolean cursorVisible;
    static boolean cursorMoved;
    static Actor cameraTarget;
    /**
     * Starts with every bit except the sign bit set, so every redraw bit is pending until the code
     * that uses it clears it. drawOptionMenu clears bit value 2 after repainting the static panel.
     */
    static int redrawFlags;
    static int redrawTimer;
    /**
     * Pixel widths of the three bars as last drawn, so a bar is repainted only when its width
     * changes.
     */
    static byte[] barCache = new byte[3];
    static int hudTimer;
    static int messageIndex = 0;
    static int messageTimer = 0;
    static byte[] lastStatBytes = new byte[2];
    static byte[] extraByte = new byte[1];
    static byte actor6Ordered = 0;
    static byte actor7Ordered = 0;
    /**
     * Holds an x and y position per placement slot (an actor's placementSlot: 0 the ball, 1 + mode
     * partner A, 3 + mode partner B), filled in when a dragged actor with a slot is released and
     * as it stands (Actor.step), and read when it spawns (Actor.initialize).
     */
    static int[][] placements = new int[5][2];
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
     * The story step. Unlocks main-menu entry 1 at 28, entry 2 at 53, and commands 5 to 7 at 8.
     */
    static int storyStep;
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
    static int hintTimer;
    static Actor hintActor;
    static int hintX;
    static int hintY;
    static int highlightTimer;
    static AnimatedSprite hintSprite;
    static int explosionX;
    static int explosionY;
    static AnimatedSprite[] effectSprites;
    static int[] effectXs;
    static int[] effectYs;
    /**
     * One byte per tile, row-major with mapWidth per row; 0 is free, and cells with bit 0x40 were
     * set by markOccupied.
     */
    static byte[] map;
    /**
     * Same layout as map, every cell set to -1 when step 3 creates it; any entry other than -1
     * makes getTileAt report 9.
     */
    static byte[] mapTiles;
    static int mapOriginX;
    static int mapOriginY;
    /**
     * Fixed point; cameraX >> 8 is the pixel column used by drawBackground.
     */
    static int cameraX;
    /**
     * Besides any camera use, it serves as the step counter for the logo animation, the loading bar
     * and the resource-loading chunks.
     */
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
    static int screenTimer;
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
    /**
     * Column 0 of the row for a menu entry picks the spriteSheets index used to build that entry's
     * pet sprite.
     */
    static short[][] frameTable;
    static Graphics backBufferGraphics;
    static long lastFrameTime;
    /**
     * Entries are tested both for the value 1 and for negative values, and the code treats these as
     * separate conditions; some handlers set an entry to 0 after they act on it so it does not fire
     * again.
     */
    static byte[] keys;
    static byte[] previousKeyStates;
    static boolean keyPressed;
    static long keyTime;
    static int frameCounter;
    static boolean running;
    /**
     * Added to elapsedMs every updateRaceMode call; the int cast happens after the addition.
     */
    static long frameDelta;
    private static long sleepTime;
    static long elapsedTime;
    static int loadedTileSet;
    static int loadingStep;
    static int loadingTotal;
    static int loadedLevel;
    static int loadingProgress;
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
    /**
     * Text ids for the rows of option page 0. Page 1 uses menuRowsB.
     */
    static final int[] menuRowsA;
    static final int[] menuRowsB;
    static final int[] keyMapOrder;
    static boolean alarmOn;
    static int alarmTimer;
    static boolean radarVisible;
    static boolean radarBlink;
    static int radarRange;
    static byte[] raceResults;
    static int radarTimer;
    static boolean weatherOn;
    static int windX;
    static int windY;
    static int[][] particles;
    static int particleCount;
    static boolean particlesActive;
    static int smokeX;
    static int smokeY;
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
    static int[][] teamTotals;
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
    /**
     * For stages 0 to 5, the three sheet indices 0 to 4 that stage keeps and loads.
     */
    static final int[][] itemTable;
    static boolean mainMenuOpen;
    private static byte[] readBuffer;
    static InputStream resourceStream;
    /**
     * Name of the open pack, or null when none is open; its class also loads the resource.
     */
    private static String openPackName;
    private static int textCount;
    private static int[] textOffsets;
    private static int imageCount;
    private static int[] imageOffsets;
    private static int packSize;
    static Random random;
    private static byte[][] cachedTexts;
    static long soundStartTime;
    /**
     * Indexed by sound id and compared with milliseconds elapsed since soundStartMillis.
     */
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
        lastOption = -1;
        bossActive = false;
        bossDefeated = false;
        int[] defaultBounds = {0, 0, 4096, 4096};
        loadedTileSet = -1;
        loadingStep = 0;
        loadedLevel = -1;
        loadingProgress = 0;
        // Unicode code points of accented capitals and the copyright sign
        glyphIndexMap = new short[]{193, 268, 270, 201, 282, 205, 327, 211, 344, 352, 356, 218, 366, 221, 381, 169};
        tileSheets = new FrameData[3];
        popupSprite = null;
        menuRowsA = new int[]{3, 4, 70, 7, 8, 9, 10};
        menuRowsB = new int[]{12, 15};
        keyMapOrder = new int[]{0, 1, 4, 6, 2, 7};
        alarmOn = false;
        radarRange = 0;
        raceResults = new byte[3];
        particleCount = 0;
        particlesActive = false;
        smokeX = 0;
        smokeY = 0;
        hillX = new int[5];
        hitFlag = false;
        moveCommand = new int[2];
        playerStats = new int[2][6];
        playerChoice = new int[2];
        showIcons = true;
        pathFound = false;
        lastPlayerIndex = 0;
        // The first row uses one position, the second two, the rest three; -1 marks an unused
        // position.
        itemTable = new int[][]{{0, -1, -1}, {0, 1, -1}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}};
        markerRange = 50;
        barThickness = 5;
        barEndLength = 20;
        barTargetLength = 15;
        barVisible = false;
        markerSize = 3;
        String[] mimeTypes = {null, "audio/x-wav", "audio/midi", null, null, "audio/amr", null, null, null, null, null, null,
                null, null, null, null, null, null, null};
        soundStartTime = 0L;
        soundDelays = new int[]{20000, 1000, 3000, 1000};
        volume = 0;
        soundPlaying = false;
    }
    
    // Redraws the tile strips uncovered when the view moves to (x, y); tiles are 11 pixels wide
    private static void updateTileBuffer(final int x, final int y)
    {
        // x and y are pixels here, not fixed point; dividing by 11 gives the top-left tile of
        // the view.
        final int tileX = x / 11;
        final int tileY = y / 11;
        // Still in the same top-left tile, so the buffer already holds every visible tile and only
        // the pixel position is stored.
        if (tileX == drawnTileX && tileY == drawnTileY) {
            drawnTileX = tileX;
            drawnTileY = tileY;
            pixelX = x;
            pixelY = y;
            return;
        }
        final int oldTileX = pixelX / 11;
        final int oldTileY = pixelY / 11;
        // Redraws the whole 13 x 11 window when nothing has been drawn yet or the jump is a full
        // window wide or tall, since no old strip would still be valid.
        if (drawnTileX == -1 && drawnTileY == -1 || Math.abs(tileX - oldTileX) >= 13 || Math.abs(tileY - oldTileY) >= 11) {
            drawTiles(tileX, tileY, tileX + 13, tileY + 11);
        }
        else {
            // minX..maxX and minY..maxY span the old and new tile positions, ordered low to high
            // whichever way the view moved.
            final int minX = x >= pixelX ? oldTileX : tileX;
            final int minY = y >= pixelY ? oldTileY : tileY;
            final int maxX = tileX + oldTileX - minX;
            final int maxY = tileY + oldTileY - minY;
            // New columns enter on the right when moving right, on the left otherwise. Example:
            // pixel x 100 to 130 is tile 9 to 11, so minX = 9, maxX = 11 and columns 22 and 23,
            // the right edge of the new window 11..23, are drawn.
            int colFrom = pixelX < x ? minX + 13 : minX;
            int colTo = colFrom - minX + maxX;
            // Same tile column but a horizontal pixel shift widens the strip to one edge column,
            // minX + 12 going right or minX going left; with no horizontal shift it stays empty
            // and drawTiles skips it.
            if (colTo == colFrom) {
                if (x > pixelX) {
                    colFrom--;
                }
                else if (x < pixelX) {
                    colTo++;
                }
            }
            // Both branches give the new tile row tileY, so the column strip covers the window's
            // new vertical span.
            final int colTop = pixelY <= y ? maxY : minY;
            drawTiles(colFrom, colTop, colTo, colTop + 11);
            // New rows enter below (from minY + 11) when moving down and above otherwise; the row
            // strip runs over columns maxX to minX + 13, which leaves out the columns the column
            // strip already drew.
            int rowFrom = pixelY < y ? minY + 11 : minY;
            int rowTo = pixelY < y ? maxY + 11 : maxY;
            if (rowTo == rowFrom) {
                if (y > pixelY) {
                    rowFrom--;
                }
                else if (y < pixelY) {
                    rowTo++;
                }
            }
            drawTiles(maxX, rowFrom, minX + 13, rowTo);
        }
        // Stored so the next call can tell which strips it uncovers.
        drawnTileX = tileX;
        drawnTileY = tileY;
        pixelX = x;
        pixelY = y;
    }
    
    // Draws map tiles [left, right) x [top, bottom) into the wrapping 143x121 tile buffer
    private static void drawTiles(final int left, final int top, int right, int bottom)
    {
        // Only the exclusive right and bottom ends are clipped to the map; left and top must already
        // be at least zero.
        if (right > mapWidth) {
            right = mapWidth;
        }
        if (bottom > mapHeight) {
            bottom = mapHeight;
        }
        // An empty range draws nothing, so the strip calls in updateTileBuffer skip any direction
        // the view did not move in.
        if (left == right || top == bottom) {
            return;
        }
        // rowStart is the row-major index of the first tile in row i and advances by mapWidth per row.
        int rowStart = top * mapWidth;
        // Resets the clip to the whole buffer so a clip left by earlier drawing cannot hide tiles.
        GameCanvas.screenGraphics.setClip(0, 0, 143, 121);
        for (int i = top; i < bottom; ++i) {
            int x = left * 11;
            // Rows wrap every 11 tiles: tile row 13 lands at 13 * 11 % 121 = 22 pixels.
            final int bufY = i * 11 % 121;
            for (int j = left; j < right; ++j) {
                final int cell = j + rowStart;
                int layer = 1;
                int tile;
                // layer picks the sheet and tile the frame: layer 1 with sheet 1 unless it holds 255,
                // then layer 0 with sheet 0.
                if ((tile = ((GameCanvas.tileLayers[1] == null) ? 255 : (GameCanvas.tileLayers[1][cell] & 0xFF))) == 255) {
                    --layer;
                    tile = (GameCanvas.tileLayers[0][cell] & 0xFF);
                }
                // Columns wrap every 13 tiles: column 15 starts at 165 % 143 = 22 pixels.
                final int bufX = x % 143;
                tileSheets[layer].drawFrame(GameCanvas.screenGraphics, tile, bufX, bufY, 0);
                x += 11;
            }
            rowStart += mapWidth;
        }
    }
    
    // Copies the wrapping tile buffer to the screen as four regions
    private static void drawBackground(final int x, final int y)
    {
        // srcX and srcY are the camera's pixel position modulo the buffer size, where the view's
        // top-left lies inside the wrapped buffer.
        final int srcX = (GameCanvas.cameraX >> 8) * 11 / 11 % 143;
        final int srcY = (GameCanvas.cameraY >> 8) * 11 / 11 % 121;
        // width x height runs from that point to the buffer's right and bottom edges; wrapWidth and wrapHeight equal srcX
        // and srcY, the wrapped rest taken from the buffer's start.
        final int width = 143 - srcX;
        final int wrapWidth = 143 - width;
        final int height = 121 - srcY;
        final int wrapHeight = 121 - height;
        // Anchor 20 is TOP | LEFT. Example: camera pixel x 200 gives srcX = 57, so buffer columns
        // 57..142 go to x and columns 0..56 to x + 86.
        GameCanvas.backBufferGraphics.drawRegion(GameCanvas.backBuffer, srcX, srcY, width, height, 0, x + 0, y + 0, 20);
        GameCanvas.backBufferGraphics.drawRegion(GameCanvas.backBuffer, srcX - wrapWidth, srcY, wrapWidth, height, 0, x + width, y + 0, 20);
        GameCanvas.backBufferGraphics.drawRegion(GameCanvas.backBuffer, srcX, srcY - wrapHeight, width, wrapHeight, 0, x, y + height, 20);
        GameCanvas.backBufferGraphics.drawRegion(GameCanvas.backBuffer, srcX - wrapWidth, srcY - wrapHeight, wrapWidth, wrapHeight, 0, x + width, y + height, 20);
    }
    
    /**
     * Starts the order chosen for actingUnit: 2 stops it and orders a move with next action 101,
     * 3 hands it to selectActor for an attack order, other values do nothing.
     */
    private static void beginAction(final int order)
    {
        switch (order) {
            case 2: {
                final Actor actor = GameCanvas.actingUnit;
                GameCanvas.actingUnit.velY = 0;
                actor.velX = 0;
                runEvent(12, 0);
                setCurrentAction(4);
                // actors[5] is moved onto the ordered actor and given sprite mode 12; selectActor
                // uses mode 8 instead.
                GameCanvas.actors[5].posX = GameCanvas.actingUnit.posX;
                GameCanvas.actors[5].posY = GameCanvas.actingUnit.posY;
                GameCanvas.actors[5].spriteMode = 12;
                GameCanvas.actingUnit.optionFlag = true;
                GameCanvas.actingUnit.stateFlag = false;
                GameCanvas.actingUnit.resetState();
                GameCanvas.actingUnit.nextState = 101;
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
     * Makes actor the active one, gives it an attack order and ends its wait for orders; queueNext also
     * queues next action 96, and beginAction passes false.
     */
    private static void selectActor(final Actor actor, final boolean queueNext)
    {
        GameCanvas.actingUnit = actor;
        runEvent(14, 0);
        setCurrentAction(-1);
        GameCanvas.actors[5].posX = GameCanvas.actingUnit.posX;
        GameCanvas.actors[5].posY = GameCanvas.actingUnit.posY;
        GameCanvas.actors[5].spriteMode = 8;
        GameCanvas.actingUnit.scriptFlag = true;
        GameCanvas.actingUnit.stateFlag = false;
        if (queueNext) {
            GameCanvas.actingUnit.nextState = 96;
        }
    }
    
    /**
     * Entry 0 is always open, which is what stops the wrapping loops in updateMainMenu. Example:
     * story step 30 opens entries 0 and 1 but not 2.
     */
    private static boolean isMenuItemUnlocked(final int item)
    {
        switch (item) {
            case 1:
            case 2: {
                return GameCanvas.storyStep >= regionProgress[item - 1];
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
        bubbleActive = false;
        inputDelay = 0;
        menuIndex = 0;
        mainMenuOpen = true;
        continueSlot = -1;
        runEvent(25, 0);
        drawInfoLabels(51, 49, true);
    }
    
    /**
     * Draws the main menu and handles its input in the same frame; does nothing while
     * mainMenuOpen is false.
     */
    private static void updateMainMenu() {
        if (!GameCanvas.mainMenuOpen) {
            return;
        }
        // 16777215 is 0xFFFFFF, white.
        drawBox(10, 33, 108, 67, 16777215);
        // Entries sit 10 pixels apart from y = 55; a locked entry is skipped but keeps its row, so
        // the others never shift.
        int y = 55;
        GameCanvas.menuSprite.currentPalette = 2;
        for (int i = 0; i < 3; ++i) {
            if (isMenuItemUnlocked(i)) {
                // blink the highlighted entry
                if (GameCanvas.pointerType == 9 && GameCanvas.pointerVariant == i && (GameCanvas.frameCounter >> 1 & 0x1) == 0x0) {
                    // (frameCounter >> 1) & 1 flips every two frames, so the hinted entry
                    // alternates palettes 0 and 2.
                    GameCanvas.menuSprite.currentPalette = 0x0;
                }
                else {
                    GameCanvas.menuSprite.currentPalette = 0x2;
                }
                GameCanvas.menuSprite.drawBytes(GameCanvas.backBufferGraphics, getResource(46 + i), 54, y, 0x0);
                if (i == menuIndex) {
                    GameCanvas.menuSprite.currentPalette = 0x2;
                    GameCanvas.menuSprite.drawString(GameCanvas.backBufferGraphics, ">", 44, y, 0x0);
                }
            }
            y += 10;
        }
        GameCanvas.menuSprite.currentPalette = 0x2;
        GameCanvas.menuSprite.drawBytes(GameCanvas.backBufferGraphics, getResource(267), 64, 38, 0x11);
        // Input is ignored while inputDelay is positive or gameState is 41 or 42; the menu is
        // still drawn.
        if (GameCanvas.inputDelay > 0 || GameCanvas.gameState == 41 || GameCanvas.gameState == 42) {
            return;
        }
        // Key 14 closes the menu and asks for a full redraw.
        if (keys[14] < 0) {
            closeMainMenu();
            GameCanvas.redrawFlags = 127;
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
                // Both submenu entries store the current mode in lastOption, set their own
                // screen flag and move to gameState 36.
                GameCanvas.lastOption = GameCanvas.gameMode;
                GameCanvas.gameMode = 1;
                GameCanvas.unlockedArr[3] = 0x1;
                GameCanvas.gameState = 36;
                return;
            }
            case 2: {
                // Defaults to slot 0 when none has been chosen.
                if (continueSlot == -1) {
                    continueSlot = 0;
                }
                GameCanvas.lastOption = GameCanvas.gameMode;
                GameCanvas.gameMode = 2;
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
        paused = false;
        setCurrentAction(0);
        GameCanvas.gameState = 39;
        mainMenuOpen = false;
        GameCanvas.currentLayer.animIndex = -1;
        GameCanvas.redrawFlags = 127;
    }
    
    // Actor's spawn check: a part goes back to its anchor (x, y) when the tile there is free
    // floor, on the map with no wall and no actor's mark (getTileAt 0).
    static boolean canPlaceAt(final AnimatedSprite sprite, final int x, final int y)
    {
        return getTileAt(x, y) == 0;
    }

    // Checks whether the sprite can be placed at the fixed-point position (x, y)
    static boolean canPlace(final AnimatedSprite sprite, final int x, final int y)
    {
        // Rejects any spot within 256 units, one pixel, on both axes of an actor from 0 to
        // lastPlayerIndex.
        for (int i = 0; i <= GameCanvas.lastPlayerIndex; ++i) {
            if (Math.abs(GameCanvas.actors[i].posX - x) < 256 && Math.abs(GameCanvas.actors[i].posY - y) < 256) {
                return false;
            }
        }
        // Nothing may be placed while actor 6 or 7 is in region 200, 201 or 209.
        if (GameCanvas.actors[6].isInRegion(200) || GameCanvas.actors[6].isInRegion(201) || GameCanvas.actors[6].isInRegion(209)) {
            return false;
        }
        if (GameCanvas.actors[7].isInRegion(200) || GameCanvas.actors[7].isInRegion(201) || GameCanvas.actors[7].isInRegion(209)) {
            return false;
        }
        // The second sprite of actor 6 or 7 must stay 8448 units apart horizontally, or more than
        // 1024 vertically, from the other partner.
        if (sprite == GameCanvas.actors[6].parts[1] && Math.abs(GameCanvas.actors[7].posX - x) < 8448 && Math.abs(GameCanvas.actors[7].posY - y) <= 1024) {
            return false;
        }
        if (sprite == GameCanvas.actors[7].parts[1] && Math.abs(GameCanvas.actors[6].posX - x) < 8448 && Math.abs(GameCanvas.actors[6].posY - y) <= 1024) {
            return false;
        }
        // A sprite with no bounds is always accepted. The box is moved to the position and shrunk
        // by 1280 units (five pixels) on each side; sprites of actors 6 and 7 use the single point
        // instead.
        final int[] bounds = sprite.getLocalRect(false);
        if (bounds != null) {
            if (isSpecialSprite(sprite)) {
                bounds[0] = x;
                bounds[1] = y;
                bounds[2] = x;
                bounds[3] = y;
            }
            else {
                bounds[0] += x + 1280;
                bounds[1] += y + 1280;
                bounds[2] += x - 1280;
                bounds[3] += y - 1280;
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
            if (bounds[0] < 0 || bounds[1] < 0 || bounds[2] >= GameCanvas.mapWidth || bounds[3] >= GameCanvas.mapHeight) {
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
                    if (j * GameCanvas.mapWidth + k < GameCanvas.map.length && GameCanvas.map[j * GameCanvas.mapWidth + k] != 0x0 && (GameCanvas.map[j * GameCanvas.mapWidth + k] != 0x4 || (GameCanvas.map[j * GameCanvas.mapWidth + k] == 0x4 && isSpecialSprite(sprite)))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    // Marks (mark != 0) or clears (mark == 0) the tiles covered by the sprite in the collision map
    static final void markOccupied(final AnimatedSprite sprite, final int x, final int y, final int mark)
    {
        // Does nothing without a collision map, a sprite, or a running animation (animIndex -1).
        if (GameCanvas.map == null || sprite == null || sprite.animIndex == -1) {
            return;
        }
        final int[] bounds = sprite.getLocalRect(false);
        if (bounds == null) {
            return;
        }
        // Same box as canPlace; if it reaches past the map edge, no cell is changed.
        if (isSpecialSprite(sprite)) {
            bounds[0] = x;
            bounds[1] = y;
            bounds[2] = x;
            bounds[3] = y;
        }
        else {
            bounds[0] += x + 1280;
            bounds[1] += y + 1280;
            bounds[2] += x - 1280;
            bounds[3] += y - 1280;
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
        if (bounds[0] < 0 || bounds[1] < 0 || bounds[2] >= GameCanvas.mapWidth || bounds[3] >= GameCanvas.mapHeight) {
            return;
        }
        for (int i = bounds[1]; i <= bounds[3]; ++i) {
            for (int j = bounds[0]; j <= bounds[2]; ++j) {
                final int cell = i * GameCanvas.mapWidth + j;
                // Clearing resets only cells with bit 0x40, so terrain values without it survive;
                // marking writes 64 + mark only into free cells. Example: mark = 2 writes 66, and a
                // later clear sees 66 & 0x40 and writes 0.
                if (mark == 0) {
                    if ((GameCanvas.map[cell] & 0x40) != 0x0) {
                        GameCanvas.map[cell] = (byte)mark;
                    }
                }
                else if (GameCanvas.map[cell] == 0) {
                    GameCanvas.map[cell] = (byte)(64 + mark);
                }
            }
        }
    }
    
    /**
     * Returns -1 off the map, including the last column and row; 0 with no collision map; 9 where
     * mapTiles is not -1; otherwise the map byte. mapTiles must exist whenever
     * map does.
     */
    static final int getTileAt(final int x, final int y)
    {
        final int tx = x / 11 >> 8;
        final int ty = y / 11 >> 8;
        if (tx < 0 || ty < 0 || tx >= mapWidth - 1 || ty >= mapHeight - 1) {
            return -1;
        }
        if (GameCanvas.map == null) {
            return 0;
        }
        final int cell = ty * mapWidth + tx;
        if (GameCanvas.mapTiles[cell] != -1) {
            return 9;
        }
        return GameCanvas.map[cell];
    }
    
    /**
     * Unlike getTileAt, uses the full map edge and ignores mapTiles; each side has its own code:
     * -2 left, -1 right, -4 above, -3 below. x is checked first, so a corner off two sides reports
     * the x side.
     */
    static final int getTileKind(final int x, final int y)
    {
        final int tx = x / 11 >> 8;
        if (tx < 0) {
            return -2;
        }
        if (tx >= mapWidth) {
            return -1;
        }
        final int ty = y / 11 >> 8;
        if (ty < 0) {
            return -4;
        }
        if (ty >= mapHeight) {
            return -3;
        }
        if (GameCanvas.map == null) {
            return 0;
        }
        final int cell = ty * mapWidth + tx;
        return GameCanvas.map[cell];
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
                    // Commands 5 to 7 need story step 8 or more, and all four are refused while
                    // actor 6's first sprite shows animation 1; returning here keeps the menu
                    // open.
                    if (command != 4 && GameCanvas.storyStep < 8 || GameCanvas.actors[6].parts[0].animIndex == 1) {
                        return;
                    }
                    runEvent(11, command);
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
                    GameCanvas.actor6Ordered = 1;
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
                        GameCanvas.actor7Ordered = 1;
                        setCurrentAction(0);
                        GameCanvas.actingUnit = null;
                        break;
                    }
                    return;
                }
                case 10: {
                    closeMenu(-1);
                    runEvent(26, 0);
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
            GameCanvas.redrawFlags |= 0x4;
            return;
        }
        // With an actor, the hover item is field 4 of the selected entry; without one it is the
        // slot index, and the last entry has none (-1).
        final int entry = 5 * GameCanvas.arrowIndex;
        if (GameCanvas.actingUnit != null) {
            GameCanvas.hoverItem = GameCanvas.menuEntries[entry + 4];
        }
        else {
            GameCanvas.hoverItem = GameCanvas.arrowIndex;
            if (GameCanvas.hoverItem >= GameCanvas.menuCount - 1) {
                GameCanvas.hoverItem = -1;
            }
        }
        if (GameCanvas.hoverItem != previousHover) {
            GameCanvas.redrawFlags |= 0x4;
        }
    }

	/*
	 * Runs the game loop on its own thread, draws each frame through render, and turns key events into
	 * per-key frame counters. It also handles the party command menu, keeps a depth-sorted linked draw
	 * list of AnimatedSprite nodes, and runs story events from a packed byte table. Nearly all state lives in
	 * static fields shared by these methods: openMenu fills menuEntries that drawMenu and
	 * getActiveSlot read, and storyStep holds the story step that runEvent matches entries against. The
	 * run loop keeps going until gameState goes negative.
	 */

	/**
	 * Rows come from the 5-int records in menuEntries, so openMenu must have filled them first.
	 * With only the closing row left (menuCount 1), the menu is cancelled instead of drawn.
	 * Positions are fixed point with 8 fraction bits, so >> 8 gives pixels before the scroll
	 * offset is taken off.
	 */
	private static void drawMenu(int scrollX, int scrollY)
	{
		if(!menuOpen)
			return;
		if(menuCount == 1)
		{
			cancelMenu();
			return;
		}
		int menuX, menuY;
		if(actingUnit == null)
		{
			menuX = (savedCursorX >> 8) - scrollX;
			menuY = (savedCursorY >> 8) - scrollY;
		} else
		{
			menuX = (actingUnit.posX >> 8) - scrollX;
			menuY = (actingUnit.posY >> 8) - scrollY;
		}
		int menuW = 84;
		int menuH = menuCount * 12 - 1;
		// The box is kept within the 128-pixel-wide screen and below the top band. For example, 3
		// rows give menuH 35, and a menuY of 100 moves up to 75.
		if(menuX < 2)
			menuX = 2;
		if(menuX + menuW > 126)
			menuX = 42;
		if(menuY < 23)
			menuY = 23;
		if(menuY + menuH > 110)
			menuY = 112 - menuH - 2;
		backBufferGraphics.setColor(16775377);
		backBufferGraphics.fillRect(menuX, menuY, menuW, menuH);
		backBufferGraphics.setColor(16236650);
		backBufferGraphics.drawRect(menuX, menuY, menuW, menuH);
		int menuListY = menuY;
		int rowIndex = 0;
		int slotIndex = 0;
		int row = 0;
		// pointerCode holds the hinted unit in its high bits and the hinted slot in its low byte
		int hintSlot = pointerCode & 0xff;
		int hintUnit = pointerCode >> 8;
		do
		{
			if(row >= menuCount)
				break;
			// With no acting unit, the first menuCount slots are listed. Otherwise a slot below 7
			// is listed only if its bit is set in the unit's ability mask; slotIndex, not row,
			// picks that bit.
			if(actingUnit == null ? slotIndex < menuCount : slotIndex >= 7 || (abilityMasks[actingUnit.slot] & 1 << slotIndex) != 0)
			{
				int itemType = menuEntries[rowIndex + 2];
				int entryFlag = menuEntries[rowIndex + 3];
				if(entryFlag != 0)
					menuSprite.currentPalette = 0;
				else
					menuSprite.currentPalette = 2;
				if(row == arrowIndex)
				{
					backBufferGraphics.setColor(16759651);
					backBufferGraphics.fillRect(menuX, menuListY, menuW, 11);
					backBufferGraphics.setColor(16476683);
					backBufferGraphics.drawRect(menuX, menuListY, menuW, 11);
				}
				// The green hint blinks. It shows while the low four bits of frameCounter are 7 to
				// 15, which is 9 of every 16 frames.
				if(pointerType == 6 && actingUnit != null && hintUnit == actingUnit.slot && (slotIndex == hintSlot || hintSlot == 7 && itemType == 3 || hintSlot == 8 && itemType == 9) && (frameCounter & 0xf) > 6)
				{
					backBufferGraphics.setColor(65280);
					backBufferGraphics.fillRect(menuX + 1, menuListY + 1, 83, 10);
				}
				// Labels below 5 are party-row indices, which getActiveSlot maps back to the real
				// slot for slotLabels. Larger values are resource ids.
				if(menuEntries[rowIndex + 4] < 5)
					menuSprite.drawBytes(backBufferGraphics, slotLabels[getActiveSlot(row)], menuX + 2, menuListY + 2, 0);
				else
					menuSprite.drawBytes(backBufferGraphics, getResource(menuEntries[rowIndex + 4]), menuX + 2, menuListY + 2, 0);
				rowIndex += 5;
				row++;
				menuListY += 12;
			}
			slotIndex++;
		} while(true);
	}

	/**
	 * Sends state 90 to living, enabled party members not already in states 81 to 84. A slot of -1
	 * means all members; otherwise only that slot. The cursor actor in slot 5 then goes back to the
	 * position openMenu saved and starts moving.
	 */
	private static void closeMenu(int slot)
	{
		for(int j = 0; j < 5; j++)
			if(actors[j] != null && slotFlags[j][0] != 0 && actors[j].getStat(0) > 0 && (actors[j].currentState < 81 || actors[j].currentState > 84) && (j == slot || slot == -1) && actors[j].currentState != 81)
			{
				actors[j].nextState = 90;
				actors[j].processTurn();
				actors[j].stepCount = 0;
			}
		setCurrentAction(0);
		actors[5].posX = savedCursorX;
		actors[5].posY = savedCursorY;
		setFollowTarget(actors[5], 0, 0);
		actors[5].updateSpriteDepth();
		actors[5].commandState = 2;
		openBubble(5, -1, slot);
		menuOpen = false;
		updateMask |= 4;
	}

	/**
	 * Does nothing unless currentAction is 18, the action openMenu sets. Only party slots below 5
	 * are deselected.
	 */
	private static void cancelMenu()
	{
		if(currentAction != 18)
		{
			return;
		} else
		{
			if(actingUnit != null && actingUnit.slot < 5)
				actingUnit.stateFlag = false;
			setCurrentAction(0);
			actingUnit = null;
			setFollowTarget(actors[5], 0, 0);
			menuOpen = false;
			updateMask |= 4;
			return;
		}
	}

	/**
	 * Refuses to open before story step 18 or while the menu is already open. menuCount counts
	 * living, enabled slots plus one closing row, and there are at most 7 rows, matching the 35
	 * ints of menuEntries.
	 */
	private static void openMenu(Actor unit, int unused, int action)
	{
		if(storyStep <= 17 || menuOpen)
			return;
		actingUnit = unit;
		menuCount = 0;
		arrowIndex = 0;
		for(int k = 0; k < 5; k++)
			if(slotFlags[k][0] != 0 && actors[k].getStat(0) > 0)
				menuCount++;

		menuCount++;
		int entry = 0;
		int shown = 0;
		for(int slot = 0; slot < 7; slot++)
		{
			menuEntries[entry + 3] = 0;
			// The row after the last party member becomes the closing entry, with type 9 and
			// resource 41. Skipped dead or disabled slots leave no record, so records stay packed.
			if(shown == menuCount - 1)
			{
				menuEntries[entry + 2] = 9;
				menuEntries[entry + 4] = 41;
			} else
			{
				if(slot < 5 && (slotFlags[slot][0] == 0 || actors[slot].getStat(0) <= 0))
					continue;
				menuEntries[entry + 2] = 3;
				menuEntries[entry + 4] = shown;
			}
			menuSprite.measureText(getResource(menuEntries[entry + 4]));
			entry += 5;
			shown++;
		}

		runEvent(8, action);
		setCurrentAction(18);
		menuOpen = true;
		// Saves the cursor actor's position so closeMenu can move it back there.
		savedCursorX = actors[5].posX;
		savedCursorY = actors[5].posY;
	}

	/**
	 * Maps a menu row to the index of the row-th living, enabled party slot. Rows past the last
	 * one fall back to slot 0.
	 */
	private static int getActiveSlot(int row)
	{
		int living = 0;
		for(int k = 0; k < 5; k++)
			if(slotFlags[k][0] != 0 && actors[k].getStat(0) > 0)
			{
				if(living == row)
					return k;
				living++;
			}

		return 0;
	}

	/**
	 * Makes sprite the new head of the doubly linked draw list held in activeLayer. sprite must already be
	 * out of the list.
	 */
	static final void pushHead(AnimatedSprite sprite)
	{
		sprite.prev = null;
		sprite.next = activeLayer;
		if (activeLayer != null)
		{
			activeLayer.prev = sprite;
		}
		activeLayer = sprite;
	}

	/**
	 * Links sprite in directly after previous. activeLayer is left as it is, because previous stays ahead of sprite.
	 */
	private static void insertAfter(AnimatedSprite sprite, AnimatedSprite previous)
	{
		sprite.prev = null;
		sprite.next = null;
		if (previous.next != null)
		{
			previous.next.prev = sprite;
		}
		sprite.next = previous.next;
		sprite.prev = previous;
		previous.next = sprite;
	}

	/**
	 * Works for head, middle and tail nodes. When sprite is the head, activeLayer moves to its
	 * successor. Its links are cleared afterwards so it can be put back in.
	 */
	static final void unlink(AnimatedSprite sprite)
	{
		AnimatedSprite prevNode = sprite.prev;
		AnimatedSprite nextNode;
		if((nextNode = sprite.next) != null)
			nextNode.prev = prevNode;
		if(activeLayer == sprite)
			activeLayer = nextNode;
		else
		if(prevNode != null)
			prevNode.next = nextNode;
		sprite.prev = null;
		sprite.next = null;
	}

	// Keeps the draw list ordered by depth, then by lastY.
	static final void sortNode(int y, AnimatedSprite sprite)
	{
		AnimatedSprite prevNode;
		AnimatedSprite nextNode;
		// Sorting runs only on every tenth frame, so the order can lag by up to nine frames.
		if(!everyTenth)
			return;
		if(hasMapFlag && sprite.animIndex != -1)
			sprite.lastY = y + sprite.getLocalRect(false)[3] >> 8;
		else
			sprite.lastY = 0;
		prevNode = sprite.prev;
		// Walks back past nodes that should come after sprite, then reinserts sprite after the first node
		// that should not. If no such node exists, sprite becomes the head.
		while(prevNode != null && (prevNode.depth > sprite.depth || prevNode.depth == sprite.depth && prevNode.lastY > sprite.lastY))
			prevNode = prevNode.prev;
		if(prevNode != sprite.prev)
		{
			if(prevNode == null)
			{
				unlink(sprite);
				pushHead(sprite);
			} else
			{
				unlink(sprite);
				insertAfter(sprite, prevNode);
			}
		}
		nextNode = sprite.next;
		// The forward walk stops at the first node that should follow sprite, or at the tail at the
		// latest. sprite is then reinserted just in front of that node, or after the tail when the
		// tail too should come first.
		while(nextNode != null && (nextNode.depth < sprite.depth || nextNode.depth == sprite.depth && nextNode.lastY < sprite.lastY) && nextNode.next != null)
			nextNode = nextNode.next;
		if(nextNode != null && nextNode.next == null && (nextNode.depth < sprite.depth || nextNode.depth == sprite.depth && nextNode.lastY < sprite.lastY))
		{
			unlink(sprite);
			insertAfter(sprite, nextNode);
			return;
		}
		if(nextNode != null && nextNode.prev != sprite)
		{
			if((prevNode = nextNode.prev) == null)
			{
				unlink(sprite);
				pushHead(sprite);
				return;
			}
			unlink(sprite);
			insertAfter(sprite, prevNode);
		}
	}

	/**
	 * Draws a bar centred on x. At full value (value equal to max), the width is 10000 * 100 / 15600,
	 * which is 64 pixels inside the 66-pixel background. The division by max comes first, so max must
	 * not be 0.
	 */
	private static void drawLoadingBar(int x, int y, int value, int max)
	{
		int left = x - 32;
		int top = y - 1;
		backBufferGraphics.setColor(16777215);
		backBufferGraphics.drawRect(left - 2, top - 2, 67, 6);
		backBufferGraphics.setColor(5263464);
		backBufferGraphics.fillRect(left - 1, top - 1, 66, 5);
		if(value > 0)
		{
			backBufferGraphics.setColor(16741749);
			backBufferGraphics.fillRect(left, top, value * 10000 / max * 100 / 15600, 3);
		}
	}

	public static int publicCounter;
	static byte[] byteBuffer;
	static int phase;
	static int stage;
	static boolean skipFollowUp = false;
	static int offset;
	static int limit;
	static int nextTick = Integer.MAX_VALUE;
	static int total;
	static int level;
	static int count;
	static int amount;
	static boolean refreshNeeded;
	static int target;
	static FrameData mainSprite;
	static int currentAction;
	static FrameData menuSprite;
	static int resumeMode;
	static int repeatDialogId;
	static int repeatDialogTimer;
	static int repeatDialogParam;
	static int selection;
	static int dialogSpeaker;
	static boolean dialogActive;
	static boolean followUpPending;
	static boolean dialogBlocking;
	static boolean checkpointPending;
	static int checkpointParam;
	static int eventDelay;
	static int eventDuration;
	static short[] eventOffsets;
	static byte[] eventData;
	static int position;
	/**
	 * Head of the linked sprite-node list. releaseAssets unlinks the head until this becomes null.
	 */
	static AnimatedSprite activeLayer;
	static boolean hasMapFlag;
	static int gameMode;
	static long frameStartTime;
	/**
	 * Per-key counter: positive means frames held (capped at 126 to fit a byte), negative means a
	 * release waiting for one frame.
	 */
	static byte[] keyStates;
	static boolean suspended;
	static long now;
	static boolean everyTenth;
	private static long lastPaintTime;
	static long gameTime;
	static int pausedSoundId;
	static int gcCounter;
	/**
	 * Race phase read by updateStage and renderFrame: 200 is the countdown, 300 is racing, and 600
	 * stops the loop and skips drawing the world.
	 */
	static int raceState;
	static int racePhase;
	static int currentSoundId;

	GameCanvas()
	{
		// Every frame is drawn into this 143x128 off-screen image.
		backBuffer = Image.createImage(143, 128);
		screenGraphics = backBuffer.getGraphics();
		keys = new byte[16];
		keyStates = new byte[16];
		gameState = 56;
		refreshNeeded = true;
		paused = false;
		random = new Random(System.currentTimeMillis());
	}

	/**
	 * Remembers the playing sound so showNotify can restart it, then drops all input and suspends.
	 */
	public final void hideNotify()
	{
		if(currentSoundId >= 0)
			pausedSoundId = currentSoundId;
		refreshNeeded = true;
		clearKeys();
		pauseGame();
	}

	public final void showNotify()
	{
		refreshNeeded = true;
		drawBackground = true;
		resumeGame();
		// In the listed states, sound is not resumed when the game becomes visible again.
		if(gameState != 46 && gameState != 41 && gameState != 47 && gameState != 42 && gameState != 60 && gameState != 62)
		{
			playSound(pausedSoundId, gameMode == 2 ? 0 : 1);
			pausedSoundId = -1;
		}
	}

	private static void pauseGame()
	{
		suspended = true;
		refreshNeeded = true;
		clearKeys();
		pauseSound();
	}

	private void resumeGame()
	{
		// Clearing nextTick after a suspension drops any timer that was pending.
		if(suspended)
		{
			nextTick = Integer.MAX_VALUE;
			suspended = false;
		}
		frameStartTime = System.currentTimeMillis();
		if(gameState != 19 && gameState != 21 && gameState != 42 && gameState != 47)
		{
			// The sound question comes back with its second choice highlighted (as state 12 sets
			// it), and a confirmation dialog (below) with its first row, the one that declines.
			if(gameState == 13)
			{
				menuIndex = 1;
			} else if(gameState == 40)
			{
				resumeMode = 1;
				try
				{
					toggleMenu(true);
				}
				catch(Exception ex) {}
			} else if(gameState != 39 && (gameState != 64 || racePhase <= 134) && gameState != 40)
			{
				// States 8 to 11 wait 3 seconds more before their next event.
				if(gameState >= 8 && gameState <= 11)
					stateTimer = System.currentTimeMillis() + 3000L;
			} else
			{
				try
				{
					toggleMenu(true);
				}
				catch(Exception ex) {}
			}
		} else
		{
			menuIndex = 0;
		}
		refreshNeeded = true;
		drawBackground = true;
		clearKeys();
		repaint();
	}

	/**
	 * Setting gameState to -1 ends the run loop on its next check.
	 */
	static void requestExit()
	{
		if(soundPlaying)
			releaseAllSounds();
		gameState = -1;
	}

	public final void run()
	{
		try
		{
			setFullScreenMode(true);
			initSounds();
			while(gameState >= 0)
			{
				// A sound is stopped once its time is up, except sound 0 while the race runs
				// (raceState 300), which plays it looped.
				if(raceState != 300 || currentSoundId != 0)
					stopSoundIfExpired();
				frameStartTime = System.currentTimeMillis();
				if(!suspended)
				{
					repaint();
					serviceRepaints();
				}
				// Requests a garbage collection about every 71 frames.
				if(++gcCounter > 70)
				{
					System.gc();
					gcCounter = 0;
				}
				// hold each frame for at least 50 ms
				while(System.currentTimeMillis() - frameStartTime < 50L)
					Thread.yield();
			}
			clearAudio();
		}
		catch(Exception ex) {}
		// Reached after a normal exit and after any exception, so the app is always destroyed,
		// whichever of the two MIDlets started the game.
		if(GloftDGZ2.instance != null)
			GloftDGZ2.instance.destroyApp(true);
		else
			GloftDOG2.instance.destroyApp(true);
	}

	public final void paint(Graphics graphics)
	{
		render(graphics);
	}

	private void render(Graphics graphics)
	{
		if(!suspended)
		{
			now = System.currentTimeMillis();
			frameDelta = now - lastPaintTime;
			// The first frame, or a clock that went backwards, counts as 50 ms. Long stalls are
			// capped at 200 ms, so gameTime never jumps far.
			if(frameDelta < 0L || lastPaintTime == 0L)
				frameDelta = 50L;
			if(frameDelta > 200L)
				frameDelta = 200L;
			lastPaintTime = now;
			gameTime += frameDelta;
			frameCounter++;
			everyTenth = frameCounter % 10 == 0;
			backBufferGraphics = graphics;
			updateFrame();
			// keys is snapshotted after drawing, so game code reads input one frame behind
			// keyStates.
			updateKeys();
			drawBackground = false;
		}
	}

	// A positive key state counts frames held, a negative one marks a release.
	protected final void keyPressed(int keyCode)
	{
		int key = mapKey(keyCode);
		// A key already held is ignored. A pending release is reset, so a quick re-press starts
		// again at 1.
		if(keyStates[key] <= 0)
		{
			if(keyStates[key] < 0)
				keyStates[key] = 0;
			if(keyStates[key] < 126)
				keyStates[key]++;
		}
	}

	protected final void keyRepeated(int keyCode) {}

	protected final void keyReleased(int keyCode)
	{
		int key = mapKey(keyCode);
		byte held = keyStates[key];
		// A release ends every held key, not just this one. Then the released key keeps its hold
		// length as a negative number, so 5 frames held gives -5.
		for(int i = 0; i < 16; i++)
			if(keyStates[i] > 0)
				keyStates[i] *= -1;
		if(held > 0)
			keyStates[key] = (byte)-held;
	}

	private int mapKey(int keyCode)
	{
		// The soft-key codes map to 15 and 14. Game actions are tried first, and the digit and
		// symbol codes are the fallback. Unknown codes go to slot 0.
		if(keyCode == -6)
			return 15;
		if(keyCode == -7)
			return 14;
		try
		{
			int gameAction;
			if((gameAction = getGameAction(keyCode)) == 1)
				return 1;
			if(gameAction == 2)
				return 3;
			if(gameAction == 5)
				return 4;
			if(gameAction == 6)
				return 2;
			if(gameAction == 8)
				return 5;
		}
		catch(Exception ex) {}
		if(keyCode == 1)
			return 1;
		if(keyCode == 2)
			return 3;
		if(keyCode == 5)
			return 4;
		if(keyCode == 6)
			return 2;
		if(keyCode == 35)
			return 12;
		if(keyCode == 42)
			return 11;
		if(keyCode == 48)
			return 6;
		if(keyCode == 49)
			return 7;
		if(keyCode == 50)
			return 1;
		if(keyCode == 51)
			return 8;
		if(keyCode == 52)
			return 3;
		if(keyCode == 53)
			return 5;
		if(keyCode == 54)
			return 4;
		if(keyCode == 55)
			return 9;
		if(keyCode == 56)
			return 2;
		if(keyCode == 57)
			return 10;
		if(keyCode == -8)
			return 13;
		return 0;
	}

	private static void updateKeys()
	{
		for(int i = 0; i < 16; i++)
		{
			// A negative state reaches keys for exactly one frame before it is cleared.
			keys[i] = keyStates[i];
			if(keyStates[i] != 0)
			{
				if(keyStates[i] < 0)
				{
					keyStates[i] = 0;
				} else if(keyStates[i] < 126)
				{
					keyStates[i]++;
					// soft keys count as released right after the frame they are pressed
					if(i >= 14)
						keyStates[i] *= -1;
				}
			}
		}
	}

	private static void clearKeys()
	{
		for(int i = 0; i < 16; i++)
		{
			keys[i] = 0;
			keyStates[i] = 0;
		}
	}

	private static boolean anyKeyReleased()
	{
		// Slot 0 collects unmapped keys, so it is skipped.
		for(int i = 1; i < 16; i++)
			if(keys[i] < 0)
				return true;

		return false;
	}

	// Runs the first entry of the given event that matches the current story step.
	// Each entry takes 17 bytes in eventData.
	static final boolean runEvent(int eventId, int param)
	{
		if(eventData == null)
			return false;
		// eventOffsets is indexed from 1, so eventId must be at least 1.
		if(eventId > eventOffsets.length)
			return false;
		if(eventId == 6)
		{
			unlockedArr[0] = 1;
			actor6Ordered = 0;
		}
		if(eventId == 7)
		{
			unlockedArr[1] = 1;
			actor7Ordered = 0;
		}
		// At these steps, events 6 and 7 instead check whether every enabled slot has stats 1 and
		// 2 above 6500. If so, they advance the step and run event 9, unless skipFollowUp is set.
		// With no enabled slot, ready stays 0.
		if((eventId == 6 || eventId == 7) && (storyStep == 26 || storyStep == 38 || storyStep == 50 || storyStep == 61 || storyStep == 70))
		{
			int ready = 0;
			for(int slot = 0; slot < 5; slot++)
				if(slotFlags[slot][0] != 0)
				{
					if(actors[slot].getStat(2) <= 6500 || actors[slot].getStat(1) <= 6500)
					{
						ready = 0;
						break;
					}
					ready = 1;
				}

			if(ready != 0)
			{
				storyStep++;
				if(storyStep == 62)
					checkpoint = 62;
				if(!skipFollowUp)
					runEvent(9, 0);
				return true;
			}
		}
		int step = storyStep;
		int pos = eventOffsets[eventId - 1];
		byte entryCount = eventData[pos++];
		boolean handled = false;
		int entry = 0;
		while(entry < entryCount)
		{
			int entryStep;
			// Masking with 0xff gives 0 to 255, so the -1 test never matches, and 255 marks an
			// entry valid at any step. Only the first matching entry runs, because of the break at
			// the end of the loop.
			if((entryStep = eventData[pos + 0] & 0xff) != -1 && entryStep != step && entryStep != 255)
			{
				entry++;
				pos += 17;
				continue;
			}
			byte entryFlags;
			// Flag bits: bit 0 is follow-up, bit 2 is checkpoint, bits 4 and 5 are the repeat
			// mode, and bit 7 is blocking. The byte is signed, but masking after the shift still
			// yields one bit.
			int followUp = (entryFlags = eventData[pos + 1]) & 1;
			int blocking = entryFlags >> 7 & 1;
			if((entryFlags >> 2 & 1) != 0)
			{
				checkpointPending = true;
				checkpointParam = eventData[pos + 16];
			}
			int repeatMode;
			if((repeatMode = entryFlags >> 4 & 3) == 2)
			{
				repeatDialogTimer = 0;
				repeatDialogId = -1;
			}
			// Little-endian, with a signed high byte. For example, 0x10 and 0x01 give 272, while a
			// negative high byte gives a negative id, which means no dialog.
			int dialogId = eventData[pos + 2] & 0xff | eventData[pos + 3] << 8;
			byte speaker = eventData[pos + 6];
			byte dialogParams;
			// The low 3 bits are the dialog argument and the remaining bits are the choice type. A
			// negative byte gives a negative type, which shows no choice.
			int dialogArg = (dialogParams = eventData[pos + 7]) & 7;
			int choiceType = dialogParams >> 3;
			byte speakerSlot = eventData[pos + 8];
			FrameData speakerSprite = null;
			if(speakerSlot >= 0)
				speakerSprite = actors[speakerSlot].parts[0].sheet;
			// Steps with side effects run them before the dialog is shown. Step 7 returns false
			// without touching storyStep while actor 6 is outside region 214.
			switch(step)
			{
			case 0:
				loadActor(0, 8, 18);
				break;
			case 3:
			case 64:
				focusActor = actors[0];
				break;
			case 7:
				if(!actors[6].isInRegion(214))
					return false;
				actors[0].isActive = false;
				actors[0].setState(63);
				break;
			case 8:
				checkpoint = 8;
				if(followUp == 0)
				{
					actors[0].flagBits |= 0x20;
					actors[0].nextState = 49;
				}
				break;
			case 11:
				actors[0].setStat(1, 0);
				break;
			case 19:
				setTargetText(297, 2, 3, 109, 0, 2, true);
				break;
			case 21:
				actors[0].setStat(1, 16);
				break;
			case 23:
				actors[0].setStat(1, -1);
				break;
			case 24:
			case 48:
			case 59:
			case 68:
				if(gameMode != 0)
					return true;
				for(int slot = 0; slot < 5; slot++)
					actors[slot].setStat(1, -1);
				resetPartyStates();
				break;
			case 27:
				setTargetText(221, 1, 3, 109, 0, 2, true);
				break;
			case 33:
				actors[1].signalFlag = true;
				break;
			case 36:
				resetPartyStates();
				break;
			case 51:
				setTargetText(237, 1, 4, 109, 0, 2, true);
				break;
			case 53:
				raceResults[0] = 0;
				break;
			case 54:
				// Unless raceResults[0] is 2, the choice is dropped, and the dialog is shown only
				// for lastOption 2. Otherwise the step jumps ahead and event 9 runs recursively.
				if(raceResults[0] != 2)
				{
					choiceType = 0;
					dialogId = lastOption == 2 ? 239 : -1;
					break;
				}
				storyStep = 55;
				runEvent(9, 0);
				return true;
			case 55:
			case 75:
				choiceType = 2;
				break;
			case 63:
				loadActor(1, 78, 19);
				break;
			case 71:
				setTargetText(246, 1, 4, 109, 0, 2, true);
				break;
			case 73:
				raceResults[0] = 0;
				break;
			case 74:
				if(raceResults[0] != 2)
				{
					choiceType = 0;
					dialogId = lastOption == 2 ? 239 : -1;
					break;
				}
				storyStep = 75;
				runEvent(9, 0);
				return true;
			case 78:
				loadActor(2, 11, 20);
				break;
			default:
				break;
			}
			if(choiceType > 0 && dialogId >= 0)
			{
				dialogSpeaker = speaker;
				popupState = 1;
				// Choice types start at 1 and map onto consecutive resources from 108.
				int choiceId = 108 + (choiceType - 1);
				if(followUp == 1)
					followUpPending = true;
				if(blocking == 1)
					dialogBlocking = true;
				openPopup(choiceId, dialogId, dialogArg, speakerSprite, 0);
				dialogActive = true;
			} else if(dialogId >= 0)
			{
				if(followUp == 1)
					followUpPending = true;
				if(blocking == 1)
					dialogBlocking = true;
				openDialog(0, dialogId, -1, 0, speaker, dialogArg, speakerSprite, 0);
				if(repeatMode == 1)
				{
					repeatDialogId = dialogId;
					repeatDialogTimer = 400;
					repeatDialogParam = dialogArg;
				}
				dialogActive = true;
			} else
			{
				// With no dialog to wait for, a follow-up entry advances the step at once, and a
				// pending checkpoint is saved against the new step.
				if(followUp == 1)
					step++;
				if(checkpointPending)
				{
					checkpoint = step;
					pendingSlot = checkpointParam;
					checkpointPending = false;
					checkpointParam = -1;
				}
			}
			byte actionType = eventData[pos + 9];
			byte actionTarget = eventData[pos + 10];
			Actor targetActor = null;
			if(actionTarget >= 0 && actionType != 6)
				targetActor = actors[actionTarget];
			int firstArg;
			// A byte of 255 means the caller's param is used instead.
			if((firstArg = eventData[pos + 11] & 0xff) == 255)
				firstArg = param;
			int secondArg;
			if((secondArg = eventData[pos + 12] & 0xff) == 255)
				secondArg = param;
			if(actionType != 0)
			{
				if(actionType == 5)
				{
					clearPointer();
				} else
				{
					if(actionType == 6)
						firstArg = actionTarget;
					setPointer(actionType, targetActor, firstArg, secondArg, 0);
					if(followUpPending)
					{
						nextPointerType = pointerType;
						pointerType = 0;
					}
				}
			}
			// Delays and durations are stored in units of 20. A -1 delay becomes 1.
			if(eventData[pos + 13] == -1)
				eventDelay = 1;
			else
				eventDelay = eventData[pos + 13] * 20;
			eventDuration = eventData[pos + 14] * 20;
			handled = true;
			break;
		}
		// Written back even when no entry matched, which leaves storyStep as it was.
		storyStep = step;
		return handled;
	}

	private static void advanceScript()
	{
		eventDelay = 100;
		// The checks run in sequence on the updated value of storyStep, so one call can run more than
		// one event. Decrementing first makes runEvent match entries keyed to the previous
		// step.
		if(storyStep == 27 || storyStep == 62)
			runEvent(9, 0);
		if(gameMode == 0)
		{
			if(storyStep == 29 || storyStep == 53 || storyStep == 73)
			{
				storyStep--;
				runEvent(20, 0);
			}
			if(storyStep == 40 || storyStep == 52 || storyStep == 72)
			{
				storyStep--;
				runEvent(9, 0);
			}
			if(storyStep == 8)
			{
				actors[0].setStat(1, 5000);
				runEvent(6, 0);
			}
		}
	}

	/**
	 * Queues state 44 for each enabled party slot, and resets the state and move mode of the
	 * cursor actor in slot 5.
	 */
	private static void resetPartyStates()
	{
		for(int i = 0; i < 5; i++)
		{
			actors[5].currentState = 0;
			actors[5].commandState = 0;
			if(slotFlags[i][0] != 0)
				actors[i].nextState = 44;
		}
	}

	/*
	 * Runs a game screen on an MIDP Canvas, with all state held in static fields shared by every
	 * method. processPlayerAction asks chooseAttackSlot and isInRegion which actor or area lies in the
	 * box around actors[5]. On the action key it passes that choice to executeAction, which either
	 * builds the ability menu in menuEntries or starts a script or scene. drawHud repaints the HUD
	 * into backBufferGraphics, guided by bits that the input code sets in updateMask and that drawHud
	 * clears. The remaining helpers read arrays and the level grid from a pack after seekEntry, build
	 * glyph maps and decode text bytes.
	 */

    public static int activeSlot;
    public static int lastSelected = -1;
    static boolean toggleFlag;
    static byte[] infoText;
    static int storedValue;
    static int storedCount;
    static boolean paused = false;
    static boolean allStatsOk = false;
    static int frameValue;
    static int tickValue;
    static int stepValue;
    static short[] shortTable;
    static Actor currentUnit;
    static int lineCount;
    static int hintCode;
    static int offeredSlot;
    static boolean isRunning;
    static int areaIndex;
    static byte[][] levelChunks = new byte[3][];
    static boolean needsRedraw;
    static boolean barDirty;
    /**
     * Bits 0x7f together force a full HUD frame redraw, 4 redraws the bottom strip, and 0x10, 0x20
     * and 0x40 force the three bars; drawHud resets it to 0.
     */
    static int updateMask;
    static int selectedPet;
    static byte[] currentText;
    static int wipeCountdown;
    static int actionTimer;
    static int lastUnitChoice;
    static int gold;
    static short[] glyphIndexMap;
    static Actor encounterObject;
    /**
     * Step index read by updateSceneStep. endBattle sets it to -1, which matches no case, so the
     * sequence stops until it is set again. It starts at -1 too, as no sequence runs.
     */
    static int encounterStep = -1;
    static int attackKind;

    /**
     * Adds deltaA and deltaB to two entries of frameTable[slot], where a stat index of -1 skips
     * that entry, and caps each result at 30. The speech line plays only if neither cap was hit.
     * For example 28 + 5 gives 33, which is clamped to 30, so allStatsOk turns false and no speech
     * starts. Kinds 0 and 4 use text 265, kinds 1 to 3 use 266, and other kinds play nothing.
     */
    static final void adjustStats(int kind, int slot, int statA, int deltaA, int statB, int deltaB) {
        allStatsOk = true;
        if (statA != -1) {
            frameTable[slot][statA] += deltaA;
            if (frameTable[slot][statA] > 30) {
                allStatsOk = false;
                frameTable[slot][statA] = 30;
            }
        }
        if (statB != -1) {
            frameTable[slot][statB] += deltaB;
            if (frameTable[slot][statB] > 30) {
                allStatsOk = false;
                frameTable[slot][statB] = 30;
            }
        }
        if (allStatsOk) {
            switch (kind) {
                case 0:
                    openDialog(0, 265, -1, 1, 4, 1, null, -1);
                    break;
                case 1:
                    openDialog(0, 266, -1, 1, 4, 1, null, -1);
                    break;
                case 2:
                    openDialog(0, 266, -1, 1, 4, 1, null, -1);
                    break;
                case 3:
                    openDialog(0, 266, -1, 1, 4, 1, null, -1);
                    break;
                case 4:
                    openDialog(0, 265, -1, 1, 4, 1, null, -1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Counts actionTimer down by frameDelta and returns early while time remains. With 100 and a
     * delta of 40 it goes 60, then 20, then -20, which is stored as -1. A timer that was already
     * non-positive becomes 0, which is the only value that lets processPlayerAction record
     * lastUnitChoice.
     */
    private static boolean updateAutoAction(boolean redraw) {
        if (actionTimer > 0) {
            actionTimer = (int) (actionTimer - frameDelta);
            if (actionTimer > 0) {
                return true;
            }
            actionTimer = -1;
        } else {
            actionTimer = 0;
        }
        int statIndex;
        // A returned index of -1 means getHeldDirection found nothing to apply.
        if ((statIndex = getHeldDirection()) != -1) {
            actors[5].tryMoveInDirection(statIndex, redraw);
            actors[5].rowOffset = 0;
        }
        int dirX = -1;
        int dirY = 0;
        // Keys 7 to 10 are checked in this order and the first pressed one wins: 7 and 8 select
        // x direction 2 and 3 with y direction 0, and 9 and 10 the same with y direction 1; the
        // pair is the diagonal 7, 4, 6 or 5 of tryMoveInDirection.
        if (keys[7] > 0) {
            dirX = 2;
            dirY = 0;
        } else if (keys[8] > 0) {
            dirX = 3;
            dirY = 0;
        } else if (keys[9] > 0) {
            dirX = 2;
            dirY = 1;
        } else if (keys[10] > 0) {
            dirX = 3;
            dirY = 1;
        }
        if (dirX != -1) {
            actors[5].tryMoveInDirection(dirX == 2 ? 7 - dirY : 4 + dirY, redraw);
        }
        return true;
    }

    /**
     * Per-frame input step for the player view actor, actors[5]. It stops early when that actor
     * has no sprite, and it also stops unless everyTenth is set or keys[5] is negative.
     */
    private static void processPlayerAction() {
        if (actors[5].parts[0].animIndex == -1) {
            return;
        }
        if (!updateAutoAction(false)) {
            return;
        }
        if (!everyTenth && keys[5] >= 0) {
            return;
        }
        int regionHandled = 0;
        int previousCursor = hintCode;
        // The unit offered on the previous pass is put back to animation 2 before a new choice is
        // made.
        if (offeredSlot != -1 && actors[offeredSlot] != null) {
            actors[offeredSlot].setPartAnim(2, -1);
        }
        hintCode = -1;
        int choice = chooseAttackSlot();
        bubbleActive = false;
        int tile = getTileKind(actors[5].posX, actors[5].posY);
        if (choice == -1) {
            // With nothing in reach, region 209 (from day 28) yields choice 6, and region 210
            // yields choice 7 on every day except 39 to 44. Both are marked as handled, so
            // lastUnitChoice is cleared.
            if (isInRegion(209) && storyStep >= 28) {
                regionHandled = 1;
                choice = 6;
                hintCode = -1;
            } else if (isInRegion(210)) {
                if (storyStep >= 39 && storyStep <= 44) {
                    regionHandled = 0;
                } else {
                    regionHandled = 1;
                    choice = 7;
                    hintCode = -1;
                    if (gameMode == 0) {
                        showBubble(29, storyStep < 32);
                    } else {
                        showBubble(258, pendingSlot != -1);
                    }
                }
            }
        }
        if (regionHandled == 0 && choice >= 0) {
            if (actionTimer == 0) {
                int previousChoice;
                if ((previousChoice = lastUnitChoice) <= 10) {
                    if (choice != previousChoice) {
                        lastUnitChoice = choice;
                    }
                } else {
                    lastUnitChoice = choice;
                }
            }
        } else {
            lastUnitChoice = -1;
        }
        // A negative keys[5] is a press. It is consumed and executed only while actors[5] is
        // in state 3 or 5; otherwise commandState is 3 when something is in reach and 1 when
        // nothing is.
        if (keys[5] < 0 && (actors[5].currentState == 3 || actors[5].currentState == 5)) {
            keys[5] = 0;
            executeAction(choice, tile);
        } else if (choice != -1) {
            actors[5].commandState = 3;
        } else {
            actors[5].commandState = 1;
        }
        // A changed cursor sets bit 4 so that drawHud repaints the bottom strip.
        if (hintCode != previousCursor) {
            updateMask |= 4;
        }
    }

    /**
     * Returns the first match in priority order: 4 for actors[8] (only when no dialog waits to open and not
     * running), 0 for actors[6], 1 for actors[7] from day 9, then in mode 1 codes 10, 8 and 9 for
     * actors 11, 10 and 12 on their days. Otherwise it returns 2 for the first active party slot
     * (0 to 4) in view, or -1.
     */
    private static int chooseAttackSlot() {
        if (isTargetInReach(actors[8], 0)) {
            hintCode = 44;
            if (dialogDelay < 0 && !isRunning) {
                return 4;
            }
        }
        // Each special match records its slot in offeredSlot, which processPlayerAction uses on
        // the next pass to reset that actor's animation.
        if (actors[6] != null && isTargetInReach(actors[6], 0)) {
            hintCode = 34;
            offeredSlot = 6;
            return 0;
        }
        if (storyStep >= 9) {
            if (actors[7] != null && isTargetInReach(actors[7], 0)) {
                hintCode = 33;
                offeredSlot = 7;
                return 1;
            }
        }
        if (gameMode == 1 && isTargetInReach(actors[11], 0) && storyStep > 43) {
            encounterObject = actors[11];
            currentUnit = actors[selectedPet];
            offeredSlot = 11;
            return 10;
        }
        if (gameMode == 1 && isTargetInReach(actors[10], 0) && storyStep >= 30) {
            encounterObject = actors[10];
            currentUnit = actors[selectedPet];
            offeredSlot = 10;
            return 8;
        }
        if (gameMode == 1 && isTargetInReach(actors[12], 0) && storyStep >= 40) {
            encounterObject = actors[12];
            currentUnit = actors[selectedPet];
            offeredSlot = 12;
            return 9;
        }
        int result = -1;
        for (int i = 0; i < 5; ++i) {
            Actor actor;
            if ((actor = actors[i]) != null && slotFlags[i][0] != 0) {
                int unitGraphic = actor.parts[0].animIndex;
                if (result == -1 && isTargetInReach(actor, 0)) {
                    // Moving to a different party member sets every HUD redraw bit, because the
                    // portrait and bars change.
                    if (selectedPet != i) {
                        updateMask |= 0x7f;
                    }
                    selectedPet = i;
                    lastSelected = i;
                    result = 2;
                } else if ((actor.statusFlags & 0x80) != 0) {
                    actor.statusFlags &= ~0x80;
                    actor.timers[3] = -1;
                    if (unitGraphic >= 8 && unitGraphic <= 11) {
                        actor.pendingFacing = actor.getDirectionToTile(actor.posX / 11 >> 8, actor.posY / 11 >> 8);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Dispatches a choice from chooseAttackSlot or a region. Codes 6, 7 and 4 and the day-gated
     * codes 10, 8 and 9 return at once. Any other non-negative code builds the ability menu, and
     * -1 falls through to the tile-based menu when tile is 0.
     */
    private static void executeAction(int action, int tile) {
        if (action == 2 && lastSelected >= 0) {
            // Party action 2 is refused for sprites 35 and 36. Otherwise it grants the unit's
            // first three abilities and falls through to the generic menu branch, which reads
            // activeSlot.
            if (actors[selectedPet].parts[0].animIndex == 35 || actors[selectedPet].parts[0].animIndex == 36) {
                return;
            }
            activeSlot = lastSelected;
            abilityMasks[activeSlot] |= 7;
        }
        if (action == 6) {
            paused = true;
            openMainMenu();
            setCurrentAction(-1);
            return;
        }
        if (action == 7) {
            openRouteDialog();
            return;
        }
        if (action == 4) {
            clearKeys();
            openPopup(-1, targetTextId, 1, null, -1);
            return;
        }
        // The three special encounters differ only in attackKind, encounterStep and the script run.
        if (action == 10 && storyStep >= 43) {
            attackKind = 2;
            encounterStep = 0;
            encounterObject.setPartAnim(2, -1);
            beginAttack();
            runEvent(30, 0);
            return;
        }
        if (action == 8 && storyStep >= 30) {
            attackKind = 0;
            encounterStep = 5;
            encounterObject.setPartAnim(2, -1);
            beginAttack();
            runEvent(27, 0);
            return;
        }
        if (action == 9 && storyStep >= 40) {
            attackKind = 1;
            encounterStep = 10;
            encounterObject.setPartAnim(2, -1);
            beginAttack();
            runEvent(33, 0);
            return;
        }
        if (action >= 0) {
            int labelBase = 0;
            boolean hasBackRow = true;
            if (action == 1) {
                actingUnit = actors[7];
                if (actingUnit.parts[0].animIndex == 2) {
                    return;
                }
                menuCount = 2;
                labelBase = 8;
                abilityMasks[actingUnit.slot] |= 1;
                // A one-pass loop: bit 1 follows whether extraByte[0] is positive.
                for (int i = 0; i < 1; i++) {
                    if (extraByte[0] > 0) {
                        abilityMasks[actingUnit.slot] |= 2;
                    } else {
                        abilityMasks[actingUnit.slot] &= ~2;
                    }
                }
            } else if (action == 0) {
                actingUnit = actors[6];
                if (storyStep <= 6) {
                    hasBackRow = false;
                }
                int spriteId;
                if ((spriteId = actingUnit.parts[0].animIndex) == 2 || spriteId == 13) {
                    return;
                }
                if (storyStep >= 4) {
                    menuCount = 4;
                    labelBase = 4;
                }
                // Bit 0 is always granted. Bit 1 is granted only while lastStatBytes[1] is positive
                // and is removed otherwise.
                for (int i = 0; i < 2; i++) {
                    if (lastStatBytes[i] > 0) {
                        abilityMasks[actingUnit.slot] |= 1 << i;
                    } else if (i == 0) {
                        abilityMasks[actingUnit.slot] |= 1 << i;
                    } else {
                        abilityMasks[actingUnit.slot] &= ~(1 << i);
                    }
                }
            } else {
                if (activeSlot < 0 || actors[activeSlot].currentState == 81) {
                    return;
                }
                actingUnit = actors[activeSlot];
                actingUnit.stateFlag = true;
                menuCount = 3;
                labelBase = 0;
                hasBackRow = false;
            }
            // The final count is the set ability bits, plus one back-row entry when hasBackRow,
            // plus one trailing entry for label bases 8 and 4. For action 0 on day 10 with only
            // bits 0 and 1 set, that is 2 + 1 + 1 = 4 entries.
            menuCount = bitCount(abilityMasks[actingUnit.slot]);
            if (hasBackRow) {
                ++menuCount;
            }
            menuOpen = true;
            arrowIndex = 0;
            if (labelBase == 8 || labelBase == 4) {
                ++menuCount;
            }
            // Each menu entry takes five ints.
            int entryOffset = 0;
            int entryIndex = 0;
            // The trailing entries also use loop passes, so the seven passes cap the whole menu.
            // In the example above, pass 0 gives label 4 (disabled when lastStatBytes[0] <= 0), pass
            // 1 gives label 5 with icon 69, pass 2 gives the back row (label 3, icon 38) and pass
            // 3 gives label 9 with icon 41.
            for (int bit = 0; bit < 7; ++bit) {
                menuEntries[entryOffset + 3] = 0;
                if (entryIndex == menuCount - 1) {
                    menuEntries[entryOffset + 2] = 9;
                    menuEntries[entryOffset + 4] = 41;
                } else if (entryIndex == menuCount - 2 && hasBackRow) {
                    menuEntries[entryOffset + 2] = 3;
                    menuEntries[entryOffset + 4] = 38;
                } else {
                    if ((abilityMasks[actingUnit.slot] & 1 << bit) == 0) {
                        // A skipped bit does not advance entryOffset, so the next entry overwrites
                        // this slot, including slot 3, which was reset above.
                        continue;
                    }
                    int label = labelBase + bit;
                    menuEntries[entryOffset + 2] = label;
                    int icon = 41;
                    switch (label) {
                        case 0:
                            // Before their unlock day, labels 0 and 1 are removed from the mask
                            // for good and dropped from the count.
                            if (storyStep <= 12) {
                                --menuCount;
                                abilityMasks[actingUnit.slot] &= ~(1 << bit);
                                menuEntries[entryOffset + 2] = -1;
                                continue;
                            }
                            icon = 40;
                            break;
                        case 1:
                            if (storyStep < 22) {
                                --menuCount;
                                abilityMasks[actingUnit.slot] &= ~(1 << bit);
                                menuEntries[entryOffset + 2] = -1;
                                continue;
                            }
                            icon = 39;
                            break;
                        case 4:
                            // label - 4 is 0 here, so the heal entry is flagged disabled when
                            // lastStatBytes[0] is not positive, then takes icon 68 like labels 5 to 7
                            // take 69 to 71.
                            if (lastStatBytes[label - 4] <= 0) {
                                menuEntries[entryOffset + 3] = 1;
                            }
                            // falls through
                        case 5:
                        case 6:
                        case 7:
                            icon = 68 + (label - 4);
                            break;
                        case 8:
                            icon = 35;
                            break;
                        default:
                            break;
                    }
                    menuEntries[entryOffset + 4] = icon;
                }
                // The entry for the required command (none once chosen) becomes the starting cursor line.
                if (requiredCommand == bit) {
                    arrowIndex = entryIndex;
                }
                entryOffset += 5;
                ++entryIndex;
            }
            actors[5].commandState = 3;
            setFollowTarget(actingUnit, 0, 0);
            runEvent(8, action);
            setCurrentAction(18);
            return;
        }
        // With no target the tile index decides the step. From day 18 to 63 it records the cursor
        // position and closes the menu for the slot at arrowIndex; outside those days it opens a
        // menu instead.
        if (tile == 0) {
            if (storyStep > 17 && storyStep <= 63) {
                savedCursorX = actors[5].posX;
                savedCursorY = actors[5].posY;
                activeSlot = getActiveSlot(arrowIndex);
                closeMenu(activeSlot);
                return;
            }
            openMenu((Actor) null, 1, action);
        }
    }

    /**
     * A null actor, a track point without a sprite, or an actor with flag bit 1 is never in reach;
     * otherwise reach means overlapping the view box.
     */
    private static boolean isTargetInReach(final Actor actor, final int index) {
        if (actor == null || actor.parts[index].animIndex == -1 || (actor.flagBits & 1) != 0x0) {
            return false;
        }
        if (overlapsView(actor.parts[index], actor.posX, actor.posY)) {
            return true;
        }
        return false;
    }

    /**
     * The sprite bounds are offsets (left, top, right, bottom) from x and y. The view box starts
     * 1024 units left of and above actors[5] plus its offset and spans 2304 units on each axis.
     * Edges that only touch count as overlapping.
     */
    private static boolean overlapsView(final AnimatedSprite sprite, final int x, final int y) {
        final int[] bounds = sprite.getLocalRect(false);
        final int left = x + bounds[0];
        final int right = x + bounds[2];
        final int top = y + bounds[1];
        final int bottom = y + bounds[3];
        final int viewX = actors[5].posX + actors[5].parts[0].offsetX - 1024;
        final int viewY = actors[5].posY + actors[5].parts[0].offsetY - 1024;
        if (viewX <= right && viewX + 2304 >= left && viewY <= bottom && viewY + 2304 >= top) {
            return true;
        }
        return false;
    }

    /**
     * Actor.regions keeps five values per region, numbered from 200, of which the first four are x,
     * y, width and height in units of 256. Region 209 therefore starts at index 45. The same view
     * box as overlapsView is shifted by 8 and tested for inclusive overlap.
     */
    private static boolean isInRegion(final int regionId) {
        final int base = (regionId - 200) * 5;
        final int viewLeft = actors[5].posX + actors[5].parts[0].offsetX - 1024;
        final int viewTop = actors[5].posY + actors[5].parts[0].offsetY - 1024;
        final int viewRight = viewLeft + 2304;
        final int viewBottom = viewTop + 2304;
        return viewRight >> 8 >= Actor.regions[base + 0] && viewBottom >> 8 >= Actor.regions[base + 1] && viewLeft >> 8 <= Actor.regions[base + 0] + Actor.regions[base + 2] && viewTop >> 8 <= Actor.regions[base + 1] + Actor.regions[base + 3];
    }

    /**
     * Moves actors[5] onto the chosen actor, picks the camera mode from the actor's 0x40 flag,
     * then switches to action 20.
     */
    private static void selectTarget(int index) {
        cameraTarget = actors[index];
        markOccupied(cameraTarget.parts[0], cameraTarget.posX, cameraTarget.posY, 0);
        focusActor = null;
        actors[5].posX = cameraTarget.posX;
        actors[5].posY = cameraTarget.posY;
        if ((cameraTarget.flagBits & 0x40) != 0x0) {
            cameraTarget.currentState = 12;
            actors[5].setPartAnim(0, -1);
        } else {
            actors[5].setPartAnim(0, 0);
            cameraTarget.setPartDepth(-1, 14);
        }
        // The position is copied again after the animation calls, so actors[5] ends on the target
        // with zero offset whatever those calls changed.
        actors[5].posX = cameraTarget.posX;
        actors[5].posY = cameraTarget.posY;
        actors[5].parts[0].offsetX = 0;
        actors[5].parts[0].offsetY = 0;
        setCurrentAction(20);
    }

    /**
     * Paints the background over the full width, then fillW pixels of fill from the left, then the
     * outline. Graphics.drawRect covers w + 1 by h + 1 pixels, so the outline reaches one pixel
     * past the filled area.
     */
    private static void drawProgressBar(int x, int y, int w, int h, int fillW, int fillColor, int bgColor) {
        backBufferGraphics.setColor(bgColor);
        backBufferGraphics.fillRect(x, y, w, h);
        backBufferGraphics.setColor(fillColor);
        backBufferGraphics.fillRect(x, y, fillW, h);
        backBufferGraphics.setColor(16777215);
        backBufferGraphics.drawRect(x, y, w, h);
    }

    /**
     * Draws a 12 by 12 box with shadow lines on the right and bottom and a strip with small marks
     * above it, then prints gold inside.
     */
    private static void drawNumberBadge(int x, int y) {
        backBufferGraphics.setColor(16777215);
        backBufferGraphics.fillRect(x, y, 12, 12);
        backBufferGraphics.setColor(0);
        backBufferGraphics.drawLine(x + 1, y + 12, x + 1 + 12 - 1, y + 12);
        backBufferGraphics.setColor(0);
        backBufferGraphics.drawLine(x + 12, y - 1, x + 12, y - 1 + 12 + 1);
        backBufferGraphics.setColor(16711680);
        backBufferGraphics.fillRect(x, y - 2, 12, 2);
        backBufferGraphics.setColor(16777215);
        backBufferGraphics.fillRect(x + 2, y - 3, 1, 2);
        backBufferGraphics.setColor(100, 100, 100);
        backBufferGraphics.fillRect(x + 3, y - 3, 1, 2);
        backBufferGraphics.setColor(16777215);
        backBufferGraphics.fillRect(x + 12 - 4, y - 3, 1, 2);
        backBufferGraphics.setColor(100, 100, 100);
        backBufferGraphics.fillRect(x + 12 - 3, y - 3, 1, 2);
        int textX = x + 5;
        int textY = y + 2;
        String text;
        text = "" + gold;
        // Four offset passes draw the outline, the fifth the text itself.
        for (int index = 0; index < 5; index = index + 1) {
            if (index == 4) {
                menuSprite.currentPalette = 1;
                menuSprite.drawString(backBufferGraphics, text, textX, textY, 0);
            } else {
                menuSprite.currentPalette = 2;
                menuSprite.drawString(backBufferGraphics, text, textX + (index < 2 ? (index == 0 ? -1 : 1) : 0), textY + (index >= 2 ? (index == 2 ? -1 : 1) : 0), 0);
            }
        }
    }

    /**
     * Repaints only the HUD parts flagged in updateMask, within a 128 by 128 clip. The shown
     * member is selectedPet, clamped to slots 0 to 2; with none selected (-1), the first living
     * one of slots 0 to 2.
     */
    private static void drawHud() {
        backBufferGraphics.setClip(0, 0, 128, 128);

        int lastSelectedActor = selectedPet;
        int slotIndex = lastSelectedActor;

        if (selectedPet != lastSelectedActor || refreshNeeded) {
            updateMask = 127;
        }

        if (slotIndex < 0) {
            for (int slot = 0; slot < 3; ++slot) {
                if (actors[slot] != null && actors[slot].getStat(0) > 0) {
                    selectedPet = slot;
                    slotIndex = slot;
                    break;
                }
            }
        }

        if (selectedPet >= 3 || selectedPet < 0) {
            selectedPet = 0;
            slotIndex = 0;
        }

        // Full frame: top and bottom bands, the portrait of the shown member, fixed icons, the
        // member's label and the gold badge.
        if ((updateMask & 0x7f) == 127) {
            backBufferGraphics.setColor(0);
            backBufferGraphics.fillRect(0, 20, 128, 1);
            backBufferGraphics.fillRect(0, 112, 128, 1);
            backBufferGraphics.setColor(26367);
            backBufferGraphics.fillRect(0, 0, 128, 20);
            backBufferGraphics.setColor(26367);
            backBufferGraphics.fillRect(0, 113, 128, 15);

            backBufferGraphics.setColor(16777113);
            backBufferGraphics.fillRect(0, 0, 17, 17);
            backBufferGraphics.setColor(16762468);
            backBufferGraphics.drawRect(0, 0, 17, 17);
            spriteSheets[8].paintModule(backBufferGraphics, slotIndex, 9, 9, 0, 0, 0);
            spriteSheets[8].paintModule(backBufferGraphics, 5, 24, 5, 0, 0, 0);
            spriteSheets[8].paintModule(backBufferGraphics, 6, 77, 5, 0, 0, 0);
            spriteSheets[8].paintModule(backBufferGraphics, 7, 77, 14, 0, 0, 0);
            menuSprite.currentPalette = 1;
            menuSprite.drawBytes(backBufferGraphics, slotLabels[slotIndex], 31, 0, 0);

            drawNumberBadge(114, 5);
        }

        if ((updateMask & 4) != 0x0) {
            drawInfoLabels(-1, 53, true);

            backBufferGraphics.setColor(16770443);
            backBufferGraphics.fillRect(0, 113, 50, 15);
            backBufferGraphics.setColor(16777215);
            backBufferGraphics.drawRect(0, 113, 50, 15);

            int x = 9;
            // Living active party members are drawn left to right from x = 9 at 16-pixel steps, so
            // gaps left by absent members are closed.
            for (int i = 0; i < 5; ++i) {
                if (actors[i] != null && slotFlags[i][0] != 0) {
                    if (actors[i].getStat(0) > 0) {
                        spriteSheets[8].paintModule(backBufferGraphics, i, x, 121, 0, 0, 0);
                        x += 16;
                    }
                }
            }

            menuSprite.currentPalette = 1;
            if (mainMenuOpen) {
                drawInfoLabels(51, 49, true);
            } else if (pagesLeft > 0 && dialogType == 8) {
                drawInfoLabels(isSlotNameUnique() ? 50 : -1, 53, true);
            } else if (!barDirty) {
                drawInfoLabels(-1, 53, false);
            }
            barDirty = false;
        }

        int hp;
        // Stats scale from a 0 to 10000 range to bar pixels. For example stats[0] = 5000 gives
        // 5000 * 42 / 10000 = 21 of 42 pixels, and stats[2] = 5000 gives 13 of 27.
        if ((hp = actors[slotIndex].getStat(0) * 42 / 10000) != barCache[0] || (updateMask & 0x10) != 0x0) {
            barCache[0] = (byte)hp;
            drawProgressBar(21, 11, 42, 6, hp, 16211351, 8784694);
        }
        int mp;
        if ((mp = actors[slotIndex].getStat(2) * 27 / 10000) != barCache[1] || (updateMask & 0x40) != 0x0) {
            barCache[1] = (byte)mp;
            drawProgressBar(83, 2, 27, 6, mp, 16213302, 9118220);
        }
        int xp;
        if ((xp = actors[slotIndex].getStat(1) * 27 / 10000) != barCache[2] || (updateMask & 0x20) != 0x0) {
            barCache[2] = (byte)xp;
            drawProgressBar(83, 11, 27, 6, xp, 3588855, 1197463);
        }

        updateMask = 0;
    }

    private static void drawBottomBar() {
        menuSprite.currentPalette = 1;
        // Only on screen 41 in mode 1 with menuIndex 4 before day 45 is the header drawn without
        // the 51 text.
        if (gameState == 41 && gameMode == 1 && menuIndex == 4 && storyStep < 45) {
            drawInfoLabels(-1, 49, true);
        } else {
            drawInfoLabels(51, 49, true);
        }
    }

    /**
     * Steps selectedPet forward, wrapping modulo 5, to the next active party slot whose flag bit 1
     * is clear. From 3 it tries 4, 0, 1, 2 and then 3 itself, and from -1 it starts at 0. If no
     * slot qualifies it returns -1 and requests a redraw when that changes the value.
     */
    private static int cycleSelection() {
        int i = 0;
        int previous = selectedPet;
        for (; i < 5; ++i) {
            selectedPet = (selectedPet + 1) % 5;
            if (actors[selectedPet] != null && slotFlags[selectedPet][0] != 0 && (actors[selectedPet].flagBits & 1) == 0x0) {
                updateMask |= 0x7f;
                break;
            }
        }
        if (i == 5) {
            selectedPet = -1;
            if (previous != selectedPet) {
                updateMask |= 0x7f;
            }
        }
        return selectedPet;
    }

    /**
     * Entries are laid out as one skipped byte, a 32-bit count, then the elements. A count of zero
     * gives an empty array.
     */
    private static byte[] readByteArray(final int entry) {
        seekEntry(entry);
        readByte();
        final int length;
        final byte[] array = new byte[length = readInt32()];
        for (int i = 0; i < length; ++i) {
            array[i] = (byte)readByte();
        }
        return array;
    }

    private static short[] readShortArray(final int entry) {
        seekEntry(entry);
        readByte();
        final int length;
        final short[] array = new short[length = readInt32()];
        for (int i = 0; i < length; ++i) {
            // The cast keeps the 16-bit pattern, so values above 32767 are stored as negative
            // shorts.
            array[i] = (short)readUnsignedShort();
        }
        return array;
    }

    private static short[][] readShortMatrix(final int entry) {
        seekEntry(entry);
        readByte();
        final int rows;
        // Each row has its own 32-bit column count. Rows with a count of zero stay null, so
        // readers must check each row.
        final short[][] array = new short[rows = readInt32()][];
        for (int i = 0; i < rows; ++i) {
            final int columns;
            if ((columns = readInt32()) == 0) {
                continue;
            }
            array[i] = new short[columns];
            for (int j = 0; j < columns; ++j) {
                array[i][j] = (short)readUnsignedShort();
            }
        }
        return array;
    }

    /**
     * mapWidth and mapHeight must be set before the call. Mode 0 reads pack "/8" and other modes
     * read "/9".
     */
    private static void loadLevelGrid(final int seekPos) {
        openPack((gameMode == 0) ? "/8" : "/9");
        seekEntry(seekPos);
        GameCanvas.map = new byte[GameCanvas.mapHeight * GameCanvas.mapWidth];
        for (int i = 0; i < GameCanvas.mapHeight; ++i) {
            for (int j = 0; j < GameCanvas.mapWidth; ++j) {
                // Cells are stored row-major with each value raised by one. A raw 255 wraps to 0
                // in the byte cast.
                GameCanvas.map[i * GameCanvas.mapWidth + j] = (byte)(readUnsignedByte() + 1);
            }
        }
        closePack();
    }

    /**
     * Fills a 512-entry table from character code to glyph index, leaving unmapped codes at 0.
     */
    private static void initCharMap(final FrameData sprite, final boolean digitsOnly) {
        sprite.charMap = new byte[512];
        if (!digitsOnly) {
            // Codes 32 to 90 map to glyphs 0 to 58 ('A' = 65 gives 33). The glyphIndexMap codes
            // follow from glyph 59 on.
            for (int i = 32; i <= 90; ++i) {
                sprite.charMap[i] = (byte)(i - 32);
            }
            for (int j = 0; j < GameCanvas.glyphIndexMap.length; ++j) {
                sprite.charMap[GameCanvas.glyphIndexMap[j]] = (byte)(59 + j);
            }
        } else {
            // In the digits-only font, '0' to '9' map to glyphs 1 to 10, the code in
            // glyphIndexMap[10] maps to 11, '.' to 12 and ',' to 13.
            for (int k = 48; k <= 57; ++k) {
                sprite.charMap[k] = (byte)(k - 48 + 1);
            }
            sprite.charMap[GameCanvas.glyphIndexMap[10]] = 11;
            sprite.charMap[46] = 12;
            sprite.charMap[44] = 13;
        }
    }

    /**
     * A byte of the form 110xxxxx is joined with the next byte into one char, so 0xC3 0xA9 gives
     * (3 << 6) | 0x29 = 0xE9. Every other byte becomes the char with its unsigned value.
     */
    private static String decodeUtf8Range(final byte[] array, final int offset, final int length) {
        String text = "";
        if (array != null) {
            for (int i = offset; i < offset + length; ++i) {
                if ((array[i] & 0xE0) == 0xC0) {
                    text += (char)((array[i] & 0x1F) << 6 | (array[++i] & 0x3F));
                } else {
                    text += (char)(array[i] & 0xFF);
                }
            }
        }
        return text;
    }

    private static String decodeUtf8(final byte[] array) {
        String text = "";
        // A null array or any exception while decoding is swallowed, and the method returns the
        // value assigned so far.
        try {
            text = decodeUtf8Range(array, 0, array.length);
        } catch (Exception ex) {}
        return text;
    }

    /**
     * Encodes with the platform default charset via String.getBytes. If that throws, the method
     * returns null.
     */
    public static byte[] toBytes(final String text) {
        byte[] bytes = null;
        try {
            bytes = text.getBytes();
        } catch (Exception ex) {
        }
        return bytes;
    }

	/*
	 * Loads a tile-map scene in numbered steps, tears it down again, parses the packed header, tile,
	 * actor and script tables, and draws a paged options menu through a cached back-buffer image.
	 * Almost all state is in static fields shared by these methods. readHeader fills headerBytes,
	 * headerBlockA and headerBlockB, which later load steps index into. loadCursor serves as the read
	 * cursor for any step that spans several calls. runLoadStep has to run in increasing order: step 3
	 * reads the header that steps 4 to 16 use, and step 5 arms stepScript before step 7 consumes the
	 * script. releaseAssets saves first and then drops everything the steps created.
	 */
    static int selectedEntry;
    static int eventIndex;
    static int frameTick;
    static int menuState;
    static int lineHeight;
    static int textBlockHeight;
    /**
     * Frame countdown; -1 means not yet started, which state 35 turns into 10.
     */
    static int waitFrames;
    static int screenState = 0;
    static int pendingCommand;
    static int pendingScene;
    static int turnCount;
    static int lastKey = -1;
    static int waitTicks;
    static long lastTime;
    /**
     * Reused as a per-step cursor: the byte offset into headerBlockA in step 4 and headerBlockB in
     * step 8, and the count of script calls in step 7. Each step resets it to 0 when it finishes.
     */
    static int loadCursor;
    /**
     * -1 tells stepScript that actorScript has not been scanned yet. After the scan it holds the
     * number of calls step 7 needs.
     */
    static int scriptCallCount;
    /**
     * Byte offset in actorScript of the next script record still to execute.
     */
    static int scriptOffset;
    static int loadProgress;
    /**
     * Progress share per remaining load unit: what is left of 25600 after loadProgress, divided by
     * the unit count that stepScript computes.
     */
    static int progressStep;
    static FrameData backdropSheet;
    /**
     * Up to three tile grids, selected by header bytes 14 to 16. A value of -1 leaves that page
     * unloaded.
     */
    /**
     * Actor script read in step 5 and freed at the end of step 7.
     */
    static byte[] actorScript;
    /**
     * Step 6 sets all four to -1 when a map has just been loaded.
     */
    static int cachedTileX;
    static int cachedTileY;
    static int cachedMinX;
    static int cachedMinY;
    /**
     * Only 0 and 2 are ever written here; the sound-option handlers toggle it, and a value of 0 lets
     * state 35 start loading at once.
     */
    static int volumeLevel;
    static int barColor;
    static int actionTicks;
    static int lastItemX;
    static boolean hasMoved;
    static int offsetX;
    static int offsetY;
    static int animFrame;
    static int fadeOffset;
    static AnimatedSprite overlayEffect;
    static AnimatedSprite currentLayer;
    static AnimatedSprite[] dogSprites;
    static int[] spriteX;
    static int[] spriteIndexes;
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
    static AnimatedSprite spareNode;
    static boolean hasTalked;
    static boolean cameraFollow;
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
                // 90 entries hold eighteen five-value records, which stepScript fills for script
                // opcodes 200 to 217 (Actor's exit roll reads 215 to 217).
                Actor.regions = new short[90];
                // 38 three-value location records for opcodes 100 to 137, then one claim flag per
                // location from index 114.
                Actor.locations = new short[152];
                // The header entry is chosen by mode. Every later step reads the headerBytes and
                // blocks loaded here.
                GameCanvas.readHeader(GameCanvas.gameMode);
                // Header byte 14 names the main tile grid, and -1 skips it.
                int mainMapId = GameCanvas.headerBytes[14];
                // Mode 0 reads pack "/8" and every other mode reads "/9". Step 5 and step 6 repeat
                // this choice.
                GameCanvas.openPack(GameCanvas.gameMode == 0 ? "/8" : "/9");
                if (mainMapId != -1) {
                    GameCanvas.tileLayers[0] = GameCanvas.readTileGrid(mainMapId);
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
                GameCanvas.loadCursor = 0;
                break;
            }
            //:スプライトロード
            case 4: {
                // headerBlockA is a list of three-byte records (target slot, entry index, pack
                // number), and each call uses one. For example, the record {20, 0, 1} loads entry
                // 0 of "/1" into spriteSheets[20], unless that slot is already filled.
                if (GameCanvas.headerBlockA == null) break;
                int slot = GameCanvas.headerBlockA[GameCanvas.loadCursor++] & 0xFF;
                int index = GameCanvas.headerBlockA[GameCanvas.loadCursor++] & 0xFF;
                GameCanvas.loadSpriteById(GameCanvas.headerBlockA[GameCanvas.loadCursor++] & 0xFF, index, slot);
                // Sheet 28 is always ensured, and sheet 27 only in mode 0. Both come from "/0" and
                // use their slot number as the entry index.
                if (GameCanvas.spriteSheets[28] == null) {
                    GameCanvas.loadSpriteSlot(28);
                }
                if (GameCanvas.gameMode == 0 && GameCanvas.spriteSheets[27] == null) {
                    GameCanvas.loadSpriteSlot(27);
                }
                // Mode 3 loads sheets without preparing them. In mode 2, slot 20 is prepared, slot
                // 21 is only reset and slots 22 to 25 are left alone. Every other case is prepared
                // and activated, and exceptions from these calls are swallowed.
                if (GameCanvas.gameMode != 3) {
                    if (GameCanvas.gameMode == 2 && slot == 20) {
                        GameCanvas.spriteSheets[20].buildImages(0, 0, -1, -1);
                        GameCanvas.spriteSheets[20].clearPixelData();
                    } else if (GameCanvas.gameMode == 2 && slot == 21) {
                        try {
                            GameCanvas.spriteSheets[slot].clearAllImages();
                        } catch (Exception exception) {
                        }
                    } else if (GameCanvas.gameMode != 2 || (slot != 24 && slot != 25 && slot != 22 && slot != 23)) {
                        try {
                            GameCanvas.spriteSheets[slot].buildImages(0, 0, -1, -1);
                            GameCanvas.spriteSheets[slot].clearPixelData();
                        } catch (Exception exception) {
                        }
                    }
                }
                // Once the cursor reaches the end of the block, loadCursor goes back to 0 so the
                // next multi-call step starts at its own beginning.
                if (GameCanvas.loadCursor >= GameCanvas.headerBlockA.length) {
                    GameCanvas.loadCursor = 0;
                    break;
                }
                // Stepping cameraY back holds the sequence on this step while records remain.
                --cameraY;
                break;
            }
            // Fills tileSheets[0..2] from header bytes 11 to 13. A -1 at index 0 ends the loop; a
            // -1 at a later index skips only that index.
            case 5: {
                GameCanvas.openPack(GameCanvas.gameMode == 0 ? "/8" : "/9");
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
                                GameCanvas.tileSheets[k] = GameCanvas.tileSheets[j];
                                break;
                            }
                            ++j;
                        }
                        // j reaches k only when no earlier index matched, and only then is a new
                        // Sprite loaded.
                        if (j != k) continue;
                    }
                    GameCanvas.tileSheets[k] = GameCanvas.loadSpriteData(spriteSlot);
                    GameCanvas.tileSheets[k].clearAllImages();
                }
                if (GameCanvas.headerBytes[14] != -1) {
                    GameCanvas.openPack(GameCanvas.gameMode == 0 ? "/8" : "/9");
                    // The script is the pack entry one below header byte 14. The grid reads that
                    // follow also reset mapWidth and mapHeight.
                    GameCanvas.actorScript = GameCanvas.readPackEntry(GameCanvas.headerBytes[14] - 1);
                    for (int k = 0; k < 3; ++k) {
                        int tileSlot;
                        if ((tileSlot = GameCanvas.headerBytes[14 + k]) == -1) continue;
                        GameCanvas.tileLayers[k] = GameCanvas.readTileGrid(tileSlot + 0);
                    }
                }
                GameCanvas.loadCursor = 0;
                // -1 makes the first stepScript call in step 7 scan and size the script instead of
                // running it.
                GameCanvas.scriptCallCount = -1;
                break;
            }
            case 6: {
                GameCanvas.headerBlockA = null;
                GameCanvas.openPack(GameCanvas.gameMode == 0 ? "/8" : "/9");
                // The entry read here is not stored; the pack is closed right after it.
                GameCanvas.readPackEntry(4);
                GameCanvas.closePack();
                GameCanvas.cachedTileX = GameCanvas.cachedTileY = -1;
                GameCanvas.cachedMinX = GameCanvas.cachedMinY = -1;
                break;
            }
            case 7: {
                // The first call only scans the script, leaving loadCursor at 0. Later calls each
                // spawn at most one actor. For example, three spawn records plus trailing records
                // of 100 or more give scriptCallCount 4, so step 7 runs five times: one scan, three
                // spawns, and one call that uses up the rest. With no script, scriptCallCount stays -1
                // and the step ends at once.
                GameCanvas.stepScript();
                if (GameCanvas.loadCursor < GameCanvas.scriptCallCount) {
                    --cameraY;
                    break;
                }
                GameCanvas.actorScript = null;
                GameCanvas.loadCursor = 0;
                break;
            }
            case 8: {
                // Header block B is a list of (type, volume, id) triples. Each call loads the
                // sound "/id" at that volume.
                if (GameCanvas.headerBlockB == null) break;
                int type = GameCanvas.headerBlockB[GameCanvas.loadCursor++];
                int volume = GameCanvas.headerBlockB[GameCanvas.loadCursor++];
                int id = GameCanvas.headerBlockB[GameCanvas.loadCursor++];
                GameCanvas.loadSound("/" + id, volume);
                if (GameCanvas.loadCursor >= GameCanvas.headerBlockB.length) {
                    GameCanvas.closePack();
                    GameCanvas.loadCursor = 0;
                    break;
                }
                --cameraY;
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
                    if (GameCanvas.gameMode == 1) {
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
                if (GameCanvas.gameMode == 0) {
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
                updateMask = 127;
                GameCanvas.actionTicks = 0;
                GameCanvas.dialogStep = -1;
                GameCanvas.dialogDelay = -1;
                GameCanvas.dialogType = -1;
                targetTextId = -1;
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
                GameCanvas.pointerType = 0;
                GameCanvas.nextPointerType = 0;
                GameCanvas.pointerTarget = null;
                break;
            }
            case 16: {
                GameCanvas.saveOrLoad(false);
                // Saved data is loaded before gold is derived from getLevel, so the level in use
                // is the loaded one.
                GameCanvas.gold = GameCanvas.getLevel() + 1;
                GameCanvas.eventDelay = 50;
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
        for (int i = 0; i < GameCanvas.tileLayers.length; ++i) {
            GameCanvas.tileLayers[i] = null;
            GameCanvas.levelChunks[i] = null;
        }
        for (int i = 0; i < GameCanvas.tileSheets.length; ++i) {
            GameCanvas.tileSheets[i] = null;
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
        GameCanvas.map = null;
        GameCanvas.headerBytes = null;
        GameCanvas.followTarget = null;
        GameCanvas.pointerTarget = null;
        // Each actor gets release() before its slot is cleared; the turn rotation empties.
        Actor.deployedCount = 0;
        for (int i = 0; i < 13; ++i) {
            if (GameCanvas.actors[i] != null) {
                GameCanvas.actors[i].release();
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
     * Runs the actor script in actorScript. Each record is an argument count followed by that many
     * two-byte little-endian signed values, and the first value is the opcode.
     */
    private static void stepScript() {
        if (GameCanvas.actorScript != null && GameCanvas.actorScript.length > 0) {
            // first call only counts the script entries and sizes the progress step
            if (GameCanvas.scriptCallCount == -1) {
                int pos = 0;
                GameCanvas.scriptCallCount = 0;
                GameCanvas.scriptOffset = 0;
                byte hasConfig = 0;
                // The scan counts each spawn record as one call. If any record has opcode 100 or
                // more, one extra call is added so config records at the end still run.
                while (pos < GameCanvas.actorScript.length) {
                    int argc = GameCanvas.actorScript[pos++];
                    int opcode = (short) ((GameCanvas.actorScript[pos] & 0xFF) + (GameCanvas.actorScript[pos + 1] << 8));
                    if (opcode >= 200 || opcode >= 100) {
                        hasConfig = 1;
                    } else {
                        ++GameCanvas.scriptCallCount;
                    }
                    pos += argc << 1;
                }
                if (hasConfig != 0) {
                    ++GameCanvas.scriptCallCount;
                }
                // Nine extra units plus the sound-block length are added. total is therefore at
                // least 9, so the division cannot be by zero. For example, loadProgress 0,
                // scriptCallCount 4 and a 9-byte block give 25600 / 22 = 1163.
                int total = GameCanvas.scriptCallCount + 9;
                if (GameCanvas.headerBlockB != null) {
                    total += GameCanvas.headerBlockB.length;
                }
                GameCanvas.progressStep = (25600 - GameCanvas.loadProgress) / total;
                return;
            }
            ++GameCanvas.loadCursor;
            // Holds up to eight arguments, so a record's count must not exceed 8.
            short[] args = new short[8];
            while (GameCanvas.scriptOffset < GameCanvas.actorScript.length) {
                int argc = GameCanvas.actorScript[GameCanvas.scriptOffset++];
                for (int i = 0; i < argc; ++i) {
                    args[i] = (short) ((GameCanvas.actorScript[GameCanvas.scriptOffset++] & 0xFF) + (GameCanvas.actorScript[GameCanvas.scriptOffset++] << 8));
                }
                // Opcodes 200 and up write arguments 2 to 6 into the five-value timer record
                // (opcode - 200). For example, opcode 202 fills regions[10..14]. Execution
                // then moves to the next record without returning.
                if (args[0] >= 200) {
                    int base = (args[0] - 200) * 5;
                    Actor.regions[base + 0] = args[2];
                    Actor.regions[base + 1] = args[3];
                    Actor.regions[base + 2] = args[4];
                    Actor.regions[base + 3] = args[5];
                    Actor.regions[base + 4] = args[6];
                    continue;
                }
                // Opcodes 100 to 199 write arguments 2, 3 and 1, in that order, into the
                // three-value offset record (opcode - 100).
                if (args[0] >= 100) {
                    int base = (args[0] - 100) * 3;
                    Actor.locations[base + 0] = args[2];
                    Actor.locations[base + 1] = args[3];
                    Actor.locations[base + 2] = args[1];
                    continue;
                }
                // Below 100, the opcode is the actor id. The actor is placed at arguments 2 and 3
                // and receives the whole argument array.
                short actorId = args[0];
                GameCanvas.actors[actorId] = new Actor(actorId, 3);
                GameCanvas.actors[actorId].initialize(0, args[2], args[3], args);
                // Ids below 5 make sure the block table is loaded, which happens once because
                // readBlockTable caches it, and then set commandState to 0. A pet whose slot a
                // save keeps joins the turn rotation, as the story's loadActor makes a new one.
                if (actorId < 5) {
                    GameCanvas.readBlockTable();
                    GameCanvas.actors[actorId].commandState = 0;
                    if (GameCanvas.slotFlags[actorId][0] != 0) {
                        GameCanvas.activateSlot(actorId);
                    }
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
        GameCanvas.paused = false;
        eventIndex = -1;
        requiredCommand = -1;
        GameCanvas.selectedEntry = -1;
        Actor.locationClaimed = true;
        GameCanvas.hasTalked = false;
        GameCanvas.cameraFollow = true;
        menuState = 0;
        waitFrames = 0;
        GameCanvas.offsetX = 0;
        GameCanvas.offsetY = 0;
        pendingScene = -1;
        GameCanvas.focusActor = null;
        GameCanvas.modeSwitchRequested = false;
        GameCanvas.rememberedOption = -1;
        GameCanvas.followUpPending = false;
        GameCanvas.dialogBlocking = false;
        GameCanvas.checkpointPending = false;
        GameCanvas.checkpointParam = -1;
        GameCanvas.lastItemX = -1;
        GameCanvas.hasMoved = false;
        menuOpen = false;
        pendingCommand = -1;
        GameCanvas.mainMenuOpen = false;
        // ORs in bit 0x10 and keeps any redraw bits already pending.
        redrawFlags |= 0x10;
    }

    /**
     * Keeps and loads the per-stage sheets 0 to 4 for load slot 0, 1 or 2. In modes 2 and up, slot
     * 0 only drops sheets 0 to 4 and nothing is loaded.
     */
    private static void loadSlotSprites(int slot) {
        int stage = GameCanvas.getLevel();
        if (gameMode >= 2) {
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
        int sheet = -1;
        // From stage 6 on, the slot picks the slot-th flagged sheet. For example, with flags at 1
        // and 3, slot 1 gives sheet = 3, and slot 2 finds none, so sheet stays -1 and nothing loads.
        if (stage >= 6) {
            int count = -1;
            for (int idx = 0; idx < 5; ++idx) {
                if (GameCanvas.slotFlags[idx][0] != 0) {
                    ++count;
                }
                if (count != slot) continue;
                sheet = idx;
                break;
            }
        } else {
            sheet = GameCanvas.itemTable[stage][slot];
        }
        // Entries come from entry 0 of "/1". Only sheets 0 to 2 are prepared, using their own
        // index.
        if (sheet >= 0 && GameCanvas.spriteSheets[sheet] == null) {
            GameCanvas.loadSpriteById(1, 0, sheet);
            if (sheet < 3) {
                GameCanvas.spriteSheets[sheet].buildImages(sheet, 0, -1, -1);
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
                GameCanvas.backdropSheet = GameCanvas.loadPackEntry("/7", 0);
                GameCanvas.backdropSheet.buildImages(0, 0, -1, -1);
                GameCanvas.backdropSheet.clearPixelData();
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
        GameCanvas.backdropSheet = null;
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
        int pos = 0;
        // The length of A is at offset 0. If A is empty, block B's length is read from offset 1.
        ++pos;
        int size;
        if ((size = data[0] & 0xFF) > 0) {
            GameCanvas.headerBlockA = new byte[size];
            System.arraycopy(data, 1, GameCanvas.headerBlockA, 0, size);
            pos = 1 + size;
        }
        if ((size = data[pos++] & 0xFF) > 0) {
            GameCanvas.headerBlockB = new byte[size];
            System.arraycopy(data, pos, GameCanvas.headerBlockB, 0, size);
            pos += size;
        }
        GameCanvas.headerVersion = data[pos++];
        GameCanvas.headerBytes = new byte[25];
        System.arraycopy(data, pos, GameCanvas.headerBytes, 0, 25);
        barColor = 4223216;
        GameCanvas.eventCursor = 0;
    }

    /**
     * Entry 0 of "/12" holds a count byte, then that many two-byte values for eventOffsets. Every
     * byte after them is copied into eventData.
     */
    private static void readTileTable() {
        GameCanvas.openPack("/12");
        byte[] data = GameCanvas.readPackEntry(0);
        GameCanvas.closePack();
        int pos = 0;
        byte size;
        GameCanvas.eventOffsets = new short[size = data[pos++]];
        for (int i = 0; i < size; ++i) {
            GameCanvas.eventOffsets[i] = GameCanvas.readShort(data, pos);
            pos += 2;
        }
        GameCanvas.eventData = new byte[data.length - pos];
        for (int i = pos; i < data.length; ++i) {
            GameCanvas.eventData[i - pos] = data[i];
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
                Actor.stateScripts = new short[size][];
                for (int i = 0; i < size; ++i) {
                    Actor.stateScripts[i] = new short[4];
                    Actor.stateScripts[i][0] = GameCanvas.readShort(data, pos);
                    pos += 2;
                    Actor.stateScripts[i][1] = GameCanvas.readShort(data, pos);
                    pos += 2;
                    Actor.stateScripts[i][2] = GameCanvas.readShort(data, pos);
                    pos += 2;
                    Actor.stateScripts[i][3] = GameCanvas.readShort(data, pos);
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
    private static void loadSpriteAt(String resource, int entry, int sheet) {
        if (spriteSheets[sheet] == null) {
            GameCanvas.openPack(resource);
            byte[] data = GameCanvas.readPackEntry(entry);
            spriteSheets[sheet] = new FrameData();
            spriteSheets[sheet].load(data, 0);
        }
    }

    private static void loadSpriteById(int pack, int entry, int sheet) {
        GameCanvas.loadSpriteAt("/" + pack, entry, sheet);
    }

    private static void loadSpriteSlot(int slot) {
        GameCanvas.loadSpriteAt("/0", slot, slot);
    }

    /**
     * The entry starts with the column and row counts, then one byte per cell. The counts are also
     * stored in mapWidth and mapHeight.
     */
    private static byte[] readTileGrid(int entry) {
        GameCanvas.seekEntry(entry);
        mapWidth = GameCanvas.readUnsignedByte();
        mapHeight = GameCanvas.readUnsignedByte();
        byte[] grid = new byte[mapWidth * mapHeight];
        for (int i = 0; i < grid.length; ++i) {
            grid[i] = (byte) GameCanvas.readUnsignedByte();
        }
        return grid;
    }

    /**
     * Reads from whichever pack is open. Step 5 opens it first.
     */
    private static FrameData loadSpriteData(int entry) {
        byte[] data = GameCanvas.readPackEntry(entry);
        FrameData sprite = new FrameData();
        sprite.load(data, 0);
        return sprite;
    }

    /**
     * Returns 1 if key 5 or 15 is active, -1 if key 14 is active, and otherwise 0 after moving
     * menuIndex with wraparound in 0 to max-1. Key 1 moves up and is checked before key 2. For
     * example, with max 3, moving up from 0 gives 2, and moving down from 2 gives 0.
     */
    private static int navigateOptions(int max) {
        if (keys[5] >= 0 && keys[15] >= 0) {
            if (keys[14] < 0) {
                return -1;
            }
            --max;
            if (keys[1] < 0) {
                if (--menuIndex < 0) {
                    menuIndex = max;
                }
            } else if (keys[2] < 0 && ++menuIndex > max) {
                menuIndex = 0;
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
     * using Graphics anchors BOTTOM|RIGHT (40) and BOTTOM|LEFT (36). The menu font's currentPalette
     * is restored afterwards.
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
        int leftText = leftId;
        int rightText = rightId;
        if (drawBar) {
            GameCanvas.backBufferGraphics.setColor(barColor);
            GameCanvas.backBufferGraphics.fillRect(0, 112, 128, 16);
            GameCanvas.backBufferGraphics.setColor(0);
            GameCanvas.backBufferGraphics.drawLine(0, 112, 128, 112);
        }
        GameCanvas.menuSprite.currentPalette = 1;
        if (leftText != -1) {
            GameCanvas.menuSprite.drawBytes(GameCanvas.backBufferGraphics, GameCanvas.getResource(leftText), 3, 127, 36);
        }
        if (rightText != -1) {
            GameCanvas.menuSprite.drawBytes(GameCanvas.backBufferGraphics, GameCanvas.getResource(rightText), 125, 127, 40);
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
        if ((redrawFlags & 2) != 0) {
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
            redrawFlags &= -3;
        }
        // The cached panel is copied every frame, and the highlighted row is drawn over it.
        GameCanvas.backBufferGraphics.drawImage(backBuffer, 0, 0, 20);
        GameCanvas.menuSprite.currentPalette = 1;
        if (page == 0) {
            GameCanvas.drawHighlight(8, 43 + GameCanvas.menuIndex * GameCanvas.lineHeight, 113, 10);
            // When optional rows are hidden, the label index skips them. For example, with neither
            // slot present and the cursor on 1, the label comes from menuRowsA[3].
            if (!Input.hasText() && GameCanvas.menuIndex >= 1) {
                GameCanvas.menuSprite.drawBytes(GameCanvas.backBufferGraphics, GameCanvas.getResource(GameCanvas.menuRowsA[GameCanvas.menuIndex + (!Input.hasAltText() ? 2 : 1)]), 23, 44 + GameCanvas.menuIndex * GameCanvas.lineHeight, 20);
            } else if (!Input.hasAltText() && GameCanvas.menuIndex >= 2) {
                GameCanvas.menuSprite.drawBytes(GameCanvas.backBufferGraphics, GameCanvas.getResource(GameCanvas.menuRowsA[GameCanvas.menuIndex + 1]), 23, 44 + GameCanvas.menuIndex * GameCanvas.lineHeight, 20);
            } else {
                GameCanvas.menuSprite.drawBytes(GameCanvas.backBufferGraphics, GameCanvas.getResource(GameCanvas.menuRowsA[GameCanvas.menuIndex]), 23, 44 + GameCanvas.menuIndex * GameCanvas.lineHeight, 20);
            }
        } else if (page == 1) {
            GameCanvas.drawHighlight(7, 69 + GameCanvas.menuIndex * GameCanvas.lineHeight, 114, 10);
            GameCanvas.menuSprite.drawBytes(GameCanvas.backBufferGraphics, GameCanvas.getResource(GameCanvas.menuRowsB[GameCanvas.menuIndex]), 23, 70 + GameCanvas.menuIndex * GameCanvas.lineHeight, 20);
            byte[] text = null;
            switch (GameCanvas.menuIndex) {
                case 0: {
                    // The volume row shows text 21 when the volume is above 0 and 22 when it is 0.
                    // It is right-aligned at x 105 with anchor TOP|RIGHT (24).
                    text = GameCanvas.wrapInTag(GameCanvas.volumeLevel > 0 ? 21 : 22, GameCanvas.volumeLevel > 0, GameCanvas.volumeLevel < 1);
                    break;
                }
            }
            if (text != null) {
                GameCanvas.menuSprite.drawBytes(GameCanvas.backBufferGraphics, text, 105, 70 + GameCanvas.menuIndex * GameCanvas.lineHeight, 24);
            }
        } else {
            // Page 2 draws two rows lower. Cursor 0 shows text 22 and cursor 1 shows text 21,
            // centred at x 64 with TOP|HCENTER (17).
            GameCanvas.drawHighlight(7, 69 + (GameCanvas.menuIndex + 2) * GameCanvas.lineHeight, 114, 10);
            GameCanvas.menuSprite.drawBytes(GameCanvas.backBufferGraphics, GameCanvas.getResource(21 + (1 - GameCanvas.menuIndex)), 64, 70 + (GameCanvas.menuIndex + 2) * GameCanvas.lineHeight, 17);
        }
        // Frame 9 of sheet 8 marks a slot box on page 0 only. It needs the slot present, its flag
        // set, and bit 0x200 of now, the frame's time: it blinks every 512 ms.
        if (Input.hasText() && GameCanvas.textPending && page == 0 && (now & 0x200L) != 0L) {
            GameCanvas.spriteSheets[8].paintModule(GameCanvas.backBufferGraphics, 9, GameCanvas.soundMarkX, GameCanvas.soundMarkY, 0, 0, 0);
        }
        if (Input.hasAltText() && GameCanvas.altTextPending && page == 0 && (now & 0x200L) != 0L) {
            GameCanvas.spriteSheets[8].paintModule(GameCanvas.backBufferGraphics, 9, GameCanvas.musicMarkX, GameCanvas.musicMarkY, 0, 0, 0);
        }
    }

	/*
	 * Draws the options, key and help menus and the pause menu with its confirmation dialog onto the
	 * back buffer. It also runs the frame-by-frame interaction sequences that start from a unit's
	 * attack. All state is static and shared across the class. beginAttack prepares the unit, the
	 * camera and the cursor effect. updateSceneStep then advances one step of encounterStep per call,
	 * and endBattle finishes by restoring the unit and setting encounterStep to -1. For the pause menu,
	 * toggleMenu saves the current state in menuReturnState before entering menu state 41 or 46. updateMenu
	 * then reads input, moves between the list states 41/46 and the confirm states 42/47, and redraws.
	 */


    static int tickCount;
    static Actor playerActor;
    static int frameIndex = 0;
    static int repeatCount;
    static int textColor;
    static FrameData fontSheet;
    static int delayTicks;
    static int fadeLevel;
    /**
     * The state the pause menu was opened from (toggleMenu), where closing it returns.
     */
    static int menuReturnState;
    static int scriptIndex;
    static FrameData iconSheet;
    static int lastOption;
    static int soundMarkX;
    static int soundMarkY;
    static int musicMarkX;
    static int musicMarkY;
    static AnimatedSprite cursorEffect;
    static int savedUnitAnim;
    static int unitStartX;
    static int finishX;
    /**
     * Used as a 0/1 result flag by the sequences: beginAttack clears it, the success steps set it
     * to 1, and the closing steps choose the script and stat change from it.
     */
    static int encounterResult;
    static int steerAngle;
    static int steerDelta;
    static int effectSpotX;
    static int effectSpotY;
    static boolean pressedInTime;
    static long pressStartTime;
    static boolean busy;
    static byte[] message;
    static int barX;
    static int barY;
    static int markerRange;
    static int barEndLength;
    static int barTargetLength;
    static boolean barVisible;
    static int markerX;
    static int markerY;
    static int markerSize;
    static int markerVel;

    /**
     * Draws the options panel with rows from menuRowsA. Rows 1 and 2 appear only when Input
     * holds the text of those menu entries, and the frame shrinks to fit.
     */
    private static void drawOptionsMenu()
    {
        drawOptionLabels(false, true);
        // Each optional row adds 10 pixels: 58 with neither row, 68 with one and 78 with both.
        if(Input.hasText() && Input.hasAltText())
            drawColoredBox(7, 38, 114, 78);
        else if(!Input.hasText() && !Input.hasAltText())
            drawColoredBox(7, 38, 114, 58);
        else
            drawColoredBox(7, 38, 114, 68);
        int y = 44;
        for(int row = 0; row < menuRowsA.length; row++)
        {
            // Rows 1 and 2 are only shown when Input holds their text
            if(row == 1 && !Input.hasText() || row == 2 && !Input.hasAltText())
                continue;
            // The optional rows are drawn in text style 0 and the fixed rows in style 2.
            if(row == 1 || row == 2)
                menuSprite.currentPalette = 0;
            else
                menuSprite.currentPalette = 2;
            // Rows start at y 44 and advance by lineHeight. The anchor values 17, 20 and 24 used
            // in this class equal Graphics HCENTER|TOP, LEFT|TOP and RIGHT|TOP.
            menuSprite.drawBytes(backBufferGraphics, getResource(menuRowsA[row]), 23, y, 20);
            if(textPending && row == 1)
            {
                // Records a point 4 pixels past the end of the label (text x 23 plus width plus 4)
                // and the row's y, so a mark can be drawn after that row's text.
                soundMarkX = 27 + menuSprite.measureText(getResource(4));
                soundMarkY = y;
            }
            if(altTextPending && row == 2)
            {
                musicMarkX = 27 + menuSprite.measureText(getResource(70));
                musicMarkY = y;
            }
            // The y advances only for rows actually drawn, because skipped rows leave the loop
            // through continue before this line.
            y += lineHeight;
        }

    }

    /**
     * Draws the key settings panel: one row per menuRowsB entry starting at y 70. Only row 0 gets
     * a value label, which reflects volumeLevel.
     */
    private static void drawKeyMenu()
    {
        drawOptionLabels(true, true);

        drawColoredBox(7, 64, 114, 30);
        int top = 70;

        for(int row = 0; row < menuRowsB.length; row++)
        {
            menuSprite.currentPalette = 2;
            menuSprite.drawBytes(backBufferGraphics, getResource(menuRowsB[row]), 23, top + row * lineHeight, 20);

            byte label[] = null;
            switch(row)
            {
            case 0:
                // Resource 21 is used when volumeLevel is positive and 22 otherwise. The two flags
                // passed are always opposite.
                label = wrapInTag(volumeLevel <= 0 ? 22 : 21, volumeLevel > 0, volumeLevel < 1);
                break;

            default:
                break;
            }

            // The value is right-aligned at x 105 on the same baseline as its row label.
            if(label != null)
                menuSprite.drawBytes(backBufferGraphics, label, 105, top + row * lineHeight, 24);
        }

    }

    /**
     * Draws the help panel with a centred title from resource 20. Two centred lines follow,
     * leaving one blank row after the title.
     */
    private static void drawHelpMenu()
    {
        drawOptionLabels(true, true);

        drawColoredBox(7, 64, 114, 50);
        menuSprite.currentPalette = 2;
        menuSprite.drawBytes(backBufferGraphics, getResource(20), 64, 70, 17);
        for(int j = 0; j < 2; j++)
        {
            // Walks the resources in reverse: j 0 gives resource 22 at y 70 + 2*lineHeight, and j
            // 1 gives 21 at y 70 + 3*lineHeight.
            int resource = 21 + (2 - 1 - j);
            int y = 70 + (j + 2) * lineHeight;
            menuSprite.drawBytes(backBufferGraphics, getResource(resource), 64, y, 17);
        }

    }

    /**
     * Fills the given rectangle in a fixed blue to mark the selected row. It then adds an icon
     * from sheet 8, offset by 7,5, except in mode 2.
     */
    private static void drawHighlight(int x, int y, int w, int h)
    {
        backBufferGraphics.setColor(0x689ef8);
        backBufferGraphics.fillRect(x, y, w, h);

        if(gameMode != 2)
            spriteSheets[8].paintModule(backBufferGraphics, 0, x + 7, y + 5, 0, 0, 0);
    }

    /**
     * Places party actors 0 to 4 side by side at a start point chosen by mode and lastOption. The
     * first one placed also decides the camera and the position of actors[5].
     */
    private static void updateUnitPositions()
    {
        // Nothing is placed for modes above 1 or while lastOption is -1.
        if(gameMode>1||lastOption==-1)
        {
            return;
        }
        
        boolean centred = false;
        int xs[] = new int[5];

        int ys[] = new int[5];
        // Horizontal offset for each placed actor. It starts one spacing to the left and grows by
        // 11 for each actor actually placed, so empty slots leave no gaps.
        int shiftX = -11;

        for(int slot = 0; slot < 5; slot++)
        {
            if(actors[slot]==null)
            {
                continue;
            }

            // Actor 0 is left where it is while storyStep is still 0.
            if(slot == 0 && storyStep == 0)
            {
                continue;
            }

            if(gameMode == 0)
            {
                // In mode 0, any lastOption of 1 or more uses the point 215,218. Otherwise actor 0
                // goes to 140,140 and the others to 150,208. Mode 1 always uses 160,170.
                if(lastOption >= 1)
                {
                    xs[slot] = 215;
                    ys[slot] = 218;
                }
                else
                {
                    xs[slot] = slot != 0 ? 150 : 140;
                    ys[slot] = slot != 0 ? 208 : 140;
                }
            }
            else
            {
                xs[slot] = 160;
                ys[slot] = 170;
            }

            // Positions are fixed point with 8 fractional bits
            actors[slot].posX = xs[slot] + shiftX << 8;
            actors[slot].posY = ys[slot] << 8;
            // The sum is taken before the shift, so a first placed actor 1 in mode 0 with
            // lastOption 0 gets (150 - 11) << 8 = 35584. The next actor gets offset 0, and the one
            // after +11.
            shiftX += 11;

            // Only the first actor that passes the skips centres the camera. centred keeps later
            // actors from moving it again.
            if(!centred)
            {
                focusOnActor(slot);
                // actors[5] is put 64,45 pixels past camX/camY as set by focusOnActor. With
                // lastOption 1 in mode 0 it moves another 22 pixels on each axis.
                actors[5].posX = camX + 64 * 256;
                actors[5].posY = camY + 45 * 256;

                if(lastOption == 1 && gameMode == 0)
                {
                    actors[5].posX += 22 * 256;
                    actors[5].posY += 22 * 256;
                }

                centred = true;
            }
        }

    }

    /**
     * Starts an interaction: it centres on the target, moves the current unit next to it, saves
     * the unit's animation for endBattle, readies a hidden cursor effect and clears the result
     * flag. It does not set encounterStep.
     */
    private static void beginAttack()
    {
        focusOnActor(encounterObject.slot);

        // Saves selectedPet in recordValue before the sequence starts.
        recordValue = selectedPet;

        int bounds[] = encounterObject.parts[1].getPartOffset(0);
        // Adds the target's first part offset to its fixed-point x, divides by 11 and drops the
        // fractional bits. For example, 110 pixels (28160) / 11 = 2560, then >> 8 = 10.
        int tileX = (encounterObject.posX + (bounds[0] << 8)) / 11 >> 8;
        // With attackKind 1 the y is raised by 5 pixels first, the same lift that step 10 applies
        // to the unit itself.
        int tileY = ((attackKind == 1 ? -5 * 256 : 0) + encounterObject.posY + (bounds[1] << 8)) / 11 >> 8;
        currentUnit.moveToTile(tileX, tileY, false);
        // endBattle restores this animation id on part 0 when the sequence ends.
        savedUnitAnim = currentUnit.parts[0].animIndex;
        currentUnit.setState(74);

        // Created once with sheet 14 and then reused. Steps 6, 10 and 11 dereference it, so it
        // must exist before those steps run, and endBattle sets it back to null.
        if(cursorEffect == null)
        {
            cursorEffect = new AnimatedSprite();
            cursorEffect.sheet = spriteSheets[14];
        }

        cursorEffect.flags &= ~0x100;
        cursorEffect.setModule(-1);
        encounterResult = 0;
        // endBattle sets this scale back to 2.
        actors[5].scale = 16;

        setCurrentAction(-1);
    }

    // Advances the current interaction sequence by one frame; encounterStep holds the step
    final static void updateSceneStep()
    {
        // Steps 0 to 4 are a steering run, 5 to 9 a timed press, and 10 to 14 a moving marker that
        // must be stopped inside a band. Each group ends with an outro step that calls endBattle
        // and runs a script.
        switch(encounterStep)
        {
            // The first call starts the intro animation (121 in state 58, 125 otherwise) and
            // returns. Later calls see that animation id and skip the setup.
            case 0:
                barX = 36;
                barY = 42;
                // With barX 36 and barY 42, the steering value starts at markerX 61 and markerY at
                // 37.
                markerX = barX + 25;
                markerY = barY - 5;
                currentUnit.modeFlag = true;

                if(currentUnit.parts[0].animIndex != 121 && currentUnit.parts[0].animIndex != 125)
                {
                    currentUnit.parts[0].depth = 6;
                    attackKind = 2;
                    barVisible = true;

                    if(gameState != 58)
                    {
                        focusOnActor(encounterObject.slot);
                    }

                    int offset[] = encounterObject.parts[1].getPartOffset(0);
                    currentUnit.posX = encounterObject.posX + (offset[0] << 8);
                    currentUnit.posY = encounterObject.posY + (offset[1] << 8);
                    currentUnit.parts[0].flags |= 0x100;

                    if(gameState == 58)
                    {
                        currentUnit.setPartAnim(0, 121);
                    }
                    else
                    {
                        currentUnit.setPartAnim(0, 125);
                    }

                    return;
                }

                // When the intro ends, the unit is placed at the target's second offset and given
                // animation 7. The finish x finishX is taken from the third offset.
                if(currentUnit.isPartDone(0))
                {
                    if(gameState != 58)
                    {
                        effectSpotX = encounterObject.parts[0].originX + 0;
                        effectSpotY = encounterObject.parts[0].originY - 40 * 256;
                    }
                    else
                    {
                        effectSpotX = encounterObject.parts[0].originX - 40 * 256;
                        effectSpotY = encounterObject.parts[0].originY - 50 * 256;
                    }

                    int offset[] = encounterObject.parts[1].getPartOffset(1);
                    currentUnit.posX = encounterObject.posX + (offset[0] << 8);
                    currentUnit.posY = encounterObject.posY + (offset[1] << 8);
                    currentUnit.parts[0].flags &= ~0x100;
                    currentUnit.setPartAnim(0, 7);
                    int endOffset[] = encounterObject.parts[1].getPartOffset(2);
                    finishX = encounterObject.posX + (endOffset[0] << 8);
                    encounterStep = 1;
                    steerAngle = 90;
                    steerDelta = -1;
                }

                break;

            // Keys 4 and 3 push steerDelta up or down. With neither pressed it drifts randomly.
            // Zero is always skipped, so −1 pushed up becomes 1 and 1 pushed down becomes −1.
            case 1:
                currentUnit.modeFlag = true;

                if(keys[4] > 0)
                {
                    steerDelta++;

                    if(steerDelta == 0)
                    {
                        steerDelta = 1;
                    }
                }
                else if(keys[3] > 0)
                {
                    steerDelta--;

                    if(steerDelta == 0)
                    {
                        steerDelta = -1;
                    }
                }
                else
                {
                    // When a drift reaches zero it is pushed one further in the direction of the
                    // drift, so steerDelta is never 0 after this block.
                    int drift = randomInRange(-1, 2);
                    steerDelta += drift;

                    if(drift < 0 && steerDelta == 0)
                    {
                        steerDelta = -1;
                    }

                    if(drift > 0 && steerDelta == 0)
                    {
                        steerDelta = 1;
                    }
                }

                // The clamp keeps each per-frame change of markerX between −3 and 3.
                if(steerDelta < -3)
                {
                    steerDelta = -3;
                }

                if(steerDelta > 3)
                {
                    steerDelta = 3;
                }

                int oldAngle = steerAngle;
                // markerX must stay within barX to barX + markerRange. Touching either bound clamps it
                // and fails the run through step 2. From 61 at −3 per frame, the lower bound 36 is
                // reached on the ninth frame.
                markerX += steerDelta * 1;
                if(markerX < barX)
                {
                    markerX = barX;
                    encounterStep = 2;
                    return;
                }

                if(markerX > barX + markerRange)
                {
                    markerX = barX + markerRange;
                    encounterStep = 2;
                    return;
                }

                if(oldAngle >= 45 && steerAngle < 45 || oldAngle <= 135 && steerAngle > 135)
                {
                    currentUnit.setPartAnim(0, 123);
                }
                else if(oldAngle < 45 && steerAngle >= 45 || oldAngle > 135 && steerAngle <= 135)
                {
                    currentUnit.setPartAnim(0, 7);
                }

                // Animation 7 moves the unit 384 units (1.5 pixels) per frame, and 123 moves it 64
                // units (0.25 pixels).
                if(currentUnit.parts[0].animIndex == 7)
                {
                    currentUnit.posX += 256 + 128;
                }

                if(currentUnit.parts[0].animIndex == 123)
                {
                    currentUnit.posX += 64;
                }

                // Passing finishX snaps the unit to the exit offset and moves to step 3, the
                // success outro.
                if(currentUnit.posX > finishX)
                {
                    int exitOffset[] = encounterObject.parts[1].getPartOffset(2);
                    currentUnit.posX = encounterObject.posX + (exitOffset[0] << 8);
                    currentUnit.posY = encounterObject.posY + (exitOffset[1] << 8);
                    encounterStep = 3;
                }

                break;

            // Failure outro: it plays 124 or 127 with part 0 hidden, then goes to step 4 once the
            // animation ends.
            case 2:

                if(currentUnit.parts[0].animIndex != 124 && currentUnit.parts[0].animIndex != 127)
                {
                    currentUnit.parts[0].flags |= 0x100;
                    if(gameState == 58)
                    {
                        currentUnit.setPartAnim(0, 124);
                    }
                    else
                    {
                        currentUnit.setPartAnim(0, 127);
                    }

                    return;
                }

                if(currentUnit.isPartDone(0))
                {
                    currentUnit.posY = encounterObject.posY + 12;
                    currentUnit.setPartAnim(0, 3);
                    encounterStep = 4;
                }

                break;

            // Success outro: the flag is set before the animation, so step 4 sees encounterResult 1. The
            // unit lands 5 pixels right of the target's default offset.
            case 3:

                encounterResult = 1;

                if(currentUnit.parts[0].animIndex != 122 && currentUnit.parts[0].animIndex != 126)
                {
                    currentUnit.parts[0].flags |= 0x100;

                    if(gameState == 58)
                    {
                        currentUnit.setPartAnim(0, 122);
                    }
                    else
                    {
                        currentUnit.setPartAnim(0, 126);
                    }

                    return;
                }

                if(currentUnit.isPartDone(0))
                {
                    int landOffset[] = encounterObject.parts[1].getLastPartOffset();
                    currentUnit.posX = encounterObject.posX + (landOffset[0] << 8) + 5 * 256;
                    currentUnit.posY = encounterObject.posY + (landOffset[1] << 8);
                    currentUnit.setPartAnim(0, 3);
                    encounterStep = 4;
                }

                break;

            // endBattle runs before the stat change and script. Its encounterStep of -1 stops the
            // switch on the next call.
            case 4:
                barVisible = false;
                currentUnit.modeFlag = false;
                endBattle();
                if(encounterResult == 1)
                {
                    adjustStats(2, selectedPet, -1, 0, 2, 1);
                    runEvent(31, 0);
                }
                else
                {
                    runEvent(32, 0);
                }

                break;

            // Setup for the timed press: the unit's start x is saved in unitStartX, and the
            // 1000 ms window is timed from pressStartTime.
            case 5:

                attackKind = 0;
                if(gameState != 58)
                {
                    focusOnActor(encounterObject.slot);
                }

                currentUnit.modeFlag = true;
                currentUnit.parts[0].depth = 6;

                int startOffset[] = encounterObject.parts[1].getPartOffset(0);
                currentUnit.posX = encounterObject.posX + (startOffset[0] << 8);
                currentUnit.posY = encounterObject.posY + (startOffset[1] << 8);
                unitStartX = currentUnit.posX;
                encounterObject.parts[1].getPartOffset(1);
                currentUnit.setPartAnim(0, 20);
                pressedInTime = false;
                pressStartTime = System.currentTimeMillis();
                encounterStep = 6;
                message = getResource(261);
                barVisible = true;

                break;

            // During the first 1000 ms, a key 5 value of exactly 1 marks a hit and hides the
            // cursor effect. Later presses are ignored, because the window has closed.
            case 6:
                currentUnit.modeFlag = true;

                if(System.currentTimeMillis() - pressStartTime < 1000L)
                {
                    currentUnit.setPartAnim(0, 11);
                    if(keys[5] == 1)
                    {
                        pressedInTime = true;

                        cursorEffect.setModule(-1);
                    }
                    break;
                }

                message = null;

                // The cursor effect is shown only if the unit has not moved from its start x. Its
                // position depends on whether state is 58.
                if(currentUnit.posX == unitStartX)
                {

                    if(gameState != 58)
                    {
                        cursorEffect.originX = encounterObject.parts[0].originX - 10 * 256;
                        cursorEffect.originY = encounterObject.parts[0].originY - 70 * 256;
                    }
                    else
                    {
                        cursorEffect.originX = encounterObject.parts[0].originX - 50 * 256;
                        cursorEffect.originY = encounterObject.parts[0].originY - 50 * 256;
                    }

                    cursorEffect.setModule(0);
                }

                // A hit goes to step 8 (success, animation 130), otherwise to step 7 (animation
                // 131). Both then wait in step 9.
                if(pressedInTime)
                {
                    encounterStep = 8;
                }
                else
                {
                    cursorEffect.setModule(-1);
                    encounterStep = 7;
                }

                break;

            case 7:
                currentUnit.setPartAnim(0, 131);
                encounterStep = 9;
                break;

            case 8:
                encounterResult = 1;
                currentUnit.setPartAnim(0, 130);
                encounterStep = 9;
                break;

            // Once the result animation ends, the unit steps 30 pixels right. Then endBattle runs,
            // and script 28 or 29 is chosen from encounterResult.
            case 9:
                barVisible = false;

                if(currentUnit.isPartDone(0))
                {
                    int restOffset[] = encounterObject.parts[1].getLastPartOffset();
                    currentUnit.posX += 30 * 256;
                    currentUnit.posY = encounterObject.posY + (restOffset[1] << 8);
                    currentUnit.setPartAnim(0, 3);
                    currentUnit.modeFlag = false;
                    endBattle();
                    if(encounterResult == 1)
                    {
                        adjustStats(0, selectedPet, 5, 1, -1, 0);
                        runEvent(28, 0);
                    }
                    else
                    {
                        runEvent(29, 0);
                    }

                    break;
                }
                break;

            // Setup for the marker: it starts at markerY 49 (barY 39 + 10) with speed +2 or −2
            // chosen by randomInRange. The unit is lifted 5 pixels, matching attackKind 1.
            case 10:

                barX = 112;
                barY = 39;
                markerVel = randomInRange(-1, 2) <= 0 ? 2 : -2;
                markerX = barX;
                markerY = barY + 10;
                currentUnit.modeFlag = true;
                encounterObject.setPartAnim(1, 3);
                attackKind = 1;
                if(gameState != 58)
                {
                    focusOnActor(encounterObject.slot);
                }

                currentUnit.parts[0].depth = 6;

                int aimOffset[] = encounterObject.parts[1].getPartOffset(0);
                currentUnit.posX = encounterObject.posX + (aimOffset[0] << 8);
                currentUnit.posY = -5 * 256 + encounterObject.posY + (aimOffset[1] << 8);
                unitStartX = currentUnit.posX;
                currentUnit.setPartAnim(0, 11);
                cursorEffect.setModule(-1);
                pressedInTime = false;
                encounterStep = 11;
                barVisible = true;

                break;

            case 11:
                currentUnit.modeFlag = true;

                if(keys[5] == 1)
                {
                    // Pressing key 5 checks whether markerY + markerSize lies inside barY +
                    // barEndLength up to that plus barTargetLength. For example, with barY 39, barEndLength 20 and
                    // barTargetLength 15 the band is 59 to 74, and a hit goes to step 13.
                    if(markerY + markerSize >= barY + barEndLength && markerY + markerSize <= barY + barEndLength + barTargetLength)
                    {
                        encounterStep = 13;
                    }
                    else
                    {
                        encounterStep = 12;
                    }
                }
                else
                {
                    // Without a press the marker keeps moving. At either end the speed turns
                    // around and becomes 4 pixels per frame, faster than the starting 2.
                    markerY += markerVel;

                    if(markerY + markerSize >= barY + markerRange)
                    {
                        markerVel = -4;
                    }
                    else if(markerY <= barY + markerSize)
                    {
                        markerVel = 4;
                    }
                }

                // While the cursor effect shows no frame, effectSpotX and effectSpotY are reset to
                // points near the target, and steerAngle and steerDelta to 0 and 8.
                if(cursorEffect.animIndex == -1)
                {
                    if(gameState != 58)
                    {
                        effectSpotX = encounterObject.parts[0].originX + 0;
                    }
                    else
                    {
                        effectSpotX = currentUnit.parts[0].originX - 8 * 256;
                    }

                    effectSpotY = encounterObject.parts[0].originY - 60 * 256;
                    steerAngle = 0;
                    steerDelta = 8;
                }

                break;

            case 12:
                currentUnit.setPartAnim(0, 131);
                encounterStep = 14;
                break;

            case 13:
                encounterResult = 1;
                currentUnit.setPartAnim(0, 130);
                encounterStep = 14;
                break;

            // After the result animation, the target's part 1 pose is set to 8 and the unit is
            // placed 6 pixels right and 5 pixels up from the target's default offset. Script 34 or
            // 35 then runs.
            case 14:
                barVisible = false;

                if(currentUnit.isPartDone(0))
                {
                    encounterObject.setPartAnim(1, 8);

                    int finishOffset[] = encounterObject.parts[1].getLastPartOffset();
                    currentUnit.posX = 6 * 256 + encounterObject.posX + (finishOffset[0] << 8);
                    currentUnit.posY = -5 * 256 + encounterObject.posY + (finishOffset[1] << 8);
                    currentUnit.setPartAnim(0, 3);
                    currentUnit.modeFlag = false;
                    endBattle();
                    if(encounterResult == 1)
                    {
                        adjustStats(1, selectedPet, -1, 0, 2, 1);
                        runEvent(34, 0);
                    }
                    else
                    {
                        runEvent(35, 0);
                    }

                    break;
                }
                break;
        }
    }

    /**
     * Ends an interaction sequence. Outside state 58 it undoes beginAttack's changes and drops
     * every reference it used. In state 58 it keeps currentUnit and focusActor.
     */
    private static void endBattle()
    {
        if(gameState != 58)
        {

            currentUnit.setState(10);
            // Restores the scale and action that beginAttack changed to 16 and -1.
            actors[5].scale = 2;
            setCurrentAction(0);
            currentUnit.parts[0].flags &= ~0x100;
            // Reapplies the animation saved by beginAttack in savedUnitAnim.
            currentUnit.setPartAnim(0, savedUnitAnim);
            currentUnit = null;
            encounterObject = null;
            encounterStep = -1;
            focusActor = null;
            cursorEffect = null;
            attackKind = -1;

        }
        else
        {

            // In state 58 the saved animation is applied and then replaced at once by animation
            // 20, and currentUnit stays set.
            currentUnit.parts[0].flags &= ~0x100;
            currentUnit.setPartAnim(0, savedUnitAnim);
            encounterObject = null;
            encounterStep = -1;
            cursorEffect = null;
            attackKind = -1;
            currentUnit.setPartAnim(0, 20);
        }
    }

    /**
     * Opens the pause menu (true) or closes it (false). Opening saves the current state in
     * menuReturnState, and closing returns to that saved state.
     */
    private static void toggleMenu(boolean open)
    {
        if(open)
        {
            // While mainMenuOpen is set, the menu cannot be opened.
            if(mainMenuOpen)
            {
                return;
            }

            // From state 64 the menu opens as variant 46 with busy set. From any other state it
            // opens as 41.
            menuReturnState = gameState;
            if(gameState == 64)
            {
                busy = true;
                gameState = 46;
            }
            else
            {
                gameState = 41;
            }
        }
        else if(menuReturnState == 64)
        {
            
            // Closing back to 64 clears busy and draws text 53 as the right soft-key label, with no
            // bar.
            busy = false;
            gameState = 64;

            drawInfoLabels(-1, 53, false);
        }
        else
        {
            
            gameState = menuReturnState;
        }

        // Entering either menu puts the cursor on row 0, pauses and stops sound.
        if(gameState == 41)
        {
            menuIndex = 0;
            paused = true;
            forceStopSound();
        }
        else if(gameState == 46)
        {
            menuIndex = 0;
            paused = true;
            forceStopSound();
        }
        else
        {
            // Returning to play sets the 0x10 bit and all low seven bits of updateMask. It resumes
            // sound in mode 0 except in state 64, and stays paused if the saved state was 40.
            redrawFlags |= 0x10;
            updateMask |= 0x7f;

            if(menuReturnState != 40)
            {
                paused = false;
            }

            if(gameState != 64 && gameMode == 0)
            {
                playSound(headerVersion, 0);
            }
        }

        // Keys are cleared on both paths, so the press that toggled the menu is not read again.
        clearKeys();
    }

    /**
     * Runs one frame of the pause menu: it handles input for the list (41/46) or the confirm
     * dialog (42/47), draws the panel and bottom bar, then applies any state change. Other states
     * return at once.
     */
    private static void updateMenu()
    {
        if(gameState != 41 && gameState != 42 && gameState != 46 && gameState != 47)
        {
            return;
        }

        // The confirm dialog always has 2 rows. The list has one row per keyMapOrder entry.
        int rowCount = gameState != 41 && gameState != 46 ? 2 : keyMapOrder.length;

        int nextState = -2;
        int selection = navigateOptions(rowCount);

        if(gameState == 41 || gameState == 46)
        {
            for(; menuIndex == 1 && gameState != 46; selection = navigateOptions(rowCount));
        }

        // Clears the redraw bit that toggleMenu and row 0 set.
        redrawFlags &= ~0x10;

        // Here a negative keys entry counts as pressed. Key 15 is accepted as an alternative
        // to key 5 for fire.
        int leftPressed = keys[3] >= 0 ? 0 : 1;
        int rightPressed = keys[4] >= 0 ? 0 : 1;
        int firePressed = keys[5] >= 0 && keys[15] >= 0 ? 0 : 1;

        if((gameState == 41 || gameState == 46) && (selection != 0 || leftPressed != 0 || rightPressed != 0 || firePressed != 0))
        {
            clearKeys();

            // A negative selection forces the cursor to row 0, so its case then closes the menu.
            if(selection < 0)
            {
                menuIndex = 0;
            }

            switch(menuIndex)
            {
                case 0:
                    // Row 0 closes the menu, plays pausedSoundId (flag 0 in mode 2, else 1) and
                    // resets pausedSoundId to -1.
                    if(selection != 0)
                    {
                        redrawFlags |= 0x10;
                        toggleMenu(false);
                        playSound(pausedSoundId, gameMode == 2 ? 0 : 1);
                        pausedSoundId = -1;
                        return;
                    }
                    break;

                // Rows 1, 4 and 5 open the confirm dialog (47 in the 46 variant) and store their
                // row in lineCount. This lets the cursor return to that row on cancel.
                case 1:
                    if(selection != 0)
                    {
                        nextState = 42;
                        barVisible = false;
                        lineCount = 1;
                        if(gameState == 46)
                        {
                            nextState = 47;
                        }
                    }

                    break;

                // Left (keys[3]) sets volumeLevel to 0, right (keys[4]) sets it to 2, and fire flips
                // between them. The sound is only changed when volumeLevel actually changed.
                case 2:
                    int oldVolumeLevel = volumeLevel;
                    if(leftPressed != 0)
                    {
                        volumeLevel = 0;
                    }
                    else if(rightPressed != 0)
                    {
                        volumeLevel = 2;
                    }

                    if(firePressed != 0)
                    {
                        volumeLevel = volumeLevel != 0 ? 0 : 2;
                    }

                    updateVolume();

                    if(oldVolumeLevel != volumeLevel)
                    {
                        maybeStopSound(soundVolume, true);
                        if(soundVolume != 0)
                        {
                            playSound(1, 1);
                        }
                        else
                        {
                            stopCurrentSound();
                        }
                    }

                    break;

                case 3:
                    if(selection != 0)
                    {
                        nextState = 59;
                        if(gameState == 46)
                        {
                            nextState = 61;
                        }
                    }

                    break;

                case 4:
                    // In mode 1, row 4 stays locked until storyStep reaches 45, matching the greyed
                    // text drawn below.
                    if(selection != 0 && (gameMode != 1 || storyStep >= 45))
                    {
                        nextState = 42;
                        barVisible = false;
                        lineCount = 4;
                        if(gameState == 46)
                        {
                            nextState = 47;
                        }
                    }

                    break;

                case 5:
                    if(selection != 0)
                    {
                        nextState = 42;
                        lineCount = 5;
                        if(gameState == 46)
                        {
                            nextState = 47;
                        }
                    }

                    break;
            }
        }
        else if((gameState == 42 || gameState == 47) && selection != 0)
        {
            // A negative selection cancels back to the list: 42 goes to 41 and 47 to 46.
            if(selection < 0)
            {
                nextState = gameState - 1;
            }
            else
            {
                switch(menuIndex)
                {
                    case 0:
                        nextState = 41;
                        if(gameState == 47)
                        {
                            nextState = 46;
                        }
                        break;

                    case 1:
                        // Confirming from row 1 resets input and jumps straight to state 36 with
                        // mode 0 and lastOption 2. It returns before anything is drawn.
                        if(lineCount == 1)
                        {
                            if(menuReturnState == 64)
                            {
                                releaseRaceData();
                            }
                            clearKeys();
                            lastOption = 2;
                            gameMode = 0;
                            gameState = 36;
                            return;
                        }

                        // Other rows target state 51, or state 5 when the dialog came from row 4.
                        // Only the target 5 saves the current mode in lastOption.
                        nextState = 51;
                        if(lineCount == 4)
                        {
                            nextState = 5;
                        }

                        if(nextState != 51 && nextState == 5)
                        {
                            lastOption = gameMode;
                        }

                        if(menuReturnState == 64)
                        {
                            releaseRaceData();
                            clearKeys();
                            gameState = 36;
                        }
                        break;
                }

            }
        }

        // The panel is centred on y 64. For example, fontHeight 9 gives rowHeight 12, so two rows
        // need a box 34 high at y 47, with text starting at y 53.
        int rowHeight = fontHeight + 3;
        int boxHeight = 10 + rowCount * rowHeight;
        int boxY = 64 - (boxHeight >> 1);
        int textY = 6 + boxY;
        backBufferGraphics.setClip(0, 0, 128, 128);

        menuSprite.currentPalette = 2;

        if(gameState == 41 || gameState == 46)
        {

            // Counts the hidden row 1 so that later rows move up one slot and the box height
            // matches the rows drawn.
            int skipped = 0;

            // Row 1 is hidden outside state 46
            if(gameState != 46)
            {
                boxHeight = 10 + (rowCount - 1) * rowHeight;
                boxY = 64 - (boxHeight >> 1);
                textY = boxY + 6;
            }

            drawBox(16, boxY, 96, boxHeight, 0xffffff);

            for(int row = 0; row < rowCount; row++)
            {
                if(row == 1 && gameState != 46)
                {
                    skipped = 1;
                    continue;
                }

                // Highlight and text use the same shifted y, so the bar always sits under the
                // selected row.
                if(row == menuIndex)
                {
                    drawHighlight(16, (textY + (row - skipped) * rowHeight) - 1, 96, 10);
                }

                byte label[] = null;

                // Row 2 shows the volumeLevel value right-aligned at x 95, using resource 14 when
                // volumeLevel is positive and 15 otherwise.
                if(row == 2)
                {
                    label = wrapInTag(volumeLevel <= 0 ? 15 : 14, volumeLevel > 0, volumeLevel < 1);
                }

                if(row == menuIndex)
                {
                    menuSprite.currentPalette = 1;
                }
                else
                {
                    menuSprite.currentPalette = 2;
                }

                int rowY = textY + (row - skipped) * rowHeight;
                if(label != null)
                {
                    menuSprite.drawBytes(backBufferGraphics, label, 95, rowY, 24);
                }

                // Row 4 is drawn in style 0 while it is locked in mode 1.
                if(gameMode == 1 && row == 4 && storyStep < 45)
                {
                    menuSprite.currentPalette = 0;
                }

                menuSprite.drawBytes(backBufferGraphics, getResource(keyMapOrder[row]), 33, rowY, 20);
            }

        }
        else if(gameState == 42 || gameState == 47)
        {
            // The confirm dialog shows resource 13 as its prompt. Its two rows follow one
            // rowHeight apart, starting one row below the prompt.
            drawBox(16, 34, 96, 60, 0xffffff);
            menuSprite.drawBytes(backBufferGraphics, getResource(13), 64, 50, 17);
            int rowY = 50;

            for(int row = 0; row < rowCount; row++)
            {
                rowY += rowHeight;
                if(row == menuIndex)
                {
                    drawHighlight(16, rowY - 1, 96, 10);
                    menuSprite.currentPalette = 1;
                }
                else
                {
                    menuSprite.currentPalette = 2;
                }
                
                // Row 0 uses resource 15 and row 1 uses resource 14.
                menuSprite.drawBytes(backBufferGraphics, getResource(14 + (2 - 1 - row)), 64, rowY, 17);
            }
        }

        drawBottomBar();

       
        // The change is applied after drawing, so the frame still shows the menu as it was when
        // the key was read.
        if(nextState != -2)
        {
            gameState = nextState;
            if(nextState == 42 || nextState == 47)
            {
                menuIndex = 0;
                updateMask |= 0x7f;
                return;
            }
            if(nextState == 41 || nextState == 46)
            {
                // Returning to the list puts the cursor back on the row that opened the dialog.
                menuIndex = lineCount;
                return;
            }

            // Any other target leaves the menu and unpauses.
            paused = false;
        }
    }

    /**
     * Stores the first argument as targetTextId, the text actors[8] shows when the cursor takes it
     * (executeAction 4). When showPointer is set, it also restarts animation 0 on actors[8] and points
     * at it (pointer type 2).
     */
    private static void setTargetText(int targetText, int unusedA, int unusedB, int unusedC, int unusedD, int unusedE, boolean showPointer)
    {
        targetTextId = targetText;

        if(showPointer)
        {
            actors[8].setPartAnim(0, 0);
            setPointer(2, actors[8], 0, 0, 0);
        }
    }


	/*
	 * Runs the message layer of a 128x128 canvas: popups, boxed dialogs with paged text or options,
	 * speech bubbles anchored to actors[5], and a pointer that marks an actor, grid cell, spot or
	 * zone. All state is static, so only one popup, one dialog and one pointer exist at a time, and
	 * the open methods only fill fields that the per-frame code draws. updateDialog drives each frame,
	 * and updatePopup takes over the frame while a popup is active. Opening saves gameState in
	 * savedState and switches to state 40 (45 from 64). Closing restores it, runs applyDeferredRequests for
	 * deferred story and save requests, and fires runEvent. Positions use 8.8 fixed point.
	 */

    static boolean bubbleActive;
    public static int currentSlot;
    static boolean optionFlag;
    static int activeQuest;
    static int auxValue;
    static boolean settingFlag = false;
    static boolean dialogFlag = false;
    static boolean cutsceneActive;
    static int savedIndex;
    static boolean gamePaused;
    static int viewLeft;
    static int viewTop;
    static int viewRight;
    static int sceneId;
    static int viewBottom;
    static int viewMode;
    static int progressBits;
    static int nameIndex = 0;
    /**
     * Animation counter of the dialog box: openDialog sets 10 and it counts down to 0 while
     * opening, closeDialog sets 2 and it counts down past 0 while closing, and -1 means no box is
     * animating or shown.
     */
    static int dialogStep;
    static int dialogType;
    static int selectedOption;
    static int dialogTextWidth;
    static int savedState;
    static int firstLine;
    static int totalLines;
    static int dialogCounter;
    static int textId;
    static int bodyTextId;
    static int optionCount;
    static FrameData portraitSprite;
    static int portraitFrame;
    /**
     * 0 while the box opens or stays open, 1 while it closes.
     */
    static int dialogPhase;
    /**
     * boxSize is the dialog height or the bubble width; boxX and boxY hold the cursor and
     * option-list offsets for choice dialogs, but the anchor actor's pixel position for bubbles.
     */
    static int boxSize;
    static int boxX;
    static int boxY;
    /**
     * Frames to wait before the dialog takes over; -1 shows it at once. The countdown stops in the
     * frozen states 41, 42, 46 and 47.
     */
    static int dialogDelay;
    /**
     * Pages still to show; openBubble reuses it as the name slot, and for a type 7 bubble -1 also
     * makes the bubble follow its actor.
     */
    static int pagesLeft;
    static int targetTextId;
    static boolean dialogBusy;
    /**
     * While non-zero, openDialog with no delay and the end of a dialog's close leave gameState and
     * paused unchanged.
     */
    static int lockCount;
    /**
     * Requests queued while a popup or dialog is open, applied by applyDeferredRequests when it closes.
     */
    static int pointerX;
    static int pointerY;
    /**
     * 0 hides the pointer; a negative value is turned positive when a dialog finishes closing.
     */
    static int pointerType;
    static int nextPointerType;
    static Actor pointerTarget;
    /**
     * Set to 1 by openPopup, to 2 once the popup's or dialog's delay has run out, and back to 0 in
     * applyDeferredRequests.
     */
    static int popupState;
    static int pointerCode;
    static int pointerVariant;
    static int pointerZone;
    static int[] spotX;
    static int[] spotY;
    static int frameCount;
    static boolean popupActive;
    static int routeChoice;
    static boolean choiceActive;
    static boolean altChoiceActive;

    /**
     * Sets up a popup that updatePopup shows page by page, starting with body text firstBodyId and
     * then reading the following ids in turn; titleId -1 selects the plain style. dialogDelay is
     * left as it is, so a delay still running holds the popup back. savedState is only taken
     * outside state 40, so opening from inside another dialog keeps the earlier state to return
     * to.
     */
    private static void openPopup(int titleId, int firstBodyId, int pages, FrameData portrait, int frame) {
        dialogStep = 1;
        textId = titleId;
        bodyTextId = firstBodyId;
        pagesLeft = pages;
        portraitSprite = portrait;
        portraitFrame = frame;
        popupState = 1;
        dialogText = getResource(bodyTextId);
        dialogTextWidth = 90;
        popupActive = true;
        if (gameState != 40) {
            savedState = gameState;
        }
        playSound(3, 1);
    }

    // Returns true while a popup is being shown and handled.
    private static boolean updatePopup() {
        // frozen is 1 in states 41, 42, 46 and 47. In 41 and 42 the popup is skipped altogether;
        // in 46 and 47 it is drawn but its delay does not count down.
        int frozen = gameState != 41 && gameState != 42 && gameState != 46 && gameState != 47 ? 0 : 1;
        if (gameState != 41 && gameState != 42) {
            if (!popupActive) {
                return false;
            }
            // While a delay is pending the popup is not drawn but still reports true, so
            // updateDialog draws nothing else that frame.
            if (dialogDelay >= 0) {
                if (frozen == 0 && !menuOpen) {
                    dialogDelay--;
                }
                if (dialogDelay == -1 && popupState == 1) {
                    popupState = 2;
                }
                return true;
            }
            if (gameState != 58) {
                gameState = 40;
            }
            paused = true;
            menuSprite.currentPalette = 2;
            // Reference comparison: it matches only when dialogText is the same array that
            // getResource returns for 289, and two slot names then fill the text's arguments.
            if (dialogText == getResource(289)) {
                FrameData.setStringArg(slotLabels[Actor.firstNameIndex], 0);
                FrameData.setStringArg(slotLabels[Actor.secondNameIndex], 1);
            }
            if (textId != -1) {
                drawTitledPopup(backBufferGraphics);
            } else {
                drawPlainPopup(backBufferGraphics, dialogText);
            }
            // A negative keys[5] is taken as a new press of the confirm key; zeroing it keeps the
            // other checks in this frame from acting on it again.
            if (keys[5] < 0) {
                keys[5] = 0;
                if (gameMode == 0) {
                    playSound(headerVersion, 0);
                }
                // pagesLeft is decremented before the test, so 1 page closes on the first press,
                // and 3 pages show bodyTextId, bodyTextId+1 and bodyTextId+2.
                if (--pagesLeft <= 0) {
                    popupActive = false;
                    dialogStep = -1;
                    applyDeferredRequests();
                    gameState = savedState;
                    paused = false;
                    // The follow-up depends on the popup. A quest popup sets its quest state to 4,
                    // and quest 6 also fires event 1 + gameMode. A popup whose last body id equals
                    // targetTextId clears the pointer, idles actors[8], advances story step 27 to
                    // 28 and fires event 20. Any other popup fires event 9.
                    if (activeQuest > -1) {
                        int quest = activeQuest;
                        flagBytes[activeQuest] = 4;
                        activeQuest = -1;
                        if (quest == 6) {
                            runEvent(1 + gameMode, 0);
                        }
                    } else if (targetTextId == bodyTextId) {
                        clearPointer();
                        actors[8].setPartAnim(0, -1);
                        if (storyStep == 27) {
                            storyStep++;
                        }
                        unlockedArr[2] = 1;
                        runEvent(20, 0);
                    } else {
                        runEvent(9, 0);
                    }
                } else {
                    bodyTextId++;
                    dialogText = getResource(bodyTextId);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Prepares a dialog of the given type: 0 pages through text starting at firstTextId, 1 shows
     * that text above options optionsId to optionsId+options-1, and 8 fills an empty name in the
     * current slot with resource optionsId. Nothing happens while a popup is active. The box
     * height comes from computeRowHeight, is at least 52, and grows by 40 for a portrait. With
     * delay -1 the game state switches now; otherwise updateDialog switches it once the delay has
     * counted down.
     */
    static final void openDialog(int type, int firstTextId, int optionsId, int options, int delay, int pages, FrameData portrait, int frame) {
        if (!popupActive) {
            dialogStep = 10;
            dialogPhase = 0;
            dialogType = type;
            dialogDelay = delay;
            pagesLeft = pages;
            portraitSprite = portrait;
            portraitFrame = frame;
            dialogCounter = 0;
            bodyTextId = optionsId;
            optionCount = options;
            dialogText = getResource(firstTextId);
            textId = firstTextId;
            dialogTextWidth = 92;
            int lines = menuSprite.wrapText(dialogText, 0, dialogText.length, dialogTextWidth);
            int height = computeRowHeight(dialogType, lines);
            if (dialogType == 1) {
                // Room for the options plus one spare row. With lineHeight 10, two text lines and
                // two options: 2*10+8 = 28, plus 10*3 gives 58.
                height += lineHeight * (options + 1);
            }
            firstLine = 0;
            totalLines = -1;
            if (dialogType == 1) {
                int widest = -1;
                for (int n = 0; n < options; n++) {
                    int width;
                    if ((width = menuSprite.measureText(getResource(optionsId + n))) >= widest) {
                        widest = width;
                    }
                }
                // boxX puts the cursor 10 pixels left of the widest option, which is drawn centred
                // on x 64. boxY is the options' offset from the box top, the height less one row
                // per option (58 - 20 = 38 in the example above).
                boxX = 54 - (widest >> 1) - 10;
                boxY = height - options * lineHeight + 0;
                selectedOption = 0;
            } else if (dialogType == 8) {
                // A name counts as empty when its first byte is zero or when it decodes to nothing
                // but whitespace.
                if (slotLabels[currentSlot][0] == 0 || decodeUtf8(slotLabels[currentSlot]).trim().length() == 0) {
                    byte[] defaultName;
                    System.arraycopy(defaultName = getResource(bodyTextId), 0, slotLabels[currentSlot], 0, defaultName.length);
                }
                selectedOption = 0;
                boxY = height;
                // Adds four more rows, capped at 86 pixels.
                if ((height += lineHeight << 2) > 86) {
                    height = 86;
                }
            } else {
                // Only paged dialogs record totalLines; choice and name dialogs keep -1, which
                // makes updateDialog draw all their lines at once.
                totalLines = lines;
            }
            if (height > 52) {
                boxSize = height;
            } else {
                boxSize = 52;
            }
            if (portraitSprite != null && portraitFrame != -1) {
                boxSize += 40;
            }
            if (dialogDelay == -1) {
                if (popupState == 1) {
                    popupState = 2;
                }
                // The switch is skipped while lockCount is non-zero, in states 58 and 43, and
                // during a cutscene.
                if (lockCount == 0 && gameState != 58 && gameState != 43 && !cutsceneActive) {
                    if (gameState != 40) {
                        savedState = gameState;
                    }
                    if (gameState == 64) {
                        gameState = 45;
                    } else {
                        gameState = 40;
                    }
                    paused = true;
                }
            }
        }
    }

    // Starts the closing animation of the dialog box.
    private static void closeDialog() {
        // With phase 1, updateDialog uses dialogStep directly as the animation step: the full box
        // at 2, a third of it at 1, a thin strip at 0, and the close completes when the counter
        // drops below 0.
        redrawFlags |= 0x10;
        dialogStep = 2;
        dialogPhase = 1;
        dialogBusy = false;
        dialogFlag = false;
    }

    /**
     * Per-frame driver. A popup or a pause ends the dialog work for the frame, and bubble types 5
     * to 7 go to drawBubble. Otherwise a pending delay is counted down before the box is animated,
     * drawn and given input. Text arguments are reset first, so each frame sets only the ones its
     * text needs.
     */
    private static void updateDialog() {
        FrameData.resetArgs();
        if (!updatePopup() && !gamePaused) {
            if (dialogType >= 5 && dialogType <= 7) {
                drawBubble();
                return;
            }
            if (dialogStep >= 0) {
                int frozen = gameState != 41 && gameState != 42 && gameState != 46 && gameState != 47 ? 0 : 1;
                if (dialogDelay >= 0) {
                    if (frozen == 0 && !menuOpen) {
                        dialogDelay--;
                    }
                    // When the delay runs out, the state switch that openDialog skipped happens
                    // here, and the return keeps the box hidden until the next frame.
                    if (dialogDelay == -1) {
                        if (popupState == 1) {
                            popupState = 2;
                        }
                        if (gameState != 40) {
                            savedState = gameState;
                        }
                        if (gameState != 58 && gameState != 43) {
                            if (gameState == 64) {
                                gameState = 45;
                            } else {
                                gameState = 40;
                            }
                        }
                        paused = true;
                    }
                    return;
                }
                dialogBusy = false;
                backBufferGraphics.setClip(0, 0, 128, 128);
                // Box animation step: grows while opening, shrinks while closing.
                int step;
                // Opening maps dialogStep 10 down to 0 onto steps 0 up to 10; closing uses
                // dialogStep as it is. Step 0 draws a 5-pixel strip, step 1 a third of boxSize,
                // and any higher step the full box centred on y 66.
                if (dialogPhase == 0) {
                    step = 10 - dialogStep;
                } else {
                    step = dialogStep;
                }
                if (step == 0) {
                    if (dialogPhase == 0 && popupState == 0) {
                        redrawFlags &= ~0x10;
                    }
                    drawBox(10, 64, 108, 5, 16777215);
                } else if (step == 1) {
                    drawBox(10, 58, 108, boxSize / 3, 16777215);
                } else {
                    int top = 66 - (boxSize >> 1);
                    drawBox(10, top, 108, boxSize, 16777215);
                    int textY = top + (boxSize >> 1);
                    int anchor = 3;
                    // Choice and name dialogs start their text 4 pixels below the box top so the
                    // option rows fit below it; other types centre the text in the box.
                    if (dialogType == 8 || dialogType == 1) {
                        anchor = 17;
                        textY = 66 - (boxSize >> 1) + 4;
                    }
                    menuSprite.currentPalette = 2;
                    int drawY = textY + 0;
                    int visibleLines = totalLines;
                    if (totalLines >= 0) {
                        if (firstLine + 4 == totalLines) {
                            visibleLines = 4;
                        } else {
                            visibleLines = 3;
                        }
                    }
                    if (dialogText == getResource(198)) {
                        FrameData.setStringId(195 + routeChoice, 0);
                    }
                    if (dialogText == getResource(198)) {
                        FrameData.setStringId(195 + routeChoice, 0);
                    } else if (dialogText == getResource(265) || dialogText == getResource(266)) {
                        FrameData.setStringArg(slotLabels[nameIndex], 0);
                    }
                    menuSprite.drawWrapped(backBufferGraphics, dialogText, 64, drawY, anchor, dialogTextWidth, firstLine, visibleLines);
                    FrameData.clearStringArgs();
                    if (dialogType == 1) {
                        // Input is taken only when the box is fully open (step 10) and the state
                        // is not 41 or 42. Up and down wrap: with two options, up from 0 gives 1.
                        if (gameState != 41 && gameState != 42 && step >= 10) {
                            if (keys[1] < 0) {
                                selectedOption = selectedOption == 0 ? optionCount - 1 : selectedOption - 1;
                            } else if (keys[2] < 0) {
                                selectedOption = selectedOption == optionCount - 1 ? 0 : selectedOption + 1;
                            } else if (keys[5] < 0) {
                                keys[5] = 0;
                                pagesLeft--;
                                closeDialog();
                                // Only option 0 of an active route choice counts as accepting: it
                                // fires event 18 and records routeChoice in rememberedOption.
                                if (choiceActive) {
                                    if (selectedOption == 0) {
                                        runEvent(18, 0);
                                        rememberedOption = routeChoice;
                                        modeSwitchRequested = true;
                                    }
                                    choiceActive = false;
                                }
                                if (altChoiceActive) {
                                    altChoiceActive = false;
                                }
                            }
                        }
                        int cursorX = 10 + boxX;
                        // Option rows sit boxY below the box top, plus 40 when a portrait is
                        // shown.
                        int optionY = 66 - (boxSize >> 1) + boxY;
                        int rowHeight = lineHeight;
                        if (portraitSprite != null && portraitFrame != -1) {
                            optionY += 40;
                        }
                        for (int n = 0; n < optionCount; n++) {
                            menuSprite.drawBytes(backBufferGraphics, getResource(bodyTextId + n), 64, optionY + n * rowHeight, 3);
                        }
                        // The cursor bobs right by 0 to 3 pixels over an 8-frame cycle.
                        menuSprite.drawChar(backBufferGraphics, '>', cursorX + ((frameCount & 7) >> 1), optionY + selectedOption * rowHeight, 6);
                        int iconY = top + boxSize - 11;
                        spriteSheets[8].paintModule(backBufferGraphics, 8, 106, iconY, 0, 0, 0);
                    } else if (dialogType == 0) {
                        // On the last page, once every line is shown, an icon marks the end;
                        // otherwise a bobbing '>' shows that more text follows.
                        if (pagesLeft <= 1 && firstLine + visibleLines >= totalLines) {
                            int iconY = top + boxSize - 11;
                            spriteSheets[8].paintModule(backBufferGraphics, 8, 106, iconY, 0, 0, 0);
                        } else {
                            menuSprite.drawChar(backBufferGraphics, '>', 105 + ((frameCount & 7) >> 1), top + boxSize - 1, 40);
                        }
                        // Confirm always advances. Keys 4 and 2 advance only while lines or pages
                        // remain, so they can never close the dialog.
                        if (step >= 10 && frozen == 0 && (keys[5] < 0 || (pagesLeft > 1 || firstLine + visibleLines < totalLines) && (keys[4] < 0 || keys[2] < 0))) {
                            keys[5] = 0;
                            firstLine += visibleLines;
                            // Past the last line, the next page loads from textId+1. The portrait
                            // is dropped after the first page, and the box only grows to fit the
                            // new page, never shrinks.
                            if (firstLine >= totalLines) {
                                pagesLeft--;
                                portraitSprite = null;
                                portraitFrame = -1;
                                if (pagesLeft <= 0) {
                                    progressBits |= 0x7f;
                                    closeDialog();
                                } else {
                                    textId++;
                                    dialogText = getResource(textId);
                                    int lines = menuSprite.wrapText(dialogText, 0, dialogText.length, dialogTextWidth);
                                    int height;
                                    if ((height = computeRowHeight(dialogType, lines)) > boxSize) {
                                        boxSize = height;
                                    }
                                    firstLine = 0;
                                    totalLines = lines;
                                }
                            }
                        }
                    }
                }
                // Steps the animation on each unfrozen frame. Opening stops at 0 and the box stays
                // open; closing runs on to -1, which finishes the dialog.
                if (dialogPhase == 0 && dialogStep > 0 || dialogPhase == 1 && dialogStep >= 0) {
                    if (frozen == 0) {
                        dialogStep--;
                    }
                    // A finished non-paged dialog sets modeSwitchRequested when an option was
                    // recorded in rememberedOption.
                    if (dialogPhase == 1 && dialogStep < 0 && dialogType != 0 && rememberedOption != -1) {
                        modeSwitchRequested = true;
                    }
                    if (dialogStep < 0) {
                        if (pointerType < 0) {
                            pointerType = -pointerType;
                        }
                        applyDeferredRequests();
                        // Bits 0-2 of progressBits are set only when bits 7 to 9 are all clear.
                        if ((progressBits & 0x380) == 0) {
                            progressBits |= 7;
                        }
                        // The saved state comes back only when nothing holds the game (lockCount
                        // 0, not state 58, no cutscene). During a cutscene only a saved state 39
                        // is restored, and input stays locked.
                        if (lockCount == 0 && gameState != 58 && !cutsceneActive) {
                            gameState = savedState;
                            paused = false;
                        } else if (savedState == 39 && cutsceneActive) {
                            gameState = savedState;
                        }
                        runEvent(9, 0);
                    }
                }
            }
        }
    }

    /**
     * Fills the rectangle, then draws two outlines in fixed colours, one a pixel outside the fill
     * and one on its edge.
     */
    private static void drawBox(int x, int y, int width, int height, int color) {
        backBufferGraphics.setColor(color);
        backBufferGraphics.fillRect(x, y, width, height);
        backBufferGraphics.setColor(3158088);
        backBufferGraphics.drawRect(x - 1, y - 1, width + 2, height + 2);
        backBufferGraphics.setColor(10526912);
        backBufferGraphics.drawRect(x, y, width, height);
    }

    /**
     * Shows a type 7 bubble with resource bubbleTextId; positive passes slot 1, otherwise -1,
     * which openBubble stores in pagesLeft. clearBubble runs first, so an earlier type 7 bubble's
     * delay is reset to -1 and cannot block openBubble.
     */
    private static void showBubble(int bubbleTextId, boolean positive) {
        if (!popupActive && !popupActive) {
            bubbleActive = true;
            clearBubble();
            openBubble(7, bubbleTextId, positive ? 1 : -1);
        }
    }

    /**
     * Refused while a delay is still positive or the dialog is busy. A negative id other than -1
     * keeps the previous dialogText. boxSize becomes the bubble width (text width plus 20), and
     * the bubble is anchored at actors[5]'s first part, converted from 8.8 fixed point to pixels.
     * Type 5 bubbles last 16 frames, counted down in drawBubble.
     */
    private static void openBubble(int type, int bubbleTextId, int slot) {
        if (dialogDelay <= 0 && !dialogBusy) {
            dialogStep = -1;
            dialogType = type;
            textId = bubbleTextId;
            pagesLeft = slot;
            bubbleActive = true;
            if (bubbleTextId >= 0) {
                dialogText = getResource(bubbleTextId);
            } else if (bubbleTextId == -1) {
                if (slot != -1) {
                    dialogText = slotLabels[slot];
                } else {
                    dialogText = getResource(200);
                }
            }
            boxSize = menuSprite.measureText(dialogText) + 20;
            if (dialogType == 5) {
                boxX = actors[5].parts[0].originX >> 8;
                boxY = actors[5].parts[0].originY >> 8;
                dialogDelay = 16;
                return;
            }
            boxX = actors[5].parts[0].originX >> 8;
            boxY = actors[5].parts[0].originY >> 8;
        }
    }

    private static void clearBubble() {
        // Only a type 7 bubble is cleared; resetting dialogType to -1 stops updateDialog from
        // drawing it.
        if (dialogType == 7) {
            dialogType = -1;
            dialogDelay = -1;
            pagesLeft = 0;
        }
    }

    private static void drawBubble() {
        // Draws only outside cutscenes and while actors[5] shows a frame; a type 5 bubble draws
        // only until its 16-frame timer runs out.
        if (!cutsceneActive && (dialogType == 5 || bubbleActive) && (dialogType != 5 || dialogDelay >= 0) && actors[5].parts[0].animIndex != -1) {
            backBufferGraphics.setClip(0, 0, 128, 128);
            menuSprite.currentPalette = 2;
            int dx = 0;
            int dy = 0;
            // A type 7 bubble with pagesLeft -1 follows actors[5] on every frame; other bubbles
            // stay where they opened.
            if (dialogType == 7 && pagesLeft == -1) {
                boxX = actors[5].parts[0].originX >> 8;
                boxY = actors[5].parts[0].originY >> 8;
            }
            // Placement: 0/1 below the actor, 2/3 above; odd values shift the bubble left.
            int placement = 2;
            // Placement 0 (40 pixels up) is chosen when boxY is under 86; otherwise placement 2
            // (45 pixels up) stays.
            if (boxY - 45 - 20 < 21) {
                placement = 0;
            }
            // A bubble that runs past x 128 moves to the odd placement, shifted 68 left. If even
            // that overflows, dx puts its right edge at 128. Example: boxX 120 and width 90:
            // 120-68+90 is over 128, so dx = -|120-38| = -82 and the bubble spans 38 to 128.
            if (boxX + 0 + boxSize > 128) {
                if (boxX - 68 + boxSize > 128) {
                    dx = -Math.abs(boxX - (128 - boxSize));
                }
                placement++;
            }
            if (placement == 0) {
                dx = 0;
                dy = -40;
            } else if (placement == 1) {
                dx = dx == 0 ? -68 : dx;
                dy = -40;
            } else {
                int shift;
                if (placement == 2) {
                    shift = 0;
                    dx = shift;
                    dy = -45;
                } else if (placement == 3) {
                    shift = dx == 0 ? -68 : dx;
                    dx = shift;
                    dy = -45;
                }
            }
            if (dialogType == 5) {
                // Type 5 bubbles are also kept between x 5 and x 123.
                if (boxX + dx + boxSize >= 123) {
                    boxX = 123 - boxSize - dx;
                }
                if (boxX + dx < 5) {
                    boxX = 5 - dx;
                }
            }
            // Near the top (boxY under 61) the bubble is pinned at y 21, and it moves 12 right
            // when boxX is under 40.
            if (boxY - 21 < 40) {
                dy = 21 - boxY;
                if (boxX < 40) {
                    dx = 12;
                }
            }
            drawBox(boxX + dx, boxY + dy, boxSize, 20, 16777215);
            int textX = boxX + dx + (boxSize >> 1);
            int textY = boxY + dy + 10 - 1;
            menuSprite.drawWrapped(backBufferGraphics, dialogText, textX, textY, 3, dialogTextWidth, 0, -1);
            if (dialogType == 5) {
                dialogDelay--;
            }
        }
    }

    /**
     * Places the pointer in 8.8 fixed point by type. 2 follows target; 3 uses the 11-pixel grid
     * cell (place, row); 4 uses spot place; 7 and 8 use the centre of zone place; 9 uses the centre
     * of zone 209, with the variant place capped at 2; 11 uses pixel (11, 58). Type 6 only stores
     * pointerCode, and other types leave the position at 0. The animation is restarted with the
     * given index.
     */
    private static void setPointer(int type, Actor target, int place, int row, int animation) {
        pointerTarget = null;
        pointerVariant = -1;
        int x = 0;
        int y = 0;
        if (type == 2) {
            pointerTarget = target;
            x = pointerTarget.parts[0].originX;
            y = pointerTarget.parts[0].originY;
        } else if (type == 3) {
            // Example: cell (2, 3) gives x = 22 << 8 = 5632 and y = 33 << 8 = 8448.
            x = place * 11 << 8;
            y = row * 11 << 8;
        } else if (type == 6) {
            pointerCode = place + (row << 8);
        } else if (type == 4) {
            x = spotX[place];
            y = spotY[place];
        } else if (type == 7) {
            // Actor.regions holds five values per zone, with ids counted from 200. The centre is left
            // + width/2, and because + binds tighter than << the whole sum is shifted. Zone 201
            // reads entries 5 to 8.
            x = Actor.regions[(place - 200) * 5 + 0] + (Actor.regions[(place - 200) * 5 + 2] >> 1) << 8;
            y = Actor.regions[(place - 200) * 5 + 1] + (Actor.regions[(place - 200) * 5 + 3] >> 1) << 8;
        } else if (type == 8) {
            x = Actor.regions[(place - 200) * 5 + 0] + (Actor.regions[(place - 200) * 5 + 2] >> 1) << 8;
            y = Actor.regions[(place - 200) * 5 + 1] + (Actor.regions[(place - 200) * 5 + 3] >> 1) << 8;
            // Type 8 keeps the zone so that drawPointer can outline it.
            pointerZone = place;
        } else if (type == 9) {
            pointerVariant = place >= 3 ? 2 : place;
            // Entries 45 to 48 belong to zone 209.
            x = Actor.regions[45] + (Actor.regions[47] >> 1) << 8;
            y = Actor.regions[46] + (Actor.regions[48] >> 1) << 8;
        } else if (type != 10 && type == 11) {
            x = 2816;
            y = 14848;
            progressBits |= 4;
        }
        pointerX = x;
        pointerY = y;
        pointerType = type;
        effectSprite.setAnimation(0 + animation);
    }

    static final void clearPointer() {
        pointerTarget = null;
        pointerType = 0;
    }

    /**
     * Draws and advances the pointer animation at x, y, given in the 8.8 form that drawPointer
     * computes. Types 1 and 11 draw only on layer 1, and every other type only on layer 0. Nothing
     * is drawn in scene 20 except type 3, in state 42, during a cutscene, for type 6, or while the
     * pointer is on actors[8] and that actor shows frame 0.
     */
    private static void drawPointerAt(int layer, int x, int y) {
        if (pointerType > 0 && (sceneId != 20 || pointerType == 3) && gameState != 42 && !cutsceneActive && pointerType != 6 && (pointerType != 1 && pointerType != 11 || layer != 0)
                && (pointerType == 1 || pointerType == 11 || layer != 1) && (pointerType != 2 || pointerTarget != actors[8] || pointerTarget.parts[0].animIndex != 0)) {
            effectSprite.originX = x;
            effectSprite.originY = y;
            if (pointerType == 1) {
                // Type 1 waits until transitionTimer is negative.
                if (transitionTimer >= 0) {
                    return;
                }
                backBufferGraphics.setClip(0, 0, 128, 128);
            }
            // Type 8 is shown only by the outline that drawPointer draws, so its animation never
            // runs.
            if (pointerType != 8) {
                effectSprite.paint(backBufferGraphics);
                effectSprite.nextFrame();
            }
        }
    }

    /**
     * Turns the pointer's world position into screen coordinates by subtracting the camera and
     * adding the origin, both given in pixels and shifted into 8.8, then draws it on layer 0.
     * Types 1 and 11 therefore never appear from here, and types without a case pass position 0.
     */
    private static void drawPointer(int originX, int originY, int cameraX, int cameraY) {
        int x = 0;
        int y = 0;
        if (pointerType > 0 && !cutsceneActive) {
            if (pointerType == 2) {
                // Type 2 rereads the target's world position on every frame, so the pointer moves
                // with it.
                pointerX = pointerTarget.posX + 0;
                pointerY = pointerTarget.posY + 0;
                x = pointerX - (cameraX << 8) + (originX << 8);
                y = pointerY - (cameraY << 8) + (originY << 8);
            } else if (pointerType != 3 && pointerType != 7 && pointerType != 9 && pointerType != 4) {
                if (pointerType == 8) {
                    int left = Actor.regions[(pointerZone - 200) * 5 + 0] - cameraX + originX;
                    int top = Actor.regions[(pointerZone - 200) * 5 + 1] - cameraY + originY;
                    int right = left + Actor.regions[(pointerZone - 200) * 5 + 2];
                    int bottom = top + Actor.regions[(pointerZone - 200) * 5 + 3];
                    // The zone outline blinks, drawn on even frames only.
                    if ((frameCount & 1) == 0) {
                        backBufferGraphics.setColor(16776960);
                        backBufferGraphics.drawRect(left, top, right - left, bottom - top);
                    }
                    x = pointerX - (cameraX << 8) + (originX << 8);
                    y = pointerY - (cameraY << 8) + (originY << 8);
                } else if (pointerType == 6) {
                    x = pointerX;
                    y = pointerY;
                }
            } else {
                x = pointerX - (cameraX << 8) + (originX << 8);
                y = pointerY - (cameraY << 8) + (originY << 8);
            }
            drawPointerAt(0, x, y);
        }
    }

    /**
     * Applies the requests queued while a popup or dialog was open. A pending story advance
     * increments storyStep and may swap in nextPointerType. A pending save copies storyStep and
     * checkpointParam into checkpoint and pendingSlot, then resets checkpointParam to -1. Runs
     * when a popup closes and when a dialog finishes closing.
     */
    private static void applyDeferredRequests() {
        popupState = 0;
        if (followUpPending) {
            if (nextPointerType > 0) {
                pointerType = nextPointerType;
                nextPointerType = 0;
            }
            storyStep++;
            followUpPending = false;
        }
        if (dialogBlocking) {
            dialogBlocking = false;
        }
        if (checkpointPending) {
            checkpoint = storyStep;
            pendingSlot = checkpointParam;
            checkpointPending = false;
            checkpointParam = -1;
        }
        dialogBusy = false;
    }

    /**
     * Height in pixels of the text rows plus 8 of padding. Paged text (type 0) reserves 3 rows, or
     * 4 when it has more than 3 lines and one line is left over after groups of three, which is
     * the case where its last page shows 4. With lineHeight 10, 7 lines give 4*10+8 = 48 and 5
     * lines give 38. Other types use one row per line.
     */
    private static int computeRowHeight(int type, int lines) {
        int rows;
        if (type == 0) {
            if (lines > 3 && lines % 3 == 1) {
                rows = 4;
            } else {
                rows = 3;
            }
        } else {
            rows = lines;
        }
        int height = rows * lineHeight;
        height += 8;
        return height;
    }

    private static void drawTitledPopup(Graphics g) {
        // The background alternates between two colours on every frame. The title is centred at y
        // 39 above a rule, the body is wrapped from (19, 49), and an icon sits at the bottom
        // right.
        g.setColor((frameCount & 1) == 0 ? 16777158 : 16777215);
        g.fillRect(9, 31, 110, 71);
        g.setColor(14035233);
        g.drawRect(9, 31, 110, 71);
        g.setColor(16739146);
        g.drawRect(11, 33, 106, 67);
        g.setColor(15711636);
        g.drawRect(12, 34, 104, 65);
        menuSprite.drawBytes(g, getResource(textId), 64, 39, 3);
        g.setColor(15115619);
        g.drawRect(19, 45, 90, 1);
        menuSprite.drawWrapped(g, dialogText, 19, 49, 20, dialogTextWidth, 0, -1);
        spriteSheets[8].paintModule(g, 8, 103, 87, 0, 0, 0);
    }

    private static void drawPlainPopup(Graphics g, byte[] text) {
        // A larger box than the titled popup, with its text centred on (64, 66).
        g.setColor(16770006);
        g.fillRect(6, 24, 116, 85);
        g.drawRect(7, 25, 115, 84);
        g.setColor(15769728);
        g.drawRect(6, 24, 116, 85);
        g.drawRect(8, 26, 112, 81);
        spriteSheets[8].paintModule(g, 8, 108, 95, 0, 0, 0);
        menuSprite.drawWrapped(g, text, 64, 66, 3, dialogTextWidth, 0, -1);
    }

    private static void openRouteDialog() {
        // Until the route opens, only message 227 is shown: in mode 0 that lasts until storyStep
        // reaches 32, in mode 1 until storyStep passes 33 with pendingSlot at -1. After that a
        // two-option choice asks with text 198 in mode 0 or 296 otherwise, with its options taken
        // from resources 14 and 15.
        if (gameMode == 0 && storyStep < 32 || gameMode == 1 && pendingSlot != -1 || gameMode == 1 && storyStep <= 33) {
            openDialog(0, 227, -1, 0, -1, 1, null, -1);
            return;
        }
        routeChoice = gameMode == 0 ? 1 : 0;
        openDialog(1, routeChoice == 0 ? 296 : 198, 14, 2, -1, 1, null, -1);
        // The cursor starts on option 1, and only confirming option 0 sets
        // modeSwitchRequested in updateDialog.
        selectedOption = 1;
        choiceActive = true;
    }

    // True if the current slot has a name that no other used slot shares.
    private static boolean isSlotNameUnique() {
        // A name that starts with a space or a zero is never accepted. Every other used slot is
        // compared byte by byte, up to and including the first zero, and a match means a
        // duplicate. Example: "AB" followed by a zero in both slots matches on three bytes and
        // returns false, whatever follows the zero.
        if (slotLabels[currentSlot][0] != 32 && slotLabels[currentSlot][0] != 0) {
            for (int slot = 0; slot < slotLabels.length; slot++) {
                if (slot != currentSlot && slotFlags[slot][0] != 0) {
                    int differs = 0;
                    for (int n = 0; differs == 0 && n < slotLabels[currentSlot].length; n++) {
                        if (slotLabels[currentSlot][n] != slotLabels[slot][n]) {
                            differs = 1;
                        }
                        // The zero is tested after the compare, so a name that ends earlier than
                        // the other one counts as different.
                        if (slotLabels[currentSlot][n] == 0) {
                            break;
                        }
                    }
                    if (differs == 0) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

	/*
	 * Runs a side-scrolling dog race and stores the game's progress. startLevel builds the runner row
	 * and the obstacle course, then sets the race to a countdown. Each frame, tickFrame advances the
	 * shared timer, updateStage and the race phase, and renderFrame draws the scrolling world and the
	 * HUD into the back buffer. While the race phase is 300, renderFrame also steps the runner's state
	 * machine through updateSprite. saveOrLoad copies most static fields into a single fixed-layout
	 * 276-byte record in the "Dogz2" record store, or back out of it.
	 */
    static int savedCount;
    static boolean initialized = false;
    static byte[] resourceData;
    static boolean loaded;
    static boolean gameRunning;
    static int ticks = 0;
    static boolean needsRepaint;
    static int keyCode;
    static int scrollY;
    static boolean hasFocus;
    /**
     * A countdown in the same units as `frameDelta`; refilled by 1000 each time it runs out, so the
     * actors step once per 1000 units.
     */
    static int secondCountdown;
    /**
     * -1 means nothing is queued; any value of 0 or more replaces `gameState` once the frame finishes.
     */
    static int queuedState = -1;
    static boolean keyReleased;
    static boolean firstRun = true;
    static int loadStep;
    static FrameData uiSheet;
    static byte[][] textData = new byte[3][];
    static boolean textPending;
    static boolean altTextPending;
    static boolean savedFlag;
    static int menuTop;
    static int menuBottom;
    static int scoreTotal = 0;
    static int recordValue = 0;
    static int cursorY;
    static int timerValue;
    static int dayTarget;
    static int checkpoint;
    static int bonusCount;
    static int animationTick;
    static AnimatedSprite[] actorSprites;
    /**
     * Race clock in milliseconds, advanced by frameDelta in tickFrame and reset to 0 when the
     * countdown ends; updateStage and the 1100 state compare against it.
     */
    static int raceClock;
    /**
     * Course rows built by buildObstacles: column 0 is the type (254 is the finish, 255 is never
     * drawn), column 1 the length and column 3 the start x along the track.
     */
    static int[][] obstacles;
    static int menuDelay;
    static boolean finishRecorded;
    static int bestRaceTime;
    /**
     * Start x of every type-4 obstacle, in course order; buildObstacles fills it and drawHills
     * relies on the ascending order to stop early.
     */
    static int[] hillX;
    static boolean hitFlag;
    /**
     * Pending command per runner, consumed by the 1100 state: 0 leads to state 200, 4 to the aim
     * game, and 2 leads to state 1600 after a delay; -1 marks it as consumed.
     */
    static int[] moveCommand;
    static int trackLength;
    static AnimatedSprite leftSprite;
    static int chosenDog;
    /**
     * Per-player rows: [1] is set by initRace, [2] holds the chosen menu entry or -1, and [4] and
     * [5] are summed into totalTime and targetTime.
     */
    static int[][] playerStats;
    /**
     * One row of 25 ints per runner. Column 0 is the state and 19 the step within it, 7 the
     * distance travelled, and 8 the current y with 10 its resting value. Column 13 is the time the
     * state was entered, 15 the current obstacle index, 17 the race time and 18 the dog index.
     */
    static int[][] runners;
    static AnimatedSprite[] pets;
    static AnimatedSprite[] auxSprites;

    /**
     * With save false, fills the statics from record 1 and returns false if the store is empty or
     * any exception occurs. With save true, rebuilds the whole record from the statics and writes
     * it. Both directions must use the same offsets, so a field moved in one branch has to move in
     * the other.
     */
    private static boolean saveOrLoad(boolean save)
    {
        if (!save){
            try{
                RecordStore store;
                //OPEN RECORD
                if ((store = RecordStore.openRecordStore("Dogz2", true)).getNumRecords() == 0){
                    store.closeRecordStore();
                    return false;
                }
                //GET ACTIVE RECORD
                byte[] data = store.getRecord(1);
                store.closeRecordStore();
                // Each actor owns 12 bytes, three 4-byte stats, at offset slot*12 + stat*4; for example
                // actor 2, stat 2 is read from 32. Null actors are skipped, so their stats keep
                // whatever they held before.
                for (int slot = 0; slot < 5 && slot <= 2; slot++){
                    if (actors[slot] != null){
                        for (int stat = 0; stat < 3; stat++){
                            actors[slot].setStat(stat, readIntAt(data, 0 + 4 * slot * 3 + (stat << 2)));
                        }
                    }
                }
                secondCountdown = readIntAt(data, 60);
                long savedTime = readLong(data, 85);
                long elapsed = System.currentTimeMillis() - savedTime;
                volumeLevel = data[93];
                savedFlag = data[94] != 0;
                textPending = data[95] != 0;
                altTextPending = data[96] != 0;
                // Masking with 0xFF reads the day as unsigned, so a stored day of 200 (the byte
                // -56) comes back as 200; the neighbouring single-byte fields are read signed.
                checkpoint = (data[97] & 0xFF);
                // Loading also makes the live day count equal to the saved day and clears currentAction.
                storyStep = checkpoint;
                currentAction = 0;
                pendingSlot = data[98];
                bestRaceTime = readIntAt(data, 111);

                for (int slot = 0; slot < 5; slot++){
                    for (int flag = 0; flag < 2; flag++){
                        // slotFlags occupies 10 bytes from 115, two per slot: slot s, flag f sits
                        // at 115 + 2s + f.
                        slotFlags[slot][flag] = data[115 + (slot << 1) + flag];
                    }
                }

                for (int slot = 0; slot < 5; slot++){
                    for (int pos = 0; pos < 7; pos++){
                        // slotLabels is 5 rows of 7 bytes from 125, so the block ends at 159.
                        slotLabels[slot][pos] = data[125 + (slot * 7) + pos];
                    }
                }

                raceResults[0] = data[161];
                raceResults[1] = data[162];
                raceResults[2] = data[163];
                bonusCount = readIntAt(data, 164);
                recordValue = readIntAt(data, 168);

                for (int i = 0; i < 2; i++){
                    lastStatBytes[i] = data[172 + i];
                }
                for (int i = 0; i < 1; i++){
                    extraByte[0] = data[174];
                }
                actor6Ordered = data[175];
                actor7Ordered = data[176];

                for (int i = 0; i < 5; i++){
                    unlockedArr[i] = data[177 + i];
                }

                for (int slot = 0; slot < 5; slot++){
                    // Each placement slot uses two consecutive ints, 8 bytes, starting at 182 + 8*slot; for
                    // example slot 2 reads 198 and 202.
                    placements[slot][0] = readIntAt(data, 182 + ((slot << 1) << 2));
                    placements[slot][1] = readIntAt(data, 182 + ((slot << 1) << 2) + 4);
                }

                for (int i = 0; i < flagBytes.length; i++){
                    // flagBytes is copied by its own length, 7 bytes from 228, which ends just
                    // before savedCount at 235.
                    flagBytes[i] = data[228 + i];
                }

                savedCount = readIntAt(data, 235);
                autoFlag = readIntAt(data, 239);

                for (int player = 0; player < 2; player++){
                    playerStats[player][2] = data[244 + player];
                }

                //READ DOG DATA
                for (int dog = 0; dog < 5; dog++) {
                    for (int col = 0; col < 6; col++) {
                        // Dog data fills the tail of the record: columns 2 to 7 of each frameTable
                        // row, 6 bytes per dog from 246. Dog 4, column 7 lands on 275, the last
                        // byte of the 276-byte record. The bytes are widened back to short with
                        // sign extension.
                        frameTable[dog][2 + col] = (short) data[246 + (dog * 6) + col];
                    }
                }
                if (elapsed >= 0L) {
                    return true;
                }
                return true;
            }catch (Exception e){

                return false;
            }
        }else{
            try{
                RecordStore store;
                byte[] record;
                // The current record is read before the new one is built, so that slots with no
                // live actor can keep their old stats.
                if ((store = RecordStore.openRecordStore("Dogz2", true)).getNumRecords() == 0){
                    record = null;
                    store.closeRecordStore();
                }else{
                    record = store.getRecord(1);
                    store.closeRecordStore();
                }
                // The whole record is rebuilt each save; any offset not written below stays 0.
                byte[] newData = new byte[276];
                RecordStore rs = RecordStore.openRecordStore("Dogz2", true);
                // For each of the three actor slots the stats come from the live actor if present,
                // else from the previous record's 12 bytes, else from fixed defaults when no
                // record exists yet.
                for (int slot = 0; slot < 5 && slot <= 2; slot++){
                    if (actors[slot] != null){
                        for (int stat = 0; stat < 3; stat++) {
                            writeInt(newData, 0 + slot * 4 * 3 + (stat << 2), actors[slot].getStat(stat));
                        }
                    }else if (record != null){
                        System.arraycopy(record, 0 + slot * 4 * 3, newData, 0 + slot * 4 * 3, 12);
                    }else{
                        writeInt(newData, 0 + slot * 4 * 3 + 0, 9900);
                        writeInt(newData, 0 + slot * 4 * 3 + 4, 6000);
                        writeInt(newData, 0 + slot * 4 * 3 + 8, 6000);
                    }
                }
                writeInt(newData, 60, secondCountdown);
                for (int row = 0; row < 5; row++){
                    for (int col = 0; col < 5; col++){
                        // Status bytes are Actor.decayRates for every pair of indices
                        // 0 to 4 and stored row by row from 64. Loading does not read them back.
                        newData[64 + row * 5 + col] = Actor.decayRates[row][col];
                    }
                }
                // The save time is stored as an 8-byte long at 85, which loading reads back into
                // savedTime.
                writeLong(newData, 85, System.currentTimeMillis());

                newData[93] = (byte)volumeLevel;
                newData[94] = (byte)(savedFlag ? 1 : 0);
                newData[95] = (byte)(textPending ? 1 : 0);
                newData[96] = (byte)(altTextPending ? 1 : 0);
                newData[97] = (byte)checkpoint;
                // Saving also resets the live day count to the saved day, matching what loading
                // does.
                storyStep = checkpoint;
                newData[98] = (byte)pendingSlot;

                writeInt(newData, 111, bestRaceTime);

                for (int slot = 0; slot < 5; slot++) {
                    for (int flag = 0; flag < 2; flag++) {
                        newData[115 + (slot << 1) + flag] = slotFlags[slot][flag];
                    }
                }

                for (int slot = 0; slot < 5; slot++) {
                    for (int pos = 0; pos < 7; pos++) {
                        newData[125 + (slot * 7) + pos] = slotLabels[slot][pos];
                    }
                }

                newData[161] = raceResults[0];
                newData[162] = raceResults[1];
                newData[163] = raceResults[2];

                writeInt(newData, 164, bonusCount);
                writeInt(newData, 168, recordValue);

                for (int i = 0; i < 2; i++) {
                    newData[172 + i] = lastStatBytes[i];
                }
                for (int i = 0; i < 1; i++) {
                    newData[174 + i] = extraByte[i];
                }
                newData[175] = actor6Ordered;
                newData[176] = actor7Ordered;

                for (int i = 0; i < 5; i++) {
                    newData[177 + i] = unlockedArr[i];
                }
                for (int slot = 0; slot < 5; slot++) {
                    writeInt(newData, 182 + ((slot << 1) << 2), placements[slot][0]);
                    writeInt(newData, 182 + ((slot << 1) << 2) + 4, placements[slot][1]);
                }

                for (int i = 0; i < flagBytes.length; i++) {
                    newData[228 + i] = flagBytes[i];
                }

                writeInt(newData, 235, savedCount);
                writeInt(newData, 239, autoFlag);

                for (int player = 0; player < 2; player++) {
                    newData[244 + player] = (byte)playerStats[player][2];
                }

                //WRITE DOG DATA
                for (int dog = 0; dog < 5; dog++) {
                    for (int col = 0; col < 6; col++) {
                        // frameTable values are truncated to a byte here, so only values from -128
                        // to 127 come back unchanged on load.
                        newData[246 + (dog * 6) + col] = (byte)frameTable[dog][2 + col];
                    }
                }

                //COMMIT SAVE
                if (rs.getNumRecords() == 0){
                    rs.addRecord(newData, 0, newData.length);
                    rs.closeRecordStore();
                }else{
                    rs.setRecord(1, newData, 0, newData.length);
                    rs.closeRecordStore();
                }

                return true;
            }catch (Exception e){

                return false;
            }
        }
    }

    /**
     * Clears the running flag before handing off to pauseGame, so the game is already marked as
     * stopped when the pause logic runs.
     */
    private static void stopAndPause(){
        gameRunning = false;
        pauseGame();
    }

    /**
     * Prepares a race for runner 0 and enters the countdown phase. pets, hillX, playerStats,
     * frameTable and spriteSheets must already exist, because initStageData and buildObstacles
     * write into them without allocating.
     */
    private static void startLevel()
    {
        busy = false;
        finishRecorded = false;
        running = true;
        raceClock = 0;
        initStageData();
        buildObstacles();
        auxSprites = new AnimatedSprite[3];
        message = null;
        // This must follow initStageData, which replaces the sprites array; the runner waits in
        // state 50 until the countdown moves it to 100.
        setSpriteState(0, 50);
        leftSprite = new AnimatedSprite(spriteSheets[6], 0, 0);
        leftSprite.setAnimation(12);
        playerStats[0][4] = 0;
        playerStats[0][5] = 0;
        stopCurrentSound();
        // Together with raceClock set to 0 above, this starts the "3, 2, 1" countdown in
        // updateStage.
        raceState = 200;
        resetSpriteOffset(0);
    }

    /**
     * Always stops sound and clears the busy and running flags. When dropArrays is true it also drops the
     * race's sprite, pet and extra-sprite arrays and the message, so startLevel must run again
     * before the next race frame.
     */
    private static void releaseSprites(boolean dropArrays)
    {
        stopCurrentSound();
        if (dropArrays) {
            if (runners != null) {
                for (int i = 0; i < runners.length; i++) {
                    runners[i] = null;
                }
                runners = null;
            }
            if (pets != null) {
                for (int i = 0; i < pets.length; i++) {
                    pets[i] = null;
                }
                pets = null;
            }
            if (auxSprites != null) {
                for (int i = 0; i < auxSprites.length; i++) {
                    auxSprites[i] = null;
                }
                auxSprites = null;
            }
            message = null;
        }
        busy = false;
        running = false;

    }

    /**
     * Runs one logic tick and returns whether the race loop should continue. It returns true after
     * opening the pause menu, so the caller keeps looping while paused, and running becomes false
     * once updateStage reaches phase 600.
     */
    private static boolean tickFrame()
    {
        if (keys[14] < 0) {
            // The pause key remembers the playing sound before the menu opens; while paused the
            // key is ignored and the tick goes on.
            pausedSoundId = currentSoundId;
            if (!paused) {

                toggleMenu(true);
                return true;
            }
        }

        // The clock is clamped at zero, so a negative frame delta can never make the countdown
        // thresholds go backwards past the start.
        raceClock = (int) (raceClock + frameDelta);
        if (raceClock<0) {
            raceClock = 0;
        }
        updateStage();
        advanceTrackIndex(0);
        // The action fires on a key press, and also every tick while the runner is in state 300.
        if ((keys[5] == 1) || (runners[0][0]==300)) {
            handleEvent(0);
        }
        return running;
    }

    /**
     * Draws the race into the back buffer. In phase 600 the track, obstacles and runner are
     * skipped, but the HUD, message and dialog layers are still drawn.
     */
    private static void renderFrame()
    {

        if (raceState != 600) {
            // The runner's state machine is advanced here, during drawing, and only while racing
            // and not busy.
            if ((!busy) && (raceState == 300)) {
                updateSprite(0);
            }
            // The scrolling background is clipped to the band from y 13 to 107. The clip is then
            // restored to the full 128x128 screen for the sprites.
            backBufferGraphics.setClip(0, 13, 128, 95);
            drawScrolling(0);
            backBufferGraphics.setClip(0, 0, 128, 128);
            drawObstacles(0, 44, 94);
            drawSprite(0);
            drawAuxSprite(0);
            drawHills(0, 44, 94);
        }
        refreshTopBar();
        drawSpeedGauge(0);
        refreshStatusLine();
        drawMessageBox();
        if (barVisible) {
            // The ball layer shows the aim meter while the runner is in the aim game (state 1800)
            // and the ball otherwise.
            if (runners[0][0] == 1800) {
                drawBarVertical();
            } else {
                drawBarHorizontal();
            }
        }
        if ((gameState == 46) || (gameState == 47)) {
            updateMenu();
        }

    }

    /**
     * Advances the race phase from the clock. Phase 200 shows a countdown by time; for example
     * raceClock 1500 shows "2". Phase 300 tracks race times and the finish, and phase 600 ends the
     * loop.
     */
    private static void updateStage() {
        switch (raceState) {
            case 200:
                if (raceClock < 1000) {
                    message = "3".getBytes();
                } else if (raceClock < 2000) {
                    message = "2".getBytes();
                } else if (raceClock < 3000) {
                    message = "1".getBytes();
                } else if (raceClock < 3500) {
                    message = getResource(282);
                    setSpriteState(0, 100);
                    setSpriteState(1, 100);
                    stopCurrentSound();
                    playSound(0, 0);
                    raceClock = 0;
                    raceState = 300;
                }
                break;
            case 300:
                // Race times are copied from the clock until the result has been handled; runner
                // 1's time freezes once it reaches state 1500.
                if (!finishRecorded) {
                    runners[0][17] = raceClock;
                    if (runners[1][0] != 1500) {
                        runners[1][17] = raceClock;
                    }
                }
                // Runner 0 reaching state 1500 has finished. The first such tick records the
                // result and sets finishRecorded so it runs only once. Later ticks count menuDelay,
                // and after 56 of them the phase moves to 600.
                if (runners[0][0] == 1500) {
                    menuDelay++;
                    if (!finishRecorded) {
                        if (runners[0][17] < bestRaceTime) {
                            bestRaceTime = runners[0][17];
                        }
                        // A stored best below 10, such as the 0 left in a fresh record, is
                        // replaced by this run's time.
                        if (bestRaceTime<10) {
                            bestRaceTime = runners[0][17];
                        }
                        // Only a time under timeLimit takes the branch that saves progress and
                        // sets raceResults[0] to 2; other results set it to 1 and show a different
                        // message.
                        if (runners[0][17] < timeLimit) {
                            leftSprite.setAnimation(12);
                            message = getResource(28);
                            raceResults[0] = 2;
                            saveOrLoad(true);
                        } else {
                            leftSprite.setAnimation(14);
                            message = getResource(27);
                            raceResults[0] = 1;
                        }
                        // Both runners' times are added to running totals in playerStats row 0,
                        // which startLevel clears before each race.
                        playerStats[0][4] += runners[0][17];
                        playerStats[0][5] += runners[1][17];
                        finishRecorded = true;
                    } else if (menuDelay > 55) {
                        menuDelay = 0;
                        raceState = 600;

                    }
                } else if (raceClock >= 1000) {
                    message = null;
                }

                break;
            case 600:
                running = false;
                break;
        }
    }

    /**
     * Allocates fresh runner rows and sets up runner 0 from the chosen dog's frameTable entries,
     * then creates its pet sprite. pets must already be allocated with at least one slot.
     */
    private static void initStageData() {
        runners = new int[3][25];

        runners[0][18] = chosenDog;

        runners[0][2] = frameTable[runners[0][18]][3];
        runners[0][3] = frameTable[runners[0][18]][4];
        // Dog 4 takes column 2 of its row from column 6 directly. Every other dog uses column 5
        // divided by 3, plus 1; for example 7 gives 3.
        if (runners[0][18] == 4) {
            runners[0][4] = frameTable[runners[0][18]][6];
        } else {
            runners[0][4] = frameTable[runners[0][18]][5] / 3 + 1;
        }
        runners[0][7] = 0;
        // Column 8 starts at the same 88 as the resting y in column 10, which later states restore
        // it from.
        runners[0][8] = 88;
        runners[0][9] = 84;
        runners[0][10] = 88;
        runners[0][15] = 0;
        runners[0][16] = 0;
        runners[0][11] = 1;

        runners[0][17] = 0;
        pets[0] = new AnimatedSprite(spriteSheets[21 + chosenDog], 0, 0);
        pets[0].palette = chosenDog;
        pets[0].setAnimation(3);
    }

    /**
     * Steps one runner's state machine. Each state's step 0 runs once on entry, because
     * setSpriteState resets the step column to 0, and sets the animation. Later steps wait for the
     * animation to finish or for a condition before moving on. Normal running is state 100.
     */
    private static void updateSprite(int runner)
    {

        switch (runners[runner][0]) {
            case 50:
            case 1500:
                // States 50 and 1500 only set the idle animation once and then hold.
                switch (runners[runner][19]) {
                    case 0:
                        pets[runner].setAnimation(3);
                        runners[runner][19]++;
                }

                break;
            case 300:
                switch (runners[runner][19]) {
                    case 0:
                        runners[runner][14] = 100;
                        pets[runner].setAnimation(7);

                        runners[runner][19]++;
                        break;
                    case 1:
                        // While in state 300 the runner keeps advancing by getSteerSpeed along the
                        // type-0 obstacle; leaving its middle stretch sends it to state 900 and
                        // hides runner 0's ball.
                        if (isOutsideRampMiddle(runner)) {
                            setSpriteState(runner, 900);
                            if (runner == 0) {
                                barVisible = false;
                            }
                        }
                        runners[runner][7] += getSteerSpeed(runner);
                }

                break;
            case 400:
                switch (runners[runner][19]) {
                    case 0:
                        pets[runner].setAnimation(42);
                        resetSpriteOffset(runner);

                        runners[runner][19]++;
                        break;
                    case 1:
                        moveSprite(runner);
                        if (pets[runner].isLastFrame()) {
                            resetSpriteOffset(runner);
                            pets[runner].setAnimation(3);
                            runners[runner][19]++;
                        }
                        break;
                    case 2:
                        setSpriteState(runner, 100);

                        break;
                }

                break;
            case 100:
                switch (runners[runner][19]) {
                    case 0:
                        runners[runner][14] = 0;
                        pets[runner].setAnimation(20);

                        runners[runner][19]++;
                        break;
                    case 1:
                        // Running adds getRunSpeed to the distance each step. Reaching the start
                        // of the next obstacle (its type becomes the command) leads to the command
                        // wait (1100), and standing on the finish obstacle (type 254) leads to
                        // state 1500.
                        runners[runner][7] += getRunSpeed(runner);

                        if (reachedObstacle(runner)) {
                            setSpriteState(runner, 1100);
                        }
                        if ((runners[runner][15] > -1) &&
                                (obstacles[runners[runner][15]][0] == 254)) {
                            setSpriteState(runner, 1500);
                        }
                        break;
                }

                break;
            case 200:
                switch (runners[runner][19]) {
                    case 0:
                        pets[runner].setAnimation(130);

                        resetSpriteOffset(runner);
                        // The jump state lifts y by 10 on entry and then moves with the animation.
                        // When the animation ends it goes to state 300, which brings the runner
                        // back down.
                        runners[runner][8] -= 10;

                        runners[runner][19]++;
                        break;
                    case 1:
                        moveSprite(runner);
                        if (pets[runner].isLastFrame()) {
                            resetSpriteOffset(runner);

                            pets[runner].setAnimation(3);

                            runners[runner][19]++;
                        }
                        break;
                    case 2:
                        setSpriteState(runner, 300);
                        break;
                }

                break;
            case 1700:
                switch (runners[runner][19]) {
                    case 0:
                        // Entry drops y 10 below its resting value; past the obstacle's middle
                        // stretch it is raised by 10 again before running resumes.
                        runners[runner][8] = runners[runner][10];
                        runners[runner][8] += 10;
                        pets[runner].setAnimation(123);

                        barVisible = false;
                        runners[runner][19]++;
                        break;
                    case 1:
                        if (pets[runner].isLastFrame()) {
                            pets[runner].setAnimation(7);

                            runners[runner][19]++;
                        }
                        break;
                    case 2:
                        runners[runner][7] += getSteerFailSpeed(runner);
                        if (isOutsideRampMiddle(runner)) {
                            runners[runner][8] -= 10;
                            setSpriteState(runner, 100);
                        }
                        break;
                }

                break;
            case 1600:
                switch (runners[runner][19]) {
                    case 0:
                        if (runner == 0) {
                            // Runner 0 plays animation 130 after a hit in the aim game and 131
                            // after a miss; hitFlag is cleared so the next entry starts as a miss.
                            // Other runners always use 130.
                            if (hitFlag) {
                                hitFlag = false;
                                pets[runner].setAnimation(130);
                            } else {
                                pets[runner].setAnimation(131);
                            }
                        } else {
                            pets[runner].setAnimation(130);
                        }
                        resetSpriteOffset(runner);

                        runners[runner][19]++;
                        break;
                    case 1:
                        moveSprite(runner);
                        if (pets[runner].isLastFrame()) {
                            resetSpriteOffset(runner);

                            pets[runner].setAnimation(3);

                            runners[runner][19]++;
                        }
                        break;
                    case 2:
                        setSpriteState(runner, 100);
                        break;
                }

                break;
            case 1800:
                // The aim game shows resource 261 every tick. On entry the marker starts 10 below
                // barY, and markerVel takes a random sign of 2.
                message = getResource(261);
                switch (runners[runner][19]) {
                    case 0:
                        barX = 112;
                        barY = 33;

                        markerVel = randomInRange(-1, 2) > 0 ? -2 : 2;
                        markerX = (barX + 10);
                        markerY = (barY + 10);

                        barVisible = true;
                        runners[runner][19]++;

                        break;
                    case 1:
                        if (keys[5] == 1) {
                            // a hit only counts while the marker is inside the target bar
                            if ((markerY + markerSize >= barY + barEndLength) &&
                                    (markerY + markerSize <= barY + barEndLength + barTargetLength)) {
                                hitFlag = true;
                            } else {
                                hitFlag = false;
                            }
                            setSpriteState(runner, 1600);
                            barVisible = false;
                        } else {
                            // Without a press, the marker moves by markerVel and reverses at speed
                            // 3 between barY + markerSize and barY + markerRange, staying within
                            // that span.
                            markerY += markerVel;
                            if (markerY + markerSize >= barY + markerRange) {
                                markerVel = -3;
                            } else if (markerY <= barY + markerSize) {
                                markerVel = 3;
                            }
                        }
                        break;
                }

                break;
            case 900:
                // Snaps y back to its resting value and resumes running straight away, with no
                // animation step.
                runners[runner][8] = runners[runner][10];
                setSpriteState(runner, 100);
                break;
            case 1100:
                // A pending command 0 is consumed immediately and starts the jump state, before
                // the wait message or timestamp are set.
                if (moveCommand[runner] == 0) {
                    setSpriteState(runner, 200);
                    moveCommand[runner] = -1;
                    break;
                }
                message = getResource(261);
                switch (runners[runner][19]) {
                    case 0:
                        runners[runner][13] = raceClock;
                        pets[runner].setAnimation(11);
                        runners[runner][19]++;
                        break;
                    case 1:
                        if (moveCommand[runner] == 4) {

                            setSpriteState(runner, 1800);
                        } else if ((raceClock > runners[runner][13] + 300) &&
                                ((moveCommand[runner] == 2) || (moveCommand[runner] == 4))) {
                            setSpriteState(runner, 1600);

                            moveCommand[runner] = -1;
                        }
                        break;
                }

                break;
        }

    }

    /**
     * Changes a runner's state and rewinds its step to 0, so the new state's entry step runs on
     * the next update.
     */
    private static void setSpriteState(int runner, int newState)
    {
        runners[runner][0] = newState;
        runners[runner][19] = 0;
    }

    private static void drawScrolling(int runner)
    {

        // The background tile is 132 pixels wide, so the offset stays within -131 to 0. For
        // example, distance 200 gives -68, and the two copies at -68 and 64 cover the 128-pixel
        // screen.
        int x = -runners[runner][7] % 132;

        // the background image is drawn twice so the scroll wraps around
        backBufferGraphics.drawImage(backBuffer, x, 13, 0);
        backBufferGraphics.drawImage(backBuffer, x + 132, 13, 0);
        int markerX;
        // The start marker is drawn at 29 minus the distance, only while the distance is under
        // 128, until it has scrolled off the left edge.
        if ((markerX = -runners[runner][7]) > -128) {
            spriteSheets[17].paintModule(backBufferGraphics, 4, 29 + markerX, 13, 0, 0, 0);
        }

    }

    /**
     * Fills up to 32 course rows for course settings 0 to 2; each add helper fills rows from the
     * given index and returns the next free one. It then chains the start positions and records
     * hill positions and the total track length.
     */
    private static void buildObstacles() {
        obstacles = new int[32][4];
        switch (playerStats[0][1]) {
            case 0:
            case 1:
            case 2:
                int next = addGapMarker(0);
                next = addBoost(next);
                next = addRamp(next);
                next = addGap(next);
                next = addBoost(next);
                next = addGap(next);
                next = addBarrier(next);
                next = addRamp(next);
                next = addGapMarker(next);
                next = addBoost(next);
                next = addGapMarker(next);
                next = addBarrier(next);
                next = addGapMarker(next);
                next = addBoost(next);
                next = addBarrier(next);
                next = addBarrier(next);
                next = addGap(next);
                next = addRamp(next);
                next = addGap(next);
                next = addRamp(next);
                next = addGap(next);
                next = addBarrier(next);
                next = addRamp(next);
                next = addGap(next);
                next = addRamp(next);
                next = addGap(next);
                addFinishMarker(next);
                break;
        }
        obstacles[0][3] = 100;
        int hillCount = 0;
        // each obstacle starts where the previous one ends; type 4 positions are kept as hills
        for (int row = 1; row < obstacles.length; row++) {
            obstacles[row][3] = (obstacles[(row - 1)][3] + obstacles[(row - 1)][1]);
            if (obstacles[row][0] == 4) {
                hillX[hillCount++] = obstacles[row][3];
            }
        }
        // The track length is the end of the last row, which equals the end of the last row
        // actually added.
        trackLength = obstacles[(obstacles.length - 1)][3] +
                obstacles[(obstacles.length - 1)][1];
    }

    /**
     * Draws the hill sprite, frame 5 of sheet 10, for each type-4 obstacle in view. hillX is
     * ascending, so the loop returns at the first hill starting past the right edge.
     */
    private static void drawHills(int runner, int screenX, int baseY)
    {
        int xOff = -runners[runner][7] + screenX;

        for (int j = 0; j < hillX.length; j++) {
            if (hillX[j] + xOff <= 128) {
                // A hill is drawn only if its right end, 84 pixels past its start, has not yet
                // scrolled off the left edge.
                if (hillX[j] + 31 + 53 + xOff >= 0) {
                    spriteSheets[10].paintModule(backBufferGraphics, 5,
                            hillX[j] + xOff + 12, baseY + 2, 0, 0, 0);
                }
            } else {
                return;
            }
        }
    }

    /**
     * Draws the obstacles overlapping the 128-pixel screen. Each row's x is its track position
     * minus the runner's distance plus screenX, and the loop stops at the first row past the
     * right edge.
     */
    private static void drawObstacles(int runner, int screenX, int baseY) {
        int xOff;
        int yOff;
        xOff = -runners[runner][7] + screenX;
        yOff = baseY;

        for (int j = 0; j < obstacles.length; j++) {
            if (obstacles[j][3] + xOff <= 128) {
                if (obstacles[j][3] + obstacles[j][1] + xOff >= 0) {
                    if (obstacles[j][0] != 255) {
                        // The finish is drawn 12 pixels above the baseline, and drawing stops
                        // there, so rows after the finish are never drawn.
                        if (obstacles[j][0] == 254) {

                            spriteSheets[17].drawFrame(backBufferGraphics, 7, obstacles[j][3] + xOff,
                                    yOff - 12, 0);

                            return;
                        }
                        if (obstacles[j][0] == 0) {
                            // Type 0 is centred on its span, 4 pixels left of the midpoint; for
                            // example, a 40-long row at screen x 10 draws at 26.
                            spriteSheets[10].paintModule(backBufferGraphics, obstacles[j][0],
                                    obstacles[j][3] + xOff + obstacles[j][1] / 2 - 4, yOff, 0, 0, 0);
                        } else if (obstacles[j][0] == 2) {
                            spriteSheets[10].paintModule(backBufferGraphics, obstacles[j][0],
                                    obstacles[j][3] + xOff + 12, yOff + 10, 0, 0, 0);
                        } else if (obstacles[j][0] == 4) {
                            spriteSheets[10].paintModule(backBufferGraphics, obstacles[j][0],
                                    obstacles[j][3] + xOff + 12, yOff + 2, 0, 0, 0);
                        } else {
                            // Any other type is drawn from sheet 17, using its type value as the
                            // frame index.
                            spriteSheets[17].paintModule(backBufferGraphics, obstacles[j][0],
                                    obstacles[j][3] + xOff, yOff, 0, 0, 0);
                        }
                    }
                }
            } else {
                return;
            }
        }
    }

	/*
	 * Runs a two-pet race mode as a state machine driven by the static field gameState. Each frame,
	 * updateRaceMode adds the frame time, flags a repaint on key presses, lets handleInput make the
	 * key-driven transitions and then updateState make the automatic ones. It returns isActive, which
	 * goes false when the mode is left. renderState draws the screen for the current state: static
	 * layers are redrawn only when needsRepaint is set, and the frame is composed through
	 * backBufferGraphics. All state is shared statics: playerStats and playerChoice hold the pet
	 * selection, while runners (a row per runner) and obstacles move the runners along the track. initRace must run before
	 * the loop.
	 */

    /**
     * Resource pack that initRace opens to read hudTable.
     */
    static final String RACE_RES = "/15";

    /**
     * Size of the gauge drawn by drawGauge; its inner band inset scales from GAUGE_W.
     */
    static final int GAUGE_W = 40;
    static final int GAUGE_H = 4;
    static int state;
    static int subState;
    static int deltaTime;
    static byte[] itemBytes;
    static boolean shouldFallExit;
    static int lapCount;
    static boolean isLoaded;
    static int selectedSlot = -1;
    static boolean isDemo;
    static boolean soundOn = true;
    static boolean isSaved;
    static int hudWidth;
    static int hudHeight;
    static int charCounter;
    static boolean hasDialog;
    static byte raceStep = 0;
    static int bestSeconds;
    static int totalSeconds;
    static int dialogResult;
    static int forceRedrawBits;
    static int hitCount;
    static int menuTimer;
    static int animTimer;
    static int selectedIndex;
    static int nameCursor;
    static int timeLimit;
    static AnimatedSprite rightSprite;
    static int menuCursor;
    static int playerSlot;
    static int joinedSlot;
    static int elapsedMs;
    static boolean isActive;
    static boolean isReady;
    /**
     * Menu entries taken by slot 0 and slot 1, or -1 for none; -1 never equals a cursor value 0 to
     * 2.
     */
    static int[] playerChoice;
    /**
     * First visible row of the three-entry list, of which two rows show at once.
     */
    static int menuScrollTop;
    static short[][] hudTable;
    static boolean isTeamMode;
    static int[] lapCounts;
    static int[] lapTimes;
    static int totalTime;
    static int targetTime;

    private static boolean updateRaceMode() {
        elapsedMs = (int) (elapsedMs + frameDelta);
        // Any advance or back key forces the static layers to be rebuilt on the next draw.
        if (keys[5] == 1 || keys[15] < 0 || keys[14] < 0) {
            needsRepaint = true;
        }
        // Input runs before updateState so that a state set by a key is processed in the same
        // frame: confirming in 104 sets 300, and updateState then starts the race and moves on to
        // 310 before returning.
        handleInput();
        updateState();
        return isActive;
    }

    private static void renderState() {
        switch (racePhase) {
            case 101:
            case 108:
                // The start and dialog states only reset name entry here; they draw nothing.
                nameCursor = 0;
                finishRecorded = false;
                return;
            case 102:
            case 103:
                drawSelectionScreen(playerSlot);
                return;
            case 104:
                drawTrackView();
                return;
            case 106:
                drawTrackView();
                return;
            case 111:
                drawMenuScreen(0);
                return;
            case 310:
                renderFrame();
                return;
            default:
                // Any other state draws only when gameState is 46 or 47.
                if (gameState == 46 ||
                        gameState == 47) {
                    updateMenu();
                }
                return;
        }
    }

    /**
     * Throughout, keys[5]==1 or keys[15]<0 means advance and keys[14]<0 means
     * back. Cases that break instead of returning fall through to the final line and end the loop
     * by clearing isActive.
     */
    private static void handleInput() {
        switch (racePhase) {
            case 101:
                if (keys[5] == 1 || keys[15] < 0) {
                    playerSlot = 0;
                    racePhase = 107;
                }
                // Back is tested after advance, so when both are pressed the dialog path wins.
                if (keys[14] < 0) {
                    openDialog(1, 62, 14, 2, -1, 1, null, -1);
                    // dialogResult is set to nonzero right away, so state 108 returns to 101
                    // unless something else clears it first.
                    dialogResult = 1;
                    racePhase = 108;
                    return;
                }
                return;
            case 102:
                if (keys[14] < 0) {
                    // Slot 1 steps back to slot 0; slot 0 leaves to the menu state 111 with both
                    // choices cleared.
                    if (playerSlot > 0) {
                        playerSlot--;
                        playerChoice[0] = -1;
                    } else {
                        racePhase = 111;
                        clearSelection();
                        playerSlot = 0;
                    }
                    // Runs after the slot change, so going back from slot 1 also erases slot 0's
                    // stored pick.
                    playerStats[playerSlot][2] = -1;
                }
                if (keys[5] == 1 || keys[15] < 0) {
                    // Locked entries are ignored, and the second player cannot take the first
                    // player's pet.
                    if (slotFlags[menuCursor][0] == 0 || playerSlot == 1 && menuCursor == playerChoice[0]) {
                        return;
                    }
                    playerStats[playerSlot][2] = menuCursor;
                    // The pet sprite comes from the sheet that frameTable names for this entry,
                    // starting at frame 30.
                    pets[playerSlot] = new AnimatedSprite(spriteSheets[frameTable[menuCursor][0]], 0, 0);
                    pets[playerSlot].setModule(30);
                    // In solo mode one pick goes straight to the track view; in team mode slot 0
                    // advances to slot 1, and slot 1 moves on to the confirm state 103.
                    if (!isTeamMode) {
                        racePhase = 104;
                        chosenDog = menuCursor;
                        return;
                    }
                    if (playerSlot >= 1) {
                        if (effectSprite != null) {
                            // Fixed-point coordinates: 4096>>8 is 16 and 80128>>8 is 313.
                            effectSprite.originX = 4096;
                            effectSprite.originY = 80128;
                            effectSprite.setModule(0);
                        }
                        racePhase = 103;
                        joinedSlot = menuCursor;
                        playerChoice[1] = joinedSlot;
                    } else {
                        playerSlot++;
                        chosenDog = menuCursor;
                        playerChoice[0] = chosenDog;
                    }
                }
                // Cursor moves through three entries, two of them visible at once
                if (keys[1] == 1) {
                    // Wrapping up from entry 0 lands on entry 2 with scroll top 2-2+1=1, so rows 1
                    // and 2 show; moving above the window pulls the scroll top up to the cursor.
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = 2;
                        menuScrollTop = menuCursor - 2 + 1;
                        needsRepaint = true;
                    } else if (menuCursor < menuScrollTop) {
                        menuScrollTop = menuCursor;
                        needsRepaint = true;
                    }
                }
                if (keys[2] == 1) {
                    // Wrapping past entry 2 resets both values to 0. Otherwise, with the scroll
                    // top at 0, moving from 1 to 2 gives 2>=0+2, so the window scrolls to top 1.
                    menuCursor++;
                    if (menuCursor > 2) {
                        menuScrollTop = 0;
                        menuCursor = 0;
                        needsRepaint = true;
                        return;
                    }
                    if (menuCursor >= menuScrollTop + 2) {
                        menuScrollTop++;
                        needsRepaint = true;
                        return;
                    }
                }
                return;
            case 103:
                // Back from the team confirm returns to picking for slot 1 and clears that slot's
                // pick and the cursor.
                if (keys[14] < 0) {
                    if (effectSprite != null) {
                        effectSprite.setModule(-1);
                    }
                    playerSlot = 1;
                    playerStats[playerSlot][2] = -1;
                    racePhase = 102;
                    playerChoice[1] = -1;
                    menuCursor = 0;
                    menuScrollTop = 0;
                }
                if (keys[5] != 1 && keys[15] >= 0)
                    return;
                if (effectSprite != null) {
                    effectSprite.setModule(-1);
                }
                isReady = false;
                racePhase = 104;
                return;
            case 104:
                // Advance starts a solo race (300) or the team path (400).
                if (keys[5] == 1 || keys[15] < 0) {
                    if (!isTeamMode) {
                        racePhase = 300;
                    } else {
                        racePhase = 400;
                    }
                }
                // Back re-shows the effect sprite and returns to whichever pick screen led here;
                // it is tested after advance, so it overrides it.
                if (keys[14] < 0) {
                    if (effectSprite != null) {
                        effectSprite.originX = 4096;
                        effectSprite.originY = 80128;
                        effectSprite.setModule(0);
                    }
                    racePhase = isTeamMode ? 103 : 102;
                    return;
                }
                return;
            case 106:
                // Result screen: advance goes back to the menu with both choices cleared.
                if (keys[5] != 1 && keys[15] >= 0)
                    return;
                racePhase = 111;
                clearSelection();
                playerSlot = 0;
                return;
            case 107:
                if (keys[5] != 1 && keys[15] >= 0)
                    return;
                menuCursor = 0;
                menuScrollTop = 0;
                racePhase = 111;
                playerSlot = 0;
                return;
            case 108:
                // While dialogResult is nonzero the dialog returns to the start state; zero ends
                // the mode through the break.
                if (dialogResult != 0) {
                    racePhase = 101;
                    return;
                }
                break;
            case 110:
                if (keys[5] != 1 && keys[15] >= 0)
                    return;
                isActive = false;
                return;
            case 111:
                // Advance opens pet selection at the top of the list; back breaks out and ends the
                // mode.
                if (keys[5] == 1 || keys[15] < 0) {
                    racePhase = 102;
                    menuCursor = 0;
                    menuScrollTop = 0;
                }
                if (keys[14] < 0) {
                    break;
                }
                return;
            case 134:
                // Advance moves to the team state 400.
                if (keys[5] != 1 && keys[15] >= 0)
                    return;
                racePhase = 400;
                return;
            case 531:
                if (keys[5] != 1 && keys[15] >= 0)
                    return;
                break;
            default:
                return;
        }
        // Shared exit for every case that breaks: the next updateRaceMode returns false.
        isActive = false;
    }

    /**
     * Transitions that need no key: each runs once and then hands over to a state that handleInput
     * or renderState serves.
     */
    private static void updateState() {
        switch (racePhase) {
            case 100:
                clearKeys();
                racePhase = 101;
                return;
            case 105:
                // Totals are copied here, before state 106 is drawn, because drawTrackView zeroes
                // playerStats[*][4] every frame.
                totalTime = playerStats[0][4] + playerStats[1][4];
                targetTime = playerStats[0][5] + playerStats[1][5];
                racePhase = 106;
                return;
            case 109:
                clearKeys();
                // A total within the target stores 2 at raceResults[selectedIndex]; a slower total
                // stores 1.
                if (totalTime <= targetTime) {
                    raceResults[selectedIndex] = 2;
                    if (storyStep == 54) {}
                } else {
                    raceResults[selectedIndex] = 1;
                }
                racePhase = 110;
                return;
            case 300:
                playerSlot = 0;
                // Resets to slot 0 and starts the race, which then runs each frame in 310.
                startLevel();
                racePhase = 310;
                return;
            case 310:
                // tickFrame returning false ends the race and moves to 320.
                if (!tickFrame()) {
                    racePhase = 320;
                    return;
                }
                break;
            case 320:
                releaseSprites(false);
                // If isReady, initRace resets to menu state 111, and the assignment that follows
                // then overrides this with 100; otherwise the result is scored via 105.
                if (isReady) {
                    initRace();
                    racePhase = 100;
                    return;
                }
                playerSlot = 0;
                racePhase = 105;
                return;
            case 530:
                // 530 moves to 531, where advance ends the mode.
                racePhase = 531;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the mode menu. A nonzero hideIcon drops the second icon, passing -1 instead of 49.
     */
    private static void drawMenuScreen(int hideIcon) {
        // The title bar is drawn through screenGraphics only when a repaint was requested.
        if (needsRepaint) {
            drawTitleBar(screenGraphics, 273);
            needsRepaint = false;
        }
        backBufferGraphics.setColor(64, 112, 240);
        backBufferGraphics.fillRect(0, 0, 128, 17);
        backBufferGraphics.drawImage(backBuffer, 0, 0, 0);
        drawPanelFrame(backBufferGraphics);
        // The highlight window sits lower in team mode, where a third line is shown.
        drawHighlight(19, !isTeamMode ? 57 : 73, 88, 14);
        menuSprite.currentPalette = 0;
        menuSprite.drawBytes(backBufferGraphics, getResource(274), 64, 32, 17);
        menuSprite.drawBytes(backBufferGraphics, getResource(275), 64, 60, 17);
        if (isTeamMode) {
            menuSprite.currentPalette = 1;
            menuSprite.drawBytes(backBufferGraphics, getResource(276), 64, 76, 17);
        } else {
            menuSprite.currentPalette = 1;
            menuSprite.drawBytes(backBufferGraphics, getResource(275), 64, 60, 17);
        }
        // The clip is reset to the full 128x128 screen before the icons are drawn.
        backBufferGraphics.setClip(0, 0, 128, 128);
        drawInfoLabels(50, hideIcon != 0 ? -1 : 49, true);
    }

    /**
     * Draws a rounded frame with a white inner area inset by 5 pixels and three divider lines.
     */
    private static void drawPanelFrame(Graphics g) {
        g.setColor(144, 96, 56);
        g.fillRoundRect(10, 20, 108, 91, 10, 10);
        g.setColor(0x00ffffff);
        g.fillRect(15, 25, 98, 81);
        g.setColor(0);
        // For i of 1 and 2 the line y is 40+2i, so 42 and 44; for i of 3 it is 40+63=103.
        for (int i = 1; i <= 3; i++)
            g.drawLine(20, 40 + (i > 2 ? 63 : 2 * i), 108, 40 + (i > 2 ? 63 : 2 * i));

    }

    /**
     * Shared by states 104 and 106; shows the track details and zeroes both players' [4] times
     * each frame.
     */
    private static void drawTrackView() {
        playerStats[0][4] = 0;
        playerStats[1][4] = 0;
        if (needsRepaint) {
            drawDetails(screenGraphics);
            needsRepaint = false;
        }
        backBufferGraphics.drawImage(backBuffer, 0, 0, 0);
        backBufferGraphics.setClip(0, 0, 128, 128);
        // Icon 49 appears only in state 104, where advance starts the race.
        drawInfoLabels(50, racePhase == 104 ? 49 : -1, true);
    }

    /**
     * Draws pet selection for the given slot and places the effect sprite over that slot.
     */
    private static void drawSelectionScreen(int slot) {
        if (needsRepaint) {
            drawMainMenu(screenGraphics);
            needsRepaint = false;
            effectSprite.setModule(0);
            // Slot 0 gives x 35+0+8=43 and slot 1 gives 35+45+8=88, both shifted into 8-bit fixed
            // point; 31744>>8 is y 124.
            effectSprite.originX = (35 + (slot * 45) + 8) << 8;
            effectSprite.originY = 31744;
        }
        backBufferGraphics.drawImage(backBuffer, 0, 0, 0);
        // Cursor frame blinks every other pair of frames
        if (racePhase != 103 && ((frameCounter >> 1 & 1) == 0)) {
            // Visible row 0 frames at y 50 and row 1 at y 78, 28 pixels apart.
            int frameY = 50 + ((menuCursor - menuScrollTop) * 28);
            backBufferGraphics.setColor(15775744);
            // A 16x16 and an 18x18 rectangle, offset by one pixel, give a two-pixel border.
            backBufferGraphics.drawRect(14, frameY, 16, 16);
            backBufferGraphics.drawRect(13, frameY - 1, 18, 18);
        }
        backBufferGraphics.setClip(0, 0, 128, 128);
        // Icon 51 appears only when the entry is unlocked and is not slot 0's pick, close to the
        // rule handleInput uses to accept a pick.
        if (slotFlags[menuCursor][0] != 0 && menuCursor != playerChoice[0])
            drawInfoLabels(51, 49, true);
        else
            drawInfoLabels(-1, 49, true);
        // An entry already taken by slot 1 draws icon 50 over that.
        if (playerChoice[1] == menuCursor)
            drawInfoLabels(50, 49, true);
    }

    /**
     * Bottom bar of 20 rows from y 108, with a black line at 108 and a white line at 109 above the
     * fill; the text starts at x 49.
     */
    private static void drawBottomText(String text) {
        backBufferGraphics.setColor(barColor);
        backBufferGraphics.fillRect(0, 108, 128, 20);
        backBufferGraphics.setColor(0x00000000);
        backBufferGraphics.fillRect(0, 108, 128, 1);
        backBufferGraphics.setColor(0x00ffffff);
        backBufferGraphics.fillRect(0, 109, 128, 1);
        menuSprite.currentPalette = 1;
        menuSprite.drawString(backBufferGraphics, text, 49, 110, 0);
        drawInfoLabels(-1, 53, false);
    }

    /**
     * Top bar of 13 rows with a white line at y 12 and a black line at 13. During a race (310) it
     * adds a progress track with a marker at position distance.
     */
    private static void drawTopBar(int distance) {
        backBufferGraphics.setColor(barColor);
        backBufferGraphics.fillRect(0, 0, 128, 13);
        backBufferGraphics.setColor(0);
        backBufferGraphics.fillRect(0, 13, 128, 1);
        backBufferGraphics.setColor(0x00ffffff);
        backBufferGraphics.fillRect(0, 12, 128, 1);
        if (racePhase == 310) {
            backBufferGraphics.setColor(16285880);
            backBufferGraphics.fillRect(10, 4, 108, 2);
            backBufferGraphics.setColor(0);
            backBufferGraphics.drawRect(10, 4, 108, 2);
            // trackLength must be positive. With trackLength 2000 and distance 1000, the marker x is
            // 10+1000*108/2000=64; min keeps it at or before x 118.
            int markerX = 10 + ((Math.min(distance, trackLength) * 108) / trackLength);
            backBufferGraphics.setColor(65280);
            backBufferGraphics.fillRect(markerX, 2, 4, 7);
        }
    }

    // Formats milliseconds as mm:ss.cc, capped at 99:59.99
    private static String formatTime(int time, int withTotals) {
        // Built by string concatenation; each field is padded to two digits.
        String text = "";
        // A nonnegative withTotals adds both players' stored [4] times, so refreshStatusLine, which passes
        // 0, shows run time plus those totals.
        if (withTotals >= 0)
            time = time + playerStats[0][4] + playerStats[1][4];
        // For 83456 ms: 1 minute, 83-60=23 seconds, and (83456-23000-60000)/10=45 hundredths,
        // giving 01:23.45.
        int minutes = time / 1000 / 60;
        int seconds = (time / 1000) - (minutes * 60);
        int hundredths = (time - (seconds * 1000) - (minutes * 60 * 1000)) / 10;
        // Any value of 100 minutes or more shows the fixed maximum.
        if (minutes > 99) {
            minutes = 99;
            seconds = 59;
            hundredths = 99;
        }
        if (minutes < 10)
            text = text + "0" + minutes;
        else
            text = text + minutes;
        text = text + ":";
        if (seconds < 10)
            text = text + "0" + seconds;
        else
            text = text + seconds;
        text = text + ".";
        if (hundredths < 10)
            text = text + "0" + hundredths;
        else
            text = text + hundredths;
        return text;
    }

    /**
     * Draws a 40x4 gauge at (x,y): a background, a middle band inset by insetPercent of the width
     * from each side, a fill of fill pixels from the left, and outlines of the whole and of the
     * band.
     */
    private static void drawGauge(int x, int y, int fill, int insetPercent) {
        // For insetPercent of 30 the inset is 40*30/100=12, so the band starts 12 pixels in and is 40-24=16
        // wide.
        int inset = (GAUGE_W * insetPercent) / 100;
        backBufferGraphics.setColor(9447440);
        backBufferGraphics.fillRect(x, y, GAUGE_W, GAUGE_H);
        if (inset > 0) {
            backBufferGraphics.setColor(1638144);
            backBufferGraphics.fillRect(x + inset, y, GAUGE_W - (inset << 1), GAUGE_H);
        }
        backBufferGraphics.setColor(0x0040c8f8);
        // The fill is drawn after the band, so it covers it where they overlap.
        backBufferGraphics.fillRect(x, y, fill, GAUGE_H);
        backBufferGraphics.setColor(0x00ffffff);
        backBufferGraphics.drawRect(x, y, GAUGE_W, GAUGE_H);
        backBufferGraphics.drawRect(x + inset, y, GAUGE_W - (inset << 1), GAUGE_H);
    }

    /**
     * Moves the runner's obstacle pointers along as its position [7] advances. It first retires the
     * current obstacle, then promotes the next one.
     */
    private static void advanceTrackIndex(int runner) {
        int current = runners[runner][15];
        // The current obstacle is retired into [16] once the position is past its end, start [3]
        // plus extent [1]; the bounds checks make -1 a no-op.
        if (current >= 0 &&
                current < obstacles.length &&
                runners[runner][7] > obstacles[current][3] + obstacles[current][1]) {
            runners[runner][16] = current;
            runners[runner][15] = -1;
        }
        int next = runners[runner][11];
        // Reaching the next obstacle's start makes it current; after the last row, [11] becomes -1
        // so nothing further is promoted.
        if (next >= 0 &&
                next < obstacles.length &&
                runners[runner][7] >= obstacles[next][3]) {
            runners[runner][15] = next;
            if (next + 1 >= obstacles.length) {
                runners[runner][11] = -1;
                return;
            }
            runners[runner][11] = next + 1;
        }
    }

    /**
     * The runner is drawn at screen x 44 whatever its track position.
     */
    private static void drawSprite(int runner) {
        // Sprite positions are fixed-point with 8 fractional bits
        pets[runner].originX = ((44 - runners[runner][22]) << 8);
        // The animation offset already added to the position by moveSprite is subtracted, so it is
        // not counted twice.
        pets[runner].originY = ((runners[runner][8] - runners[runner][23]) << 8);
        pets[runner].paint(backBufferGraphics);
        // While busy, the sprite is drawn but its animation is not advanced.
        if (!busy)
            pets[runner].nextFrame();
    }

    /**
     * Runs the behaviour for the runner's state code [0]; some codes only set a shared flag.
     */
    private static void handleEvent(int runner) {
        switch (runners[runner][0]) {
            default:
                return;
            case 100:
                return;
            case 1100:
                hitFlag = true;
                return;
            case 900:
                barVisible = false;
                return;
            case 300:
                // Sub-state [19] selects setup (0) or steering (1).
                switch (runners[runner][19]) {
                    default:
                        return;
                    case 0:
                        // Setup puts the ball at (36,100), so markerX is 61 and markerY is 95.
                        barX = 36;
                        barY = 100;
                        markerX = barX + 25;
                        markerY = (barY - 5);
                        barVisible = true;
                        return;
                    case 1:
                        // Keys push steerDelta by one and skip zero, so the direction never
                        // stalls: -1 plus a right push becomes 0 and then 1.
                        if (keys[4] > 0) {
                            steerDelta++;
                            if (steerDelta == 0)
                                steerDelta = 1;
                        } else if (keys[3] > 0) {
                            steerDelta--;
                            if (steerDelta == 0)
                                steerDelta = -1;
                        } else {
                            // With no key held, steerDelta drifts by a value from
                            // randomInRange(-1, 2), also skipping zero in the direction moved.
                            int drift = randomInRange(-1, 2);
                            steerDelta += drift;
                            if (drift < 0 && steerDelta == 0)
                                steerDelta = -1;
                            if (drift > 0 && steerDelta == 0)
                                steerDelta = 1;
                        }
                        // The drift is clamped to the range -3 to 3.
                        if (steerDelta < -3)
                            steerDelta = -3;
                        if (steerDelta > 3)
                            steerDelta = 3;
                        int previousAngle = steerAngle;
                        markerX += steerDelta * 1;
                        // Crossing barX clamps markerX there and switches the runner to state 1700.
                        if (markerX < barX) {
                            markerX = barX;
                            setSpriteState(runner, 1700);
                            return;
                        }
                        // The upper test allows 4 pixels of slack beyond barX+markerRange but clamps
                        // back to barX+markerRange before switching to state 1700.
                        if (markerX > barX + markerRange + 4) {
                            markerX = barX + markerRange;
                            setSpriteState(runner, 1700);
                            return;
                        }
                        if ((previousAngle >= 45 && steerAngle < 45) ||
                                (previousAngle <= 135 && steerAngle > 135))
                            pets[runner].setModule(123);
                        return;
                }
            case 800:
                // Stores the current position in [12], sets frame 41 and switches to state 1200.
                runners[runner][12] = runners[runner][7];
                pets[runner].setModule(41);
                setSpriteState(runner, 1200);
                return;
            case 1600:
                return;
        }
    }

    private static void refreshTopBar() {
        // The progress marker follows runner 0's position.
        drawTopBar(runners[0][7]);
    }

    private static void refreshStatusLine() {
        String text = formatTime(0, 0);
        // The clock shows only the stored totals during the countdown (race state 200) and after
        // the finish; from state 300 it shows runner 0's time in [17].
        if (raceState >= 300 && !finishRecorded)
            text = formatTime(runners[0][17], 0);
        drawBottomText(text);
    }

    private static void drawMessageBox() {
        // With no message, nothing is drawn.
        if (message != null) {
            drawBox(25, 26, 75, 16, 0x00ffffff);
            menuSprite.currentPalette = 0;
            menuSprite.drawBytes(backBufferGraphics, message, 64, 34, 3);
        }
    }

    /**
     * Moves the runner's position by the change in its sprite's animation offset since the last
     * call, then stores the new offset. If the offset goes from 3 to 7, the position gains 4.
     */
    private static void moveSprite(int runner) {
        runners[runner][7] += pets[runner].getHotspot(false) - runners[runner][22];
        runners[runner][8] += pets[runner].getHotspot(true) - runners[runner][23];
        runners[runner][22] = pets[runner].getHotspot(false);
        runners[runner][23] = pets[runner].getHotspot(true);
    }

    /**
     * Call this when the animation restarts from its origin, or the next moveSprite would measure
     * its change against the old offset.
     */
    private static void resetSpriteOffset(int runner) {
        runners[runner][22] = runners[runner][23] = 0;
    }

    private static int getRunSpeed(int runner) {
        return runners[runner][4];
    }

    /**
     * Integer division truncates, so a width of 15 gives 7.
     */
    private static int getSteerSpeed(int runner) {
        return runners[runner][4] / 2;
    }

    private static int getSteerFailSpeed(int runner) {
        return runners[runner][4] / 2;
    }

    /**
     * Maps [2] to a gauge percentage: 5 gives 0 and 3 gives 20.
     */
    private static int getGaugeInset(int runner) {
        return ((5 - runners[runner][2]) * 10);
    }

    private static void drawAuxSprite(int runner) {
        // Empty slots are skipped.
        if (auxSprites[runner] != null) {
            auxSprites[runner].paint(backBufferGraphics);
            if (!busy)
                auxSprites[runner].nextFrame();
        }
    }

    private static void drawSpeedGauge(int runner) {
        // Only state 800 shows the gauge. [14] is scaled from percent to the gauge width (GAUGE_W), and
        // the gauge sits 20 pixels left of and 30 above the sprite.
        if (runners[runner][0] == 800) {
            int fill = (runners[runner][14] * GAUGE_W) / 100;
            drawGauge((pets[runner].originX >> 8) - 20, (pets[runner].originY >> 8) - 30, fill, getGaugeInset(runner));
        }
    }

    /**
     * True when the runner reaches the start of its next obstacle. Its position is snapped to that
     * start and the obstacle type is written to moveCommand[runner].
     */
    private static boolean reachedObstacle(int runner) {
        if (runners[runner][11] == -1)
            return false;
        // Types 14, 255 and 254 never stop the runner.
        if (obstacles[runners[runner][11]][0] == 14 ||
                obstacles[runners[runner][11]][0] == 255 ||
                obstacles[runners[runner][11]][0] == 254)
            return false;
        if (runners[runner][7] >= obstacles[runners[runner][11]][3]) {
            runners[runner][7] = obstacles[runners[runner][11]][3];
            moveCommand[runner] = obstacles[runners[runner][11]][0];
            return true;
        } else {
            return false;
        }
    }

    /**
     * False with no current obstacle, and false inside the middle stretch of a type-0 obstacle;
     * true everywhere else.
     */
    private static boolean isOutsideRampMiddle(int runner) {
        int current = runners[runner][15];
        if (current == -1)
            return false;
        // For a start of 500, positions 511 to 574 give false; 500 to 510 and 575 onward give
        // true.
        if (obstacles[current][0] == 0 &&
                runners[runner][7] > obstacles[current][3] + 10 &&
                runners[runner][7] < obstacles[current][3] + 60 + 15)
            return false;
        else
            return true;
    }

    /**
     * Each add* helper fills the given row with a type, extent and value, leaves the start [3] to the
     * caller, and returns row+1 so calls can be chained.
     */
    private static int addBarrier(int row) {
        obstacles[row][0] = 4;
        obstacles[row][1] = 84;
        obstacles[row][2] = 40;
        return row + 1;
    }

    private static int addRamp(int row) {
        obstacles[row][0] = 0;
        obstacles[row][1] = 96;
        obstacles[row][2] = 15;
        return row + 1;
    }

    private static int addBoost(int row) {
        obstacles[row][0] = 2;
        obstacles[row][1] = 71;
        obstacles[row][2] = 31;
        return row + 1;
    }

    /**
     * Type 255 rows are passed over by reachedObstacle.
     */
    private static int addGap(int row) {
        obstacles[row][0] = 255;
        obstacles[row][1] = 44;
        obstacles[row][2] = 0;
        return row + 1;
    }

    private static int addGapMarker(int row) {
        obstacles[row][0] = 255;
        obstacles[row][1] = 44;
        obstacles[row][2] = 0;
        return row + 1;
    }

    /**
     * Type 254 is also passed over by reachedObstacle.
     */
    private static int addFinishMarker(int row) {
        obstacles[row][0] = 254;
        obstacles[row][1] = 44;
        obstacles[row][2] = 0;
        return row + 1;
    }

    private static void clearSelection() {
        for (int i = 0; i < 2; i++)
            playerChoice[i] = -1;

    }

    /**
     * Resets the mode to menu state 111 with the loop active and clears both picks. Reads hudTable
     * from the race pack, resets per-player values and builds the side sprites. effectSprite must
     * already exist because it is used without a null check.
     */
    private static void initRace() {
        racePhase = 111;
        playerSlot = 0;
        isActive = true;
        isReady = false;
        clearSelection();
        // The time limit is in milliseconds: 80000, or 55000 once storyStep is at least 72.
        timeLimit = 80000;
        if (storyStep >= 72)
            timeLimit = 55000;
        pets = new AnimatedSprite[3];
        // hudTable must be read between openPack and closePack.
        openPack(RACE_RES);
        hudTable = readShortMatrix(5);
        closePack();
        for (int i = 0; i < 2; i++) {
            if (storyStep == 54)
                playerStats[i][1] = 0;
            else
                playerStats[i][1] = 1;
            // selectedIndex follows playerStats[0][1] and is where state 109 stores the result.
            switch (playerStats[0][1]) {
                case 0:
                    selectedIndex = 0;
                    break;

                case 1:
                    selectedIndex = 1;
                    break;

                case 2:
                    selectedIndex = 2;
                    break;
            }
            playerStats[i][2] = 0;
        }

        lapCounts = new int[2];
        lapTimes = new int[2];
        // Lap counters and both players' [4] and [5] totals start at zero for every race.
        lapCounts[0] = playerStats[0][4] = 0;
        lapCounts[1] = playerStats[1][4] = 0;
        lapTimes[0] = playerStats[0][5] = 0;
        lapTimes[1] = playerStats[1][5] = 0;
        effectSprite.setModule(-1);
        // Both side sprites use sheet 6 and start at frame -1.
        leftSprite = new AnimatedSprite(spriteSheets[6], 0, 0);
        leftSprite.setModule(-1);
        rightSprite = new AnimatedSprite(spriteSheets[6], 0, 0);
        rightSprite.setModule(-1);
        // Forces the next screen draw to rebuild its static layers.
        needsRepaint = true;
    }

    /**
     * Drops the rows and then the arrays so their references are released; the null checks let it
     * run more than once.
     */
    private static void releaseRaceData() {
        if (hudTable != null) {
            for (int i = 0; i < hudTable.length; i++)
                hudTable[i] = null;

            hudTable = null;
        }
        if (runners != null) {
            for (int j = 0; j < runners.length; j++)
                runners[j] = null;

            runners = null;
        }
        if (pets != null) {
            for (int k = 0; k < pets.length; k++)
                pets[k] = null;

            pets = null;
        }
        leftSprite = null;
        message = null;
        leftSprite = null;
        rightSprite = null;
        clearTrack();
    }

    private static void clearTrack() {
        message = null;
        releaseSprites(true);
    }

    private static void drawTitleBar(Graphics g, int titleId) {
        // Draws a 17-row band at the top; a negative titleId draws the band without text.
        drawDivider(17);
        fillPanelBand(g, 0, 17);
        if (titleId >= 0) {
            menuSprite.currentPalette = 1;
            menuSprite.drawBytes(g, getResource(titleId), 64, 9, 3);
        }
    }

    /**
     * Nested fills give one-pixel edges. For height of 17 at y of 0, black shows at rows 0 and 16,
     * white at rows 1 and 15, and blue fills rows 2 to 14.
     */
    private static void fillPanelBand(Graphics g, int y, int height) {
        g.setColor(0);
        g.fillRect(0, y, 128, height);
        g.setColor(0x00ffffff);
        g.fillRect(0, y + 1, 128, height - 2);
        g.setColor(64, 112, 240);
        g.fillRect(0, y + 2, 128, height - 4);
    }


    static int activeItem;
    static int bonusScore;
    static boolean isPaused;
    static int coins;
    static int lineTotal;
    
    static 
    {
        slotFlags = new byte[5][2];
        slotLabels = new byte[5][7];
        flagBytes = new byte[7];
        isPaused = false;
    }
    
    /**
     * Draws one slot: a fixed background square, two frame pieces at fixed positions, then either
     * a question mark or the portrait with an optional name and stats; x and y only place the
     * background and the portrait centre at x+8, y+8.
     */
    private static void drawSlot(Graphics g, int x, int y, int dogIndex, boolean selected, boolean showStats)
    {
        // Draw background
        g.setColor(6856440);
        g.fillRect(x, y, 16, 16);
        
        final int imgSize = 16;
        final int slotX = x + 8;
        final int slotY = y + 8;
        
        // Frame pieces at fixed screen positions
        spriteSheets[8].paintModule(g, 10, 64, 44, 0, 0, 0);
        spriteSheets[8].paintModule(g, 11, 64, 102, 0, 0, 0);

        // Draw dog portrait or question mark
        if (dogIndex == -1 || slotFlags[dogIndex][0] == 0)
        {
            // Empty slots stop here, so no name or stats are drawn; the dogIndex == -1 test must
            // come before indexing slotFlags or -1 would throw.
            menuSprite.currentPalette = 2;
            menuSprite.drawChar(g, '?', slotX - 1, slotY - 1, 3);
            return;
        }

        spriteSheets[8].paintModule(g, dogIndex, slotX, slotY, 0, 0, 0);

        // Draw name below portrait
        if (selected)
        {
            menuSprite.currentPalette = 0;
            menuSprite.drawBytes(g, slotLabels[dogIndex], slotX - imgSize / 2, slotY + imgSize / 2 + 2, 20);
        }
        
        // Draw stats if requested
        if (showStats)
        {
            menuSprite.currentPalette = 0;
            menuSprite.drawBytes(g, getResource(145), 34, slotY - 7, 0);
            menuSprite.drawBytes(g, getResource(259), 34, slotY + 1, 0);
            // drawSegments draws through backBufferGraphics, so that field is pointed at g for the
            // two calls and restored after, otherwise later back-buffer drawing would go to g.
            Graphics temp = backBufferGraphics;
            backBufferGraphics = g;
            drawSegments(frameTable[dogIndex][5], 10, 77, slotY - 7, 0, 65280, 0);
            drawSegments(frameTable[dogIndex][2], 10, 77, slotY + 1, 0, 65280, 0);
            backBufferGraphics = temp;
        }
    }
    
    private static void drawSlotAt(Graphics g, int x, int y, int width, int height)
    {
        // Same swap as in drawSlot, so drawBox draws into g rather than the back buffer.
        Graphics temp = backBufferGraphics;
        backBufferGraphics = g;
        drawBox(x, y, width, height, 16777215);
        backBufferGraphics = temp;
    }
    
    private static void drawMainMenu(Graphics g)
    {    
        drawTitleBar(g, -1);
        fillPanelBand(g, 0, 22);
        menuSprite.currentPalette = 2;
        
        // Draw title for select screen
        if (racePhase == 102 || racePhase == 103)
        {
            menuSprite.currentPalette = 1;
            menuSprite.drawBytes(g, getResource(180), 64, 11, 3);
        }
        
        drawSlotAt(g, 5, 38, 118, 70);
        
        int startY = 50; // Start drawing at this Y position
        // The loop draws at most two slots starting at menuScrollTop and never past index 2; with
        // menuScrollTop 1 it draws slots 1 and 2 at y 50 and 78.
        int slotSpacing = 28; // Vertical space between slots

        // Loop to draw visible dog slots based on scroll position
        for (int slotIndex = menuScrollTop; slotIndex < 3 && slotIndex < menuScrollTop + 2; slotIndex++, startY += slotSpacing)
        {
            drawSlot(g, 14, startY, slotIndex, true, true);
        }
    }
    
    private static void drawDetails(Graphics g)
    {
        int centerX = 64;
        int labelX = 20;
        int valueX = 108;
        drawTitleBar(g, -1);
        drawPanelFrame(g);
        int firstLabel;
        int secondLabel;
        int secondValue;
        String firstText;
        int titleId;
        // In state 106 the first row shows runners[0][17] and the second bestRaceTime; otherwise
        // the first shows bestRaceTime and the second timeLimit, with the label ids swapped to
        // match.
        if (racePhase == 106)
        {
            firstLabel = 168;
            secondLabel = 167;
            secondValue = bestRaceTime;
            firstText = formatTime(runners[0][17], 0);
        }
        else
        {
            firstLabel = 167;
            secondLabel = 169;
            secondValue = timeLimit;
            firstText = formatTime(bestRaceTime, 0);
        }
        String secondText = formatTime(secondValue, 0);

        // State 104 gets title 181; every other state gets 182.
        if (racePhase == 104)
            titleId = 181;
        else
            titleId = 182;
        menuSprite.currentPalette = 0;
        menuSprite.drawBytes(g, getResource(titleId), centerX, 32, 17);
        menuSprite.currentPalette = 2;
int modeTextId;        
if (isTeamMode)
    modeTextId = 276;
else
    modeTextId = 275;
        menuSprite.drawBytes(g, getResource(modeTextId), centerX, 48, 17);
        g.setColor(0);
        g.drawLine(labelX, 58, valueX, 58);
        menuSprite.drawBytes(g, getResource(165), labelX, 60, 20);
        menuSprite.drawBytes(g, slotLabels[chosenDog], labelX + 23, 70, 20);
        // Team mode adds the joined slot's name at y 79, and the rule at y 80 is left out so it
        // does not cross that name.
        if (isTeamMode) {
            menuSprite.drawBytes(g, slotLabels[joinedSlot], labelX + 23, 70+9, 20);
        }
        if (!isTeamMode) {
            g.setColor(0);
            g.drawLine(labelX, 80, valueX, 80);
        }
        menuSprite.drawBytes(g, getResource(firstLabel), labelX, 82, 20);
        menuSprite.drawString(g, firstText, valueX, 82, 24);
        menuSprite.drawBytes(g, getResource(secondLabel), labelX, 92, 20);
        menuSprite.drawString(g, secondText, valueX, 92, 24);
    }
    
    private static void drawDivider(int y)
    {
        // Always draws to screenGraphics: frame 3 is tiled at x 0, 44 and 88 across the 132-pixel
        // width.
        for (int x = 0; x < 132; x += 44)
            spriteSheets[17].paintModule(screenGraphics, 3, x, y, 0, 0, 0);
    }
    
private static void checkGoldUnlock()
    {
        // Moving flagBytes[6] to 3 makes this fire once; the dialog and activeItem 6 are set only
        // on the call that finds stage 2 with at least 46 days.
        if(flagBytes[6] == 2 && storyStep >= 46){
            openPopup(288,120, 1 , null, 0);
            
            activeItem = 6;
            flagBytes[6] = 3;
        }
    }
    
/**
 * Scans all five slots and counts those whose first flag byte is nonzero.
 */
static int countOccupiedSlots()
{
    int result = 0;
    for (int i = 0; i < 5; i++) {
        if (slotFlags[i][0] != (byte)0) {
            result++;
        }
    }
    return result;
}

/**
 * Maps occupied slots to actorCount: 0 or 1 gives 0, 2 gives 1, 3 gives 2; with 4 or 5 no branch
 * matches and actorCount keeps its previous value.
 */
private static void updateDifficulty()
{
    int occupied = countOccupiedSlots();
    if (occupied <= 1) {
        actorCount = 0;
    } else if (occupied > 1 && occupied <= 2) {
        actorCount = 1;
    } else if (occupied == 3) {
		actorCount = 2;
	}
}

	/*
	 * Runs the game one frame at a time as a state machine keyed on the shared static `gameState`, where
	 * each case draws a screen into the 128×128 back buffer and reads the per-frame `keys`
	 * array. Every field is static, so all methods work on one shared game and later states read
	 * values that earlier states set. A case that prepares a screen sets the next state and falls
	 * through, so the screen draws in the same frame. A state that a method asks for by writing
	 * `queuedState` takes effect only after the frame ends.
	 */


	/**
	 * Every field below is static, so there is never more than one game state, whatever number of
	 * canvas objects exist.
	 */

  static boolean musicOn;
  static byte[] byteTable;
  static int tally;
  static boolean enabled = false;
  static boolean refreshPending = false;
  static int margin;
  static int span;
  static int depth;
  static int quota;
  static boolean freshStart;
  static int period = 0;
  static int extent;
  static boolean drawBackground = true;
  /**
   * Used in two ways: state 8 stores an absolute clock deadline in it, while state 56 stores a
   * 2500 countdown that `frameDelta` reduces.
   */
  static long stateTimer;
  static byte[] extraBytes;
  static int threshold;
  static int weight;
  static int delay;
  static int interval;
  static int capacity;
  static int balance;
  static int ratio;
  static int handPalette;
  static int stride;
  static int spacing;
  static int gap;
  /**
   * -1 means no pending slot; any other value replaces `gameMode` when a game is loaded.
   */
  static int pendingSlot;
  static int increment;
  static int scale;
  static int bias;
  static Actor spareActor;
  static boolean modeSwitchRequested;
  static int rememberedOption;
  static Actor extraActor;
  static boolean soundPaused;
  static long lastTick;
  static long elapsed;
  static Actor helperActor;

  // A state that prepares a screen falls through into the state that shows it.
  private static void updateFrame()
  {
    // Runs before the dispatch, in every state, including states that match no case.
    updateDifficulty();

    switch(gameState)
    {
     case 5:
      redrawFlags |= 1;
      if(gameState == 5)
      {
        eventData = null;
        eventOffsets = null;
        releaseAssets();
        saveOrLoad(true);
        gameMode = -1;
      }

      // Both surfaces are cleared to black so the logo steps that follow draw on an empty screen.
      backBufferGraphics.setClip(0, 0, 128, 128);
      backBufferGraphics.setColor(0);
      backBufferGraphics.fillRect(0, 0, 128, 128);

      screenGraphics.setClip(0, 0, 128, 128);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 128, 128);

      // Entering 7 instead of 6 means the finished animation goes to the main menu (16) with a
      // sound instead of to the timed message (8).
      gameState = 7;
      cameraY = 0;

     case 6:
     case 7:
      // Draws steps 0 to 6 over seven frames; after the seventh frame `cameraY` is 7 and the exit
      // check below passes.
      runLoadPhase(cameraY++);
      if(drawBackground)
      {
        backBufferGraphics.drawImage(backBuffer, 0, 0, 20);
      }
      drawLoadingBar(64, 96, cameraY, 7);
      if(cameraY == 7)
      {
        if(gameState == 6)
        {
          gameState = 8;
        } else
        {
          gameState = 16;
          playSound(0, 1);
        }
      }
      break;

     case 8:
      menuSprite.currentPalette = 1;
      clearKeys();
      gameState = 9;
      // The message stays up for 3000 ms of clock time, however many frames that takes.
      stateTimer = System.currentTimeMillis() + 3000L;

     case 9:
      backBufferGraphics.setColor(0);
      backBufferGraphics.setClip(0, 0, 128, 128);
      backBufferGraphics.fillRect(0, 0, 128, 128);
      menuSprite.drawWrapped(backBufferGraphics, getResource(1), 64, 64, 3, 108, 0, -1);
      if(stateTimer < System.currentTimeMillis())
      {
        gameState = 12;
      }
      break;

     case 12:
      // The second of the two choices starts highlighted.
      menuIndex = 1;
      menuSprite.currentPalette = 1;
      clearKeys();
      gameState = 13;

     case 13:
      {
        backBufferGraphics.setColor(0);
        backBufferGraphics.setClip(0, 0, 128, 128);
        backBufferGraphics.fillRect(0, 0, 128, 128);
        drawInfoLabels(69, -1, false);
        // A positive result confirms the choice. Choice 0 sets `volumeLevel` to 2 only when it was
        // 0; choice 1 always sets it to 0. The result is saved before the sound mode and track are
        // applied.
        if(navigateOptions(2) > 0)
        {
          if(menuIndex == 0)
          {
            if(volumeLevel == 0)
            {
              volumeLevel = 2;
            }
          } else
          {
            volumeLevel = 0;
          }
          saveOrLoad(true);
          updateVolume();
          maybeStopSound(soundVolume, false);
          gameState = 14;
        }
        menuSprite.drawBytes(backBufferGraphics, getResource(0), 64, 32, 17);
        int lineY = 64;
        int option = 0;
        while(option < 2)
        {
          if(option == menuIndex)
          {
            // `(frameCounter & 7) >> 1` runs 0,0,1,1,2,2,3,3, so the arrow sways between x 34 and
            // 37.
            menuSprite.drawChar(backBufferGraphics, '>', 34 + ((frameCounter & 7) >> 1), lineY, 20);
          }
          menuSprite.drawBytes(backBufferGraphics, getResource(21 + option), 64, lineY, 17);
          option++;
          lineY += lineHeight;
        }
        break;
      }

     case 14:
      menuSprite.currentPalette = 1;
      playSound(0, 1);
      redrawFlags |= 1;
      clearKeys();
      gameState = 15;

     case 15:
      if(isPaused)
      {
        isPaused = false;
        // Net effect: `isPaused` ends up true whenever `isDebugMode()` is false, and false
        // otherwise; it is only touched if it was already set.
        if(!isDebugMode())
        {
          isPaused = true;
        }
      }
      backBufferGraphics.setClip(0, 0, 128, 128);
      drawScene(backBufferGraphics);
      // Blinking prompt
      if(frameCounter % 6 > 2)
      {
        // Drawn when `frameCounter % 6` is 3, 4 or 5, so it shows on three frames out of six.
        menuSprite.currentPalette = 2;
        menuSprite.drawBytes(backBufferGraphics, getResource(2), 64, 64, 3);
      }
      if(anyKeyReleased())
      {
        gameState = 16;
      }
      break;

     case 16:
      loadResources("/10", 0);
      redrawFlags |= 3;
      // The menu restarts the day count from the saved checkpoint and zeroes the idle-speech
      // countdown each time it opens.
      storyStep = checkpoint;
      repeatDialogTimer = 0;
      menuIndex = 0;
      clearKeys();
      gameState = 17;

     case 17:
      {
        if(isPaused)
        {
          isPaused = false;
          if(!isDebugMode())
          {
            isPaused = true;
          }
        }
        // The text entries are left out of the menu when their text is missing
        int itemCount = 7;
        if(!Input.hasText())
        {
          itemCount--;
        }
        if(!Input.hasAltText())
        {
          itemCount--;
        }
        if(navigateOptions(itemCount) > 0)
        {
          stopCurrentSound();
          // Maps the visible row back to a fixed item number. With no text but an alt text, row 1
          // becomes item 2. With both missing, row 1 becomes 2 and then 3.
          int item = menuIndex;
          if(!Input.hasText() && item >= 1)
          {
            item++;
          }
          if(!Input.hasAltText() && item >= 2)
          {
            item++;
          }
          switch(item)
          {
           case 0:
            waitFrames = -1;
            gameMode = 0;
            gameState = 35;
            break;
           case 1:
            gameState = 22;
            if(textPending)
            {
              textPending = false;
              saveOrLoad(true);
            }
            break;
           case 2:
            gameState = 24;
            if(altTextPending)
            {
              altTextPending = false;
              saveOrLoad(true);
            }
            break;
           case 3:
            gameState = 26;
            // These returns skip `drawOptionMenu`, the `refreshNeeded` reset and the queued-state step
            // at the end of the frame.
            return;
           case 4:
            gameState = 29;
            break;
           case 5:
            gameState = 31;
            break;
           case 6:
            gameState = 18;
            return;
           default:
            break;
          }
        }
        drawOptionMenu(0);
        break;
      }

     // Two confirmation dialogs share this code: 18 leads to 19 and 20 leads to 21.
     case 18:
     case 20:
      menuIndex = 0;
      redrawFlags |= 3;
      clearKeys();
      if(gameState == 18)
      {
        gameState = 19;
      } else
      {
        gameState = 21;
      }

     case 19:
     case 21:
      {
        int choice;
        // `navigateOptions` gives a positive value on confirm, a negative one on cancel, and 0 when
        // nothing happened this frame.
        if((choice = navigateOptions(2)) > 0)
        {
          if(gameState != 19)
          {
            if(menuIndex == 1)
            {
              // Delete the saved game and reset all progress
              try
              {
                // An exception from the delete skips the rest of this block, while the actor and
                // stat reset after the catch still runs.
                RecordStore.deleteRecordStore("Dogz2");
                storyStep = 0;
                checkpoint = 0;
                pendingSlot = -1;
                recordValue = 0;
                raceResults = new byte[3];
                flagBytes = new byte[7];
                placements = new int[5][2];
                savedCount = 0;
                bonusCount = 0;
                freshStart = true;
                for(int index = 0; index < 5; index++)
                {
                  slotFlags[index][0] = 0;
                }
              }
              catch(Exception exception)
              {}
              for(int index = 0; index < 5; index++)
              {
                if(actors[index] != null)
                {
                  actors[index].resetState();
                }
              }
              checkpoint = 0;
              storyStep = checkpoint;
              repeatDialogTimer = 0;
              savedFlag = false;
              lastStatBytes[0] = 5;
              lastStatBytes[1] = 0;
              extraByte[0] = 0;
              actor6Ordered = 0;
              actor7Ordered = 0;
              for(int row = 0; row < slotLabels.length; row++)
              {
                for(int column = 0; column < slotLabels[row].length; column++)
                {
                  slotLabels[row][column] = 0;
                }
              }
              // The same pack-opening and table-reading order that state 57 uses when it first
              // loads resources.
              openPack("/15");
              frameTable = readShortMatrix(5);
              closePack();
              saveOrLoad(true);
              // State 49 shows a notice and then returns to the options screen.
              gameState = 49;
              break;
            }
            gameState = 26;
            break;
          }
          if(menuIndex != 1)
          {
            redrawFlags |= 2;
            menuIndex = 6;
            gameState = 16;
            playSound(0, 1);
            break;
          }
          // State 51 clears the slots and sets the state to -1, which no case handles.
          gameState = 51;
        } else if(choice < 0)
        {
          if(gameState == 19)
          {
            menuIndex = 6;
            gameState = 16;
            playSound(0, 1);
            break;
          }
          gameState = 26;
          break;
        }
        drawOptionMenu(2);
        break;
      }

     case 22:
     case 24:
      {
        String message = null;
        try
        {
          // If decoding fails, `message` stays null and is still passed to the text screen.
          message = decodeUtf8(infoText);
        }
        catch(Exception exception)
        {}
        try
        {
          if(gameState == 22)
          {
            Input.showText(message, 0);
          } else
          {
            Input.showTextAlt(message, 0);
          }
        }
        catch(Exception exception)
        {}
        stopCurrentSound();
        if(gameState == 22)
        {
          gameState = 23;
        } else
        {
          gameState = 25;
        }
      }

     case 23:
     case 25:
      {
        int key = 0;
        // Only the first matching input counts, in the order listed; with none, key 0 is passed so
        // `Input` still gets a call every frame.
        if(keys[1] == 1)
        {
          key = 21;
        } else if(keys[2] == 1)
        {
          key = 32;
        } else if(keys[3] == 1)
        {
          key = 23;
        } else if(keys[4] == 1)
        {
          key = 24;
        } else if(keys[14] < 0)
        {
          key = 26;
        } else if(keys[5] < 0 || keys[15] < 0)
        {
          key = 25;
        }
        if(Input.handleKey(key))
        {
          redrawFlags |= 3;
          gameState = 16;
          playSound(0, 1);
          break;
        }
        Input.draw(backBufferGraphics);
        break;
      }

     case 26:
      redrawFlags |= 3;
      menuIndex = 0;
      clearKeys();
      gameState = 27;

     case 27:
      {
        int choice;
        // Nothing is applied unless a choice was confirmed or one of the direct option inputs is
        // active; a cancel saves and returns to the main menu.
        if((choice = navigateOptions(2)) <= 0 && keys[3] >= 0 && keys[4] >= 0 && keys[5] != 1
            && keys[15] >= 0)
        {
          if(choice < 0)
          {
            saveOrLoad(true);
            gameState = 16;
            playSound(0, 1);
          }
        } else
        {
          redrawFlags |= 2;
          switch(menuIndex)
          {
           case 0:
            {
              int previous = volumeLevel;
              // A negative `keys[3]` forces 0, a negative `keys[4]` forces 2, and a 1
              // in `keys[5]` or a negative `keys[15]` flips the value. So 0 with
              // `keys[5] == 1` becomes 2.
              if(keys[3] < 0)
              {
                volumeLevel = 0;
              } else if(keys[4] < 0)
              {
                volumeLevel = 2;
              }
              if(keys[5] == 1 || keys[15] < 0)
              {
                volumeLevel = volumeLevel == 0 ? 2 : 0;
              }
              updateVolume();
              // The track restarts only when the value really changed.
              if(previous != volumeLevel)
              {
                maybeStopSound(soundVolume, true);
                if(soundVolume != 0)
                {
                  playSound(1, 1);
                  break;
                }
                stopCurrentSound();
              }
              break;
            }
           case 1:
            if(choice == 1)
            {
              gameState = 20;
            }
            break;
           default:
            break;
          }
        }
        drawOptionMenu(1);
        break;
      }

     case 29:
     case 59:
     case 61:
      // All three entries load the same resources, then go to their own display state: 29 to 30,
      // 59 to 60 and 61 to 62.
      loadResources("/10", 0);
      if(gameState == 59)
      {
        gameState = 60;
      } else if(gameState == 61)
      {
        gameState = 62;
      } else
      {
        gameState = 30;
      }

     case 30:
     case 60:
     case 62:
      if(gameState == 30 && isPaused)
      {
        isPaused = false;
        if(!isDebugMode())
        {
          isPaused = true;
        }
      }
      if(keys[14] < 0)
      {
        if(gameState == 60)
        {
          loadResources("/10", 2);
          redrawFlags |= 0x10;
          // Leaving for play states 41 or 46 sets the low seven bits of `updateMask` so the whole
          // play screen redraws.
          updateMask |= 0x7f;
          gameState = 41;
          return;
        }
        if(gameState == 62)
        {
          loadResources("/10", 2);
          redrawFlags |= 0x10;
          updateMask |= 0x7f;
          gameState = 46;
          return;
        }
        redrawFlags |= 3;
        gameState = 16;
        playSound(0, 1);
        return;
      }
      drawHelpScreen(backBufferGraphics);
      break;

     case 31:
      openCreditsScreen();
      clearKeys();
      gameState = 32;

     case 32:
      updateCreditsScreen(backBufferGraphics);
      break;

     case 35:
     case 36:
      // Entered with `waitFrames` at -1, which becomes 10 and then counts down. That gives about
      // eleven waiting frames before loading, unless `volumeLevel` is 0. While `isDebugMode()` is
      // true, neither of the first two branches runs.
      if(!isDebugMode() && (waitFrames == 0 || volumeLevel == 0))
      {
        if(gameState == 35)
        {
          // The menu's title sheet, text table and sound 0 go before the level loads: the bar
          // draws the two texts loadResources kept, and state 5 loads them again on the way back.
          clearAudio();
          if(pendingSlot != -1)
          {
            gameMode = pendingSlot;
          }
        } else if(gameState == 36)
        {
          releaseAssets();
          saveOrLoad(true);
        }
        releasePack();
        // The first step drawn is `runLoadStep(-1)`, then 0 to 16; after step 16 `cameraY` reaches 17
        // and loading ends, 18 steps in all.
        cameraY = -1;
        loadProgress = 0;
        progressStep = 256;
        gameState = 38;
        break;
      }
      if(waitFrames == -1 && !isDebugMode())
      {
        waitFrames = 10;
        break;
      }
      if(waitFrames > 0)
      {
        waitFrames--;
      }
      break;

     case 38:
      // Each loading step waits for `tickLoadingBar`, so a slow bar holds back the loading.
      if(tickLoadingBar(17))
      {
        runLoadStep(cameraY++);
        if(cameraY >= 17)
        {
          Actor.clearAllFlags();
          // Sort every actor's parts into the draw list by depth and y
          for(int index = 0; index < 13; index++)
          {
            if(actors[index] != null)
            {
              for(int child = 0; child < actors[index].parts.length; child++)
              {
                if(actors[index].parts[child] != null)
                {
                  sortNode(actors[index].posY, actors[index].parts[child]);
                }
              }
            }
          }

          gameState = 39;

          switch(gameMode)
          {
           case 0:
            if(storyStep <= 0)
            {
              actors[0].resetState();
            }
            cycleSelection();
            break;

           case 1:
            for(int index = 0; index < 5; index++)
            {
              if(slotFlags[index][0] != 0)
              {
                Actor actor = actors[index];
                // Only occupied slots count. A stat above 8000 gets the flag when
                // `randomInRange(0, 100)` is below 15, a stat of 2000 or less always gets it, and
                // any stat in between needs a result below 33.
                if(actor.getStat(0) > 8000 ? randomInRange(0, 100) < 15
                    : actor.getStat(0) <= 2000 || randomInRange(0, 100) < 33)
                {
                  actor.statusFlags |= 0x40;
                }
              }
            }
            break;

           case 2:
            // Replaces the 39 set above, so option 2 goes to the race setup.
            gameState = 63;
            break;

           default:
            break;
          }
          updateUnitPositions();
          // If the script for this option does not run, the story moves on instead.
          if(!runEvent(1 + gameMode, 0))
          {
            advanceScript();
          }
        }
        // Clearing `lastTick` after each loading step keeps the time spent loading out of the next
        // frame's timing.
        lastTick = 0L;
      }
      break;

     case 39:
     case 40:
     case 41:
     case 42:
     case 44:
     case 55:
      {
        // Only after story step 18, and never in option 2, do actors 0 to `actorCount` get their part 1
        // animation set each frame: 0 at a low stat 0 while no dialog runs, cleared while `modeFlag` is set.
        if(storyStep > 18 && gameMode != 2)
        {
          for(int index = 0; index <= actorCount; index++)
          {
            if(dialogStep == -1 && actors[index].getStat(0) <= 4000)
            {
              actors[index].setPartAnim(1, 0);
            }
            if(actors[index].modeFlag)
            {
              actors[index].setPartAnim(1, -1);
            }
          }
        }

        if((gameState == 39 || gameState == 40) && !mainMenuOpen && keys[14] < 0)
        {
          pausedSoundId = currentSoundId;
          // The current sound id is saved first so it can be restored after the pause menu closes.
          toggleMenu(true);
        }

        boolean newDay = false;
        if(gameState == 39 && dialogStep < 0 && dialogDelay == -1 && !paused && !mainMenuOpen)
        {
          // Once per second of play time
          secondCountdown = (int) (secondCountdown - frameDelta);
          if(secondCountdown <= 0)
          {
            newDay = true;
            for(int index = 0; index < 5; index++)
            {
              if(actors[index].isActive)
              {
                actors[index].decayStats();
              }
            }
            // Adding instead of assigning keeps the overshoot: at -16 the next step comes after
            // 984 more units. The cap below stops time building up while stepping is blocked.
            secondCountdown += 1000;
          } else if(secondCountdown > 1000)
          {
            secondCountdown = 1000;
          }

          if(keys[15] < 0)
          {
            keys[15] = 0;
          }

          // Timers that need the player idle count down only with no cursor mode, no busy actor
          // and at least one active actor.
          boolean ready = currentAction == 0 && !Actor.anyFlagsSet();
          if(ready && !anyActorActive())
          {
            ready = false;
          }

          if(ready && autoFlag == 1)
          {
            resetActors();
          }

          if(eventDelay > 0 && ready)
          {
            eventDelay--;
            if(eventDelay <= 0)
            {
              runEvent(5, 0);
            }
          }

          if(eventDuration > 0)
          {
            eventDuration--;
            if(eventDuration <= 0)
            {
              runEvent(5, 0);
            }
          }

          if(repeatDialogTimer > 0 && ready)
          {
            repeatDialogTimer--;
            if(repeatDialogTimer <= 0)
            {
              openDialog(0, repeatDialogId, -1, 1, -1, repeatDialogParam, null, -1);
              // Idle speech then repeats every 400 ready frames.
              repeatDialogTimer = 400;
            }
          }
        }

        // Play input is handled when no dialog is running, or while a dialog waits on its delay.
        if(gameState == 39 && (dialogStep < 0 || dialogDelay != -1) && !mainMenuOpen)
        {
          if(newDay)
          {
            checkGoldUnlock();
          }

          switch(currentAction)
          {
           case -1:
            updateSceneStep();
            break;

           case 0:
            if(gameState == 39)
            {
              if(keys[11] < 0 && selectedPet >= 0)
              {
                if(selectedPet > -1)
                {
                  if(focusActor != null)
                  {
                    clearPointer();
                    if(selectedPet > -1)
                    {
                      focusActor = actors[selectedPet];
                      System.currentTimeMillis();
                    }
                  } else
                  {
                    focusActor = actors[selectedPet];
                  }
                }
                runEvent(21, 0);
              } else if(keys[12] < 0)
              {
                clearPointer();
                if(focusActor == null)
                {
                  System.currentTimeMillis();
                }
                runEvent(21, 0);
              } else if(focusActor != null && (keys[7] == 1
                  || keys[8] == 1 || keys[9] == 1
                  || keys[10] == 1 || keys[1] == 1
                  || keys[2] == 1 || keys[3] == 1
                  || keys[4] == 1))
              {
                focusActor = null;
                actors[5].currentState = 2;
              }
            }
            if(focusActor == null)
            {
              processPlayerAction();
              break;
            }
            // Confirming works only while actor 5 is in stage 3 or 5; the input is cleared so the
            // next frame does not confirm again.
            if(keys[5] < 0 && (actors[5].currentState == 3 || actors[5].currentState == 5))
            {
              keys[5] = 0;
              lastSelected = focusActor.slot;
              executeAction(2, -1);
              focusActor = null;
            }
            break;

           case 4:
            if(keys[5] < 0)
            {
              runEvent(13, 0);
              setCurrentAction(-1);
              actors[5].currentState = 2;
              actingUnit.optionFlag = false;
              actingUnit = null;
              setCurrentAction(0);
            }
            break;

           case 18:
            updateCommandMenu();
            break;

           case 19:
            {
              updateAutoAction(true);
              if(keys[5] < 0)
              {
                keys[5] = 0;
                int slot;
                // Only a party unit (slot below 5) standing in an open exit region records the
                // exit's target; -1 opens no dialog.
                if(actingUnit.slot < 5 && (slot = actingUnit.getExitRegion()) >= 0)
                {
                  routeChoice = slot;
                  selectedOption = 1;
                  choiceActive = true;
                }
                updatePlayer();
              }
              break;
            }

           case 20:
            {
              updateAutoAction(true);
              if(keys[5] < 0)
              {
                // Bit 0x40 of `flagBits` picks part 1 and the rest path (state 10 marks the tiles);
                // otherwise bits 16–19 are the value `markOccupied` writes. Either way the chosen
                // part must fit at the cursor.
                boolean rest = (cameraTarget.flagBits & 0x40) != 0;
                int child = 0;
                if(rest)
                {
                  child = 1;
                }
                if(canPlace(cameraTarget.parts[child], actors[5].posX, actors[5].posY))
                {
                  if(rest)
                  {
                    cameraTarget.currentState = 10;
                  } else
                  {
                    markOccupied(cameraTarget.parts[0], cameraTarget.posX, cameraTarget.posY,
                        cameraTarget.flagBits >> 16 & 0xf);
                  }
                  releaseDragged(rest);
                }
              }
              break;
            }

           default:
            break;
          }
        }

        // Per-actor updates run only when `headerBytes[2]` is non-zero, in state 39, and with
        // `musicOn` false.
        if(headerBytes[2] != 0 && gameState == 39 && !mainMenuOpen && !musicOn)
        {
          for(int index = 0; index < 5; index++)
          {
            if(actors[index].isActive)
            {
              actors[index].update();
            }
          }
        }

        // Later calls draw over earlier ones: HUD, game-over overlay, countdown, overlays, cursor,
        // and the bottom bar last.
        updateActors();
        drawHud();
        if(mainMenuOpen)
        {
          updateMainMenu();
        }
        updateCountdown();
        // State 41 never gets this overlay pass, even during a battle.
        if((dialogStep >= 0 || dialogDelay >= 0 || bubbleActive) && gameState != 41)
        {
          updateDialog();
        }
        updateMenu();
        drawBottomBar();

        if(modeSwitchRequested)
        {
          lastOption = gameMode;
          gameMode = rememberedOption;
          // The options are swapped and state 36 clears and saves the slots before loading again.
          // The request flag is not cleared here.
          gameState = 36;
        }
        break;
      }

     case 43:
      updateDialog();
      break;

     case 45:
      renderState();
      updateDialog();
      break;

     case 46:
     case 47:
      // These states render only while `menuReturnState` (the state the menu was opened from) is
      // 64.
      if(menuReturnState == 64)
      {
        renderState();
      }
      break;

     case 49:
      redrawFlags |= 1;
      drawScene(backBufferGraphics);
      menuIndex = 0;
      clearKeys();
      menuSprite.currentPalette = 2;
      // The notice stays up for 40 frames, counted in state 50, unless `keys[5]` goes
      // negative first.
      waitFrames = 40;
      gameState = 50;

     case 50:
      drawScene(backBufferGraphics);
      drawColoredBox(7, 64, 114, 50);
      menuSprite.drawBytes(backBufferGraphics, getResource(23), 64, 89, 3);
      spriteSheets[8].paintModule(backBufferGraphics, 8, 109, 102, 0, 0, 0);
      waitFrames--;
      if(keys[5] >= 0 && waitFrames != 0)
      {
        break;
      }
      menuIndex = 0;
      gameState = 26;
      break;

     case 51:
      releaseAssets();
      gameState = -1;
      break;

     case 56:
      clearKeys();
      screenGraphics.setColor(16777215);
      screenGraphics.fillRect(0, 0, 128, 128);
      cameraY = -1;
      // Exits only after the 2500 countdown has expired and at least six frames have passed:
      // `cameraY` runs -1 to 4, and the chunks load at 0 to 3.
      stateTimer = 2500L;
      gameState = 57;

     case 57:
      // Loads one chunk of resources per frame
      switch(cameraY)
      {
       case 0:
        drawPackImage("/6", 0, 0, 64, 64);
        break;

       case 1:
        // The sprite sheet array is allocated a frame before the game reset that follows.
        spriteSheets = new FrameData[37];
        break;

       case 2:
        openPack("/15");
        levelData = readByteArray(2);
        glyphIndexMap = readShortArray(3);
        readByteArray(4);
        frameTable = readShortMatrix(5);
        closePack();
        break;

       case 3:
        soundPaused = true;
        resetGame();
        break;

       default:
        break;
      }
      cameraY++;
      stateTimer -= frameDelta;
      if(stateTimer <= 0L && cameraY >= 5)
      {
        cameraY = 0;
        // State 6 replays the logo animation and then moves on to the timed message in state 8.
        gameState = 6;
      }
      backBufferGraphics.drawImage(backBuffer, 0, 0, 0);
      break;

     case 63:
      initRace();
      gameState = 64;
      break;

     case 64:
      // When the race update reports that it is finished, its data is released and loading returns
      // to option 0 through state 36, with the race option kept in `lastOption`.
      if(!updateRaceMode())
      {
        releaseRaceData();
        lastOption = gameMode;
        gameMode = 0;
        gameState = 36;
        break;
      }
      renderState();
      break;

     default:
      break;
    }

    // Cleared on every frame that does not return early, after drawing has finished.
    refreshNeeded = false;
    // Apply a state change that was queued while the frame ran
    if(queuedState >= 0)
    {
      gameState = queuedState;
      queuedState = -1;
    }
  }

	/*
	 * Runs the game screen as a MIDP canvas whose whole state lives in static fields shared by every
	 * method, so calls read and change the same actors, camera and flags rather than passing values
	 * around. Each frame, updateActors advances the actors, moves the camera and calls drawWorld,
	 * which paints terrain, actors, layered sprites and overlays into the back buffer; drawScene then
	 * copies that buffer to the screen. Bits in redrawFlags gate which of these steps redraw. A small
	 * pack reader at the end opens a resource stream, reads a little-endian header of entry offsets,
	 * seeks forward to one entry and loads its bytes, which loadPackEntry turns into a FrameData.
	 */
    static int selectedIndex2;
    static byte[] promptText;
    static int frameTicks;
    static boolean isLoading;
    static int minimumLevel;
    static int lastTileX;
    static int lastTileY;
    static int lastPenX;
    static int lastPenY;
    static FrameData speaker;
    static int direction;
    static int boxHeight;
    static int bonusTimer;
    static int boxOffsetY;
    static int autoFlag;
    static int hintTimer2;
    static int itemLimit;
    static int overlayX;
    static int overlayY;
    static int targetX;
    static int targetY;

    static AnimatedSprite effectSource;
    static int barThickness;
    private static byte[] dataBytes;
    /**
     * Stores the action in currentAction. Action 0 sets the player's actionState to 1. Action 19 applies
     * only to an acting unit not already in animation 96: it resets both slots for the unit's
     * kind, marks the unit's tile and switches it to 96, so a repeat call does no more. The
     * current layer's sprite is reset to sheet 7 for every action.
     */
    static final void setCurrentAction(int action) {
      currentAction = action;
      if(currentAction == 0 && actors[5] != null) {
         actors[5].commandState = 1;
      } else if(currentAction == 19 && actingUnit != null && actingUnit.currentState != 96) {
         for(int i = 0; i < 2; ++i) {
            Actor.clearFlagBit(i, actingUnit.unitType);
         }

         // Positions carry 8 fractional bits and tiles are 11 pixels wide, so posX / 11 >> 8 gives
         // the column; e.g. posX 7000 gives 636 >> 8, column 2. Row times mapWidth plus column is
         // the flat index.
         int tile = (actingUnit.posY / 11 >> 8) * mapWidth + (actingUnit.posX / 11 >> 8);
         mapTiles[tile] = -1;
         actingUnit.setState(96);
      }

      if(currentLayer != null) {
         currentLayer.sheet = spriteSheets[7];
      }

   }
   /**
    * Checks keys entries in the fixed priority order 1, 2, 3, 4, 8, 10, 9, 7 and returns the
    * position 0 to 7 of the first positive one, or -1 when none is positive; entries 9 and 10 are
    * tried in reverse order.
    */
   private static int getHeldDirection() {
      int index = -1;
      if(keys[1] > 0) {
         index = 0;
      } else if(keys[2] > 0) {
         index = 1;
      } else if(keys[3] > 0) {
         index = 2;
      } else if(keys[4] > 0) {
         index = 3;
      } else if(keys[8] > 0) {
         index = 4;
      } else if(keys[10] > 0) {
         index = 5;
      } else if(keys[9] > 0) {
         index = 6;
      } else if(keys[7] > 0) {
         index = 7;
      }

      return index;
   }
   private static void drawMessage(boolean showCaption) {
      // Repaints only while bit 0 of redrawFlags is set; the closing &= -2 clears just that bit,
      // so the backdrop is drawn once until something sets the bit again.
      if((redrawFlags & 1) != 0) {
         screenGraphics.setColor(14284799);
         screenGraphics.fillRect(0, 0, 128, 128);
         screenGraphics.setColor(8185087);
         screenGraphics.fillRect(0, 0, 128, 0);
         if(showCaption) {
            menuSprite.currentPalette = 2;
            menuSprite.drawBytes(screenGraphics, getResource(71), 64, 126, 33);
         }

         backdropSheet.paintModule(screenGraphics, 0, 64, 8, 0, 0, 0);
         redrawFlags &= -2;
      }

   }
   private static void drawScene(Graphics g) {
      // The caption is left off in states 49 and 50; the back buffer is copied to the screen
      // whether or not the message step drew anything.
      drawMessage(gameState != 49 && gameState != 50);
      g.drawImage(backBuffer, 0, 0, 0);
   }
   private static boolean tickLoadingBar(int steps) {
      // cameraY serves as the step counter here: loading is done on the last step, and from the
      // second-to-last step the percentage is forced to 100.
      boolean done = cameraY >= steps - 1;
      int percent;
      if(cameraY >= steps - 2) {
         percent = 100;
      } else {
         // loadProgress gains progressStep on each call and keeps 8 fractional bits, so shifting it
         // down gives the whole percent; e.g. 12800 gives 50.
         percent = loadProgress >> 8;
         loadProgress += progressStep;
      }

      backBufferGraphics.setClip(0, 0, 128, 128);
      backBufferGraphics.setColor(16296056);
      backBufferGraphics.fillRect(0, 0, 128, 128);
      if(done) {
         // blinking prompt
         if((frameCounter & 7) < 4) {
            menuSprite.drawBytes(backBufferGraphics, promptText, 64, 110, 3);
         }
      } else {
         menuSprite.currentPalette = 1;
         menuSprite.drawBytes(backBufferGraphics, infoText, 64, 110, 3);
      }

      // The bar is drawn at twice the percent, capped at 100, so it looks full once the
      // accumulator reaches 50 percent.
      drawLoadingBar(64, 120, percent << 1 > 100?100:percent << 1, 100);
      // A cameraY of -1 marks the first call: it is reset to 0 and false is returned after one
      // drawn frame. After that the result is true while loading and, once done, whatever
      // anyKeyReleased reports.
      if(cameraY == -1) {
         cameraY = 0;
         return false;
      } else {
         return done?anyKeyReleased():true;
      }
   }
   private static void drawPackImage(String packName, int entry, int module, int x, int y) {
      // Each call reloads the entry from its pack, so every draw reopens and rereads the resource
      // stream.
      FrameData image = loadPackEntry(packName, entry);
      image.currentPalette = 0;
      image.paintModule(screenGraphics, module, x, y, 0, 0, 0);
   }
   private static FrameData loadPackEntry(String packName, int entry) {
      // The pack is closed right after the read, so the next pack call always starts from a fresh
      // stream.
      openPack(packName);
      byte[] data = readPackEntry(entry);
      closePack();
      FrameData sprite = new FrameData();
      sprite.load(data, 0);
      sprite.currentPalette = 0;
      return sprite;
   }
   private static void releasePack() {
      closePack();
   }
   private static void releaseDragged(boolean keepTarget) {
      // snap the player to the centre of its tile
      actors[5].posX = ((actors[5].posX / 11 >> 8) * 11 << 8) + 1280;
      actors[5].posY = ((actors[5].posY / 11 >> 8) * 11 << 8) + 1280;
      runEvent(16, 0);
      // Only a false argument drops the dragged actor's own target. Its position is saved to
      // placements when it has a slot, before the reference is cleared and action 0 is set.
      if(!keepTarget) {
         cameraTarget.clearTarget();
      }

      if(cameraTarget.placementSlot != -1) {
         placements[cameraTarget.placementSlot][0] = cameraTarget.posX;
         placements[cameraTarget.placementSlot][1] = cameraTarget.posY;
      }

      cameraTarget = null;
      selectedIndex2 = -1;
      setCurrentAction(0);
   }
   private static void updateCountdown() {
      if(autoFlag > 0 && (pagesLeft <= 0 || dialogType >= 5 && dialogType <= 7) && autoFlag != 3 && autoFlag == 4) {
         backBufferGraphics.setColor(0);
         // The black band grows 7 pixels per step: wipeCountdown 20 draws nothing, 10 draws 70
         // pixels and 0 draws 140, wider than the screen.
         backBufferGraphics.fillRect(0, 21, (20 - wipeCountdown) * 7, 91);
         // At zero the stats are reduced by recalcStats, which acts only because isLoading is set
         // just before, and then saveOrLoad is called with true.
         if(wipeCountdown == 0) {
            rememberedOption = 0;
            modeSwitchRequested = true;
            checkpoint = storyStep;
            isLoading = true;
            recalcStats();
            saveOrLoad(true);
         }

         // State 41 holds the countdown in place.
         if(gameState != 41) {
            --wipeCountdown;
         }
      }

   }
   static final void resetActors() {
      autoFlag = 2;

      // The loop bound is inclusive, so actorCount is the highest index reset, and every entry up
      // to it must be non-null. Each of the three stats is refilled from defaultStatValues[0] and
      // marked active.
      for(int i = 0; i <= actorCount; ++i) {
         Actor.maxStatValues[actors[i].slot][0] = Actor.defaultStatValues[0];
         Actor.maxStatValues[actors[i].slot][1] = Actor.defaultStatValues[0];
         Actor.maxStatValues[actors[i].slot][2] = Actor.defaultStatValues[0];
         actors[i].statsActive = true;
      }

   }
   private static int getLevel() {
      // Thresholds of 25, 37, 49, 60 and 69 days map to levels 1 to 5; e.g. storyStep 50 gives 3,
      // and any negative count gives -1.
      return storyStep >= 69?5:(storyStep >= 60?4:(storyStep >= 49?3:(storyStep >= 37?2:(storyStep >= 25?1:(storyStep >= 0?0:-1)))));
   }
   // Surrounds the text with "< " and " >" as requested.
   private static byte[] wrapInTag(int textId, boolean openTag, boolean closeTag) {
      // The result is always four bytes longer than the text, and a tag that is left out leaves
      // its bytes zero at the end. Bytes 60 and 62 are the ASCII angle brackets and 32 is a space.
      byte[] text = getResource(textId);
      byte[] result = new byte[text.length + 4];
      int pos = 0;
      if(openTag) {
         result[pos++] = 60;
         result[pos++] = 32;
      }

      System.arraycopy(text, 0, result, pos, text.length);
      pos += text.length;
      if(closeTag) {
         result[pos++] = 32;
         result[pos] = 62;
      }

      return result;
   }
   private static void recalcStats() {
      // Does its work only while isLoading is set and clears it at the end, so one countdown
      // reduces the stats once.
      if(isLoading) {
         // Allows 900 per occupied slot; e.g. three occupied slots give 2700.
         itemLimit = 900 * countOccupiedSlots();

         for(int i = 0; i <= actorCount; ++i) {
            Actor actor;
            // Stats up to 5000 are passed on at 80 percent through (x << 3) / 10, e.g. 4000
            // becomes 3200; anything larger is passed on as 5000.
            if(Actor.maxStatValues[(actor = actors[i]).slot][0] <= 5000) {
               actor.setStat(0, (Actor.maxStatValues[actor.slot][0] << 3) / 10);
            } else {
               actor.setStat(0, 5000);
            }

            if(Actor.maxStatValues[actor.slot][1] <= 5000) {
               actor.setStat(1, (Actor.maxStatValues[actor.slot][1] << 3) / 10);
            } else {
               actor.setStat(1, 5000);
            }

            if(Actor.maxStatValues[actor.slot][2] <= 5000) {
               actor.setStat(2, (Actor.maxStatValues[actor.slot][2] << 3) / 10);
            } else {
               actor.setStat(2, 5000);
            }

            // After setStat the working stats are zeroed and marked inactive; resetActors is the
            // method shown that refills them.
            Actor.maxStatValues[actor.slot][0] = 0;
            Actor.maxStatValues[actor.slot][2] = 0;
            Actor.maxStatValues[actor.slot][1] = 0;
            actor.statsActive = false;
         }

         for(int i = 0; i < 5; ++i) {
            unlockedArr[i] = 0;
         }

         isLoading = false;
      }

   }
   static final void activateSlot(int slot) {
      // The flag is set even when the actor or its sprite sheet is absent; attachSprites runs only when
      // both exist.
      slotFlags[slot][0] = 1;
      if(spriteSheets[slot] != null && actors[slot] != null) {
         actors[slot].attachSprites();
      }

   }
   private static void loadActor(int slot, int variant, int labelId) {
      // activeSlot is set first so the label copy below lands in this slot. The label must fit in
      // the slot's 7 bytes or the copy throws, and a shorter label leaves the bytes after it
      // unchanged.
      activeSlot = slot;
      activateSlot(slot);
      actors[slot].variant = variant;
      actors[slot].setStat(0, 5000);
      actors[slot].setStat(2, 5000);
      actors[slot].setStat(1, 5000);
      byte[] label = getResource(labelId);
      System.arraycopy(label, 0, slotLabels[activeSlot], 0, label.length);
   }
   private static void updatePlayer() {
      // getTileAt reads the tile under the acting unit in mode 0 and under the player in other
      // modes; a result of 0 ends the interaction.
      int tile = getTileAt(actingUnit.posX, actingUnit.posY);
      if(gameMode == 0) {
         int firstDx = Math.abs(actingUnit.posX - actors[6].posX);
         int firstDy = Math.abs(actingUnit.posY - actors[6].posY);
         int secondDx = Math.abs(actingUnit.posX - actors[7].posX);
         int secondDy = Math.abs(actingUnit.posY - actors[7].posY);
         // In mode 0 nothing ends while the unit is within 1 pixel (256) of actor 6 on both axes,
         // or within 2 pixels across and 4 pixels down of actor 7.
         if(firstDx <= 256 && firstDy <= 256 || secondDx <= 512 && secondDy <= 1024) {
            return;
         }
      } else {
         tile = getTileAt(actors[5].posX, actors[5].posY);
      }

      // Ending drops the action, sets the player's animation to 10, deactivates the active slot's
      // stats and clears actingUnit; units of kind below 5 also lose their speed and move timer.
      if(tile == 0) {
         setCurrentAction(-1);
         actors[5].currentState = 10;
         actingUnit.linked = false;
         actors[activeSlot].statsActive = false;
         if(actingUnit.unitType < 5) {
            Actor unit = actingUnit;
            actingUnit.velY = 0;
            unit.velX = 0;
            actingUnit.airHeight = 0;
         }

         actingUnit = null;
      }

   }
   private static boolean anyActorActive() {
      // Only the first five actors are checked, and all five must be non-null.
      for(int i = 0; i < 5; ++i) {
         if(!actors[i].isHiding()) {
            return true;
         }
      }

      return false;
   }
   private static void resetGame() {
      // Runs only when saveOrLoad(false) returns false: each label is blanked by zeroing its first
      // byte, days and checkpoint are reset, sound is set on (2) and applied, and both text entries
      // are marked new; the sound question that follows writes the first record.
      if(!saveOrLoad(false)) {
         for(int i = 0; i < slotLabels.length; ++i) {
            slotLabels[i][0] = 0;
         }

         storyStep = 0;
         checkpoint = storyStep;
         volumeLevel = 2;
         savedFlag = false;
         textPending = true;
         altTextPending = true;
         updateVolume();
      }

   }
   private static void updateActors() {
      // Bit 4 (value 16) of redrawFlags gates the whole world step; actors advance only in state
      // 39 when neither paused nor over, but the camera and world are drawn in every state.
      if((redrawFlags & 16) != 0) {
         if(gameState == 39 && !paused && !mainMenuOpen) {
            for(int i = 0; i < 13; ++i) {
               if(actors[i] != null) {
                  actors[i].step();
               }
            }
            // A stat change's badge row (Actor.changeStat) stays taken for 32 frames.
            for(int i = 0; i < Actor.pendingStatTimer.length; ++i) {
               if(Actor.pendingStatTimer[i] > 0) {
                  --Actor.pendingStatTimer[i];
               }
            }
         }

         updateCamera();
         drawWorld();
      }

   }
   private static void drawBarHorizontal() {
      // The frame is one pixel larger than the bar on each side; two end segments of barEndLength sit
      // around a middle of barTargetLength, so the length is 2 * barEndLength + barTargetLength, and a small marker
      // square at x markerX is drawn on top.
      backBufferGraphics.setColor(26367);
      backBufferGraphics.fillRect(barX - 1, barY - 1, 2 * barEndLength + barTargetLength + 2, barThickness + 2);
      backBufferGraphics.setColor(16750080);
      backBufferGraphics.fillRect(barX, barY, barEndLength, barThickness);
      backBufferGraphics.setColor(65280);
      backBufferGraphics.fillRect(barX + barEndLength, barY, barTargetLength, barThickness);
      backBufferGraphics.setColor(16750080);
      backBufferGraphics.fillRect(barX + barEndLength + barTargetLength, barY, barEndLength, barThickness);
      backBufferGraphics.setColor(0);
      backBufferGraphics.fillRect(markerX, barY + 1, markerSize, markerSize);
      backBufferGraphics.setColor(16711680);
      backBufferGraphics.drawLine(markerX + 1, barY + 2, markerX + 1, barY + 2);
   }
   private static void drawBarVertical() {
      // Same layout as the horizontal bar turned on its side; the marker moves along y at markerY
      // instead of along x at markerX.
      backBufferGraphics.setColor(26367);
      backBufferGraphics.fillRect(barX - 1, barY - 1, barThickness + 2, 2 * barEndLength + barTargetLength + 2);
      backBufferGraphics.setColor(16750080);
      backBufferGraphics.fillRect(barX, barY, barThickness, barEndLength);
      backBufferGraphics.setColor(65280);
      backBufferGraphics.fillRect(barX, barY + barEndLength, barThickness, barTargetLength);
      backBufferGraphics.setColor(16750080);
      backBufferGraphics.fillRect(barX, barY + barEndLength + barTargetLength, barThickness, barEndLength);
      backBufferGraphics.setColor(0);
      backBufferGraphics.fillRect(barX + 1, markerY, markerSize, markerSize);
      backBufferGraphics.setColor(16711680);
      backBufferGraphics.drawLine(barX + 2, markerY + 1, barX + 2, markerY + 1);
   }
   private static void drawWorld() {
      // Long hints in mode 0 set the remembered tile and pen positions to -1, which matches no
      // real tile.
      if(hintTimer2 > 80 && gameMode == 0) {
         lastTileX = -1;
         lastTileY = -1;
         lastPenX = -1;
         lastPenY = -1;
      }

      int left = camX >> 8;
      int top = camY >> 8;
      int focusX = targetX;
      int focusY = targetY;
      if(followTarget != null) {
         focusX = followTarget.posX >> 8;
         focusY = followTarget.posY >> 8;
      }

      // The offset puts the focus 64 pixels right and 45 down in the 128 by 91 viewport, clamped
      // between 0 and the map size minus the viewport; e.g. a focus 30 pixels past left gives -34,
      // clamped to 0.
      int offsetX = focusX - left - 64;
      int offsetY = focusY - top - 45;
      int maxOffsetX = mapPixelW - 128;
      int maxOffsetY = mapPixelH - 91;
      if(offsetX < 0) {
         offsetX = 0;
      } else if(offsetX > maxOffsetX) {
         offsetX = maxOffsetX;
      }

      if(offsetY < 0) {
         offsetY = 0;
      } else if(offsetY > maxOffsetY) {
         offsetY = maxOffsetY;
      }

      // The viewport starts 21 pixels down. Terrain and scroll use the camera position, while
      // actors and sprites get left and top with the offset added.
      backBufferGraphics.setClip(0, 21, 128, 91);
      int screenX = 0 - offsetX;
      int screenY = 21 - offsetY;
      updateTileBuffer(left, top);
      drawBackground(screenX, screenY);
      left += offsetX;
      top += offsetY;

      for(int i = 0; i < 13; ++i) {
         if(actors[i] != null) {
            actors[i].drawTreasureMarker(backBufferGraphics, 0, 21, left, top);
         }
      }

      // pointerType 8 draws the highlight beneath the sprite layers; any other value draws it on top,
      // after the overlay.
      if(pointerType == 8) {
         drawPointer(0, 21, left, top);
      }

      // Sprites keep drawing but stop animating in state 44 or while needsRedraw is set.
      boolean animate = gameState != 44 && !needsRedraw;
      AnimatedSprite node;

      // nodes below depth 8 are drawn first, then the rest
      for(node = activeLayer; node != null && node.depth < 8; node = node.next) {
         if(node.animIndex != -1) {
            node.paint(backBufferGraphics);
            if(animate) {
               node.nextFrame();
            }
         }
      }

      while(node != null) {
         // The player's first sprite is hidden while the game is over or the menu is open.
         if(node.animIndex != -1 && (node != actors[5].parts[0] || !mainMenuOpen && !menuOpen)) {
            node.paint(backBufferGraphics);
            if(animate) {
               node.nextFrame();
            }
         }

         node = node.next;
      }

      if(overlayEffect != null && overlayEffect.animIndex != -1) {
         // World position minus the view origin gives the screen position; 5376 is 21 << 8, the
         // viewport's top edge.
         overlayEffect.originX = overlayX - (left << 8) + 0;
         overlayEffect.originY = overlayY - (top << 8) + 5376;
         overlayEffect.paint(backBufferGraphics);
         if(!paused && !mainMenuOpen) {
            overlayEffect.nextFrame();
         }
      }

      if(pointerType != 8) {
         drawPointer(0, 21, left, top);
      }

      if(barVisible && (attackKind == 2 || attackKind == 1)) {
         if(attackKind == 2) {
            drawBarHorizontal();
         } else {
            drawBarVertical();
         }
      }

      drawMenu(left, top);
      // When the hint timer runs out, the countdown in updateCountdown starts with wipeCountdown 20
      // and autoFlag 4.
      if(hintTimer2 > 0 && --hintTimer2 == 0) {
         wipeCountdown = 20;
         autoFlag = 4;
      }

      if(gameMode == 1) {
         drawMessageBox();
      }

   }
   // Camera and target positions are fixed point with 8 fractional bits.
   private static void updateCamera() {
      // Nothing moves unless cameraFollow is set; a focus actor, when given, first carries the
      // player to its position.
      if(cameraFollow) {
         if(focusActor != null) {
            actors[5].posX = focusActor.posX;
            actors[5].posY = focusActor.posY;
         }

         if(gameState == 39 || gameState == 40) {
            int focusX = targetX;
            int focusY = targetY;
            if(followTarget != null) {
               focusX = followTarget.posX;
               focusY = followTarget.posY;
            }

            // Following the player uses a dead zone: the camera moves only when the player leaves
            // 42 to 84 pixels across or 30 to 60 pixels down from its edge (10752, 21504, 7680 and
            // 15360 shifted down by 8). Any other focus, including a set focusActor, is centred at
            // 66 by 45 pixels.
            if(followTarget == actors[5] && focusActor == null) {
               if(focusX - camX < 10752) {
                  camX = focusX - 10752;
               } else if(focusX > camX + 21504) {
                  camX = focusX - 21504;
               }

               if(focusY - camY < 7680) {
                  camY = focusY - 7680;
               } else if(focusY > camY + 15360) {
                  camY = focusY - 15360;
               }
            } else {
               camX = focusX - 16896;
               camY = focusY - 11520;
            }

            clampCamera();
            // A move under a quarter pixel (64) on both axes clears isRunning once the camera has
            // settled.
            if(Math.abs(camX - lastCamX) < 64 && Math.abs(camY - lastCamY) < 64) {
               isRunning = false;
            }

            lastCamX = camX;
            lastCamY = camY;
         }
      }

   }
   static final void setFollowTarget(Actor target, int x, int y) {
      // x and y are pixels and are stored with 8 fractional bits; the point is used only while
      // target is null.
      followTarget = target;
      targetX = x << 8;
      targetY = y << 8;
   }
   private static void clampCamera() {
      // Each axis is tested against the minimum first, so the limits need min <= max for the clamp
      // to hold.
      if(camX < camMinX) {
         camX = camMinX;
      } else if(camX > camMaxX) {
         camX = camMaxX;
      }

      if(camY < camMinY) {
         camY = camMinY;
      } else if(camY > camMaxY) {
         camY = camMaxY;
      }

   }
   static final void focusOnActor(int index) {
      // focusActor is set for this single update, so the player is moved to the actor and the
      // camera centres on it at once; later frames go back to normal following.
      focusActor = actors[index];
      updateCamera();
      focusActor = null;
   }
   // Draws count boxes; value is in thirds of a box.
   private static void drawSegments(int value, int count, int x, int y, int borderColor, int fillColor, int grow) {
      // e.g. value 7, grow 2: two full 6-pixel boxes plus one third, 2 pixels wide, filled from x
      // + 13; the fill starts one pixel in, inside the border.
      y += 2;
      int fullBoxes = value / 3;
      int thirds = value % 3;
      int thirdWidth = (grow + 4) / 3;

      for(int i = 0; i < count; ++i) {
         if(i < fullBoxes) {
            backBufferGraphics.setColor(fillColor);
            backBufferGraphics.fillRect(x + i * (4 + grow), y, 4 + grow, 4 + grow);
         }

         backBufferGraphics.setColor(borderColor);
         backBufferGraphics.drawRect(x + i * (4 + grow), y, 4 + grow, 4 + grow);
      }

      backBufferGraphics.setColor(fillColor);
      backBufferGraphics.fillRect(x + (fullBoxes * (4 + grow) + 1), y + 1, thirdWidth * thirds, 4 + grow - 1);
   }

    // Pack header: entry count, then the end offset of each entry, as little-endian ints.
    private static boolean openPack(String name) {
      // Asking for the pack already open returns at once without rewinding. Otherwise the old
      // stream is closed, the new one opened and packPosition restarted so later seeks know where
      // the stream stands. Errors are swallowed and the result is always true.
      if(name.equals(openPackName)) {
         return true;
      } else {
         try {
            if(resourceStream != null) {
               resourceStream.close();
               resourceStream = null;
            }

            openPackName = name;
            resourceStream = openPackName.getClass().getResourceAsStream(name);
            packPosition = 0;
            packEntryCount = readInt32();
            packHeaderSize = 4;
            // packEntryStart has one extra slot so that entry i ends where entry i + 1 starts;
            // each size subtracts 1 for the lead byte seekEntry skips. packHeaderSize ends at 4 +
            // 4 * count, e.g. 16 for three entries.
            packEntryStart = new int[packEntryCount + 1];
            packEntrySize = new int[packEntryCount];
            packEntryStart[0] = 0;

            for(int i = 0; i < packEntryCount; ++i) {
               packEntryStart[i + 1] = readInt32();
               packHeaderSize += 4;
               packEntrySize[i] = packEntryStart[i + 1] - packEntryStart[i] - 1;
            }
         } catch (Exception ex) {
            ;
         }

         return true;
      }
   }
   // Moves to an entry and skips the single byte that precedes its data.
   private static void seekEntry(int entry) {
      // Table offsets are relative to the end of the header; e.g. header 16 and start 50 give
      // target 66. A stream already past the target is reopened and the whole target skipped;
      // otherwise only the gap is skipped, since the stream only reads forward.
      int target = packEntryStart[entry] + packHeaderSize;
      if(packPosition == target) {
         readByte();
         return;
      } else if(packPosition > target) {
         resourceStream = openPackName.getClass().getResourceAsStream(openPackName);
         packPosition = 0;
      } else {
         target -= packPosition;
      }

      skipBytes(target);
      readByte();
   }
   private static void skipBytes(int count) {
      // A 256-byte scratch buffer is made once and reused; skipped data is read into it and thrown
      // away.
      if(dataBytes == null) {
         dataBytes = new byte[256];
      }

      while(count > 256) {
         readInto(dataBytes, 0, 256);
         count -= 256;
      }

      if(count > 0) {
         readInto(dataBytes, 0, count);
      }

   }
   private static void closePack() {
      // Resets openPackName to null and packPosition to -1, so the next openPack reopens even for the
      // same name.
      if(openPackName != null) {
         if(resourceStream != null) {
            try {
               resourceStream.close();
               resourceStream = null;
            } catch (Exception ex) {
            ;
            }
         }

         packEntryStart = null;
         packEntrySize = null;
         packPosition = -1;
         openPackName = null;
      }

   }
   private static int readByte() {
      int value = 0;

      try {
         value = resourceStream.read();
      } catch (Exception ex) {
         ;
      }

      // End of stream returns -1 without advancing packPosition.
      if(value >= 0) {
         ++packPosition;
      }

      return value;
   }
   private static int readFully(byte[] buffer) {
      return readInto(buffer, 0, buffer.length);
   }
   private static int readInto(byte[] buffer, int offset, int length) {
      int pos = offset;
      int remaining = length;

      try {
         while(remaining > 0) {
            int read = resourceStream.read(buffer, pos, remaining);
            remaining -= read;
            pos += read;
         }
      } catch (Exception ex) {
         ;
      }

      // packPosition moves on by the full requested length.
      packPosition += length;
      return length;
   }
   private static byte[] readPackEntry(int entry) {
      // Out-of-range entries give null; a valid entry returns exactly packEntrySize bytes, the
      // data after its skipped lead byte.
      if(entry >= 0 && entry < packEntryCount) {
         seekEntry(entry);
         byte[] data = new byte[packEntrySize[entry]];
         readFully(data);
         return data;
      } else {
         return null;
      }
   }
   private static int readUnsignedByte() {
      return readByte() & 255;
   }
   private static int readUnsignedShort() {
      return readUShortLE();
   }
   private static int readUShortLE() {
      // Java evaluates operands left to right, so the first byte read becomes the low byte; e.g.
      // bytes 0x34 then 0x12 give 0x1234.
      return readByte() & 255 | (readByte() & 255) << 8;
   }
   private static int readInt32() {
      return readInt32Raw();
   }
   private static int readInt32Raw() {
      // Four bytes read in order, lowest first.
      return readByte() & 255 | (readByte() & 255) << 8 | (readByte() & 255) << 16 | (readByte() & 255) << 24;
   }
   private static int writeInt(byte[] buffer, int offset, int value) {
      // Writes lowest byte first, matching readIntAt, and returns the offset just past the four
      // bytes so writes can be chained.
      buffer[offset++] = (byte)(value & 255);
      buffer[offset++] = (byte)(value >>> 8 & 255);
      buffer[offset++] = (byte)(value >>> 16 & 255);
      buffer[offset++] = (byte)(value >>> 24 & 255);
      return offset;
   }
   private static int writeLong(byte[] buffer, int offset, long value) {
      // Eight bytes, lowest first; returns the offset after them.
      buffer[offset++] = (byte)((int)(value & 255L));
      buffer[offset++] = (byte)((int)(value >>> 8 & 255L));
      buffer[offset++] = (byte)((int)(value >>> 16 & 255L));
      buffer[offset++] = (byte)((int)(value >>> 24 & 255L));
      buffer[offset++] = (byte)((int)(value >>> 32 & 255L));
      buffer[offset++] = (byte)((int)(value >>> 40 & 255L));
      buffer[offset++] = (byte)((int)(value >>> 48 & 255L));
      buffer[offset++] = (byte)((int)(value >>> 56 & 255L));
      return offset;
   }
   static short readShort(byte[] buffer, int offset) {
      // Two little-endian bytes narrowed to short, so a high byte of 128 or more gives a negative
      // result.
      return (short)((buffer[offset++] & 255) + ((buffer[offset] & 255) << 8));
   }
   static int readIntAt(byte[] buffer, int offset) {
      // Reads four little-endian bytes at the offset without touching the pack stream or
      // packPosition.
      return (buffer[offset++] & 255) + ((buffer[offset++] & 255) << 8) + ((buffer[offset++] & 255) << 16) + ((buffer[offset] & 255) << 24);
   }
   private static int packEntryCount;
   private static int[] packEntryStart;
   private static int packHeaderSize;
   private static int[] packEntrySize;
   /**
    * Bytes consumed from resourceStream so far, or -1 when no pack is open.
    */
   private static int packPosition;

	/*
	 * Holds the game's shared static state, plus helpers that load resource packs, drive Nokia sounds
	 * and draw the help and credits screens. A pack load fills one shared table of byte entries, and
	 * the help and credits screens read that table by index, so each screen draws correctly only after
	 * its pack has been loaded. Sounds use a nine-slot array and one current id: playing a new id
	 * first stops the current one and records a start time, which the expiry check compares with a
	 * per-sound delay. The credits screen loads pack entry 1, pages through it on one key, and on
	 * another reloads entry 0 and moves to state 16.
	 */
    static int cursorMaxY;
    static int colorIndex;
    static int actionState;
    static int focusY;
    static int effectTimer2;
    /**
     * Replaced as a whole by each loadResources call and read through getResource.
     */
    private static byte[][] resourceEntries;        // loaded resource entries
    static long soundStartMillis;
    public static int scrollTop;
    static boolean screenDrawn;

    // Reads a little-endian 64-bit value.
    private static long readLong(byte[] buffer, int offset) {
        // The byte at offset is the least significant. Masking with 0xFF stops sign extension from
        // filling the upper bits, so bytes 01 02 followed by six zeros give 0x0201, or 513.
        return ((long) buffer[offset++] & 0xFF)
                | (((long) buffer[offset++] & 0xFF) << 8)
                | (((long) buffer[offset++] & 0xFF) << 16)
                | (((long) buffer[offset++] & 0xFF) << 24)
                | (((long) buffer[offset++] & 0xFF) << 32)
                | (((long) buffer[offset++] & 0xFF) << 40)
                | (((long) buffer[offset++] & 0xFF) << 48)
                | (((long) buffer[offset] & 0xFF) << 56);
    }

    // =========================================================================
    // Miscellaneous helpers
    // =========================================================================

    static int randomInRange(int low, int high) {
        // If high is greater than low, the result lies in [low, high): for 3 and 7, v % 4 gives
        // 0..3, so the result is 3..6. Equal bounds return high.
        if (high != low) {
            int v = random.nextInt();
            if (v < 0) v = -v;
            return low + v % (high - low);
        }
        return high;
    }

    // Approximate length of the vector (first, second) without a square root.
    public static int combinedMagnitude(int first, int second) {
        int absFirst = first < 0 ? -first : first;
        int absSecond = second < 0 ? -second : second;
        int smaller = absSecond < absFirst ? absSecond : absFirst;
        // The result is the larger value plus 3/8 of the smaller. For (8, 6) it is 14 - 3 - 1 + 0
        // = 10, the exact length.
        return absFirst + absSecond - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

    private static int bitCount(int v) {
        int count = 0;
        // Each pass clears the lowest set bit, so 12 (1100) takes two passes. The v > 0 test makes
        // zero or any negative input return 0.
        while (v > 0) {
            v &= v - 1;
            count++;
        }
        return count;
    }

    // =========================================================================
    // Resource pack loading
    // =========================================================================

    /**
     * Load all entries of a resource pack.
     *
     * @param packPath  path of the pack file
     * @param entry  entry to seek to before reading (0 also caches entries 2 and 68)
     */
    private static void loadResources(String packPath, int entry) {
        openPack(packPath);
        seekEntry(entry);

        // After seeking, the pack holds an entry count, then one unsigned 16-bit size per entry,
        // then the entry bodies back to back.
        DataInputStream dis = new DataInputStream(resourceStream);
        int numEntries = readInt32();

        try {
            short[] sizes = new short[numEntries];
            for (int i = 0; i < numEntries; i++) {
                sizes[i] = (short) readUnsignedShort();
            }

            // The table is published before the bodies are read. If a read fails, the exception is
            // swallowed, entries already read are kept and the later ones stay null.
            resourceEntries = new byte[numEntries][];
            for (int i = 0; i < numEntries; i++) {
                resourceEntries[i] = new byte[sizes[i]];
                dis.readFully(resourceEntries[i]);
            }
        } catch (Exception e) {
        }

        // Always reached, because the catch above swallows read failures.
        closePack();

        // These fields keep their arrays even after a later load replaces the table.
        if (entry == 0) {
            // Cache commonly-used resources (indices 2 and 68)
            promptText = getResource(2);
            infoText = getResource(68);
        }
    }

    /**
     * Get a loaded resource entry by index.
     */
    static byte[] getResource(int index) {
        // An index past the end gives null. A load must have run first, because after
        // clearResources the table is null.
        return index >= resourceEntries.length ? null : resourceEntries[index];
    }

    /**
     * Release all loaded resource entries.
     */
    private static void clearResources() {
        if (resourceEntries != null) {
            for (int i = 0; i < resourceEntries.length; i++) {
                resourceEntries[i] = null;
            }
            resourceEntries = null;
        }
    }

    // =========================================================================
    // Sound management
    // =========================================================================

    private static boolean isSoundExpired(int soundIndex) {
        // A negative id means nothing is playing, so it never counts as expired.
        if (soundIndex < 0) return false;
        long elapsed = System.currentTimeMillis() - soundStartMillis;
        return elapsed > soundDelays[soundIndex];
    }

    private static void stopSoundIfExpired() {
        if (isSoundExpired(currentSoundId)) {
            stopCurrentSound();
        }
    }

    private static void initSounds() {
        // The nine slots match indices 0..8, which releaseAllSounds walks. Because the current id
        // starts at 0, a first playSound(0, ...) is ignored by the same-id check.
        sounds = new Sound[9];
        soundVolume = 5;
        currentSoundId = 0;
    }

    private static void releaseAllSounds() {
        for (int i = 8; i >= 0; i--) {
            releaseSound(i);
        }
    }

    private static void loadSound(String packPath, int soundIndex) {
        try {
            if (sounds[soundIndex] == null) {
                openPack(packPath);
                byte[] data;
                // An entry of one byte or less leaves the slot null, so playSound skips that id.
                if ((data = readPackEntry(soundIndex)).length > 1) {
                    sounds[soundIndex] = new Sound(data, 1);
                }
            }
        } catch (Exception e) {
        }
        // Runs whether or not a sound was created.
        System.gc();
        Thread.yield();
    }

    private static void releaseSound(int soundIndex) {
        try {
            if (sounds[soundIndex] != null) {
                sounds[soundIndex].stop();
                sounds[soundIndex] = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void playSound(int soundId, int loopCount) {
        // Asking for the id already current does nothing, so repeated calls do not restart it.
        if (sounds != null && soundId >= 0 && sounds[soundId] != null && soundId != currentSoundId) {
            stopCurrentSound();
            try {
                if (sounds[soundId] != null) {
                    // At volume 0 the start time and current id are still recorded, so expiry and
                    // the same-id check act as if the sound had played.
                    if (soundVolume > 0) {
                        sounds[soundId].resume();
                        sounds[soundId].play(loopCount);
                    }
                    soundStartMillis = System.currentTimeMillis();
                    currentSoundId = soundId;
                }
            } catch (Exception e) {
            }
        }
    }

    private static void stopCurrentSound() {
        // Even if stop throws, the catch still sets the current id to -1.
        if (currentSoundId >= 0 && sounds != null && sounds[currentSoundId] != null) {
            try {
                if (currentSoundId != -1) {
                    sounds[currentSoundId].stop();
                    currentSoundId = -1;
                }
            } catch (Exception e) {
                currentSoundId = -1;
            }
        }
    }

    private static void forceStopSound() {
        try {
            // Whatever happens here, the current id ends as -1.
            if (sounds[currentSoundId] != null) {
                sounds[currentSoundId].stop();
            }
        } catch (Exception e) {
        }
        currentSoundId = -1;
    }

    private static void maybeStopSound(int currentVolume, boolean stop) {
        // Only a currentVolume of 0 with the stop flag set stops the current sound.
        if (stop && currentVolume == 0) {
            stopCurrentSound();
        }
    }

    private static void pauseSound() {
        stopCurrentSound();
    }

    private static boolean isDebugMode() {
        return false;
    }

    // =========================================================================
    // Help and credits screens
    // =========================================================================

    private static void openCreditsScreen() {
        menuSprite.currentPalette = 1;
        // Replaces the table with entry 1 of pack /10, which holds the credit lines read by index.
        loadResources("/10", 1);
        eventDelay = 0;
        colorIndex = 0;
        scrollTop = 0;
    }

    private static void drawHelpScreen(Graphics g) {
        // The layout is a fixed 128x128 screen. Anchor 17 is HCENTER|TOP and 24 is RIGHT|TOP.
        g.setClip(0, 0, 128, 128);
        g.setColor(3233207);
        g.fillRect(0, 0, 128, 128);
        g.setColor(7381240);
        g.fillRect(4, 10, 120, 108);
        byte[] title = getResource(36);
        menuSprite.drawBytes(g, title, 64, 1, 17);
        // Odd lines are drawn on the left, even lines right-aligned on the right
        for (int line = 1; line < 19; line++) {
            byte[] text = getResource(36 + line);
            if (line % 2 != 0) {
                menuSprite.currentPalette = 1;
                menuSprite.drawBytes(g, text, 8, 12 + line / 2 * 9, 0);
            } else {
                menuSprite.currentPalette = 0;
                menuSprite.drawBytes(g, text, 120, 12 + (line / 2 - 1) * 9, 24);
            }
        }
        byte[] footer = getResource(55);
        menuSprite.currentPalette = 0;
        menuSprite.drawWrapped(g, footer, 64, 100, 17, 120, 0, 2);
        // Uses the same soft-key helper as the credits screen, with -1 passed in place of its
        // first key value.
        drawInfoLabels(-1, 33, false);
    }

    private static void drawCreditsPage(Graphics g) {
        // The page is redrawn only when it is marked stale or the background flag is set, not on
        // every frame.
        if (!screenDrawn || drawBackground) {
            g.setClip(0, 0, 128, 128);
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            // Ten lines per page, starting at scrollTop
            for (int line = scrollTop; line < scrollTop + 10; line++) {
                // The catch below swallows any exception drawBytes throws, such as for a line past
                // the loaded entries.
                byte[] text = getResource(line);
                // Rows are 10 pixels apart, so the fourth line of a page sits at y = 44.
                int y = 14 + (line - scrollTop) * 10;
                try {
                    menuSprite.drawBytes(g, text, 64, y, 17);
                } catch (Exception e) {
                }
                if (line + 1 > 123) {
                    break;
                }
            }
            drawInfoLabels(143, 144, false);
            screenDrawn = true;
        }
    }

    private static void updateCreditsScreen(Graphics g) {
        // A negative key state counts as pressed.
        if (keys[15] < 0) {
            // Next page, wrapping back to the start
            screenDrawn = false;
            // Pages start at 0, 10, ..., 120. From 120, 130 is not below 123, so paging wraps to
            // 0.
            if (scrollTop + 10 < 123) {
                scrollTop += 10;
            } else {
                scrollTop = 0;
            }
        } else if (keys[14] < 0) {
            // Leave the credits
            loadResources("/10", 0);
            redrawFlags |= 3;
            screenDrawn = false;
            gameState = 16;
            playSound(0, 1);
            // Returns here so the credits page is not drawn after the table has been replaced.
            return;
        }
        drawCreditsPage(g);
    }

	/*
	 * Members Actor needs from GameCanvas: the tile type lookups of the
	 * path finder, the follow and hold state of the hand (slot 11), the kick table, story flags and
	 * locks, the treasure and hunt games, and the small helpers the unit scripts call.
	 */

    /** Unit the current cursor mode works on (Actor conditions 61 and 87 test its slot); set by setCurrentActionFor. */
    static Actor eventUnit;
    /** [0]: slot of the unit that raised the last alarm (Actor.triggerAlarm). */
    static byte[] eventArgs = new byte[1];
    /** Slot of the unit the hand follows and carries, -1 for none. */
    static int followIndex = -1;
    /** While set, a carried unit is pushed tile by tile as far as it still fits (Actor.tryMoveInDirection). */
    static boolean followMode;
    /** Set when a placement test failed only on another unit (Actor.tryMoveInDirection lets the push go on). */
    static boolean blockedFlag;
    /** Sine in 256 steps per turn, scaled by 256: [64] is 1.0; cosine is [64 - a & 255]. */
    static short[] sineTable = new short[256];
    /** Kick direction (sineTable index) and strengths in percent for the ball (slot 10) and ball 2 (slot 25); -1 = pick anew. */
    static int aimAngle;
    static int powerA = -1;
    static int powerB = -1;
    /** Unit the hand walks to (script opcode 44). */
    static Actor targetUnit;
    /** Unit whose state 1 holds off new triggers and hits (Actor.setTrigger, applyHit). */
    static Actor controlUnit;
    /** Layer choice of the hand's look, 0 to 5 (Actor.applyHandLook, setLookAnim). */
    static int handLook;
    /** Story flag bits: set by script opcode 84, bit 0 when the ball first appears; bits 2, 5 to 8 show story objects. */
    static int storyFlags;
    /** Per unit slot: 1 = has a sprite sheet of its own, 7 = pet with all three stat bars. */
    static int[] unitFlags = new int[26];
    /** Story step a script marked (opcode 51), compared with storyStep (conditions 54 to 56). */
    static int progressMark;
    /**
     * Per target area (id - 1): the story step from which its exit opens in area 0. An exit's target
     * is a play option (routeChoice becomes gameMode): the steps from which the mode menu offers
     * options 1 and 2 (isMenuItemUnlocked reads them too).
     */
    static short[] regionProgress = {28, 53};
    /** Exit region the unit must stay in while walking, or -1 (Actor.tryMoveInDirection). */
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

    /** Hunt trail: the leader's places in fixed point (beginHunt, huntStep), the last one its end. */
    static boolean huntActive;
    static boolean huntReady;
    static boolean huntDone;
    static int[] waypointX = new int[16];
    static int[] waypointY = new int[16];
    static int waypointCount;
    static Actor huntLeader;

    static {
        for (int i = 0; i < 256; i++)
            sineTable[i] = (short) Math.floor(Math.sin(i * Math.PI / 128) * 256 + 0.5);
    }

    // Tile type at tile (tx, ty) of the level's type grid; -1 off the map, which Actor's moves test.
    static final int getTileType(int tx, int ty) {
        if (tx < 0 || ty < 0 || tx >= mapWidth || ty >= mapHeight)
            return -1;
        return map[ty * mapWidth + tx];
    }

    // Tile type under a fixed-point position (11-pixel tiles).
    static final int getZoneAt(int x, int y) {
        return getTileType(x / 11 >> 8, y / 11 >> 8);
    }

    // A tile holding an object (mapTiles not -1) blocks walking.
    static final boolean isTileBlocked(int tile) {
        return mapTiles[tile] != -1;
    }

    // True where markOccupied has marked the tile with this kind (64 + kind).
    static final boolean hasObstacle(int tx, int ty, int kind) {
        return map[ty * mapWidth + tx] == 64 + kind;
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
    static final void setCurrentActionFor(int action, Actor unit) {
        eventUnit = unit;
        setCurrentAction(action);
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
        updateMask |= 0x7f;
    }

    static final void endTransition() {
        cutsceneActive = false;
        updateMask |= 0x7f;
    }

    static final void clearOverlay() {
        if (overlayEffect != null)
            overlayEffect.animIndex = -1;
    }

    // Script opcode 41. Nothing keeps a scene number to move on: sceneId is never written and
    // pendingScene is only reset, so nothing here reads a next scene.
    static final void nextScene() {
    }

    // Shows emote anim on the unit's part 1 for the given frames (as script opcodes 22 and 76).
    static final void showEmote(int slot, int anim, int frames) {
        actors[slot].setPartAnim(1, anim);
        actors[slot].delayTimer = frames;
    }

    // Plays animation anim of the effect sprite at (x, y) fixed point for the given frames.
    static final void spawnEffect(int palette, int count, int anim, int x, int y, int frames) {
        effectSprite.originX = x;
        effectSprite.originY = y;
        effectSprite.palette = palette;
        effectSprite.setAnimation(anim);
    }

    // Index in actors of the unit with this slot id, or -1.
    static final int findUnitSlot(int id) {
        for (int i = 0; i < actors.length; i++)
            if (actors[i] != null && actors[i].slot == id)
                return i;
        return -1;
    }

    static final boolean isUnitReady(Actor unit, int part) {
        return unit.isPartDone(part);
    }

    // While the game is busy, the held unit's type does not act on its own.
    static final boolean isUnitTypeBusy(int type) {
        return cameraTarget != null && cameraTarget.unitType == type;
    }

    // A dialog box is shown or animating (Actor: units of a busy type wait, condition 59 fails).
    static final boolean isBusy() {
        return dialogStep >= 0;
    }

    static final boolean isSlotUsed(int slot) {
        return slot < slotFlags.length && slotFlags[slot][0] != 0;
    }

    // An area the mode menu does not offer yet is shut to every exit, in any area.
    static final boolean isRegionLocked(int target) {
        return !isMenuItemUnlocked(target);
    }

    // Free display row for a stat change badge (Actor.pendingStatTimer, counted down each frame of
    // play by updateActors), or -1. The rows keep no pet, so the pet slot picks no row of its own.
    static final int findFreeStatSlot(int slot) {
        for (int i = 0; i < Actor.pendingStatTimer.length; i++)
            if (Actor.pendingStatTimer[i] <= 0)
                return i;
        return -1;
    }

    // No score is kept or drawn (the score field is read nowhere); the one call, for a ball stuck
    // in a wall, sits behind Actor.isStuck(), which is always false.
    static final void scoreGoal() {
    }

    // Puts the ball back on its anchor, at rest.
    static final void resetGoal() {
        Actor ball = actors[10];
        ball.posX = placements[ball.placementSlot][0];
        ball.posY = placements[ball.placementSlot][1];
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
        treasureX = (tx * 11 << 8) + 1280;
        treasureY = (ty * 11 << 8) + 1280;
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
        int dx = (treasureX / 11 >> 8) - (x / 11 >> 8);
        int dy = (treasureY / 11 >> 8) - (y / 11 >> 8);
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

    // Ends the return. The reward is the script's: opcode 94 takes no amount, and opcode 109
    // changes a stat by the amount its arguments give.
    static final void collectTreasure() {
        treasureReady = false;
    }

    // Starts a trail at the leader (script opcode 115); its opcode 116 (huntStep) adds its place
    // again as it goes, and opcode 117 (huntEnd) finishes the trail.
    static final void beginHunt(Actor leader) {
        huntLeader = leader;
        waypointCount = 0;
        huntStep();
        huntDone = false;
        huntReady = false;
    }

    // The leader's place becomes the trail's new end, which followers walk to (Actor's opcode 114)
    // and wait at until the trail is finished (condition 131).
    static final void huntStep() {
        if (waypointCount == waypointX.length)
            waypointCount--;
        waypointX[waypointCount] = huntLeader.posX;
        waypointY[waypointCount] = huntLeader.posY;
        waypointCount++;
        huntReady = true;
    }

    static final void huntEnd() {
        huntActive = false;
        huntReady = false;
        huntDone = true;
    }
}
