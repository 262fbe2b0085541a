import static org.junit.Assert.*;

import org.junit.Test;

/** Play: main menu item 0 -> wait (35) -> loading in 17 steps (38) -> play (39). */
public class PlayTest extends GameTest {

    @Test
    public void freshStartReachesEachPlayMechanicByKeys() throws Exception {
        toMainMenu("GloftDGZ2", true);
        key(FIRE);
        waitUntil("loading (38) at its last step", 20000,
                () -> state() == 38 && getInt("GameCanvas", "cameraY") >= 16);
        key(FIRE); // "press a key" after the bar
        // Story step 0 of event 1 adds pet 0 and opens a dialog (40).
        waitUntil("story dialog (40)", 5000, () -> state() == 40);
        assertEquals("pet 0's slot taken by story step 0", 1,
                ((byte[][]) getStatic("GameCanvas", "slotFlags"))[0][0]);
        assertEquals("taking its slot put pet 0 in the turn rotation", 1, getInt("Actor", "deployedCount"));
        waitUntil("box open", 2000, () -> getInt("GameCanvas", "dialogStep") == 0);
        key(FIRE); // closes it
        waitUntil("play (39)", 5000, () -> state() == 39);
        assertEquals("the follow-up moved the story to step 1", 1, getInt("GameCanvas", "storyStep"));
        assertEquals("play option 0", 0, getInt("GameCanvas", "gameMode"));
        Object[] actors = (Object[]) getStatic("GameCanvas", "actors");
        for (int i : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8}) assertNotNull("actor " + i, actors[i]);
        assertNotNull("tile grid read", ((Object[]) getStatic("GameCanvas", "tileLayers"))[0]);
        // The once-a-second step: its countdown (ms of game time, which a loaded machine's slow
        // frames hold back) is refilled by 1000 each time the pets step.
        int last = getInt("GameCanvas", "secondCountdown"), refills = 0;
        long end = ((Number) getStatic("GameCanvas", "gameTime")).longValue() + 2500;
        while (((Number) getStatic("GameCanvas", "gameTime")).longValue() < end) {
            int now = getInt("GameCanvas", "secondCountdown");
            if (now > last + 400) refills++;
            last = now;
            Thread.sleep(20);
        }
        assertTrue("stepped about once a second: " + refills, refills >= 2 && refills <= 3);
        assertEquals("still playing", 39, state());

        // The day run moves the story on: a popup at step 2, a two-page dialog at step 3.
        closeStoryPopupAndDialog(this);
        assertEquals("step 4", 4, getInt("GameCanvas", "storyStep"));

        // Pet 0's state script gives its body on its first turn: then the cursor can select it.
        waitUntil("cursor ready (state 3)", 2000, () -> get(actor(5), "currentState").equals(3));
        waitUntil("pet 0's body", 2000, () -> body(actor(0)) != -1);
        waitUntil("pet 0's walk over (idle, 214)", 5000, () -> get(actor(0), "currentState").equals(214));
        assertEquals("actor 8 hidden until the story shows it", -1, body(actor(8)));
        cursorOnto(this, 0);
        waitUntil("pet 0 under the cursor", 2000, () -> getInt("GameCanvas", "lastSelected") == 0);
        // FIRE opens pet 0's ability menu; before step 13 it holds only its closing row.
        fireUntil(() -> ((int[]) getStatic("GameCanvas", "abilityMasks"))[0] != 0);
        assertEquals("abilities 0 and 1 dropped before steps 13 and 22; 2 kept", 4,
                ((int[]) getStatic("GameCanvas", "abilityMasks"))[0]);
        waitUntil("a menu of one row is dropped: the cursor again (action 0)", 2000,
                () -> getInt("GameCanvas", "currentAction") == 0);
        assertFalse("menu closed", (Boolean) getStatic("GameCanvas", "menuOpen"));
        assertNull(getStatic("GameCanvas", "actingUnit"));

        // Partner 6 spawns with its body: from step 4 the cursor offers its menu, whose first row,
        // command 4, becomes its order and moves the story on (event 11).
        openMenuOn(this, 6);
        key(FIRE);
        assertEquals("partner 6's order", 4, ((int[]) get(actor(6), "timers"))[0]);
        waitUntil("past step 4", 2000, () -> getInt("GameCanvas", "storyStep") >= 5);
        // The day run reaches step 7, which waits for partner 6 in region 214: pet 0 leaves play
        // and a dialog opens; closing it passes step 7.
        waitUntil("the step-7 dialog (40)", 15000, () -> state() == 40 && getInt("GameCanvas", "storyStep") == 7);
        assertEquals("pet 0 out of play", 63, get(actor(0), "currentState"));
        waitUntil("box open", 2000, () -> getInt("GameCanvas", "dialogStep") == 0);
        key(FIRE);
        waitUntil("past step 7", 2000, () -> state() == 39 && getInt("GameCanvas", "storyStep") == 8);
        // From step 9 the cursor offers partner 7's menu too; a menu opening (event 8) moves the
        // story on, and the 0 key ends the order.
        waitUntil("step 9", 5000, () -> getInt("GameCanvas", "storyStep") == 9);
        openMenuOn(this, 7);
        waitUntil("past step 9", 2000, () -> getInt("GameCanvas", "storyStep") >= 10);
        key(48);
        waitUntil("cursor again (action 0)", 2000, () -> getInt("GameCanvas", "currentAction") == 0);
        // Its move row (command 3) carries it on the cursor (action 20); FIRE over free floor sets
        // it down and gives the cursor back.
        openMenuOn(this, 7);
        int[] rows = (int[]) getStatic("GameCanvas", "menuEntries");
        for (int i = 0; i < 7 && rows[5 * getInt("GameCanvas", "arrowIndex") + 2] != 3; i++) key(DOWN);
        key(FIRE);
        assertEquals("partner 7 carried", 20, getInt("GameCanvas", "currentAction"));
        for (int i = 0; i < 2; i++) {
            moveCursor(this, DOWN);
        }
        key(FIRE);
        waitUntil("set down: the cursor again (action 0)", 2000, () -> getInt("GameCanvas", "currentAction") == 0);
        assertTrue("two tiles lower", ((Integer) get(actor(7), "posY") >> 8) >= 77 + 2 * 11 - 5);
        // Step 13 waits for a pet's move order (ability 0, event 13).
        waitUntil("step 13", 10000, () -> getInt("GameCanvas", "storyStep") == 13);
        openMenuOn(this, 0);
        key(FIRE); // ability 0: the move order
        waitUntil("pet 0 in state 101", 2000, () -> get(actor(0), "currentState").equals(101));
        key(FIRE); // confirms
        waitUntil("past step 13", 2000, () -> getInt("GameCanvas", "storyStep") >= 14);
        // Step 22 waits for ability 1 (event 14); pet 0's idle script gives the cursor back.
        waitUntil("step 22", 30000, () -> getInt("GameCanvas", "storyStep") == 22);
        openMenuOn(this, 0);
        assertEquals("abilities 0, 1 and the closing row", 3, getInt("GameCanvas", "menuCount"));
        key(DOWN);
        key(FIRE);
        waitUntil("past step 22", 2000, () -> getInt("GameCanvas", "storyStep") >= 23);
        waitUntil("pet 0's script gives the cursor back (action 0)", 2000,
                () -> getInt("GameCanvas", "currentAction") == 0);
        // Step 27 shows actor 8 with the pointer on it and text 221 and waits: the cursor takes
        // actor 8 (action 4), FIRE shows the text in a popup, and closing it moves the story on.
        waitUntil("step 27 gives actor 8 text 221", 30000,
                () -> getInt("GameCanvas", "storyStep") == 27 && getInt("GameCanvas", "targetTextId") == 221);
        assertSame("the pointer on actor 8", actor(8), getStatic("GameCanvas", "pointerTarget"));
        cursorOnto(this, 8);
        waitUntil("actor 8's hint in the bottom strip", 2000, () -> getInt("GameCanvas", "hintCode") == 44);
        fireUntil(() -> (Boolean) getStatic("GameCanvas", "popupActive"));
        assertEquals("its text", 221, getInt("GameCanvas", "bodyTextId"));
        key(FIRE);
        waitUntil("step 28", 2000, () -> state() == 39 && getInt("GameCanvas", "storyStep") == 28);
        assertEquals("actor 8 hidden again", -1, body(actor(8)));
        // Step 28: over region 209, the map's left edge, the cursor opens the in-play main menu
        // (event 25), which pauses play; the right soft key closes it.
        waitUntil("step 28", 30000, () -> getInt("GameCanvas", "storyStep") == 28);
        openPlayMenu();
        assertTrue("in-play main menu", (Boolean) getStatic("GameCanvas", "paused"));
        assertTrue("past step 28", getInt("GameCanvas", "storyStep") >= 29);
        key(SOFT_R);
        waitUntil("main menu closed", 2000, () -> !(Boolean) getStatic("GameCanvas", "mainMenuOpen"));
        assertFalse("play unpaused", (Boolean) getStatic("GameCanvas", "paused"));
        // Step 32: region 210 offers the route (action 7); going loads play option 1 (state 36).
        waitUntil("step 32", 20000, () -> getInt("GameCanvas", "storyStep") == 32);
        toRouteSpot(this);
        key(FIRE);
        waitUntil("route dialog (40)", 2000, () -> state() == 40);
        assertEquals("a choice", 1, getInt("GameCanvas", "dialogType"));
        waitUntil("box open", 2000, () -> getInt("GameCanvas", "dialogStep") == 0);
        key(UP); // from option 1 (stay) to option 0 (go)
        key(FIRE);
        waitUntil("state 36 or its loading (38)", 2000, () -> state() == 36 || state() == 38);
        assertEquals("option 1", 1, getInt("GameCanvas", "gameMode"));
        assertEquals("coming from option 0", 0, getInt("GameCanvas", "lastOption"));
        afterLoading(); // option 1's dialog at the route's step 32, saved there, moves it to 33
        assertFalse("the request is cleared by the load", (Boolean) getStatic("GameCanvas", "modeSwitchRequested"));
        assertEquals(1, getInt("GameCanvas", "gameMode"));
        assertEquals("the route kept the story's step", 33, getInt("GameCanvas", "storyStep"));
        assertEquals("its dialog is the reminder while step 33 waits", 132, getInt("GameCanvas", "repeatDialogId"));

        quitRow(false);
        // Step 33 waits for object 10's timed press: a press in its window hits, and the pet's
        // speech line follows.
        startEncounter(10);
        waitUntil("the press window (step 6)", 2000, () -> getInt("GameCanvas", "encounterStep") == 6);
        pressUntil(FIRE, () -> getInt("GameCanvas", "encounterResult") == 1);
        endEncounter(true, 34);
        assertEquals("the reminder ended", -1, getInt("GameCanvas", "repeatDialogId"));
        // Step 40 waits for object 12's moving marker: a press outside the green band misses.
        waitUntil("step 40", 30000, () -> getInt("GameCanvas", "storyStep") == 40);
        startEncounter(12);
        waitUntil("the marker moves (step 11)", 2000, () -> getInt("GameCanvas", "encounterStep") == 11);
        waitUntil("fire, with the marker out of the band and moving away", 5000, () -> onEventThread(() -> {
            int y = getInt("GameCanvas", "markerY"), v = getInt("GameCanvas", "markerVel");
            boolean away = v < 0 ? y < 56 : y > 71;
            if (away) keyPress(FIRE);
            return away;
        }));
        waitUntil("the press taken", 2000, () -> getInt("GameCanvas", "encounterStep") != 11);
        keyRelease(FIRE);
        endEncounter(false, 41);
        // Step 44 waits for object 11's steering run: steered one way the whole run, it leaves the bar.
        waitUntil("step 44", 30000, () -> getInt("GameCanvas", "storyStep") == 44);
        startEncounter(11);
        pressUntil(RIGHT, () -> getInt("GameCanvas", "encounterStep") >= 2 || getInt("GameCanvas", "encounterStep") == -1);
        endEncounter(false, 45);

        // Step 46: the gold the encounters earned shows once, and a dialog opens the route back
        // (no option pending from step 47), which loads play option 0 at step 48.
        int gold = 0;
        for (int i = 0; i < 2; i++) {
            waitUntil("the gold popup or the dialog", 10000, () -> state() == 40
                    && ((Boolean) getStatic("GameCanvas", "popupActive") || getInt("GameCanvas", "dialogStep") == 0));
            if ((Boolean) getStatic("GameCanvas", "popupActive")) gold += getInt("GameCanvas", "textId");
            key(FIRE);
        }
        assertEquals("the gold popup, once", 288, gold);
        waitUntil("step 47", 2000, () -> state() == 39 && getInt("GameCanvas", "storyStep") == 47);
        assertEquals("no option pending", -1, getInt("GameCanvas", "pendingSlot"));
        quitRow(true);
        toRouteSpot(this);
        key(FIRE);
        waitUntil("route dialog (40)", 2000, () -> state() == 40 && getInt("GameCanvas", "dialogStep") == 0);
        key(UP);
        key(FIRE);
        afterLoading();
        assertEquals("option 0", 0, getInt("GameCanvas", "gameMode"));
        assertEquals("saved at step 48", 48, getInt("GameCanvas", "checkpoint"));
        assertTrue("which moves on", getInt("GameCanvas", "storyStep") > 48);

        // Steps 51 and 71 wait for actor 8's text; 53 and 73 end in a dialog, saved at 54 and 74,
        // which wait for a race won; pets 1 and 2 join at 63 and 78, each with a dialog.
        takeActor8sText(51, 237);
        raceFrom(53, 80000);
        petJoins(63, 1);
        takeActor8sText(71, 246);
        raceFrom(73, 55000);
        petJoins(78, 2);
        waitUntil("the story's end (79), saved", 2000, () -> state() == 39 && getInt("GameCanvas", "checkpoint") == 79);
        assertFalse(isDestroyed());
    }

    /** Left to region 209, the map's left edge, where FIRE opens the in-play main menu. */
    void openPlayMenu() throws Exception {
        for (int i = 0; i < 24 && ((Integer) get(actor(5), "posX") >> 8) >= 11; i++) {
            moveCursor(this, LEFT);
        }
        fireUntil(() -> (Boolean) getStatic("GameCanvas", "mainMenuOpen"));
    }

    /** At the step, the pet's slot is taken and a dialog says so. */
    void petJoins(int step, int pet) {
        waitUntil("pet " + pet + " joins (step " + step + "'s dialog)", 30000, () -> state() == 40
                && getInt("GameCanvas", "dialogStep") == 0 && getInt("GameCanvas", "storyStep") == step);
        assertEquals("pet " + pet + "'s slot", 1, ((byte[][]) getStatic("GameCanvas", "slotFlags"))[pet][0]);
        key(FIRE);
    }

    /** At the step, actor 8 is shown with the text; the cursor takes it, its popup closed moves the story on. */
    void takeActor8sText(int step, int text) throws Exception {
        waitUntil("step " + step + " gives actor 8 text " + text, 30000,
                () -> getInt("GameCanvas", "storyStep") == step && getInt("GameCanvas", "targetTextId") == text);
        cursorOnto(this, 8);
        fireUntil(() -> (Boolean) getStatic("GameCanvas", "popupActive"));
        assertEquals("its text", text, getInt("GameCanvas", "bodyTextId"));
        key(FIRE);
        waitUntil("past step " + step, 5000, () -> getInt("GameCanvas", "storyStep") > step);
    }

    /**
     * The step's dialog saves the next step, which waits for a race won: the in-play main menu's
     * race row (region 209), the race run to a win within the step's time limit, and play option
     * 0 loaded at the saved step, where the code moves a race won on to its popup (title 109).
     */
    void raceFrom(int step, int limit) throws Exception {
        waitUntil("step " + step + "'s dialog", 30000, () -> state() == 40 && getInt("GameCanvas", "dialogStep") == 0
                && getInt("GameCanvas", "storyStep") == step);
        key(FIRE);
        waitUntil("saved at the race step", 2000, () -> state() == 39 && getInt("GameCanvas", "checkpoint") == step + 1);
        openPlayMenu();
        key(UP); // from the first row round to the race's, open from step 53
        key(FIRE);
        pastTheBar();
        waitUntil("the race (64)", 5000, () -> state() == 64);
        assertEquals("its time limit", limit, getInt("GameCanvas", "timeLimit"));
        int time = RaceTest.winTheRace(this);
        assertTrue("a run time within the limit: " + time, time > 0 && time < limit);
        key(SOFT_R);
        pastTheBar();
        assertNull("race data released", getStatic("GameCanvas", "hudTable"));
        waitUntil("the race won: the step's popup", 5000, () -> state() == 40 && (Boolean) getStatic("GameCanvas", "popupActive"));
        assertEquals("option 0", 0, getInt("GameCanvas", "gameMode"));
        assertEquals("at the step after the race's", step + 2, getInt("GameCanvas", "storyStep"));
        assertEquals("titled 109", 109, getInt("GameCanvas", "textId"));
        key(FIRE);
        waitUntil("past it, saved", 2000, () -> state() == 39 && getInt("GameCanvas", "checkpoint") == step + 3);
    }

    /** The pause menu's quit row (4) asks for confirmation in play option 1 only from step 45. */
    void quitRow(boolean open) {
        key(SOFT_R);
        waitUntil("pause menu (41)", 2000, () -> state() == 41);
        for (int i = 0; i < 3; i++) key(DOWN);
        assertEquals("quit row", 4, getInt("GameCanvas", "menuIndex"));
        key(FIRE);
        if (open) {
            waitUntil("confirmation (42)", 2000, () -> state() == 42);
            key(FIRE); // "no"
            waitUntil("declined: the list (41)", 2000, () -> state() == 41);
        } else {
            assertEquals("locked", 41, state());
        }
        for (int i = 0; i < 3; i++) key(UP);
        key(FIRE);
        waitUntil("play (39)", 2000, () -> state() == 39);
    }

    /** The cursor onto object i, FIRE: its start dialog (its start event), closed, starts the sequence. */
    void startEncounter(int i) throws Exception {
        cursorOnto(this, i);
        waitUntil("object " + i + " offered", 2000, () -> getStatic("GameCanvas", "encounterObject") == actor(i));
        fireUntil(() -> state() == 40);
        assertEquals("the sequence holds the cursor (action -1)", -1, getInt("GameCanvas", "currentAction"));
        waitUntil("box open", 2000, () -> getInt("GameCanvas", "dialogStep") == 0);
        key(FIRE);
    }

    /** Holds a key until the game has taken it, so its release comes before the sequence ends. */
    void pressUntil(int code, Cond taken) {
        keyPress(code);
        waitUntil("taken", 2000, taken);
        keyRelease(code);
    }

    /** The sequence ends; a hit's speech line is closed; the cursor is back, the story at nextStep. */
    void endEncounter(boolean hit, int nextStep) {
        waitUntil("ended (encounterStep -1)", 5000, () -> getInt("GameCanvas", "encounterStep") == -1);
        assertEquals(hit ? "a hit" : "a miss", hit ? 1 : 0, getInt("GameCanvas", "encounterResult"));
        if (hit) {
            waitUntil("the speech line (40)", 2000, () -> state() == 40 && getInt("GameCanvas", "dialogStep") == 0);
            key(FIRE);
        }
        waitUntil("the cursor again (action 0), step " + nextStep, 2000, () -> state() == 39
                && getInt("GameCanvas", "currentAction") == 0 && getInt("GameCanvas", "storyStep") == nextStep);
    }

    /** The day run's popup (step 2, FIRE closes it) and two-page dialog (step 3, FIRE per page). */
    static void closeStoryPopupAndDialog(GameTest t) {
        waitUntil("story popup (40)", 15000, () -> t.state() == 40 && (Boolean) t.getStatic("GameCanvas", "popupActive"));
        t.key(FIRE);
        waitUntil("story dialog (40)", 5000, () -> t.state() == 40 && t.getInt("GameCanvas", "dialogStep") == 0);
        t.key(FIRE);
        t.key(FIRE);
        waitUntil("play (39)", 5000, () -> t.state() == 39);
    }

    /** Right until the cursor is over region 210 (the route spot), where it offers the route. */
    static void toRouteSpot(GameTest t) throws Exception {
        waitUntil("cursor ready (state 3, or 5 offering)", 2000,
                () -> get(t.actor(5), "currentState").equals(3) || get(t.actor(5), "currentState").equals(5));
        int left = ((short[]) t.getStatic("Actor", "regions"))[(210 - 200) * 5]; // pixels
        for (int i = 0; i < 16 && ((Integer) get(t.actor(5), "posX") >> 8) + 4 < left; i++) {
            moveCursor(t, RIGHT);
        }
        waitUntil("route offered", 2000, () -> get(t.actor(5), "currentState").equals(5));
    }

    /** The cursor onto actor i, FIRE until i's menu opens. */
    static void openMenuOn(GameTest t, int i) throws Exception {
        cursorOnto(t, i);
        t.fireUntil(() -> (Boolean) t.getStatic("GameCanvas", "menuOpen"));
        assertSame("actor " + i + "'s menu", t.actor(i), t.getStatic("GameCanvas", "actingUnit"));
    }

    /**
     * Arrows move the cursor a tile a time onto actor i (within half a tile on each axis). While
     * the cursor follows a focused actor (story step 3 focuses pet 0), it offers nothing until an
     * arrow takes it back.
     */
    static void cursorOnto(GameTest t, int i) throws Exception {
        if (t.getStatic("GameCanvas", "focusActor") != null) moveCursor(t, UP);
        for (int n = 0; n < 48; n++) {
            int dx = ((Integer) get(t.actor(i), "posX") - (Integer) get(t.actor(5), "posX")) >> 8;
            int dy = ((Integer) get(t.actor(i), "posY") - (Integer) get(t.actor(5), "posY")) >> 8;
            if (Math.abs(dx) <= 8 && Math.abs(dy) <= 8) return;
            moveCursor(t, Math.abs(dx) > 8 ? (dx < 0 ? LEFT : RIGHT) : dy < 0 ? UP : DOWN);
        }
    }

    /** An arrow key, then the cursor comes to rest (a tile further). */
    static void moveCursor(GameTest t, int key) throws Exception {
        t.key(key);
        waitUntil("cursor at rest", 1000, () -> get(t.actor(5), "velX").equals(0) && get(t.actor(5), "velY").equals(0));
    }

    static int body(Object actor) throws Exception { return (Integer) get(((Object[]) get(actor, "parts"))[0], "animIndex"); }
}
