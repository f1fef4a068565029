package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class SpriteDrawer extends Canvas implements Runnable {
   public static Font smallFont = Font.getFont(0, 0, 8);
   public static Font textFont;
   public static final int screenWidth;
   public static final int screenHeight;
   public Main main;
   public boolean paused;
   public boolean exitRequested;
   public boolean loadRequested;
   public boolean active;
   public boolean dirty;
   public boolean redrawRequested;
   public boolean miscFlag;
   public static int currentSlot;
   public static int currentScreen;
   public static BattleScreen battleView;
   public static int[] levelRange;
   public static int pendingUnit;
   public static int hoverIndex2;
   public static int[] flagTable3;
   public static int[] savedMp;
   public static int elapsedFrames;
   public int menuFrame;
   public Actor titleSprite;
   public int upArrowTick;
   public int downArrowTick;
   public static String[] menuLabels;
   public int menuCursor;
   /**
    * menuLabels must already be set when an instance is built, since the length is taken here. The
    * same applies to optionLabels below.
    */
   public int itemCount = menuLabels.length;
   public static int[][] levelGrid;
   public static int battleMode;
   public static int battleStage;
   public static int[] fixedEnemyIds;
   public static boolean gameLoaded;
   public static boolean overlayMode;
   public static int listIndex;
   public int optionCount = optionLabels.length;
   public static int auxValue;
   public static boolean inGame;
   public static Hero[] heroes;
   public static int[] stageProgress;
   public static int activeHero;
   public static int cursorColumn;
   public static int auxIndex;
   public static int[] equipIndexes;
   public boolean textFlag = false;
   public static String pendingText;
   public static int selectedMenu;
   public static int[][] attackTable;
   public boolean hintShown = false;
   public static String[] mapNames;
   public static int animFrame;
   public static boolean hasPendingMessage;
   public static boolean popupReady;
   public static final short[] codeTable;
   public static int effectTimer;
   public static short[][][] frameTable;
   public static boolean listDirty;
   public int currentScene;
   private int previousScene;
   public static int sceneTimer;
   public static final String[] dialogText;
   public boolean fadingIn;
   public boolean fadeEnabled;
   public int fadeLevel = 0;
   public static String[] infoLines;
   public static int infoOffset;
   public static int infoHeight;
   public static int cameraMode;
   public static boolean tileFlag;
   public static Image backgroundImage;
   public static boolean redrawMap;
   public static boolean notifyVisible;
   public static String notifyText;
   public static int notifyTimer;
   public static boolean spritesReady;
   public static String[] spriteNames;
   public static char[][] charGrid;
   public static int summaryIndex;
   public static final int configValue;
   public static boolean messageVisible;
   public static boolean bannerVisible;
   public static boolean popupVisible;
   public static boolean effectVisible;
   public static int fadeCounter;
   public static boolean screenBlank;
   public static boolean infoVisible;
   public static int busyIndex;
   public static int lastAction;
   public static int storedAction;
   public static GoodsList inventory;
   public static Item[] doors;
   public static ScriptSlot[] enemies;
   public static EnemyType[] enemyTypes;
   public static GoodsList armyList;
   public static int battleSelect;
   public static int battleOffset;
   public static int objectCount;
   public static short[] entries;
   public static int[] objectTimers;
   public static int[] objectLifes;
   public static boolean debugMode;
   public static Actor[] actors;
   public static int effectCount;
   public static int actorCount;
   public static boolean soundEnabled;
   public static int musicTrack;
   public static int musicMode;

    private void saveProgress() {
        try {
            // Runs first so the marked objects of the current map are in levelGrid before the grid
            // is written below.
            collectMarkedIndices();
            RecordStore store = RecordStore.openRecordStore("SG", true);

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);

            // The record layout is fixed by write order and loadProgress reads it back field by
            // field in the same order and with the same widths. Any field added, removed or
            // resized here must change there too, or every later field is read out of place.
            dataStream.writeInt(currentSlot);
            // The player's map position is saved here, but loadProgress reads it into pendingUnit
            // and hoverIndex2. initGame only moves the player there later, when both are not -1.
            dataStream.writeInt(Actor.player.homeX);
            dataStream.writeInt(Actor.player.homeY);
            dataStream.writeInt(elapsedFrames);

            for (int i = 0; i < stageProgress.length; i++) {
                dataStream.writeInt(stageProgress[i]);
                Hero hero = heroes[i];
                dataStream.writeBoolean(hero.joined);
                dataStream.writeInt(hero.level);
                dataStream.writeInt(hero.exp);
                dataStream.writeInt(hero.hp);
                dataStream.writeShort(hero.goods.size);
                for (int j = 0; j < hero.goods.size; j++) {
                    dataStream.writeShort(hero.goods.items[j].id);
                }
            }
            dataStream.writeShort(inventory.size);
            for (int i = 0; i < inventory.size; i++) {
                Item item = inventory.items[i];
                dataStream.writeShort(item.id);
                // The count is stored in a single byte. loadProgress re-adds the item that many
                // times rather than setting a count.
                dataStream.writeByte(item.count);
            }
            dataStream.writeShort(enemies.length);
            for (int i = 0; i < enemies.length; i++) {
                ScriptSlot slot = enemies[i];
                dataStream.writeBoolean(slot.active);
                dataStream.writeBoolean(slot.hidden);
                dataStream.writeByte(slot.state);
                dataStream.writeInt(slot.timer);
                dataStream.writeShort(slot.param);
            }
            dataStream.writeInt(busyIndex);
            dataStream.writeBoolean(hasPendingMessage);
            dataStream.writeShort(armyList.size);

            for (int i = 0; i < armyList.size; i++) {
                dataStream.writeBoolean(armyList.items[i].owned);
            }
            dataStream.writeShort(codeTable.length);
            for (int i = 0; i < codeTable.length; i++) {
                dataStream.writeShort(codeTable[i]);
            }
            // Writes one entry per map index below currentScreen: the marked object indices with
            // their count in front, or 10000 when that map has none stored. loadProgress reads the
            // same layout and skips maps marked 10000, so a real list must never hold 10000
            // entries.
            for (int i = 0; i < currentScreen; i++) {
                if (levelGrid[i] != null) {
                    dataStream.writeInt(levelGrid[i].length);
                    for (int j = 0; j < levelGrid[i].length; j++) {
                        dataStream.writeInt(levelGrid[i][j]);
                    }
                } else {
                    // marks a map without stored entries
                    dataStream.writeInt(10000);
                }
            }
            byte[] data = byteStream.toByteArray();
            // RecordStore gives the first added record id 1, so the save always lives in record 1
            // and later saves overwrite it.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            dataStream.close();
        } catch (Exception e) {

        }
    }

    private static void loadProgress() {
        RecordStore store;
        DataInputStream dataStream = null;
        try {
            store = RecordStore.openRecordStore("SG", false);
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            dataStream = new DataInputStream(byteStream);

            currentSlot = dataStream.readInt();
            pendingUnit = dataStream.readInt();
            hoverIndex2 = dataStream.readInt();
            elapsedFrames = dataStream.readInt();

            for (int i = 0; i < stageProgress.length; i++) {
                stageProgress[i] = dataStream.readInt();
                heroes[i] = new Hero();
                heroes[i].init(i, stageProgress[i]);
                heroes[i].joined = dataStream.readBoolean();
                heroes[i].level = dataStream.readInt();
                heroes[i].exp = dataStream.readInt();
                heroes[i].hp = dataStream.readInt();
                short unitCount = dataStream.readShort();
                for (int j = 0; j < unitCount; j++) {
                    short unitId = dataStream.readShort();
                    // An id of -1 marks an empty goods slot and leaves slot j unset. Any other id
                    // indexes doors directly.
                    if (unitId != -1) {
                        heroes[i].goods.setSlot(doors[unitId], j);
                    }
                }
                // init runs again after the saved fields and goods are restored, with the same
                // stage value as before.
                heroes[i].init(i, stageProgress[i]);
            }
            // The old list is emptied before a fresh one replaces it, and the saved items are
            // added to the fresh list.
            inventory.clear();
            inventory = new GoodsList();
            short slotCount = dataStream.readShort();
            for (int i = 0; i < slotCount; i++) {
                short itemId = dataStream.readShort();
                byte count = dataStream.readByte();
                for (int j = 0; j < count; j++) {
                    inventory.addItem(itemId);
                }
            }
            short enemyCount = dataStream.readShort();
            // The counts read here index enemies, armyList.items and codeTable directly. Those
            // arrays must be at least as long as when the save was written.
            for (int i = 0; i < enemyCount; i++) {
                ScriptSlot slot = enemies[i];
                slot.active = dataStream.readBoolean();
                slot.hidden = dataStream.readBoolean();
                slot.state = dataStream.readByte();
                slot.timer = dataStream.readInt();
                slot.param = dataStream.readShort();
            }
            busyIndex = dataStream.readInt();
            hasPendingMessage = dataStream.readBoolean();
            short scriptCount = dataStream.readShort();
            for (int i = 0; i < scriptCount; i++) {
                armyList.items[i].owned = dataStream.readBoolean();
            }

            short dataCount = dataStream.readShort();
            for (int i = 0; i < dataCount; i++) {
                codeTable[i] = dataStream.readShort();
            }
            for (int i = 0; i < currentScreen; i++) {
                int size = dataStream.readInt();
                if (size != 10000) {
                    levelGrid[i] = new int[size];
                    for (int j = 0; j < levelGrid[i].length; j++) {
                        levelGrid[i][j] = dataStream.readInt();
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (IOException e3) {
                }
            }
        }
    }
    /**
     * The first two entries start at 1 and all others at 0.
     */
    private static void resetFlagTable() {
        codeTable[0] = 1;
        codeTable[1] = 1;
        codeTable[2] = 0;
        for (int i = 3; i < codeTable.length; i++) {
            codeTable[i] = 0;
        }
    }
    /**
     * Loads the resources a scene id needs. releaseState frees the same images for the same ids.
     */
    private void runMenuCommand(int cmdId) {
        switch (cmdId) {
            case 1:
                getImage(71);
                getImage(76);
                getImage(56);
                break;

            case 4:
                loadPanel();
                break;

            case 5:
                showTextPanel(readLines("/help.txt")[1], false, false, null);
                break;

            case 6:
                showTextPanel(readLines("/help.txt")[0], false, false, null);
                break;

            case 10:
                initGame();
                break;

            case 13:
                getImage(57);
                getImage(66);
                break;

            case 14:
                getImage(57);
                getImage(65);
                break;

            case 16:
                activeHero = 0;
                break;

            case 17:
            case 18:
                lastAction = storedAction;
                break;

            case 19:
                activeHero = 0;
                cursorColumn = 0;
                equipIndexes = getUsableSkillIds(heroes[activeHero], activeHero);
                break;

            case 21:
                selectedMenu = 0;
                randomInRange(inventory.findIndex(attackTable[selectedMenu]), 4, 25);
                break;

            case 25:
                // Splits the active task text at '^' into lines at most 146 pixels wide in
                // textFont.
                mapNames = wrapText(enemies[busyIndex].text, textFont, 146, '^');
                break;

            case 28:
                buildFilteredItems();
                break;

            case 29:
                openLevelSelect();
                break;

            case 31:
                listIndex = 0;
                break;
        }
    }
   private void releaseState(int stateId) {
      switch(stateId) {
      case 1:
         clearImage(71);
         clearImage(76);
         clearImage(56);
         break;
      case 4:
         unloadPanel();
         break;
      case 5:
      case 6:
         closeText();
         break;
      case 10:
         resetAll();
         break;
      case 13:
         clearImage(57);
         clearImage(66);
         break;
      case 14:
         clearImage(57);
         clearImage(65);
         break;
      // Leaving a battle ends it, drops the battle view and re-centres the map on the player.
      case 29:
         battleView.endBattle();
         battleView = null;
         setMap(Actor.player, true);
      }

      // Runs after every release, including ids with no case.
      System.gc();
   }

    private void loadPanel() {
        menuFrame = 0;
        getImage(57);
        getImage(58);
        getImage(68);
        getImage(69);
        getImage(80);
        getImage(81);
        playMusic(0, -1);
        titleSprite = createActor(57, 0, false);
    }

    private void unloadPanel() {
        clearImage(57);
        clearImage(58);
        clearImage(68);
        clearImage(69);
        clearImage(80);
        clearImage(81);
        titleSprite = null;
        clearAnimations();
    }

    private void drawTitle(Graphics graphics) {
        fillScreen(graphics, 0);
        // titleSprite is only set by loadPanel, which must run before the title is drawn.
        titleSprite.animate();
        graphics.drawImage(getImage(57), 0, 0, 20);
        titleSprite.draw(graphics, 120, 160, false, false);
        graphics.drawImage(getImage(58), 17, 20, 20);
        graphics.drawImage(getImage(80), 65, 262, 20);
        // The menu strip is split evenly by itemCount, so each entry is 120 / itemCount pixels
        // tall.
        drawFrame(graphics, menuCursor, getImage(68), 87, 271, 0, 20, 66, 120 / itemCount);
        // the third entry shows the sound on/off state
        if (menuCursor == 2) {
            drawFrame(graphics, soundEnabled ? 0 : 1, getImage(69), 136, 271, 0, 20, 17, 18);
        }
        // blinking arrows above and below the menu entry
        drawFrame(graphics, 0, getImage(81), 113, 246 - upArrowTick % 2, 0, 20, 14, 11);
        drawFrame(graphics, 1, getImage(81), 113, 303 + downArrowTick % 2, 0, 20, 14, 11);
        if (upArrowTick > 0) {
            upArrowTick--;
        } else {
            upArrowTick = 4;
        }
        if (downArrowTick > 0) {
            downArrowTick--;
        } else {
            downArrowTick = 4;
        }
        if (menuFrame < 11) {
            menuFrame++;
        }
    }

    private void handleTitleKeys() {
        // Keys are ignored until drawTitle has counted eleven frames, so presses during the title
        // intro do nothing.
        if (menuFrame < 11) {
            return;
        }
        if (isKeyPressed(260)) {
            if (menuCursor > 0) {
                menuCursor--;
                return;
            }
        } else if (isKeyPressed(2056)) {
            if (menuCursor < itemCount - 1) {
                menuCursor++;
                return;
            }
        } else if (isKeyPressed(176)) {
            switch (menuCursor) {
                case 0:
                    active = true;
                    redrawRequested = true;
                    dirty = true;
                    startScene(10, 7, null);
                    return;
                case 1:
                    // continue from the saved game if there is one, else start a new game
                    if (hasSavedGame()) {
                        loadRequested = true;
                    } else {
                        active = true;
                    }
                    dirty = true;
                    redrawRequested = true;
                    startScene(10, 7, null);
                    return;
                case 2:
                    soundEnabled = !soundEnabled;
                    if (soundEnabled) {
                        // A track of -1 means none was chosen yet, so turning sound on starts
                        // track 0.
                        if (musicTrack == -1) {
                            musicTrack = 0;
                        }
                        playMusic(musicTrack, musicMode);
                        return;
                    }
                    stopMusic();
                    return;
                case 3:
                    // Scenes 6 and 5 show lines 0 and 1 of help.txt, as set up by runMenuCommand.
                    startScene(6, 4, null);
                    return;
                case 4:
                    startScene(5, 4, null);
                    return;
                case 5:
                    exitRequested = true;
                    break;
                default:
                    break;
            }
        }
    }

   private void initGame() {
      if(redrawRequested) {
         loadGoodsData();
         loadTaskData();
         fillBagWithDefaults();
         loadSkillData();
         loadNpcSkillData();
      }

      // The flags are independent and run in this order. A saved game is loaded before loadState,
      // and a new game (active) then overwrites slot, position and heroes.
      if(loadRequested) {
         loadProgress();
      }

      if(dirty) {
         loadState();
      }

      if(this.active) {
         currentSlot = 0;
         pendingUnit = -1;
         hoverIndex2 = -1;
         // A new game always creates exactly three stage entries, and the hero loop below indexes
         // stageProgress by hero, so heroes must not be longer.
         stageProgress = new int[]{1, 1, 1};
         resetFlagTable();

         for(int i = 0; i < heroes.length; ++i) {
            heroes[i] = new Hero();
            heroes[i].init(i, stageProgress[i]);
         }

         setHeroSelected(0, true);
      }

      sleepMillis(100);
      initSpritePool();
      loadScene(currentSlot);
      loadScripts(loadLayerGroups(loadSpriteTable()));

      for(int i = 0; i < entries.length; ++i) {
         loadAnimation(entries[i]);
      }

      sleepMillis(50);

      for(int i = 0; i < entries.length; ++i) {
         loadAnimationImages(entries[i], false);
      }

      sleepMillis(50);
      loadMapData(0, currentSlot);
      initMapLayout();
      effectCount = 0;
      actorCount = 0;
      // After a battle (scene 29) the per-object timers and lives from before the battle are kept.
      // Otherwise every object starts with timer -1, meaning no override, and life 0.
      if(previousScene != 29) {
         objectTimers = new int[objectCount];
         objectLifes = new int[objectCount];

         for(int i = 0; i < objectCount; ++i) {
            objectTimers[i] = -1;
            objectLifes[i] = 0;
         }
      }

      for(int i = 0; i < objectCount; ++i) {
         actors[i].init(i);
         actors[i].update();
         // A timer other than -1 replaces the sprite and home position with the stored values.
         // Objects of block 2 never take this override.
         if(objectTimers[i] != -1 && actors[i].block != 2) {
            actors[i].spriteId = objectTimers[i];
            actors[i].homeX = flagTable3[i];
            actors[i].homeY = savedMp[i];
            actors[i].targetY = actors[i].homeY;
         } else if(actors[i].block == 17 && levelGrid[currentSlot] != null) {
            for(int j = 0; j < levelGrid[currentSlot].length; ++j) {
               if(i == levelGrid[currentSlot][j]) {
                  actors[i].setFlag(16, true);
               }
            }
         }

         collectVisibleSprite(i);
         ++actorCount;
      }

      if(pendingUnit != -1 && hoverIndex2 != -1) {
         Actor.player.homeX = pendingUnit;
         Actor.player.homeY = hoverIndex2;
         Actor.player.targetY = Actor.player.homeY;
      }

      setMap(Actor.player, true);
      screenBlank = true;
      // All request flags are cleared so a later call only rebuilds the map without reloading data
      // or the save.
      this.active = false;
      loadRequested = false;
      dirty = false;
      redrawRequested = false;
      gameLoaded = true;
   }

   /**
    * Clears the player and all map, sprite, animation and script state. initGame must run again
    * before the map is drawn.
    */
   private static void resetAll() {
      debugMode = false;
      Actor.player = null;
      hidePanel();
      resetCamera();
      clearSpriteTable();
      clearLayerGroups();
      clearAnimations();
      resetSprites();
      releaseMapData();
      releaseTileData();
      stopScript();
      System.gc();
   }

    // stores which type-17 objects of the current map carry flag 16
    private static void collectMarkedIndices() {
        int count = 0;
        for (int i = 0; i < objectCount; i++) {
            if (actors[i].block == 17 && actors[i].hasFlag(16)) {
                count++;
            }
        }
        levelGrid[currentSlot] = new int[count];
        int index = 0;
        for (int i = 0; i < objectCount; i++) {
            if (actors[i].block == 17 && actors[i].hasFlag(16)) {
                levelGrid[currentSlot][index] = i;
                index++;
            }
        }
    }

    private void openLevelSelect() {
        int[][] enemyList;
        // Random mode draws a count and keeps drawing enemy types from index 3 upward until that
        // many fit levelRange. The same type may be picked more than once. At least one such type
        // must fit, or the loop keeps drawing.
        if (battleMode == 0) {
            // random encounter: pick enemies whose level range fits the allowed range
            int enemyCount = randomInRange(0, 2, 4);
            enemyList = new int[enemyCount][3];
            int picked = 0;
            boolean searching = true;
            while (searching) {
                EnemyType type = enemyTypes[randomInRange(0, 3, enemyTypes.length)];
                if (type.minLevel >= levelRange[0] && type.maxLevel <= levelRange[1]) {
                    enemyList[picked][0] = type.id;
                    enemyList[picked][1] = randomInRange(0, type.minLevel, type.maxLevel + 1);
                    enemyList[picked][2] = type.kind;
                    picked++;
                }
                if (picked >= enemyCount) {
                    searching = false;
                }
            }
        } else {
            enemyList = new int[fixedEnemyIds.length][3];
            for (int i = 0; i < enemyList.length; i++) {
                EnemyType type = enemyTypes[fixedEnemyIds[i]];
                enemyList[i][0] = type.id;
                // Fixed encounters always use each type's minimum level.
                enemyList[i][1] = type.minLevel;
                enemyList[i][2] = type.kind;
            }
        }
        battleSelect = 0;
        battleOffset = 0;
        battleView = new BattleScreen();
        battleView.start(this, battleStage, currentTerrain(), enemyList, battleMode);
    }

    private void processInput() {
        if (paused) {
            if (isKeyPressed(64)) {
                paused = false;
                return;
            }
        } else {
            if (messageVisible) {
                handleMessageInput();
                return;
            }
            // Input goes to the first visible layer in this order: message, overlay, popup, then
            // the current scene. While a fade is running, scene keys are ignored.
            if (overlayMode) {
                handleOverlayInput();
                return;
            }
            if (popupVisible) {
                handlePopupInput();
                return;
            }
            if (!fadingIn) {
                switch (currentScene) {
                    case 2:
                        // The answer to the sound prompt sets soundEnabled, and either key then
                        // goes to the title (4).
                        if (isKeyPressed(32)) {
                            startScene(4, 6, null);
                            soundEnabled = true;
                            return;
                        }
                        if (isKeyPressed(64)) {
                            startScene(4, 6, null);
                            soundEnabled = false;
                            return;
                        }
                        break;
                    case 4:
                        handleTitleKeys();
                        return;
                    case 5:
                    case 6:
                        // Closing a help text returns to the game (12) if one is running,
                        // otherwise to the title.
                        if (isKeyPressed(64)) {
                            if (inGame) {
                                startScene(12, 2, null);
                                return;
                            }
                            startScene(4, 2, null);
                            return;
                        }
                        break;
                    case 10:
                        handleLoadingInput();
                        return;
                    case 12:
                        handleGameInput();
                        return;
                    case 13:
                    case 14:
                        if (isKeyPressed(176)) {
                            startScene(4, 6, null);
                            return;
                        }
                        break;
                    case 16:
                        handleHeroInput();
                        return;
                    case 17:
                        handleCommandInput();
                        return;
                    case 18:
                        handleCommandDetailInput();
                        return;
                    case 19:
                        handleEquipInput();
                        return;
                    case 21:
                        handleItemInput();
                        return;
                    case 22:
                        handleItemUseInput();
                        return;
                    case 23:
                        handleItemTargetInput();
                        return;
                    case 25:
                        handleTaskInput();
                        return;
                    case 28:
                        handleShopInput();
                        return;
                    case 29:
                        battleView.handleInput();
                        return;
                    case 30:
                        handleSummaryInput();
                        return;
                    case 31:
                        handleListInput();
                        break;
                    case 32:
                        handleNoticeInput();
                        return;
                    case 33:
                        handleStoryInput();
                        return;
                    default:
                        break;
                }
            }
        }
    }

    public final void paint(Graphics graphics) {
        graphics.setFont(textFont);
        // Keys are handled inside paint, so a state change from a key is drawn in the same frame.
        processInput();
        if (fadingIn) {
            drawFade(graphics);
            return;
        }
        if (paused) {
            fillScreen(graphics, 0);
            graphics.setColor(16777215);
            // Subtraction binds tighter than the shift, so this centres the text on the 240-pixel
            // width. A text 24 wide starts at x = (240 - 24) >> 1 = 108.
            graphics.drawString("\u6682\u505c", 240 - graphics.getFont().stringWidth("\u6682\u505c") >> 1, 160, 20);
            drawRightSoftKey(graphics, 240, 320);
            return;
        }
        if (overlayMode) {
            drawOverlay(graphics);
            return;
        }
        switch (currentScene) {
            case 1:
                drawSplash(graphics);
                break;
            case 2:
                fillScreen(graphics, 0);
                drawSoundPrompt(graphics);
                drawLeftSoftKey(graphics, 0, 320);
                drawRightSoftKey(graphics, 240, 320);
                break;
            case 4:
                drawTitle(graphics);
                break;
            case 5:
            case 6:
                fillScreen(graphics, 0);
                graphics.setColor(16777215);
                updateTextScroll();
                drawTextPanel(graphics);
                drawRightSoftKey(graphics, 240, 320);
                break;
            case 10:
                advanceLoading();
                drawLoadingScreen(graphics);
                break;
            case 12:
                drawGameScreen(graphics);
                break;
            case 13:
                graphics.drawImage(getImage(57), 0, 0, 20);
                graphics.drawImage(getImage(66), 186, 0, 20);
                break;
            case 14:
                graphics.drawImage(getImage(57), 0, 0, 20);
                graphics.drawImage(getImage(65), 186, 0, 20);
                break;
            case 16:
                drawHeroScreen(graphics);
                break;
            case 17:
                drawCommandScreen(graphics);
                break;
            case 18:
                drawCommandDetail(graphics);
                break;
            case 19:
                drawEquipScreen(graphics);
                break;
            case 21:
                drawItemScreen(graphics);
                break;
            case 22:
                drawItemUseScreen(graphics);
                break;
            case 23:
                drawItemTargetScreen(graphics);
                break;
            case 25:
                drawTaskScreen(graphics);
                break;
            case 28:
                drawShopScreen(graphics);
                break;
            case 29:
                if (battleView != null) {
                    battleView.draw(graphics);
                }
                break;
            case 30:
                drawSummaryScreen(graphics);
                break;
            case 31:
                drawListScreen(graphics);
                break;
            case 32:
                drawNoticeScreen(graphics);
                break;
            case 33:
                drawStoryScreen(graphics);
                break;
            default:
                break;
        }
        // These layers are only drawn when inGame is false. The black fill covers the scene but
        // not the notify, banner, popup and info layers drawn after it.
        if (!inGame) {
            if (effectVisible) {
                updateEffect();
                drawEffect(graphics);
            }
            if (screenBlank || fadeCounter >= 10) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
            if (notifyVisible) {
                updateNotify();
                drawNotify(graphics);
            }
            if (bannerVisible) {
                updateBanner();
                drawBanner(graphics);
            }
            if (popupVisible) {
                drawPopup(graphics);
            }
            if (infoVisible) {
                drawInfo(graphics);
            }
        }
        // Drawn last and regardless of inGame, so a message stays above every other layer.
        if (messageVisible) {
            drawMessage(graphics);
        }
    }

    // left-pads the number with zeros to eight digits
    private static String padNumber(int i) {
        String s1 = String.valueOf(i);
        if (i < 10) {
            s1 = new StringBuffer("0000000").append(s1).toString();
        } else if (i < 100) {
            s1 = new StringBuffer("000000").append(s1).toString();
        } else if (i < 1000) {
            s1 = new StringBuffer("00000").append(s1).toString();
        } else if (i < 10000) {
            s1 = new StringBuffer("0000").append(s1).toString();
        } else if (i < 100000) {
            s1 = new StringBuffer("000").append(s1).toString();
        } else if (i < 1000000) {
            s1 = new StringBuffer("00").append(s1).toString();
        } else if (i < 10000000) {
            s1 = new StringBuffer("0").append(s1).toString();
        }
        return s1;
    }
}
