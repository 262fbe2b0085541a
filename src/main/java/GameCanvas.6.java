/*
 * Runs the message layer of a 128x128 canvas: popups, boxed dialogs with paged text or options,
 * speech bubbles anchored to actors[5], and a pointer that marks an actor, grid cell, spot or
 * zone. All state is static, so only one popup, one dialog and one pointer exist at a time, and
 * the open methods only fill fields that the per-frame code draws. updateDialog drives each frame,
 * and updatePopup takes over the frame while a popup is active. Opening saves gameState in
 * savedState and switches to state 40 (45 from 64). Closing restores it, runs resetFlags for
 * deferred story and save requests, and fires triggerEvent. Positions use 8.8 fixed point.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static boolean bubbleActive;
    public static int currentSlot;
    /**
     * Per save slot: a non-zero slotHeaders[slot][0] marks a used slot, and slotNames holds up to
     * seven name bytes that isSlotNameUnique reads as ending at the first zero.
     */
    static byte[][] slotFlags = new byte[5][2];
    static byte[][] slotLabels = new byte[5][7];
    static boolean optionFlag;
    static int activeQuest;
    /**
     * updatePopup sets the entry for activeQuest to 4 when that quest's popup closes, and then
     * resets activeQuest to -1, which means no quest popup is pending.
     */
    static byte[] flagBytes = new byte[7];
    static int auxValue;
    static boolean settingFlag = false;
    static boolean dialogFlag = false;
    static byte[] unlockedArr = new byte[5];
    static int lineHeight;
    /**
     * Starts with every bit set; closeDialog sets bit 0x10, and updateDialog clears it on the
     * first opening frame of a dialog when popupState is 0.
     */
    static int dirtyFlags2 = Integer.MAX_VALUE;
    static Actor focusActor;
    static boolean cutsceneActive;
    static boolean timerPaused;
    static int[] scratchValues = new int[35];
    static int savedIndex;
    static int transitionTimer;
    static boolean gamePaused;
    static Actor[] actors = new Actor[13];
    static int gameState;
    static boolean inputLocked;
    static FrameData[] spriteSheets;
    static int viewLeft;
    static int viewTop;
    static int viewRight;
    static int sceneId;
    static int viewBottom;
    static int viewMode;
    static FrameData font;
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
    static byte[] dialogText;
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
    static int storyStep;
    static int savedStoryStep;
    static int savedMarker;
    /**
     * While non-zero, openDialog with no delay and the end of a dialog's close leave gameState and
     * inputLocked unchanged.
     */
    static int lockCount;
    /**
     * Requests queued while a popup or dialog is open, applied by resetFlags when it closes.
     */
    static boolean advanceStoryPending;
    static boolean pendingFlag;
    static boolean saveProgressPending;
    static int pendingMarker;
    static int pointerX;
    static int pointerY;
    static AnimatedSprite pointerAnim;
    /**
     * 0 hides the pointer; a negative value is turned positive when a dialog finishes closing.
     */
    static int pointerType;
    static int nextPointerType;
    static Actor pointerTarget;
    /**
     * Set to 1 by openPopup, to 2 once the popup's or dialog's delay has run out, and back to 0 in
     * resetFlags.
     */
    static int popupState;
    static int pointerCode;
    static int pointerVariant;
    static int pointerZone;
    static int[] spotX;
    static int[] spotY;
    static boolean choiceMade;
    static int gameMode;
    static int chosenOption;
    static int popupSound;
    static Graphics backBufferGraphics;
    static byte[] keys;
    static int frameCount;
    static boolean popupActive;
    static int routeChoice;
    static boolean choiceActive;
    static boolean altChoiceActive;
    private static String decodeKey;
    static Random random;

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
                if (frozen == 0 && !timerPaused) {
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
            inputLocked = true;
            font.currentPalette = 2;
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
                    playSound(popupSound, 0);
                }
                // pagesLeft is decremented before the test, so 1 page closes on the first press,
                // and 3 pages show bodyTextId, bodyTextId+1 and bodyTextId+2.
                if (--pagesLeft <= 0) {
                    popupActive = false;
                    dialogStep = -1;
                    resetFlags();
                    gameState = savedState;
                    inputLocked = false;
                    // The follow-up depends on the popup. A quest popup sets its quest state to 4,
                    // and quest 6 also fires event 1 + gameMode. A popup whose last body id equals
                    // targetTextId clears the pointer, idles actors[8], advances story step 27 to
                    // 28 and fires event 20. Any other popup fires event 9.
                    if (activeQuest > -1) {
                        int quest = activeQuest;
                        flagBytes[activeQuest] = 4;
                        activeQuest = -1;
                        if (quest == 6) {
                            beginDialog(1 + gameMode, 0);
                        }
                    } else if (targetTextId == bodyTextId) {
                        clearPointer();
                        actors[8].setPartAnim(0, -1);
                        if (storyStep == 27) {
                            storyStep++;
                        }
                        unlockedArr[2] = 1;
                        beginDialog(20, 0);
                    } else {
                        beginDialog(9, 0);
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
            int lines = font.wrapText(dialogText, 0, dialogText.length, dialogTextWidth);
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
                    if ((width = font.measureText(getResource(optionsId + n))) >= widest) {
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
                    inputLocked = true;
                }
            }
        }
    }

    // Starts the closing animation of the dialog box.
    private static void closeDialog() {
        // With phase 1, updateDialog uses dialogStep directly as the animation step: the full box
        // at 2, a third of it at 1, a thin strip at 0, and the close completes when the counter
        // drops below 0.
        dirtyFlags2 |= 0x10;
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
                    if (frozen == 0 && !timerPaused) {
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
                        inputLocked = true;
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
                        dirtyFlags2 &= ~0x10;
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
                    font.currentPalette = 2;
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
                    font.drawWrapped(backBufferGraphics, dialogText, 64, drawY, anchor, dialogTextWidth, firstLine, visibleLines);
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
                                // fires event 18 and records routeChoice in chosenOption.
                                if (choiceActive) {
                                    if (selectedOption == 0) {
                                        beginDialog(18, 0);
                                        chosenOption = routeChoice;
                                        choiceMade = true;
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
                            font.drawBytes(backBufferGraphics, getResource(bodyTextId + n), 64, optionY + n * rowHeight, 3);
                        }
                        // The cursor bobs right by 0 to 3 pixels over an 8-frame cycle.
                        font.drawChar(backBufferGraphics, '>', cursorX + ((frameCount & 7) >> 1), optionY + selectedOption * rowHeight, 6);
                        int iconY = top + boxSize - 11;
                        spriteSheets[8].paintPiece(backBufferGraphics, 8, 106, iconY, 0, 0, 0);
                    } else if (dialogType == 0) {
                        // On the last page, once every line is shown, an icon marks the end;
                        // otherwise a bobbing '>' shows that more text follows.
                        if (pagesLeft <= 1 && firstLine + visibleLines >= totalLines) {
                            int iconY = top + boxSize - 11;
                            spriteSheets[8].paintPiece(backBufferGraphics, 8, 106, iconY, 0, 0, 0);
                        } else {
                            font.drawChar(backBufferGraphics, '>', 105 + ((frameCount & 7) >> 1), top + boxSize - 1, 40);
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
                                    int lines = font.wrapText(dialogText, 0, dialogText.length, dialogTextWidth);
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
                    // A finished non-paged dialog sets choiceMade when an option was recorded in
                    // chosenOption.
                    if (dialogPhase == 1 && dialogStep < 0 && dialogType != 0 && chosenOption != -1) {
                        choiceMade = true;
                    }
                    if (dialogStep < 0) {
                        if (pointerType < 0) {
                            pointerType = -pointerType;
                        }
                        resetFlags();
                        // Bits 0-2 of progressBits are set only when bits 7 to 9 are all clear.
                        if ((progressBits & 0x380) == 0) {
                            progressBits |= 7;
                        }
                        // The saved state comes back only when nothing holds the game (lockCount
                        // 0, not state 58, no cutscene). During a cutscene only a saved state 39
                        // is restored, and input stays locked.
                        if (lockCount == 0 && gameState != 58 && !cutsceneActive) {
                            gameState = savedState;
                            inputLocked = false;
                        } else if (savedState == 39 && cutsceneActive) {
                            gameState = savedState;
                        }
                        beginDialog(9, 0);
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
            boxSize = font.measureText(dialogText) + 20;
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
            font.currentPalette = 2;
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
            font.drawWrapped(backBufferGraphics, dialogText, textX, textY, 3, dialogTextWidth, 0, -1);
            if (dialogType == 5) {
                dialogDelay--;
            }
        }
    }

    /**
     * Places the pointer in 8.8 fixed point by type. 2 follows target; 3 uses the 11-pixel grid
     * cell (arg1, arg2); 4 uses spot arg1; 7 and 8 use the centre of zone arg1; 9 uses the centre
     * of zone 209, with the variant arg1 capped at 2; 11 uses pixel (11, 58). Type 6 only stores
     * pointerCode, and other types leave the position at 0. The animation is restarted with the
     * given index.
     */
    private static void setPointer(int type, Actor target, int arg1, int arg2, int animation) {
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
            x = arg1 * 11 << 8;
            y = arg2 * 11 << 8;
        } else if (type == 6) {
            pointerCode = arg1 + (arg2 << 8);
        } else if (type == 4) {
            x = spotX[arg1];
            y = spotY[arg1];
        } else if (type == 7) {
            // Actor.regions holds five values per zone, with ids counted from 200. The centre is left
            // + width/2, and because + binds tighter than << the whole sum is shifted. Zone 201
            // reads entries 5 to 8.
            x = Actor.regions[(arg1 - 200) * 5 + 0] + (Actor.regions[(arg1 - 200) * 5 + 2] >> 1) << 8;
            y = Actor.regions[(arg1 - 200) * 5 + 1] + (Actor.regions[(arg1 - 200) * 5 + 3] >> 1) << 8;
        } else if (type == 8) {
            x = Actor.regions[(arg1 - 200) * 5 + 0] + (Actor.regions[(arg1 - 200) * 5 + 2] >> 1) << 8;
            y = Actor.regions[(arg1 - 200) * 5 + 1] + (Actor.regions[(arg1 - 200) * 5 + 3] >> 1) << 8;
            // Type 8 keeps the zone so that drawPointer can outline it.
            pointerZone = arg1;
        } else if (type == 9) {
            pointerVariant = arg1 >= 3 ? 2 : arg1;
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
        pointerAnim.setAnimation(0 + animation);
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
            pointerAnim.originX = x;
            pointerAnim.originY = y;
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
                pointerAnim.paint(backBufferGraphics);
                pointerAnim.nextFrame();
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
     * pendingMarker into savedStoryStep and savedMarker, then resets pendingMarker to -1. Runs
     * when a popup closes and when a dialog finishes closing.
     */
    private static void resetFlags() {
        popupState = 0;
        if (advanceStoryPending) {
            if (nextPointerType > 0) {
                pointerType = nextPointerType;
                nextPointerType = 0;
            }
            storyStep++;
            advanceStoryPending = false;
        }
        if (pendingFlag) {
            pendingFlag = false;
        }
        if (saveProgressPending) {
            savedStoryStep = storyStep;
            savedMarker = pendingMarker;
            saveProgressPending = false;
            pendingMarker = -1;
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
        font.drawBytes(g, getResource(textId), 64, 39, 3);
        g.setColor(15115619);
        g.drawRect(19, 45, 90, 1);
        font.drawWrapped(g, dialogText, 19, 49, 20, dialogTextWidth, 0, -1);
        spriteSheets[8].paintPiece(g, 8, 103, 87, 0, 0, 0);
    }

    private static void drawPlainPopup(Graphics g, byte[] text) {
        // A larger box than the titled popup, with its text centred on (64, 66).
        g.setColor(16770006);
        g.fillRect(6, 24, 116, 85);
        g.drawRect(7, 25, 115, 84);
        g.setColor(15769728);
        g.drawRect(6, 24, 116, 85);
        g.drawRect(8, 26, 112, 81);
        spriteSheets[8].paintPiece(g, 8, 108, 95, 0, 0, 0);
        font.drawWrapped(g, text, 64, 66, 3, dialogTextWidth, 0, -1);
    }

    private static void openRouteDialog() {
        // Until the route opens, only message 227 is shown: in mode 0 that lasts until storyStep
        // reaches 32, in mode 1 until storyStep passes 33 with savedMarker at -1. After that a
        // two-option choice asks with text 198 in mode 0 or 296 otherwise, with its options taken
        // from resources 14 and 15.
        if (gameMode == 0 && storyStep < 32 || gameMode == 1 && savedMarker != -1 || gameMode == 1 && storyStep <= 33) {
            openDialog(0, 227, -1, 0, -1, 1, null, -1);
            return;
        }
        routeChoice = gameMode == 0 ? 1 : 0;
        openDialog(1, routeChoice == 0 ? 296 : 198, 14, 2, -1, 1, null, -1);
        // The cursor starts on option 1, and only confirming option 0 sets choiceMade in
        // updateDialog.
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
}
