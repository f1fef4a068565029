package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// This file holds one part of the SpriteDrawer class. It covers the skill, item and
// status menus, the save and info screens, and the dispatch of script commands.
// Many of the members it uses are declared in the other parts.
public final class SpriteDrawer extends Canvas implements Runnable {

    public Main midlet;

    public boolean paused2;

    public boolean active;

    public boolean dirty;

    public boolean loaded;

    public static int currentSlot;

    public static int currentScreen;

    public static BattleScreen battleView;

    public static int[] levelRange;

    public static int pendingUnit;

    public static int hoverIndex2;

    public static int[] flagTable3;

    public static int[] savedMp;

    /**
     * Face system, style plain, size small in MIDP Font constants.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);

    public static Font font;

    public static final int charWidth;

    public static final int fontHeight;

    public static int elapsedFrames;

    public static int levelMode;

    public static int levelId;

    public static int[] extraArgs;

    public static boolean confirmSave;

    public static int listIndex;

    public int itemCount = ((SpriteDrawer) null).itemTable.length;

    public static int listRows;

    public static int panelX;

    public static int panelY;

    public static int scrollOffset;

    public static boolean confirmPending;

    public static String[] menuItems;

    public static int[] portraitIds;

    public static Hero[] heroes;

    public static int[] heroLevels;

    public static int activeHero;

    public static final int[][] styleTable;

    public static int selectedSlot;

    public static int cursorColumn;

    public static int cursorRow;

    public static int menuPage;

    public static int[] equipIndexes;

    public Frame cursorSprite;

    public static int frameCounter;

    public boolean skillUsed = false;

    public static String itemDescription;

    public static int selectedMenu;

    public static int[][] goodsCategories;

    public static int questState;

    public Item heldItem;

    public boolean confirmShown = false;

    public static String[] mapNames;

    public static int frameDelay;

    public static boolean dialogOpen;

    public static int pendingAction;

    public static int commandIndex;

    /**
     * While true, a command that starts an effect starts it and clears this flag. Later calls only
     * poll a done flag before advancing, so the effect is started once.
     */
    public static boolean animating;

    public static int actionCursor;

    public boolean inShop;

    public boolean fadingIn;

    public int fadeStep = 1;

    public static boolean animationsLoaded;

    public static char[][] charTable;

    public static int menuX;

    public static boolean dialogOpen3;

    public static boolean toastClosing;

    public static boolean scrollClosing;

    public static boolean hintClosing;

    public static boolean fadeTransitionDone;

    public static boolean wipeDone;

    public static boolean shakeDone;

    public static int busyIndex;

    public static boolean inventoryDirty;

    /**
     * Current x of the scrolling description text. It is reset to scrollStartX.
     */
    public static int lastAction;

    public static int scrollStartX;

    public static GoodsList inventory;

    public static GoodsList shownGoods;

    public static ScriptSlot[] enemies;

    public static Frame[] bullets;

    public static NpcSkillInfo[] items;

    public static boolean centered;

    public static int objectCount;

    public static Actor[] actors;

    public static int currentSound;

    private void handleBagInput() {
        if(isPressed(64)) {
            leaveBagScreen();
            endFrame();
        } else if(isPressed(0x10000)) {
            Item item;
            // a removed piece goes back into the inventory
            if((item = heroes[activeHero].bag.slots[selectedSlot]).id != -1) {
                inventory.use(item);
            }
            heroes[activeHero].bag.slots[selectedSlot] = null;
            leaveBagScreen();
            endFrame();
        } else if(!shownGoods.isEmpty()) {
            if(shownGoods.isConfirmed()) {
                refreshSelectedName();
            } else if(isPressed(176)) {
                // After a successful use, applyPair is run again with the hero's own id and level.
                if(useItem(shownGoods.selectedItem(), activeHero)) {
                    heroes[activeHero].applyPair(heroes[activeHero].id, heroes[activeHero].level);
                    leaveBagScreen();
                    endFrame();
                }
            }
        }
    }

    private void showSkillList() {
        startScene(0x13, 4, null);
    }

    private void leaveSkillList() {
        startScene(0xc, 4, null);
    }

    private void drawStatusPanel(Graphics graphics) {
        drawBackground(graphics);
        int i = panelX;
        int j = panelY;

        graphics.drawImage(getImage(0), i, j, Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(getImage(9), i + 4, j + 13, Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(getImage(portraitIds[activeHero]), i + 30, j + 16, Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(getImage(36), i + 4, j + 70, Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(getImage(16), i + 6, j + 162, Graphics.TOP|Graphics.LEFT);
        for(int k = 0; k < 2; k++) {
            drawTile(graphics, k, getImage(10), i + 7 + k * 0x97, j + 16, 0, 0x14, 11, 12);
        }

        drawTile(graphics, 0, getImage(6), i + 0x5f, j + 23, 0, 0x14, 50, 9);
        drawTile(graphics, activeHero, getImage(7), i + 0x53, j + 17, 0, 0x14, 27, 15);
        drawDigitsRightAligned(graphics, getImage(26), (new StringBuffer()).append(heroes[activeHero].hp).append("/").append(heroes[activeHero].maxHp).toString(), i + 0x9e, j + 0x20, 7, 0);
        drawTile(graphics, 0, getImage(19), i + 0x6b, j + 0x29, 0, 0x14, 51, 6);
        graphics.setColor(0x390c00);
        // The dark strip covers the missing share of the 51-pixel bar from its right end. With
        // maxHp 100 and hp 60, 51 * 40 / 100 = 20, so it starts at i + 139 and is 18 wide. At full
        // hp the width is -2 and nothing is drawn. maxHp must not be zero.
        graphics.fillRect((i + 0x6c + 0x33) - (0x33 * (heroes[activeHero].maxHp - heroes[activeHero].hp)) / heroes[activeHero].maxHp, j + 0x2a, ((0x33 * (heroes[activeHero].maxHp - heroes[activeHero].hp)) / heroes[activeHero].maxHp) - 2, 4);
        drawDigitsRightAligned(graphics, getImage(26), (new StringBuffer()).append(heroes[activeHero].mp).append("/").append(heroes[activeHero].maxMp).toString(), i + 0x9e, j + 0x31, 7, 0);
        drawTile(graphics, 1, getImage(19), i + 0x6b, j + 0x3a, 0, 0x14, 51, 6);
        graphics.setColor(0x390c00);
        // Same bar rule for MP. maxMp must not be zero.
        graphics.fillRect((i + 0x6c + 0x33) - (0x33 * (heroes[activeHero].maxMp - heroes[activeHero].mp)) / heroes[activeHero].maxMp, j + 0x3b, ((0x33 * (heroes[activeHero].maxMp - heroes[activeHero].mp)) / heroes[activeHero].maxMp) - 2, 4);
        graphics.setColor(0x333333);
        // Draws at most cursorRow rows starting at menuPage. cursorColumn is the selected index
        // into equipIndexes, not a screen row.
        for(int l = menuPage; l < menuPage + cursorRow; l++) {
            if(l >= equipIndexes.length)
                break;
            Frame frame = bullets[equipIndexes[l]];
            graphics.drawImage(getImage(11), i + 0x16, j + 0x4a + (l - menuPage) * 0x16, Graphics.TOP|Graphics.LEFT);
            graphics.drawImage(getImage(35), i + 0x2c, j + 0x4a + (l - menuPage) * 0x16, Graphics.TOP|Graphics.LEFT);
            graphics.drawImage(getImage(15), i + 0x7b, j + 0x4a + (l - menuPage) * 0x16, Graphics.TOP|Graphics.LEFT);

            drawTile(graphics, frame.iconFrame, getImage(12), i + 0x19, j + 0x4c + (l - menuPage) * 0x16, 0, 0x14, 16, 16);
            graphics.drawString(frame.name, i + 0x2f, j + 0x4c + (l - menuPage) * 0x16, Graphics.TOP|Graphics.LEFT);
            drawDigitsRightAligned(graphics, getImage(23), (new StringBuffer()).append("").append(frame.mpCost).toString(), i + 0x9b, j + 79 + (l - menuPage) * 0x16, 7, 0);
            if(l == cursorColumn) {
                drawTile(graphics, 0, getImage(75), i + 5, j + 0x4b + (l - menuPage) * 0x16, 0, 0x14, 18, 18);
            }
        }

        Frame frame;
        if ((frame = bullets[equipIndexes[cursorColumn]]) != null) {
            if(frame.count > 0) {
                // scroll the description text to the left
                lastAction -= 3;
                graphics.setClip(i + 6, 0, 0xa4, 320);
                graphics.drawString(frame.description, lastAction, j + 0xa3, Graphics.TOP|Graphics.LEFT);
                // Restores the full 240 x 320 screen clip for later drawing.
                graphics.setClip(0, 0, 240, 320);
                if(lastAction + font.stringWidth(frame.description) < i + 6) {
                    lastAction = scrollStartX;
                }
            }
        }

        // The up arrow shows when rows are hidden above. The down arrow shows when rows are hidden
        // below.
        if(menuPage > 0) {
            drawTile(graphics, 0, getImage(18), i + 0xa2, j + 74, 0, 20, 7, 6);
        }
        if(menuPage + cursorRow < equipIndexes.length) {
            drawTile(graphics, 1, getImage(18), i + 0xa2, j + 0x9a, 0, 20, 7, 6);
        }
        drawDigits(graphics, getImage(23), zeroPadNumber(elapsedFrames), i + 65, j + 192, 7, 1);

        drawSoftKeyCenter(graphics, i + 2, j + 208 - 2);
        drawSoftKeyRight(graphics, i + 176 - 2,  j + 208 - 2);
    }

    private void handleListInput() {
        if (isPressed(64)) {
            leaveSkillList();
            endFrame();
        } else {
            Frame frame;
            if (isPressed(260)) {
                if (cursorColumn > 0) {
                    cursorColumn--;
                    if (cursorColumn < menuPage) {
                        menuPage--;
                    }
                } else {
                    // Moving up from the first entry wraps to the last and scrolls so the last
                    // page is full. The page is clamped at 0 when the list is shorter than
                    // cursorRow.
                    cursorColumn = equipIndexes.length - 1;
                    menuPage = equipIndexes.length - cursorRow;
                    if (menuPage < 0) {
                        menuPage = 0;
                    }
                }
                // Each cursor move restarts the description scroll.
                lastAction = scrollStartX;
            } else if (isPressed(2056)) {
                if (cursorColumn < equipIndexes.length - 1) {
                    cursorColumn++;
                    if (cursorColumn > ((menuPage + cursorRow) - 1)) {
                        menuPage++;
                    }
                } else {
                    // Moving down from the last entry wraps to the top.
                    menuPage = cursorColumn = 0;
                }
                lastAction = scrollStartX;
            } else {
                if (isPressed(513)) {
                    activeHero = nextSelectableHero(1, activeHero);
                    // Switching hero rebuilds the skill list and resets both the cursor and the
                    // page.
                    equipIndexes = getUsableSkillIds(heroes[activeHero], activeHero);
                    menuPage = cursorColumn = 0;
                    lastAction = scrollStartX;
                } else if (isPressed(1026)) {
                    activeHero = nextSelectableHero(0, activeHero);
                    equipIndexes = getUsableSkillIds(heroes[activeHero], activeHero);
                    menuPage = cursorColumn = 0;
                    lastAction = scrollStartX;
                } else if (isPressed(176)) {
                    // getSkillAt uses the same filter and order as getUsableSkillIds, so
                    // cursorColumn picks the same skill shown in the list. Field use needs
                    // fieldUse == 1 and a living hero.
                    if ((frame = getSkillAt(activeHero, cursorColumn)).fieldUse == 1 && heroes[activeHero].hp > 0) {
                        beginSkill(frame);
                    } else {
                        showToast("无法使用");
                    }
                }
            }
        }
    }

    /**
     * Counts with the same filter as getUsableSkillIds, but reads the level of heroes[i].
     */
    public static int countUsableSkills(int i) {
        int j = 0;
        NpcSkillInfo npcskillinfo = items[i];
        for (int i1 = 0; i1 < npcskillinfo.skillIds.length; i1++) {
            if (npcskillinfo.skillIds[i1] <= 0 || heroes[i].level < bullets[npcskillinfo.skillIds[i1]].requiredLevel) {
                continue;
            }
            j++;
        }

        return j;
    }

    /**
     * Two passes over the same filter: the first sizes the array exactly, the second fills it in
     * skillIds order. Ids of 0 or less and skills above the hero's level are left out.
     */
    public static int[] getUsableSkillIds(Hero hero, int i) {
        int j = 0;
        NpcSkillInfo npcskillinfo = items[i];
        for (int k = 0; k < npcskillinfo.skillIds.length; k++) {
            if (npcskillinfo.skillIds[k] <= 0 || hero.level < bullets[npcskillinfo.skillIds[k]].requiredLevel) {
                continue;
            }
            j++;
        }

        int[] ai = new int[j];
        j = 0;
        for (int l = 0; l < npcskillinfo.skillIds.length; l++) {
            if (npcskillinfo.skillIds[l] <= 0 || hero.level < bullets[npcskillinfo.skillIds[l]].requiredLevel) {
                continue;
            }
            ai[j] = npcskillinfo.skillIds[l];
            j++;
        }

        return ai;
    }

    /**
     * j counts only usable skills. If fewer than j + 1 are usable, l stays 0 and the entry at
     * skillIds[0] is returned.
     */
    public static Frame getSkillAt(int i, int j) {
        NpcSkillInfo npcskillinfo = items[i];
        int k = 0;
        int l = 0;
        for (int i1 = 0; i1 < npcskillinfo.skillIds.length; i1++) {
            if (npcskillinfo.skillIds[i1] > 0 && heroes[i].level >= bullets[npcskillinfo.skillIds[i1]].requiredLevel) {
                if (k == j) {
                    l = i1;
                    break;
                }
                k++;
            }
        }

        return bullets[npcskillinfo.skillIds[l]];
    }

    private void beginSkill(Frame frame) {
        cursorSprite = frame;
        frameCounter = 0;
        skillUsed = false;
        startScene(23, 4, null);
    }

    private void showSkillMenu() {
        startScene(19, 4, null);
    }

    private void drawSkillMenu(Graphics graphics) {
        drawStatusPanel(graphics);
        graphics.drawImage(getImage(29), 47, 124, Graphics.TOP|Graphics.LEFT);
        drawTile(graphics, 3, getImage(30), 47 + 0x30, 134, 0, 0x14, 49, 13);
        graphics.drawImage(getImage(14), 31 + 0x30, 152, Graphics.TOP|Graphics.LEFT);
        drawTile(graphics, frameCounter, getImage(7), 47 + 0x3b, 154, 0, 0x14, 27, 15);
        for (int i = 0; i < 2; i++) {
            drawTile(graphics, i, getImage(10), 17 + 47 + i * 0x64, 156, 0, 0x14, 11, 12);
        }

        drawSoftKeyCenter(graphics, 49, 194);
        drawSoftKeyRight(graphics, 191, 194);
    }

    private void handleSkillInput2() {
        // skillUsed is set on the tick the skill succeeds, so the next tick returns to the skill
        // menu after the toast is shown.
        if (skillUsed) {
            showSkillMenu();
            return;
        }

        boolean flag = false;
        if (isPressed(513)) {
            // Steps frameCounter to the previous party member, wrapping at 0. At least one hero
            // must be inParty, or the loop never ends.
            do {
                if (flag) {
                    break;
                }
                if (--frameCounter < 0) {
                    frameCounter = heroes.length - 1;
                }
                if (heroes[frameCounter].inParty) {
                    flag = true;
                }
            } while (true);
        } else if (isPressed(1026)) {
            // Steps to the next party member, wrapping past the last hero. This needs the same
            // inParty rule.
            do {
                if (flag) {
                    break;
                }
                if (++frameCounter > heroes.length - 1) {
                    frameCounter = 0;
                }
                if (heroes[frameCounter].inParty) {
                    flag = true;
                }
            } while (true);
        } else if (isPressed(176)) {
            if (canUseSkill(cursorSprite, frameCounter)) {
                // MP is deducted only after canUseSkill succeeds, because the heal has already
                // been applied by then.
                heroes[activeHero].adjustMp(-cursorSprite.mpCost);
                skillUsed = true;
                showToast((new StringBuffer()).append("使用技能").append(cursorSprite.name).toString());
            } else {
                showToast("无法使用");
            }
        } else if (isPressed(64)) {
            showSkillMenu();
            endFrame();
        }
    }

    /**
     * Despite its name this applies the skill as well as testing it: on true the heal has already
     * been applied, and the caller then deducts the MP cost. The MP check reads the active hero
     * (the caster), while i is only the target.
     */
    private static boolean canUseSkill(Frame frame, int i) {
        if (heroes[activeHero].mp < frame.mpCost) {
            return false;
        }
        // A skill with non-zero targetAll heals every hero in the party by its plain power, with
        // no level bonus, and always succeeds once the MP check passes.
        if (frame.targetAll != 0) {
            for (int j = 0; j < heroes.length; j++) {
                if (heroes[j].inParty) {
                    heroes[j].applyHeal(frame.power);
                }
            }

            return true;
        }

        // Kind 1 also heals a target at zero hp. Any other kind only works on a living target.
        // Heal is power + level * 11, e.g. power 30 on a level-5 target gives 85.
        if (frame.kind == 1) {
            heroes[i].applyHeal(frame.power + heroes[i].level * 11);
            return true;
        }

        if (heroes[i].hp > 0) {
            heroes[i].applyHeal(frame.power + heroes[i].level * 11);
            return true;
        }
        return false;
    }

    private void showTitle() {
        startScene(21, 4, null);
    }

    private void backToItemMenu() {
        startScene(12, 4, null);
    }

    private void drawItemMenu(Graphics graphics) {
        drawBackground(graphics);
        int i = panelX;
        int j = panelY;

        graphics.drawImage(getImage(0), i, j, Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(getImage(36), i + 4, j + 70, Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(getImage(16), i + 6, j + 162, Graphics.TOP|Graphics.LEFT);
        drawTile(graphics, 0, getImage(10), i + 3, j + 16, 0, 20, 11, 12);
        drawTile(graphics, 1, getImage(10), i + 0xa2, j + 16, 0, 20, 11, 12);
        for (int k = 0; k < 3; k++) {
            if (k == selectedMenu) {
                drawTile(graphics, 0, getImage(20), i + 17 + k * 50, j + 22, 0, 20, 43, 37);
                drawTile(graphics, k, getImage(21), i + 22 + k * 50, j + 24, 0, 20, 33, 33);
            } else {
                drawTile(graphics, 1, getImage(20), i + 17 + k * 50, j + 22, 0, 20, 43, 37);
                drawTile(graphics, k, getImage(22), i + 22 + k * 50, j + 24, 0, 20, 33, 33);
            }
        }

        // Row y steps by 22 from 75. Text is lowered by ((22 - fontHeight) + 3) / 4, e.g. a
        // fontHeight of 14 gives 2.
        Item[] aitem = shownGoods.items;
        int k = shownGoods.firstRow;
        int l = shownGoods.itemCount;
        int i1 = shownGoods.rowCount;
        int j1 = shownGoods.cursor;
        graphics.setColor(0x333333);
        if (i1 > 0) {
            for (int k1 = 0; k1 < i1; k1++) {
                if (k + k1 >= l) {
                    break;
                }
                int l1 = 75 + k1 * 22;
                int i2 = l1 + ((22 - fontHeight) + 3) / 4;
                graphics.drawImage(getImage(11), i + 22, j + l1, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(getImage(35), i + 44, j + l1, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(getImage(15), i + 123, j + l1, Graphics.TOP|Graphics.LEFT);
                aitem[k + k1].drawIcon(graphics, i + 24, j + l1);
                graphics.drawString(aitem[k + k1].name, i + 46, j + i2, Graphics.TOP|Graphics.LEFT);
                drawDigitsRightAligned(graphics, getImage(23), (new StringBuffer()).append("").append(aitem[k + k1].price).toString(), i + 159, j + 5 + l1, 7, 0);
                if (j1 == k + k1) {
                    drawTile(graphics, 0, getImage(75), i + 5, j + l1, 0, 20, 18, 18);
                    graphics.setClip(i + 6, 0, 0xa4, 320);
                    graphics.drawString(itemDescription, lastAction, j + 0xa3, Graphics.TOP|Graphics.LEFT);
                    graphics.setClip(0, 0, 240, 320);
                    // Here the scroll step comes after drawing, and only for the row under the
                    // cursor.
                    lastAction -= 3;
                    if (lastAction + font.stringWidth(itemDescription) < i + 6) {
                        lastAction = scrollStartX;
                    }
                }
            }

            // Scroll arrows appear only when there are more goods than visible rows.
            if (l > i1) {
                if (shownGoods.firstRow > 0) {
                    drawTile(graphics, 0, getImage(18), i + 0xa2, j + 74, 0, 20, 7, 6);
                }
                if (shownGoods.firstRow + shownGoods.rowCount < shownGoods.itemCount) {
                    drawTile(graphics, 1, getImage(18), i + 0xa2, j + 0x9a, 0, 20, 7, 6);
                }
            }
        }
        drawDigits(graphics, getImage(23), zeroPadNumber(elapsedFrames), i + 65, j + 192, 7, 1);

        drawSoftKeyCenter(graphics, i + 2, j + 208 - 2);
        drawSoftKeyRight(graphics, i + 176 - 2,  j + 208 - 2);
    }

    private void handleItemMenuInput() {
        if (isPressed(64)) {
            backToItemMenu();
            endFrame();
        } else if (isPressed(1026)) {
            // Category changes stop at either end without wrapping. Each change refilters the
            // inventory into the shown list.
            if (selectedMenu < goodsCategories.length - 1) {
                setShopList(inventory.filter(goodsCategories[++selectedMenu]), 4, 25);
            }
        } else if (isPressed(513)) {
            if (selectedMenu > 0) {
                setShopList(inventory.filter(goodsCategories[--selectedMenu]), 4, 25);
            }
        } else if (!shownGoods.isEmpty()) {
            if (shownGoods.isConfirmed()) {
                refreshSelectedName();
            } else if (isPressed(176)) {
                // Only kinds 10 and 11 can be used from this menu.
                if (shownGoods.selectedItem().kind == 10 || shownGoods.selectedItem().kind == 11) {
                    beginItemUse(shownGoods.selectedItem());
                } else {
                    showToast("无法使用");
                }
            }
        }
    }

    private void beginItemUse(Item item) {
        heldItem = item;
        questState = 0;
        confirmShown = false;
        startScene(22, 4, null);
    }

    private void showItemMenu() {
        startScene(21, 4, null);
    }

    private void drawItemUse(Graphics graphics) {
        drawItemMenu(graphics);
        graphics.drawImage(getImage(29), 47, 124, Graphics.TOP|Graphics.LEFT);
        drawTile(graphics, 3, getImage(30), 47 + 0x30, 134, 0, 0x14, 49, 13);
        graphics.drawImage(getImage(14), 31 + 0x30, 152, Graphics.TOP|Graphics.LEFT);
        drawTile(graphics, questState, getImage(7), 47 + 0x3b, 154, 0, 0x14, 27, 15);
        for (int i = 0; i < 2; i++) {
            drawTile(graphics, i, getImage(10), 17 + 47 + i * 0x64, 156, 0, 0x14, 11, 12);
        }

        drawSoftKeyCenter(graphics, 49, 194);
        drawSoftKeyRight(graphics, 191, 194);
    }

    private void handleItemUseInput() {
        // confirmShown is set on a successful use, so the next tick leaves for the item menu after
        // the toast.
        if (confirmShown) {
            showItemMenu();
            return;
        }

        boolean flag = false;
        if (isPressed(513)) {
            // Cycles questState, used here as the target hero index, through party members. At
            // least one hero must be inParty for the loop to end.
            do {
                if (flag) {
                    break;
                }
                if (--questState < 0) {
                    questState = heroes.length - 1;
                }
                if (heroes[questState].inParty) {
                    flag = true;
                }
            } while (true);
        } else if (isPressed(1026)) {
            do {
                if (flag) {
                    break;
                }
                if (++questState > heroes.length - 1) {
                    questState = 0;
                }
                if (heroes[questState].inParty) {
                    flag = true;
                }
            } while (true);
        } else if (isPressed(176)) {
            // A failed use shows no toast and stays on this screen.
            if (useItem(heldItem, questState)) {
                confirmShown = true;
                showToast((new StringBuffer()).append("使用").append(heldItem.name).toString());
            }
        } else if (isPressed(64)) {
            showItemMenu();
            endFrame();
        }
    }

    private void enterSave() {
        dialogOpen = true;
        startScene(25, 4, null);
    }

    private void exitSave() {
        dialogOpen = false;
        startScene(10, 2, null);
    }

    private void drawInfo(Graphics graphics) {
        drawBackground(graphics);
        graphics.drawImage(getImage(54), 32, 56, Graphics.TOP|Graphics.LEFT);
        graphics.setColor(0x333333);
        for (int i = 0; i < mapNames.length; i++) {
            graphics.drawString(mapNames[i], 47, 86 + i * frameDelay, Graphics.TOP|Graphics.LEFT);
        }

        ScriptSlot scriptslot;
        // The progress line is drawn only for a slot that is not in its idle state, as
        // current/max.
        if ((scriptslot = enemies[busyIndex]).state != ScriptSlot.idleState) {
            graphics.drawString(scriptslot.label, 52, 214, Graphics.TOP|Graphics.LEFT);
            graphics.drawString((new StringBuffer()).append(scriptslot.current).append("/").append(scriptslot.max).toString(), 0x91, 214, Graphics.TOP|Graphics.LEFT);
        }
        drawSoftKeyBack(graphics, 206, 262);
    }

    private void handleInfoInput() {
        if (isPressed(64)) {
            exitSave();
            endFrame();
        }
    }

    private void drawIntro(Graphics graphics) {
        // Counts frames. After 60 frames, about 3 seconds at the 50 ms frame sleep, the intro
        // hands over to scene 2.
        actionCursor++;
        if (actionCursor > 60) {
            startScene(2, 6, null);
            return;
        }

        fillScreen(graphics, 0xffffff);
        if (actionCursor < 45) {
            graphics.drawImage(getImage(76), 120, 160, Graphics.VCENTER|Graphics.HCENTER);
        } else {
            fillScreen(graphics, 0xffffff);
            graphics.drawImage(getImage(76), 120, 160, Graphics.VCENTER|Graphics.HCENTER);
        }
    }

    /**
     * Runs until paused2 is set. An exception in one frame is printed and the loop carries on. On
     * exit the current sound is stopped before the midlet shuts down.
     */
    public final void run() {
        while (!paused2) {
            try {
                updateKeys();
                System.currentTimeMillis();
                // During a transition updateTransition takes the place of the normal paint and
                // sleep.
                if (fadingIn) {
                    updateTransition();
                } else {
                    repaint();
                    serviceRepaints();
                    // A fixed 50 ms wait after each paint, whatever the frame took, caps the loop
                    // near 20 frames per second.
                    sleepMillis(50);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        stopSound(currentSound, true);
        midlet.shutdown();
    }

    /**
     * Busy-waits with yield instead of sleeping. A value of 0 or less returns after one yield.
     */
    private static void sleepMillis(int ms) {
        long start = System.currentTimeMillis();
        do {
            Thread.yield();
        } while (System.currentTimeMillis() - start < ms);
    }

    /**
     * Called repeatedly with the same command until advanceCommand moves the script on. A command
     * that never advances keeps the script on it. Nothing runs while dialogOpen3 is set.
     */
    private static void handleCommand(short[] cmd) {
        if (dialogOpen3) {
            return;
        }

        switch (cmd[0]) {
            case 9:
                // The first tick starts the action picked by cmd[4]. Later ticks wait on that
                // mode's done flag and close its panel before advancing.
                short mode = cmd[4];
                if (animating) {
                    switch (mode) {
                        case 0:
                            randomInRange(toIndex(cmd[1]), toIndex(cmd[2]), cmd[3]);
                            break;

                        case 1:
                            addGold(toIndex(cmd[2]));
                            break;

                        case 2:
                            startScript(toIndex(cmd[2]));
                            break;
                    }

                    animating = false;
                    break;
                }

                switch (mode) {
                    case 0:
                        if (animationsLoaded) {
                            hidePanel();
                            advanceCommand();
                            break;
                        }
                        break;

                    case 1:
                        if (toastClosing) {
                            advanceCommand();
                        }
                        break;

                    case 2:
                        if (scrollClosing) {
                            hideScroll();
                            advanceCommand();
                        }
                        break;
                }
                break;

            case 10:
                // Waits until the key whose bit is cmd[1] is pressed.
                if (isPressed(1 << cmd[1])) {
                    advanceCommand();
                }
                break;

            case 11:
                if (animating) {
                    startFade(cmd[1]);
                    animating = false;
                } else if (fadeTransitionDone) {
                    advanceCommand();
                }
                break;

            case 12:
                if (animating) {
                    setMap(getSprite(cmd[1]), cmd[2] == 1);
                    animating = false;
                } else if (centered) {
                    advanceCommand();
                }
                break;

            case 13:
                // Mode 0 is a wipe and mode 1 a shake. Each is stopped before the script advances.
                short mode1 = cmd[1];
                if (animating) {
                    switch (mode1) {
                        case 0:
                            startWipe(cmd[2]);
                            break;
                        case 1:
                            startShake(cmd[2]);
                            break;
                    }
                    animating = false;
                    break;
                }

                switch (mode1) {
                    case 0:
                        if (wipeDone) {
                            stopWipe();
                            advanceCommand();
                        }
                        break;

                    case 1:
                        if (shakeDone) {
                            stopShake();
                            advanceCommand();
                        }
                        break;
                }
                break;

            case 14:
                if (activateSlot(cmd[1], cmd[2], cmd[3])) {
                    advanceCommand();
                }
                break;

            case 15:
                if (deactivateSlot(cmd[1])) {
                    advanceCommand();
                }
                break;

            case 16:
                if (obtainItem(cmd[1], true)) {
                    onGoodsCollected();
                    advanceCommand();
                }
                break;

            case 17:
                if (hasItem(cmd[1])) {
                    advanceCommand();
                }
                break;

            case 18:
                if (animating) {
                    enterMap(cmd[1], cmd[2], cmd[3]);
                    animating = false;
                } else if (inventoryDirty) {
                    advanceCommand();
                }
                break;

            case 19:
                break;

            case 20:
                // Advancing comes first so the script position already points past this command
                // when the new scene takes over.
                advanceCommand();
                enterScene(cmd[1], cmd[2], cmd[3]);
                break;

            case 21:
                short arg = cmd[1];
                if (cmd[2] == 0) {
                    stopCurrentSound();
                    playSound(arg, -1);
                } else {
                    stopCurrentSound();
                }
                advanceCommand();
                break;

            case 22:
                // The current x and y of every actor are kept in flagTable3 and savedMp, index for
                // index, before the scene switch to 29.
                advanceCommand();
                pendingUnit = -1;
                hoverIndex2 = -1;
                flagTable3 = new int[objectCount];
                savedMp = new int[objectCount];
                for (int i = 0; i < objectCount; i++) {
                    flagTable3[i] = actors[i].x;
                    savedMp[i] = actors[i].y;
                }

                levelId = cmd[1];
                levelMode = cmd[2];

                // A non-zero levelMode reads cmd[3] further values starting at cmd[4], so cmd must
                // hold at least 4 + cmd[3] entries.
                if (levelMode != 0) {
                    extraArgs = new int[cmd[3]];
                    for (int i = 0; i < extraArgs.length; i++) {
                        extraArgs[i] = cmd[4 + i];
                    }
                } else {
                    Actor.current.flags.setFlag(16, true);
                }
                Main.host.startScene(29, 7, null);
                break;

            case 23:
                levelRange = new int[2];
                levelRange[0] = cmd[1];
                levelRange[1] = cmd[2];
                advanceCommand();
                break;

            case 24:
                Actor actor = getSprite(cmd[1]);
                // Flags 8 and 128 both follow cmd[2]. Flag 16 is inverted: it is set only when
                // cmd[3] is zero.
                actor.setFlag(8, cmd[2] != 0);
                actor.setFlag(128, cmd[2] != 0);
                actor.setFlag(16, cmd[3] != 0 ? false : true);
                advanceCommand();
                break;

            case 25:
                // The current actor is moved only when pendingUnit and hoverIndex2 are both -1.
                // The command advances either way. baseY is kept equal to the new y.
                if (Actor.current != null && pendingUnit == -1 && hoverIndex2 == -1) {
                    Actor.current.x = cmd[1];
                    Actor.current.y = cmd[2];
                    Actor.current.baseY = Actor.current.y;
                }
                advanceCommand();
                break;

            case 26:
                setHeroSelected(cmd[1], cmd[2] == 0);
                advanceCommand();
                break;

            case 27:
                short slot2 = cmd[1];
                // The new level is stored before applyPair reads it. refresh and sync follow in
                // that order.
                heroLevels[slot2] = cmd[2];
                heroes[slot2].applyPair(slot2, heroLevels[slot2]);
                heroes[slot2].refresh();
                heroes[slot2].sync();
                advanceCommand();
                break;

            case 28:
                if (animating) {
                    openSaveMenu();
                    animating = false;
                } else if (!confirmSave) {
                    advanceCommand();
                }
                break;

            case 29:
                advanceCommand();
                Main.host.startScene(14, 7, null);
                break;

            case 30:
                if (animating) {
                    setUnitFlag(cmd[1], cmd[2] == 0, toIndex(cmd[3]));
                    animating = false;
                } else if (hintClosing) {
                    advanceCommand();
                }
                break;
        }
    }

}
