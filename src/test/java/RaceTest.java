import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * The race (play option 2, states 63/64): a saved pending option 2 makes play load into the race;
 * pick a pet, run the track to the finish or quit through the pause menu, and play option 0 loads again.
 */
public class RaceTest extends GameTest {

    int phase() { return getInt("GameCanvas", "racePhase"); }

    /** A previous session saved the race (option 2) as pending, with a pet in slot 0; play loads it. */
    void toRace() throws Exception {
        toMainMenu("GloftDGZ2", true);
        destroy();
        RecordStore rs = recordStore.openRecordStore("Dogz2", false);
        byte[] rec = rs.getRecord(1);
        rec[98] = 2;   // pending option
        rec[115] = 1;  // pet slot 0 in use
        rs.setRecord(1, rec, 0, rec.length);
        rs.closeRecordStore();
        toMainMenu("GloftDGZ2", true);
        key(FIRE); // play
        waitUntil("loading (38) at its last step", 20000,
                () -> state() == 38 && getInt("GameCanvas", "cameraY") >= 16);
        key(FIRE); // "press a key" after the bar
        waitUntil("race (64)", 5000, () -> state() == 64);
        assertEquals("option 2", 2, getInt("GameCanvas", "gameMode"));
        assertEquals("race menu (111)", 111, phase());
    }

    void backToPlay() {
        waitUntil("loading again (38)", 10000, () -> state() == 38);
        assertEquals("option 0", 0, getInt("GameCanvas", "gameMode"));
        afterLoading();
        assertEquals("play option 0", 0, getInt("GameCanvas", "gameMode"));
        assertEquals("the race kept as the last option", 2, getInt("GameCanvas", "lastOption"));
        assertFalse(isDestroyed());
    }

    @Test
    public void pickAPetRunAndQuitThroughThePauseMenu() throws Exception {
        toRace();
        key(FIRE);
        waitUntil("pet selection (102)", 2000, () -> phase() == 102);
        key(FIRE); // pet 0
        waitUntil("track view (104)", 2000, () -> phase() == 104);
        assertEquals("chosen pet", 0, getInt("GameCanvas", "chosenDog"));
        key(FIRE); // run
        waitUntil("countdown (310, race state 200)", 2000,
                () -> phase() == 310 && getInt("GameCanvas", "raceState") == 200);
        assertEquals("time limit", 80000, getInt("GameCanvas", "timeLimit"));
        waitUntil("running (race state 300)", 6000, () -> getInt("GameCanvas", "raceState") == 300);
        int[][] runner = (int[][]) getStatic("GameCanvas", "cardValues");
        waitUntil("past the first obstacle", 5000, () -> runner[0][7] > 100);
        assertEquals("track of 27 rows ends with the finish", 254,
                ((int[][]) getStatic("GameCanvas", "obstacles"))[26][0]);
        key(SOFT_R); // pause
        waitUntil("race pause menu (46)", 2000, () -> state() == 46);
        key(DOWN);
        key(FIRE); // row 1: quit
        waitUntil("confirm (47)", 2000, () -> state() == 47);
        key(DOWN);
        key(FIRE);
        backToPlay();
    }

    /** Runs to the finish, pressing fire whenever the runner waits at an obstacle (1100) or aims (1800). */
    @Test
    public void runTheRaceToTheFinishAndBackToPlay() throws Exception {
        toRace();
        key(FIRE);
        waitUntil("pet selection (102)", 2000, () -> phase() == 102);
        key(FIRE);
        waitUntil("track view (104)", 2000, () -> phase() == 104);
        key(FIRE);
        int[] command = (int[]) getStatic("GameCanvas", "moveCommand");
        int[][] runner = (int[][]) getStatic("GameCanvas", "cardValues");
        waitUntil("stopped at the first hurdle (runner state 1100)", 8000, () -> runner[0][0] == 1100);
        assertEquals("at the hurdle's start", 144, runner[0][7]);
        assertEquals("its type is the command", 2, command[0]);
        waitUntil("finished (runner state 1500)", 60000, () -> {
            int st = runner[0][0];
            if (st == 1100 || st == 1800) key(FIRE);
            return st == 1500;
        });
        assertEquals("at the finish row", 254,
                ((int[][]) getStatic("GameCanvas", "obstacles"))[runner[0][15]][0]);
        waitUntil("results (106)", 8000, () -> phase() == 106);
        int time = getInt("GameCanvas", "bestTime2");
        assertTrue("a run time within the limit: " + time, time > 0 && time < 80000);
        assertEquals("won: recorded as 2", 2, ((byte[]) getStatic("GameCanvas", "fogBytes"))[0]);
        key(FIRE);
        waitUntil("race menu (111)", 2000, () -> phase() == 111);
        key(SOFT_R);
        backToPlay();
        assertNull("race data released", getStatic("GameCanvas", "hudTable"));
    }
}
