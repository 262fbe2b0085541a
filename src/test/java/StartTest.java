/*
 * Boots the game to the sound question, answers it with sound on (UP, then FIRE) and follows the
 * title into the main menu. Along the way it checks that the boot load built the sprite sheet
 * array and that the choice reached the "Dogz2" record store.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The start: boot load, logo steps, notice, sound question, title, main menu. */
public class StartTest extends GameTest {

    @Test
    public void startReachesMainMenuWithSoundChoiceSaved() throws Exception {
        start("GloftDGZ2");
        waitUntil("sound question (13)", 15000, () -> state() == 13);
        assertNotNull("boot load made the sheet array", getStatic("GameCanvas", "spriteSheets"));
        key(UP);
        key(FIRE);
        waitUntil("title (15)", 5000, () -> state() == 15);
        assertEquals("sound on", 2, getInt("GameCanvas", "volumeLevel"));
        assertNotNull("choice saved", recordStore.openRecordStore("Dogz2", false));
        key(DOWN);
        waitUntil("main menu (17)", 5000, () -> state() == 17);
    }
}
