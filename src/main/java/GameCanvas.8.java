/*
 * Runs a two-pet race mode as a state machine driven by the static field gameState. Each frame,
 * updateFrame2 adds the frame time, flags a repaint on key presses, lets handleInput make the
 * key-driven transitions and then updateState make the automatic ones. It returns isActive, which
 * goes false when the mode is left. renderState draws the screen for the current state: static
 * layers are redrawn only when needsRepaint is set, and the frame is composed through
 * backBufferGraphics. All state is shared statics: playerStats and playerChoice hold the pet
 * selection, while cardValues and obstacles move runners along the track. initRace must run before
 * the loop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Resource pack that initRace opens to read hudTable.
     */
    static final String RACE_RES = "/15";

    /**
     * Size of the gauge drawn by drawGauge; its inner band inset scales from GAUGE_W.
     */
    static final int GAUGE_W = 40;
    static final int GAUGE_H = 4;

    /**
     * Row index is a menu cursor position; a zero in column 0 marks an entry the selection screen
     * refuses to accept.
     */
    static byte[][] slotFlags = new byte[5][2];
    static int state;
    static int subState;
    static boolean isGameOver = false;
    static byte[] unlockedArr = new byte[5];
    static int frameCount;
    static int deltaTime;
    static byte[] itemBytes;
    static boolean shouldFallExit;
    static boolean menuOpen;
    static int lapCount;
    static boolean paused;
    static int cameraX;
    static int cameraY;
    static int effectX;
    static boolean isLoaded;
    static Actor[] actors = new Actor[13];
    static int actorCount;
    static int selectedSlot = -1;
    static int gameState;
    static boolean isDemo;
    static boolean soundOn = true;
    static boolean isSaved;
    static int hudWidth;
    static int hudHeight;
    static int dirtyFlags;
    static int charCounter;
    static FrameData[] spriteSheets;
    static byte[][] pageData = new byte[3][];
    static Image backBuffer;
    static Graphics screenGraphics;
    static int cachedMinX;
    static boolean hasDialog;
    static FrameData menuSprite;
    static int introTicks;
    static int barColor;
    static byte raceStep = 0;
    static int bestSeconds;
    static int totalSeconds;
    static int dialogResult;
    static int battleState;
    static int cursorPos;
    static int arrowIndex;
    static int forceRedrawBits;
    static int hitCount;
    static int frameDelay;
    static int scrollOffset;
    static int menuTimer;
    static int dayCount;
    static int animTimer;
    static AnimatedSprite effectSprite;
    static int fadeLevel;
    static AnimatedSprite currentLayer;
    static Actor playerActor;
    /**
     * Column 0 of the row for a menu entry picks the spriteSheets index used to build that entry's
     * pet sprite.
     */
    static short[][] frameTable;
    static Graphics backBufferGraphics;
    static byte[] keys;
    static int frameCounter;
    /**
     * Added to elapsedMs every updateFrame2 call; the int cast happens after the addition.
     */
    static long frameDelta;
    static int steerAngle;
    static int steerDelta;
    static int selectedIndex;
    static byte[] raceResults;
    static int raceTicks;
    /**
     * One row per track element: [0] type, [1] extent, [2] a per-type value and [3] start
     * position; the add* helpers fill [0] to [2] only.
     */
    static int[][] obstacles;
    static int nameCursor;
    static boolean isNameEntry;
    static int timeLimit;
    static boolean gameOver;
    static int[] moveCommand;
    static int trackLength;
    static boolean busy;
    static AnimatedSprite leftSprite;
    static AnimatedSprite rightSprite;
    static int racePhase;
    static int menuCursor;
    static int playerSlot;
    static int chosenDog;
    static int joinedSlot;
    static int elapsedMs;
    static boolean isActive;
    static boolean isReady;
    /**
     * Per-player rows: [1] is set by initRace, [2] holds the chosen menu entry or -1, and [4] and
     * [5] are summed into totalTime and targetTime.
     */
    static int[][] playerStats;
    /**
     * Per-runner rows: [0] state code, [7] and [8] position, [11] next obstacle index, [15]
     * current obstacle, [16] last obstacle passed, and [22] and [23] the animation offset already
     * applied.
     */
    static int[][] cardValues;
    /**
     * Menu entries taken by slot 0 and slot 1, or -1 for none; -1 never equals a cursor value 0 to
     * 2.
     */
    static int[] playerChoice;
    static byte[] message;
    static AnimatedSprite[] pets;
    static AnimatedSprite[] auxSprites;
    static boolean needsRepaint;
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
    static int ballX;
    static int ballY;
    static int groundY;
    static boolean ballActive;
    static int listY;
    static int listEnd;
    private static String decodeKey;

    private static boolean updateFrame2() {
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
                isNameEntry = false;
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
                // Any other state draws only when gameState2 is 46 or 47.
                if (gameState == 46 ||
                        gameState == 47) {
                    updateMenu();
                }
                return;
        }
    }

    /**
     * Throughout, inputState[5]==1 or inputState[15]<0 means advance and inputState[14]<0 means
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
                    pets[playerSlot].setFrame(30);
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
                            effectSprite.setFrame(0);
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
                        effectSprite.setFrame(-1);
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
                    effectSprite.setFrame(-1);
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
                        effectSprite.setFrame(0);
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
        // Shared exit for every case that breaks: the next updateFrame2 returns false.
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
                    if (dayCount == 54) {}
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
     * Draws the mode menu. A nonzero i drops the second icon, passing -1 instead of 49.
     */
    private static void drawMenuScreen(int i) {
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
        drawInfoLabels(50, i != 0 ? -1 : 49, true);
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
     * Draws pet selection for slot i and places the effect sprite over that slot.
     */
    private static void drawSelectionScreen(int i) {
        if (needsRepaint) {
            drawMainMenu(screenGraphics);
            needsRepaint = false;
            effectSprite.setFrame(0);
            // Slot 0 gives x 35+0+8=43 and slot 1 gives 35+45+8=88, both shifted into 8-bit fixed
            // point; 31744>>8 is y 124.
            effectSprite.originX = (35 + (i * 45) + 8) << 8;
            effectSprite.originY = 31744;
        }
        backBufferGraphics.drawImage(backBuffer, 0, 0, 0);
        // Cursor frame blinks every other pair of frames
        if (racePhase != 103 && ((frameCounter >> 1 & 1) == 0)) {
            // Visible row 0 frames at y 50 and row 1 at y 78, 28 pixels apart.
            int j = 50 + ((menuCursor - menuScrollTop) * 28);
            backBufferGraphics.setColor(15775744);
            // A 16x16 and an 18x18 rectangle, offset by one pixel, give a two-pixel border.
            backBufferGraphics.drawRect(14, j, 16, 16);
            backBufferGraphics.drawRect(13, j - 1, 18, 18);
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
    private static void drawBottomText(String s) {
        backBufferGraphics.setColor(barColor);
        backBufferGraphics.fillRect(0, 108, 128, 20);
        backBufferGraphics.setColor(0x00000000);
        backBufferGraphics.fillRect(0, 108, 128, 1);
        backBufferGraphics.setColor(0x00ffffff);
        backBufferGraphics.fillRect(0, 109, 128, 1);
        menuSprite.currentPalette = 1;
        menuSprite.drawString(backBufferGraphics, s, 49, 110, 0);
        drawInfoLabels(-1, 53, false);
    }

    /**
     * Top bar of 13 rows with a white line at y 12 and a black line at 13. During a race (310) it
     * adds a progress track with a marker at position i.
     */
    private static void drawTopBar(int i) {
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
            // trackLength must be positive. With trackLength 2000 and i 1000, the marker x is
            // 10+1000*108/2000=64; min keeps it at or before x 118.
            int j = 10 + ((Math.min(i, trackLength) * 108) / trackLength);
            backBufferGraphics.setColor(65280);
            backBufferGraphics.fillRect(j, 2, 4, 7);
        }
    }

    // Formats milliseconds as mm:ss.cc, capped at 99:59.99
    private static String formatTime(int i, int j) {
        // Built by string concatenation; each field is padded to two digits.
        String s = "";
        // A nonnegative j adds both players' stored [4] times, so refreshStatusLine, which passes
        // 0, shows run time plus those totals.
        if (j >= 0)
            i = i + playerStats[0][4] + playerStats[1][4];
        // For 83456 ms: 1 minute, 83-60=23 seconds, and (83456-23000-60000)/10=45 hundredths,
        // giving 01:23.45.
        int k = i / 1000 / 60;
        int l = (i / 1000) - (k * 60);
        int i1 = (i - (l * 1000) - (k * 60 * 1000)) / 10;
        // Any value of 100 minutes or more shows the fixed maximum.
        if (k > 99) {
            k = 99;
            l = 59;
            i1 = 99;
        }
        if (k < 10)
            s = (new StringBuffer()).append(s).append("0").append(k).toString();
        else
            s = (new StringBuffer()).append(s).append("").append(k).toString();
        s = (new StringBuffer()).append(s).append(":").toString();
        if (l < 10)
            s = (new StringBuffer()).append(s).append("0").append(l).toString();
        else
            s = (new StringBuffer()).append(s).append("").append(l).toString();
        s = (new StringBuffer()).append(s).append(".").toString();
        if (i1 < 10)
            s = (new StringBuffer()).append(s).append("0").append(i1).toString();
        else
            s = (new StringBuffer()).append(s).append("").append(i1).toString();
        return s;
    }

    /**
     * Draws a 40x4 gauge at (i,j): a background, a middle band inset by l percent of the width
     * from each side, a fill k pixels wide from the left, and outlines of the whole and of the
     * band.
     */
    private static void drawGauge(int i, int j, int k, int l) {
        // For l of 30 the inset is 40*30/100=12, so the band starts 12 pixels in and is 40-24=16
        // wide.
        int i1 = (GAUGE_W * l) / 100;
        backBufferGraphics.setColor(9447440);
        backBufferGraphics.fillRect(i, j, GAUGE_W, GAUGE_H);
        if (i1 > 0) {
            backBufferGraphics.setColor(1638144);
            backBufferGraphics.fillRect(i + i1, j, GAUGE_W - (i1 << 1), GAUGE_H);
        }
        backBufferGraphics.setColor(0x0040c8f8);
        // The fill is drawn after the band, so it covers it where they overlap.
        backBufferGraphics.fillRect(i, j, k, GAUGE_H);
        backBufferGraphics.setColor(0x00ffffff);
        backBufferGraphics.drawRect(i, j, GAUGE_W, GAUGE_H);
        backBufferGraphics.drawRect(i + i1, j, GAUGE_W - (i1 << 1), GAUGE_H);
    }

    /**
     * Moves runner i's obstacle pointers along as its position [7] advances. It first retires the
     * current obstacle, then promotes the next one.
     */
    private static void advanceTrackIndex(int i) {
        int j = cardValues[i][15];
        // The current obstacle is retired into [16] once the position is past its end, start [3]
        // plus extent [1]; the bounds checks make -1 a no-op.
        if (j >= 0 &&
                j < obstacles.length &&
                cardValues[i][7] > obstacles[j][3] + obstacles[j][1]) {
            cardValues[i][16] = j;
            cardValues[i][15] = -1;
        }
        int k = cardValues[i][11];
        // Reaching the next obstacle's start makes it current; after the last row, [11] becomes -1
        // so nothing further is promoted.
        if (k >= 0 &&
                k < obstacles.length &&
                cardValues[i][7] >= obstacles[k][3]) {
            cardValues[i][15] = k;
            if (k + 1 >= obstacles.length) {
                cardValues[i][11] = -1;
                return;
            }
            cardValues[i][11] = k + 1;
        }
    }

    /**
     * The runner is drawn at screen x 44 whatever its track position.
     */
    private static void drawSprite(int i) {
        // Sprite positions are fixed-point with 8 fractional bits
        pets[i].originX = ((44 - cardValues[i][22]) << 8);
        // The animation offset already added to the position by moveSprite is subtracted, so it is
        // not counted twice.
        pets[i].originY = ((cardValues[i][8] - cardValues[i][23]) << 8);
        pets[i].paint(backBufferGraphics);
        // While busy, the sprite is drawn but its animation is not advanced.
        if (!busy)
            pets[i].nextFrame();
    }

    /**
     * Runs the behaviour for runner i's state code [0]; some codes only set a shared flag.
     */
    private static void handleEvent(int i) {
        switch (cardValues[i][0]) {
            default:
                return;
            case 100:
                return;
            case 1100:
                gameOver = true;
                return;
            case 900:
                ballActive = false;
                return;
            case 300:
                // Sub-state [19] selects setup (0) or steering (1).
                switch (cardValues[i][19]) {
                    default:
                        return;
                    case 0:
                        // Setup puts the ball at (36,100), so listY is 61 and listEnd is 95.
                        ballX = 36;
                        ballY = 100;
                        listY = ballX + 25;
                        listEnd = (ballY - 5);
                        ballActive = true;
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
                            int j = randomInRange(-1, 2);
                            steerDelta += j;
                            if (j < 0 && steerDelta == 0)
                                steerDelta = -1;
                            if (j > 0 && steerDelta == 0)
                                steerDelta = 1;
                        }
                        // The drift is clamped to the range -3 to 3.
                        if (steerDelta < -3)
                            steerDelta = -3;
                        if (steerDelta > 3)
                            steerDelta = 3;
                        int k = steerAngle;
                        listY += steerDelta * 1;
                        // Crossing ballX clamps listY there and switches the runner to state 1700.
                        if (listY < ballX) {
                            listY = ballX;
                            setSpriteState(i, 1700);
                            return;
                        }
                        // The upper test allows 4 pixels of slack beyond ballX+groundY but clamps
                        // back to ballX+groundY before switching to state 1700.
                        if (listY > ballX + groundY + 4) {
                            listY = ballX + groundY;
                            setSpriteState(i, 1700);
                            return;
                        }
                        if ((k >= 45 && steerAngle < 45) ||
                                (k <= 135 && steerAngle > 135))
                            pets[i].setFrame(123);
                        return;
                }
            case 800:
                // Stores the current position in [12], sets frame 41 and switches to state 1200.
                cardValues[i][12] = cardValues[i][7];
                pets[i].setFrame(41);
                setSpriteState(i, 1200);
                return;
            case 1600:
                return;
        }
    }

    private static void refreshTopBar() {
        // The progress marker follows runner 0's position.
        drawTopBar(cardValues[0][7]);
    }

    private static void refreshStatusLine() {
        String s = formatTime(0, 0);
        // The clock shows only the stored totals until 300 race ticks have passed outside name
        // entry; after that it shows runner 0's time in [17].
        if (raceTicks >= 300 && !isNameEntry)
            s = formatTime(cardValues[0][17], 0);
        drawBottomText(s);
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
    private static void moveSprite(int i) {
        cardValues[i][7] += pets[i].getHotspot(false) - cardValues[i][22];
        cardValues[i][8] += pets[i].getHotspot(true) - cardValues[i][23];
        cardValues[i][22] = pets[i].getHotspot(false);
        cardValues[i][23] = pets[i].getHotspot(true);
    }

    /**
     * Call this when the animation restarts from its origin, or the next moveSprite would measure
     * its change against the old offset.
     */
    private static void resetSpriteOffset(int i) {
        cardValues[i][22] = cardValues[i][23] = 0;
    }

    private static int getItemWidth(int i) {
        return cardValues[i][4];
    }

    /**
     * Integer division truncates, so a width of 15 gives 7.
     */
    private static int getHalfWidth(int i) {
        return cardValues[i][4] / 2;
    }

    private static int getHalfHeight(int i) {
        return cardValues[i][4] / 2;
    }

    /**
     * Maps [2] to a gauge percentage: 5 gives 0 and 3 gives 20.
     */
    private static int getLaneOffset(int i) {
        return ((5 - cardValues[i][2]) * 10);
    }

    private static void drawAuxSprite(int i) {
        // Empty slots are skipped.
        if (auxSprites[i] != null) {
            auxSprites[i].paint(backBufferGraphics);
            if (!busy)
                auxSprites[i].nextFrame();
        }
    }

    private static void drawSpeedGauge(int i) {
        // Only state 800 shows the gauge. [14] is scaled from percent to the 40-pixel width, and
        // the gauge sits 20 pixels left of and 30 above the sprite.
        if (cardValues[i][0] == 800) {
            int j = (cardValues[i][14] * 40) / 100;
            drawGauge((pets[i].originX >> 8) - 20, (pets[i].originY >> 8) - 30, j, getLaneOffset(i));
        }
    }

    /**
     * True when runner i reaches the start of its next obstacle. Its position is snapped to that
     * start and the obstacle type is written to moveCommand[i].
     */
    private static boolean reachedCheckpoint(int i) {
        if (cardValues[i][11] == -1)
            return false;
        // Types 14, 255 and 254 never stop the runner.
        if (obstacles[cardValues[i][11]][0] == 14 ||
                obstacles[cardValues[i][11]][0] == 255 ||
                obstacles[cardValues[i][11]][0] == 254)
            return false;
        if (cardValues[i][7] >= obstacles[cardValues[i][11]][3]) {
            cardValues[i][7] = obstacles[cardValues[i][11]][3];
            moveCommand[i] = obstacles[cardValues[i][11]][0];
            return true;
        } else {
            return false;
        }
    }

    /**
     * False with no current obstacle, and false inside the middle stretch of a type-0 obstacle;
     * true everywhere else.
     */
    private static boolean isInCheckpointZone(int i) {
        int j = cardValues[i][15];
        if (j == -1)
            return false;
        // For a start of 500, positions 511 to 574 give false; 500 to 510 and 575 onward give
        // true.
        if (obstacles[j][0] == 0 &&
                cardValues[i][7] > obstacles[j][3] + 10 &&
                cardValues[i][7] < obstacles[j][3] + 60 + 15)
            return false;
        else
            return true;
    }

    /**
     * Each add* helper fills row i with a type, extent and value, leaves the start [3] to the
     * caller, and returns i+1 so calls can be chained.
     */
    private static int addBarrier(int i) {
        obstacles[i][0] = 4;
        obstacles[i][1] = 84;
        obstacles[i][2] = 40;
        return i + 1;
    }

    private static int addRamp(int i) {
        obstacles[i][0] = 0;
        obstacles[i][1] = 96;
        obstacles[i][2] = 15;
        return i + 1;
    }

    private static int addBoost(int i) {
        obstacles[i][0] = 2;
        obstacles[i][1] = 71;
        obstacles[i][2] = 31;
        return i + 1;
    }

    /**
     * Type 255 rows are passed over by reachedCheckpoint.
     */
    private static int addGap(int i) {
        obstacles[i][0] = 255;
        obstacles[i][1] = 44;
        obstacles[i][2] = 0;
        return i + 1;
    }

    private static int addGapMarker(int i) {
        obstacles[i][0] = 255;
        obstacles[i][1] = 44;
        obstacles[i][2] = 0;
        return i + 1;
    }

    /**
     * Type 254 is also passed over by reachedCheckpoint.
     */
    private static int addFinishMarker(int i) {
        obstacles[i][0] = 254;
        obstacles[i][1] = 44;
        obstacles[i][2] = 0;
        return i + 1;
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
        // The time limit is in milliseconds: 80000, or 55000 once dayCount is at least 72.
        timeLimit = 80000;
        if (dayCount >= 72)
            timeLimit = 55000;
        pets = new AnimatedSprite[3];
        // hudTable must be read between openPack and closePack.
        openPack(RACE_RES);
        hudTable = readShortMatrix(5);
        closePack();
        for (int i = 0; i < 2; i++) {
            if (dayCount == 54)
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
        effectSprite.setFrame(-1);
        // Both side sprites use sheet 6 and start at frame -1.
        leftSprite = new AnimatedSprite(spriteSheets[6], 0, 0);
        leftSprite.setFrame(-1);
        rightSprite = new AnimatedSprite(spriteSheets[6], 0, 0);
        rightSprite.setFrame(-1);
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
        if (cardValues != null) {
            for (int j = 0; j < cardValues.length; j++)
                cardValues[j] = null;

            cardValues = null;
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

    private static void drawTitleBar(Graphics g, int i) {
        // Draws a 17-row band at the top; a negative i draws the band without text.
        drawDivider(17);
        fillPanelBand(g, 0, 17);
        if (i >= 0) {
            menuSprite.currentPalette = 1;
            menuSprite.drawBytes(g, getResource(i), 64, 9, 3);
        }
    }

    /**
     * Nested fills give one-pixel edges. For j of 17 at i of 0, black shows at rows 0 and 16,
     * white at rows 1 and 15, and blue fills rows 2 to 14.
     */
    private static void fillPanelBand(Graphics g, int i, int j) {
        g.setColor(0);
        g.fillRect(0, i, 128, j);
        g.setColor(0x00ffffff);
        g.fillRect(0, i + 1, 128, j - 2);
        g.setColor(64, 112, 240);
        g.fillRect(0, i + 2, 128, j - 4);
    }

}
