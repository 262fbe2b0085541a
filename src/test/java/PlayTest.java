import static org.junit.Assert.*;

import org.junit.Test;

/** Play: main menu item 0 -> wait (35) -> loading in 17 steps (38) -> play (39). */
public class PlayTest extends GameTest {

    @Test
    public void firstMenuItemLoadsTheLevelAndPlayStepsOnceASecond() throws Exception {
        toMainMenu("GloftDGZ2", true);
        key(FIRE);
        waitUntil("loading (38) at its last step", 20000,
                () -> state() == 38 && getInt("GameCanvas", "cameraY") >= 16);
        key(FIRE); // "press a key" after the bar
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
        // Taking its slot put pet 0 in the turn rotation; its turn runs state 0's main script,
        // which moves it to state 1.
        assertEquals("pets taking turns", 1, getInt("Actor", "deployedCount"));
        waitUntil("pet 0's script turn (state 1)", 2000, () -> get(actor(0), "animState").equals(1));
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
            call(actor(0), "setPartAnim", 0, 0);
            setStatic("GameCanvas", "dayCount", 22);
            return null;
        });
        // Arrows move the cursor a tile a time, from where the level put it onto pet 0's tile.
        for (int i = 0; i < 16; i++) {
            int dx = tile(actor(0), "posX") - tile(actor(5), "posX");
            int dy = tile(actor(0), "posY") - tile(actor(5), "posY");
            if (dx == 0 && dy == 0) break;
            key(dx < 0 ? LEFT : dx > 0 ? RIGHT : dy < 0 ? UP : DOWN);
            waitUntil("cursor at rest", 1000, () -> !(Boolean) call(actor(5), "isMoving"));
        }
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

    /** The tile column (posX) or row (posY) an actor stands on: a tile is 11 pixels of 256 units. */
    static int tile(Object actor, String axis) throws Exception { return (Integer) get(actor, axis) / 11 >> 8; }
}
