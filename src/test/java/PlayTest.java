import static org.junit.Assert.*;

import org.junit.Test;

/** Play: main menu item 0 -> wait (35) -> loading in 17 steps (38) -> play (39). */
public class PlayTest extends EmulatorHarness {

    static final int UP = -1, DOWN = -2, FIRE = -5;

    int state() { return getInt("GameCanvas", "gameState"); }

    @Test
    public void firstMenuItemLoadsTheLevelAndPlayStepsOnceASecond() throws Exception {
        start("GloftDGZ2");
        waitUntil("sound question (13)", 15000, () -> state() == 13);
        tap(UP);
        tap(FIRE);
        waitUntil("title (15)", 5000, () -> state() == 15);
        tap(DOWN);
        waitUntil("main menu (17)", 5000, () -> state() == 17);
        tap(FIRE);
        waitUntil("loading (38) at its last step", 20000,
                () -> state() == 38 && getInt("GameCanvas", "cameraY") >= 16);
        tap(FIRE); // "press a key" after the bar
        waitUntil("play (39)", 5000, () -> state() == 39);
        assertEquals("play option 0", 0, getInt("GameCanvas", "gameMode"));
        Object[] actors = (Object[]) getStatic("GameCanvas", "actors");
        for (int i : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8}) assertNotNull("actor " + i, actors[i]);
        assertNotNull("tile grid read", ((Object[]) getStatic("GameCanvas", "tileLayers"))[0]);
        // The once-a-second step: its countdown (ms) is refilled by 1000 each time the pets step.
        int last = getInt("GameCanvas", "actorCount2"), refills = 0;
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) {
            int now = getInt("GameCanvas", "actorCount2");
            if (now > last + 400) refills++;
            last = now;
            Thread.sleep(20);
        }
        assertTrue("stepped about once a second: " + refills, refills >= 2 && refills <= 3);
        assertEquals("still playing", 39, state());
        assertFalse(isDestroyed());
    }
}
