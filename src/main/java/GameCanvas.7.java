/*
 * Runs a side-scrolling dog race and stores the game's progress. startLevel builds the runner row
 * and the obstacle course, then sets the race to a countdown. Each frame, tickFrame advances the
 * shared timer, updateStage and the race phase, and renderFrame draws the scrolling world and the
 * HUD into the back buffer. While the race phase is 300, renderFrame also steps the runner's state
 * machine through updateSprite. saveOrLoad copies most static fields into a single fixed-layout
 * 276-byte record in the "Dogz2" record store, or back out of it.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    static byte[][] slotFlags = new byte[5][2];
    static byte[][] slotLabels = new byte[5][7];
    static int frameCounter;
    static byte[] flagBytes = new byte[7];
    static int savedCount;
    static boolean initialized = false;
    static byte[] unlockedArr = new byte[5];
    static int gameMode;
    static Actor focusActor;
    static byte[] resourceData;
    static boolean loaded;
    static boolean gameRunning;
    static int[] abilityMasks = new int[13];
    static int ticks = 0;
    static int menuIndex;
    static int selection;
    static boolean needsRepaint;
    static int keyCode;
    static int lastKey;
    static int scrollY;
    static boolean hasFocus;
    static Actor[] actors = new Actor[13];
    static int actorCount2;
    static int queuedState = -1;
    static int gameState;
    static boolean keyReleased;
    static boolean firstRun = true;
    static boolean inBattle;
    static int loadStep;
    static FrameData uiSheet;
    static FrameData[] spriteSheets;
    static byte[][] textData = new byte[3][];
    static Image backBuffer;
    static int fadeLevel;
    static boolean textPending;
    static boolean altTextPending;
    static FrameData iconSheet;
    static int volumeLevel;
    static boolean savedFlag;
    static int menuTop;
    static int menuBottom;
    static int menuCount;
    static int scoreTotal = 0;
    static int recordValue = 0;
    static byte[] lastStatBytes = new byte[2];
    static byte[] extraByte = new byte[1];
    static byte buttonState = 0;
    static byte blendMode = 0;
    static int[][] petStats = new int[5][2];
    static int cursorY;
    static int timerValue;
    static int messageTimer;
    static int cursorX;
    static int dayTarget;
    static int dayCount;
    static int checkpoint;
    static int pendingSlot;
    static int bonusCount;
    static int animationTick;
    static AnimatedSprite effectSprite;
    static AnimatedSprite[] actorSprites;
    static short[][] frameTable;
    static Graphics backBufferGraphics;
    /**
     * Per-key state read each tick: index 5 equal to 1 triggers the runner's action or a hit in
     * the aim game, and a negative value at index 14 requests the pause menu.
     */
    static byte[] keys;
    static long frameDelta;
    static int currentSoundId;
    static byte[] fogBytes;
    static int carWash2;
    static boolean running;
    /**
     * Race clock in milliseconds, advanced by frameDelta in tickFrame and reset to 0 when the
     * countdown ends; updateStage and the 1100 state compare against it.
     */
    static int timeLeft;
    /**
     * Race phase read by updateStage and renderFrame: 200 is the countdown, 300 is racing, and 600
     * stops the loop and skips drawing the world.
     */
    static int raceState;
    /**
     * Course rows built by buildObstacles: column 0 is the type (254 is the finish, 255 is never
     * drawn), column 1 the length and column 3 the start x along the track.
     */
    static int[][] obstacles;
    static int menuDelay;
    static boolean isNameEntry;
    static int bestTime2;
    static int rightIndex;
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
    static boolean busy;
    static AnimatedSprite leftSprite;
    static int chosenDog;
    static int[][] playerStats;
    /**
     * One row of 25 ints per runner. Column 0 is the state and 19 the step within it, 7 the
     * distance travelled, and 8 the current y with 10 its resting value. Column 13 is the time the
     * state was entered, 15 the current obstacle index, 17 the race time and 18 the dog index.
     */
    static int[][] cardValues;
    static byte[] message;
    static AnimatedSprite[] pets;
    static AnimatedSprite[] auxSprites;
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
    static int pendingSoundId;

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
                // Each actor owns 12 bytes, three 4-byte stats, at offset i*12 + b*4; for example
                // actor 2, stat 2 is read from 32. Null actors are skipped, so their stats keep
                // whatever they held before.
                for (int i = 0; i < 5 && i <= 2; i++){
                    if (actors[i] != null){
                        for (int b = 0; b < 3; b++){
                            actors[i].setStat(b, readIntAt(data, 0 + 4 * i * 3 + (b << 2)));
                        }
                    }
                }
                actorCount2 = readIntAt(data, 60);
                long savedTime = readLong(data, 85);
                long elapsed = System.currentTimeMillis() - savedTime;
                volumeLevel = data[93];
                savedFlag = data[94] != 0;
                textPending = data[95] != 0;
                altTextPending = data[96] != 0;
                // Masking with 0xFF reads the day as unsigned, so a stored day of 200 (the byte
                // -56) comes back as 200; the neighbouring single-byte fields are read signed.
                checkpoint = (data[97] & 0xFF);
                // Loading also makes the live day count equal to the saved day and clears cursorX.
                dayCount = checkpoint;
                cursorX = 0;
                pendingSlot = data[98];
                bestTime2 = readIntAt(data, 111);

                for (int d = 0; d < 5; d++){
                    for (int d2 = 0; d2 < 2; d2++){
                        // carRows occupies 10 bytes from 115, two per row: row d, column d2 sits
                        // at 115 + 2d + d2.
                        slotFlags[d][d2] = data[115 + (d << 1) + d2];
                    }
                }

                for (int strBlock = 0; strBlock < 5; strBlock++){
                    for (int strBlockRow = 0; strBlockRow < 7; strBlockRow++){
                        // textRows is 5 rows of 7 bytes from 125, so the block ends at 159.
                        slotLabels[strBlock][strBlockRow] = data[125 + (strBlock * 7) + strBlockRow];
                    }
                }

                fogBytes[0] = data[161];
                fogBytes[1] = data[162];
                fogBytes[2] = data[163];
                carWash2 = readIntAt(data, 164);
                recordValue = readIntAt(data, 168);

                for (int packNumRow = 0; packNumRow < 2; packNumRow++){
                    lastStatBytes[packNumRow] = data[172 + packNumRow];
                }
                for (int packNumRow = 0; packNumRow < 1; packNumRow++){
                    extraByte[0] = data[174];
                }
                buttonState = data[175];
                blendMode = data[176];

                for (int h5 = 0; h5 < 5; h5++){
                    unlockedArr[h5] = data[177 + h5];
                }

                for (int h6 = 0; h6 < 5; h6++){
                    // Each pet uses two consecutive ints, 8 bytes, starting at 182 + 8*h6; for
                    // example pet 2 reads 198 and 202.
                    petStats[h6][0] = readIntAt(data, 182 + ((h6 << 1) << 2));
                    petStats[h6][1] = readIntAt(data, 182 + ((h6 << 1) << 2) + 4);
                }

                for (int h7 = 0; h7 < flagBytes.length; h7++){
                    // flagBytes is copied by its own length, 7 bytes from 228, which ends just
                    // before savedTotal at 235.
                    flagBytes[h7] = data[228 + h7];
                }

                savedCount = readIntAt(data, 235);
                bonusCount = readIntAt(data, 239);

                for (int h = 0; h < 2; h++){
                    playerStats[h][2] = data[244 + h];
                }

                //READ DOG DATA
                for (int h8 = 0; h8 < 5; h8++) {
                    for (int h9 = 0; h9 < 6; h9++) {
                        // Dog data fills the tail of the record: columns 2 to 7 of each frameTable
                        // row, 6 bytes per dog from 246. Dog 4, column 7 lands on 275, the last
                        // byte of the 276-byte record. The bytes are widened back to short with
                        // sign extension.
                        frameTable[h8][2 + h9] = (short) data[246 + (h8 * 6) + h9];
                    }
                }
                if (elapsed >= 0L) {
                    return true;
                }
                return true;
            }catch (Exception s2){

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
                for (int x = 0; x < 5 && x <= 2; x++){
                    if (actors[x] != null){
                        for (int i5 = 0; i5 < 3; i5++) {
                            writeInt(newData, 0 + x * 4 * 3 + (i5 << 2), actors[x].getStat(i5));
                        }
                    }else if (record != null){
                        System.arraycopy(record, 0 + x * 4 * 3, newData, 0 + x * 4 * 3, 12);
                    }else{
                        writeInt(newData, 0 + x * 4 * 3 + 0, 9900);
                        writeInt(newData, 0 + x * 4 * 3 + 4, 6000);
                        writeInt(newData, 0 + x * 4 * 3 + 8, 6000);
                    }
                }
                writeInt(newData, 60, actorCount2);
                for (int z = 0; z < 5; z++){
                    for (int z1 = 0; z1 < 5; z1++){
                        // Status bytes are Actor.maxStats for every pair of indices
                        // 0 to 4 and stored row by row from 64. Loading does not read them back.
                        newData[64 + z * 5 + z1] = Actor.maxStats[z][z1];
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
                dayCount = checkpoint;
                newData[98] = (byte)pendingSlot;

                writeInt(newData, 111, bestTime2);

                for (int z2 = 0; z2 < 5; z2++) {
                    for (int z3 = 0; z3 < 2; z3++) {
                        newData[115 + (z2 << 1) + z3] = slotFlags[z2][z3];
                    }
                }

                for (int z4 = 0; z4 < 5; z4++) {
                    for (int z5 = 0; z5 < 7; z5++) {
                        newData[125 + (z4 * 7) + z5] = slotLabels[z4][z5];
                    }
                }

                newData[161] = fogBytes[0];
                newData[162] = fogBytes[1];
                newData[163] = fogBytes[2];

                writeInt(newData, 164, carWash2);
                writeInt(newData, 168, recordValue);

                for (int i2 = 0; i2 < 2; i2++) {
                    newData[172 + i2] = lastStatBytes[i2];
                }
                for (int i2 = 0; i2 < 1; i2++) {
                    newData[174 + i2] = extraByte[i2];
                }
                newData[175] = buttonState;
                newData[176] = blendMode;

                for (int i3 = 0; i3 < 5; i3++) {
                    newData[177 + i3] = unlockedArr[i3];
                }
                for (int i3 = 0; i3 < 5; i3++) {
                    writeInt(newData, 182 + ((i3 << 1) << 2), petStats[i3][0]);
                    writeInt(newData, 182 + ((i3 << 1) << 2) + 4, petStats[i3][1]);
                }

                for (int i4 = 0; i4 < flagBytes.length; i4++) {
                    newData[228 + i4] = flagBytes[i4];
                }

                writeInt(newData, 235, savedCount);
                writeInt(newData, 239, bonusCount);

                for (int i4 = 0; i4 < 2; i4++) {
                    newData[244 + i4] = (byte)playerStats[i4][2];
                }

                //WRITE DOG DATA
                for (int i6 = 0; i6 < 5; i6++) {
                    for (int i7 = 0; i7 < 6; i7++) {
                        // frameTable values are truncated to a byte here, so only values from -128
                        // to 127 come back unchanged on load.
                        newData[246 + (i6 * 6) + i7] = (byte)frameTable[i6][2 + i7];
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
            }catch (Exception s2){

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
        isNameEntry = false;
        running = true;
        timeLeft = 0;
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
        // Together with timeLeft set to 0 above, this starts the "3, 2, 1" countdown in
        // updateStage.
        raceState = 200;
        resetSpriteOffset(0);
    }

    /**
     * Always stops sound and clears the busy and running flags. When c is true it also drops the
     * race's sprite, pet and extra-sprite arrays and the message, so startLevel must run again
     * before the next race frame.
     */
    private static void releaseSprites(boolean c)
    {
        stopCurrentSound();
        if (c) {
            if (cardValues != null) {
                for (int i = 0; i < cardValues.length; i++) {
                    cardValues[i] = null;
                }
                cardValues = null;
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
            // The pause key remembers the pending sound before the menu opens; inside a battle the
            // key is ignored and the tick goes on.
            currentSoundId = pendingSoundId;
            if (!inBattle) {

                toggleMenu(true);
                return true;
            }
        }

        // The clock is clamped at zero, so a negative frame delta can never make the countdown
        // thresholds go backwards past the start.
        timeLeft = (int) (timeLeft + frameDelta);
        if (timeLeft<0) {
            timeLeft = 0;
        }
        updateStage();
        advanceTrackIndex(0);
        // The action fires on a key press, and also every tick while the runner is in state 300.
        if ((keys[5] == 1) || (cardValues[0][0]==300)) {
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
        }
        refreshTopBar();
        drawSpeedGauge(0);
        drawHills(0, 44, 94);
        refreshStatusLine();
        drawMessageBox();
        if (ballActive) {
            // The ball layer shows the aim meter while the runner is in the aim game (state 1800)
            // and the ball otherwise.
            if (cardValues[0][0] == 1800) {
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
     * timeLeft 1500 shows "2". Phase 300 tracks race times and the finish, and phase 600 ends the
     * loop.
     */
    private static void updateStage() {
        switch (raceState) {
            case 200:
                if (timeLeft < 1000) {
                    message = "3".getBytes();
                } else if (timeLeft < 2000) {
                    message = "2".getBytes();
                } else if (timeLeft < 3000) {
                    message = "1".getBytes();
                } else if (timeLeft < 3500) {
                    message = getResource(282);
                    setSpriteState(0, 100);
                    setSpriteState(1, 100);
                    stopCurrentSound();
                    playSound(0, 0);
                    timeLeft = 0;
                    raceState = 300;
                }
                break;
            case 300:
                // Race times are copied from the clock until the result has been handled; runner
                // 1's time freezes once it reaches state 1500.
                if (!isNameEntry) {
                    cardValues[0][17] = timeLeft;
                    if (cardValues[1][0] != 1500) {
                        cardValues[1][17] = timeLeft;
                    }
                }
                // Runner 0 reaching state 1500 has finished. The first such tick records the
                // result and sets isNameEntry so it runs only once. Later ticks count menuDelay,
                // and after 56 of them the phase moves to 600.
                if (cardValues[0][0] == 1500) {
                    menuDelay++;
                    if (!isNameEntry) {
                        if (cardValues[0][17] < bestTime2) {
                            bestTime2 = cardValues[0][17];
                        }
                        // A stored best below 10, such as the 0 left in a fresh record, is
                        // replaced by this run's time.
                        if (bestTime2<10) {
                            bestTime2 = cardValues[0][17];
                        }
                        // Only a time under rightIndex takes the branch that saves progress and
                        // sets fogBytes[0] to 2; other results set it to 1 and show a different
                        // message.
                        if (cardValues[0][17] < rightIndex) {
                            leftSprite.setAnimation(12);
                            saveOrLoad(true);
                            message = getResource(28);
                            fogBytes[0] = 2;
                        } else {
                            leftSprite.setAnimation(14);
                            message = getResource(27);
                            fogBytes[0] = 1;
                        }
                        // Both runners' times are added to running totals in playerStats row 0,
                        // which startLevel clears before each race.
                        playerStats[0][4] += cardValues[0][17];
                        playerStats[0][5] += cardValues[1][17];
                        isNameEntry = true;
                    } else if (menuDelay > 55) {
                        menuDelay = 0;
                        raceState = 600;

                    }
                } else if (timeLeft >= 1000) {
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
        cardValues = new int[3][25];

        cardValues[0][18] = chosenDog;

        cardValues[0][2] = frameTable[cardValues[0][18]][3];
        cardValues[0][3] = frameTable[cardValues[0][18]][4];
        // Dog 4 takes column 2 of its row from column 6 directly. Every other dog uses column 5
        // divided by 3, plus 1; for example 7 gives 3.
        if (cardValues[0][18] == 4) {
            cardValues[0][4] = frameTable[cardValues[0][18]][6];
        } else {
            cardValues[0][4] = frameTable[cardValues[0][18]][5] / 3 + 1;
        }
        cardValues[0][7] = 0;
        // Column 8 starts at the same 88 as the resting y in column 10, which later states restore
        // it from.
        cardValues[0][8] = 88;
        cardValues[0][9] = 84;
        cardValues[0][10] = 88;
        cardValues[0][15] = 0;
        cardValues[0][16] = 0;
        cardValues[0][11] = 1;

        cardValues[0][17] = 0;
        pets[0] = new AnimatedSprite(spriteSheets[21 + chosenDog], 0, 0);
        pets[0].layer = chosenDog;
        pets[0].setAnimation(3);
    }

    /**
     * Steps one runner's state machine. Each state's step 0 runs once on entry, because
     * setSpriteState resets the step column to 0, and sets the animation. Later steps wait for the
     * animation to finish or for a condition before moving on. Normal running is state 100.
     */
    private static void updateSprite(int index)
    {

        switch (cardValues[index][0]) {
            case 50:
            case 1500:
                // States 50 and 1500 only set the idle animation once and then hold.
                switch (cardValues[index][19]) {
                    case 0:
                        pets[index].setAnimation(3);
                        cardValues[index][19]++;
                }

                break;
            case 300:
                switch (cardValues[index][19]) {
                    case 0:
                        cardValues[index][14] = 100;
                        pets[index].setAnimation(7);

                        cardValues[index][19]++;
                        break;
                    case 1:
                        // While in state 300 the runner keeps advancing by getHalfWidth, and reaching
                        // the checkpoint sends it to state 900 and hides runner 0's ball.
                        if (reachedCheckpoint(index)) {
                            setSpriteState(index, 900);
                            if (index == 0) {
                                ballActive = false;
                            }
                        }
                        cardValues[index][7] += getHalfWidth(index);
                }

                break;
            case 400:
                switch (cardValues[index][19]) {
                    case 0:
                        pets[index].setAnimation(42);
                        resetSpriteOffset(index);

                        cardValues[index][19]++;
                        break;
                    case 1:
                        moveSprite(index);
                        if (pets[index].isLastFrame()) {
                            resetSpriteOffset(index);
                            pets[index].setAnimation(3);
                            cardValues[index][19]++;
                        }
                        break;
                    case 2:
                        setSpriteState(index, 100);

                        break;
                }

                break;
            case 100:
                switch (cardValues[index][19]) {
                    case 0:
                        cardValues[index][14] = 0;
                        pets[index].setAnimation(20);

                        cardValues[index][19]++;
                        break;
                    case 1:
                        // Running adds getItemWidth to the distance each step. Entering a checkpoint
                        // zone leads to the command wait (1100), and standing on the finish
                        // obstacle (type 254) leads to state 1500.
                        cardValues[index][7] += getItemWidth(index);

                        if (isInCheckpointZone(index)) {
                            setSpriteState(index, 1100);
                        }
                        if ((cardValues[index][15] > -1) &&
                                (obstacles[cardValues[index][15]][0] == 254)) {
                            setSpriteState(index, 1500);
                        }
                        break;
                }

                break;
            case 200:
                switch (cardValues[index][19]) {
                    case 0:
                        pets[index].setAnimation(130);

                        resetSpriteOffset(index);
                        // The jump state lifts y by 10 on entry and then moves with the animation.
                        // When the animation ends it goes to state 300, which brings the runner
                        // back down.
                        cardValues[index][8] -= 10;

                        cardValues[index][19]++;
                        break;
                    case 1:
                        moveSprite(index);
                        if (pets[index].isLastFrame()) {
                            resetSpriteOffset(index);

                            pets[index].setAnimation(3);

                            cardValues[index][19]++;
                        }
                        break;
                    case 2:
                        setSpriteState(index, 300);
                        break;
                }

                break;
            case 1700:
                switch (cardValues[index][19]) {
                    case 0:
                        // Entry drops y 10 below its resting value; when the checkpoint is reached
                        // it is raised by 10 again before running resumes.
                        cardValues[index][8] = cardValues[index][10];
                        cardValues[index][8] += 10;
                        pets[index].setAnimation(123);

                        ballActive = false;
                        cardValues[index][19]++;
                        break;
                    case 1:
                        if (pets[index].isLastFrame()) {
                            pets[index].setAnimation(7);

                            cardValues[index][19]++;
                        }
                        break;
                    case 2:
                        cardValues[index][7] += getHalfHeight(index);
                        if (reachedCheckpoint(index)) {
                            cardValues[index][8] -= 10;
                            setSpriteState(index, 100);
                        }
                        break;
                }

                break;
            case 1600:
                switch (cardValues[index][19]) {
                    case 0:
                        if (index == 0) {
                            // Runner 0 plays animation 130 after a hit in the aim game and 131
                            // after a miss; hitFlag is cleared so the next entry starts as a miss.
                            // Other runners always use 130.
                            if (hitFlag) {
                                hitFlag = false;
                                pets[index].setAnimation(130);
                            } else {
                                pets[index].setAnimation(131);
                            }
                        } else {
                            pets[index].setAnimation(130);
                        }
                        resetSpriteOffset(index);

                        cardValues[index][19]++;
                        break;
                    case 1:
                        moveSprite(index);
                        if (pets[index].isLastFrame()) {
                            resetSpriteOffset(index);

                            pets[index].setAnimation(3);

                            cardValues[index][19]++;
                        }
                        break;
                    case 2:
                        setSpriteState(index, 100);
                        break;
                }

                break;
            case 1800:
                // The aim game shows resource 261 every tick. On entry the marker starts 10 below
                // ballY, and bounceVel takes a random sign of 2.
                message = getResource(261);
                switch (cardValues[index][19]) {
                    case 0:
                        ballX = 112;
                        ballY = 33;

                        bounceVel = randomInRange(-1, 2) > 0 ? -2 : 2;
                        listY = (ballX + 10);
                        listEnd = (ballY + 10);

                        ballActive = true;
                        cardValues[index][19]++;

                        break;
                    case 1:
                        if (keys[5] == 1) {
                            // a hit only counts while the marker is inside the target bar
                            if ((listEnd + bounceOffset >= ballY + barSegA) &&
                                    (listEnd + bounceOffset <= ballY + barSegA + barSegB)) {
                                hitFlag = true;
                            } else {
                                hitFlag = false;
                            }
                            setSpriteState(index, 1600);
                            ballActive = false;
                        } else {
                            // Without a press, the marker moves by bounceVel and reverses at speed
                            // 3 between ballY + bounceOffset and ballY + groundY, staying within
                            // that span.
                            listEnd += bounceVel;
                            if (listEnd + bounceOffset >= ballY + groundY) {
                                bounceVel = -3;
                            } else if (listEnd <= ballY + bounceOffset) {
                                bounceVel = 3;
                            }
                        }
                        break;
                }

                break;
            case 900:
                // Snaps y back to its resting value and resumes running straight away, with no
                // animation step.
                cardValues[index][8] = cardValues[index][10];
                setSpriteState(index, 100);
                break;
            case 1100:
                // A pending command 0 is consumed immediately and starts the jump state, before
                // the wait message or timestamp are set.
                if (moveCommand[index] == 0) {
                    setSpriteState(index, 200);
                    moveCommand[index] = -1;
                    break;
                }
                message = getResource(261);
                switch (cardValues[index][19]) {
                    case 0:
                        cardValues[index][13] = timeLeft;
                        pets[index].setAnimation(11);
                        cardValues[index][19]++;
                        break;
                    case 1:
                        if (moveCommand[index] == 4) {

                            setSpriteState(index, 1800);
                        } else if ((timeLeft > cardValues[index][13] + 300) &&
                                ((moveCommand[index] == 2) || (moveCommand[index] == 4))) {
                            setSpriteState(index, 1600);

                            moveCommand[index] = -1;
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
    private static void setSpriteState(int index, int State)
    {
        cardValues[index][0] = State;
        cardValues[index][19] = 0;
    }

    private static void drawScrolling(int index)
    {

        // The background tile is 132 pixels wide, so the offset stays within -131 to 0. For
        // example, distance 200 gives -68, and the two copies at -68 and 64 cover the 128-pixel
        // screen.
        int x = -cardValues[index][7] % 132;

        // the background image is drawn twice so the scroll wraps around
        backBufferGraphics.drawImage(backBuffer, x, 13, 0);
        backBufferGraphics.drawImage(backBuffer, x + 132, 13, 0);
        int ballI;
        // The start marker is drawn at 29 minus the distance, only while the distance is under
        // 128, until it has scrolled off the left edge.
        if ((ballI = -cardValues[index][7]) > -128) {
            spriteSheets[17].paintPiece(backBufferGraphics, 4, 29 + ballI, 13, 0, 0, 0);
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
        int i6 = 0;
        // each obstacle starts where the previous one ends; type 4 positions are kept as hills
        for (int i7 = 1; i7 < obstacles.length; i7++) {
            obstacles[i7][3] = (obstacles[(i7 - 1)][3] + obstacles[(i7 - 1)][1]);
            if (obstacles[i7][0] == 4) {
                hillX[i6++] = obstacles[i7][3];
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
    private static void drawHills(int index, int scrollOffset, int offset)
    {
        int xOff = -cardValues[index][7] + scrollOffset;

        for (int j = 0; j < hillX.length; j++) {
            if (hillX[j] + xOff <= 128) {
                // A hill is drawn only if its right end, 84 pixels past its start, has not yet
                // scrolled off the left edge.
                if (hillX[j] + 31 + 53 + xOff >= 0) {
                    spriteSheets[10].paintPiece(backBufferGraphics, 5,
                            hillX[j] + xOff + 12, offset + 2, 0, 0, 0);
                }
            } else {
                return;
            }
        }
    }

    /**
     * Draws the obstacles overlapping the 128-pixel screen. Each row's x is its track position
     * minus the runner's distance plus scrollOffset, and the loop stops at the first row past the
     * right edge.
     */
    private static void drawObstacles(int index, int scrollOffset, int offset) {
        int xOff;
        int yOff;
        xOff = -cardValues[index][7] + scrollOffset;
        yOff = offset;

        for (int j = 0; j < obstacles.length; j++) {
            if (obstacles[j][3] + xOff <= 128) {
                if (obstacles[j][3] + obstacles[j][1] + xOff >= 0) {
                    if (obstacles[j][0] != 255) {
                        // The finish is drawn 12 pixels above the baseline, and drawing stops
                        // there, so rows after the finish are never drawn.
                        if (obstacles[j][0] == 254) {

                            spriteSheets[17].drawPart(backBufferGraphics, 7, obstacles[j][3] + xOff,
                                    yOff - 12, 0);

                            return;
                        }
                        if (obstacles[j][0] == 0) {
                            // Type 0 is centred on its span, 4 pixels left of the midpoint; for
                            // example, a 40-long row at screen x 10 draws at 26.
                            spriteSheets[10].paintPiece(backBufferGraphics, obstacles[j][0],
                                    obstacles[j][3] + xOff + obstacles[j][1] / 2 - 4, yOff, 0, 0, 0);
                        } else if (obstacles[j][0] == 2) {
                            spriteSheets[10].paintPiece(backBufferGraphics, obstacles[j][0],
                                    obstacles[j][3] + xOff + 12, yOff + 10, 0, 0, 0);
                        } else if (obstacles[j][0] == 4) {
                            spriteSheets[10].paintPiece(backBufferGraphics, obstacles[j][0],
                                    obstacles[j][3] + xOff + 12, yOff + 2, 0, 0, 0);
                        } else {
                            // Any other type is drawn from sheet 17, using its type value as the
                            // frame index.
                            spriteSheets[17].paintPiece(backBufferGraphics, obstacles[j][0],
                                    obstacles[j][3] + xOff, yOff, 0, 0, 0);
                        }
                    }
                }
            } else {
                return;
            }
        }
    }
}
