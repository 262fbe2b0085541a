import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;

/** The pause menu in play (41/42), its help screen (59/60), and the phone hiding and showing the game. */
public class PauseTest extends GameTest {

    void pause() {
        key(SOFT_R);
        waitUntil("pause menu (41)", 2000, () -> state() == 41);
        assertEquals("cursor on resume", 0, getInt("GameCanvas", "menuIndex"));
        assertTrue("paused", (Boolean) getStatic("GameCanvas", "paused"));
        assertEquals("returns to play", 39, getInt("GameCanvas", "menuReturnState"));
    }

    @Test
    public void pauseMenuSoundHelpResumeAndQuit() {
        toMainMenu("GloftDGZ2", true);
        toPlay();
        pause();
        key(DOWN); // row 1 is hidden outside the race's menu
        assertEquals("sound row", 2, getInt("GameCanvas", "menuIndex"));
        key(LEFT);
        waitUntil("sound off", 2000, () -> getInt("GameCanvas", "volumeLevel") == 0);
        assertEquals(0, getInt("GameCanvas", "soundVolume"));
        key(RIGHT);
        waitUntil("sound on", 2000, () -> getInt("GameCanvas", "volumeLevel") == 2);
        assertEquals(66, getInt("GameCanvas", "soundVolume"));
        assertEquals("turning it on restarts sound 1", 1, getInt("GameCanvas", "currentSoundId"));
        key(DOWN);
        key(FIRE);
        waitUntil("help (60)", 2000, () -> state() == 60);
        sleep(200);
        assertEquals("help stays", 60, state());
        key(SOFT_R);
        waitUntil("pause menu again (41)", 2000, () -> state() == 41);
        assertEquals("play texts back", 512, ((Object[]) getStatic("GameCanvas", "resourceEntries")).length);
        key(UP);
        key(UP);
        assertEquals("back on resume, skipping row 1", 0, getInt("GameCanvas", "menuIndex"));
        key(FIRE);
        waitUntil("play (39)", 2000, () -> state() == 39);
        assertFalse("unpaused", (Boolean) getStatic("GameCanvas", "paused"));
        int f = getInt("GameCanvas", "frameCounter");
        waitUntil("frames go on", 2000, () -> getInt("GameCanvas", "frameCounter") > f + 5);
        assertEquals("still playing", 39, state());
        assertEquals("the HUD's top band drawn whole again over the help screen", 0x0066ff, screen().getRGB(64, 10) & 0xffffff);

        // Quit: row 4, its confirmation (42): "no" goes back to the row, "yes" to the main menu.
        pause();
        for (int i = 0; i < 3; i++) key(DOWN);
        assertEquals("main menu row", 4, getInt("GameCanvas", "menuIndex"));
        key(FIRE);
        waitUntil("confirmation (42)", 2000, () -> state() == 42);
        key(FIRE);
        waitUntil("declined: list (41)", 2000, () -> state() == 41);
        assertEquals("cursor back on its row", 4, getInt("GameCanvas", "menuIndex"));
        key(FIRE);
        waitUntil("confirmation (42)", 2000, () -> state() == 42);
        key(DOWN);
        key(FIRE);
        waitUntil("main menu (17)", 10000, () -> state() == 17);
        assertFalse(isDestroyed());

        // Play again, then the last row: exit, confirmed, ends the program.
        assertEquals("cursor on play", 0, getInt("GameCanvas", "menuIndex"));
        toPlay();
        pause();
        for (int i = 0; i < 4; i++) key(DOWN);
        assertEquals("exit row", 5, getInt("GameCanvas", "menuIndex"));
        key(FIRE);
        waitUntil("confirmation (42)", 2000, () -> state() == 42);
        key(DOWN);
        key(FIRE);
        waitUntil("destroyed", 5000, this::isDestroyed);
    }

    /** A dialog holds play paused; the pause menu opened over it goes back to it, and closing it resumes play. */
    @Test
    public void pausingOverTheStoryDialogGoesBackToItAndClosingItResumesPlay() {
        toMainMenu("GloftDGZ2", true);
        key(FIRE);
        waitUntil("loading (38) at its last step", 20000, () -> state() == 38 && getInt("GameCanvas", "cameraY") >= 16);
        key(FIRE);
        waitUntil("the story's first dialog (40)", 5000, () -> state() == 40 && getInt("GameCanvas", "dialogStep") == 0);
        assertTrue("play held", (Boolean) getStatic("GameCanvas", "paused"));
        key(SOFT_R);
        waitUntil("pause menu (41)", 2000, () -> state() == 41);
        key(FIRE);
        waitUntil("back in the dialog (40)", 2000, () -> state() == 40);
        assertTrue("still held", (Boolean) getStatic("GameCanvas", "paused"));
        key(FIRE);
        waitUntil("play (39)", 2000, () -> state() == 39);
        assertFalse("play goes on", (Boolean) getStatic("GameCanvas", "paused"));
    }

    @Test
    public void hidingSuspendsAndShowingOpensThePauseMenu() {
        toMainMenu("GloftDGZ2", true);
        toPlay();
        pause();
        key(FIRE);
        waitUntil("play (39) with the header's sound 0 (mode 0)", 2000,
                () -> state() == 39 && getInt("GameCanvas", "currentSoundId") == 0);
        Display display = Display.getDisplay(midlet);
        Displayable canvas = display.getCurrent();
        onEventThread(() -> { display.setCurrent(new Form("call")); return null; });
        waitUntil("suspended", 2000, () -> (Boolean) getStatic("GameCanvas", "suspended"));
        int f = getInt("GameCanvas", "frameCounter");
        sleep(300);
        assertEquals("no frames while hidden", f, getInt("GameCanvas", "frameCounter"));
        assertEquals("sound released", -1, getInt("GameCanvas", "currentSoundId"));
        assertEquals("sound kept for later", 0, getInt("GameCanvas", "pausedSoundId"));
        onEventThread(() -> { display.setCurrent(canvas); return null; });
        waitUntil("resumed", 2000, () -> !(Boolean) getStatic("GameCanvas", "suspended"));
        waitUntil("pause menu (41)", 2000, () -> state() == 41);
        waitUntil("frames again", 2000, () -> getInt("GameCanvas", "frameCounter") > f + 2);
        assertEquals("no sound in the menu", -1, getInt("GameCanvas", "currentSoundId"));
        key(FIRE);
        waitUntil("play (39)", 2000, () -> state() == 39);
        assertEquals("kept sound back", 0, getInt("GameCanvas", "currentSoundId"));
        assertEquals("and used", -1, getInt("GameCanvas", "pausedSoundId"));

        // Hidden in the quit confirmation with "yes" highlighted: it comes back on "no".
        pause();
        for (int i = 0; i < 3; i++) key(DOWN);
        key(FIRE);
        waitUntil("confirmation (42)", 2000, () -> state() == 42);
        key(DOWN);
        assertEquals("on yes", 1, getInt("GameCanvas", "menuIndex"));
        onEventThread(() -> { display.setCurrent(new Form("call")); return null; });
        waitUntil("suspended", 2000, () -> (Boolean) getStatic("GameCanvas", "suspended"));
        onEventThread(() -> { display.setCurrent(canvas); return null; });
        waitUntil("resumed on no", 2000, () -> !(Boolean) getStatic("GameCanvas", "suspended")
                && getInt("GameCanvas", "menuIndex") == 0);
        assertEquals("still confirming", 42, state());
        assertFalse(isDestroyed());
    }

    @Test
    public void showingGivesTheStartNoticeItsThreeSecondsAgain() {
        start("GloftDGZ2");
        waitUntil("timed notice (9)", 15000, () -> state() == 9);
        Display display = Display.getDisplay(midlet);
        Displayable canvas = display.getCurrent();
        onEventThread(() -> { display.setCurrent(new Form("call")); return null; });
        waitUntil("suspended", 2000, () -> (Boolean) getStatic("GameCanvas", "suspended"));
        sleep(3200);
        assertEquals("held while hidden", 9, state());
        long shown = System.currentTimeMillis();
        onEventThread(() -> { display.setCurrent(canvas); return null; });
        waitUntil("3 s from the show", 1000, () -> (Long) getStatic("GameCanvas", "stateTimer") >= shown + 2900);
        sleep(1500);
        assertEquals("still the notice", 9, state());
        waitUntil("sound question (13)", 5000, () -> state() == 13);
    }
}
