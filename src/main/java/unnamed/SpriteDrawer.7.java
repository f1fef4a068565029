package unnamed;

import game.Main;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One part of the SpriteDrawer canvas class. This part covers the shop and buy dialogs,
// the loading of goods, task, skill and NPC skill data, and the camera and map layout setup.
// Members used here but not declared here are declared in the other parts.
public final class SpriteDrawer extends Canvas implements Runnable {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font textFont;
    public static final int screenWidth;
    public static final int lineHeight;
    public Main game;
    public boolean paused, active;
    public static int currentSlot;
    public static BattleScreen battleView;
    public static int[] flagTable3;
    public static int[] savedMp;
    public static int elapsedFrames;
    public int cursorX, cursorY2;

    public static String menuLabels2[];
    public static int panelX;
    public static int panelY;
    public static String lastMessage;
    public static final short[] codeTable;
    public static short[] flagTable;
    public static boolean actionPending;
    public static boolean animating;
    public static boolean dialogOpen2;
    public int currentScene;
    public static int actionCursor;
    public int cursorY;

    public static final String[] dialogText;
    public boolean inShop;
    public boolean fadingIn, fadeEnabled;
    public int fadeLevel = 0, fadeStep = 1;
    public static String[] labelTable;
    public static int hoverIndex, hoverCount, hoverStep;
    public static boolean clearBackground;
    public static Image backgroundImage;
    public static int filterGroup, minLevel, maxLevel;
    public GoodsList filteredItems;
    public static byte filterIndex;
    public Item effect;
    public static int buyCount, unitPrice, lastAction, battleY;
    public static GoodsList inventory, boss;
    public static Item[] doors;
    public static ScriptSlot[] enemies;
    public static Frame[] bullets;
    public static NpcSkillInfo[] items;
    public static GoodsList armyList;
    public static boolean rebuildNeeded;
    public static short[] cooldowns;

    public static int cameraX, cameraY, targetX, targetY, shakeCount;
    public static Actor currentLevel;
    public static boolean centered;
    public static int scaleX, scaleY;
    public static boolean animating2;
    public static short[][][] mapTiles2;
    public static Image[] spriteImages2;
    public static byte[] tileScale;
    public static boolean cacheDirty;
    public static boolean smallMap;
    public static int layerCount;
    public static short[] layerWidths, layerHeights;
    public static byte[] tileFlagsA, tileFlagsB, layerTypes;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int bufferWidth, bufferHeight;
    public static int layer0Cols, layer0Rows, tileW, tileH;
    public static int mapPixelWidth, mapPixelHeight;
    public static int bufferRowCount, bufferColCount;
    public static int layer3Cols, layer3Rows, cellWidth, cellHeight, layer3PixelWidth;

    private void resetState() {
        // Task progress is recomputed from the inventory before leaving the shop. The filters are
        // reset to -1.
        lockInventory();
        updateTaskProgress();
        this.filterGroup = -1;
        this.maxLevel = -1;
        this.minLevel = -1;
        startScene(10, 2, null);
    }

    private void paintBuyMenu(Graphics graphics) {
        drawBackground(graphics);
        graphics.drawImage(getImage(29), 47, 124, 20);
        for (int i = 0; i < 2; i++) {
            graphics.drawImage(getImage(14), 80, 130 + (i * 22), 20);
            if (i == this.filterIndex) {
                drawTile(graphics, 0, getImage(75), 62, 130 + (i * 22), 0, 20, 18, 18);
            }
        }
        drawTile(graphics, this.filterGroup + 4, getImage(30), 95, 134, 0, 20, 49, 13);
        drawTile(graphics, 2, getImage(30), 95, 156, 0, 20, 49, 13);
        drawSoftKeyCenter(graphics, 49, 194);
        drawSoftKeyRight(graphics, 191, 194);
    }

    private void handleTabInput() {
        // Any of these keys toggles between the two tabs, since there are only two.
        if (isPressed(4 | 8 | 2048 | 256)) {
            if (this.filterIndex == 0) {
                this.filterIndex = 1;
            } else {
                this.filterIndex = 0;
            }
        } else if (isPressed(64)) {
            resetState();
            endFrame();
        } else if (isPressed(128 | 32 | 16)) {
            confirmSelection();
        }
    }

    private void confirmSelection() {
        switch (this.filterIndex) {
            case 0:
                // Tab 0 lists filteredItems and tab 1 lists the inventory. Both use 4 visible rows
                // and 25 as the total.
                setShopList(this.filteredItems, 4, 25);
                break;
            case 1:
                setShopList(inventory, 4, 25);
                break;
        }
        startScene(32, 4, null);
    }

    private void cancelSelection() {
        startScene(28, 4, null);
    }

    private void paintShopList(Graphics graphics) {
        drawBackground(graphics);
        int panelX2 = panelX;
        int panelY2 = panelY;
        graphics.drawImage(getImage(0), panelX2, panelY2, 20);
        graphics.drawImage(getImage(36), panelX2 + 4, panelY2 + 50, 20);
        graphics.drawImage(getImage(16), panelX2 + 6, panelY2 + 142, 20);
        graphics.drawImage(getImage(14), panelX2 + 48, panelY2 + 18, 20);
        drawTile(graphics, (this.filterIndex == 0) ? (this.filterGroup + 4) : 2, getImage(30), 95, panelY2 + 20, 0, 20, 49, 13);
        Item[] rows = boss.items;
        int first = boss.scroll;
        int total = boss.count;
        int visible = boss.visibleRows;
        int cursor = boss.cursor;
        int row = 0;
        graphics.setColor(3355443);
        if (visible > 0) {
            while ((row < visible) && ((first + row) < total)) {
                int rowY = panelY2 + 55 + (row * 22);
                // This roughly centres text in a 22-px row. Example: lineHeight=14 gives an offset
                // of (8+3)/4=2.
                int textY = rowY + ((22 - lineHeight) + 3) / 4;
                graphics.drawImage(getImage(11), panelX2 + 22, rowY, 20);
                graphics.drawImage(getImage(35), panelX2 + 44, rowY, 20);
                graphics.drawImage(getImage(15), panelX2 + 123, rowY, 20);
                rows[first + row].draw(graphics, panelX2 + 24, rowY);
                graphics.drawString(rows[first + row].name, panelX2 + 46, textY, 20);
                int shown = rows[first + row].price;
                if (this.filterIndex != 0) {
                    // This uses the same 10% rule as openBuyDialog, so the listed price matches
                    // the dialog total.
                    shown = (shown * 10) / 100;
                }
                drawDigitsRightAligned(graphics, getImage(23), "" + shown, panelX2 + 159, rowY + 5, 7, 0);
                if (cursor == first + row) {
                    drawTile(graphics, 0, getImage(75), panelX2 + 5, rowY, 0, 20, 18, 18);
                    // The description scrolls left 3 px per frame inside the panel clip. Once its
                    // right edge passes the panel edge, it restarts at battleY. The full-screen
                    // clip is restored right after.
                    graphics.setClip(panelX2 + 6, 0, 164, 320);
                    graphics.drawString(lastMessage, lastAction, panelY2 + 145, 20);
                    graphics.setClip(0, 0, 240, 320);
                    lastAction -= 3;
                    if (lastAction + textFont.stringWidth(lastMessage) < (panelX2 + 6)) {
                        lastAction = battleY;
                    }
                }
                row++;
            }
            // The scroll arrows appear only when the list is longer than the visible rows, and
            // only on the side that has hidden rows.
            if (total > visible) {
                if (boss.scroll > 0) {
                    drawTile(graphics, 0, getImage(18), panelX2 + 162, panelY2 + 54, 0, 20, 7, 6);
                }
                if ((boss.scroll + boss.visibleRows) < boss.count) {
                    drawTile(graphics, 1, getImage(18), panelX2 + 162, panelY2 + 134, 0, 20, 7, 6);
                }
            }
        }
        drawDigits(graphics, getImage(23), zeroPadNumber(elapsedFrames), panelX2 + 65, panelY2 + 192, 7, 1);
        drawSoftKeyCenter(graphics, panelX2 + 2, (panelY2 + 208) - 2);
        drawSoftKeyRight(graphics, (panelX2 + 176) - 2, (panelY2 + 208) - 2);
    }

    private void handleListInput2() {
        if (isPressed(64)) {
            cancelSelection();
            endFrame();
        } else if (!boss.isOpen()) {
            // A cursor move refreshes the scrolling description. Confirm is checked only when the
            // cursor did not move.
            if (boss.moveCursor()) {
                refreshSelectedName();
            } else if (isPressed(128 | 32 | 16)) {
                openBuyDialog(boss.selectedItem());
            }
        }
    }

    private void openBuyDialog(Item effect) {
        this.buyCount = 1;
        // The buy tab charges the full price, and the other tab pays 10% with integer division.
        // Example: a price of 55 gives 5.
        this.unitPrice = this.filterIndex == 0 ? (int) effect.price : (effect.price * 10) / 100;
        this.effect = effect;
        startScene(33, 4, null);
    }

    private void closeBuyDialog() {
        // Clearing effect means the dialog state must not be read after this returns to scene 32.
        this.buyCount = 0;
        this.effect = null;
        startScene(32, 4, null);
    }

    private void paintBuyDialog(Graphics graphics) {
        paintShopList(graphics);
        graphics.drawImage(getImage(29), 47, 124, 20);
        drawTile(graphics, this.filterIndex + 6, getImage(30), 95, 130, 0, 20, 49, 13);
        drawTile(graphics, 0, getImage(18), 69, 142, 0, 20, 7, 6);
        drawTile(graphics, 1, getImage(18), 69, 168, 0, 20, 7, 6);
        graphics.drawImage(getImage(15), 52, 148, 20);
        graphics.drawImage(getImage(14), 102, 148, 20);
        drawDigitsRightAligned(graphics, getImage(23), String.valueOf(this.buyCount), 79, 153, 7, 0);
        drawDigitsRightAligned(graphics, getImage(23), String.valueOf(this.buyCount * this.unitPrice), 172, 153, 7, 0);
        drawSoftKeyCenter(graphics, 49, 194);
        drawSoftKeyBack(graphics, 191, 194);
    }

    private void handleBuyDialogInput() {
        if (isPressed(8 | 2048)) {
            this.buyCount--;
            if (this.buyCount < 1) {
                this.buyCount = 1;
            }
        } else if (isPressed(4 | 256)) {
            switch (this.filterIndex) {
                case 0:
                    if (inventory.find(this.effect.id) == null) {
                        if (this.buyCount < 99) {
                            this.buyCount++;
                        }
                    } else if (this.buyCount + inventory.find(this.effect.id).count < 99) {
                        this.buyCount++;
                    }
                    break;
                case 1:
                    // When selling, the count is capped at the number held.
                    if (this.buyCount < inventory.find(this.effect.id).count) {
                        this.buyCount++;
                    }
                    break;
            }
        } else if (isPressed(128 | 32 | 16)) {
            int countownNum = this.buyCount * this.unitPrice;
            int i;
            switch (this.filterIndex) {
                case 0:
                    if ((inventory.find(this.effect.id) != null) && (inventory.find(boss.selectedItem().id).count >= 99)) {
                        showToast("已经持有最大数量");
                    } else if (elapsedFrames >= countownNum) {
                        for (i = 0; i < this.buyCount; i++) {
                            inventory.add(this.effect);
                        }
                        showToast(new StringBuffer().append("获得 ").append(this.effect.name).toString());
                        // The price is deducted only after every unit has been added to the
                        // inventory.
                        addGold(-countownNum);
                        closeBuyDialog();
                    } else {
                        showToast("金钱不足");
                    }
                    break;
                case 1:
                    // The item id is passed once for each unit sold, and then the sale total is
                    // credited.
                    for (i = 0; i < this.buyCount; i++) {
                        hasItem(this.effect.id);
                    }
                    addGold(countownNum);
                    closeBuyDialog();
                    break;
            }
        } else if (isPressed(64)) {
            closeBuyDialog();
        }
    }

    public final void setShopList(GoodsList list, int visibleRows, int total) {
        boss = list;
        // An already open list is left as it is, so its cursor and scroll survive returning from
        // the buy dialog.
        if (!boss.isOpen()) {
            boss.open(0, visibleRows, total);
            boss.cursor = 0;
            refreshSelectedName();
        }
    }

    private static void refreshSelectedName() {
        Item[] rows = boss.items;
        lastAction = battleY;
        // The cursor must index a valid row. The marquee restarts at battleY for each new
        // selection.
        lastMessage = rows[boss.cursor].info;
    }

    private static void loadGoodsData() {
        DataInputStream stream = openResource("/goods.bin");
        try {
            // Every data file begins with a count byte followed by that many skipped bytes, then
            // an unsigned-short entry count.
            int sectionCount = stream.readUnsignedByte();
            for (int section = 0; section < sectionCount; section++) {
                stream.readByte();
            }
            int itemCount = stream.readUnsignedShort();
            doors = new Item[itemCount];
            for (int index = 0; index < itemCount; index++) {
                // The ids equal array positions, so doors[id] finds an item by id. The field order
                // must match goods.bin exactly.
                Item item = new Item();
                item.id = (short) index;
                item.name = stream.readUTF();
                item.info = stream.readUTF();
                item.price = stream.readShort();
                item.category = stream.readByte();
                item.hp = stream.readShort();
                item.mp = stream.readShort();
                item.attack = stream.readShort();
                item.defense = stream.readShort();
                item.speed = stream.readByte();
                item.hit = stream.readByte();
                item.evade = stream.readByte();
                item.magic = stream.readByte();
                item.element = stream.readByte();
                item.targetType = stream.readByte();
                item.statusKind = stream.readByte();
                item.equipSlot = stream.readByte();
                item.rarity = stream.readByte();
                item.level = stream.readByte();
                item.weight = stream.readShort();
                item.sellRate = stream.readByte();
                item.bonus = stream.readShort();
                item.useMode = stream.readByte();
                item.range = stream.readShort();
                item.flags = stream.readByte();
                item.sortKey = stream.readByte();
                item.stock = stream.readByte();
                item.locked = false;
                doors[index] = item;
            }
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void loadTaskData() {
        DataInputStream stream = openResource("/task.bin");
        try {
            int sectionCount = stream.readUnsignedByte();
            for (int section = 0; section < sectionCount; section++) {
                stream.readByte();
            }
            int taskCount = stream.readUnsignedShort();
            enemies = new ScriptSlot[taskCount];
            for (int index = 0; index < taskCount; index++) {
                ScriptSlot script = new ScriptSlot();
                // The first string in each task record is skipped.
                stream.readUTF();
                script.name = stream.readUTF();
                script.description = stream.readUTF();
                script.target = stream.readByte();
                enemies[index] = script;
            }
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void updateTaskFlags() {
        // A null first slot means task.bin did not load, and then nothing is updated.
        if (enemies[0] != null) {
            int length = enemies.length;
            for (int i = 0; i < length; i++) {
                ScriptSlot script = enemies[i];
                // Only active tasks that are not done are checked. codeTable slots start at offset
                // 3, one per task, and are set to codeTable[1] once progress reaches the target.
                if (!(!script.active || script.done)) {
                    if (codeTable[i + 3] != codeTable[1] && script.kind != ScriptSlot.KIND_NONE && script.progress >= script.target) {
                        codeTable[i + 3] = codeTable[1];
                    }
                }
            }
        }
    }

    private static void updateTaskProgress() {
        if (inventory.count > 0) {
            int length = enemies.length;
            for (int i = 0; i < length; i++) {
                ScriptSlot script = enemies[i];
                // Collect tasks take the count currently held, overwriting progress rather than
                // adding to it. Nothing changes while the inventory is empty.
                if (script.kind == ScriptSlot.KIND_COLLECT && inventory.find(script.refId) != null) {
                    script.progress = inventory.find(script.refId).count;
                }
            }
        }
    }

    public static void onGoodsCollected(int id) {
        int length = enemies.length;
        for (int i = 0; i < length; i++) {
            ScriptSlot script = enemies[i];
            // Only active, unfinished KIND_KILL tasks whose refId matches are advanced, by one per
            // call.
            if (!(script.kind != ScriptSlot.KIND_KILL || !script.active || script.done)) {
                if (script.refId == id) {
                    script.progress++;
                }
            }
        }
    }

    private static void loadSkillData() {
        DataInputStream stream = openResource("/Skill.bin");
        try {
            int sectionCount = stream.readUnsignedByte();
            for (int section = 0; section < sectionCount; section++) {
                stream.readByte();
            }
            int entryCount = stream.readUnsignedShort();
            bullets = new Frame[entryCount];
            for (int index = 0; index < entryCount; index++) {
                Frame entry = new Frame();
                entry.id = (byte) index;
                entry.name = stream.readUTF();
                entry.info = stream.readUTF();
                entry.element = stream.readByte();
                entry.power = stream.readByte();
                entry.cost = stream.readByte();
                entry.range = stream.readShort();
                entry.damage = stream.readShort();
                // The unnamed reads skip fields in the record. They must stay, or every following
                // field shifts.
                stream.readByte();
                entry.hits = stream.readByte();
                stream.readByte();
                stream.readShort();
                entry.mpCost = stream.readShort();
                entry.hpCost = stream.readShort();
                entry.target = stream.readByte();
                stream.readByte();
                entry.area = stream.readByte();
                entry.delay = stream.readByte();
                entry.effectId = stream.readByte();
                entry.sound = stream.readByte();
                bullets[index] = entry;
            }
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void loadNpcSkillData() {
        DataInputStream stream = openResource("/NpcSkill.bin");
        try {
            int sectionCount = stream.readUnsignedByte();
            for (int section = 0; section < sectionCount; section++) {
                stream.readByte();
            }
            int entryCount = stream.readUnsignedShort();
            items = new NpcSkillInfo[entryCount];
            for (int index = 0; index < entryCount; index++) {
                NpcSkillInfo info = new NpcSkillInfo();
                info.name = stream.readUTF();
                info.power = stream.readShort();
                info.rate = stream.readByte();
                info.level = stream.readByte();
                // The parameter count per record is set by the length of NpcSkillInfo.params, not
                // by the file.
                for (int i = 0; i < info.params.length; i++) {
                    info.params[i] = stream.readByte();
                }
                info.id = (byte) index;
                items[index] = info;
            }
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void fillBagWithDefaults() {
        for (int i = 0; i < doors.length; i++) {
            // Only goods with a stock of 0 are added to armyList.
            if (doors[i].stock == 0) {
                armyList.add(doors[i]);
            }
        }
    }

    private static void resetCamera() {
        cameraY = 0;
        cameraX = 0;
        currentLevel = null;
    }

    public static void setMap(Actor target, boolean snap) {
        currentLevel = target;
        centered = snap;
        // Snapping also marks the tile cache dirty, since the view may jump far.
        cacheDirty = snap;
        updateCamera(snap);
    }

    private static void updateCamera(boolean snap) {
        if (currentLevel != null) {
            targetX = currentLevel.centerX;
            targetY = currentLevel.centerY;
        }
        // The target is kept at screen centre, 120 and 160 being half of the 240x320 view.
        int desiredX = targetX - 120;
        // With rebuildNeeded, cooldowns gives the bounds as left, top, right, bottom (indices 0 to
        // 3). Otherwise the bounds are the map size minus the 240x320 view.
        short leftBound = rebuildNeeded ? cooldowns[0] : 0;
        int rightBound = rebuildNeeded ? (int) cooldowns[2] : mapPixelWidth - 240;
        if (desiredX < leftBound) {
            desiredX = leftBound;
        } else if (desiredX >= rightBound) {
            desiredX = rightBound - 1;
        }
        int desiredY = targetY - 160;
        short topBound = rebuildNeeded ? cooldowns[1] : 0;
        int bottomBound = rebuildNeeded ? (int) cooldowns[3] : mapPixelHeight - 320;
        if (desiredY < topBound) {
            desiredY = topBound;
        } else if (desiredY >= bottomBound) {
            desiredY = bottomBound - 1;
        }
        if (shakeCount > 0) {
            // The shake alternates +4 and -4 on odd and even counts. On a snap, cameraY is
            // overwritten below, so the shake only shows while easing.
            cameraY += (shakeCount % 2 == 1) ? 4 : -4;
            shakeCount--;
        }
        if (snap) {
            cameraX = desiredX;
            cameraY = desiredY;
            // Snapping rewrites the target to the clamped centre, so a target outside the bounds
            // does not keep pulling the camera.
            targetX = desiredX + 120;
            targetY = desiredY + 160;
        } else {
            int dx = desiredX - cameraX;
            int dy = desiredY - cameraY;
            int ax = Math.abs(dx);
            int ay = Math.abs(dy);
            // When both offsets have the same size, neither is capped and the camera still moves
            // half of each.
            if (ax > ay) {
                if (ax > 30) {
                    // Moves are capped at 30 px on the longer axis, and the other axis is scaled
                    // by the 8.8 fixed-point ratio so the direction holds. Example: dx=90, dy=45
                    // gives ratio=128, dx=30 and dy=(30*128)>>8=15.
                    int ratio = (dy << 8) / dx;
                    dx = (dx > 0) ? 30 : -30;
                    dy = (dx * ratio) >> 8;
                }
            } else if (ax < ay && ay > 30) {
                int ratio = (dx << 8) / dy;
                dy = (dy > 0) ? 30 : -30;
                dx = (dy * ratio) >> 8;
            }
            // The camera covers half the capped distance each frame. With dx=30 and dy=15 it moves
            // 15 and 7, so it eases in and never jumps more than 15 px.
            cameraY += dy / 2;
            cameraX += dx / 2;
        }
        // Camera and target are compared in 4-pixel buckets, so a residual offset of a few pixels
        // can still count as centered.
        centered = (desiredX >> 2) == (cameraX >> 2);
    }

    private static void releaseMapData() {
        tileScale = null;
        tileFlagsB = null;
        layerWidths = null;
        tileFlagsA = null;
        layerHeights = null;
        mapTiles2 = null;
    }

    private static void loadMapData(int mapId, int resourceSlot) {
        DataInputStream stream = null;
        try {
            stream = openSoundData(
                    new StringBuffer("/p").append(mapId).append(".bin").toString(),
                    resourceSlot
            );
            layerCount = stream.readUnsignedByte();
            layerTypes = new byte[layerCount];
            layerWidths = new short[layerCount];
            layerHeights = new short[layerCount];
            tileFlagsA = new byte[layerCount];
            tileFlagsB = new byte[layerCount];
            mapTiles2 = new short[layerCount][][];
            // Per-layer record: type, height, width, two tile flags, then cells with x as the
            // outer loop. The read order must match the file exactly.
            for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
                layerTypes[layerIndex] = stream.readByte();
                layerHeights[layerIndex] = stream.readShort();
                layerWidths[layerIndex] = stream.readShort();
                tileFlagsA[layerIndex] = stream.readByte();
                tileFlagsB[layerIndex] = stream.readByte();
                mapTiles2[layerIndex] = new short[layerWidths[layerIndex]][layerHeights[layerIndex]];
                // The last layer stores one signed byte per cell, so its values range from -128 to
                // 127. Every other layer stores a short per cell.
                if ((layerIndex + 1) == layerCount) {
                    for (int x = 0; x < layerWidths[layerIndex]; x++) {
                        for (int y = 0; y < layerHeights[layerIndex]; y++) {
                            mapTiles2[layerIndex][x][y] = stream.readByte();
                        }
                    }
                } else {
                    for (int x = 0; x < layerWidths[layerIndex]; x++) {
                        for (int y = 0; y < layerHeights[layerIndex]; y++) {
                            mapTiles2[layerIndex][x][y] = stream.readShort();
                        }
                    }
                }
            }
        } catch (Exception error) {
            logError("plfd");
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void loadTileImages(boolean useBinary) {
        // Images are built only once, while spriteImages2 is null. Clear it to force a reload for
        // another currentSlot.
        if (spriteImages2 == null) {
            spriteImages2 = new Image[ResourceNames.frameTable[currentSlot].length];
            tileScale = new byte[spriteImages2.length];
            for (int index = 0; index < spriteImages2.length; index++) {
                try {
                    int resourceId = ResourceNames.frameTable[currentSlot][index];
                    // A frame with the same resource id as the one before it reuses that Image
                    // instead of decoding it again.
                    if ((index > 0) && (ResourceNames.frameTable[currentSlot][index - 1] == resourceId)) {
                        spriteImages2[index] = spriteImages2[index - 1];
                    } else if (useBinary) {
                        DataInputStream stream = null;
                        try {
                            // The bi.bin record at resourceId is an unsigned-short length followed
                            // by that many encoded image bytes. Errors here are swallowed.
                            stream = openSoundData("/bi.bin", resourceId);
                            int size = stream.readUnsignedShort();
                            byte[] data = new byte[size];
                            stream.read(data);
                            spriteImages2[index] = Image.createImage(data, 0, size);
                        } catch (Exception error) {
                        } finally {
                            if (stream != null) {
                                try {
                                    stream.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }
                    } else {
                        spriteImages2[index] = Image.createImage(
                                new StringBuffer("/").append(ResourceNames.mapNames[resourceId]).toString()
                        );
                    }
                } catch (IOException error) {
                    logError(
                            new StringBuffer("!!! /")
                                    .append(ResourceNames.mapNames[ResourceNames.frameTable[currentSlot][index]])
                                    .toString()
                    );
                }
                // The frame index also indexes tileFlagsA, which must hold a nonzero entry for
                // each frame.
                tileScale[index] = (byte) (spriteImages2[index].getWidth() / tileFlagsA[index]);
            }
        }
    }

    private static void initMapLayout() {
        smallMap = layerTypes[layerCount - 1] == 1;
        layer0Cols = layerWidths[0];
        layer0Rows = layerHeights[0];
        tileW = tileFlagsA[0];
        tileH = tileFlagsB[0];
        // Pixel width comes from layerHeights[0] and pixel height from layerWidths[0]. This
        // matches loadMapData storing cells as [width][height] after reading height first.
        mapPixelWidth = tileW * layer0Rows;
        mapPixelHeight = tileH * layer0Cols;
        // Layer index 3 is read unchecked, so every map needs at least four layers.
        layer3Cols = layerWidths[3];
        layer3Rows = layerHeights[3];
        cellWidth = tileFlagsA[3];
        cellHeight = tileFlagsB[3];
        layer3PixelWidth = cellWidth * layer3Cols;
        // The buffer covers the screen plus one spare tile. Examples: tileW=16 gives 240+16=256,
        // and tileW=32 gives (256/32)*32+32=288. tileW and tileH must be nonzero.
        bufferWidth = ((240 + (240 % tileW)) / tileW) * tileW + (1 * tileW);
        bufferHeight = ((320 + (320 % tileH)) / tileH) * tileH + (1 * tileH);
        bufferRowCount = bufferHeight / tileH;
        bufferColCount = bufferWidth / tileW;
        // The back buffer is only created while animating2 is set. Otherwise backBuffer and
        // backGraphics keep whatever they held before.
        if (animating2) {
            backBuffer = Image.createImage(bufferWidth, bufferHeight);
            backGraphics = backBuffer.getGraphics();
        }
        loadTileImages(false);
        // Small maps (last layer type 1) use a 4:3 scale and all others use 4:4.
        if (smallMap) {
            scaleX = 4;
            scaleY = 3;
        } else {
            scaleY = 4;
            scaleX = 4;
        }
        cacheDirty = true;
    }
}
