package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.lang.reflect.Array;
import java.util.Arrays;

import org.junit.Test;

/**
 * The in-game menu (left soft key on the map, scene 12) and its five tabs: attributes (16),
 * equipment (17, 18), skills (19, 23), items (21, 22) and system (31).
 */
public class MenuTest extends GamePlay {

    /** Opens the in-game menu from the map and enters tab 0..4 (属性 装备 技能 道具 系统). */
    void openTab(int tab) {
        tap(SOFT_L);
        waitScene(12);
        // Tab n is reached with n presses of D from cursor 0. The assert checks that the cursor
        // really moved there.
        for (int i = 0; i < tab; i++) {
            tap(D);
        }
        assertEquals(tab, sd("mainMenuCursor"));
        tap(FIRE);
    }

    /** Xiao Qiao (object 5) joins the party: hero 1. */
    void joinXiaoQiao() {
        go(R, 18, U);
        assertEquals(5, talk());
        back(R, 18, U);
    }

    int num(Object o, String field) { return (Integer) h.get(o, field); }

    /** Pixels of the six stat numbers of scene 16 (max HP, max MP, attack, defence, crit, dodge). */
    int[] statRows() {
        // Two frames let the page redraw before the pixels are read.
        h.waitFrames(2);
        BufferedImage s = h.screen();
        // This reads a 50 px wide strip at x 102, y 130, which is 6 rows of 19 px = 114 px tall,
        // with a scan width of 50.
        return s.getRGB(32 + 70, 56 + 74, 50, 6 * 19, null, 0, 50);
    }

    @Test
    public void attributesShowTheChosenHero() {
        newGame();
        joinXiaoQiao();
        openTab(0);
        waitScene(16);
        assertEquals(0, sd("activeHero"));
        int[] hers, his = statRows();
        h.saveScreen("menu-attributes");
        tap(R);
        assertEquals(1, sd("activeHero"));
        hers = statRows();
        // The pixels are compared rather than the hero fields, so the drawn numbers themselves
        // must change.
        assertFalse("the rows show 小乔's numbers", Arrays.equals(his, hers));
        tap(L);
        assertEquals(0, sd("activeHero"));
        assertArrayEquals(his, statRows());
        tap(R);
        tap(FIRE); // the equipment page of the chosen hero
        waitScene(17);
        assertEquals(1, sd("activeHero"));
    }

    @Test
    public void equippingTheWeaponRaisesAttackAndUnequippingReturnsIt() {
        newGame();
        h.call(sd("inventory"), "addById", 1); // granny's sword (goods 1), put in by the test
        Object hero = hero(0);
        int attack = num(hero, "attack");
        int bonus = num(Array.get(sd("items"), 1), "attack");
        openTab(1);
        waitScene(17);
        tap(FIRE); // slot 0 lists hero 0's weapons (kind 1)
        waitScene(18);
        h.saveScreen("menu-equip");
        tap(FIRE);
        waitScene(17);
        Object slots = h.get(hero, "equipment");
        assertEquals(1, num(Array.get(h.get(slots, "items"), 0), "id"));
        // The hero's attack rises by exactly the attack of goods 1.
        assertEquals(attack + bonus, num(hero, "attack"));
        // The equipped piece leaves the inventory. Taking it off puts it back, as the end of this
        // test checks.
        assertEquals(0, held(1));

        tap(FIRE);
        waitScene(18);
        tap(GameHarness.KEY_0); // 0 takes the piece off
        waitScene(17);
        // An id of -1 marks an empty slot.
        assertEquals(-1, num(Array.get(h.get(slots, "items"), 0), "id"));
        assertEquals(attack, num(hero, "attack"));
        assertEquals(1, held(1));
    }

    @Test
    public void fieldHealSkillHealsThePartyAndCostsMp() {
        newGame();
        joinXiaoQiao();
        Object yun = hero(0), qiao = hero(1);
        h.set(yun, "hp", 50); // wounds set by the test, so that the heal shows
        h.set(qiao, "hp", 30);
        int mp = num(qiao, "mp");
        Object skill = Array.get(sd("skills"), 4); // 回春术: heals every party member, usable on the map
        openTab(2);
        waitScene(19);
        tap(R); // 小乔's skills
        assertEquals(1, sd("activeHero"));
        assertEquals(4, Array.getInt(sd("usableSkillIds"), 0));
        tap(FIRE);
        waitScene(23);
        tap(FIRE);
        waitScene(19);
        int heal = num(skill, "healAmount");
        // Both heroes gain the same amount, even though only Xiao Qiao cast the skill.
        assertEquals(50 + heal, num(yun, "hp"));
        assertEquals(30 + heal, num(qiao, "hp"));
        // The MP cost is paid by the caster only.
        assertEquals(mp - num(skill, "mpCost"), num(qiao, "mp"));
    }

    @Test
    public void potionRaisesHpAndItsCountFalls() {
        newGame();
        h.call(sd("inventory"), "addById", 10); // two potions (goods 10), put in by the test
        h.call(sd("inventory"), "addById", 10);
        Object hero = hero(0);
        h.set(hero, "hp", 20); // a wound set by the test
        openTab(3);
        waitScene(21);
        h.saveScreen("menu-items");
        tap(FIRE);
        waitScene(22);
        tap(FIRE); // on hero 0
        waitScene(21);
        int restore = num(Array.get(sd("items"), 10), "hpRestore");
        // The restored HP cannot go above maxHp.
        assertEquals(Math.min(20 + restore, num(hero, "maxHp")), num(hero, "hp"));
        // Two potions were added and one was used.
        assertEquals(1, held(10));
    }

    @Test
    public void systemMenuTogglesSoundAndGoesBackToTheTitle() {
        newGame();
        boolean sound = (Boolean) sd("soundOn");
        openTab(4);
        waitScene(31);
        tap(D);
        tap(FIRE); // 声音
        assertEquals(!sound, sd("soundOn"));
        assertEquals(31, scene());
        h.saveScreen("menu-system");
        tap(D);
        tap(FIRE); // 返回主菜单
        waitScene(4);
        // Going back to the title also closes the in-game menu.
        assertEquals(false, sd("mainMenuOpen"));
    }
}
