import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu's items other than play: options, help, credits, the text screens, exit. */
public class MenuTest extends GameTest {

    /** Moves the menu cursor down to row and confirms it. */
    void choose(int row) {
        for (int i = 0; i < row; i++) key(DOWN);
        assertEquals("cursor row", row, getInt("GameCanvas", "menuIndex"));
        key(FIRE);
    }

    void backToMenu() {
        waitUntil("main menu (17)", 5000, () -> state() == 17);
        assertFalse("still running", isDestroyed());
    }

    int savedVolume() throws Exception {
        return recordStore.openRecordStore("Dogz2", false).getRecord(1)[93];
    }

    @Test
    public void optionsToggleSoundAndSaveIt() throws Exception {
        toMainMenu("GloftDGZ2", true);
        choose(3);
        waitUntil("options (27)", 5000, () -> state() == 27);
        key(LEFT);
        waitUntil("sound off", 2000, () -> getInt("GameCanvas", "volumeLevel") == 0);
        assertEquals("stand-in volume", 0, getInt("GameCanvas", "soundVolume"));
        key(SOFT_R);
        backToMenu();
        assertEquals("off saved", 0, savedVolume());
        choose(3);
        waitUntil("options (27)", 5000, () -> state() == 27);
        key(FIRE);
        waitUntil("sound on", 2000, () -> getInt("GameCanvas", "volumeLevel") == 2);
        assertEquals("stand-in volume", 66, getInt("GameCanvas", "soundVolume"));
        assertEquals("turning it on restarts sound 1", 1, getInt("GameCanvas", "currentSoundId"));
        key(DOWN);
        key(FIRE);
        waitUntil("reset confirmation (21)", 5000, () -> state() == 21);
        key(SOFT_R);
        waitUntil("options again (27)", 5000, () -> state() == 27);
        key(SOFT_R);
        backToMenu();
        assertEquals("on saved", 2, savedVolume());
    }

    @Test
    public void helpInAndBack() {
        toMainMenu("GloftDGZ2", true);
        choose(4);
        waitUntil("help (30)", 5000, () -> state() == 30);
        sleep(200);
        assertEquals("help stays", 30, state());
        key(SOFT_R);
        backToMenu();
    }

    @Test
    public void creditsPageWrapAndBack() {
        toMainMenu("GloftDGZ2", true);
        choose(5);
        waitUntil("credits (32)", 5000, () -> state() == 32);
        assertEquals(0, getInt("GameCanvas", "scrollTop"));
        key(SOFT_L);
        waitUntil("next page", 2000, () -> getInt("GameCanvas", "scrollTop") == 10);
        for (int page = 2; page <= 12; page++) key(SOFT_L);
        waitUntil("last page", 2000, () -> getInt("GameCanvas", "scrollTop") == 120);
        key(SOFT_L);
        waitUntil("wrapped to the first page", 2000, () -> getInt("GameCanvas", "scrollTop") == 0);
        key(SOFT_R);
        backToMenu();
        assertEquals("main table back", 512, ((Object[]) getStatic("GameCanvas", "resourceEntries")).length);
    }

    @Test
    public void textScreensInAndBack() {
        toMainMenu("GloftDGZ2", true);
        assertTrue("text present", (Boolean) callStatic("Input", "hasText"));
        assertTrue("alt text present", (Boolean) callStatic("Input", "hasAltText"));
        choose(1);
        waitUntil("text screen (23)", 5000, () -> state() == 23);
        assertEquals("decoded text 68", "[68]", getStatic("Input", "lines").toString());
        key(DOWN);
        key(UP);
        sleep(100);
        assertEquals("text stays", 23, state());
        key(SOFT_R);
        backToMenu();
        choose(2);
        waitUntil("alt text screen (25)", 5000, () -> state() == 25);
        key(FIRE);
        backToMenu();
    }

    @Test
    public void exitNoThenYesDestroysTheMidlet() {
        toMainMenu("GloftDGZ2", true);
        choose(6);
        waitUntil("exit question (19)", 5000, () -> state() == 19);
        key(FIRE);
        backToMenu();
        choose(6);
        waitUntil("exit question (19)", 5000, () -> state() == 19);
        key(DOWN);
        key(FIRE);
        waitUntil("MIDlet destroyed", 5000, this::isDestroyed);
        assertEquals(-1, state());
        assertNull("texts released", getStatic("GameCanvas", "resourceEntries"));
        assertTrue("game thread ended", waitForMidletThreads(5000));
    }

    @Test
    public void secondMidletReachesMenuAndExits() {
        toMainMenu("GloftDOG2", true);
        choose(6);
        waitUntil("exit question (19)", 5000, () -> state() == 19);
        key(DOWN);
        key(FIRE);
        waitUntil("MIDlet destroyed", 5000, this::isDestroyed);
        assertTrue("game thread ended", waitForMidletThreads(5000));
    }
}
