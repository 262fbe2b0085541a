/*
 * Draws each screen of the game from shared static state onto the Graphics stored in g, with one
 * branch per value of screenId. drawScreen is the entry point: it reads that state, sets the palette
 * on the text renderers, and calls the smaller helpers for status bars, results panels, banners
 * and clock text. Several of those helpers write into shared fields, such as labelX/labelY and
 * itemSlots, which the caller then copies or keeps for later frames, so the order of calls inside
 * a frame matters. Positions of sprites are fixed-point values, shifted right by 8 to give pixels,
 * and almost all drawing assumes a 480 by 800 surface.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {
    public static int gameMode;
    /**
     * Nine 6-byte rows, indexed by an actor's typeId and passed straight to drawText as that
     * type's label, so a typeId of 9 or more would overflow it.
     */
    static byte[][] typeLabels = new byte[9][6];
    static byte[] levelNames;
    static byte[] progressData = new byte[21];
    static boolean paused;
    static int frameCount;
    static boolean dataReady;
    static Actor selectedActor;
    static Sprite menuSprite;
    static int scrollSpeed = 2560;
    static boolean vibrateEnabled;
    /**
     * Indexed through resolveActorId, as the party list does with ids from 10000 upward.
     */
    static Actor[] units = new Actor[151];
    static boolean firstRun;
    static Graphics bufferGraphics;
    static SpriteSheet activeText;
    static long startTime;
    static int tickCount;
    static SpriteSheet textRenderer;
    static int difficulty = 5;
    static int nextState;
    static boolean running;
    static Sprite entityListHead;
    static byte[] saveData;
    static Graphics g;
    static long lastFrameTime;
    static Sprite dragStick;
    static Image[][] images;
    static SpriteSheet itemText;
    static int loadProgress;
    /**
     * Picks the screen that drawScreen draws; -1 means nothing is drawn, and a value of 7 also
     * changes the health-bar colour thresholds in the status helpers.
     */
    static int screenId;
    static Sprite boss;
    static int[] bestTimes;
    /**
     * Per-lane values fed to drawUnitStatus as the length of the filled bar on screen 8; laneHeat
     * does the same on screen 10.
     */
    static int[] laneLives;
    static int[] laneHeat;
    static int cameraX;
    static int backgroundX;
    static Actor[] players;
    static Actor[] layoutNodes;
    /**
     * Pixel x positions along the track; each one is drawn shifted left by the camera offset
     * cameraX >> 8.
     */
    static int[] checkpoints;
    static int barScale;
    static int currentNode;
    static boolean gameOver;
    static int raceTime;
    static int secondLineTime;
    static boolean introDone;
    static int currentLevel;
    static byte chosenDifficulty;
    static int itemCount;
    static boolean isLevelDone;
    static boolean isBoss;
    static boolean isHit;
    static boolean advancedMode;
    static int selectedStage;
    static Sprite[] effects;
    /**
     * Screen point of the previous player marker while screen 10 walks the sprite list; -1 marks
     * that no point has been seen yet this frame.
     */
    static int lastPointX;
    static int lastPointY;
    static int runScore;
    static int scoreValue;
    /**
     * Filled by the stage menu: slot n holds the stage id shown on the nth visible row, so a row
     * index can be turned back into a stage.
     */
    public static int[] itemSlots;
    static int animIndex;
    static boolean feedAnim;
    static boolean hungerAnim;
    static int castType;
    static int aimOriginX;
    static int aimOriginY;
    static int eatX;
    static int eatY;
    public static int rowCount;
    /**
     * Last icon position written by drawUnitStatus or drawUnitInfo; callers copy it into
     * iconXs/iconYs straight after each call.
     */
    public static int labelX;
    public static int labelY;
    public static int[] iconXs;
    public static int[] iconYs;
    static long flashStartTime;
    static int flashFrame;
    /**
     * While true, the highlighted stage row blinks, and flashStartTime marks when the blinking
     * began.
     */
    static boolean dialogLocked;
    public static boolean backRequested;


    /**
     * Returns false and draws nothing when screenId is -1; otherwise it draws the current screen,
     * calls updateFrame once and returns true.
     */
    private static boolean drawScreen() {
        if (screenId == -1) {
            return false;
        }
        // A boss-flagged screen 1 is turned into the finished state once, so isBoss cannot trigger
        // this switch again.
        if (screenId == 1 && isBoss) {
            isBoss = false;
            isLevelDone = true;
        }
        // The finished state draws a shared bottom strip before the screen's own content, and the
        // play screens (6, 8, 9, 10) also get pointer labels here.
        if (isLevelDone) {
            g.setClip(0, 0, 480, 800);
            GameCanvas.getSprite(104).drawFrame(g, 2, 0, 700, 0, 0, 0);
            g.setColor(4223216);
            g.fillRect(0, 765, 480, 35);
            if (screenId == 6 || screenId == 8 || screenId == 10 || screenId == 9) {
                activeText.currentPalette = 0;
                GameCanvas.setPointer(-1, 63);
            }
        }
        GameCanvas.itemText.currentPalette = 0;
        switch (screenId) {
            default: {
                break;
            }
            // Difficulty screen: full backdrop, then the floor tiles clipped to the play area
            // below the 64-pixel header.
            case 12: {
                g.setClip(0, 0, 480, 800);
                GameCanvas.getSprite(104).drawFrame(g, 0, 0, 0, 0, 0, 0);
                activeText.currentPalette = 0;
                g.setClip(0, 64, 480, 636);
                int x = backgroundX;
                // Tiles 70 pixels apart start at backgroundX, so scrolling only needs that offset
                // to change; the loop stops once a tile would start past x 480.
                while (x < 480) {
                    GameCanvas.getSprite(105).drawFrame(g, 2, x, 400, 0, 0, 0);
                    x += 70;
                }
                GameCanvas.drawDifficultyBar();
                g.setColor(4223216);
                g.fillRect(0, 30, 480, 20);
                break;
            }
            // Play screen that also draws a status bar above each lane's player.
            case 8: {
                g.setClip(0, 0, 480, 800);
                GameCanvas.getSprite(104).drawFrame(g, 0, 0, 0, 0, 0, 0);
                GameCanvas.drawSideButtons(-1, 63, g);
                activeText.currentPalette = 0;
                GameCanvas.drawTime(50, 2, raceTime);
                g.setClip(0, 64, 480, 636);
                int x = backgroundX;
                while (x < 480) {
                    GameCanvas.getSprite(105).drawFrame(g, 2, x, 400, 0, 0, 0);
                    x += 70;
                }
                int i = 0;
                while (i < checkpoints.length) {
                    GameCanvas.getSprite(105).drawFrame(g, 3, checkpoints[i] - (cameraX >> 8), 400, 0, 0, 0);
                    ++i;
                }
                // The list is walked through prev links; each live sprite is painted before
                // advance, so the frame shows its state before this step, and animId -1 marks a
                // slot that is skipped.
                Sprite sprite = entityListHead;
                while (sprite != null) {
                    if (sprite.animId != -1) {
                        sprite.paint(g);
                        sprite.advance();
                    }
                    sprite = sprite.prev;
                }
                if (boss != null && boss.animId != -1) {
                    boss.paint(g);
                    boss.advance();
                }
                i = 0;
                // Only the first player's icon sits without the right-side shift; each icon
                // position is saved so screen 10 can hit-test it later.
                while (i < itemCount) {
                    if (i == 0) {
                        GameCanvas.drawUnitStatus(players[i], 35, laneLives[i], false);
                    } else {
                        GameCanvas.drawUnitStatus(players[i], 35, laneLives[i], true);
                    }
                    iconXs[i] = labelX;
                    iconYs[i] = labelY;
                    ++i;
                }
                if (introDone) {
                    GameCanvas.drawBanner();
                    break;
                }
                break;
            }
            // Play screen that adds the aiming stick and the boss, but draws no per-lane bars.
            case 6: {
                g.setClip(0, 0, 480, 800);
                GameCanvas.getSprite(104).drawFrame(g, 0, 0, 0, 0, 0, 0);
                GameCanvas.setPointer(-1, 63);
                activeText.currentPalette = 0;
                GameCanvas.drawTime(50, 2, raceTime);
                g.setClip(0, 64, 480, 636);
                int x = backgroundX;
                while (x < 480) {
                    GameCanvas.getSprite(105).drawFrame(g, 2, x, 400, 0, 0, 0);
                    x += 70;
                }
                int i = 0;
                while (i < checkpoints.length) {
                    GameCanvas.getSprite(105).drawFrame(g, 3, checkpoints[i] - (cameraX >> 8), 400, 0, 0, 0);
                    ++i;
                }
                Sprite sprite = entityListHead;
                while (sprite != null) {
                    if (sprite.animId != -1) {
                        sprite.paint(g);
                        sprite.advance();
                    }
                    sprite = sprite.prev;
                }
                // The banner shows here only in the game-over state and only when the node at
                // currentNode has typeId 10.
                if (gameOver && layoutNodes[currentNode].typeId == 10) {
                    GameCanvas.drawBanner();
                }
                if (dragStick != null && dragStick.animId != -1) {
                    // For cast types 5 and 6 the stick is drawn twice from one sprite: an
                    // animation at the aim origin, then animation 14 at the eat point, and it is
                    // not advanced in this path.
                    if (castType == 6 || castType == 5) {
                        if (castType == 6) {
                            // feedAnim and hungerAnim are one-shot flags: each is cleared after it
                            // picks its animation, so the next frame falls back to animation 11.
                            if (feedAnim) {
                                dragStick.changeAnim(12);
                                feedAnim = false;
                            } else if (hungerAnim) {
                                dragStick.changeAnim(13);
                                hungerAnim = false;
                            } else {
                                dragStick.changeAnim(11);
                            }
                        } else {
                            dragStick.changeAnim(15);
                        }
                        dragStick.x = aimOriginX;
                        dragStick.y = aimOriginY;
                        dragStick.paint(g);
                        dragStick.changeAnim(14);
                        dragStick.x = eatX;
                        dragStick.y = eatY;
                        dragStick.paint(g);
                    } else {
                        dragStick.paint(g);
                        dragStick.advance();
                    }
                }
                if (boss != null && boss.animId != -1) {
                    boss.paint(g);
                    boss.advance();
                    break;
                }
                break;
            }
            // Result screen: in advanced mode only the title string 59 is drawn, through
            // drawImageBytes, while otherwise strings 270 and 271 go to setPointer as a pair.
            case 4: {
                int hasSubtitle = 0;
                if (isLevelDone) {
                    g.setClip(0, 0, 480, 800);
                    GameCanvas.getSprite(104).drawFrame(g, 1, 0, 0, 0, 0, 0);
                    byte[] subtitle = null;
                    byte[] title;
                    if (advancedMode) {
                        title = GameCanvas.getString(59);
                    } else {
                        subtitle = GameCanvas.getString(271);
                        title = GameCanvas.getString(270);
                    }
                    activeText.currentPalette = 0;
                    if (subtitle != null) {
                        hasSubtitle = 1;
                        GameCanvas.setPointer(270, 271);
                    }
                    if (hasSubtitle == 0) {
                        drawImageBytes(title, null);
                    }
                    g.setClip(0, 64, 480, 636);
                    drawResultsPanel();
                    activeText.currentPalette = 3;
                    activeText.drawText(g, GameCanvas.getString(263), 240, 150, 17);
                }
                break;
            }
            // Difficulty detail page: chosenDifficulty is added to base ids to pick the name (264+),
            // the wrapped description (267+) and the frame of sprite 97.
            case 13: {
                if (!isLevelDone) break;
                g.setClip(0, 0, 480, 800);
                GameCanvas.getSprite(104).drawFrame(g, 1, 0, 0, 0, 0, 0);
                activeText.currentPalette = 0;
                activeText.drawText(g, GameCanvas.getString(129), 240, 32, 3);
                GameCanvas.setPointer(59, -1);
                int x = 0;
                while (x < 480) {
                    GameCanvas.getSprite(105).drawFrame(g, 2, x, 400, 0, 0, 0);
                    x += 70;
                }
                GameCanvas.menuSprite.paint(g);
                activeText.currentPalette = 3;
                activeText.drawText(g, GameCanvas.getString(264 + chosenDifficulty), 240, 228, 3);
                activeText.currentPalette = 2;
                activeText.drawWrappedText(g, GameCanvas.getString(267 + chosenDifficulty), 240, 281, 17, 400, 0, -1);
                GameCanvas.getSprite(97).drawFrame(g, 0 + chosenDifficulty, 240, 411, 0, 0, 0);
                // The pointer at the lower right is drawn only once the current time is later than
                // startTime.
                if (System.currentTimeMillis() - startTime > 0) {
                    GameCanvas.drawPointerAt(454, 529);
                }
                break;
            }
            // Review screen: lines join the players in list order, and each icon lights up while a
            // tap release lands on it.
            case 10: {
                g.setClip(0, 0, 480, 800);
                GameCanvas.getSprite(104).drawFrame(g, 1, 0, 0, 0, 0, 0);
                GameCanvas.setPointer(-1, 63);
                g.setClip(0, 64, 480, 636);
                int x = backgroundX;
                while (x < 480) {
                    GameCanvas.getSprite(105).drawFrame(g, 2, x, 400, 0, 0, 0);
                    x += 70;
                }
                int i = 0;
                while (i < checkpoints.length) {
                    GameCanvas.getSprite(105).drawFrame(g, 3, checkpoints[i] - (cameraX >> 8), 400, 0, 0, 0);
                    ++i;
                }
                // Reset each frame so the first player found draws no line.
                lastPointX = -1;
                lastPointY = -1;
                Sprite sprite = entityListHead;
                while (sprite != null) {
                    if (sprite.animId != -1) {
                        i = 0;
                        // Each live sprite is checked against every player, so a line is only
                        // drawn for sprites that are a player's first part.
                        while (i < players.length) {
                            Actor actor;
                            if ((actor = players[i]) != null && actor.parts[0] == sprite) {
                                int[] areas = sprite.getAreas();
                                // The line end is the sprite's pixel position plus the offset from
                                // the first two entries of getAreas.
                                int px = (sprite.x >> 8) + areas[0];
                                int py = (sprite.y >> 8) + areas[1];
                                // connect consecutive players with a line when both ends are on screen
                                if (lastPointX != -1 && lastPointY != -1 && lastPointX < 480 && lastPointX > 0 && lastPointY > 64 && lastPointY < 720 && px != -1 && py != -1 && px < 480 && px > 0 && py > 64 && py < 720) {
                                    g.setColor(3224435);
                                    g.drawLine(lastPointX, lastPointY, px, py);
                                    // Drawing the same line again one pixel higher makes it two
                                    // pixels thick.
                                    g.drawLine(lastPointX, lastPointY - 1, px, py - 1);
                                }
                                lastPointX = px;
                                lastPointY = py;
                            }
                            ++i;
                        }
                        sprite.paint(g);
                        sprite.advance();
                    }
                    sprite = sprite.prev;
                }
                if (boss != null && boss.animId != -1) {
                    boss.paint(g);
                    boss.advance();
                }
                i = 0;
                // The hit box uses the icon positions saved in the last frame, 55 by 55 pixels
                // starting 20 left of and 25 above the icon, before they are replaced below.
                while (i < itemCount) {
                    int icon = 35;
                    if (GameCanvas.isTapReleaseIn(iconXs[i] - 20, iconYs[i] - 25, 55, 55)) {
                        icon = 39;
                    }
                    if (i == 0) {
                        GameCanvas.drawUnitInfo(players[i], icon, laneHeat[i]);
                    } else {
                        GameCanvas.drawUnitStatus(players[i], icon, laneHeat[i], true);
                    }
                    iconXs[i] = labelX;
                    iconYs[i] = labelY;
                    ++i;
                }
                if (introDone) {
                    GameCanvas.drawBanner();
                    break;
                }
                break;
            }
            // Stage menu (screens 1 and 14); on screen 1 the right pointer label is 8, on 14 it is
            // -1.
            case 1:
            case 14: {
                if (isLevelDone) {
                    g.setClip(0, 0, 480, 800);
                    GameCanvas.getSprite(104).drawFrame(g, 1, 0, 0, 0, 0, 0);
                    activeText.currentPalette = 0;
                    activeText.drawText(g, GameCanvas.getString(260), 240, 32, 3);
                    "".getBytes();
                    int pointer = -1;
                    if (screenId == 1) {
                        pointer = 8;
                    }
                    activeText.currentPalette = 0;
                    GameCanvas.setPointer(-1, pointer);
                }
                g.setClip(0, 64, 480, 636);
                int x = backgroundX;
                while (x < 480) {
                    GameCanvas.getSprite(105).drawFrame(g, 2, x, 400, 0, 0, 0);
                    x += 70;
                }
                g.setClip(0, 0, 480, 800);
                GameCanvas.getSprite(84).drawFrame(g, 19, 240, 350, 0, 0, 0);
                // Rows start at y 230 and step 75 per visible stage, so with stages 0, 2 and 5
                // unlocked, itemSlots becomes {0, 2, 5}, rows sit at 230, 305 and 380, and
                // rowCount ends at 3.
                int slot = 0, rowY = 230;
                activeText.currentPalette = 3;
                activeText.drawText(g, GameCanvas.getString(259), 240, 150, 17);
                GameCanvas.itemText.currentPalette = 0;
                rowCount = 0;
                int stage = 0;
                while (stage < 6) {
                    if (GameCanvas.isStageUnlocked(stage)) {
                        itemSlots[slot++] = stage;
                        HudBar.drawBar(g, 73, rowY - 40, 337, 55, 4209735, 16777215);
                        // selectedStage holds the highlighted stage id; only that row gets palette 4,
                        // or blinks while dialogLocked is set.
                        if (selectedStage == stage) {
                            if (dialogLocked) {
                                // blink the chosen entry, then confirm after 600 ms
                                ++flashFrame;
                                // flashFrame grows by one per drawn frame, so the row alternates
                                // palette 0 and 4 each frame.
                                if (flashFrame % 2 == 0) {
                                    itemText.currentPalette = 0;
                                } else {
                                    itemText.currentPalette = 4;
                                }
                                // After 600 ms the blink ends and backRequested is raised for the
                                // code that acts on the choice.
                                if (System.currentTimeMillis() - flashStartTime > 600) {
                                    dialogLocked = false;
                                    backRequested = true;
                                }
                            } else {
                                GameCanvas.itemText.currentPalette = 4;
                            }
                        } else {
                            GameCanvas.itemText.currentPalette = 0;
                        }
                        itemText.drawText(g, GameCanvas.getString(235 + stage), 240, rowY - 12, 3);
                        rowY += 75;
                        ++rowCount;
                    }
                    ++stage;
                }
                break;
            }
            // Party list: one block per member, from 0 up to countParty(), with the actor found by
            // resolveActorId(10000 + row).
            case 2: {
                if (isLevelDone) {
                    g.setClip(0, 0, 480, 800);
                    GameCanvas.getSprite(104).drawFrame(g, 1, 0, 0, 0, 0, 0);
                    activeText.currentPalette = 0;
                    activeText.drawText(g, GameCanvas.getString(261), 240, 32, 3);
                    drawImageBytes(GameCanvas.getString(59), GameCanvas.getString(58));
                }
                g.setClip(0, 64, 480, 636);
                int x = backgroundX;
                while (x < 480) {
                    GameCanvas.getSprite(105).drawFrame(g, 2, x, 400, 0, 0, 0);
                    x += 70;
                }
                g.setClip(0, 0, 480, 800);
                GameCanvas.getSprite(84).drawFrame(g, 20, 240, 350, 0, 0, 0);
                int row = 0;
                while (row < GameCanvas.countParty()) {
                    int unlocked = 0;
                    if (GameCanvas.containsId(row)) {
                        unlocked = 1;
                    }
                    Actor actor = units[GameCanvas.resolveActorId(10000 + row)];
                    GameCanvas.getSprite(18).drawFrame(g, actor.typeId, 118, 162 + row * 122, 0, 0, 0);
                    GameCanvas.getSprite(84).drawFrame(g, unlocked != 0 ? 5 : 6, 118, 207 + row * 130, 0, 0, 0);
                    // Works out to palette 6 for an unlocked, selected row, 0 for a locked row
                    // that is not selected, and 4 for the other two cases.
                    itemText.currentPalette = unlocked == 0 || animIndex != row || animIndex == -1 ? (unlocked == 0 && (animIndex != row || animIndex == -1) ? 0 : 4) : (unlocked != 0 && animIndex == row && animIndex != -1 ? 6 : 4);
                    itemText.drawText(g, GameCanvas.typeLabels[actor.typeId], 265, 160 + row * 130, 3);
                    // Level 5 shows stat 2 and the count of filled slots for the type; every other
                    // level shows stats 0 and 1.
                    if (currentLevel != 5) {
                        itemText.drawText(g, GameCanvas.getString(203), 160, 200 + row * 130, 6);
                        GameCanvas.drawInput(g, actor.getStatText(0), 240, 185 + row * 130);
                        itemText.drawText(g, GameCanvas.getString(204), 160, 230 + row * 125, 20);
                        GameCanvas.drawInput(g, actor.getStatText(1), 240, 225 + row * 125);
                    } else {
                        itemText.drawText(g, GameCanvas.getString(205), 160, 200 + row * 130, 6);
                        GameCanvas.drawInput(g, actor.getStatText(2), 240, 190 + row * 130);
                        String label = new String(GameCanvas.getString(206));
                        String line = label + " " + GameCanvas.countFilledSlots(actor.typeId);
                        itemText.drawText(g, line, 160, 230 + row * 130, 20);
                    }
                    ++row;
                }
                break;
            }
            // Results page drawn only in the finished state; drawResultsPanel shows best times
            // here because screenId is 3.
            case 3: {
                if (!isLevelDone) break;
                g.setClip(0, 0, 480, 800);
                GameCanvas.getSprite(104).drawFrame(g, 1, 0, 0, 0, 0, 0);
                activeText.currentPalette = 0;
                GameCanvas.setPointer(61, 58);
                g.setClip(0, 64, 480, 636);
                drawResultsPanel();
                activeText.currentPalette = 3;
                activeText.drawText(g, GameCanvas.getString(262), 240, 150, 17);
            }
        }
        // Called after every branch, including ones that drew nothing.
        GameCanvas.updateFrame();
        return true;
    }


    /**
     * Draws a filled bar 20 pixels right of and 50 above the actor's first part, as wide as 2 *
     * barLength * barScale (barLength 3 with barScale 5 gives 30 pixels), inside a
     * 61-pixel outline; it then draws the icon 150 pixels above, 50 pixels further right when
     * rightSide is set, and leaves that spot in labelX/labelY.
     */
    private static void drawUnitStatus(Actor actor, int iconType, int barLength, boolean rightSide) {
        int x = (actor.parts[0].x >> 8) - 5;
        int y = (actor.parts[0].y >> 8) - 30;
        g.setColor(0);
        g.drawRect(x + 20, y - 20, 61, 9);
        // On screen 7 the colour changes at 1 and 2; elsewhere it changes at 2 and 4; values above
        // the upper limit keep 65280.
        if (screenId == 7) {
            g.setColor(65280);
            if (barLength <= 1) {
                g.setColor(16711680);
            } else if (barLength <= 2) {
                g.setColor(16776960);
            }
        } else {
            g.setColor(65280);
            if (barLength <= 2) {
                g.setColor(16711680);
            } else if (barLength <= 4) {
                g.setColor(16776960);
            }
        }
        g.fillRect(x + 20, y - 20, 2 * barLength * barScale, 8);
        if (rightSide) {
            x = (actor.parts[0].x >> 8) + 8 + 50;
        } else {
            x = (actor.parts[0].x >> 8) + 8;
        }
        y = (actor.parts[0].y >> 8) - 150;
        GameCanvas.getSprite(65).drawFrame(g, iconType, x, y, 0, 0, 0);
        labelX = x;
        labelY = y;
    }

    /**
     * Same bar as drawUnitStatus, but the icon goes 72 pixels left of the actor, so the first
     * player's icon does not cover the others.
     */
    private static void drawUnitInfo(Actor actor, int iconType, int barLength) {
        int x = (actor.parts[0].x >> 8) - 5;
        int y = (actor.parts[0].y >> 8) - 30;
        g.setColor(0);
        g.drawRect(x + 20, y - 20, 61, 9);
        if (screenId == 7) {
            g.setColor(65280);
            if (barLength <= 1) {
                g.setColor(16711680);
            } else if (barLength <= 2) {
                g.setColor(16776960);
            }
        } else {
            g.setColor(65280);
            if (barLength <= 2) {
                g.setColor(16711680);
            } else if (barLength <= 4) {
                g.setColor(16776960);
            }
        }
        g.fillRect(x + 20, y - 20, 2 * barLength * barScale, 8);
        x = (actor.parts[0].x >> 8) + 8 - 80;
        y = (actor.parts[0].y >> 8) - 150;
        GameCanvas.getSprite(65).drawFrame(g, iconType, x, y, 0, 0, 0);
        labelX = x;
        labelY = y;
    }

    /**
     * Draws floor tiles under whatever clip the caller set, then resets the clip to the full
     * screen for the panel and its text.
     */
    private static void drawResultsPanel() {
        int x = 0;
        while (x < 480) {
            GameCanvas.getSprite(105).drawFrame(g, 2, x, 400, 0, 0, 0);
            x += 70;
        }
        g.setClip(0, 0, 480, 800);
        GameCanvas.getSprite(84).drawFrame(g, 21, 240, 350, 0, 0, 0);
        activeText.currentPalette = 5;
        activeText.drawText(g, GameCanvas.getString(235 + currentLevel), 240, 190, 17);
        activeText.drawText(g, GameCanvas.getString(249), 93, 232, 20);
        activeText.drawText(g, GameCanvas.getString(255 + chosenDifficulty), 210, 231, 20);
        // String 241 is used for a single player, 242 for more than one, and the names follow 30
        // pixels apart.
        activeText.drawText(g, GameCanvas.getString(itemCount == 1 ? 241 : 242), 93, 293, 20);
        int i = 0;
        while (i < itemCount) {
            activeText.drawText(g, GameCanvas.typeLabels[players[i].typeId], 95, 335 + i * 30, 20);
            ++i;
        }
        // Level 4 has no stat lines; the only text is a mode message, shown on screen 4.
        if (currentLevel != 4) {
            if (currentLevel == 5) {
                // Level 5 shows a score: the best stored value on screen 3, otherwise runScore,
                // then scoreValue.
                int value = screenId == 3 ? bestTimes[currentLevel] : runScore;
                activeText.drawText(g, GameCanvas.getString(screenId == 3 ? 246 : 247), 84, 438, 20);
                activeText.drawText(g, GameCanvas.formatWithCommas(value), 380, 438, 24);
                activeText.drawText(g, GameCanvas.getString(248), 83, 495, 20);
                activeText.drawText(g, GameCanvas.formatWithCommas(scoreValue), 350, 495, 24);
            } else {
                // Other levels show a time, the best one on screen 3 and raceTime otherwise; a
                // zero time shows string 274 instead of 00:00.00.
                int time = screenId == 3 ? bestTimes[currentLevel] : raceTime;
                activeText.drawText(g, GameCanvas.getString(screenId == 3 ? 243 : 244), 74, 438, 20);
                if (time == 0) {
                    activeText.drawText(g, GameCanvas.getString(274), 310, 438, 24);
                } else {
                    GameCanvas.drawTime(300, 438, time);
                }
                // Only levels 0 to 2 add a second time line, taken from secondLineTime.
                if (currentLevel == 0 || currentLevel == 1 || currentLevel == 2) {
                    activeText.drawText(g, GameCanvas.getString(245), 74, 495, 20);
                    GameCanvas.drawTime(300, 495, secondLineTime);
                }
            }
        } else if (screenId == 4) {
            activeText.drawText(g, GameCanvas.getString(advancedMode ? 272 : 273), 240, 490, 17);
        }
    }

    /**
     * Draws the banner with string 29, or 30 in advanced mode, and in advanced mode also paints
     * 120 effect sprites, so effects must hold at least 120.
     */
    private static void drawBanner() {
        g.setClip(0, 64, 480, 636);
        GameCanvas.getSprite(101).drawFrame(g, 18, 240, 84, 0, 0, 0);
        activeText.currentPalette = 3;
        activeText.drawText(g, advancedMode ? GameCanvas.getString(30) : GameCanvas.getString(29), 240, 84, 3);
        if (advancedMode) {
            int i = 0;
            while (i < 120) {
                effects[i].paint(g);
                // While isHit is set the effects are painted but frozen; otherwise each one drops
                // 256 fixed-point units, one pixel, per frame.
                if (!isHit) {
                    Sprite effect = effects[i];
                    effect.y += 256;
                    effects[i].advance();
                }
                ++i;
            }
        }
    }

    /**
     * Splits milliseconds into two-digit fields: 83456 gives 45 hundredths, 83 seconds, so 1
     * minute and 23 seconds, drawn as 01:23.45.
     */
    private static void drawTime(int x, int y, int millis) {
        int hundredths = millis % 1000 / 10;
        int totalSeconds = millis / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        // Anything over 99 minutes is shown as 99:59.99, so the minutes field never needs a third
        // digit.
        if (minutes > 99) {
            seconds = 59;
            hundredths = 99;
            minutes = 99;
        }
        g.setClip(0, 0, 480, 800);
        String minutesPad = "";
        if (minutes < 10) {
            minutesPad = "0";
        }
        String minutesStr = minutesPad + minutes;
        activeText.drawText(g, minutesStr, x, y, 17);
        // Each field is drawn centred (anchor 17) and each separator left-anchored (anchor 20),
        // with steps of 23 and 30 pixels between them.
        x += 23;
        activeText.drawText(g, ":", x, y, 20);
        x += 30;
        String secondsPad = "";
        if (seconds < 10) {
            secondsPad = "0";
        }
        String secondsStr = secondsPad + seconds;
        activeText.drawText(g, secondsStr, x, y, 17);
        x += 23;
        activeText.drawText(g, ".", x, y, 20);
        x += 30;
        String hundredthsPad = "";
        if (hundredths < 10) {
            hundredthsPad = "0";
        }
        String hundredthsStr = hundredthsPad + hundredths;
        activeText.drawText(g, hundredthsStr, x, y, 17);
    }
}
