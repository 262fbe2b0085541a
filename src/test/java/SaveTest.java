import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Saving and loading through the "Dogz2" record store; resetting the progress from the options. */
public class SaveTest extends GameTest {

    byte[][] bytes2(String name) { return (byte[][]) getStatic("GameCanvas", name); }
    byte[] record() throws Exception {
        RecordStore rs = recordStore.openRecordStore("Dogz2", false);
        try { return rs.getRecord(1); } finally { rs.closeRecordStore(); }
    }

    /** Main menu item 3 (options); the text items above it are left out when Input holds no text. */
    void toOptions() {
        int row = 3;
        if (!(Boolean) callStatic("Input", "hasText")) row--;
        if (!(Boolean) callStatic("Input", "hasAltText")) row--;
        for (int i = 0; i < row; i++) key(DOWN);
        key(FIRE);
        waitUntil("options (27)", 5000, () -> state() == 27);
    }

    @Test
    public void aLaterStartFindsWhatTheLastSessionSaved() throws Exception {
        toMainMenu("GloftDGZ2", true);
        assertEquals("sound on", 2, getInt("GameCanvas", "volumeLevel"));
        byte[] rec = record();
        assertEquals("one 276-byte record", 276, rec.length);
        assertEquals("sound choice saved at 93", 2, rec[93]);
        assertEquals("first start marks the text entries new (95, 96)", 1, rec[95] & rec[96]);
        toOptions();
        key(FIRE); // row 0: sound on -> off
        assertEquals("sound off", 0, getInt("GameCanvas", "volumeLevel"));
        // Play (menu item 0) does not load in this tree yet: stand in for what it changes, then
        // leave the options, which saves.
        bytes2("slotFlags")[1][0] = 1;
        System.arraycopy("Rex".getBytes(), 0, bytes2("slotLabels")[1], 0, 3);
        setStatic("GameCanvas", "checkpoint", 12);
        ((int[][]) getStatic("GameCanvas", "petStats"))[1][0] = 4242;
        ((byte[]) getStatic("GameCanvas", "flagBytes"))[6] = 2;
        ((byte[]) getStatic("GameCanvas", "unlockedArr"))[2] = 1;
        key(SOFT_R);
        waitUntil("main menu (17)", 5000, () -> state() == 17);
        assertEquals("day restarts from the checkpoint", 12, getInt("GameCanvas", "dayCount"));
        destroy();

        start("GloftDGZ2");
        waitUntil("sound question (13)", 15000, () -> state() == 13);
        assertEquals("sound choice back", 0, getInt("GameCanvas", "volumeLevel"));
        assertEquals("checkpoint back", 12, getInt("GameCanvas", "checkpoint"));
        assertEquals("day back", 12, getInt("GameCanvas", "dayCount"));
        assertEquals("pet slot back", 1, bytes2("slotFlags")[1][0]);
        assertEquals("pet name back", "Rex", new String(bytes2("slotLabels")[1], 0, 3));
        assertEquals("pet position back", 4242, ((int[][]) getStatic("GameCanvas", "petStats"))[1][0]);
        assertEquals("quest flag back", 2, ((byte[]) getStatic("GameCanvas", "flagBytes"))[6]);
        assertEquals("seen flag back", 1, ((byte[]) getStatic("GameCanvas", "unlockedArr"))[2]);
        assertTrue("text entries still new", (Boolean) getStatic("GameCanvas", "textPending")
                && (Boolean) getStatic("GameCanvas", "altTextPending"));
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
        assertEquals("the new record holds the cleared progress", 0, rec[97] | rec[115] | rec[125] | rec[235 + 3]);
        key(FIRE);
        waitUntil("back to options (27)", 5000, () -> state() == 27);
    }
}
