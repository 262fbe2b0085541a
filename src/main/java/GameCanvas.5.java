/*
 * Draws the options, key and help menus and the pause menu with its confirmation dialog onto the
 * back buffer. It also runs the frame-by-frame interaction sequences that start from a unit's
 * attack. All state is static and shared across the class. beginAttack prepares the unit, the
 * camera and the cursor effect. updateSceneStep then advances one step of attackOffset per call,
 * and endBattle finishes by restoring the unit and setting attackOffset to -1. For the pause menu,
 * toggleMenu saves the current state in cursorX2 before entering menu state 41 or 46. updateMenu
 * then reads input, moves between the list states 41/46 and the confirm states 42/47, and redraws.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{

    static int tickCount;
    static byte[] flagBytes = new byte[7];
    static int scrollOffset;
    static int fontHeight;
    static int lineSpacing;
    /**
     * Starting at Integer.MAX_VALUE sets every bit below the sign bit, including the 0x10 bit that
     * toggleMenu sets and updateMenu clears.
     */
    static int dirtyFlags2 = Integer.MAX_VALUE;
    static Actor focusActor;
    static boolean gameOver;
    static Actor playerActor;
    static int frameIndex = 0;
    static int repeatCount;
    /**
     * Slots 0 to 4 are placed by updateUnitPositions. Slot 5 is put relative to the camera and has
     * its scale switched between 16 and 2 by beginAttack and endBattle. Slot 8 is re-animated by
     * setCursorLimit.
     */
    static Actor[] actors = new Actor[13];
    static int gameState;
    static boolean paused;
    static int cursorX2;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int textColor;
    static FrameData fontSheet;
    static FrameData[] spriteSheets;
    static int delayTicks;
    static int eventIndex;
    static Graphics screenGraphics;
    static int fadeLevel;
    static int charIndex;
    static int lineCount;
    static boolean debugOn;
    static boolean hasTextBox;
    static FrameData menuSprite;
    static int facing;
    static int dirtyFlags;
    static int animPhase;
    static int lastAction = 0;
    static int scriptIndex;
    static FrameData iconSheet;
    static int cursorLimit;
    static int dayCount;
    static int offsetX;
    static int offsetY;
    static AnimatedSprite effectSprite;
    static int camX;
    static int camY;
    static int mode;
    static int lastOption;
    static int headerVersion;
    static Graphics backBufferGraphics;
    static byte[] keys;
    static int hoverIndex;
    static int soundMarkX;
    static int soundMarkY;
    static int musicMarkX;
    static int musicMarkY;
    static AnimatedSprite cursorEffect;
    static Actor currentUnit;
    static Actor sceneState;
    /**
     * Step index read by updateSceneStep. endBattle sets it to -1, which matches no case, so the
     * sequence stops until it is set again.
     */
    static int attackOffset;
    static int attackKind;
    static int attackBonus;
    static int attackTargetX;
    static int rangeLimit;
    /**
     * Used as a 0/1 result flag by the sequences: beginAttack clears it, the success steps set it
     * to 1, and the closing steps choose the script and stat change from it.
     */
    static int moveLimit;
    static int steerAngle;
    static int steerDelta;
    static int unitGold;
    static int unitFood;
    static boolean rainActive;
    static long rainTime;
    static final int[] menuRowsA;
    static final int[] menuRowsB;
    static final int[] keyMapOrder;
    static boolean busy;
    static byte[] message;
    static int ballX;
    static int ballY;
    static int groundY;
    static int barSegA;
    static int barSegB;
    static boolean ballActive;
    static int listY;
    static int listEnd;
    static int bounceOffset;
    static int bounceVel;
    private static String decodeKey;
    static Random random;
    static int fadeOffset;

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
        int i = 44;
        for(int k = 0; k < menuRowsA.length; k++)
        {
            // Rows 1 and 2 are only shown when Input holds their text
            if(k == 1 && !Input.hasText() || k == 2 && !Input.hasAltText())
                continue;
            // The optional rows are drawn in text style 0 and the fixed rows in style 2.
            if(k == 1 || k == 2)
                menuSprite.currentPalette = 0;
            else
                menuSprite.currentPalette = 2;
            // Rows start at y 44 and advance by lineSpacing. The anchor values 17, 20 and 24 used
            // in this class equal Graphics HCENTER|TOP, LEFT|TOP and RIGHT|TOP.
            menuSprite.drawBytes(backBufferGraphics, getResource(menuRowsA[k]), 23, i, 20);
            if(debugOn && k == 1)
            {
                // Records a point 4 pixels past the end of the label (text x 23 plus width plus 4)
                // and the row's y, so a mark can be drawn after that row's text.
                soundMarkX = 27 + menuSprite.measureText(getResource(4));
                soundMarkY = i;
            }
            if(hasTextBox && k == 2)
            {
                musicMarkX = 27 + menuSprite.measureText(getResource(70));
                musicMarkY = i;
            }
            // The y advances only for rows actually drawn, because skipped rows leave the loop
            // through continue before this line.
            i += lineSpacing;
        }

    }

    /**
     * Draws the key settings panel: one row per menuRowsB entry starting at y 70. Only row 0 gets
     * a value label, which reflects facing.
     */
    private static void drawKeyMenu()
    {
        drawOptionLabels(true, true);

        drawColoredBox(7, 64, 114, 30);
        int i = 70;

        for(int j = 0; j < menuRowsB.length; j++)
        {
            menuSprite.currentPalette = 2;
            menuSprite.drawBytes(backBufferGraphics, getResource(menuRowsB[j]), 23, i + j * lineSpacing, 20);

            byte label[] = null;
            switch(j)
            {
            case 0:
                // Resource 21 is used when facing is positive and 22 otherwise. The two flags
                // passed are always opposite.
                label = wrapInTag(facing <= 0 ? 22 : 21, facing > 0, facing < 1);
                break;

            default:
                break;
            }

            // The value is right-aligned at x 105 on the same baseline as its row label.
            if(label != null)
                menuSprite.drawBytes(backBufferGraphics, label, 105, i + j * lineSpacing, 24);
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
            // Walks the resources in reverse: j 0 gives resource 22 at y 70 + 2*lineSpacing, and j
            // 1 gives 21 at y 70 + 3*lineSpacing.
            int k = 21 + (2 - 1 - j);
            int l = 70 + (j + 2) * lineSpacing;
            menuSprite.drawBytes(backBufferGraphics, getResource(k), 64, l, 17);
        }

    }

    /**
     * Fills the given rectangle in a fixed blue to mark the selected row. It then adds an icon
     * from sheet 8, offset by 7,5, except in mode 2.
     */
    private static void drawHighlight(int i, int j, int k, int l)
    {
        backBufferGraphics.setColor(0x689ef8);
        backBufferGraphics.fillRect(i, j, k, l);

        if(mode != 2)
            spriteSheets[8].paintPiece(backBufferGraphics, 0, i + 7, j + 5, 0, 0, 0);
    }

    /**
     * Places party actors 0 to 4 side by side at a start point chosen by mode and lastOption. The
     * first one placed also decides the camera and the position of actors[5].
     */
    private static void updateUnitPositions()
    {
        // Nothing is placed for modes above 1 or while lastOption is -1.
        if(mode>1||lastOption==-1)
        {
            return;
        }
        
        boolean flag = false;
        int xs[] = new int[5];

        int ys[] = new int[5];
        // Horizontal offset for each placed actor. It starts one spacing to the left and grows by
        // 11 for each actor actually placed, so empty slots leave no gaps.
        int i = -11;

        for(int j = 0; j < 5; j++)
        {
            if(actors[j]==null)
            {
                continue;
            }

            // Actor 0 is left where it is while dayCount is still 0.
            if(j == 0 && dayCount == 0)
            {
                continue;
            }

            if(mode == 0)
            {
                // In mode 0, any lastOption of 1 or more uses the point 215,218. Otherwise actor 0
                // goes to 140,140 and the others to 150,208. Mode 1 always uses 160,170.
                if(lastOption >= 1)
                {
                    xs[j] = 215;
                    ys[j] = 218;
                }
                else
                {
                    xs[j] = j != 0 ? 150 : 140;
                    ys[j] = j != 0 ? 208 : 140;
                }
            }
            else
            {
                xs[j] = 160;
                ys[j] = 170;
            }

            // Positions are fixed point with 8 fractional bits
            actors[j].posX = xs[j] + i << 8;
            actors[j].posY = ys[j] << 8;
            // The sum is taken before the shift, so a first placed actor 1 in mode 0 with
            // lastOption 0 gets (150 - 11) << 8 = 35584. The next actor gets offset 0, and the one
            // after +11.
            i += 11;

            // Only the first actor that passes the skips centres the camera. The flag keeps later
            // actors from moving it again.
            if(!flag)
            {
                focusOnActor(j);
                // actors[5] is put 64,45 pixels past camX/camY as set by centerCameraOn. With
                // lastOption 1 in mode 0 it moves another 22 pixels on each axis.
                actors[5].posX = camX + 64 * 256;
                actors[5].posY = camY + 45 * 256;

                if(lastOption == 1 && mode == 0)
                {
                    actors[5].posX += 22 * 256;
                    actors[5].posY += 22 * 256;
                }

                flag = true;
            }
        }

    }

    /**
     * Starts an interaction: it centres on the target, moves the current unit next to it, saves
     * the unit's animation for endBattle, readies a hidden cursor effect and clears the result
     * flag. It does not set attackOffset.
     */
    private static void beginAttack()
    {
        focusOnActor(sceneState.slot);

        // Saves animPhase in lastAction before the sequence starts.
        lastAction = animPhase;

        int offset[] = sceneState.parts[1].getBoundsAt(0);
        // Adds the target's first part offset to its fixed-point x, divides by 11 and drops the
        // fractional bits. For example, 110 pixels (28160) / 11 = 2560, then >> 8 = 10.
        int i = (sceneState.posX + (offset[0] << 8)) / 11 >> 8;
        // With attackKind 1 the y is raised by 5 pixels first, the same lift that step 10 applies
        // to the unit itself.
        int j = ((attackKind == 1 ? -5 * 256 : 0) + sceneState.posY + (offset[1] << 8)) / 11 >> 8;
        currentUnit.moveToTile(i, j, false);
        // endBattle restores this animation id on part 0 when the sequence ends.
        attackBonus = currentUnit.parts[0].animIndex;
        currentUnit.setState(74);

        // Created once with sheet 14 and then reused. Steps 6, 10 and 11 dereference it, so it
        // must exist before those steps run, and endBattle sets it back to null.
        if(cursorEffect == null)
        {
            cursorEffect = new AnimatedSprite();
            cursorEffect.sheet = spriteSheets[14];
        }

        cursorEffect.flags &= ~0x100;
        cursorEffect.setFrame(-1);
        moveLimit = 0;
        // endBattle sets this scale back to 2.
        actors[5].scale = 16;

        setCurrentAction(-1);
    }

    // Advances the current interaction sequence by one frame; attackOffset holds the step
    final static void updateSceneStep()
    {
        // Steps 0 to 4 are a steering run, 5 to 9 a timed press, and 10 to 14 a moving marker that
        // must be stopped inside a band. Each group ends with an outro step that calls endBattle
        // and runs a script.
        switch(attackOffset)
        {
            // The first call starts the intro animation (121 in state 58, 125 otherwise) and
            // returns. Later calls see that animation id and skip the setup.
            case 0:
                ballX = 36;
                ballY = 42;
                // With ballX 36 and ballY 42, the steering value starts at listY 61 and listEnd at
                // 37.
                listY = ballX + 25;
                listEnd = ballY - 5;
                currentUnit.modeFlag = true;

                if(currentUnit.parts[0].animIndex != 121 && currentUnit.parts[0].animIndex != 125)
                {
                    currentUnit.parts[0].depth = 6;
                    attackKind = 2;
                    ballActive = true;

                    if(gameState != 58)
                    {
                        focusOnActor(sceneState.slot);
                    }

                    int offset[] = sceneState.parts[1].getBoundsAt(0);
                    currentUnit.posX = sceneState.posX + (offset[0] << 8);
                    currentUnit.posY = sceneState.posY + (offset[1] << 8);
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
                // animation 7. The finish x rangeLimit is taken from the third offset.
                if(currentUnit.isPartDone(0))
                {
                    if(gameState != 58)
                    {
                        unitGold = sceneState.parts[0].originX + 0;
                        unitFood = sceneState.parts[0].originY - 40 * 256;
                    }
                    else
                    {
                        unitGold = sceneState.parts[0].originX - 40 * 256;
                        unitFood = sceneState.parts[0].originY - 50 * 256;
                    }

                    int offset[] = sceneState.parts[1].getBoundsAt(1);
                    currentUnit.posX = sceneState.posX + (offset[0] << 8);
                    currentUnit.posY = sceneState.posY + (offset[1] << 8);
                    currentUnit.parts[0].flags &= ~0x100;
                    currentUnit.setPartAnim(0, 7);
                    int endOffset[] = sceneState.parts[1].getBoundsAt(2);
                    rangeLimit = sceneState.posX + (endOffset[0] << 8);
                    attackOffset = 1;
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

                // The clamp keeps each per-frame change of listY between −3 and 3.
                if(steerDelta < -3)
                {
                    steerDelta = -3;
                }

                if(steerDelta > 3)
                {
                    steerDelta = 3;
                }

                int oldAngle = steerAngle;
                // listY must stay within ballX to ballX + groundY. Touching either bound clamps it
                // and fails the run through step 2. From 61 at −3 per frame, the lower bound 36 is
                // reached on the ninth frame.
                listY += steerDelta * 1;
                if(listY < ballX)
                {
                    listY = ballX;
                    attackOffset = 2;
                    return;
                }

                if(listY > ballX + groundY)
                {
                    listY = ballX + groundY;
                    attackOffset = 2;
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

                // Passing rangeLimit snaps the unit to the exit offset and moves to step 3, the
                // success outro.
                if(currentUnit.posX > rangeLimit)
                {
                    int exitOffset[] = sceneState.parts[1].getBoundsAt(2);
                    currentUnit.posX = sceneState.posX + (exitOffset[0] << 8);
                    currentUnit.posY = sceneState.posY + (exitOffset[1] << 8);
                    attackOffset = 3;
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
                    currentUnit.posY = sceneState.posY + 12;
                    currentUnit.setPartAnim(0, 3);
                    attackOffset = 4;
                }

                break;

            // Success outro: the flag is set before the animation, so step 4 sees moveLimit 1. The
            // unit lands 5 pixels right of the target's default offset.
            case 3:

                moveLimit = 1;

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
                    int landOffset[] = sceneState.parts[1].getBounds();
                    currentUnit.posX = sceneState.posX + (landOffset[0] << 8) + 5 * 256;
                    currentUnit.posY = sceneState.posY + (landOffset[1] << 8);
                    currentUnit.setPartAnim(0, 3);
                    attackOffset = 4;
                }

                break;

            // endBattle runs before the stat change and script. Its attackOffset of -1 stops the
            // switch on the next call.
            case 4:
                ballActive = false;
                currentUnit.modeFlag = false;
                endBattle();
                if(moveLimit == 1)
                {
                    adjustStats(2, animPhase, -1, 0, 2, 1);
                    beginDialog(31, 0);
                }
                else
                {
                    beginDialog(32, 0);
                }

                break;

            // Setup for the timed press: the unit's start x is saved in attackTargetX, and the
            // 1000 ms window is timed from rainTime.
            case 5:

                attackKind = 0;
                if(gameState != 58)
                {
                    focusOnActor(sceneState.slot);
                }

                currentUnit.modeFlag = true;
                currentUnit.parts[0].depth = 6;

                int startOffset[] = sceneState.parts[1].getBoundsAt(0);
                currentUnit.posX = sceneState.posX + (startOffset[0] << 8);
                currentUnit.posY = sceneState.posY + (startOffset[1] << 8);
                attackTargetX = currentUnit.posX;
                sceneState.parts[1].getBoundsAt(1);
                currentUnit.setPartAnim(0, 20);
                rainActive = false;
                rainTime = System.currentTimeMillis();
                attackOffset = 6;
                message = getResource(261);
                ballActive = true;

                break;

            // During the first 1000 ms, a key 5 value of exactly 1 marks a hit and hides the
            // cursor effect. Later presses are ignored, because the window has closed.
            case 6:
                currentUnit.modeFlag = true;

                if(System.currentTimeMillis() - rainTime < 1000L)
                {
                    currentUnit.setPartAnim(0, 11);
                    if(keys[5] == 1)
                    {
                        rainActive = true;

                        cursorEffect.setFrame(-1);
                    }
                    break;
                }

                message = null;

                // The cursor effect is shown only if the unit has not moved from its start x. Its
                // position depends on whether state is 58.
                if(currentUnit.posX == attackTargetX)
                {

                    if(gameState != 58)
                    {
                        cursorEffect.originX = sceneState.parts[0].originX - 10 * 256;
                        cursorEffect.originY = sceneState.parts[0].originY - 70 * 256;
                    }
                    else
                    {
                        cursorEffect.originX = sceneState.parts[0].originX - 50 * 256;
                        cursorEffect.originY = sceneState.parts[0].originY - 50 * 256;
                    }

                    cursorEffect.setFrame(0);
                }

                // A hit goes to step 8 (success, animation 130), otherwise to step 7 (animation
                // 131). Both then wait in step 9.
                if(rainActive)
                {
                    attackOffset = 8;
                }
                else
                {
                    cursorEffect.setFrame(-1);
                    attackOffset = 7;
                }

                break;

            case 7:
                currentUnit.setPartAnim(0, 131);
                attackOffset = 9;
                break;

            case 8:
                moveLimit = 1;
                currentUnit.setPartAnim(0, 130);
                attackOffset = 9;
                break;

            // Once the result animation ends, the unit steps 30 pixels right. Then endBattle runs,
            // and script 28 or 29 is chosen from moveLimit.
            case 9:
                ballActive = false;

                if(currentUnit.isPartDone(0))
                {
                    int restOffset[] = sceneState.parts[1].getBounds();
                    currentUnit.posX += 30 * 256;
                    currentUnit.posY = sceneState.posY + (restOffset[1] << 8);
                    currentUnit.setPartAnim(0, 3);
                    currentUnit.modeFlag = false;
                    endBattle();
                    if(moveLimit == 1)
                    {
                        adjustStats(0, animPhase, 5, 1, -1, 0);
                        beginDialog(28, 0);
                    }
                    else
                    {
                        beginDialog(29, 0);
                    }

                    break;
                }
                break;

            // Setup for the marker: it starts at listEnd 49 (ballY 39 + 10) with speed +2 or −2
            // chosen by randomInRange. The unit is lifted 5 pixels, matching attackKind 1.
            case 10:

                ballX = 112;
                ballY = 39;
                bounceVel = randomInRange(-1, 2) <= 0 ? 2 : -2;
                listY = ballX;
                listEnd = ballY + 10;
                currentUnit.modeFlag = true;
                sceneState.setPartAnim(1, 3);
                attackKind = 1;
                if(gameState != 58)
                {
                    focusOnActor(sceneState.slot);
                }

                currentUnit.parts[0].depth = 6;

                int aimOffset[] = sceneState.parts[1].getBoundsAt(0);
                currentUnit.posX = sceneState.posX + (aimOffset[0] << 8);
                currentUnit.posY = -5 * 256 + sceneState.posY + (aimOffset[1] << 8);
                attackTargetX = currentUnit.posX;
                currentUnit.setPartAnim(0, 11);
                cursorEffect.setFrame(-1);
                rainActive = false;
                attackOffset = 11;
                ballActive = true;

                break;

            case 11:
                currentUnit.modeFlag = true;

                if(keys[5] == 1)
                {
                    // Pressing key 5 checks whether listEnd + bounceOffset lies inside ballY +
                    // barSegA up to that plus barSegB. For example, with ballY 39, barSegA 20 and
                    // barSegB 8 the band is 59 to 67, and a hit goes to step 13.
                    if(listEnd + bounceOffset >= ballY + barSegA && listEnd + bounceOffset <= ballY + barSegA + barSegB)
                    {
                        attackOffset = 13;
                    }
                    else
                    {
                        attackOffset = 12;
                    }
                }
                else
                {
                    // Without a press the marker keeps moving. At either end the speed turns
                    // around and becomes 4 pixels per frame, faster than the starting 2.
                    listEnd += bounceVel;

                    if(listEnd + bounceOffset >= ballY + groundY)
                    {
                        bounceVel = -4;
                    }
                    else if(listEnd <= ballY + bounceOffset)
                    {
                        bounceVel = 4;
                    }
                }

                // While the cursor effect shows no frame, unitGold and unitFood are reset to
                // points near the target, and steerAngle and steerDelta to 0 and 8.
                if(cursorEffect.animIndex == -1)
                {
                    if(gameState != 58)
                    {
                        unitGold = sceneState.parts[0].originX + 0;
                    }
                    else
                    {
                        unitGold = currentUnit.parts[0].originX - 8 * 256;
                    }

                    unitFood = sceneState.parts[0].originY - 60 * 256;
                    steerAngle = 0;
                    steerDelta = 8;
                }

                break;

            case 12:
                currentUnit.setPartAnim(0, 131);
                attackOffset = 14;
                break;

            case 13:
                moveLimit = 1;
                currentUnit.setPartAnim(0, 130);
                attackOffset = 14;
                break;

            // After the result animation, the target's part 1 pose is set to 8 and the unit is
            // placed 6 pixels right and 5 pixels up from the target's default offset. Script 34 or
            // 35 then runs.
            case 14:
                ballActive = false;

                if(currentUnit.isPartDone(0))
                {
                    sceneState.setPartAnim(1, 8);

                    int finishOffset[] = sceneState.parts[1].getBounds();
                    currentUnit.posX = 6 * 256 + sceneState.posX + (finishOffset[0] << 8);
                    currentUnit.posY = -5 * 256 + sceneState.posY + (finishOffset[1] << 8);
                    currentUnit.setPartAnim(0, 3);
                    currentUnit.modeFlag = false;
                    endBattle();
                    if(moveLimit == 1)
                    {
                        adjustStats(1, animPhase, -1, 0, 2, 1);
                        beginDialog(34, 0);
                    }
                    else
                    {
                        beginDialog(35, 0);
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
            // Reapplies the animation saved by beginAttack in attackBonus.
            currentUnit.setPartAnim(0, attackBonus);
            currentUnit = null;
            sceneState = null;
            attackOffset = -1;
            focusActor = null;
            cursorEffect = null;
            attackKind = -1;

        }
        else
        {

            // In state 58 the saved animation is applied and then replaced at once by animation
            // 20, and currentUnit stays set.
            currentUnit.parts[0].flags &= ~0x100;
            currentUnit.setPartAnim(0, attackBonus);
            sceneState = null;
            attackOffset = -1;
            cursorEffect = null;
            attackKind = -1;
            currentUnit.setPartAnim(0, 20);
        }
    }

    /**
     * Opens the pause menu (true) or closes it (false). Opening saves the current state in
     * cursorX2, and closing returns to that saved state.
     */
    private static void toggleMenu(boolean flag)
    {
        if(flag)
        {
            // While gameOver is set, the menu cannot be opened.
            if(gameOver)
            {
                return;
            }

            // From state 64 the menu opens as variant 46 with busy set. From any other state it
            // opens as 41.
            cursorX2 = gameState;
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
        else if(cursorX2 == 64)
        {
            
            // Closing back to 64 clears busy and draws text 53 as the right soft-key label, with no
            // bar.
            busy = false;
            gameState = 64;

            drawInfoLabels(-1, 53, false);
        }
        else
        {
            
            gameState = cursorX2;
        }

        // Entering either menu puts the cursor on row 0, pauses and stops sound.
        if(gameState == 41)
        {
            charIndex = 0;
            paused = true;
            forceStopSound();
        }
        else if(gameState == 46)
        {
            charIndex = 0;
            paused = true;
            forceStopSound();
        }
        else
        {
            // Returning to play sets the 0x10 bit and all low seven bits of dirtyFlags. It resumes
            // sound in mode 0 except in state 64, and stays paused if the saved state was 40.
            dirtyFlags2 |= 0x10;
            dirtyFlags |= 0x7f;

            if(cursorX2 != 40)
            {
                paused = false;
            }

            if(gameState != 64 && mode == 0)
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
            for(; charIndex == 1 && gameState != 46; selection = navigateOptions(rowCount));
        }

        // Clears the redraw bit that toggleMenu and row 0 set.
        dirtyFlags2 &= ~0x10;

        // Here a negative keyState entry counts as pressed. Key 15 is accepted as an alternative
        // to key 5 for fire.
        int upPressed = keys[3] >= 0 ? 0 : 1;
        int downPressed = keys[4] >= 0 ? 0 : 1;
        int firePressed = keys[5] >= 0 && keys[15] >= 0 ? 0 : 1;

        if((gameState == 41 || gameState == 46) && (selection != 0 || upPressed != 0 || downPressed != 0 || firePressed != 0))
        {
            clearKeys();

            // A negative selection forces the cursor to row 0, so its case then closes the menu.
            if(selection < 0)
            {
                charIndex = 0;
            }

            switch(charIndex)
            {
                case 0:
                    // Row 0 closes the menu, plays hoverIndex (flag 0 in mode 2, else 1) and
                    // resets hoverIndex to -1.
                    if(selection != 0)
                    {
                        dirtyFlags2 |= 0x10;
                        toggleMenu(false);
                        playSound(hoverIndex, mode == 2 ? 0 : 1);
                        hoverIndex = -1;
                        return;
                    }
                    break;

                // Rows 1, 4 and 5 open the confirm dialog (47 in the 46 variant) and store their
                // row in lineCount. This lets the cursor return to that row on cancel.
                case 1:
                    if(selection != 0)
                    {
                        nextState = 42;
                        ballActive = false;
                        lineCount = 1;
                        if(gameState == 46)
                        {
                            nextState = 47;
                        }
                    }

                    break;

                // Up sets facing to 0, down sets it to 2, and fire flips between them. The sound
                // is only changed when facing actually changed.
                case 2:
                    int oldFacing = facing;
                    if(upPressed != 0)
                    {
                        facing = 0;
                    }
                    else if(downPressed != 0)
                    {
                        facing = 2;
                    }

                    if(firePressed != 0)
                    {
                        facing = facing != 0 ? 0 : 2;
                    }

                    updateVolume();

                    if(oldFacing != facing)
                    {
                        maybeStopSound(fadeOffset, true);
                        if(fadeOffset != 0)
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
                    // In mode 1, row 4 stays locked until dayCount reaches 45, matching the greyed
                    // text drawn below.
                    if(selection != 0 && (mode != 1 || dayCount >= 45))
                    {
                        nextState = 42;
                        ballActive = false;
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
                switch(charIndex)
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
                            if(cursorX2 == 64)
                            {
                                releaseRaceData();
                            }
                            clearKeys();
                            lastOption = 2;
                            mode = 0;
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
                            lastOption = mode;
                        }

                        if(cursorX2 == 64)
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
                if(row == charIndex)
                {
                    drawHighlight(16, (textY + (row - skipped) * rowHeight) - 1, 96, 10);
                }

                byte label[] = null;

                // Row 2 shows the facing value right-aligned at x 95, using resource 14 when
                // facing is positive and 15 otherwise.
                if(row == 2)
                {
                    label = wrapInTag(facing <= 0 ? 15 : 14, facing > 0, facing < 1);
                }

                if(row == charIndex)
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
                if(mode == 1 && row == 4 && dayCount < 45)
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
                if(row == charIndex)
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
                charIndex = 0;
                dirtyFlags |= 0x7f;
                return;
            }
            if(nextState == 41 || nextState == 46)
            {
                // Returning to the list puts the cursor back on the row that opened the dialog.
                charIndex = lineCount;
                return;
            }

            // Any other target leaves the menu and unpauses.
            paused = false;
        }
    }

    /**
     * Stores the first argument as cursorLimit. When the flag is set, it also restarts animation 0
     * on actors[8] and focuses it through setFocus with mode 2.
     */
    private static void setCursorLimit(int i, int j, int k, int l, int i1, int j1, boolean flag)
    {
        cursorLimit = i;

        if(flag)
        {
            actors[8].setPartAnim(0, 0);
            setPointer(2, actors[8], 0, 0, 0);
        }
    }

}
