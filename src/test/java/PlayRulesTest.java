import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Rules play rests on, run through the program's own code once play (39) is reached. */
public class PlayRulesTest extends GameTest {

    /** Sound on, main menu item 0, the loading bar, the story's opening dialog closed: play (39). */
    void reachPlay() {
        toMainMenu("GloftDGZ2", true);
        toPlay();
    }

    /** Pet 0 plans a walk with moveToTile; returns the planned tiles (goal first), or null. */
    short[] plan(int tx, int ty) {
        return onEventThread(() -> {
            Object pet = actor(0);
            call(pet, "moveToTile", tx, ty, false);
            int last = (Integer) get(pet, "pathIndex");
            if (last < 0) return null;
            short[] tiles = (short[]) get(pet, "pathTiles");
            short[] path = new short[last + 2];
            System.arraycopy(tiles, 0, path, 0, path.length);
            return path;
        });
    }

    @Test
    public void pathFindingGoesRoundAWallAndFindsNoWayToAnEnclosedTile() throws Exception {
        reachPlay();
        int w = getInt("GameCanvas", "mapWidth");
        byte[] map = (byte[]) getStatic("GameCanvas", "map");
        int start = (Integer) onEventThread(() -> {
            Object pet = actor(0);
            return ((Integer) get(pet, "posY") / 11 >> 8) * w + ((Integer) get(pet, "posX") / 11 >> 8);
        });
        int goal = 9 * w + start % w;
        // A wall (collision 1) across row 6 with one gap at its right end.
        for (int x = 0; x < w - 1; x++) map[6 * w + x] = 1;
        short[] path = plan(goal % w, goal / w);
        assertNotNull("a route round the wall", path);
        assertEquals("ends at the goal", goal, path[0]);
        assertEquals("starts where the pet stands", start, path[path.length - 1]);
        boolean throughGap = false;
        for (short t : path) {
            assertNotEquals("no blocked tile on the route: " + t, 1, map[t]);
            throughGap |= t == 6 * w + w - 1;
        }
        assertTrue("through the gap", throughGap);

        // The wall gone, the goal's four neighbours blocked: no route.
        for (int x = 0; x < w - 1; x++) map[6 * w + x] = 0;
        for (int n : new int[] {goal - 1, goal + 1, goal - w, goal + w}) map[n] = 1;
        assertNull("no route into an enclosed tile", plan(goal % w, goal / w));
    }

    @Test
    public void scriptConditionBranchIsTakenOnlyWhenItHolds() throws Exception {
        reachPlay();
        // State 300's main section: if condition 65 (the actor is slot 4) go to state 301,
        // else go to state 302. Condition masks are five little-endian ints; 65 is bit 1 of int 2.
        byte[] code = {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, // if 65, else skip 4
                3, 45, 1, 1, // state 301, stop
                3, 46, 1, 1, // state 302, stop
        };
        onEventThread(() -> {
            setStatic("Actor", "scriptCode", code);
            ((short[][]) getStatic("Actor", "animTable"))[300] = new short[] {0, 0, (short) code.length, 0};
            return null;
        });
        for (int slot : new int[] {4, 0}) {
            int now = (Integer) onEventThread(() -> {
                Object pet = actor(slot);
                call(pet, "setState", 300);
                call(pet, "processTurn");
                return get(pet, "animState");
            });
            assertEquals("pet " + slot, slot == 4 ? 301 : 302, now);
        }
    }

    /**
     * Story step 7 waits for partner 6 in region 214 (the level spawns it there). In play at step 7
     * the idle timer runs event 5, whose step-7 entry takes pet 0 out of play (state 63) and opens
     * its dialog; closing it moves the story to step 8.
     */
    @Test
    public void storyPassesStepSevenWithPartnerSixInRegion214() throws Exception {
        toMainMenu("GloftDGZ2", true);
        destroy();
        RecordStore rs = recordStore.openRecordStore("Dogz2", false);
        byte[] rec = rs.getRecord(1);
        rec[97] = 7;   // checkpoint: story step 7
        rec[115] = 1;  // pet slot 0 in use
        rs.setRecord(1, rec, 0, rec.length);
        rs.closeRecordStore();
        toMainMenu("GloftDGZ2", true);
        key(FIRE);
        waitUntil("loading (38) at its last step", 20000,
                () -> state() == 38 && getInt("GameCanvas", "cameraY") >= 16);
        key(FIRE);
        waitUntil("play (39)", 5000, () -> state() == 39);
        assertEquals(7, getInt("GameCanvas", "dayCount"));
        assertTrue("partner 6 in region 214", (Boolean) call(actor(6), "isInRegion", 214));
        waitUntil("the step-7 dialog (40)", 10000, () -> state() == 40);
        assertFalse("pet 0 out of play", (Boolean) get(actor(0), "isActive"));
        assertEquals(63, get(actor(0), "animState"));
        waitUntil("box open", 2000, () -> getInt("GameCanvas", "dialogStep") == 0);
        key(FIRE);
        waitUntil("play again (39)", 2000, () -> state() == 39);
        assertEquals("past step 7", 8, getInt("GameCanvas", "dayCount"));
    }

    @Test
    public void aTwoPageDialogTakesAKeyPerPageThenPlayResumes() throws Exception {
        reachPlay();
        onEventThread(() -> callStatic("GameCanvas", "openDialog", 0, 7, -1, 0, -1, 2, null, -1));
        waitUntil("dialog (40)", 2000, () -> state() == 40);
        waitUntil("box open", 2000, () -> getInt("GameCanvas", "dialogStep") == 0);
        key(FIRE);
        assertEquals("second page", 8, getInt("GameCanvas", "textId"));
        assertEquals("still in the dialog", 40, state());
        key(FIRE);
        waitUntil("play again (39)", 2000, () -> state() == 39);
        assertEquals("box closed", -1, getInt("GameCanvas", "dialogStep"));
    }

    /**
     * Option 1 at story step 30: the cursor on object 10, fire starts its timed press
     * (steps 5-9), fire in its second hits, the sequence ends and play takes the cursor again.
     */
    @Test
    public void theTimedPressAtTheBallRunsAndEndsAndPlayResumes() throws Exception {
        toMainMenu("GloftDGZ2", true);
        destroy();
        RecordStore rs = recordStore.openRecordStore("Dogz2", false);
        byte[] rec = rs.getRecord(1);
        rec[97] = 30;  // checkpoint: story step 30, from which object 10 is offered
        rec[98] = 1;   // pending option 1, the level with actors 10-12
        rec[115] = 1;  // pet slot 0 in use
        rs.setRecord(1, rec, 0, rec.length);
        rs.closeRecordStore();
        reachPlay();
        assertEquals("play option 1", 1, getInt("GameCanvas", "gameMode"));
        assertEquals(30, getInt("GameCanvas", "dayCount"));
        // The blank packs carry no state scripts: give object 10's body (reach) and its part 1 (the
        // points the sequence places the pet at) an animation, its script's job.
        onEventThread(() -> {
            call(actor(10), "setPartAnim", 0, 0);
            return call(actor(10), "setPartAnim", 1, 0);
        });
        waitUntil("cursor ready (state 3)", 2000, () -> get(actor(5), "animState").equals(3));
        for (int i = 0; i < 16; i++) {
            int dx = PlayTest.tile(actor(10), "posX") - PlayTest.tile(actor(5), "posX");
            int dy = PlayTest.tile(actor(10), "posY") - PlayTest.tile(actor(5), "posY");
            if (dx == 0 && dy == 0) break;
            key(dx < 0 ? LEFT : dx > 0 ? RIGHT : dy < 0 ? UP : DOWN);
            waitUntil("cursor at rest", 1000,
                    () -> get(actor(5), "velX").equals(0) && get(actor(5), "velY").equals(0));
        }
        waitUntil("object 10 offered", 2000, () -> getStatic("GameCanvas", "sceneState") == actor(10));
        key(FIRE); // executeAction(8): beginAttack, steps from 5
        assertEquals("the sequence holds the cursor (action -1)", -1, getInt("GameCanvas", "currentAction"));
        waitUntil("the press window (step 6)", 2000, () -> getInt("GameCanvas", "attackOffset") == 6);
        keyPress(FIRE); // seen as 1 on its first frame, inside the 1000 ms
        int f = getInt("GameCanvas", "frameCounter");
        waitUntil("a frame", 2000, () -> getInt("GameCanvas", "frameCounter") >= f + 2);
        keyRelease(FIRE);
        waitUntil("ended (attackOffset -1)", 3000, () -> getInt("GameCanvas", "attackOffset") == -1);
        assertEquals("a hit", 1, getInt("GameCanvas", "moveLimit"));
        assertEquals("its stat change", 16, ((short[][]) getStatic("GameCanvas", "frameTable"))[0][5]);
        // The hit's speech line (text 265) opens a dialog; closing it gives play back.
        waitUntil("speech (40)", 2000, () -> state() == 40);
        waitUntil("box open", 2000, () -> getInt("GameCanvas", "dialogStep") == 0);
        key(FIRE);
        waitUntil("play again (39)", 2000, () -> state() == 39);
        assertEquals("cursor back (action 0)", 0, getInt("GameCanvas", "currentAction"));
        assertFalse(isDestroyed());
    }
}
