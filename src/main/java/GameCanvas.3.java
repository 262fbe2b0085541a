/*
 * Runs a game screen on an MIDP Canvas, with all state held in static fields shared by every
 * method. processPlayerAction asks chooseAttackSlot and isInRegion which actor or area lies in the
 * box around actors[5]. On the action key it passes that choice to executeAction, which either
 * builds the ability menu in menuEntries or starts a script or scene. drawHud repaints the HUD
 * into backBufferGraphics, guided by bits that the input code sets in updateMask and that drawHud
 * clears. The remaining helpers read arrays and the level grid from a pack after seekEntry, build
 * glyph maps and decode text bytes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static boolean eventPending;
    public static int activeSlot;
    public static int lastSelected = -1;
    static byte[][] slotFlags = new byte[5][2];
    static byte[][] slotLabels = new byte[5][7];
    static boolean toggleFlag;
    static byte[] dataBuffer;
    static int storedValue;
    static int storedCount;
    static boolean paused = false;
    static boolean allStatsOk = false;
    static int frameValue;
    static int tickValue;
    static int stepValue;
    static Actor focusActor;
    static short[] shortTable;
    static boolean gameOver;
    /**
     * One bit mask per unitIndex; set bits are the abilities that executeAction lists in the menu,
     * seven bits at most.
     */
    static int[] abilityMasks = new int[13];
    static Actor currentUnit;
    static int cursorX2 = 0;
    static int cursorY2 = 0;
    static int lineCount;
    static int menuCount;
    static boolean menuOpen;
    /**
     * Seven menu entries of five ints each. executeAction writes slot 2 (label), slot 3 (1 marks a
     * disabled entry) and slot 4 (icon).
     */
    static int[] menuEntries = new int[35];
    static int selectedTile;
    static int cursorPos;
    static int pendingSlot;
    static boolean isRunning;
    static Actor[] actors = new Actor[13];
    static int gameState;
    static boolean forceRedraw;
    static boolean inBattle;
    static int areaIndex;
    static FrameData[] spriteSheets;
    static byte[][] levelChunks = new byte[3][];
    static int mapWidth;
    static int mapHeight;
    static Graphics screenGraphics;
    static int charIndex;
    static int levelIndex;
    static boolean needsRedraw;
    static FrameData menuSprite;
    static boolean barDirty;
    static Actor cameraTarget;
    /**
     * Bits 0x7f together force a full HUD frame redraw, 4 redraws the bottom strip, and 0x10, 0x20
     * and 0x40 force the three bars; drawHud resets it to 0.
     */
    static int updateMask;
    /**
     * Pixel widths of the three bars as last drawn, so a bar is repainted only when its width
     * changes.
     */
    static byte[] barCache = new byte[3];
    static int lastAction;
    static byte[] lastStatBytes = new byte[2];
    static byte[] extraByte = new byte[1];
    static byte buttonState = 0;
    static int hintMode;
    static byte[] currentText;
    static int cursorX;
    static int autoRepeatCount;
    static int soundIndex;
    static int dayCount;
    static int health;
    static int scrollOffset;
    static byte[] map;
    static int mode;
    static short[][] frameTable;
    static Graphics backBufferGraphics;
    static byte[] keys;
    static boolean everyTenth;
    static long frameDelta;
    static int actionTimer;
    static int lastUnitChoice;
    static int gold;
    static short[] glyphIndexMap;
    static Actor selectedUnit;
    static Actor sceneState;
    static int attackOffset;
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
        // A returned index of -1 means firstNonZeroStat found nothing to apply.
        if ((statIndex = firstNonZeroStat()) != -1) {
            actors[5].canMoveInDirection(statIndex, redraw);
            actors[5].rowOffset = 0;
        }
        int animIndex = -1;
        int animSet = 0;
        // Keys 7 to 10 are checked in this order and the first pressed one wins: 7 and 8 select
        // x direction 2 and 3 with y direction 0, and 9 and 10 the same with y direction 1; the
        // pair is the diagonal 7, 4, 6 or 5 of canMoveInDirection.
        if (keys[7] > 0) {
            animIndex = 2;
            animSet = 0;
        } else if (keys[8] > 0) {
            animIndex = 3;
            animSet = 0;
        } else if (keys[9] > 0) {
            animIndex = 2;
            animSet = 1;
        } else if (keys[10] > 0) {
            animIndex = 3;
            animSet = 1;
        }
        if (animIndex != -1) {
            actors[5].canMoveInDirection(animIndex == 2 ? 7 - animSet : 4 + animSet, redraw);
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
        int previousCursor = cursorPos;
        // The unit offered on the previous pass is put back to animation 2 before a new choice is
        // made.
        if (pendingSlot != -1 && actors[pendingSlot] != null) {
            actors[pendingSlot].setPartAnim(2, -1);
        }
        int choice = chooseAttackSlot();
        cursorPos = -1;
        eventPending = false;
        int tile = getTileKind(actors[5].posX, actors[5].posY);
        if (choice == -1) {
            // With nothing in reach, region 209 (from day 28) yields choice 6, and region 210
            // yields choice 7 on every day except 39 to 44. Both are marked as handled, so
            // lastUnitChoice is cleared.
            if (isInRegion(209) && dayCount >= 28) {
                regionHandled = 1;
                choice = 6;
                cursorPos = -1;
            } else if (isInRegion(210)) {
                if (dayCount >= 39 && dayCount <= 44) {
                    regionHandled = 0;
                } else {
                    regionHandled = 1;
                    choice = 7;
                    cursorPos = -1;
                    if (mode == 0) {
                        showBubble(29, dayCount < 32);
                    } else {
                        showBubble(258, health != -1);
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
        if (keys[5] < 0 && (actors[5].animState == 3 || actors[5].animState == 5)) {
            keys[5] = 0;
            executeAction(choice, tile);
        } else if (choice != -1) {
            actors[5].commandState = 3;
        } else {
            actors[5].commandState = 1;
        }
        // A changed cursor sets bit 4 so that drawHud repaints the bottom strip.
        if (cursorPos != previousCursor) {
            updateMask |= 4;
        }
    }

    /**
     * Returns the first match in priority order: 4 for actors[8] (only when cursorX < 0 and not
     * running), 0 for actors[6], 1 for actors[7] from day 9, then in mode 1 codes 10, 8 and 9 for
     * actors 11, 10 and 12 on their days. Otherwise it returns 2 for the first active party slot
     * (0 to 4) in view, or -1.
     */
    private static int chooseAttackSlot() {
        if (isTargetInReach(actors[8], 0)) {
            cursorPos = 44;
            if (cursorX < 0 && !isRunning) {
                return 4;
            }
        }
        // Each special match records its slot in pendingSlot, which processPlayerAction uses on
        // the next pass to reset that actor's animation.
        if (actors[6] != null && isTargetInReach(actors[6], 0)) {
            cursorPos = 34;
            pendingSlot = 6;
            return 0;
        }
        if (dayCount >= 9) {
            if (actors[7] != null && isTargetInReach(actors[7], 0)) {
                cursorPos = 33;
                pendingSlot = 7;
                return 1;
            }
        }
        if (mode == 1 && isTargetInReach(actors[11], 0) && dayCount > 43) {
            sceneState = actors[11];
            selectedUnit = actors[lastAction];
            pendingSlot = 11;
            return 10;
        }
        if (mode == 1 && isTargetInReach(actors[10], 0) && dayCount >= 30) {
            sceneState = actors[10];
            selectedUnit = actors[lastAction];
            pendingSlot = 10;
            return 8;
        }
        if (mode == 1 && isTargetInReach(actors[12], 0) && dayCount >= 40) {
            sceneState = actors[12];
            selectedUnit = actors[lastAction];
            pendingSlot = 12;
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
                    if (lastAction != i) {
                        updateMask |= 0x7f;
                    }
                    lastAction = i;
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
     * -1 falls through to the tile-based menu when arg is 0.
     */
    private static void executeAction(int action, int arg) {
        if (action == 2 && lastSelected >= 0) {
            // Party action 2 is refused for sprites 35 and 36. Otherwise it grants the unit's
            // first three abilities and falls through to the generic menu branch, which reads
            // activeSlot.
            if (actors[lastAction].parts[0].animIndex == 35 || actors[lastAction].parts[0].animIndex == 36) {
                return;
            }
            activeSlot = lastSelected;
            abilityMasks[activeSlot] |= 7;
        }
        if (action == 6) {
            inBattle = true;
            endBattle();
            setCurrentAction(-1);
            return;
        }
        if (action == 7) {
            openRouteDialog();
            return;
        }
        if (action == 4) {
            clearKeys();
            openPopup(-1, soundIndex, 1, null, -1);
            return;
        }
        // The three special encounters differ only in attackKind, attackOffset and the script run.
        if (action == 10 && dayCount >= 43) {
            attackKind = 2;
            attackOffset = 0;
            sceneState.setPartAnim(2, -1);
            beginAttack();
            beginDialog(30, 0);
            return;
        }
        if (action == 8 && dayCount >= 30) {
            attackKind = 0;
            attackOffset = 5;
            sceneState.setPartAnim(2, -1);
            beginAttack();
            beginDialog(27, 0);
            return;
        }
        if (action == 9 && dayCount >= 40) {
            attackKind = 1;
            attackOffset = 10;
            sceneState.setPartAnim(2, -1);
            beginAttack();
            beginDialog(33, 0);
            return;
        }
        if (action >= 0) {
            int labelBase = 0;
            boolean hasBackRow = true;
            if (action == 1) {
                currentUnit = actors[7];
                if (currentUnit.parts[0].animIndex == 2) {
                    return;
                }
                menuCount = 2;
                labelBase = 8;
                abilityMasks[currentUnit.slot] |= 1;
                // A one-pass loop: bit 1 follows whether extraByte[0] is positive.
                for (int i = 0; i < 1; i++) {
                    if (extraByte[0] > 0) {
                        abilityMasks[currentUnit.slot] |= 2;
                    } else {
                        abilityMasks[currentUnit.slot] &= ~2;
                    }
                }
            } else if (action == 0) {
                currentUnit = actors[6];
                if (dayCount <= 6) {
                    hasBackRow = false;
                }
                int spriteId;
                if ((spriteId = currentUnit.parts[0].animIndex) == 2 || spriteId == 13) {
                    return;
                }
                if (dayCount >= 4) {
                    menuCount = 4;
                    labelBase = 4;
                }
                // Bit 0 is always granted. Bit 1 is granted only while healAmount[1] is positive
                // and is removed otherwise.
                for (int i = 0; i < 2; i++) {
                    if (lastStatBytes[i] > 0) {
                        abilityMasks[currentUnit.slot] |= 1 << i;
                    } else if (i == 0) {
                        abilityMasks[currentUnit.slot] |= 1 << i;
                    } else {
                        abilityMasks[currentUnit.slot] &= ~(1 << i);
                    }
                }
            } else {
                if (activeSlot < 0 || actors[activeSlot].animState == 81) {
                    return;
                }
                currentUnit = actors[activeSlot];
                currentUnit.stateFlag = true;
                menuCount = 3;
                labelBase = 0;
                hasBackRow = false;
            }
            // The final count is the set ability bits, plus one back-row entry when hasBackRow,
            // plus one trailing entry for label bases 8 and 4. For action 0 on day 10 with only
            // bits 0 and 1 set, that is 2 + 1 + 1 = 4 entries.
            menuCount = bitCount(abilityMasks[currentUnit.slot]);
            if (hasBackRow) {
                ++menuCount;
            }
            menuOpen = true;
            lineCount = 0;
            if (labelBase == 8 || labelBase == 4) {
                ++menuCount;
            }
            // Each menu entry takes five ints.
            int entryOffset = 0;
            int entryIndex = 0;
            // The trailing entries also use loop passes, so the seven passes cap the whole menu.
            // In the example above, pass 0 gives label 4 (disabled when healAmount[0] <= 0), pass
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
                    if ((abilityMasks[currentUnit.slot] & 1 << bit) == 0) {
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
                            if (dayCount <= 12) {
                                --menuCount;
                                abilityMasks[currentUnit.slot] &= ~(1 << bit);
                                menuEntries[entryOffset + 2] = -1;
                                continue;
                            }
                            icon = 40;
                            break;
                        case 1:
                            if (dayCount < 22) {
                                --menuCount;
                                abilityMasks[currentUnit.slot] &= ~(1 << bit);
                                menuEntries[entryOffset + 2] = -1;
                                continue;
                            }
                            icon = 39;
                            break;
                        case 4:
                            // label - 4 is 0 here, so the heal entry is flagged disabled when
                            // healAmount[0] is not positive, then takes icon 68 like labels 5 to 7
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
                // The entry for the previously chosen ability becomes the starting cursor line.
                if (selectedTile == bit) {
                    lineCount = entryIndex;
                }
                entryOffset += 5;
                ++entryIndex;
            }
            actors[5].commandState = 3;
            setFollowTarget(currentUnit, 0, 0);
            beginDialog(8, action);
            setCurrentAction(18);
            return;
        }
        // With no target the tile index decides the step. From day 18 to 63 it records the cursor
        // position and closes the menu for the slot at lineCount; outside those days it opens a
        // menu instead.
        if (arg == 0) {
            if (dayCount > 17 && dayCount <= 63) {
                cursorX2 = actors[5].posX;
                cursorY2 = actors[5].posY;
                activeSlot = getActiveSlot(lineCount);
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
            cameraTarget.animState = 12;
            actors[5].setPartAnim(0, -1);
        } else {
            actors[5].setPartAnim(0, 0);
            cameraTarget.setPartFrame(-1, 14);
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
     * member is lastAction, clamped to slots 0 to 2.
     */
    private static void drawHud() {
        backBufferGraphics.setClip(0, 0, 128, 128);

        int lastSelectedActor = lastAction;
        int slotIndex = lastSelectedActor;

        if (lastAction != lastSelectedActor || forceRedraw) {
            updateMask = 127;
        }

        if (lastAction >= 3 || lastAction < 0) {
            lastAction = 0;
            slotIndex = 0;
        }

        if (slotIndex < 0) {
            for (int n = 0; n < 3; ++n) {
                if (actors[n].getStat(0) > 0) {
                    lastAction = n;
                    slotIndex = n;
                    break;
                }
            }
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
            spriteSheets[8].paintPiece(backBufferGraphics, slotIndex, 9, 9, 0, 0, 0);
            spriteSheets[8].paintPiece(backBufferGraphics, 5, 24, 5, 0, 0, 0);
            spriteSheets[8].paintPiece(backBufferGraphics, 6, 77, 5, 0, 0, 0);
            spriteSheets[8].paintPiece(backBufferGraphics, 7, 77, 14, 0, 0, 0);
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
                        spriteSheets[8].paintPiece(backBufferGraphics, i, x, 121, 0, 0, 0);
                        x += 16;
                    }
                }
            }

            menuSprite.currentPalette = 1;
            if (gameOver) {
                drawInfoLabels(51, 49, true);
            } else if (autoRepeatCount > 0 && hintMode == 8) {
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
        // Only on screen 41 in mode 1 with charIndex 4 before day 45 is the header drawn without
        // the 51 text.
        if (gameState == 41 && mode == 1 && charIndex == 4 && dayCount < 45) {
            drawInfoLabels(-1, 49, true);
        } else {
            drawInfoLabels(51, 49, true);
        }
    }

    /**
     * Steps lastAction forward, wrapping modulo 5, to the next active party slot whose flag bit 1
     * is clear. From 3 it tries 4, 0, 1, 2 and then 3 itself, and from -1 it starts at 0. If no
     * slot qualifies it returns -1 and requests a redraw when that changes the value.
     */
    private static int cycleSelection() {
        int i = 0;
        int previous = lastAction;
        for (; i < 5; ++i) {
            lastAction = (lastAction + 1) % 5;
            if (actors[lastAction] != null && slotFlags[lastAction][0] != 0 && (actors[lastAction].flagBits & 1) == 0x0) {
                updateMask |= 0x7f;
                break;
            }
        }
        if (i == 5) {
            lastAction = -1;
            if (previous != lastAction) {
                updateMask |= 0x7f;
            }
        }
        return lastAction;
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
        openPack((mode == 0) ? "/8" : "/9");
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
        String s = "";
        if (array != null) {
            for (int i = offset; i < offset + length; ++i) {
                if ((array[i] & 0xE0) == 0xC0) {
                    s += (char)((array[i] & 0x1F) << 6 | (array[++i] & 0x3F));
                } else {
                    s += (char)(array[i] & 0xFF);
                }
            }
        }
        return s;
    }

    private static String decodeUtf8(final byte[] array) {
        String decodeUtf8Range = "";
        // A null array or any exception while decoding is swallowed, and the method returns the
        // value assigned so far.
        try {
            decodeUtf8Range = decodeUtf8Range(array, 0, array.length);
        } catch (Exception ex) {}
        return decodeUtf8Range;
    }

    /**
     * Encodes with the platform default charset via String.getBytes. If that throws, the method
     * returns null.
     */
    public static byte[] toBytes(final String s) {
        byte[] bytes = null;
        try {
            bytes = s.getBytes();
        } catch (Exception ex) {
        }
        return bytes;
    }
}
