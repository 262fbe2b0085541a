import static org.junit.Assert.*;

import org.junit.Test;

/** Play: main menu item 0 -> wait (35) -> loading in 17 steps (38) -> play (39). */
public class PlayTest extends EmulatorHarness {

    static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5;

    int state() { return getInt("GameCanvas", "gameState"); }

    /** Tap, then let two frames pass so the release is seen before the next tap. */
    void key(int code) {
        tap(code);
        int f = getInt("GameCanvas", "frameCounter");
        waitUntil("two frames", 2000, () -> getInt("GameCanvas", "frameCounter") >= f + 2);
    }

    Object actor(int i) { return ((Object[]) getStatic("GameCanvas", "actors"))[i]; }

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
        // Story step 0 of event 1 (the pack's one entry) adds pet 0 and opens a dialog (40).
        waitUntil("story dialog (40)", 5000, () -> state() == 40);
        assertEquals("pet 0's slot taken by story step 0", 1,
                ((byte[][]) getStatic("GameCanvas", "slotFlags"))[0][0]);
        waitUntil("box open", 2000, () -> getInt("GameCanvas", "dialogStep") == 0);
        key(FIRE); // closes it
        waitUntil("play (39)", 5000, () -> state() == 39);
        assertEquals("the follow-up moved the story to step 1", 1, getInt("GameCanvas", "dayCount"));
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

        // The cursor (actor 5) runs its own state machine: it shows its pointer (animation 6).
        waitUntil("cursor ready (state 3)", 2000, () -> get(actor(5), "animState").equals(3));
        // The blank packs carry no state scripts: give pet 0's body an animation (a state
        // script's job) and move the story to step 22, where the ability menu opens.
        onEventThread(() -> {
            Object pet = actor(0);
            java.lang.reflect.Method m = pet.getClass().getDeclaredMethod("setPartAnim", int.class, int.class);
            m.setAccessible(true);
            m.invoke(pet, 0, 0);
            setStatic("GameCanvas", "dayCount", 22);
            return null;
        });
        // Arrows move the cursor a tile a time, from (109, 79) onto pet 0 at (33, 55).
        for (int i = 0; i < 4; i++) key(LEFT);
        key(UP);
        waitUntil("pet 0 under the cursor", 2000, () -> getInt("GameCanvas", "lastSelected") == 0);
        key(FIRE); // opens pet 0's ability menu
        assertEquals("command menu (action 18)", 18, getInt("GameCanvas", "currentAction"));
        assertTrue("menu open", (Boolean) getStatic("GameCanvas", "menuOpen"));
        assertSame("for pet 0", actor(0), getStatic("GameCanvas", "actingUnit"));
        assertEquals("abilities 0, 1 and the closing row", 3, getInt("GameCanvas", "menuCount"));
        key(DOWN);
        key(DOWN);
        assertEquals("closing row", 2, getInt("GameCanvas", "arrowIndex"));
        key(FIRE); // closes it
        assertEquals("back to the cursor (action 0)", 0, getInt("GameCanvas", "currentAction"));
        assertFalse("menu closed", (Boolean) getStatic("GameCanvas", "menuOpen"));
        assertNull(getStatic("GameCanvas", "actingUnit"));
        assertFalse(isDestroyed());
    }

    static Object get(Object o, String field) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
    }
}
