package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;

import org.junit.After;

/**
 * Base of the play tests: starts the game in MicroEmulator (GameHarness) and reads its state by
 * name through the MIDlet's class loader. Map positions and object numbers are those of
 * /c.bin (map slot 0: the player starts at the hub (160, 208); objects stand in two rows at
 * y 64 and 352, columns x 40, 88, 136, 184, 232, 280).
 */
public abstract class GamePlay {
    static final int L = GameHarness.LEFT, R = GameHarness.RIGHT, U = GameHarness.UP, D = GameHarness.DOWN,
            FIRE = GameHarness.FIRE, SOFT_L = GameHarness.SOFT_LEFT, SOFT_R = GameHarness.SOFT_RIGHT;
    GameHarness h;
    Object canvas;

    /**
     * Runs after failed assertions too; MicroEmulator keeps state in statics, so a game left
     * running would spoil the next test.
     */
    @After
    public void stopGame() {
        if (h != null) {
            h.stop();
        }
    }

    int scene() { return (Integer) h.get(canvas, "currentScene"); }
    Object sd(String field) { return h.getStatic("unnamed.SpriteDrawer", field); }
    void setSd(String field, Object value) { h.setStatic("unnamed.SpriteDrawer", field, value); }
    Object player() { return h.getStatic("unnamed.Actor", "player"); }
    int px() { return (Integer) h.get(player(), "x"); }
    int py() { return (Integer) h.get(player(), "y"); }
    int gold() { return (Integer) sd("gold"); }
    /**
     * Elements are read through java.lang.reflect.Array because the array types belong to the
     * MIDlet class loader.
     */
    Object hero(int i) { return Array.get(sd("heroes"), i); }
    /** The running script's slot, or -1. */
    int script() { return (Boolean) sd("scriptRunning") ? (Integer) sd("runningScript") : -1; }
    /**
     * scriptRegisters is read as a short array; the value is widened to int.
     */
    int reg(int i) { return Array.getShort(sd("scriptRegisters"), i); }
    int smsFlag(int i) { return Array.getInt(sd("bonusValues"), i); }
    Object task(int i) { return Array.get(sd("tasks"), i); }
    /** How many of goods id the inventory holds. */
    int held(int id) {
        // The id goes boxed as an Integer, which fits an int parameter of find.
        Object item = h.call(sd("inventory"), "find", id);
        return item == null ? 0 : (Integer) h.get(item, "count");
    }

    void hold(int key, int frames) { h.press(key); h.waitFrames(frames); h.release(key); h.waitFrames(2); }
    /**
     * Two frames more than GameHarness.tap, six in all.
     */
    void tap(int key) { h.tap(key); h.waitFrames(2); }

    /** Waits until the scene is the given one and no transition runs. */
    void waitScene(int id) {
        // At most 300 checks 50 ms apart, 15 s; the assertion below then reports the scene it got
        // stuck in.
        for (int i = 0; i < 300 && (scene() != id || (Boolean) h.get(canvas, "fadingIn")); i++) {
            h.waitMillis(50);
        }
        assertEquals(id, scene());
        h.waitFrames(2);
    }

    /** Starts the game and answers the sound prompt with no sound (right soft key): the title menu. */
    void title() {
        h = GameHarness.start();
        h.waitFrames(2);
        canvas = h.current();
        // Scene 2 is the sound prompt and scene 4 the title menu.
        waitScene(2);
        tap(SOFT_R);
        waitScene(4);
        h.waitFrames(12);
    }

    /** Title, then the first entry (new game): on the map once its opening script has ended. */
    void newGame() {
        title();
        tap(FIRE);
        waitMap();
    }

    /** Waits for the map scene and presses 5 until no script runs. */
    void waitMap() {
        waitScene(10);
        // player stays null until the map has loaded; up to 100 frames.
        for (int i = 0; i < 100 && player() == null; i++) {
            h.waitFrames(1);
        }
        // Up to 100 presses while the opening script runs.
        for (int i = 0; i < 100 && script() != -1; i++) {
            tap(FIRE);
        }
    }

    /** Presses 5 facing an object, then until its script has ended; returns the script that ran. */
    int talk() {
        tap(FIRE);
        int s = script();
        // Stops early when the scene leaves the map, e.g. when the script opens a battle.
        for (int i = 0; i < 100 && script() != -1 && scene() == 10; i++) {
            h.tap(FIRE);
            h.waitFrames(4);
        }
        return s;
    }

    /** From the hub, walks sideways for the given frames, then up or down to the object row. */
    void go(int side, int frames, int vertical) {
        if (frames > 0) {
            hold(side, frames);
        }
        hold(vertical, 40);
    }

    /** Back to the hub from an object reached by go(side, frames, vertical). */
    void back(int side, int frames, int vertical) {
        // Walks the opposite way to undo go; the assertions check the hub was reached.
        hold(vertical == U ? D : U, 34);
        if (frames > 0) {
            hold(side == L ? R : L, frames);
        }
        assertEquals(160, px());
        assertEquals(208, py());
    }

    /** Walks into a touch object (a battle) until its script runs, then presses 5 until the battle. */
    void touch(int side, int frames, int vertical, int object) {
        if (frames > 0) {
            hold(side, frames);
        }
        h.press(vertical);
        // The key is held for up to 60 frames until the object's script starts.
        for (int i = 0; i < 60 && script() != object; i++) {
            h.waitFrames(1);
        }
        h.release(vertical);
        assertEquals(object, script());
    }

    /** Presses 5 through the panel before a battle and waits for the battle scene. */
    void enterBattle() {
        // Stops once the scene changes or a fade-in starts.
        for (int i = 0; i < 100 && scene() == 10 && !(Boolean) h.get(canvas, "fadingIn"); i++) {
            // 5 only while the panel waits: a press that lands as the battle opens picks a command
            if ((Boolean) sd("panelVisible")) {
                h.tap(FIRE);
            }
            h.waitFrames(1);
        }
        // Scene 29 is the battle.
        waitScene(29);
        h.waitFrames(10);
    }

    /** The battle screen (SpriteDrawer.stage). */
    Object battle() { return sd("stage"); }
}
