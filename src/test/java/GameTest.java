import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** What the game tests share: the keys, the state, a seen key, the way to the main menu and to play. */
public abstract class GameTest extends EmulatorHarness {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    int state() { return getInt("GameCanvas", "gameState"); }

    /**
     * A key the game has seen held once: the press reaches keyStates on the event thread, the
     * next frame copies it into the keys the game reads, and the release is queued as soon as that
     * frame is over, so the game reads the key held on one frame (two when a frame comes first)
     * and then released, however slow the machine's frames. A tap shorter than a frame would be
     * read only as a release, and the cursor, for one, moves only on a held arrow.
     */
    void key(int code) {
        keyPress(code);
        int f = onEventThread(() -> getInt("GameCanvas", "frameCounter"));
        waitUntil("a frame with the key held", 2000, () -> isDestroyed() || onEventThread(() -> {
            if (getInt("GameCanvas", "frameCounter") <= f) return false;
            keyRelease(code);
            return true;
        }));
        frames(3);
    }

    /** Waits until the events queued so far are handled and n more frames have begun. */
    void frames(int n) {
        if (isDestroyed()) return;
        flushEvents();
        int f = getInt("GameCanvas", "frameCounter");
        waitUntil(n + " frames", 2000, () -> isDestroyed() || getInt("GameCanvas", "frameCounter") >= f + n);
    }

    /** FIRE, again if the game did not take it (play reads FIRE in the cursor's states 3 and 5 only). */
    void fireUntil(Cond taken) {
        for (int i = 0; i < 3 && !poll(0, taken); i++) {
            key(FIRE);
            poll(1000, taken);
        }
    }

    /** Start, answer the sound question (FIRE on the highlighted "off", UP first for "on"), title, main menu. */
    void toMainMenu(String midlet, boolean soundOn) {
        start(midlet);
        waitUntil("sound question (13)", 15000, () -> state() == 13);
        if (soundOn) key(UP);
        key(FIRE);
        waitUntil("title (15)", 5000, () -> state() == 15);
        key(DOWN);
        waitUntil("main menu (17)", 5000, () -> state() == 17);
    }

    /** From the main menu, cursor on item 0: loading, a key after the bar, the story dialog closed if it opens. */
    void toPlay() {
        key(FIRE);
        afterLoading();
    }

    /** The end of loading: a key after the bar, the story dialog closed if it opens, play (39). */
    void afterLoading() {
        pastTheBar();
        waitUntil("play (39) or the story dialog (40)", 5000, () -> state() == 39 || state() == 40);
        if (poll(1000, () -> state() == 40)) {
            waitUntil("box open", 2000, () -> getInt("GameCanvas", "dialogStep") == 0);
            key(FIRE);
        }
        waitUntil("play (39)", 5000, () -> state() == 39);
    }

    /** The loading bar at its end, and the key it waits for. */
    void pastTheBar() {
        waitUntil("loading (38) at its last step", 20000,
                () -> state() == 38 && getInt("GameCanvas", "cameraY") >= 16);
        key(FIRE);
    }

    Object actor(int i) { return ((Object[]) getStatic("GameCanvas", "actors"))[i]; }

    static Object get(Object o, String field) throws Exception {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Calls an instance method of a game object by name and argument count. */
    static Object call(Object o, String name, Object... args) throws Exception {
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
