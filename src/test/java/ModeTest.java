import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The play option switch: the route dialog in play (option 0) loads option 1 (state 36). */
public class ModeTest extends GameTest {

    @Test
    public void routeDialogSwitchesPlayToOptionOne() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setErr(new PrintStream(seen, true) {
            @Override public void write(byte[] b, int off, int len) { super.write(b, off, len); err.write(b, off, len); }
        });
        try {
            toMainMenu("GloftDGZ2", true);
            toPlay();
            // The route opens from story step 32; the placeholder story only reaches step 1.
            onEventThread(() -> { setStatic("GameCanvas", "dayCount", 32); return null; });
            waitUntil("cursor ready (state 3)", 2000, () -> get(actor(5), "animState").equals(3));
            // Region 210 (the level's route spot, a strip from x 140 to 176) offers action 7.
            for (int i = 0; i < 12 && !(Boolean) callStatic("GameCanvas", "isInRegion", 210); i++) {
                key(RIGHT);
                waitUntil("cursor at rest", 1000, () -> !(Boolean) call(actor(5), "isMoving"));
            }
            // Something to do under the cursor: it shows the offer (its state 5).
            waitUntil("route offered", 2000, () -> get(actor(5), "animState").equals(5));
            key(FIRE);
            waitUntil("route dialog (40)", 2000, () -> state() == 40);
            assertEquals("a choice", 1, getInt("GameCanvas", "dialogType"));
            waitUntil("box open", 2000, () -> getInt("GameCanvas", "dialogStep") == 0);
            key(UP); // from option 1 (stay) to option 0 (go)
            key(FIRE);
            waitUntil("state 36 or its loading (38)", 2000, () -> state() == 36 || state() == 38);
            assertEquals("option 1", 1, getInt("GameCanvas", "gameMode"));
            assertEquals("coming from option 0", 0, getInt("GameCanvas", "lastOption"));
            afterLoading();
            assertFalse("the request is cleared by the load", (Boolean) getStatic("GameCanvas", "modeSwitchRequested"));
            for (int i : new int[] {10, 11, 12}) {
                assertNotNull("actor " + i, actor(i));
                assertNotNull("actor " + i + " has its look", ((Object[]) get(actor(i), "parts"))[0]);
            }
            key(LEFT);
            key(LEFT);
            assertEquals("still playing option 1", 39, state());
            assertEquals(1, getInt("GameCanvas", "gameMode"));
            assertFalse("no exception: " + seen, seen.toString().contains("Exception"));
        } finally {
            System.setErr(err);
        }
    }
}
