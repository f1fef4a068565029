/*
 * Drives a new game on map slot 0 with key taps and frame waits, then checks the game's named
 * state fields, registers and scenes after each step. Every test begins with a new game, either
 * directly or through openShop. The helpers wrap recurring waits. fireUntil and frameUntil poll a
 * condition for a bounded number of presses or frames and then assert it. waitSlot waits for a
 * door to switch maps. openShop, openDialog and pickRow must run in that order, since each expects
 * the scene the previous one left: 28, then 32, then 33.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The map jobs of map slot 0: walking, talking and the script overlays, the door, quests and the
 * quest log, the shop, the save point, random encounters, the ending, and the paid extras answered
 * unpaid by the billing stand-in.
 */
public class MapTest extends GamePlay {
    /**
     * Key codes from GameHarness for the 0 and pound keys, used by the wind-walk and quest-log
     * tests.
     */
    static final int KEY_0 = GameHarness.KEY_0, KEY_POUND = GameHarness.KEY_POUND;
    /**
     * Potion goods id and buy price. The shop tests derive gold from these: buying two costs 2 *
     * 10 = 20, and selling one returns 10 * 10 / 100 = 1.
     */
    static final int POTION = 10, POTION_PRICE = 10;

    /**
     * Fails the test with an exception if the named field is not a Boolean.
     */
    boolean flag(String field) { return (Boolean) sd(field); }
    /**
     * The game's own string i, so the panel title and toast text can be checked against the game's
     * table instead of fixed text.
     */
    String readString(int i) { return (String) h.callStatic("unnamed.SpriteDrawer", "readString", i); }
    boolean hasSaveData() { return (Boolean) h.callStatic("unnamed.SpriteDrawer", "hasSaveData"); }
    /**
     * The inventory entry for goods id; tests set its count directly to reach the quantity limits.
     */
    Object item(int id) { return h.call(sd("inventory"), "find", id); }

    /** Presses 5 until the condition holds (checked before each press). */
    void fireUntil(BooleanSupplier done) {
        // At most 40 presses. The check runs before each press, so nothing is pressed if the
        // condition already holds, and the assert fails if 40 presses were not enough.
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            h.tap(FIRE);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits frame by frame, without keys, until the condition holds. */
    void frameUntil(BooleanSupplier done, int frames) {
        // Bounded by the caller's frame count (80, 20 and 30 in the elder test); the final assert
        // fails if the condition never held.
        for (int i = 0; i < frames && !done.getAsBoolean(); i++) {
            h.waitFrames(1);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Walks the open row (LEFT 30, RIGHT 30, ...) until the scene changes or n moves are done. */
    void walkRow(int n) {
        // Stops early once the scene leaves the map (10) or a fade-in starts, so a battle
        // transition ends the walk. Alternating left and right keeps the player on the same
        // stretch; walkRow(4) holds keys for 4 * 30 = 120 frames.
        for (int k = 0; k < n && scene() == 10 && !(Boolean) h.get(canvas, "fadingIn"); k++) {
            hold(k % 2 == 0 ? L : R, 30);
        }
    }

    /** New game, to the shopkeeper, and through his panel to the shop's buy/sell choice (scene 28). */
    void openShop() {
        newGame();
        go(L, 6, U);
        tap(FIRE);
        // Script 3 is the one the shopkeeper starts.
        assertEquals(3, script());
        // Up to 20 presses through the panel text; waitScene then asserts that the shop choice
        // appeared.
        for (int i = 0; i < 20 && scene() != 28; i++) {
            h.tap(FIRE);
        }
        waitScene(28);
    }

    /** From scene 28: the tab (0 buy, 1 sell), the list (32), the row of goods id, its dialog (33). */
    void openDialog(int tab, int id) {
        // With only tabs 0 and 1, a single down press switches to the other tab.
        if ((Byte) h.get(canvas, "shopTab") != tab) {
            tap(D);
        }
        tap(FIRE);
        waitScene(32);
        pickRow(id);
    }

    /** In scene 32: moves the cursor to goods id and confirms (scene 33). */
    void pickRow(int id) {
        Object list = sd("shownGoods");
        int row = -1;
        // Scans every shown row; if an id repeats, the last match wins, and -1 remains when the
        // goods are not listed.
        for (int i = 0; i < (Integer) h.get(list, "size"); i++) {
            if ((Integer) h.get(Array.get(h.get(list, "items"), i), "id") == id) {
                row = i;
            }
        }
        assertTrue("goods " + id + " listed", row >= 0);
        // Unbounded loop: it relies on down presses reaching the target row.
        while ((Integer) h.get(list, "selectedIndex") != row) {
            tap(D);
        }
        tap(FIRE);
        waitScene(33);
    }

    int quantity() { return (Integer) sd("buyCount"); }

    /** Closes the toast with 5 if it still shows (it closes by itself after 32 frames). */
    void closeToast() {
        // Presses only while the toast still shows, so a toast that closed by itself does not cost
        // a stray key press.
        if (flag("toastVisible")) {
            tap(FIRE);
        }
        assertFalse(flag("toastVisible"));
    }

    /** Waits until a door script has switched to map slot n and its loading has begun. */
    void waitSlot(int n) {
        // Up to 100 frames for the map switch. The two extra frames after the assert give the
        // loading time to begin before the caller waits on the map.
        for (int i = 0; i < 100 && (Integer) sd("currentMap") != n; i++) {
            h.waitFrames(1);
        }
        assertEquals(n, sd("currentMap"));
        h.waitFrames(2);
    }

    @Test
    public void walkingStopsAtObjectsAndMapEdge() {
        newGame();
        // From the start x of 160, 6 frames at 4 px each gives 160 - 24 = 136.
        hold(L, 6);
        assertEquals("4 px a frame while held", 136, px());
        h.waitFrames(5);
        assertEquals("stands still once released", 136, px());
        hold(U, 40);
        assertEquals("the shopkeeper's box at y 64 stops the player", 72, py());
        // Bumping into the box starts no script.
        assertEquals(-1, script());
        hold(D, 34);
        hold(R, 6);
        hold(U, 50);
        assertEquals("the top wall (16 px border, box top -8)", 24, py());
        hold(L, 40);
        assertEquals("the left wall (box left -6)", 22, px());
        // Still on the map scene after all the walking.
        assertEquals(10, scene());
    }

    @Test
    public void elderScriptRunsEveryOverlay() {
        // The elder's script opens each overlay in turn: panel, toast, scroll, hint, wipe and
        // shake, then the panel again. Each step checks that the previous overlay has closed.
        newGame();
        // Sound 0 before the script, so the later switch to 1 can only come from the script.
        assertEquals(0, sd("currentSound"));
        go(L, 30, U);
        tap(FIRE);
        assertEquals(1, script());
        assertTrue("NPC panel", flag("panelVisible"));
        assertEquals(readString(0), sd("panelTitle"));
        h.saveScreen("elder-panel");
        fireUntil(() -> flag("toastVisible"));
        assertEquals(readString(2), sd("toastText"));
        fireUntil(() -> flag("scrollVisible"));
        assertFalse("the toast closed", flag("toastVisible"));
        fireUntil(() -> flag("hintVisible"));
        assertFalse("the scroll closed", flag("scrollVisible"));
        assertTrue("hint0.png with text", sd("hintImage") != null && flag("hintHasText"));
        frameUntil(() -> flag("wipeActive"), 80);
        assertFalse("the hint closed by itself", flag("hintVisible"));
        assertFalse("flash running", flag("wipeDone"));
        frameUntil(() -> flag("shakeActive"), 20);
        assertFalse("the flash ended", flag("wipeActive"));
        assertFalse("shake running", flag("shakeDone"));
        frameUntil(() -> flag("panelVisible"), 30);
        assertFalse("the shake ended", flag("shakeActive"));
        assertEquals("op 21 chose music 1", 1, sd("currentSound"));
        assertEquals(-1, sd("currentLoops"));
        fireUntil(() -> script() == -1);
        assertFalse(flag("panelVisible") || flag("toastVisible") || flag("hintVisible") || flag("wipeActive"));
        // Talking again reruns script 1. This time the hint does not close by itself within 25
        // frames, unlike the first hint, which closed within 80 frames.
        tap(FIRE);
        assertEquals("talked again", 1, script());
        fireUntil(() -> flag("hintVisible"));
        h.waitFrames(25);
        assertTrue("the second hint stays past 20 frames", flag("hintVisible"));
        tap(FIRE);
        assertFalse("5 closes the second hint", flag("hintVisible"));
    }

    @Test
    public void doorLeadsToSlotOneAndBack() {
        newGame();
        // Without this, the door shows the story-gate offer instead, as
        // unpaidStoryGateReturnsToTitle checks.
        Array.setInt(sd("bonusValues"), 9, 1); // the slot-1 story gate paid (the test's own call)
        touch(R, 30, U, 6);
        waitSlot(1);
        waitMap();
        assertEquals(1, sd("currentMap"));
        assertEquals(128, px());
        assertEquals(288, py());
        // Register 163 is set to 1 by the time slot 1 has loaded.
        assertEquals(1, reg(163));
        h.saveScreen("map-slot1");
        // Holding up until script 1 starts walks into slot 1's door. The key is released only
        // afterwards, so the return trip is not cut short.
        h.press(U);
        for (int i = 0; i < 100 && script() != 1; i++) {
            h.waitFrames(1);
        }
        h.release(U);
        waitSlot(0);
        waitMap();
        assertEquals(0, sd("currentMap"));
        // Slot 0's door puts the player back at 280, 112, not at the new-game start.
        assertEquals(280, px());
        assertEquals(112, py());
    }

    @Test
    public void questsAndQuestLog() {
        newGame();
        go(L, 18, U);
        // Object 2 hands out collect task 0 with item 10 and sets register 100 to 1.
        assertEquals(2, talk());
        assertTrue((Boolean) h.get(task(0), "active"));
        assertEquals(ScriptSlot.KIND_COLLECT, h.get(task(0), "kind"));
        assertEquals(1, held(10));
        assertEquals(1, reg(100));
        back(L, 18, U);
        go(R, 18, D);
        // Object 11 gives item 89; two frames later register 3 records that task 0 reached its
        // target.
        assertEquals(11, talk());
        assertEquals(1, held(89));
        h.waitFrames(2);
        assertEquals("task 0 reached its target", 1, reg(3));
        back(R, 18, D);
        go(L, 18, U);
        // Back at object 2, task 0 finishes: item 89 is taken, goods 1 is given, and kill task 1
        // for character 4 begins.
        assertEquals(2, talk());
        assertTrue((Boolean) h.get(task(0), "finished"));
        assertEquals(0, held(89));
        assertEquals(1, held(1));
        assertTrue((Boolean) h.get(task(1), "active"));
        assertEquals(ScriptSlot.KIND_KILL, h.get(task(1), "kind"));
        assertEquals(4, h.get(task(1), "refId"));
        // Pound opens the quest log (scene 25), which shows task 1 as active.
        tap(KEY_POUND);
        waitScene(25);
        assertEquals(1, sd("activeTask"));
        // The log's lines must equal the task description wrapped at width 146 with the menu font
        // and the '^' marker.
        assertArrayEquals((String[]) h.callStatic("unnamed.SpriteDrawer", "wrapText", h.get(task(1), "description"),
                sd("menuFont"), 146, '^'), (String[]) sd("taskLines"));
        h.saveScreen("quest-log");
        tap(SOFT_R);
        waitScene(10);
        h.callStatic("unnamed.SpriteDrawer", "onEnemyDefeated", 4); // what a won battle against character 4 calls
        h.waitFrames(2);
        // One defeat of character 4 makes register 4 equal 1, meeting the kill task.
        assertEquals(1, reg(4));
        assertEquals(2, talk());
        assertTrue((Boolean) h.get(task(1), "finished"));
        assertEquals(1, held(11));
        // Finishing both tasks leaves register 100 at 3.
        assertEquals(3, reg(100));
    }

    @Test
    public void shopBuysAndSells() {
        openShop();
        h.saveScreen("shop");
        // Gold is set to 1000 so the price arithmetic below starts from a known value.
        setSd("gold", 1000);
        openDialog(0, POTION);
        // The buy dialog starts at quantity 1; one up press makes 2.
        assertEquals(1, quantity());
        tap(U);
        assertEquals(2, quantity());
        tap(FIRE);
        waitScene(32);
        assertEquals(2, held(POTION));
        assertEquals(1000 - 2 * POTION_PRICE, gold());
        closeToast();
        tap(SOFT_R);
        waitScene(28);
        openDialog(1, POTION);
        tap(FIRE);
        waitScene(32);
        assertEquals(1, held(POTION));
        // Selling one potion returns 10% of its price: 980 + 10 * 10 / 100 = 981.
        assertEquals(1000 - 2 * POTION_PRICE + POTION_PRICE * 10 / 100, gold());
        tap(SOFT_R);
        waitScene(28);
        tap(SOFT_R);
        waitScene(10);
        h.waitFrames(2);
        // Leaving the shop back to the map ends script 3 within two frames.
        assertEquals("the shop op ended", -1, script());
    }

    @Test
    public void buyDialogLimits() {
        openShop();
        // The herb comes before the potions in the list, so the potions become the last row.
        h.call(sd("inventory"), "addById", 9); // a herb held before the potions: they become the last row
        setSd("gold", 15);
        openDialog(0, POTION);
        // Down at quantity 1 stays at 1.
        tap(D);
        assertEquals("at least 1", 1, quantity());
        tap(U);
        tap(FIRE);
        // Two potions cost 20, more than the 15 gold held, so the buy is refused with a toast. The
        // dialog stays open (scene 33) and nothing changes.
        assertEquals("2 x 10 > 15 gold", "\u91d1\u94b1\u4e0d\u8db3", sd("toastText"));
        assertEquals(0, held(POTION));
        assertEquals(15, gold());
        assertEquals(33, scene());
        closeToast();
        tap(SOFT_R);
        waitScene(32);
        h.call(sd("inventory"), "addById", POTION);
        // With 97 held and a cap of 99, three up presses from 1 stop at 2.
        h.set(item(POTION), "count", 97);
        setSd("gold", 1000);
        pickRow(POTION);
        for (int i = 0; i < 3; i++) {
            tap(U);
        }
        assertEquals("97 held: at most 2 more", 2, quantity());
        tap(FIRE);
        waitScene(32);
        assertEquals(99, held(POTION));
        // 1000 - 2 * 10 = 980.
        assertEquals(980, gold());
        closeToast();
        pickRow(POTION);
        // At 99 held, a further buy is refused and gold stays 980.
        tap(FIRE);
        assertEquals("99 held", "\u5df2\u7ecf\u6301\u6709\u6700\u5927\u6570\u91cf", sd("toastText"));
        assertEquals(99, held(POTION));
        assertEquals(980, gold());
        closeToast();
        tap(SOFT_R);
        waitScene(32);
        tap(SOFT_R);
        waitScene(28);
        // Count set to 2, so the sell quantity caps at the 2 held.
        h.set(item(POTION), "count", 2);
        openDialog(1, POTION);
        for (int i = 0; i < 3; i++) {
            tap(U);
        }
        assertEquals("sells at most the 2 held", 2, quantity());
        tap(FIRE);
        waitScene(32);
        assertEquals(0, held(POTION));
        // 980 + 2 * 1 = 982.
        assertEquals(982, gold());
        Object list = sd("shownGoods");
        // Once the potion row is gone, the cursor moves to row 0, and confirming opens the herb
        // (goods 9).
        assertEquals("the cursor stays on a row after the last row is sold", 0, h.get(list, "selectedIndex"));
        tap(FIRE);
        waitScene(33);
        assertEquals(9, h.get(h.get(canvas, "buyItem"), "id"));
    }

    @Test
    public void savePointSavesOnlyOnYes() {
        newGame();
        // Object 4's script is the save point; the right soft key declines and the fire key
        // accepts.
        go(R, 6, U);
        tap(FIRE);
        assertEquals(4, script());
        assertTrue("save prompt", flag("saveConfirmOpen"));
        h.saveScreen("save-prompt");
        tap(SOFT_R);
        assertFalse(flag("saveConfirmOpen"));
        h.waitFrames(2);
        assertEquals(-1, script());
        // Declining ends the script within two frames and writes nothing.
        assertFalse("no: nothing saved", hasSaveData());
        // Standing at the same spot, the first press restarts script 4 and the second accepts the
        // prompt.
        tap(FIRE);
        assertTrue(flag("saveConfirmOpen"));
        tap(FIRE);
        assertFalse(flag("saveConfirmOpen"));
        assertTrue("yes: record store SG", hasSaveData());
        assertEquals("\u4fdd\u5b58\u6210\u529f", sd("toastText"));
    }

    @Test
    public void randomEncounterOnlyWithLevelRange() {
        newGame();
        // Without a level range, 120 frames of walking bring no battle.
        walkRow(4);
        assertEquals("240 steps without a range", 10, scene());
        assertNull(sd("levelRange"));
        go(L, 6, D);
        // Object 9 sets the level range to 1..3, after which walking leads to scene 29 with battle
        // mode 0.
        assertEquals(9, talk());
        assertArrayEquals(new int[] {1, 3}, (int[]) sd("levelRange"));
        back(L, 6, D);
        walkRow(6);
        waitScene(29);
        assertEquals("random battle", 0, sd("battleMode"));
        h.saveScreen("random-battle");
    }

    @Test
    public void sageEndsTheGame() {
        newGame();
        // Script 10 leads through its panel to the ending (scene 14); the fire key there returns
        // to the title (scene 4).
        go(R, 6, D);
        tap(FIRE);
        assertEquals(10, script());
        // Stops pressing once the scene changes or a fade-in starts, so no press reaches the
        // ending screen early.
        for (int i = 0; i < 20 && scene() == 10 && !(Boolean) h.get(canvas, "fadingIn"); i++) {
            h.tap(FIRE);
        }
        waitScene(14);
        h.saveScreen("ending");
        tap(FIRE);
        waitScene(4);
    }

    @Test
    public void unpaidStoryGateReturnsToTitle() {
        // Bonus 9 is not set here, so slot 1's gate shows offer 11. The unpaid answer then resets
        // the game to the title, with no player and no script.
        newGame();
        touch(R, 30, U, 6);
        waitSlot(1);
        waitScene(10);
        for (int i = 0; i < 40 && scene() == 10 && !(Boolean) h.get(canvas, "fadingIn"); i++) {
            h.tap(FIRE);
        }
        assertEquals("the offer was story gate 11", 11, h.get(h.get(canvas, "controller"), "id"));
        waitScene(4);
        assertEquals(0, smsFlag(9));
        assertNull("game reset: no player", player());
        assertEquals(-1, script());
    }

    @Test
    public void windWalkKeyNeedsSmsFlag4() {
        newGame();
        // Speed 2 by default. The 0 key switches between 10 and 2 only while bonus value 4 is 1.
        assertEquals(2, h.call(player(), "getSpeed"));
        tap(KEY_0);
        assertEquals("unpaid: 0 ignored", 2, h.call(player(), "getSpeed"));
        Array.setInt(sd("bonusValues"), 4, 1); // wind walk owned (the test's own call)
        tap(KEY_0);
        assertEquals(10, h.call(player(), "getSpeed"));
        tap(KEY_0);
        assertEquals(2, h.call(player(), "getSpeed"));
    }

    @Test
    public void smsMallGrantsNothingUnpaid() {
        newGame();
        // The hero levels are cloned so that each mall row can be checked against the levels
        // before it.
        int[] levels = ((int[]) sd("heroLevels")).clone();
        tap(SOFT_R);
        waitScene(30);
        h.saveScreen("sms-mall");
        Object controller = h.get(canvas, "controller");
        int[] offers = {1, 2, 3, 4, 10};
        for (int row = 0; row < offers.length; row++) {
            // minuteCount equals the row index before each press, and each down press moves to the
            // next offer.
            assertEquals(row, sd("minuteCount"));
            tap(FIRE);
            assertEquals(offers[row], h.get(controller, "id"));
            // Every offer ends with result 4 and the mall still open. No gold, levels or bonus
            // values are granted; the bonus array stays all zeros (11 entries).
            assertEquals(4, h.get(controller, "result"));
            assertEquals(30, scene());
            assertEquals(0, gold());
            assertArrayEquals(levels, (int[]) sd("heroLevels"));
            assertArrayEquals(new int[11], (int[]) sd("bonusValues"));
            tap(D);
        }
        tap(SOFT_R);
        waitScene(10);
    }
}
