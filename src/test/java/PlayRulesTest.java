import static org.junit.Assert.*;

import org.junit.Test;

/** Rules play rests on, run through the program's own code once play (39) is reached. */
public class PlayRulesTest extends GameTest {

    /** Sound on, main menu item 0, the loading bar, the story's opening dialog closed: play (39). */
    void reachPlay() {
        toMainMenu("GloftDGZ2", true);
        toPlay();
    }

    /** Pet 0 plans a walk with moveToTile; returns the planned tiles (goal first, its own tile last), or null. */
    short[] plan(int tx, int ty) throws Exception {
        Object pet = actor(0);
        call(pet, "moveToTile", tx, ty, false);
        int last = (Integer) get(pet, "pathIndex");
        if (last < 0) return null;
        short[] tiles = (short[]) get(pet, "pathTiles");
        short[] path = new short[last + 2];
        System.arraycopy(tiles, 0, path, 0, path.length);
        return path;
    }

    /** From the tile pet 0 stands on (a plan to tile 0, 0 ends there) to the far end of its column across the row. */
    short[] planAcross(int row) {
        return onEventThread(() -> {
            int w = getInt("GameCanvas", "mapWidth"), h = getInt("GameCanvas", "mapHeight");
            short[] toCorner = plan(0, 0);
            int start = toCorner[toCorner.length - 1];
            return plan(start % w, start / w > row ? 0 : h - 1);
        });
    }

    /** The level ships a wall (collision 1) across row 4; a walk across it goes round its end. */
    @Test
    public void pathFindingGoesRoundTheWallAndFindsNoWayToAnEnclosedTile() throws Exception {
        reachPlay();
        int w = getInt("GameCanvas", "mapWidth");
        byte[] map = (byte[]) getStatic("GameCanvas", "map");
        int wallRow = -1;
        for (int t = 0; t < map.length && wallRow < 0; t++) if (map[t] == 1) wallRow = t / w;
        assertEquals("the shipped wall", 4, wallRow);
        short[] path = planAcross(wallRow);
        assertNotNull("a route round the wall", path);
        int start = path[path.length - 1], goal = path[0];
        assertEquals("ends in the pet's column", start % w, goal % w);
        assertTrue("across the wall's row", (start / w - wallRow) * (goal / w - wallRow) < 0);
        assertEquals("its own column at the wall is blocked", 1, map[wallRow * w + start % w]);
        boolean round = false;
        for (short t : path) {
            assertNotEquals("no blocked tile on the route: " + t, 1, map[t]);
            round |= t / w == wallRow;
        }
        assertTrue("through the wall's row beside it", round);

        // A walk a column over and three rows down takes the cheapest route by the search's own
        // measure (10 a step, 30 more a turn from the pet's facing): no cell it passes is free
        // (map 0, no actor) on a cheaper route.
        onEventThread(() -> {
            int cost = 0, dir = (Integer) get(actor(0), "facing");
            byte[] held = ((byte[]) getStatic("GameCanvas", "mapTiles")).clone();
            short[] p = plan(start % w + 1, start / w + 3);
            int[] best = new int[map.length * 4];
            java.util.Arrays.fill(best, Integer.MAX_VALUE);
            best[start * 4 + dir] = 0;
            for (boolean changed = true; changed; ) {
                changed = false;
                for (int s = 0; s < best.length; s++) {
                    if (best[s] == Integer.MAX_VALUE) continue;
                    for (int n = 0; n < 4; n++) {
                        int x = s / 4 % w + (n == 2 ? -1 : n == 3 ? 1 : 0), t = s / 4 + (n == 0 ? -w : n == 1 ? w : n == 2 ? -1 : 1);
                        if (x < 0 || x >= w || t < 0 || t >= map.length || map[t] != 0 || held[t] != -1) continue;
                        int c = best[s] + 10 + (s % 4 == n ? 0 : 30);
                        if (c < best[t * 4 + n]) { best[t * 4 + n] = c; changed = true; }
                    }
                }
            }
            for (int i = p.length - 1; i > 0; i--) {
                int d = p[i - 1] - p[i], n = d == -w ? 0 : d == w ? 1 : d == -1 ? 2 : 3;
                cost += 10 + (dir == n ? 0 : 30);
                dir = n;
            }
            int cheapest = Integer.MAX_VALUE;
            for (int n = 0; n < 4; n++) cheapest = Math.min(cheapest, best[p[0] * 4 + n]);
            assertTrue("the cheapest route: " + cost + " against " + cheapest, cost <= cheapest);
            return null;
        });

        // The goal's four neighbours blocked: no route.
        for (int n : new int[] {goal - 1, goal + 1, goal + w, goal - w}) if (n >= 0 && n < map.length) map[n] = 1;
        assertNull("no route into an enclosed tile", planAcross(wallRow));
    }

    /**
     * The shipped state 0 (every actor's first): its intro gives the body; its main section
     * branches on conditions 43 (slot 0) and 130 (play option 0), so pet 0 alone walks (two cells
     * up from its spawn at y 55, then idle: state 214) and pets 1-4 go idle where they spawned.
     * Pets 1-4 are not in the turn rotation: they take turns while the cursor offers something
     * (its state 5), so the cursor is held on pet 0, with the story waiting at step 4.
     */
    @Test
    public void stateScriptBranchesGiveBodiesAndWalkPetZeroAlone() throws Exception {
        reachPlay();
        PlayTest.closeStoryPopupAndDialog(this);
        waitUntil("pet 0 idle (state 214) at rest", 10000, () -> get(actor(0), "currentState").equals(214)
                && get(actor(0), "velX").equals(0) && get(actor(0), "velY").equals(0));
        assertTrue("pet 0 walked up a cell or more", ((Integer) get(actor(0), "posY") >> 8) < 55 - 10);
        PlayTest.cursorOnto(this, 0);
        waitUntil("the cursor offers pet 0 (state 5)", 5000, () -> get(actor(5), "currentState").equals(5));
        waitUntil("pets 1-4 idle (214) after their turns", 5000, () -> {
            for (int i = 1; i < 5; i++) if (!get(actor(i), "currentState").equals(214)) return false;
            return true;
        });
        for (int i = 0; i < 5; i++) {
            assertNotEquals("pet " + i + "'s body", -1, PlayTest.body(actor(i)));
            if (i == 0) continue;
            assertEquals("pet " + i + " idle", 214, get(actor(i), "currentState"));
            assertEquals("pet " + i + " where it spawned", 55, (Integer) get(actor(i), "posY") >> 8);
        }
    }

    /**
     * A stat change is clamped to 0-99 and takes one of three badge rows for 32 frames
     * (Actor.changeStat): with the three taken a change is still clamped; once play has run them
     * out, the next change takes a row again.
     */
    @Test
    public void statChangesClampWithOrWithoutABadgeRow() throws Exception {
        reachPlay();
        byte[] timers = (byte[]) getStatic("Actor", "pendingStatTimer");
        byte[] stat = ((byte[][]) getStatic("Actor", "stats"))[0];
        onEventThread(() -> {
            for (int i = 0; i < 3; i++) call(actor(0), "changeStat", 0, 1);
            return call(actor(0), "changeStat", 0, 40);
        });
        assertEquals("three rows taken: clamped at 99", 99, stat[0]);
        waitUntil("the rows run out", 5000, () -> timers[0] == 0 && timers[1] == 0 && timers[2] == 0);
        onEventThread(() -> call(actor(0), "changeStat", 0, -40));
        assertEquals("clamped at 0", 0, stat[0]);
        assertTrue("a row taken again", timers[0] > 0);
    }

    /**
     * The day run (event 5) moves the story on: at step 2 a popup titled text 108 (choice type 1),
     * closed by FIRE; at step 3 a two-page dialog that takes a key per page and points at a cell,
     * the pointer held back until the dialog closes; each moves the story on by one, and play
     * resumes.
     */
    @Test
    public void theStorysPopupAndTwoPageDialogTakeAKeyEachThenPlayResumes() throws Exception {
        reachPlay();
        waitUntil("story popup (40)", 15000, () -> state() == 40 && (Boolean) getStatic("GameCanvas", "popupActive"));
        assertEquals("at step 2", 2, getInt("GameCanvas", "storyStep"));
        assertEquals("titled 108", 108, getInt("GameCanvas", "textId"));
        assertEquals("body text 102", 102, getInt("GameCanvas", "bodyTextId"));
        key(FIRE);
        waitUntil("play (39)", 2000, () -> state() == 39);
        assertFalse("closed", (Boolean) getStatic("GameCanvas", "popupActive"));
        assertEquals("follow-up: step 3", 3, getInt("GameCanvas", "storyStep"));
        waitUntil("story dialog (40)", 5000, () -> state() == 40);
        waitUntil("box open", 2000, () -> getInt("GameCanvas", "dialogStep") == 0);
        assertEquals("first page", 103, getInt("GameCanvas", "textId"));
        assertEquals("no pointer while it is open", 0, getInt("GameCanvas", "pointerType"));
        key(FIRE);
        assertEquals("second page", 104, getInt("GameCanvas", "textId"));
        assertEquals("still in the dialog", 40, state());
        key(FIRE);
        waitUntil("play again (39)", 2000, () -> state() == 39);
        assertEquals("box closed", -1, getInt("GameCanvas", "dialogStep"));
        assertEquals("follow-up: step 4", 4, getInt("GameCanvas", "storyStep"));
        assertEquals("the pointer at its cell (type 3)", 3, getInt("GameCanvas", "pointerType"));
        assertEquals("cell column 5", 5 * 11 << 8, getInt("GameCanvas", "pointerX"));
    }
}
