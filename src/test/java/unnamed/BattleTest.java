package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.Random;

import org.junit.Test;

/**
 * The battle (scene 29, BattleScreen): commands, results, the paid offers answered unpaid by the
 * billing stand-in, defeat, and the damage, heal and level-up rules. The fixed battle is the
 * bandit chief (object 7: character 4, level 5, battle type 1); the type-2 battle is the assassin
 * (object 8).
 */
public class BattleTest extends GamePlay {

    /**
     * Stands in for the game's random source (SpriteDrawer.random, a test's own call):
     * randomInRange(0, a, b) gives a + r % (b - a) for each queued r, then for the fixed r. The
     * battle draws nothing while it waits for a command (state 0).
     */
    static final class Dice extends Random {
        final ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        volatile int fixed;

        Dice(int fixed) { this.fixed = fixed; }

        /**
         * This is synchronized because the game thread draws while the test thread fills the
         * queue, and ArrayDeque is not thread-safe.
         */
        @Override
        public synchronized int nextInt() {
            Integer r = queue.poll();
            return 2 * (r == null ? fixed : r);
        }
    }

    Object bs;

    Dice dice(int fixed) {
        Dice d = new Dice(fixed);
        // Every later draw of the game comes from this dice until it is replaced.
        setSd("random", d);
        return d;
    }

    int state() { return (Integer) h.get(bs, "state"); }
    int num(Object o, String field) { return (Integer) h.get(o, field); }
    /** Stats of the battle unit with this id: 0 the first hero, heroCount the first enemy. */
    Object unit(int id) { return h.get(h.call(bs, "getUnit", id), "stats"); }
    Object controller() { return h.get(canvas, "controller"); }

    void waitState(int s) {
        // This polls one frame at a time for at most 400 frames, after which the assert fails.
        for (int i = 0; i < 400 && state() != s; i++) {
            h.waitFrames(1);
        }
        assertEquals(s, state());
    }

    /** Walks from the hub into the bandit chief and waits for the command phase. */
    void fightChief() {
        touch(L, 30, D, 7);
        fight();
    }

    /** Enters the battle and waits for the command phase. */
    void fight() {
        enterBattle();
        bs = battle();
        waitState(0);
    }

    /**
     * Moves the command cross to entry m (0 centre 乾坤一掷, 1 技能, 2 攻击, 3 物品, 4 商城) and
     * confirms it.
     */
    void command(int m) {
        // From the centre, left reaches 1, up 2, down 3 and right 4. The way back is the opposite
        // key.
        int[] toCentre = {0, R, D, U, L};
        int[] fromCentre = {0, L, U, D, R};
        int now = num(bs, "selectedCommand");
        // A side entry is left through the centre first, so two taps reach any entry.
        if (now != m && now != 0) {
            tap(toCentre[now]);
        }
        if (now != m && m != 0) {
            tap(fromCentre[m]);
        }
        assertEquals(m, num(bs, "selectedCommand"));
        tap(FIRE);
    }

    /** After the last choice of a round: waits for the next round, the result or the revive prompt. */
    void endRound() {
        // State 0 is the next command, 8 the result and 10 the revive prompt.
        for (int i = 0; i < 600 && state() != 0 && state() != 8 && state() != 10; i++) {
            h.waitFrames(1);
        }
        assertTrue("round did not end", state() == 0 || state() == 8 || state() == 10);
    }

    void attack() {
        command(2);
        waitState(4);
        tap(FIRE);
        endRound();
    }

    @Test
    public void attackSkillItemWinAndRewardsOnce() {
        newGame();
        go(L, 18, U);
        assertEquals(2, talk()); // granny: task 0, a potion (goods 10)
        back(L, 18, U);
        go(R, 18, D);
        assertEquals(11, talk()); // chest: the jade (goods 89)
        back(R, 18, D);
        go(L, 18, U);
        assertEquals(2, talk()); // granny: task 1, beat the bandit chief
        back(L, 18, U);
        assertTrue((Boolean) h.get(task(1), "active"));
        int gold = gold();
        fightChief();
        // Every draw at 50: hits land, nothing is critical, 1..9 adds 6, 10..39 adds 30, and the
        // chief attacks plainly.
        dice(50);
        Object hero = unit(0), chief = unit(1);
        int hp = num(chief, "maxHp"), heroHp = num(hero, "hp");
        // A hero's plain attack is attack plus the fixed 6, with defence ignored.
        int hit = num(hero, "attack") + 6;
        // The chief's blow is attack less 40/200 of the hero's defence, plus 6.
        int chiefHit = num(chief, "attack") - num(hero, "defense") * 40 / 200 + 6;
        Object skill = Array.get(sd("skills"), 1); // 破军斩, the first skill of hero 0

        attack();
        assertEquals(hp -= hit, num(chief, "hp"));
        assertEquals(heroHp -= chiefHit, num(hero, "hp"));

        int mp = num(hero, "mp");
        command(1);
        waitState(6);
        tap(FIRE);
        waitState(4);
        tap(FIRE);
        endRound();
        // a hero's skill: power + 60 % of attack, + 10..39 (30)
        assertEquals(hp -= num(skill, "power") + num(hero, "attack") * 60 / 100 + 30, num(chief, "hp"));
        assertEquals(mp - num(skill, "mpCost"), num(hero, "mp"));
        // The chief struck back in this round too.
        heroHp -= chiefHit;

        command(3);
        waitState(7);
        tap(FIRE);
        waitState(5);
        tap(FIRE); // the potion, on hero 0
        // The only potion is used up as soon as it is chosen, before the round runs.
        assertEquals(0, held(10));
        endRound();
        int potion = num(Array.get(sd("items"), 10), "hpRestore");
        // The heal is capped at maxHp before the chief's blow of the same round.
        assertEquals(Math.min(heroHp + potion, num(hero, "maxHp")) - chiefHit, num(hero, "hp"));

        // This allows at most five more rounds and stops as soon as the battle leaves state 0.
        for (int i = 0; i < 5 && state() == 0; i++) {
            attack();
        }
        waitState(8);
        assertEquals(0, num(bs, "resultMode"));
        int exp = Array.getInt(h.get(bs, "expGained"), 0);
        assertEquals(2 * 1 * (5 + 10), exp); // 2 x enemies x (chief's level + 10)
        dice(0); // from here every drop roll succeeds: the chief (level 5) drops goods 9
        tap(FIRE);
        assertEquals(1, num(bs, "resultMode"));
        int money = num(bs, "moneyGained");
        // (2 x 5 + 60) / 10 = 7 gold.
        assertEquals((2 * 5 + 60) / 10, money);
        // The gold is paid on the rewards page, before the battle is left.
        assertEquals(gold + money, gold());
        assertEquals(1, held(9));
        h.saveScreen("battle-rewards");
        tap(FIRE); // nobody levelled up: leave from the drops page
        waitMap();
        // Leaving does not pay the money or the drop a second time.
        assertEquals(gold + money, gold());
        assertEquals(1, held(9));
        assertEquals(exp, num(hero(0), "exp"));
        assertEquals(1, num(task(1), "progress"));
        assertEquals(1, reg(4)); // task 1 done: granny's script can go on
    }

    @Test
    public void stunnedRoundAndEnemySkillThenPlainAttack() {
        newGame();
        fightChief();
        dice(50);
        Object hero = unit(0), chief = unit(1);
        int hp = num(chief, "maxHp"), hit = num(hero, "attack") + 6;
        int chiefHit = num(chief, "attack") - num(hero, "defense") * 40 / 200 + 6;

        // a stun for 2 rounds, set by the test while the command waits: this round's attack
        // runs; in the next round nobody can choose, and the hero does nothing
        command(2);
        waitState(4);
        // Stun is status 3, and it only acts from the next round because the attack is already
        // chosen.
        Array.setInt(h.get(hero, "status"), 3, 1);
        Array.setInt(h.get(hero, "statusTurns"), 3, 2);
        tap(FIRE);
        endRound();
        assertEquals(0, state());
        assertEquals(hp - hit, num(chief, "hp"));

        // a draw of 10 makes the chief cast its first skill; next round it attacks plainly
        h.set(hero, "hp", num(hero, "maxHp")); // set by the test so that the hero stands
        dice(10);
        attack();
        // The skill's damage is not checked, since heroHp is read after it.
        int heroHp = num(hero, "hp");
        dice(50);
        attack();
        assertEquals(heroHp - chiefHit, num(hero, "hp"));
    }

    @Test
    public void supportSkillHealsTheChosenAllyAndAnItemOnAFallenOneEndsTheTurn() {
        newGame();
        go(R, 18, U);
        assertEquals(5, talk()); // 小乔 joins: hero 1
        back(R, 18, U);
        h.call(sd("inventory"), "addById", 10); // a potion (goods 10), put in by the test
        // 回春术, 小乔's first skill, made single-target by the test: the data holds no such skill
        h.set(Array.get(sd("skills"), 4), "targetType", 0);
        fightChief();
        dice(50); // the chief attacks hero 0 plainly
        Object yun = unit(0), qiao = unit(1), chief = unit(2);
        int chiefHit = num(chief, "attack") - num(yun, "defense") * 40 / 200 + 6;
        h.set(yun, "hp", 30); // a wound set by the test

        command(2);
        waitState(4);
        tap(FIRE);
        waitState(0);
        command(1);
        waitState(6);
        tap(FIRE);
        waitState(5); // the cursor starts on 小乔
        // Up moves the cursor from 小乔 to unit 0.
        tap(U);
        tap(FIRE);
        endRound();
        assertEquals(30 + 40 + 11 - chiefHit, num(yun, "hp")); // healAmount + 11 per level

        h.set(qiao, "hp", 0); // 小乔 falls, set by the test
        command(3);
        waitState(7);
        tap(FIRE);
        waitState(5);
        // Down moves the cursor to the fallen 小乔.
        tap(D);
        tap(FIRE); // the potion, on the fallen 小乔: used up, no effect
        endRound();
        assertEquals(0, state());
        assertEquals(0, held(10));
        assertEquals(0, num(qiao, "hp"));
    }

    @Test
    public void mallAndStakeEverythingWithTooLittleGoldGrantNothing() {
        newGame();
        fightChief();
        Object hero = unit(0), chief = unit(1);
        h.set(hero, "hp", 50); // a wound set by the test, so that a granted full heal would show
        Object billing = controller();

        command(4); // 商城
        waitState(9);
        h.saveScreen("battle-mall");
        // id is set to -1 first, so the check after the tap shows the offer this tap made.
        h.set(billing, "id", -1);
        tap(FIRE); // 培元丹, 500 gold, with 0 gold
        assertEquals(3, num(billing, "id")); // offer 3, 财神送礼
        assertEquals(4, num(billing, "result"));
        assertEquals(50, num(hero, "hp"));
        assertEquals(0, gold());
        assertEquals(9, state());
        tap(SOFT_R);
        waitState(0);

        command(0); // 乾坤一掷
        waitState(11);
        assertEquals(num(chief, "maxHp"), num(bs, "totalCost"));
        h.set(billing, "id", -1);
        tap(FIRE);
        assertEquals(3, num(billing, "id"));
        assertEquals(4, num(billing, "result"));
        assertEquals(11, state());
        // Unpaid, the stake leaves the chief at full HP.
        assertEquals(num(chief, "maxHp"), num(chief, "hp"));
        assertEquals(0, gold());
        tap(SOFT_R);
        waitState(0);
    }

    @Test
    public void defeatOffersReviveUnpaidThenGameOver() {
        newGame();
        fightChief();
        dice(50); // the chief's blows land
        Object hero = unit(0);
        h.set(hero, "hp", 1); // set by the test so that the hero falls at the chief's next blow
        attack();
        assertEquals(10, state());
        h.waitFrames(2);
        h.saveScreen("battle-revive");

        Array.setInt(sd("bonusValues"), 8, 2); // the test's own call: unlimited revive owned
        tap(SOFT_L);
        // An owned revive restores full HP with no offer shown.
        assertEquals(0, state());
        assertEquals(num(hero, "maxHp"), num(hero, "hp"));
        // This is reset so that the next defeat goes to the paid offer.
        Array.setInt(sd("bonusValues"), 8, 0);

        h.set(hero, "hp", 1);
        attack();
        assertEquals(10, state());
        Object billing = controller();
        h.set(billing, "id", -1);
        tap(SOFT_L);
        assertEquals(6, num(billing, "id")); // revive offer 6, answered unpaid
        assertEquals(4, num(billing, "result"));
        assertEquals(8, state());
        assertEquals(4, num(bs, "resultMode"));
        assertEquals(0, num(hero, "hp"));
        assertEquals(0, gold());
        tap(FIRE);
        // Scene 13 is the game-over screen, and FIRE goes on to the title in scene 4.
        waitScene(13);
        h.saveScreen("battle-gameover");
        tap(FIRE);
        waitScene(4);
    }

    @Test
    public void givingUpEndsTheGameAndTypeTwoDefeatRestoresTheParty() {
        newGame();
        fightChief();
        dice(50);
        h.set(unit(0), "hp", 1); // set by the test so that the hero falls fast
        attack();
        assertEquals(10, state());
        tap(SOFT_R); // give up
        assertEquals(4, num(bs, "resultMode"));
        tap(FIRE);
        waitScene(13);
        tap(FIRE);
        waitScene(4);
        h.waitFrames(12); // the title takes keys after 11 frames

        tap(FIRE); // new game
        waitMap();
        touch(L, 18, D, 8); // the assassin: battle type 2
        fight();
        assertEquals(2, num(bs, "battleType"));
        dice(50);
        h.set(unit(0), "hp", 1);
        attack();
        assertEquals(8, state()); // no revive prompt
        assertEquals(4, num(bs, "resultMode"));
        tap(FIRE);
        waitMap();
        Object hero = hero(0);
        // A type-2 defeat returns to the map with full HP and MP.
        assertEquals(num(hero, "maxHp"), num(hero, "hp"));
        assertEquals(num(hero, "maxMp"), num(hero, "mp"));
    }

    @Test
    public void damageAndHealFormulas() {
        newGame();
        fightChief();
        Dice d = dice(50);
        Object hero = unit(0), chief = unit(1);
        int atk = num(hero, "attack"), crit = num(hero, "critRate"), evade = num(chief, "evasion");

        // hero (kind < 3): attack + 1..9, defence ignored; the evasion draw must beat evasion
        d.queue.add(4); // 1..9 -> 5
        d.queue.add(evade + 1);
        d.queue.add(crit); // not below the crit rate
        assertEquals(atk + 5, h.call(bs, "calcDamage", hero, chief, atk));
        d.queue.add(4);
        d.queue.add(evade); // not above evasion: a miss, no crit draw
        d.queue.add(77);
        assertEquals(0, h.call(bs, "calcDamage", hero, chief, atk));
        assertEquals(1, d.queue.size());
        d.queue.clear();
        d.queue.add(4);
        d.queue.add(99);
        d.queue.add(crit - 1); // a crit: x 1.5
        // With attack 20, (20 + 5) * 150 / 100 = 37.
        assertEquals((atk + 5) * 150 / 100, h.call(bs, "calcDamage", hero, chief, atk));

        // enemy (kind >= 3): attack - defence x 40 / 200 + 1..9
        int chiefAtk = num(chief, "attack");
        d.queue.add(4);
        d.queue.add(99);
        d.queue.add(99);
        assertEquals(chiefAtk - num(hero, "defense") * 40 / 200 + 5, h.call(bs, "calcDamage", chief, hero, chiefAtk));
        // a 1-power blow (the guard case) on defence 14 comes to 1 - 2 + 1 = 0: then 1..29
        assertEquals(14, num(chief, "defense"));
        d.queue.add(0); // 1..9 -> 1
        d.queue.add(6); // 1..29 -> 7
        d.queue.add(99);
        d.queue.add(99);
        // The chief is both attacker and defender here, so its own defence of 14 is used.
        assertEquals(7, h.call(bs, "calcDamage", chief, chief, 1));
        assertEquals(0, d.queue.size());

        // heal / skill amount: amount + 10..39, a crit x 1.2; -1 (support skill) passes unchanged
        d.queue.add(20); // 10..39 -> 30
        d.queue.add(crit);
        assertEquals(26 + 30, h.callStatic("unnamed.BattleScreen", "calcHealAmount", hero, 26));
        d.queue.add(20);
        d.queue.add(crit - 1);
        // 56 * 120 / 100 = 67.
        assertEquals((26 + 30) * 120 / 100, h.callStatic("unnamed.BattleScreen", "calcHealAmount", hero, 26));
        d.queue.add(5);
        assertEquals(-1, h.callStatic("unnamed.BattleScreen", "calcHealAmount", hero, -1));
        // -1 takes no draw, so the queued 5 is still there.
        assertEquals(1, d.queue.size());
    }

    @Test
    public void levelUp() {
        newGame();
        Object qiao = hero(1), ahu = hero(2); // heroes 1 and 2, not in the party yet
        // Level 1 needs 40 in total, and 39 stays below it.
        h.call(qiao, "addExp", 39);
        assertEquals(1, num(qiao, "level"));
        assertEquals(false, h.get(qiao, "leveledUp"));
        h.call(qiao, "addExp", 1); // 40 = 20 x 1 x 2
        assertEquals(2, num(qiao, "level"));
        assertEquals(20 * 2 * 3, num(qiao, "nextExp"));
        assertEquals(true, h.get(qiao, "leveledUp"));
        assertEquals(2, Array.getInt(sd("heroLevels"), 1));
        h.call(qiao, "addExp", 360); // 400: levels 3, 4 and 5 at once
        assertEquals(5, num(qiao, "level"));
        assertEquals(20 * 5 * 6, num(qiao, "nextExp"));
        assertEquals(5, Array.getInt(sd("heroLevels"), 1));
        // Far past the cap, the level stops at 50 and nextExp at 20 x 50 x 51 = 51000.
        h.call(qiao, "addExp", 10000000);
        assertEquals(50, num(qiao, "level")); // the cap
        assertEquals(20 * 50 * 51, num(qiao, "nextExp"));
        assertEquals(50, Array.getInt(sd("heroLevels"), 1));

        // in battle: 10 + the chief's 30 reaches 40, level 2; the result rebuilds and heals hero 0,
        // and hero 2 (阿虎, put in the party by the test), who stands in battle slot 1
        Object yun = hero(0);
        h.call(yun, "addExp", 10);
        h.call(ahu, "addExp", 10);
        h.set(ahu, "inParty", true);
        assertEquals(false, h.get(yun, "leveledUp"));
        fightChief();
        dice(50);
        // Heroes fill slots 0 and 1, so the chief is unit 2.
        h.set(unit(2), "hp", 1); // set by the test so that the chief falls at the first blow
        attack();
        // With two heroes, each round takes two commands.
        attack();
        waitState(8);
        tap(FIRE);
        assertEquals(1, num(bs, "resultMode"));
        tap(FIRE);
        assertEquals(2, num(bs, "resultMode")); // 等级提升
        h.saveScreen("battle-levelup");
        tap(FIRE); // no skill is learnt at level 2: back to the map
        waitMap();
        assertEquals(2, num(yun, "level"));
        assertEquals(40, num(yun, "exp"));
        assertEquals(120, num(yun, "nextExp"));
        assertEquals(2, Array.getInt(sd("heroLevels"), 0));
        assertEquals(100 + 20 * 2, num(yun, "maxHp")); // Stats.GROWTH row 0 at level 2
        assertEquals(num(yun, "maxHp"), num(yun, "hp"));
        assertEquals(false, h.get(yun, "leveledUp"));
        assertEquals(2, num(ahu, "kind"));
        assertEquals(2, num(ahu, "level"));
        assertEquals(80 + 14 * 2, num(ahu, "maxHp")); // Stats.GROWTH row 2 at level 2
        // The gold of a new game is only this battle's money.
        assertEquals(num(bs, "moneyGained"), gold());
    }
}
