/*
 * Holds the game's shared static state, plus helpers that load resource packs, drive Nokia sounds
 * and draw the help and credits screens. A pack load fills one shared table of byte entries, and
 * the help and credits screens read that table by index, so each screen draws correctly only after
 * its pack has been loaded. Sounds use a nine-slot array and one current id: playing a new id
 * first stops the current one and records a start time, which the expiry check compares with a
 * per-sound delay. The credits screen loads pack entry 1, pages through it on one key, and on
 * another reloads entry 0 and moves to state 16.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static byte[] frameImageA;
    static byte[] dataBuffer;
    static int bonusScore;
    static int cursorX;
    static int cursorY;
    static int cursorMaxY;
    /**
     * Starts with every bit except the sign bit set; leaving the credits ORs in the low two bits.
     */
    static int dirtyFlags2 = Integer.MAX_VALUE;
    static int gameState;
    static boolean drawBackground = true;
    static int colorIndex;
    static int effectX;
    static int blinkTimer;
    static int hungerTimer;
    static boolean hasTextBox;
    static FrameData menuSprite;
    static byte[] lastStatBytes = new byte[2];
    static byte buttonState = 0;
    static byte[] currentText;
    static int actionState;
    static int animStep;
    static int charIndex;
    static int focusY;
    static int fadeOffset;
    static int itemLimit;
    static int hintTimer2;
    static int cameraY;
    static int effectTimer2;
    static AnimatedSprite currentLayer;
    static int[] spriteIndexes;
    static AnimatedSprite activeLayer;
    static short[][] frameTable;
    static byte[] keys;
    static Actor sceneState;
    static long frameDelta;
    static InputStream resourceStream;      // opened pack file stream
    private static String decodeKey;
    static Random random;
    /**
     * Replaced as a whole by each loadResources call and read through getResource.
     */
    private static byte[][] resourceEntries;        // loaded resource entries
    static long soundStartMillis;
    /**
     * Indexed by sound id and compared with milliseconds elapsed since soundStartMillis.
     */
    static final int[] soundDelays;
    static Sound[] sounds;
    static int soundVolume;
    static int currentSoundId;
    public static int scrollTop;
    static boolean screenDrawn;

    // Reads a little-endian 64-bit value.
    private static long readLong(byte[] bytes, int index) {
        // The byte at index is the least significant. Masking with 0xFF stops sign extension from
        // filling the upper bits, so bytes 01 02 followed by six zeros give 0x0201, or 513.
        return ((long) bytes[index++] & 0xFF)
                | (((long) bytes[index++] & 0xFF) << 8)
                | (((long) bytes[index++] & 0xFF) << 16)
                | (((long) bytes[index++] & 0xFF) << 24)
                | (((long) bytes[index++] & 0xFF) << 32)
                | (((long) bytes[index++] & 0xFF) << 40)
                | (((long) bytes[index++] & 0xFF) << 48)
                | (((long) bytes[index] & 0xFF) << 56);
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
     * @param firstIdx  entry to seek to before reading (0 also caches entries 2 and 68)
     */
    private static void loadResources(String packPath, int firstIdx) {
        openPack(packPath);
        seekEntry(firstIdx);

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
        if (firstIdx == 0) {
            // Cache commonly-used resources (indices 2 and 68)
            frameImageA = getResource(2);
            dataBuffer = getResource(68);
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

    private static void maybeStopSound(int channel, boolean stop) {
        // Only channel 0 with the stop flag set stops the current sound.
        if (stop && channel == 0) {
            stopCurrentSound();
        }
    }

    private static void pauseSound() {
        stopCurrentSound();
    }

    static boolean isBusy() {
        return false;
    }

    // =========================================================================
    // Help and credits screens
    // =========================================================================

    private static void openCreditsScreen() {
        menuSprite.currentPalette = 1;
        // Replaces the table with entry 1 of pack /10, which holds the credit lines read by index.
        loadResources("/10", 1);
        hungerTimer = 0;
        colorIndex = 0;
        scrollTop = 0;
    }

    private static void drawHelpScreen(Graphics graphics) {
        // The layout is a fixed 128x128 screen. Anchor 17 is HCENTER|TOP and 24 is RIGHT|TOP.
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(3233207);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(7381240);
        graphics.fillRect(4, 10, 120, 108);
        byte[] title = getResource(36);
        menuSprite.drawBytes(graphics, title, 64, 1, 17);
        // Odd lines are drawn on the left, even lines right-aligned on the right
        for (int line = 1; line < 19; line++) {
            byte[] text = getResource(36 + line);
            if (line % 2 != 0) {
                menuSprite.currentPalette = 1;
                menuSprite.drawBytes(graphics, text, 8, 12 + line / 2 * 9, 0);
            } else {
                menuSprite.currentPalette = 0;
                menuSprite.drawBytes(graphics, text, 120, 12 + (line / 2 - 1) * 9, 24);
            }
        }
        byte[] footer = getResource(55);
        menuSprite.currentPalette = 0;
        menuSprite.drawWrapped(graphics, footer, 64, 100, 17, 120, 0, 2);
        // Uses the same soft-key helper as the credits screen, with -1 passed in place of its
        // first key value.
        drawInfoLabels(-1, 33, false);
    }

    private static void drawCreditsPage(Graphics graphics) {
        // The page is redrawn only when it is marked stale or the background flag is set, not on
        // every frame.
        if (!screenDrawn || drawBackground) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            // Ten lines per page, starting at scrollTop
            for (int line = scrollTop; line < scrollTop + 10; line++) {
                // The catch below swallows any exception drawText throws, such as for a line past
                // the loaded entries.
                byte[] text = getResource(line);
                // Rows are 10 pixels apart, so the fourth line of a page sits at y = 44.
                int y = 14 + (line - scrollTop) * 10;
                try {
                    menuSprite.drawBytes(graphics, text, 64, y, 17);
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

    private static void updateCreditsScreen(Graphics graphics) {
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
            dirtyFlags2 |= 3;
            screenDrawn = false;
            gameState = 16;
            playSound(0, 1);
            // Returns here so the credits page is not drawn after the table has been replaced.
            return;
        }
        drawCreditsPage(graphics);
    }
}
