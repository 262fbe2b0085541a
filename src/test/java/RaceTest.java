import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * The race (play option 2, states 63/64), reached the way the story sets it out: the step-1 story
 * dialog carries a checkpoint with pending option 2, quitting saves it, and the next play loads
 * the race; pick a pet, run, pause, quit through the pause menu, and play option 0 loads again.
 * winTheRace runs it to the finish (PlayTest's story wins two).
 */
public class RaceTest extends GameTest {

    int phase() { return getInt("GameCanvas", "racePhase"); }

    /** Pause menu, row 4 (quit), yes: the scene is released, which saves, and the main menu opens. */
    void quitToMainMenu() {
        key(SOFT_R);
        waitUntil("pause menu (41)", 2000, () -> state() == 41);
        for (int i = 0; i < 3; i++) key(DOWN);
        assertEquals("quit row", 4, getInt("GameCanvas", "menuIndex"));
        key(FIRE);
        waitUntil("confirmation (42)", 2000, () -> state() == 42);
        key(DOWN);
        key(FIRE);
        waitUntil("main menu (17)", 10000, () -> state() == 17);
    }

    /**
     * First play: the step-0 dialog adds pet 0 and moves the story to step 1. Quit, play again:
     * the step-1 dialog, closed, sets the race pending. Quit (saved), play: the race loads.
     */
    void toRace() throws Exception {
        toMainMenu("GloftDGZ2", true);
        toPlay();
        assertEquals("story step 1", 1, getInt("GameCanvas", "storyStep"));
        assertEquals("option 0 pending", 0, getInt("GameCanvas", "pendingSlot"));
        quitToMainMenu();
        key(FIRE); // play
        waitUntil("loading (38) at its last step", 20000,
                () -> state() == 38 && getInt("GameCanvas", "cameraY") >= 16);
        key(FIRE);
        waitUntil("the step-1 story dialog (40)", 5000, () -> state() == 40);
        waitUntil("box open", 2000, () -> getInt("GameCanvas", "dialogStep") == 0);
        key(FIRE);
        waitUntil("play (39)", 5000, () -> state() == 39);
        assertEquals("the race pending", 2, getInt("GameCanvas", "pendingSlot"));
        assertEquals("still option 0", 0, getInt("GameCanvas", "gameMode"));
        quitToMainMenu();
        RecordStore rs = recordStore.openRecordStore("Dogz2", false);
        try { assertEquals("saved pending option", 2, rs.getRecord(1)[98]); } finally { rs.closeRecordStore(); }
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
        assertEquals("the race still pending: nothing clears it", 2, getInt("GameCanvas", "pendingSlot"));
        afterLoading(); // at step 1 the step-1 dialog opens again
        assertEquals("play option 0", 0, getInt("GameCanvas", "gameMode"));
        assertEquals("still pending, so the next play from the main menu loads the race again",
                2, getInt("GameCanvas", "pendingSlot"));
        assertEquals("the race kept as the last option", 2, getInt("GameCanvas", "lastOption"));
        assertFalse(isDestroyed());
    }

    @Test
    public void pickAPetRunPauseResumeAndQuitThroughThePauseMenu() throws Exception {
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
        int[][] runner = (int[][]) getStatic("GameCanvas", "runners");
        waitUntil("past the first obstacle", 5000, () -> runner[0][7] > 100);
        assertEquals("track of 27 rows ends with the finish", 254,
                ((int[][]) getStatic("GameCanvas", "obstacles"))[26][0]);
        assertEquals("the race's looped sound", 0, getInt("GameCanvas", "currentSoundId"));
        key(SOFT_R); // pause
        waitUntil("race pause menu (46)", 2000, () -> state() == 46);
        assertEquals("its sound kept for the resume", 0, getInt("GameCanvas", "pausedSoundId"));
        key(FIRE); // row 0: back to the race
        waitUntil("the race again (64)", 2000, () -> state() == 64);
        assertEquals("its sound plays again", 0, getInt("GameCanvas", "currentSoundId"));
        key(SOFT_R);
        waitUntil("race pause menu (46)", 2000, () -> state() == 46);
        key(DOWN);
        key(FIRE); // row 1: quit
        waitUntil("confirm (47)", 2000, () -> state() == 47);
        key(DOWN);
        key(FIRE);
        backToPlay();
    }

    /**
     * The race menu (111) to the results and back to it, run with the keys: pick pet 0, run. Each
     * balance walk (runner state 300, on a ramp) is steered with LEFT/RIGHT towards the middle of
     * the bar; each aim (1800, at a barrier) is fired as the marker enters the band, but the first
     * while it moves away above the band. Returns the run time.
     */
    static int winTheRace(GameTest t) throws Exception {
        t.key(FIRE);
        waitUntil("pet selection (102)", 2000, () -> t.getInt("GameCanvas", "racePhase") == 102);
        t.key(FIRE);
        waitUntil("track view (104)", 2000, () -> t.getInt("GameCanvas", "racePhase") == 104);
        t.key(FIRE);
        int[] command = (int[]) t.getStatic("GameCanvas", "moveCommand");
        int[][] runner = (int[][]) t.getStatic("GameCanvas", "runners");
        waitUntil("stopped at the first hurdle (runner state 1100)", 8000, () -> runner[0][0] == 1100);
        assertEquals("at the hurdle's start", 144, runner[0][7]);
        assertEquals("its type is the command", 2, command[0]);
        Object pet = ((Object[]) t.getStatic("GameCanvas", "pets"))[0];
        int[] walks = {0}; // ended on the bar
        StringBuilder aims = new StringBuilder(); // the runner's animation after each aim: 130 hit, 131 miss
        int[] prev = {0}, held = {0}, aiming = {0};
        waitUntil("finished (runner state 1500)", 90000, () -> {
            int st = runner[0][0];
            if (st != prev[0]) {
                if (prev[0] == 300) {
                    assertNotEquals("a fall (1700) though steered within the bar", 1700, st);
                    walks[0]++;
                }
                if (st == 1800) aiming[0] = 1;
                prev[0] = st;
            }
            int want = 0;
            if (st == 300 && (Boolean) t.getStatic("GameCanvas", "barVisible")) {
                want = g(t, "markerX") + 2 * g(t, "steerDelta") > g(t, "barX") + g(t, "markerRange") / 2 ? LEFT : RIGHT;
            } else if (st == 1800 && runner[0][19] == 1) {
                int m = g(t, "markerY") + g(t, "markerSize"), lo = g(t, "barY") + g(t, "barEndLength"), v = g(t, "markerVel");
                int hi = lo + g(t, "barTargetLength");
                boolean fire = aims.length() == 0 ? v < 0 && m < lo - 6
                        : v > 0 ? m >= lo && m <= lo + 5 : m <= hi && m >= hi - 5;
                if (fire || held[0] == FIRE) want = FIRE;
            } else if (st == 1600 && aiming[0] == 1) {
                int[] s = t.onEventThread(() -> new int[] {runner[0][0], runner[0][19], (Integer) get(pet, "animIndex")});
                if (s[0] == 1600 && s[1] == 1) {
                    aims.append(s[2]).append(' ');
                    aiming[0] = 0;
                }
            }
            if (want != held[0]) {
                if (held[0] != 0) {
                    t.keyRelease(held[0]);
                    sleep(80);
                }
                if (want != 0) t.keyPress(want);
                held[0] = want;
            }
            return st == 1500;
        });
        assertEquals("balance walks: one a ramp, each ended on the bar", 6, walks[0]);
        assertEquals("aims: the first fired outside the band misses, the rest fired in it hit",
                "131 130 130 130 130 ", aims.toString());
        assertEquals("at the finish row", 254,
                ((int[][]) t.getStatic("GameCanvas", "obstacles"))[runner[0][15]][0]);
        waitUntil("results (106)", 8000, () -> t.getInt("GameCanvas", "racePhase") == 106);
        int time = t.getInt("GameCanvas", "bestRaceTime");
        assertEquals("won: recorded as 2", 2, ((byte[]) t.getStatic("GameCanvas", "raceResults"))[0]);
        RecordStore rs = t.recordStore.openRecordStore("Dogz2", false);
        try { assertEquals("and saved so", 2, rs.getRecord(1)[161]); } finally { rs.closeRecordStore(); }
        t.key(FIRE);
        waitUntil("race menu (111)", 2000, () -> t.getInt("GameCanvas", "racePhase") == 111);
        return time;
    }

    static int g(GameTest t, String name) { return t.getInt("GameCanvas", name); }
}
