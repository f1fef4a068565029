/*
 * Starts the midlet through GameHarness and checks the title flow: splash, sound prompt and title,
 * then the title's sound, help, about and exit entries, continuing from a save or from an empty
 * store, and pausing. toTitle re-reads the canvas after a start or restart and answers the sound
 * prompt. Other tests begin from a running game or from the title.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The title jobs: start, sound, help and about, exit, continue, pause. */
public class TitleTest extends GamePlay {

    /** After a start or restart: the sound prompt answered with the given soft key, then the title. */
    void toTitle(int soundKey) {
        // Re-read after each start or restart, because every later field lookup goes through
        // canvas.
        canvas = h.current();
        waitScene(2);
        tap(soundKey);
        waitScene(4);
        // The same 12-frame settle that the splash test waits before it reads the title cursor.
        h.waitFrames(12);
    }

    boolean sound() { return (Boolean) sd("soundOn"); }

    @Test
    public void startShowsSplashThenSoundPromptThenTitle() {
        // Started directly instead of through the title helper, so the splash scene (1) can be
        // observed.
        h = GameHarness.start();
        h.waitFrames(2);
        canvas = h.current();
        waitScene(1);
        h.saveScreen("splash");
        waitScene(2); // no key: the splash ends by itself
        h.saveScreen("sound-prompt");
        tap(SOFT_R);
        waitScene(4);
        h.waitFrames(12);
        // The title cursor starts on entry 0.
        assertEquals(0, h.get(canvas, "titleCursor"));
        h.saveScreen("title");
    }

    @Test
    public void soundPromptAndTitleEntryToggleSound() {
        h = GameHarness.start();
        // The left soft key on the prompt turns sound on. Title entry 2 flips it on each fire
        // press, and the title stays on scene 4.
        toTitle(SOFT_L);
        assertTrue(sound());
        tap(D);
        tap(D);
        assertEquals(2, h.get(canvas, "titleCursor"));
        tap(FIRE);
        assertFalse(sound());
        tap(FIRE);
        assertTrue(sound());
        assertEquals(4, scene());
    }

    @Test
    public void helpAndAboutShowHelpTxtAndBackReturnsToTitle() throws Exception {
        String[] lines = helpTxt();
        title();
        tap(D);
        tap(D);
        tap(D);
        tap(FIRE);
        waitScene(6);
        // The shown lines joined together must equal the file line with every '^' removed.
        assertEquals(lines[0].replace("^", ""), String.join("", (String[]) sd("helpLines")));
        h.waitFrames(20);
        h.saveScreen("help");
        tap(SOFT_R);
        waitScene(4);
        // The help lines are cleared on returning to the title.
        assertNull(sd("helpLines"));
        tap(D);
        tap(FIRE);
        waitScene(5);
        assertEquals(lines[1].replace("^", ""), String.join("", (String[]) sd("helpLines")));
        tap(SOFT_R);
        waitScene(4);
    }

    /** help.txt as the game reads it: a 2-byte mark, then UTF-16BE lines ending in CR LF. */
    static String[] helpTxt() throws Exception {
        try (DataInputStream in = new DataInputStream(TitleTest.class.getResourceAsStream("/help.txt"))) {
            // Skips the 2-byte mark. available() sizes the buffer for the rest of the resource.
            in.skipBytes(2);
            byte[] rest = new byte[in.available()];
            in.readFully(rest);
            // Splitting on CR LF makes element 0 the help text and element 1 the about text.
            return new String(rest, StandardCharsets.UTF_16BE).split("\r\n");
        }
    }

    @Test
    public void exitEndsTheMidlet() {
        title();
        for (int i = 0; i < 5; i++) {
            tap(D);
        }
        assertEquals(5, h.get(canvas, "titleCursor"));
        // Pressed and held on entry 5; the loop polls for up to 100 * 50 ms = 5 seconds for the
        // midlet to end.
        h.press(FIRE);
        for (int i = 0; i < 100 && !h.destroyed(); i++) {
            h.waitMillis(50);
        }
        assertTrue(h.destroyed());
    }

    /** Continue after a save at the save point: map, position and every kind of saved state come back. */
    @Test
    public void continueLoadsTheSaveAtTheSavePoint() {
        newGame();
        go(L, 18, U);
        assertEquals(2, talk()); // granny: task 0, item 10, register 100 = 1
        back(L, 18, U);
        // Each kind of state is given a value that differs from a new game's, so the save must
        // carry it. The register is negative to check that the sign survives.
        setSd("gold", 4321);
        Object hero = hero(0);
        h.call(hero, "addExp", 50); // level 2
        h.set(hero, "hp", 7);
        h.call(h.get(hero, "equipment"), "equip", Array.get(sd("items"), 1), 0);
        h.call(sd("inventory"), "addById", 11);
        h.call(sd("inventory"), "addById", 11);
        Array.setShort(sd("scriptRegisters"), 200, (short) -1234);
        h.call(Array.get(sd("actors"), 11), "setFlag", 16, true); // the chest (object type 17) taken
        go(R, 6, U);
        tap(FIRE);
        assertEquals(4, script());
        assertTrue((Boolean) sd("saveConfirmOpen"));
        h.saveScreen("save-prompt");
        tap(FIRE);
        assertFalse((Boolean) sd("saveConfirmOpen"));
        int x = px(), y = py();
        // From the start x of 160, 6 frames right at 4 px each gives 184.
        assertEquals(184, x);

        h = h.restart();
        // After the restart, the title's second entry (one down press) is continue.
        toTitle(SOFT_R);
        tap(D);
        tap(FIRE);
        waitMap();
        assertEquals(0, sd("currentMap"));
        assertEquals(x, px());
        assertEquals(y, py());
        assertEquals(4321, gold());
        hero = hero(0);
        assertEquals(2, h.get(hero, "level"));
        assertEquals(2, Array.getInt(sd("heroLevels"), 0));
        assertEquals(50, h.get(hero, "exp"));
        assertEquals(7, h.get(hero, "hp"));
        assertTrue((Boolean) h.get(hero, "inParty"));
        // Hero 1 never joined, so it must stay out of the party after loading.
        assertFalse((Boolean) h.get(hero(1), "inParty"));
        assertEquals(1, h.get(Array.get(h.get(h.get(hero, "equipment"), "items"), 0), "id"));
        assertEquals(1, held(10));
        assertEquals(2, held(11));
        assertTrue((Boolean) h.get(task(0), "active"));
        assertFalse((Boolean) h.get(task(0), "finished"));
        assertEquals(0, sd("activeTask"));
        assertTrue((Boolean) sd("taskActive"));
        assertEquals(1, reg(100));
        assertEquals(-1234, reg(200));
        assertTrue((Boolean) h.call(Array.get(sd("actors"), 11), "hasFlag", 16));
        h.saveScreen("continued");
    }

    /**
     * Continue without a save (here an empty "SG" store) starts a new game.
     */
    @Test
    public void continueWithoutSaveStartsAFreshGame() throws Exception {
        h = GameHarness.start();
        // The store exists but holds no record, so continue must start fresh: start position 160,
        // 208, register 100 at 0, levels 1, 1, 1, and task 0 inactive.
        h.recordStores().openRecordStore("SG", true).closeRecordStore(); // exists, no record
        toTitle(SOFT_R);
        tap(D);
        tap(FIRE);
        waitMap();
        assertEquals(0, sd("currentMap"));
        assertEquals(160, px());
        assertEquals(208, py());
        assertEquals(0, reg(100));
        assertArrayEquals(new int[] {1, 1, 1}, (int[]) sd("heroLevels"));
        assertFalse((Boolean) h.get(task(0), "active"));
    }

    @Test
    public void pauseStopsTheGameUntilTheRightSoftKey() {
        newGame();
        h.pause();
        h.waitFrames(2);
        assertTrue((Boolean) h.get(canvas, "paused"));
        h.saveScreen("paused");
        hold(R, 10);
        // Holding right for 10 frames moves nothing while paused.
        assertEquals(160, px()); // the map is not updated while paused
        assertEquals(-1, script());
        h.resume(); // the host's startApp: still paused
        h.waitFrames(2);
        assertTrue((Boolean) h.get(canvas, "paused"));
        // Only the right soft key unpauses. Afterwards, 6 frames right move the player 24 px, from
        // 160 to 184.
        tap(SOFT_R);
        assertFalse((Boolean) h.get(canvas, "paused"));
        assertEquals(10, scene()); // the same key did not also open the mall
        hold(R, 6);
        assertEquals(184, px());
    }
}
