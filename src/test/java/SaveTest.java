/*
 * Drives the game with key presses and checks its progress in the "Dogz2" record store. One
 * scenario plays into the story, turns sound off and quits through the pause menu. It then
 * compares the saved record's bytes with what was seen before quitting, restarts the game and
 * checks the reloaded statics and pet. The other scenario answers the options' reset question with
 * no and then with yes. Before the yes it plants values in the statics, then checks that they are
 * cleared and that the rewritten record holds zeros.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Saving and loading through the "Dogz2" record store; resetting the progress from the options. */
public class SaveTest extends GameTest {

    byte[][] bytes2(String name) { return (byte[][]) getStatic("GameCanvas", name); }
    /**
     * Opens the store without creating it, reads record 1 and closes the store in finally even
     * when the read throws.
     */
    byte[] record() throws Exception {
        RecordStore rs = recordStore.openRecordStore("Dogz2", false);
        try { return rs.getRecord(1); } finally { rs.closeRecordStore(); }
    }

    /** Main menu item 3 (options); the text items above it are left out when Input holds no text. */
    void toOptions() {
        // Row 3 counts both text items. Each item Input lacks moves options up one row, so with
        // neither present a single DOWN reaches it.
        int row = 3;
        if (!(Boolean) callStatic("Input", "hasText")) row--;
        if (!(Boolean) callStatic("Input", "hasAltText")) row--;
        for (int i = 0; i < row; i++) key(DOWN);
        key(FIRE);
        waitUntil("options (27)", 5000, () -> state() == 27);
    }

    int[] stats(Object pet) throws Exception {
        return new int[] {(Integer) call(pet, "getStat", 0), (Integer) call(pet, "getStat", 1), (Integer) call(pet, "getStat", 2)};
    }
    /**
     * Decodes a little-endian int. The low three bytes are masked to 0..255, while the top byte
     * keeps its sign. For example, bytes 0x88, 0x13, 0, 0 give 0x1388 = 5000.
     */
    static int intAt(byte[] b, int at) { return b[at] & 0xFF | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | b[at + 3] << 24; }

    @Test
    public void quittingPlaySavesAndALaterStartBringsItBack() throws Exception {
        toMainMenu("GloftDGZ2", true);
        toPlay(); // the story's opening step adds pet 0 and, closed, makes step 1 the checkpoint
        assertEquals("story step", 1, getInt("GameCanvas", "storyStep"));
        assertEquals("checkpoint", 1, getInt("GameCanvas", "checkpoint"));
        int[] petStats = stats(actor(0));
        assertArrayEquals("pet 0's stats from the story", new int[] {5000, 5000, 5000}, petStats);
        key(SOFT_R);
        waitUntil("pause menu (41)", 2000, () -> state() == 41);
        // DOWN moves the cursor to the sound row and LEFT lowers the volume to level 0.
        key(DOWN);
        key(LEFT);
        waitUntil("sound off", 2000, () -> getInt("GameCanvas", "volumeLevel") == 0);
        // Two more DOWNs bring the cursor to the quit row, index 4.
        key(DOWN);
        key(DOWN);
        assertEquals("quit row", 4, getInt("GameCanvas", "menuIndex"));
        key(FIRE);
        waitUntil("confirmation (42)", 2000, () -> state() == 42);
        key(DOWN);
        key(FIRE); // yes: the scene is released, which saves
        waitUntil("main menu (17)", 10000, () -> state() == 17);
        byte[] rec = record();
        assertEquals("one 276-byte record", 276, rec.length);
        // The record layout checked here puts the three pet stats as ints at bytes 0, 4 and 8, the
        // sound level at 93 and the checkpoint at 97.
        assertEquals("checkpoint saved at 97", 1, rec[97]);
        assertEquals("sound choice saved at 93", 0, rec[93]);
        for (int i = 0; i < 3; i++) assertEquals("pet 0's stat " + i + " saved", petStats[i], intAt(rec, 4 * i));
        destroy();

        start("GloftDGZ2");
        // By the sound question the record's values are already back in the statics, before any
        // menu is entered.
        waitUntil("sound question (13)", 15000, () -> state() == 13);
        assertEquals("sound choice back", 0, getInt("GameCanvas", "volumeLevel"));
        assertEquals("checkpoint back", 1, getInt("GameCanvas", "checkpoint"));
        assertEquals("story step from the checkpoint", 1, getInt("GameCanvas", "storyStep"));
        assertEquals("pet 0's slot back", 1, bytes2("slotFlags")[0][0]);
        assertEquals("pet 0's name back (text 18)", "18", new String(bytes2("slotLabels")[0], 0, 2));
        assertTrue("text entries still new", (Boolean) getStatic("GameCanvas", "textPending")
                && (Boolean) getStatic("GameCanvas", "altTextPending"));
        key(FIRE);
        waitUntil("title (15)", 5000, () -> state() == 15);
        key(DOWN);
        waitUntil("main menu (17)", 5000, () -> state() == 17);
        key(FIRE);
        // FIRE is pressed only once cameraY has reached 16, the last loading step.
        waitUntil("loading (38) at its last step", 20000,
                () -> state() == 38 && getInt("GameCanvas", "cameraY") >= 16);
        key(FIRE);
        waitUntil("the step-1 story dialog (40)", 5000, () -> state() == 40);
        assertEquals("still step 1", 1, getInt("GameCanvas", "storyStep"));
        assertNotNull("pet 0 in play", actor(0));
        assertNotNull("with its sheet", get(((Object[]) get(actor(0), "parts"))[0], "sheet"));
        assertArrayEquals("pet 0's stats loaded", petStats, stats(actor(0)));
        assertEquals("the saved pet takes turns", 1, getInt("Actor", "deployedCount"));
    }

    @Test
    public void resetInTheOptionsAsksThenClearsTheProgress() throws Exception {
        toMainMenu("GloftDGZ2", true);
        toOptions();
        key(DOWN);
        key(FIRE);
        waitUntil("reset question (21)", 5000, () -> state() == 21);
        key(FIRE); // "no" is highlighted first
        waitUntil("back to options (27)", 5000, () -> state() == 27);
        // Non-zero progress is planted so the reset has something to clear. The 99 in frameTable
        // marks the table so a reload from /15 can be seen.
        bytes2("slotFlags")[0][0] = 1;
        bytes2("slotLabels")[0][0] = 'A';
        setStatic("GameCanvas", "checkpoint", 7);
        setStatic("GameCanvas", "savedCount", 3);
        ((short[][]) getStatic("GameCanvas", "frameTable"))[0][2] = 99;
        key(DOWN);
        key(FIRE);
        waitUntil("reset question (21)", 5000, () -> state() == 21);
        key(DOWN);
        key(FIRE); // yes
        waitUntil("notice (50)", 5000, () -> state() == 50);
        assertEquals("slots cleared", 0, bytes2("slotFlags")[0][0]);
        assertEquals("names cleared", 0, bytes2("slotLabels")[0][0]);
        assertEquals("checkpoint cleared", 0, getInt("GameCanvas", "checkpoint"));
        assertEquals("count cleared", 0, getInt("GameCanvas", "savedCount"));
        assertTrue("tables reloaded from /15", ((short[][]) getStatic("GameCanvas", "frameTable"))[0][2] != 99);
        byte[] rec = record();
        // The OR is zero only if all four bytes are zero: the checkpoint at 97 and bytes 115, 125
        // and 238.
        assertEquals("the new record holds the cleared progress", 0, rec[97] | rec[115] | rec[125] | rec[235 + 3]);
        key(FIRE);
        waitUntil("back to options (27)", 5000, () -> state() == 27);
    }
}
