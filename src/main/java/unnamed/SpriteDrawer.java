/*
 * Runs a 240x320 role-playing game on a MIDP Canvas. A thread started in the constructor samples
 * keys, drives scene switches and requests repaints, and paint both handles input and draws
 * whichever numbered scene is current. Scenes change only through startScene, which records the
 * target; updateTransition then releases the old scene with releaseScene, prepares the new one
 * with setUpScene and, when asked, shows a loading bar fed by a second thread. The map scene loads
 * objects, scripts, animations and tile layers from packed resource files, and each frame runs one
 * script step, updates and depth-sorts actors, eases the camera and draws tiles from a wrap-around
 * back buffer. Menus for heroes, equipment, skills, items, tasks and the shop are drawn over that
 * map frame and edit shared static tables, while progress is kept in the record store "SG" and the
 * reward flags in bonusValues in "SG_SMS".
 */
package unnamed;

import game.Main;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Almost every field and helper is static, so menu code, script commands and the static loaders
 * all share one set of tables. getInstance reaches the single canvas through Main.canvas whenever
 * a static method needs an instance member such as controller or setShopList.
 */
public final class SpriteDrawer extends Canvas implements Runnable
{
  /**
   * Font.getFont(0, 0, 8) asks for the system face, plain style and small size. The static block
   * below makes menuFont this same object, and every layout constant derived from fonts is
   * measured from it.
   */
  public static Font smallFont = Font.getFont(0, 0, 8);
  public static Font menuFont;
  /**
   * Set once in the static block from the width of one CJK glyph. Toast centring, the dialogue
   * panel grid and panelCharsPerLine all assume every character has this width.
   */
  public static final int charWidth;
  public static final int lineHeight;

  /**
   * Passed to the Controller and used for game.shutdown at the end of run; getInstance does not
   * read it and returns Main.canvas instead.
   */
  public Main game;//主游戏类

  /**
   * While set, processInput only watches key bit 64 to clear it, and paint shows a black screen
   * with a centred label instead of any scene.
   */
  public boolean paused;
  /**
   * Ends the loop in run. The title menu's last entry sets it, after which run stops and closes
   * the current sound and calls game.shutdown.
   */
  public boolean exitRequested;
  /**
   * loadRequested, newGameRequested, dirty and dataReloadRequested are set by the title menu
   * before scene 10 is entered. initGame reads all four and clears them at its end.
   */
  public boolean loadRequested;
  public boolean newGameRequested;
  public boolean dirty;
  public boolean dataReloadRequested;
  public boolean loaded;

  /**
   * Index of the loaded map. It selects the c.bin entry in loadMapObjects, the sheet list in
   * ResourceNames.layerSheetIds and the row of markedObjects, and it is the first value written to
   * the progress record.
   */
  public static int currentMap;
  public static int mapCount;
  /**
   * Non-null only between setUpBattle and releaseScene(29). runStageEvent and handleEvent check it
   * for null before calling into it.
   */
  public static BattleScreen stage;
  /**
   * Two entries set by script opcode 23. A character qualifies for a random battle when its
   * minLevel is at least entry 0 and its maxLevel at most entry 1.
   */
  public static int[] levelRange;
  /**
   * pendingPlayerX and pendingPlayerY hold a player position to apply after the next map load,
   * with -1 meaning none. changeMap and loadProgress fill them; opcode 22 and a new game clear
   * them.
   */
  public static int pendingPlayerX;
  public static int pendingPlayerY;
  /**
   * Filled by opcode 22 right before a battle, one entry per map object. initGame copies them back
   * into actors whose objectTimers entry is not -1.
   */
  public static int[] savedActorX;
  public static int[] savedActorY;
  /**
   * Money shown on every menu through padNumber. addGold keeps it within 0..99999999, while
   * loadProgress assigns it straight from the record.
   */
  public static int gold;

  /**
   * Counts title paints up to 11. handleTitleKeys ignores every key until the count gets there.
   */
  public int introFrames;
  public Actor titleSprite;
  /**
   * upArrowTick and downArrowTick count from 4 down to 0 and restart; their parity moves the two
   * title arrows by one pixel.
   */
  public int upArrowTick;
  public int downArrowTick;

  public static String[] titleMenuLabels;

  public int titleCursor;
  /**
   * Read once when an instance is created. titleMenuLabels must already be non-null, or construction
   * throws NullPointerException. Assigning a new array to titleMenuLabels later does not update this
   * count.
   */
  public int titleMenuCount = titleMenuLabels.length;

  /**
   * One row per map index below mapCount. A row lists actor indices of type-17 objects that
   * carried flag 16 when the map was last left or saved; null means nothing has been recorded for
   * that map.
   */
  public static int[][] markedObjects;
  /**
   * 0 makes setUpBattle pick a random enemy group; any other value uses fixedEnemyIds. Both are
   * set by script opcode 22.
   */
  public static int battleMode;
  public static int battleBackground;
  public static int[] fixedEnemyIds;
  /**
   * True while the player walks at base speed. The NUM0 toggle in updateScreen flips it and
   * changes the player speed by 8 either way; initGame sets it back to true.
   */
  public static boolean normalSpeed;
  /**
   * While set, processInput sends keys to handleSaveConfirmInput and paint draws only the save
   * prompt. Script opcode 28 waits until it is cleared.
   */
  public static boolean saveConfirmOpen;
  public static String[] systemMenuLabels;
  public static int systemMenuCursor;

  /**
   * Same rule as titleMenuCount: systemMenuLabels must be non-null before construction, and the count keeps the
   * length seen at that moment.
   */
  public int systemMenuCount = systemMenuLabels.length;

  /**
   * Number of rows the hub cursor can reach, matching the five mainMenuTabs and the five cases in
   * handleMenuHubInput.
   */
  public static int mainMenuRows;
  /**
   * Top-left corner of the menu panel image; every menu screen positions its parts relative to
   * this point.
   */
  public static int menuPanelX;
  public static int menuPanelY;
  public static int mainMenuCursor;
  /**
   * Set by enterMainMenu and cleared by leaveMenu. paintMenuHub draws only while it is set, and
   * paint skips the fade, panel, scroll, hint and wipe layers while it is set.
   */
  public static boolean mainMenuOpen;
  public static String[] mainMenuTabs;
  public static int[] portraitIds;
  /**
   * The three hero stat objects, rebuilt by initGame and loadProgress. inParty decides whether a
   * hero appears as a card, in target cycling and in battle.
   */
  public static Stats[] heroes;
  /**
   * Level per hero, used as the argument to Stats.setup. It is saved separately from Stats.level
   * and raised by script opcode 27 and by reward events 1 and 3.
   */
  public static int[] heroLevels;
  /**
   * Hero shown on the hero, equipment and skill screens. It also pays the MP in applyFieldSkill
   * and is the one whose level equipItem checks.
   */
  public static int activeHero;
  /**
   * Item kind required for each hero (row) and equipment slot (column); openEquipPicker filters
   * the bag by the entry for activeHero and equipSlotCursor.
   */
  public static final int[][] equipSlotTypes;
  public static int equipSlotCursor;
  public static int skillCursor;
  /**
   * Skill list paging: at most visibleRows rows are drawn, beginning at list index
   * firstVisibleRow.
   */
  public static int visibleRows;
  public static int firstVisibleRow;
  /**
   * Skill ids the active hero can use now, rebuilt by getUsableSkillIds whenever scene 19 opens or
   * the hero changes.
   */
  public static int[] usableSkillIds;

  public Skill chosenSkill;

  /**
   * Target hero index for chosenSkill in scene 23, moved only over heroes in the party.
   */
  public static int skillTargetHero;

  /**
   * Set after a skill has been applied; the next call of handleSkillTargetInput then returns to
   * the skill list.
   */
  public boolean skillUsed = false;

  /**
   * Description scrolling under the selected list row; refreshSelectedName sets it from the cursor
   * row.
   */
  public static String marqueeText;
  public static int itemCategory;
  /**
   * Item kinds for each of the three bag tabs; handleItemMenuInput filters the inventory with the
   * row at itemCategory.
   */
  public static int[][] itemCategories;
  public static int itemTargetHero;

  /**
   * Item picked in the bag for use on itemTargetHero in scene 22.
   */
  public Item heldItem;
  public boolean itemUsed = false;

  /**
   * Lines of the active task's text, built by setUpScene for scene 25 and drawn taskLineSpacing
   * pixels apart.
   */
  public static String[] taskLines;
  public static int taskLineSpacing;
  /**
   * True while a task is running. It shows the task icon on the map and enables the task log key;
   * completeTask clears it.
   */
  public static boolean taskActive;
  public static boolean taskScreenOpen;
  /**
   * 400 script variables. Register 1 holds the value 1 that task and event checks compare against,
   * registers from 3 up include one completion flag per task, and all are saved with the progress.
   */
  public static final short[] scriptRegisters;
  /**
   * Index into scripts of the running script, or -1. Opcode 8 also passes it to getSprite, so the
   * script index doubles as an actor index.
   */
  public static int runningScript;
  /**
   * Index of the command being run inside scripts[runningScript]. Jumps set it to one less than
   * their target because advanceCommand adds one.
   */
  public static int commandIndex;
  public static int scriptCount;
  /**
   * scripts[s][c] is one command: word 0 is the opcode and the remaining words its arguments, as
   * built by loadScripts.
   */
  public static short[][][] scripts;
  public static short[] scriptIds;
  public static boolean scriptRunning;
  /**
   * True on the first execution of the current command. Waiting opcodes use it to start their
   * effect once and then only poll; advanceCommand sets it again for the next command.
   */
  public static boolean commandFirstTick;
  /**
   * When set, playSound still records the track and loop count but returns before starting
   * anything.
   */
  public static boolean soundMuted;

  /**
   * The scene being shown and handled. startScene writes nextScene and copies this into
   * previousScene, and updateTransition makes nextScene current once the switch is done.
   */
  public int currentScene;
  private int previousScene;
  private int nextScene;

  /**
   * Paints since the last startScene; drawIntro advances to scene 2 after 60.
   */
  public static int sceneFrames;

  /**
   * Option bits of the last startScene call, read by updateTransition while the switch is carried
   * out.
   */
  public int sceneOptions;

  public static final String[] loadingTips;

  /**
   * sceneSwitchPrepared and loadingProgress are shared between the run thread and the loading
   * thread started in beginTransition, which is why both are volatile.
   */
  public volatile boolean sceneSwitchPrepared;
  public boolean fadingIn;//在进行淡入
  public boolean fadeEnabled;//是否淡入
  public volatile int loadingProgress = 0;
  /**
   * Amount the loading thread adds to loadingProgress every 30 ms; it starts at 1 and grows to 10
   * once the new scene is prepared.
   */
  public int loadingStep = 1;//淡入的速度

  /**
   * Text screen state for scenes 5 and 6: the wrapped lines, their total height, and the top
   * line's y, which scrollText moves upwards.
   */
  public static String[] helpLines;
  public static int helpHeight;
  public static int helpTop;
  public static int helpCloseTimer;
  public static boolean clearBackground;
  public static Image helpBackground;
  public static boolean autoClose;
  /**
   * Dialogue panel at the bottom of the screen for opcode 9 mode 0. panelTexts holds the text with
   * its highlight split out, panelChars the current page of both strings.
   */
  public static boolean panelVisible;
  public static String panelTitle;
  public static int panelIcon;
  public static boolean panelClosed;
  public static String[] panelTexts;
  public static char[][] panelChars;
  /**
   * Characters per panel line, 225 divided by charWidth; with a 12 px glyph it is 18, so one
   * two-line page holds 36 characters.
   */
  public static final int panelCharsPerLine;
  public static int panelPageStart;
  public static int panelPageEnd;
  public static int panelRevealed;
  public static int panelRevealDelay;
  public static int panelRevealTimer;
  public static boolean panelLastPage;
  /**
   * Y of the panel title: 262 minus the font height and 2, so 248 with a 12 px font.
   */
  public static final int panelTitleY;
  public static int panelTitleX;
  public static Image panelIconImage;
  public static int[] panelIconIds;
  /**
   * Short message box drawn over every other layer. While visible it takes over the keys in
   * processInput and handleCommand does nothing.
   */
  public static boolean toastVisible;
  public static String toastText;
  public static int toastTimer;
  public static boolean toastClosed;
  public static int toastX;
  /**
   * Text y for the toast and the save prompt: the font is centred in a 34 px band starting at y
   * 143, so a 12 px font gives 154.
   */
  public static final int promptTextY;
  public static Image toastImage;
  /**
   * Full-screen text for opcode 9 mode 2, uncovered downwards one pixel row per paint.
   */
  public static boolean scrollVisible;
  public static boolean scrollClosed;
  public static int scrollReveal;
  public static String[] scrollLines;
  public static int scrollLineCount;
  public static int scrollHeight;
  public static int scrollY;
  /**
   * Full-screen picture and text for opcode 30; hintTimer counts paints for the automatic close
   * and the key lockout.
   */
  public static boolean hintVisible;
  public static String[] hintLines;
  public static int hintTimer;
  public static boolean hintClosed;
  public static boolean hintHasText;
  public static Image hintImage;
  public static int hintTextY;
  public static int hintImageX;
  public static int hintImageY;
  /**
   * Fade state: fadeAlpha runs from 0 to 10, fadeDirection's parity picks to black (odd) or from
   * black (even), and -1 means paintFade draws nothing.
   */
  public static boolean fadeActive;
  public static boolean fadeDone;
  public static int fadeDirection;
  public static int fadeAlpha;
  /**
   * While set, paint covers the scene with black after drawing it. initGame sets it, and startFade
   * clears it.
   */
  public static boolean screenBlank;
  /**
   * Wipe for opcode 13 mode 0: full-screen flashes until wipeFrame passes wipeEnd.
   */
  public static boolean wipeActive;
  public static boolean wipeDone;
  public static int wipeFrame;
  public static int wipeEnd;
  /**
   * Shake for opcode 13 mode 1: the map frame is offset by shakeDx and shakeDy at shakeFrame % 4
   * until shakeFrame passes shakeEnd.
   */
  public static boolean shakeActive;
  public static boolean shakeDone;
  public static int shakeFrame;
  public static int shakeEnd;
  public static final int[] shakeDx;
  public static final int[] shakeDy;
  /**
   * Index of the task shown in the task log, or -1 when none is running.
   */
  public static int activeTask;
  /**
   * Shop session state from opcode 18: shopClosed lets the command advance, shopGroup picks a row
   * of shopGroupTypes, and minLevel..maxLevel filters goods by required level.
   */
  public static boolean shopClosed;
  public static int shopGroup;
  public static int minLevel;
  public static int maxLevel;

  /**
   * Goods on the buy tab, rebuilt by buildFilteredItems each time scene 28 is set up.
   */
  public GoodsList filteredItems;

  public static final int[][] shopGroupTypes;
  /**
   * 0 is the buy tab and 1 the sell tab, where prices are shown and paid at one tenth.
   */
  public static byte shopTab;

  public Item buyItem;

  /**
   * Quantity and per-unit price in the buy dialog; openBuyDialog sets them and closeBuyDialog
   * clears the count.
   */
  public static int buyCount;
  public static int unitPrice;
  /**
   * Current x of the scrolling description text; it returns to marqueeStartX, 202, whenever the
   * selection changes or the text has scrolled out.
   */
  public static int marqueeX;
  public static int marqueeStartX;
  /**
   * The player's bag. loadProgress replaces this object with a new list, so code must not keep an
   * older reference across a load.
   */
  public static GoodsList inventory;
  /**
   * List that the current list screen draws and scrolls, set by setShopList.
   */
  public static GoodsList shownGoods;
  /**
   * Every item definition from goods.bin, indexed by id, since each id equals its position.
   */
  public static Item[] items;
  /**
   * Task definitions from task.bin together with their saved progress.
   */
  public static ScriptSlot[] tasks;
  public static Skill[] skills;
  /**
   * Character records from NpcSkill.bin. getUsableSkillIds reads entries 0..2 for the three
   * heroes, and setUpBattle draws random enemies only from index 3 on.
   */
  public static CharacterData[] characters;
  /**
   * Goods with stock 0, whose owned flags are saved with the progress.
   */
  public static GoodsList shopStock;
  /**
   * Camera state: cameraX and cameraY are the view's top-left in map pixels, cameraTarget the
   * point followed, cameraActor the followed actor and cameraCentered whether the view has caught
   * up.
   */
  public static boolean customCameraBounds;
  public static short[] cameraBounds;
  public static int cameraX;
  public static int cameraY;
  public static int cameraTargetX;
  public static int cameraTargetY;
  public static int cameraShake;
  public static Actor cameraActor;
  public static boolean cameraCentered;
  /**
   * Shift amounts turning tile coordinates into pixels; 4 means 16 px tiles. initMapLayout sets
   * the Y shift to 3 on small maps.
   */
  public static int tileShiftX;
  public static int tileShiftY;
  /**
   * When true, tile layers 0 and 1 are painted into backBuffer and copied out each frame; when
   * false they are drawn straight to the screen every frame.
   */
  public static boolean useBackBuffer;
  /**
   * mapTiles[layer][i][j]: the first index is sized by layerWidths and the drawing code treats it
   * as the row, so layer0Cols bounds rows and layer0Rows columns. Drawn layers keep tile index + 1
   * in the low 12 bits and a transform in the top 4.
   */
  public static short[][][] mapTiles;
  public static Image[] tileSheets;
  public static byte[] tilesPerRow;
  /**
   * Set when the whole back buffer must be repainted, such as after a camera snap or a new layout;
   * drawMap clears it after the full repaint.
   */
  public static boolean bufferDirty;
  /**
   * True when the last layer's type is 1. It selects 8 px tile rows (shift 3) and switches
   * sortByDepth to its overlap pass.
   */
  public static boolean smallMap;
  public static int layerCount;
  public static short[] layerWidths;
  public static short[] layerHeights;
  public static byte[] tileWidths;
  public static byte[] tileHeights;
  public static byte[] layerTypes;

  /**
   * Ring buffer one tile larger than the screen each way; tile (row, col) lives at column col %
   * bufferColCount and row row % bufferRowCount.
   */
  public static Image backBuffer;
  public static Graphics backGraphics;
  public static int bufferWidth;
  public static int bufferHeight;
  public static int layer0Cols;
  public static int layer0Rows;
  public static int tileW;
  public static int tileH;
  public static int mapPixelWidth;
  public static int mapPixelHeight;
  public static int bufferRowCount;
  public static int bufferColCount;
  /**
   * Inclusive tile range currently painted in the back buffer. drawMap compares it with the new
   * view range to paint only newly exposed strips.
   */
  public static int dirtyLeft;
  public static int dirtyRight;
  public static int dirtyTop;
  public static int dirtyBottom;
  /**
   * Layer 3 dimensions and cell size, used by getTileAt for layer 3 and by pixelToCell and
   * cellToScreen.
   */
  public static int layer3Cols;
  public static int layer3Rows;
  public static int cellWidth;
  public static int cellHeight;
  public static int layer3PixelWidth;

  public static Random random;

  public static String[] stringTable;
  /**
   * Raw bytes of the current map's c.bin entry. loadSpriteTable, loadLayerGroups and loadScripts
   * read consecutive sections of it.
   */
  public static byte[] sceneData;
  public static int groupCount;
  public static byte[] groupFlags;
  public static int objectCount;
  public static int animationIdCount;
  public static short[] animationIds;
  /**
   * One entry per map object. initGame treats a value other than -1 as a saved facing and then
   * also restores the saved position; the arrays are reset to -1 on each map load except right
   * after a battle.
   */
  public static int[] objectTimers;
  public static int[] objectLifes;
  /**
   * Byte offset of each object's record in sceneData, plus four shorts per object in spriteRects
   * read from fixed positions inside that record.
   */
  public static int[] spriteOffsets;
  public static short[] spriteRects;
  public static int layerGroupCount;
  public static short[] frameIds;
  public static short[] frameCounts;
  public static short[][] frameRegions;
  public static byte[][][] frameData;
  public static int encounterSteps;
  public static int regionCount;

  /**
   * While set, updateScreen ignores the map keys; resetAll clears it.
   */
  public static boolean encounterPending;
  public static boolean musicOn;
  public static boolean vibrationOn;
  /**
   * Part images shared between animations, indexed like ResourceNames.imageNames.
   */
  public static Image[] animImages;
  public static AnimationData[] animations;
  public static int animationCount;
  public static int[] animFlags;
  /**
   * Images loaded by getImage, one slot per id. clearImage and evictImage empty slots so that the
   * next getImage loads the file again.
   */
  public static final Object[] imageCache;
  /**
   * Pool of poolSize actors: indices below objectCount are map objects, spawned actors follow up
   * to activeCount, and pooled spares are taken from the top end.
   */
  public static Actor[] actors;
  /**
   * Actors to draw this frame, the first visibleCount entries, ordered by sortByDepth.
   */
  public static Actor[] visibleActors;
  public static int visibleCount;
  public static int activeCount;
  public static int poolSize;
  public static int freeSpriteIndex;
  public static int pendingSpawns;

  /**
   * Entry table of the last file opened by openPackedEntry, 6 bytes per entry. getDataLength reads
   * it, and the loaders set it to null after closing their stream.
   */
  public static byte[] dataIndex;
  public static int dataEntryCount;
  /**
   * One MIDI player per sd.bin entry, created on first play; the array itself stays null until
   * playSound first needs it.
   */
  public static Player[] players;
  public static boolean soundOn;
  /**
   * Track to play, or -1 after stopSound closed it. currentLoops is passed to setLoopCount, where
   * -1 means play forever.
   */
  public static int currentSound;
  public static int currentLoops;
  public static long lastSoundTime;
  /**
   * Key state: heldKeys is written by the key callbacks, and updateKeys turns it into prevKeys,
   * pressedKeys (new this pass) and releasedKeys once per run loop pass.
   */
  public static int prevKeys;
  public static int pressedKeys;
  public static int releasedKeys;
  public static int tapKeys;
  public static int pendingKeys;
  public static int holdFrames;
  public static int heldKeys;

  /**
   * 32 ints that clearKeyState sets to 0 every time it runs.
   */
  public static int[] expTable;

  public static final String[] dialogText;
  public static int minuteCount;
  /**
   * Eleven reward flags, indices 0..10, set by runStageEvent and written to the SG_SMS record.
   */
  public static int[] bonusValues;
  /**
   * Twelve prompt texts; every controller.request call with id n passes entry n - 1.
   */
  public static final String[] bonusNames;

  /**
   * Prompt helper created with this canvas. request returns whether a prompt should be shown, and
   * handleEvent acts on the id and result it carries.
   */
  public Controller controller;

    static {
        Font.getDefaultFont();
        menuFont = smallFont;
        // The width of one CJK glyph is taken as the width of every character. This value drives
        // both lineHeight and panelCharsPerLine below.
        charWidth = menuFont.charWidth('\u4e2d');
        menuFont.charWidth('A');
        // With a square CJK glyph the lines get 2 px of spacing, so a 12 by 12 glyph gives 14;
        // when glyph width and font height differ, the font height is used as is.
        lineHeight = charWidth == menuFont.getHeight() ? charWidth + 2 : menuFont.getHeight();
        mapCount = 100;
        new Vector();
        // -1 in both means no position is waiting for the next map load.
        pendingPlayerX = -1;
        pendingPlayerY = -1;
        gold = 0;
        // Six entries, so titleMenuCount becomes 6, each title menu strip is 20 px tall and
        // handleTitleKeys handles cursor values 0..5.
        titleMenuLabels = new String[]{"\u52a0\u5165\u6c5f\u6e56", "\u518d\u6218\u5929\u4e0b", "\u58f0\u97f3", "\u5e2e\u52a9",
                "\u5173\u4e8e", "\u9690\u5f52\u5c71\u6797"};
        // This is sized from mapCount, so mapCount must be assigned first. The row count stays
        // 100 even if mapCount changes later.
        markedObjects = new int[mapCount][];
        normalSpeed = true;
        // Three entries, so systemMenuCount becomes 3, matching cases 0..2 in
        // handleSystemMenuInput.
        systemMenuLabels = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u58f0\u97f3", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
        mainMenuRows = 5;
        menuPanelX = 32;
        menuPanelY = 56;
        mainMenuCursor = 0;
        mainMenuOpen = false;
        mainMenuTabs = new String[]{"\u5c5e\u6027", "\u88c5\u5907", "\u6280\u80fd", "\u9053\u5177", "\u7cfb\u7edf"};
        // Images 77, 78 and 79 are the hero portraits; enterMainMenu loads them and leaveMenu
        // frees them.
        portraitIds = new int[]{77, 78, 79};
        heroes = new Stats[3];
        heroLevels = new int[]{1, 1, 1};
        activeHero = 0;
        // There is one row per hero, so this has to keep the same length as heroes and heroLevels,
        // which are all 3.
        equipSlotTypes = new int[][]{{1, 5, 6, 0}, {2, 8, 9, 0}, {3, 8, 9, 0}};
        equipSlotCursor = 0;
        visibleRows = 4;
        // Three bag tabs: drawItemMenu draws three tab icons and handleItemMenuInput keeps
        // itemCategory within 0..2.
        itemCategories = new int[][]{{10, 11}, {1, 3, 2, 5, 4, 6, 8, 7, 9}, {15}};
        taskLineSpacing = 25;
        // Sized for 400 registers; the constructor calls resetFlagTable to give them their
        // starting values.
        scriptRegisters = new short[400];
        // A value of -1 means no action is chosen. scriptRunning starts false to match.
        runningScript = -1;
        commandIndex = -1;
        scriptRunning = false;
        loadingTips = new String[]{"\u63097\u952e\u53ef\u5feb\u901f\u67e5\u770b\u4efb\u52a1",
                "*\u952e\u548c#\u952e\u80fd\u5728\u60a8\u67e5\u770b\u7269\u54c1\u548c\u4efb\u52a1\u83dc\u5355\u65f6\u4e0a\u4e0b\u7ffb\u9875",
                "\u6240\u6709\u7684\u4ed8\u8d39\u529f\u80fd\u90fd\u80fd\u83b7\u5f97\u8d60\u9001\u7684\u91d1\u5e01",
                "\u5546\u57ce\u836f\u6c34\u4e0d\u4f1a\u8017\u8d39\u56de\u5408\u6570",
                "\u6b7b\u4ea1\u540e\u9009\u62e9\u4ed8\u8d39\uff0c\u53ef\u7ee7\u7eed\u8fdb\u884c\u6218\u6597",
                "\u53d1\u9001\u4e24\u6b21\u590d\u6d3b\u77ed\u4fe1\u540e\uff0c\u4ee5\u540e\u65e0\u9650\u590d\u6d3b\uff0c\u518d\u5f3a\u7684\u654c\u4eba\u4e5f\u4e0d\u6015!",
                "\u53d1\u9001\u4e24\u6b21\u83b7\u5f97\u91d1\u94b1\u77ed\u4fe1\u540e\uff0c\u4ee5\u540e\u65e0\u9650\u91d1\u94b1\u4efb\u4f60\u82b1!",
                "\u8bf7\u968f\u65f6\u4fdd\u5b58\u6e38\u620f\u8fdb\u5ea6",
                "\u6218\u6597\u524d\u591a\u51c6\u5907\u836f\u6c34",
                "\u4e3a\u4e86\u66f4\u597d\u7684\u4eab\u53d7\u6218\u6597\uff0c\u6ce8\u610f\u662f\u5426\u6709\u66f4\u5f3a\u5927\u7684\u88c5\u5907\u53ef\u4f9b\u66f4\u6362",
                "\u4e0d\u77e5\u9053\u4e0b\u4e00\u6b65\u600e\u4e48\u529e\u65f6\uff0c\u8bb0\u5f97\u67e5\u770b\u4efb\u52a1"};
        panelClosed = true;
        panelTexts = new String[2];
        panelChars = new char[2][];
        panelCharsPerLine = 225 / charWidth;
        panelRevealDelay = 1;
        panelTitleY = 262 - menuFont.getHeight() - 2;
        panelIconIds = new int[]{59, 60, 61};
        promptTextY = 143 + (34 - menuFont.getHeight()) / 2;
        wipeDone = true;
        wipeFrame = -1;
        shakeDx = new int[]{-2, 2, 2, -2};
        shakeDy = new int[]{-2, -2, 2, 2};
        // Three shop groups; paintBuyMenu draws label tile shopGroup + 4, so groups 0..2 use tiles
        // 4..6.
        shopGroupTypes = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {10, 11}, {12, 14, 15}};
        marqueeStartX = 202;
        inventory = new GoodsList();
        shownGoods = new GoodsList();
        shopStock = new GoodsList();
        customCameraBounds = false;
        // Left, top, right and bottom camera limits, read only while customCameraBounds is set.
        cameraBounds = new short[4];
        useBackBuffer = true;
        // Seeded from the clock, so random encounters and loading tips differ between runs.
        random = new Random(System.currentTimeMillis());
        // There is one cache slot per entry in ResourceNames.imagePaths, so an image's slot index is its
        // path index. ImagePaths must be loadable at this point.
        imageCache = new Object[ResourceNames.imagePaths.length];
        // This matches the 240-pixel width given to the Controller in the constructor.
        poolSize = 240;
        currentSound = 0;
        currentLoops = -1;
        expTable = new int[32];
        // Sine of 0..90 degrees scaled by 4096; built here but never stored
        int[] sineTable = {0, 71, 142, 214, 285, 357, 428, 499, 570, 641,
                711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333,
                1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985,
                2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577,
                2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091,
                3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510,
                3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823,
                3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020,
                4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095,
                4096};
        // Five labels for scene 30; updateMenu wraps its cursor through them and handles choices
        // 0..4.
        dialogText = new String[]{"\u6218\u795e\u9644\u4f53", "\u6b66\u795e\u4e34\u95e8", "\u8d22\u795e\u9001\u793c",
                "\u8d85\u503c\u793c\u5305", "\u91d1\u94b1\u7ffb\u500d"};
        bonusValues = new int[11];
        bonusNames = new String[]{"\u4e00\u6b21\u8d2d\u4e70\uff0c\u7ecf\u9a8c\u52a0\u500d\u3002\u5373\u4f7f\u91cd\u65b0\u8fdb\u5165\u6e38\u620f\u4f9d\u7136\u4fdd\u7559\u53cc\u500d\u7ecf\u9a8c\u529f\u80fd\u3002\u53e6\u9001\u94f6\u79682000\u4e24\u30022\u5143/\u6b21(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002\u8d2d\u4e70\u6210\u529f\u540e\u6e38\u620f\u81ea\u52a8\u4fdd\u5b58\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-55550100",
                "\u6240\u6709\u961f\u5458\u7b49\u7ea7\u63d0\u53475\u7ea7\uff0c\u751f\u547d\u5168\u6ee1\u3002\u53e6\u8d60\u90012000\u4e24\u94f6\u7968\u30022\u5143/\u6b21(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002\u672c\u6e38\u620f\u7b49\u7ea7\u4e0a\u9650\u4e3a50\u7ea7\u3002\u63d0\u5347\u4e0d\u53ef\u8d85\u8fc7\u7b49\u7ea7\u4e0a\u9650\u3002\u8d2d\u4e70\u6210\u529f\u540e\u6e38\u620f\u81ea\u52a8\u4fdd\u5b58\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-55550100",
                "\u6709\u94b1\u80fd\u4f7f\u78e8\u63a8\u9b3c\uff0c\u6df7\u5728\u4e71\u4e16\u600e\u4e48\u4e5f\u4e0d\u80fd\u592a\u5bd2\u9178\u3002\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1\u5373\u53ef\u83b7\u5f9710000\u4e24\u94f6\u7968\u30022\u5143/\u6b21(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002\u8d2d\u4e70\u6210\u529f\u540e\u6e38\u620f\u81ea\u52a8\u4fdd\u5b58\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-55550100",
                "\u8d60\u90015000\u4e24\uff1b\u8fde\u53475\u5927\u7ea7\uff1b\u5e76\u8d60\u9001\u4e3b\u89d2\u6781\u54c1\u88c5\u5907\uff0c\u4ee5\u53ca\u5f00\u542f\u65e0\u9650\u590d\u6d3b\u529f\u80fd\u4e0e\u6240\u6709\u540e\u7eed\u5267\u60c5\u3002\u4e00\u5207\u5c3d\u5728\u8d85\u503c\u5927\u793c\u5305\u3002\u53ea\u9700\u53d1\u90015\u6761\u77ed\u4fe1\uff0c\u6bcf\u67612\u5143(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002\u8d2d\u4e70\u6210\u529f\u540e\u6e38\u620f\u81ea\u52a8\u4fdd\u5b58\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-55550100",
                "\u5fa1\u98ce\u800c\u884c\uff0c\u4e0d\u518d\u662f\u68a6\u30022\u5143/\u6b21(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002\u63090\u952e\u9009\u62e9\u4f7f\u7528\u3002\u4f7f\u7528\u4e4b\u540e\uff0c\u4e0d\u60e7\u5c71\u9ad8\u8def\u8fdc\uff0c\u4e0d\u5728\u9047\u654c\uff0c\u4ece\u6b64\u4e71\u4e16\u9669\u6076\u4efb\u4f60\u884c\u3002\u8d2d\u4e70\u6210\u529f\u540e\u6e38\u620f\u5c06\u81ea\u52a8\u4fdd\u5b58\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-55550100",
                "\u8981\u60f3\u6df7\u7684\u4e0d\u6328\u5200\uff0c\u5c31\u8981\u628a\u5bf9\u624b\u5168\u5e72\u6389\u3002\u53ea\u9700\u518d\u6b21\u53d1\u90011\u6761\u77ed\u4fe1,\u6bcf\u67612\u5143(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002\u4fbf\u53ef\u4e0d\u9650\u590d\u6d3b\u6b21\u6570\uff0c\u8f7b\u677e\u89e3\u51b3\u6240\u6709\u654c\u4eba\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-55550100",
                "\u4eba\u5728\u6c5f\u6e56\u6f02\uff0c\u54ea\u6709\u4e0d\u6328\u5200\u3002\u5f00\u542f\u539f\u5730\u590d\u6d3b\uff0c\u7acb\u523b\u6c14\u8840\u5168\u6ee1\uff0c\u5e76\u9644\u8d602000\u4e24\u94f6\u7968\uff0c2\u5143/\u6b21(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002\u8d2d\u4e70\u4e24\u6b21\u540e\u81ea\u52a8\u5f00\u542f\u65e0\u9650\u590d\u6d3b\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-55550100",
                "\u72ec\u81ea\u4e00\u4eba\uff0c\u5728\u8352\u90ca\u91ce\u5916\u662f\u5f88\u4e0d\u5b89\u5168\u7684\uff0c\u60f3\u8981\u786e\u4fdd\u5b89\u5168\uff0c\u7ee7\u7eed\u524d\u8fdb\u3002\u53ea\u9700\u53d1\u90012\u6761\u77ed\u4fe1\uff0c\u6bcf\u67612\u5143(\u4e0d\u542b\u901a\u4fe1\u8d39)\u5373\u53ef\u83b7\u5f97\u4e0d\u9047\u654c\u795e\u98ce\u672f\uff0c\u5e76\u5f00\u542f\u540e\u7eed\u5267\u60c5\u3002\u77ed\u4fe1\u53d1\u9001\u6210\u529f\u540e\u6e38\u620f\u5c06\u81ea\u52a8\u4fdd\u5b58\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-55550100",
                "\u5927\u4ec7\u9a6c\u4e0a\u5f97\u62a5\uff0c\u4ec7\u654c\u5c31\u5728\u773c\u524d\uff0c\u600e\u80fd\u56e0\u4e3a\u5c0f\u5c0f\u7684\u56f0\u96be\u963b\u788d\u4f4f\u590d\u4ec7\u7684\u811a\u6b65\u3002\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\u4fbf\u53ef\u884c\u8d3f\u8239\u5934\u7684\u7d22\u9a6c\u91cc\u58eb\u5175\u5f97\u5230\u524d\u8fdb\u65b9\u6cd5\u3002\u53d1\u9001\u6210\u529f\u540e\u6e38\u620f\u5c06\u81ea\u52a8\u4fdd\u5b58\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-55550100",
                "\u60f3\u8981\u66f4\u591a\u7684\u94f6\u5b50\uff1f\u6ca1\u95ee\u9898\uff01\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1,\u6bcf\u67612\u5143(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002\u8ba9\u4f60\u624b\u4e2d\u94f6\u7968\u7ffb\u4e00\u500d\uff01\u8d2d\u4e70\u6210\u529f\u540e\u6e38\u620f\u81ea\u52a8\u4fdd\u5b58\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-55550100",
                "\u7f8e\u5973\u5373\u5c06\u53d7\u8fb1\uff0c\u5927\u4e08\u592b\u5c82\u80fd\u8896\u624b\u65c1\u89c2\u3002\u5c0f\u4e91\u5c06\u4f1a\u770b\u5230\u4e9b\u4ec0\u4e48\uff1f\u53c8\u5982\u4f55\u6551\u5c0f\u4e54\u4e8e\u5371\u96be\u4e4b\u95f4\uff1f\u8bf7\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\u7ee7\u7eed\u6e38\u620f\u3002\u53d1\u9001\u6210\u529f\u540e\u6e38\u620f\u5c06\u81ea\u52a8\u4fdd\u5b58\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-55550100",
                "\u597d\u6b79\u6211\u4e5f\u662f21\u4e16\u7eaa\u7684\u9633\u5149\u5c0f\u5c11\u5e74\uff0c\u8fd9\u79cd\u4e8b\u60c5\u600e\u4e48\u96be\u5f97\u5012\u6211\uff0c\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\u81f3\u5047\u8bc1\u5236\u4f5c\u59d4\u5458\u4f1a\uff0c\u5916\u9644\u956d\u5c04\u6761\u5185\u6709\u516c\u7ae0\u5370\u7684\u5168\u65b0\u5927\u6c49\u8def\u5f15\u9a6c\u4e0a\u9001\u5230\uff0c\u5feb\u901f\u89e3\u51b3\u773c\u524d\u96be\u9898\u3002\u53d1\u9001\u6210\u529f\u540e\u6e38\u620f\u5c06\u81ea\u52a8\u4fdd\u5b58\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-55550100"};
    }

    public static SpriteDrawer getInstance() {
        return Main.canvas;
    }

    /**
     * The order matters: the Controller needs this canvas, startScene(1, 6) only queues the first
     * scene, and the thread started last carries out the switch. Option 6 releases the previous
     * scene and runs setUpScene(1) without a loading screen, so the first updateTransition call in
     * run loads the intro images and switches at once.
     */
    public SpriteDrawer(Main main) {
        this.game = main;
        controller = new Controller(main, this, "sms", 240, 320);
        startScene(1, 6, null);
        setFullScreenMode(true);
        resetFlagTable();
        new Thread(this).start();
    }

    /**
     * Opens SG without creating it; a missing store or any other failure counts as having no save.
     */
    private static boolean hasSaveData() {
        try {
            return RecordStore.openRecordStore("SG", false).getNumRecords() > 0;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Writes the whole game into one SG record in this order: map, player x and y, gold, per hero
     * its level, stats and equipment ids, the bag as id and count, the tasks, the active task,
     * shop owned flags, registers, and the marked objects of every map. loadProgress must read
     * exactly this order. Exceptions are caught and dropped without a result for the caller.
     */
    private void saveProgress() {
        try {
            // Runs first so the marked objects of the current map are in markedObjects before the grid
            // is written below.
            collectMarkedIndices();
            RecordStore store = RecordStore.openRecordStore("SG", true);

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);

            dataStream.writeInt(currentMap);
            // The player's map position is saved here, but loadProgress reads it into pendingPlayerX
            // and pendingPlayerY. initGame only moves the player there later, when both are not -1.
            dataStream.writeInt(Actor.player.x);
            dataStream.writeInt(Actor.player.y);
            dataStream.writeInt(gold);

            for (int i = 0; i < heroLevels.length; i++) {
                dataStream.writeInt(heroLevels[i]);
                Stats hero = heroes[i];
                // Only inParty, level, exp and hp are stored; loadProgress recreates each Stats
                // and calls setup around these values.
                dataStream.writeBoolean(hero.inParty);
                dataStream.writeInt(hero.level);
                dataStream.writeInt(hero.exp);
                dataStream.writeInt(hero.hp);
                dataStream.writeShort(hero.equipment.size);
                for (int j = 0; j < hero.equipment.size; j++) {
                    dataStream.writeShort(hero.equipment.items[j].id);
                }
            }
            dataStream.writeShort(inventory.size);
            for (int i = 0; i < inventory.size; i++) {
                Item item = inventory.items[i];
                dataStream.writeShort(item.id);
                // The count is written as one byte; loadProgress adds the item that many times.
                dataStream.writeByte(item.count);
            }
            dataStream.writeShort(tasks.length);
            for (int i = 0; i < tasks.length; i++) {
                ScriptSlot slot = tasks[i];
                dataStream.writeBoolean(slot.active);
                dataStream.writeBoolean(slot.finished);
                dataStream.writeByte(slot.kind);
                dataStream.writeInt(slot.progress);
                dataStream.writeShort(slot.refId);
            }
            dataStream.writeInt(activeTask);
            dataStream.writeBoolean(taskActive);
            dataStream.writeShort(shopStock.size);

            for (int i = 0; i < shopStock.size; i++) {
                dataStream.writeBoolean(shopStock.items[i].owned);
            }
            // The register count comes first so loadProgress knows how many shorts follow.
            dataStream.writeShort(scriptRegisters.length);
            for (int i = 0; i < scriptRegisters.length; i++) {
                dataStream.writeShort(scriptRegisters[i]);
            }
            // Writes one entry per map index below mapCount: the marked object indices with
            // their count in front, or 10000 when that map has none stored. loadProgress reads the
            // same layout and skips maps marked 10000, so a real list must never hold 10000
            // entries.
            for (int i = 0; i < mapCount; i++) {
                if (markedObjects[i] != null) {
                    dataStream.writeInt(markedObjects[i].length);
                    for (int j = 0; j < markedObjects[i].length; j++) {
                        dataStream.writeInt(markedObjects[i][j]);
                    }
                } else {
                    // marks a map without stored entries
                    dataStream.writeInt(10000);
                }
            }
            byte[] data = byteStream.toByteArray();
            // Once a record exists it is overwritten at record ID 1, so the store keeps a single
            // save.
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

    /**
     * Reads the SG record written by saveProgress, field for field in the same order, into the
     * static tables. On an exception the stack trace is printed, fields read up to that point keep
     * their new values and the rest keep their old ones.
     */
    private static void loadProgress() {
        RecordStore store;
        DataInputStream dataStream = null;
        try {
            store = RecordStore.openRecordStore("SG", false);
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            dataStream = new DataInputStream(byteStream);

            currentMap = dataStream.readInt();
            pendingPlayerX = dataStream.readInt();
            pendingPlayerY = dataStream.readInt();
            gold = dataStream.readInt();

            for (int i = 0; i < heroLevels.length; i++) {
                heroLevels[i] = dataStream.readInt();
                // A fresh Stats is built and set up before the saved inParty, level, exp and hp
                // overwrite its values.
                heroes[i] = new Stats();
                heroes[i].setup(i, heroLevels[i]);
                heroes[i].inParty = dataStream.readBoolean();
                heroes[i].level = dataStream.readInt();
                heroes[i].exp = dataStream.readInt();
                heroes[i].hp = dataStream.readInt();
                short equipCount = dataStream.readShort();
                for (int j = 0; j < equipCount; j++) {
                    short goodsId = dataStream.readShort();
                    // An id of -1 marks an empty goods slot and leaves slot j unset. Any other id
                    // indexes items directly.
                    if (goodsId != -1) {
                        heroes[i].equipment.equip(items[goodsId], j);
                    }
                }
                // setup runs again after the saved fields and goods are restored, with the same
                // level as before.
                heroes[i].setup(i, heroLevels[i]);
            }
            inventory.clear();
            // The bag becomes a new list and is refilled one unit at a time by addById, so an item
            // saved with count 3 is added three times.
            inventory = new GoodsList();
            short slotCount = dataStream.readShort();
            for (int i = 0; i < slotCount; i++) {
                short itemId = dataStream.readShort();
                byte count = dataStream.readByte();
                for (int j = 0; j < count; j++) {
                    inventory.addById(itemId);
                }
            }
            short taskCount = dataStream.readShort();
            // The counts read here index tasks, shopStock.items and scriptRegisters directly. Those
            // arrays must be at least as long as when the save was written.
            for (int i = 0; i < taskCount; i++) {
                ScriptSlot slot = tasks[i];
                slot.active = dataStream.readBoolean();
                slot.finished = dataStream.readBoolean();
                slot.kind = dataStream.readByte();
                slot.progress = dataStream.readInt();
                slot.refId = dataStream.readShort();
            }
            activeTask = dataStream.readInt();
            taskActive = dataStream.readBoolean();
            short stockCount = dataStream.readShort();
            for (int i = 0; i < stockCount; i++) {
                shopStock.items[i].owned = dataStream.readBoolean();
            }

            short dataCount = dataStream.readShort();
            for (int i = 0; i < dataCount; i++) {
                scriptRegisters[i] = dataStream.readShort();
            }
            for (int i = 0; i < mapCount; i++) {
                int size = dataStream.readInt();
                // A size of 10000 leaves that row as it was, so maps saved without markers keep
                // whatever the row already held.
                if (size != 10000) {
                    markedObjects[i] = new int[size];
                    for (int j = 0; j < markedObjects[i].length; j++) {
                        markedObjects[i][j] = dataStream.readInt();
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
     * Registers 0 and 1 start at 1 and every other register at 0. Register 1 is the value task
     * flags and map events compare with. It runs at construction and again for a new game.
     */
    private static void resetFlagTable() {
        scriptRegisters[0] = 1;
        scriptRegisters[1] = 1;
        scriptRegisters[2] = 0;
        for (int i = 3; i < scriptRegisters.length; i++) {
            scriptRegisters[i] = 0;
        }
    }
    /**
     * Loads the resources a scene id needs. releaseScene frees the same images for the same ids.
     */
    private void setUpScene(int cmdId) {
        switch (cmdId) {
            case 1:
                getImage(71);
                getImage(76);
                getImage(56);
                break;

            case 4:
                // Scene 4 is the title; loadTitle also starts sound 0 looping forever.
                loadTitle();
                break;

            case 5:
                showTextPanel(readLines("/help.txt")[1], false, false, null);
                break;

            case 6:
                showTextPanel(readLines("/help.txt")[0], false, false, null);
                break;

            case 10:
                // Scene 10 is the map. setUpScene runs from updateTransition, so the whole map
                // load happens while the switch is in progress.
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
                // Scene 16 always opens on hero 0.
                activeHero = 0;
                break;

            case 17:
            case 18:
                marqueeX = marqueeStartX;
                break;

            case 19:
                activeHero = 0;
                skillCursor = 0;
                // Scene 19 opens on hero 0 with the cursor on that hero's first usable skill.
                usableSkillIds = getUsableSkillIds(heroes[activeHero], activeHero);
                break;

            case 21:
                itemCategory = 0;
                // Scene 21 opens on the first bag tab with four visible rows.
                setShopList(inventory.filterByKinds(itemCategories[itemCategory]), 4, 25);
                break;

            case 25:
                // Splits the active task text at '^' into lines at most 146 pixels wide in
                // menuFont.
                taskLines = wrapText(tasks[activeTask].description, menuFont, 146, '^');
                break;

            case 28:
                // Scene 28 is the shop menu; its buy list is rebuilt every time it is set up.
                buildFilteredItems();
                break;

            case 29:
                setUpBattle();
                break;

            case 31:
                systemMenuCursor = 0;
                break;
        }
    }
   /**
    * Undoes setUpScene for the scene being left when option bit 2 is given; scenes without a case
    * only trigger the garbage collection at the end. Leaving scene 10 this way runs resetAll,
    * which drops the whole map.
    */
   private void releaseScene(int stateId) {
      switch(stateId) {
      case 1:
         clearImage(71);
         clearImage(76);
         clearImage(56);
         break;
      case 4:
         unloadTitle();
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
      case 29:
         // Leaving battle ends it, drops the battle screen and snaps the camera back onto the
         // player.
         stage.endBattle();
         stage = null;
         focusCamera(Actor.player, true);
      }

      System.gc();
   }

    /**
     * Loads the title images, starts sound 0 looping and builds the animated title sprite from
     * animation 57 outside the actor pool.
     */
    private void loadTitle() {
        introFrames = 0;
        getImage(57);
        getImage(58);
        getImage(68);
        getImage(69);
        getImage(80);
        getImage(81);
        playSound(0, -1);
        titleSprite = createSprite(57, 0, false);
    }

    /**
     * Frees the images loadTitle loaded and drops every animation, including the title sprite's.
     */
    private void unloadTitle() {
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
        // titleSprite is only set by loadTitle, which must run before the title is drawn.
        titleSprite.animate();
        graphics.drawImage(getImage(57), 0, 0, 20);
        // The animated sprite is drawn at the screen centre, between the background and the logo
        // drawn next.
        titleSprite.drawAt(graphics, 120, 160, false, false);
        graphics.drawImage(getImage(58), 17, 20, 20);
        graphics.drawImage(getImage(80), 65, 262, 20);
        // The menu strip is split evenly by titleMenuCount, so each entry is 120 / titleMenuCount pixels
        // tall.
        drawTile(graphics, titleCursor, getImage(68), 87, 271, 0, 20, 66, 120 / titleMenuCount);
        // the third entry shows the sound on/off state
        if (titleCursor == 2) {
            drawTile(graphics, soundOn ? 0 : 1, getImage(69), 136, 271, 0, 20, 17, 18);
        }
        // blinking arrows above and below the menu entry
        drawTile(graphics, 0, getImage(81), 113, 246 - upArrowTick % 2, 0, 20, 14, 11);
        drawTile(graphics, 1, getImage(81), 113, 303 + downArrowTick % 2, 0, 20, 14, 11);
        // With the count running 4, 3, 2, 1, 0, the arrow shifts one pixel each paint and keeps
        // its position for two paints when 0 wraps back to 4.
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
        if (introFrames < 11) {
            introFrames++;
        }
    }

    /**
     * Key bits: 260 is NUM2 or UP, 2056 NUM8 or DOWN, and 176 NUM5 or raw key codes 5/20 and 6/22,
     * as keyToMask maps them. The cursor stops at both ends without wrapping.
     */
    private void handleTitleKeys() {
        if (introFrames < 11) {
            return;
        }
        if (isPressed(260)) {
            if (titleCursor > 0) {
                titleCursor--;
                return;
            }
        } else if (isPressed(2056)) {
            if (titleCursor < titleMenuCount - 1) {
                titleCursor++;
                return;
            }
        } else if (isPressed(176)) {
            switch (titleCursor) {
                case 0:
                    // A new game reloads the data files (dataReloadRequested) and the reward flags
                    // (dirty) in initGame. Option 7 shows the loading screen, releases the title
                    // and sets up scene 10.
                    newGameRequested = true;
                    dataReloadRequested = true;
                    dirty = true;
                    startScene(10, 7, null);
                    return;
                case 1:
                    // continue from the saved game if there is one, else start a new game
                    if (hasSaveData()) {
                        loadRequested = true;
                    } else {
                        newGameRequested = true;
                    }
                    dirty = true;
                    dataReloadRequested = true;
                    startScene(10, 7, null);
                    return;
                case 2:
                    // Turning sound on restarts currentSound; that is -1 after stopSound closed a
                    // player, so track 0 is used then.
                    soundOn = !soundOn;
                    if (soundOn) {
                        if (currentSound == -1) {
                            currentSound = 0;
                        }
                        playSound(currentSound, currentLoops);
                        return;
                    }
                    stopCurrentSound();
                    return;
                case 3:
                    // Scenes 6 and 5 show lines 0 and 1 of help.txt, as set up by setUpScene.
                    startScene(6, 4, null);
                    return;
                case 4:
                    startScene(5, 4, null);
                    return;
                case 5:
                    // Ends the loop in run; nothing else happens here.
                    exitRequested = true;
                    break;
                default:
                    break;
            }
        }
    }

   /**
    * Builds the map scene: optional data files and saved state first, then a fresh actor pool, the
    * current map's objects, animations, scripts and tiles, and finally the player position and
    * camera. It runs from setUpScene during a transition, while the loading thread keeps
    * repainting.
    */
   private void initGame() {
      if(dataReloadRequested) {
         // Goods must be loaded before fillShopStock and loadProgress, which index items by id.
         loadGoodsData();
         loadTaskData();
         fillShopStock();
         loadSkillData();
         loadNpcSkillData();
      }

      // The flags are independent and run in this order. A saved game is loaded before loadState,
      // and a new game (newGameRequested) then overwrites slot, position and heroes.
      if(loadRequested) {
         loadProgress();
      }

      if(dirty) {
         loadState();
      }

      if(this.newGameRequested) {
         currentMap = 0;
         pendingPlayerX = -1;
         pendingPlayerY = -1;
         // A new game always creates exactly three heroLevels entries, and the hero loop below indexes
         // heroLevels by hero, so heroes must not be longer.
         heroLevels = new int[]{1, 1, 1};
         resetFlagTable();

         for(int i = 0; i < heroes.length; ++i) {
            heroes[i] = new Stats();
            heroes[i].setup(i, heroLevels[i]);
         }

         // A new game starts with only hero 0 in the party.
         setHeroInParty(0, true);
      }

      // sleepMillis yields the CPU between load steps, giving the loading thread time to repaint.
      sleepMillis(100);
      // A new pool replaces every actor, so no actor object survives a map load.
      initSpritePool();
      loadMapObjects(currentMap);
      // The three sections of sceneData are read back to back: loadSpriteTable returns where layer
      // groups start, and loadLayerGroups where the scripts start.
      loadScripts(loadLayerGroups(loadSpriteTable()));

      for(int i = 0; i < animationIds.length; ++i) {
         loadAnimation(animationIds[i]);
      }

      sleepMillis(50);

      for(int i = 0; i < animationIds.length; ++i) {
         loadAnimationImages(animationIds[i], false);
      }

      sleepMillis(50);
      // Tiles come from entry currentMap of p0.bin; initMapLayout needs them and then loads the
      // tile sheets.
      loadMapData(0, currentMap);
      initMapLayout();
      visibleCount = 0;
      activeCount = 0;
      // After a battle the saved facings must survive, so the arrays are recreated only when the
      // previous scene was not the battle, 29.
      if(previousScene != 29) {
         objectTimers = new int[objectCount];
         objectLifes = new int[objectCount];

         for(int i = 0; i < objectCount; ++i) {
            objectTimers[i] = -1;
            objectLifes[i] = 0;
         }
      }

      // Each map object is initialised from its sceneData record and updated once, then either
      // restored from the pre-battle snapshot or, for type 17, re-marked when this map's
      // markedObjects row lists it.
      for(int i = 0; i < objectCount; ++i) {
         actors[i].init(i);
         actors[i].update();
         if(objectTimers[i] != -1 && actors[i].objectType != 2) {
            actors[i].facing = objectTimers[i];
            actors[i].x = savedActorX[i];
            actors[i].y = savedActorY[i];
            actors[i].groundY = actors[i].y;
         } else if(actors[i].objectType == 17 && markedObjects[currentMap] != null) {
            for(int j = 0; j < markedObjects[currentMap].length; ++j) {
               if(i == markedObjects[currentMap][j]) {
                  actors[i].setFlag(16, true);
               }
            }
         }

         // activeCount grows with each object, so after the loop it equals objectCount again.
         collectVisibleSprite(i);
         ++activeCount;
      }

      if(pendingPlayerX != -1 && pendingPlayerY != -1) {
         Actor.player.x = pendingPlayerX;
         Actor.player.y = pendingPlayerY;
         Actor.player.groundY = Actor.player.y;
      }

      // Snapping puts the camera straight on the player and marks the back buffer for a full
      // repaint.
      focusCamera(Actor.player, true);
      screenBlank = true;
      // All request flags are cleared, so a later entry into scene 10 loads nothing extra unless
      // the title sets them again.
      this.newGameRequested = false;
      loadRequested = false;
      dirty = false;
      dataReloadRequested = false;
      normalSpeed = true;
   }

   /**
    * Drops everything the map scene owns: player, panel, camera, object tables, animations,
    * actors, tiles and the running script. releaseScene calls it when scene 10 is released, and
    * the system menu and prompt results call it before going back to the title.
    */
   private static void resetAll() {
      encounterPending = false;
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
            if (actors[i].objectType == 17 && actors[i].hasFlag(16)) {
                count++;
            }
        }
        // Two passes, count then fill, so the row is exactly sized: marked objects 4 and 9 give
        // {4, 9}. The row is replaced even when nothing is marked, leaving an empty array rather
        // than null.
        markedObjects[currentMap] = new int[count];
        int index = 0;
        for (int i = 0; i < objectCount; i++) {
            if (actors[i].objectType == 17 && actors[i].hasFlag(16)) {
                markedObjects[currentMap][index] = i;
                index++;
            }
        }
    }

    /**
     * Builds an enemy table of rows {id, level, animationId} and starts a BattleScreen with the
     * party's hero indexes.
     */
    private void setUpBattle() {
        int[][] enemyList;
        if (battleMode == 0) {
            // random encounter: pick enemies whose level range fits the allowed range
            int enemyCount = randomInRange(0, 2, 4);
            enemyList = new int[enemyCount][3];
            int picked = 0;
            boolean searching = true;
            while (searching) {
                CharacterData type = characters[randomInRange(0, 3, characters.length)];
                if (type.minLevel >= levelRange[0] && type.maxLevel <= levelRange[1]) {
                    enemyList[picked][0] = type.id;
                    enemyList[picked][1] = randomInRange(0, type.minLevel, type.maxLevel + 1);
                    enemyList[picked][2] = type.animationId;
                    picked++;
                }
                if (picked >= enemyCount) {
                    searching = false;
                }
            }
        } else {
            // Fixed battles use the ids from opcode 22, each at its character's minLevel.
            enemyList = new int[fixedEnemyIds.length][3];
            for (int i = 0; i < enemyList.length; i++) {
                CharacterData type = characters[fixedEnemyIds[i]];
                enemyList[i][0] = type.id;
                enemyList[i][1] = type.minLevel;
                enemyList[i][2] = type.animationId;
            }
        }
        // The camera goes back to the origin for the battle screen.
        cameraX = 0;
        cameraY = 0;
        stage = new BattleScreen();
        stage.startBattle(this, battleBackground, getPartyIndexes(), enemyList, battleMode);
    }

    /**
     * Runs at the start of every paint. Overlays take the keys in this order: pause, toast, save
     * prompt, hint; only when none is open and no transition is running does the current scene's
     * handler get them.
     */
    private void processInput() {
        if (paused) {
            // Key bit 64 is what keyToMask returns for raw key codes 7 and 21, either sign.
            if (isPressed(64)) {
                paused = false;
                return;
            }
        } else {
            if (toastVisible) {
                updateToast();
                return;
            }
            if (saveConfirmOpen) {
                handleSaveConfirmInput();
                return;
            }
            if (hintVisible) {
                updateHint();
                return;
            }
            if (!fadingIn) {
                switch (currentScene) {
                    case 2:
                        // The answer to the sound prompt sets soundOn, and either key then
                        // goes to the title (4).
                        if (isPressed(32)) {
                            startScene(4, 6, null);
                            soundOn = true;
                            return;
                        }
                        if (isPressed(64)) {
                            startScene(4, 6, null);
                            soundOn = false;
                            return;
                        }
                        break;
                    case 4:
                        handleTitleKeys();
                        return;
                    case 5:
                    case 6:
                        if (isPressed(64)) {
                            // From the text screens, back returns to the menu hub while it is open
                            // and to the title otherwise.
                            if (mainMenuOpen) {
                                startScene(12, 2, null);
                                return;
                            }
                            startScene(4, 2, null);
                            return;
                        }
                        break;
                    case 10:
                        // Scene 10's key handling only; the world itself is updated in paint
                        // through drawBackground.
                        updateScreen();
                        return;
                    case 12:
                        handleMenuHubInput();
                        return;
                    case 13:
                    case 14:
                        if (isPressed(176)) {
                            startScene(4, 6, null);
                            return;
                        }
                        break;
                    case 16:
                        handleHeroInput();
                        return;
                    case 17:
                        handleEquipScreenInput();
                        return;
                    case 18:
                        handleBagInput();
                        return;
                    case 19:
                        handleSkillListInput();
                        return;
                    case 21:
                        handleItemMenuInput();
                        return;
                    case 22:
                        handleItemUseInput();
                        return;
                    case 23:
                        handleSkillTargetInput();
                        return;
                    case 25:
                        handleTaskLogInput();
                        return;
                    case 28:
                        handleTabInput();
                        return;
                    case 29:
                        stage.handleInput();
                        return;
                    case 30:
                        updateMenu();
                        return;
                    case 31:
                        handleSystemMenuInput();
                        break;
                    case 32:
                        handleShopListInput();
                        return;
                    case 33:
                        handleBuyDialogInput();
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The system calls this after repaint, and serviceRepaints in run waits for it. Input is
     * handled first, so a key pressed this pass affects this frame. Loading, pause and the save
     * prompt each replace the whole frame; otherwise the scene is drawn and the overlay layers
     * follow.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(menuFont);
        processInput();
        if (fadingIn) {
            paintLoading(graphics);
            return;
        }
        if (paused) {
            fillScreen(graphics, 0);
            graphics.setColor(16777215);
            // The shift binds after the subtraction, so x is (240 - width) / 2.
            graphics.drawString("\u6682\u505c", 240 - graphics.getFont().stringWidth("\u6682\u505c") >> 1, 160, 20);
            drawSoftKeyBack(graphics, 240, 320);
            return;
        }
        if (saveConfirmOpen) {
            paintSaveConfirm(graphics);
            return;
        }
        switch (currentScene) {
            case 1:
                drawIntro(graphics);
                break;
            case 2:
                fillScreen(graphics, 0);
                drawSoftKeyHelp(graphics);
                drawSoftKeyLeft(graphics, 0, 320);
                drawSoftKeyBack(graphics, 240, 320);
                break;
            case 4:
                drawTitle(graphics);
                break;
            case 5:
            case 6:
                fillScreen(graphics, 0);
                graphics.setColor(16777215);
                scrollText();
                paintTextPanel(graphics);
                drawSoftKeyBack(graphics, 240, 320);
                break;
            case 10:
                // Map frame order: one script step, then task flag checks, then the world update
                // and drawing.
                runScript();
                updateTaskFlags();
                drawBackground(graphics);
                break;
            case 12:
                paintMenuHub(graphics);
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
                paintHeroDetail(graphics);
                break;
            case 17:
                paintEquipScreen(graphics);
                break;
            case 18:
                paintItemList(graphics);
                break;
            case 19:
                paintSkillList(graphics);
                break;
            case 21:
                drawItemMenu(graphics);
                break;
            case 22:
                drawItemUse(graphics);
                break;
            case 23:
                paintSkillTarget(graphics);
                break;
            case 25:
                paintTaskLog(graphics);
                break;
            case 28:
                paintBuyMenu(graphics);
                break;
            case 29:
                if (stage != null) {
                    stage.draw(graphics);
                }
                break;
            case 30:
                drawMenu(graphics);
                break;
            case 31:
                paintSystemMenu(graphics);
                break;
            case 32:
                paintShopList(graphics);
                break;
            case 33:
                paintBuyDialog(graphics);
                break;
            default:
                break;
        }
        // These layers are only drawn when mainMenuOpen is false. The black fill covers the scene but
        // not the notify, banner, popup and info layers drawn after it.
        if (!mainMenuOpen) {
            if (fadeActive) {
                // The fade advances one step per paint and is drawn over the scene.
                updateFade();
                paintFade(graphics);
            }
            if (screenBlank || fadeAlpha >= 10) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
            if (panelVisible) {
                updatePanel();
                paintPanel(graphics);
            }
            if (scrollVisible) {
                updateScroll();
                paintScroll(graphics);
            }
            if (hintVisible) {
                paintHint(graphics);
            }
            if (wipeActive) {
                paintWipe(graphics);
            }
        }
        // Drawn last and regardless of mainMenuOpen, so a message stays above every other layer.
        if (toastVisible) {
            paintToast(graphics);
        }
    }

    // left-pads the number with zeros to eight digits
    private static String padNumber(int value) {
        String padded = String.valueOf(value);
        // Example: 2500 becomes "00002500". Values of 10000000 or more come back unchanged.
        if (value < 10) {
            padded = new StringBuffer("0000000").append(padded).toString();
        } else if (value < 100) {
            padded = new StringBuffer("000000").append(padded).toString();
        } else if (value < 1000) {
            padded = new StringBuffer("00000").append(padded).toString();
        } else if (value < 10000) {
            padded = new StringBuffer("0000").append(padded).toString();
        } else if (value < 100000) {
            padded = new StringBuffer("000").append(padded).toString();
        } else if (value < 1000000) {
            padded = new StringBuffer("00").append(padded).toString();
        } else if (value < 10000000) {
            padded = new StringBuffer("0").append(padded).toString();
        }
        return padded;
    }

	

																																																										
	/**
	 * Runs one whole map frame, not just a backdrop: it checks four map events that can raise
	 * prompts, applies queued spawns, updates and removes actors, sorts them, moves the camera,
	 * and draws tiles, actors, the top tile layer and the task icon. Menu screens call it as well,
	 * so the world keeps updating under them.
	 */
	private void drawBackground(Graphics g) {
		// Each event dialog fires only while its bonusValues entry is 0, and at most one branch
		// runs per frame.
		if (currentMap == 2 && scriptRegisters[159] == scriptRegisters[1] && bonusValues[5] == 0) {
			// Register 159 equal to register 1 on map 2 while bonusValues[5] is 0 raises prompt 8.
			// handleEvent maps prompt 8 to runStageEvent(5), which sets bonusValues[5] and so
			// stops this prompt from being raised again.
			if (controller.request(8, bonusNames[7], 2, 0, 8, true, true)) {
				controller.show(controller);
			}
		} else if (currentMap == 64 && scriptRegisters[160] == scriptRegisters[1] && bonusValues[6] == 0) {
			if (controller.request(9, bonusNames[8], 1, 0, 9, true, true)) {
				controller.show(controller);
			}
		} else if (currentMap == 1 && scriptRegisters[163] == scriptRegisters[1] && bonusValues[9] == 0) {
			if (controller.request(11, bonusNames[10], 1, 0, 11, true, true)) {
				controller.show(controller);
			}
		} else if (currentMap == 4 && scriptRegisters[164] == scriptRegisters[1] && bonusValues[10] == 0) {
			if (controller.request(12, bonusNames[11], 1, 0, 12, true, true)) {
				controller.show(controller);
			}
		}
		// paintShake shifts the Graphics origin before the map and actors are drawn, so the whole
		// frame shakes.
		if (shakeActive) {
			paintShake(g);
		}
		if (pendingSpawns > 0) {
			for (int i = 0; i < pendingSpawns; i++) {
				// activeCount is raised only after the loop, so the new actors fill slots
				// activeCount .. activeCount+pendingSpawns-1 in order.
				int idx = i + activeCount;
				// Example with poolSize 240 and activeCount 50: one pooled spawn sits at index
				// 239; the swap moves it to 50, the spare that was at 50 goes to 239 and is reset,
				// and freeSpriteIndex returns to 240.
				swapSprites(actors, idx, freeSpriteIndex);
				actors[idx].poolIndex = idx;
				actors[freeSpriteIndex].reset();
				collectVisibleSprite(idx);
				freeSpriteIndex++;
			}
			activeCount += pendingSpawns;
			pendingSpawns = 0;
		}
		for (int i2 = 0; i2 < activeCount; i2++) {
			// Actors with moveMode 2 and speed 2 get an extra update before the normal pass, so
			// they move twice per frame.
			if (actors[i2].moveMode == 2 && actors[i2].getSpeed() == 2) {
				actors[i2].update();
			}
		}
		for (int i3 = 0; i3 < activeCount; i3++) {
			actors[i3].update();
		}
		for (int i4 = 0; i4 < activeCount; i4++) {
			Actor monster;
			// Actors carrying flag 64 are removed; removeSprite also rebuilds the visible list.
			if ((monster = actors[i4]).hasFlag(64)) {
				removeSprite(monster.poolIndex);
			}
		}
		// Only visibleActors is reordered; the pool keeps its own order.
		sortByDepth(visibleActors, visibleCount);
		// A non-snapping update, so the camera eases towards its target.
		updateCamera(false);
		drawMap(g);
		for (int i6 = 0; i6 < visibleCount; i6++) {
			visibleActors[i6].draw(g);
		}
		// Layer 2 is drawn after the actors, so its tiles cover them.
		drawOverlayLayer(g);
		if (taskActive) {
			g.drawImage(getImage(53), 74, 306, 20);
		}
	}

	/**
	 * Map keys, ignored while an encounter is pending or a script runs: key bit 64 opens the
	 * prompt menu (scene 30), key bit 32 the main menu, POUND the task log and NUM0 the walking
	 * speed toggle.
	 */
	private void updateScreen() {
		if (!encounterPending && !scriptRunning) {
			if (isPressed(64)) {
				resetMenu();
				clearKeyState();
				return;
			}
			if (!scriptRunning) {
				if (isPressed(32)) {
					enterMainMenu();
					clearKeyState();
					return;
				}
				// Saving needs taskActive and activeTask other than -1.
				if (taskActive && isPressed(1048576) && activeTask != -1) {
					openTaskLog();
					return;
				}
				// The speed toggle only works while bonusValues[4] is 1.
				if (!isPressed(65536) || bonusValues[4] != 1) {
					return;
				}
				normalSpeed = !normalSpeed;
				if (normalSpeed) {
					Actor.player.setSpeed(Actor.player.getSpeed() - 8, true);
					return;
				} else {
					Actor.player.setSpeed(Actor.player.getSpeed() + 8, true);
					return;
				}
			}
			return;
		}
	}

	/**
	 * Loads image 33, which paintSaveConfirm draws. closeSaveMenu frees it again.
	 */
	private static void openSaveMenu() {
		getImage(33);
		saveConfirmOpen = true;
	}

	private static void closeSaveMenu() {
		clearImage(33);
		saveConfirmOpen = false;
	}

	/**
	 * paint returns right after this, so no scene is drawn under the prompt in the same frame.
	 */
	private void paintSaveConfirm(Graphics g) {
		g.drawImage(getImage(33), 0, 143, 20);
		g.setColor(3355443);
		g.drawString("是否保存?", (240 - g.getFont().stringWidth("是否保存?")) >> 1, promptTextY, 0);
		drawSoftKeyLeft(g, 0, 320);
		drawSoftKeyBack(g, 240, 320);
	}

	/**
	 * Confirm saves, closes and shows the success toast; back only closes. Opcode 28 advances once
	 * saveConfirmOpen is false.
	 */
	private void handleSaveConfirmInput() {
		if (isPressed(176)) {
			saveProgress();
			closeSaveMenu();
			showToast("保存成功");
		} else if (isPressed(64)) {
			closeSaveMenu();
		}
	}

	private void openSystemMenu() {
		startScene(31, 4, null);
	}

	private void closeSystemMenu() {
		startScene(12, 4, null);
	}

	/**
	 * Draws the hub tabs on the left and the three system entries on the right, 30 px apart, with
	 * the sound state icon on the second entry and the cursor 22 px left of the list.
	 */
	private void paintSystemMenu(Graphics g) {
		drawBackground(g);
		g.drawImage(getImage(0), menuPanelX, menuPanelY, 20);
		// primary selection bar
		for (int i = 0; i < mainMenuTabs.length; i++) {
			// highlight selected dock
			if (i == mainMenuCursor) {
				// Rows sit 22 px apart, so row 2 starts at menuPanelY+57.
				drawTile(g, 0, getImage(3), menuPanelX+4, menuPanelY + 13 + i * 22, 0, 20, 43, 21);
			} else {
				drawTile(g, 1, getImage(3), menuPanelX+4, menuPanelY + 13 + i * 22, 0, 20, 43, 21);
			}
				drawTile(g, i, getImage(4), menuPanelX + 13, menuPanelY + 17 + i * 22, 0, 20, 25, 13);
		}
		g.drawImage(getImage(38), menuPanelX + 50, menuPanelY + 15, 20);
		int listX = menuPanelX + 80;
		int listY = menuPanelY + 45;
		for (int i = 0; i < systemMenuCount; i++) {
			// Tile height is 39/systemMenuCount with integer division, for example 3 items give 13. With
			// no items the loop body never runs, so there is no division by zero.
			drawTile(g, i, getImage(32), listX, listY + i * 30, 0, 20, 61, 39 / systemMenuCount);
		}
		drawTile(g, soundOn ? 0 : 1, getImage(31), listX + 61 - 25, listY + 30, 0, 20, 13, 12);
		drawTile(g, 0, getImage(75), listX - 22, listY + (systemMenuCursor * 30) - 4, 0, 20, 18, 18);

		drawDigits(g, getImage(23), padNumber(gold), menuPanelX + 65, menuPanelY + 192, 7, 1);
		drawSoftKeyCenter(g, menuPanelX+2, menuPanelY + 208-2);
		drawSoftKeyRight(g, menuPanelX + 176-2, menuPanelY + 208-2);
	}

	private void handleSystemMenuInput() {
		if (isPressed(260)) {
			if (systemMenuCursor > 0) {
				 systemMenuCursor--;
			}
		} else if (isPressed(2056)) {
			if (systemMenuCursor < systemMenuCount - 1) {
				 systemMenuCursor++;
			}
		} else if (isPressed(176)) {
			switch (systemMenuCursor) {
				case 0:
					leaveMenu();
					break;
				case 1:
					// Only the flag changes here; playback is not stopped, and leaveMenu's
					// playSound returns without starting anything while it is false.
					soundOn = !soundOn;
					break;
				case 2:
					// leaveMenu queues scene 10, and the following startScene(4, 7) overwrites
					// nextScene and sceneOptions before the switch is processed, so the game goes
					// to the title; resetAll then drops the map at once.
					leaveMenu();
					startScene(4, 7, null);
					resetAll();
					break;
				default:
					break;
			}
		} else if (isPressed(64)) {
			closeSystemMenu();
		}
		// clearKeyState runs on every path, including when no key matched.
		clearKeyState();
	}

	/**
	 * Loads every image the menu screens use in one go; leaveMenu frees the same list. Option 12
	 * stops the current sound and runs setUpScene(12), which has no case, so only the sound stops.
	 */
	private void enterMainMenu() {
		// enter mainmenu
		getImage(0);
		getImage(2);
		getImage(3);
		getImage(4);
		getImage(9);
		getImage(10);
		getImage(77);
		getImage(78);
		getImage(79);
		getImage(8);
		getImage(13);
			getImage(17);
			getImage(12);
			getImage(27);
			getImage(25);
			getImage(11);
			getImage(34);
			getImage(36);
			getImage(16);
			getImage(37);
			getImage(35);
			getImage(15);
			getImage(18);
			getImage(21);
			getImage(22);
			getImage(20);
			getImage(14);
			getImage(29);
			getImage(32);
			getImage(31);
			getImage(38);
			getImage(30);
		// paintMenuHub draws nothing unless this is set.
		mainMenuOpen = true;
		mainMenuCursor = 0;
		startScene(12, 12, null);
	}

	/**
	 * Option 2 releases the hub without setting up scene 10, so the map stays as it was and
	 * initGame does not run again. The remembered track is restarted with playSound.
	 */
	private void leaveMenu() {
		clearImage(0);
		clearImage(2);
		clearImage(3);
		clearImage(4);
		clearImage(9);
		clearImage(10);
		clearImage(77);
		clearImage(78);
		clearImage(79);
		clearImage(8);
		clearImage(13);
			clearImage(17);
			clearImage(12);
			clearImage(27);
			clearImage(25);
			clearImage(11);
			clearImage(34);
			clearImage(36);
			clearImage(16);
			clearImage(37);
			clearImage(35);
			clearImage(15);
			clearImage(18);
			clearImage(21);
			clearImage(22);
			clearImage(20);
			clearImage(14);
			clearImage(29);
			clearImage(32);
			clearImage(31);
			clearImage(38);
			clearImage(30);
		mainMenuOpen = false;
		playSound(currentSound, currentLoops);

		startScene(10, 2, null);
	}

	/**
	 * Up and down stop at the ends; confirm opens the screen for the row, and back leaves the
	 * menu.
	 */
	private void handleMenuHubInput() {
		if (isPressed(260)) {
			if (mainMenuCursor > 0) {
				mainMenuCursor--;
				return;
			}
		} else if (isPressed(2056)) {
			// mainMenuCursor stays within 0..mainMenuRows-1, and only confirm and back end the frame
			// here.
			if (mainMenuCursor < mainMenuRows - 1) {
				mainMenuCursor++;
				return;
			}
		} else if (isPressed(176)) {
			switch (mainMenuCursor) {
				case 0:
					openHeroMenu();
					break;
				case 1:
					// The equipment screen always shows hero 0 when entered from the hub.
					activeHero = 0;
					openEquipScreen();
					break;
				case 2:
					showSkillList();
					break;
				case 3:
					openItemScreen();
					break;
				case 4:
					openSystemMenu();
					break;
				default:
					break;
			}
			clearKeyState();
			return;
		} else if (isPressed(64)) {
			leaveMenu();
			clearKeyState();
		}
	}

	private void paintMenuHub(Graphics g) {
		if (mainMenuOpen) {
			drawBackground(g);
			g.drawImage(getImage(0), menuPanelX, menuPanelY, 20);
			for (int i = 0; i < mainMenuTabs.length; i++) {
				// highlight selected dock
				if (i == mainMenuCursor) {
					drawTile(g, 0, getImage(3), menuPanelX + 4, menuPanelY + 13 + i * 22, 0, 20, 43, 21);
				} else {
					drawTile(g, 1, getImage(3), menuPanelX + 4, menuPanelY + 13 + i * 22, 0, 20, 43, 21);
				}
				drawTile(g, i, getImage(4), menuPanelX + 13, menuPanelY + 17 + i * 22, 0, 20, 25, 13);
			}
			// Hero cards are placed 58 px apart by hero index, so a hero outside the party leaves
			// a gap in the column.
			for (int i = 0; i < heroes.length; i++) {
				if (heroes[i].inParty) {
					paintHeroCard(g, i, menuPanelX + 50, menuPanelY + 13 + i * 58);
				}
			}
			drawDigits(g, getImage(23), padNumber(gold), menuPanelX + 65, menuPanelY + 192, 7, 1);
			drawSoftKeyCenter(g, menuPanelX + 2, menuPanelY + 208 - 2);
			drawSoftKeyBack(g, menuPanelX + 176 - 2, menuPanelY + 208 - 2);
			return;
		}
	}

	/**
	 * Draws one hero card: frame, portrait, level, HP and MP as text and bars. maxHp and maxMp
	 * must not be 0, since both bars divide by them.
	 */
	private void paintHeroCard(Graphics g, int idx, int xBase, int yBase) {
		g.drawImage(getImage(2), xBase, yBase, 20);
		g.drawImage(getImage(portraitIds[idx]), xBase + 3, yBase + 3, 20);
		drawTile(g, 1, getImage(6), xBase + 63, yBase + 8, 0, 20, 50, 9);
		drawTile(g, 3, getImage(7), xBase + 53, yBase + 3, 0, 20, 27, 15);
		drawDigits(g, getImage(23), new StringBuffer().append(heroes[idx].level).toString(), xBase + 84, yBase + 8, 7, 0);
		drawDigitsRightAligned(g, getImage(26), new StringBuffer(String.valueOf(heroes[idx].hp)).append("/").append(heroes[idx].maxHp).toString(), xBase + 119, yBase + 20, 7, 0);
		drawTile(g, 0, getImage(19), xBase + 68, yBase + 29, 0, 20, 51, 6);
		g.setColor(3738624);
		// The dark rectangle covers the missing part from the right: with maxHp 100 and hp 60, 51
		// * 40 / 100 = 20, so it starts 31 px past xBase + 69 and is 18 px wide. At full HP the
		// width is -2 and nothing is drawn.
		g.fillRect((xBase + 69) + (51 - ((51 * (heroes[idx].maxHp - heroes[idx].hp)) / heroes[idx].maxHp)), yBase +30 , ((51 * (heroes[idx].maxHp - heroes[idx].hp)) / heroes[idx].maxHp) - 2, 4);
		drawDigitsRightAligned(g, getImage(26), new StringBuffer(String.valueOf(heroes[idx].mp)).append("/").append(heroes[idx].maxMp).toString(), xBase + 119, yBase + 37, 7, 0);
		drawTile(g, 1, getImage(19), xBase + 68, yBase + 46, 0, 20, 51, 6);
		g.setColor(3738624);
		g.fillRect((xBase + 69) + (51 - ((51 * (heroes[idx].maxMp - heroes[idx].mp)) / heroes[idx].maxMp)), yBase + 47, ((51 * (heroes[idx].maxMp - heroes[idx].mp)) / heroes[idx].maxMp) - 2, 4);

	}

	/**
	 * Changes party membership, then lets Stats recalculate and refresh its values in that order.
	 */
	private static void setHeroInParty(int idx, boolean on) {
		heroes[idx].inParty = on;
		heroes[idx].recalculate();
		heroes[idx].refresh();
	}

	/**
	 * Counts first to size the array, then fills it in hero order; with heroes 0 and 2 in the
	 * party it returns {0, 2}.
	 */
	private static int[] getPartyIndexes() {
		int count = 0;
		for (int i = 0; i < heroes.length; i++) {
			if (heroes[i].inParty) {
				count++;
			}
		}
		int[] indices = new int[count];
		int j = 0;
		for (int i2 = 0; i2 < heroes.length; i2++) {
			if (heroes[i2].inParty) {
				indices[j] = i2;
				j++;
			}
		}
		return indices;
	}

	private void openHeroMenu() {
		startScene(16, 4, null);
	}

	private void closeHeroScreen() {
		startScene(12, 4, null);
	}

	/**
	 * Shows the active hero: portrait, name tile, level, experience still needed (nextExp - exp)
	 * and six stat rows 19 px apart.
	 */
	private void paintHeroDetail(Graphics g) {
		drawBackground(g);
		int xBase = menuPanelX;
		int yBase = menuPanelY;
		g.drawImage(getImage(0), xBase, yBase, 20);
		g.drawImage(getImage(9), xBase + 4, yBase + 13, 20);
		g.drawImage(getImage(portraitIds[activeHero]), xBase + 30, yBase + 16, 20);
		drawTile(g, 0, getImage(10), xBase + 7, yBase + 16, 0, 20, 11, 12);
		drawTile(g, 1, getImage(10), xBase + 158, yBase + 16, 0, 20, 11, 12);
		drawTile(g, 0, getImage(6), xBase + 93, yBase + 22, 0, 20, 50, 9);
		drawTile(g, activeHero, getImage(7), xBase + 83, yBase + 17, 0, 20, 27, 15);
		drawTile(g, 1, getImage(6), xBase + 93, yBase + 38, 0, 20, 50, 9);
		drawTile(g, 3, getImage(7), xBase + 83, yBase + 33, 0, 20, 27, 15);
		drawDigits(g, getImage(23), new StringBuffer().append(heroes[activeHero].level).toString(), xBase + 114, yBase + 37, 7, 0);
		drawTile(g, 2, getImage(6), xBase + 103, yBase + 55, 0, 20, 50, 9);
		drawTile(g, 4, getImage(7), xBase + 83, yBase + 50, 0, 20, 27, 15);
		drawDigits(g, getImage(23), new StringBuffer().append(heroes[activeHero].nextExp - heroes[activeHero].exp).toString(), xBase + 114, yBase + 54, 7, 0);
		for (int i = 0; i < 6; i++) {
			g.drawImage(getImage(13), xBase + 18, yBase + 73 + (i * 19), 20);
			drawTile(g, 3 + i, getImage(6), xBase + 35, yBase + 78 + (i * 19), 0, 20, 50, 9);
			drawTile(g, i, getImage(8), xBase + 19, yBase + 75 + (i * 19), 0, 20, 12, 13);
			drawTile(g, i, getImage(17), xBase + 38, yBase + 74 + (i * 19), 0, 20, 25, 13);
		}
		drawDigits(g, getImage(23), new StringBuffer().append(heroes[activeHero].maxHp).toString(), xBase + 74, yBase + 76, 7, 1);
		drawDigits(g, getImage(23), new StringBuffer().append(heroes[activeHero].maxMp).toString(), xBase + 74, yBase + 76 + 19, 7, 1);
		drawDigits(g, getImage(23), new StringBuffer().append(heroes[activeHero].attack).toString(), xBase + 74, yBase + 76 + 38, 7, 1);
		drawDigits(g, getImage(23), new StringBuffer().append(heroes[activeHero].defense).toString(), xBase + 74, yBase + 76 + 57, 7, 1);
		drawDigits(g, getImage(23), new StringBuffer().append(heroes[activeHero].critRate).append("%").toString(), xBase + 74, yBase + 76 + 76, 7, 1);
		drawDigits(g, getImage(23), new StringBuffer().append(heroes[activeHero].evasion).append("%").toString(), xBase + 74, yBase + 76 + 95, 7, 1);
		drawDigits(g, getImage(23), padNumber(gold), xBase + 65, yBase + 192, 7, 1);
		drawSoftKeyCenter(g, xBase + 2, yBase + 208 - 2);
		drawSoftKeyRight(g, xBase + 176 - 2, yBase + 208 - 2);
	}

	/**
	 * NUM4 or LEFT (513) steps back and NUM6 or RIGHT (1026) forward through party members;
	 * confirm opens the equipment screen for the same hero.
	 */
	private void handleHeroInput() {
		if (isPressed(513)) {
			activeHero = nextSelectableHero(1, activeHero);
		} else if (isPressed(1026)) {
			activeHero = nextSelectableHero(0, activeHero);
		} else if (isPressed(176)) {
			openEquipScreen();
		} else if (isPressed(64)) {
			closeHeroScreen();
			clearKeyState();
		}
	}

	/**
	 * dir 0 steps forward and any other value backward, wrapping round and skipping heroes outside
	 * the party. With the party {0, 2} and cur 0, forward gives 2. If no hero is in the party the
	 * loop never ends; if only cur is, it comes back to cur.
	 */
	private static int nextSelectableHero(int dir, int cur) {
		boolean found = false;
		while (!found) {
			if (dir == 0) {
				cur++;
				if (cur >= heroes.length) {
					cur = 0;
				}
			} else {
				cur--;
				if (cur < 0) {
					cur = heroes.length - 1;
				}
			}
			if (heroes[cur].inParty) {
				found = true;
			}
		}
		return cur;
	}

	private void openEquipScreen() {
		marqueeX = marqueeStartX;
		equipSlotCursor = 0;
		startScene(17, 4, null);
	}

	private void closeEquipScreen() {
		startScene(12, 4, null);
	}

	/**
	 * Shows the hero's stats in a three by two grid and one row per equipment slot, 22 px apart; a
	 * slot whose item is null or has id -1 shows only its frame.
	 */
	private void paintEquipScreen(Graphics g) {
		drawBackground(g);
		int xBase = menuPanelX;
		int yBase = menuPanelY;
		g.drawImage(getImage(0), xBase, yBase, 20);
		g.drawImage(getImage(9), xBase + 4, yBase + 13, 20);
		g.drawImage(getImage(portraitIds[activeHero]), xBase + 30, yBase + 16, 20);
		g.drawImage(getImage(36), xBase + 4, yBase + 70, 20);
		g.drawImage(getImage(16), xBase + 6, yBase + 162, 20);
		drawTile(g, 0, getImage(10), xBase + 7, yBase + 16, 0, 20, 11, 12);
		drawTile(g, 1, getImage(10), xBase + 158, yBase + 16, 0, 20, 11, 12);
		for (int i = 0; i < 3; i++) {
			for (int k = 0; k < 2; k++) {
				drawTile(g, (i * 2) + k, getImage(8), xBase + 83 + (k * 38), yBase + 18 + (i * 14), 0, 20, 12, 13);
				g.drawImage(getImage(25), xBase + 95 + (k * 38), yBase + 26 + (i * 14), 20);
			}
		}
		drawDigits(g, getImage(24), new StringBuffer().append(heroes[activeHero].maxHp).toString(), xBase + 96, yBase + 22, 6, 1);
		drawDigits(g, getImage(24), new StringBuffer().append(heroes[activeHero].maxMp).toString(), xBase + 134, yBase + 22, 6, 1);
		drawDigits(g, getImage(24), new StringBuffer().append(heroes[activeHero].attack).toString(), xBase + 96, yBase + 37, 6, 1);
		drawDigits(g, getImage(24), new StringBuffer().append(heroes[activeHero].defense).toString(), xBase + 134, yBase + 37, 6, 1);
		drawDigits(g, getImage(24), new StringBuffer().append(heroes[activeHero].critRate).append("+").toString(), xBase + 96, yBase + 51, 6, 1);
		drawDigits(g, getImage(24), new StringBuffer().append(heroes[activeHero].evasion).append("+").toString(), xBase + 134, yBase + 51, 6, 1);
		int cnt = heroes[activeHero].equipment.size;
		g.setColor(16777215);
		for (int i = 0; i < cnt; i++) {
			g.drawImage(getImage(34), xBase + 45, yBase + 74 + (i * 22), 20);
			g.drawImage(getImage(11), xBase + 23, yBase + 74 + (i * 22), 20);
			drawTile(g, 2 + i, getImage(12), xBase + 25, yBase + 76 + (i * 22), 0, 20, 16, 16);
			g.setColor(3355443);
			Item it;
			if ((it = heroes[activeHero].equipment.items[i]) != null && it.id != -1) {
				g.drawString(it.name, xBase + 47, yBase + 76 + (i * 22), 20);
			}
		}
		// scroll the description of the selected skill
		Item p;
		// Only the selected slot's description scrolls, 3 px per paint, clipped to the 164 px text
		// area. Once its right end passes the left edge it restarts at marqueeStartX.
		if ((p = heroes[activeHero].equipment.items[equipSlotCursor]) != null && p.id != -1) {
			marqueeX -= 3;
			g.setClip(xBase + 6, 0, 164, 320);
			g.drawString(p.description, marqueeX, yBase + 163, 20);
			g.setClip(0, 0, 240, 320);
			if (marqueeX + menuFont.stringWidth(p.description) < xBase + 6) {
				marqueeX = marqueeStartX;
			}
		}
		drawTile(g, 0, getImage(75), xBase + 5, yBase + 75 + (equipSlotCursor * 22), 0, 20, 18, 18);
		drawDigits(g, getImage(23), padNumber(gold), xBase + 65, yBase + 192, 7, 1);
		drawSoftKeyCenter(g, xBase + 2, yBase + 208 - 2);
		drawSoftKeyRight(g, xBase + 176 - 2, yBase + 208 - 2);
	}

	/**
	 * Back returns to the hub; up and down move through slots 0..3 with wrap-around; left and
	 * right change hero; confirm opens the picker for the slot. Every move restarts the
	 * description marquee.
	 */
	private void handleEquipScreenInput() {
		if (isPressed(64)) {
			closeEquipScreen();
			clearKeyState();
		} else if (isPressed(260)) {
			// Slots wrap through 0..3, so the hero's equipment must hold at least 4 entries, and each
			// equipSlotTypes row at least 4 columns.
			equipSlotCursor--;
			if (equipSlotCursor < 0) {
				equipSlotCursor = 3;
			}
			marqueeX = marqueeStartX;
		} else if (isPressed(2056)) {
			equipSlotCursor++;
			if (equipSlotCursor > 3) {
				equipSlotCursor = 0;
			}
			marqueeX = marqueeStartX;
		} else if (isPressed(513)) {
			activeHero = nextSelectableHero(1, activeHero);
			marqueeX = marqueeStartX;
		} else if (isPressed(1026)) {
			activeHero = nextSelectableHero(0, activeHero);
			marqueeX = marqueeStartX;
		} else if (isPressed(176)) {
			openEquipPicker();
		}
	}

	private void openEquipPicker() {
		// The bag is filtered to the single item type that equipSlotTypes gives for this hero and slot.
		setShopList(inventory.filterByKinds(new int[] {equipSlotTypes[activeHero][equipSlotCursor]}), 3, 25);
		startScene(18, 4, null);
	}

	/**
	 * Calls setup with the hero's own kind and level so the stats match the equipment, then
	 * returns to scene 17.
	 */
	private void closeEquipPicker() {
		heroes[activeHero].setup(heroes[activeHero].kind, heroes[activeHero].level);
		startScene(17, 4, null);
	}

	/**
	 * Equipment picker screen: the stat grid as on scene 17 and the filtered goods in shownGoods,
	 * up to three rows 22 px apart starting 97 px below the panel top, with each row's held count.
	 */
	private void paintItemList(Graphics g) {
		drawBackground(g);
		int xBase = menuPanelX;
		int yBase = menuPanelY;
		g.drawImage(getImage(0), xBase, yBase, 20);
		g.drawImage(getImage(9), xBase + 4, yBase + 13, 20);
		g.drawImage(getImage(portraitIds[activeHero]), xBase + 30, yBase + 16, 20);
		g.drawImage(getImage(36), xBase + 4, yBase + 70, 20);
		g.drawImage(getImage(16), xBase + 6, yBase + 162, 20);
		for (int i = 0; i < 3; i++) {
			for (int k = 0; k < 2; k++) {
				drawTile(g, (i * 2) + k, getImage(8), xBase + 83 + (k * 38), yBase + 18 + (i * 14), 0, 20, 12, 13);
				g.drawImage(getImage(25), xBase + 95 + (k * 38), yBase + 26 + (i * 14), 20);
			}
		}
		drawDigits(g, getImage(24), new StringBuffer().append(heroes[activeHero].maxHp).toString(), xBase + 96, yBase + 22, 6, 1);
		drawDigits(g, getImage(24), new StringBuffer().append(heroes[activeHero].maxMp).toString(), xBase + 134, yBase + 22, 6, 1);
		drawDigits(g, getImage(24), new StringBuffer().append(heroes[activeHero].attack).toString(), xBase + 96, yBase + 37, 6, 1);
		drawDigits(g, getImage(24), new StringBuffer().append(heroes[activeHero].defense).toString(), xBase + 134, yBase + 37, 6, 1);
		drawDigits(g, getImage(24), new StringBuffer().append(heroes[activeHero].critRate).append("+").toString(), xBase + 96, yBase + 51, 6, 1);
		drawDigits(g, getImage(24), new StringBuffer().append(heroes[activeHero].evasion).append("+").toString(), xBase + 134, yBase + 51, 6, 1);
		g.drawImage(getImage(37), xBase + 22, yBase + 75, 20);
		GoodsList m = shownGoods;
		Item[] items = m.items;
		int scroll = m.firstVisible;
		int count = m.size;
		int maxShow = m.visibleCount;
		int selected = m.selectedIndex;
		g.setColor(3355443);
		// With visibleCount 0 neither the list nor the arrows are drawn.
		if (maxShow > 0) {
			for (int s = 0; s < maxShow; s++) {
				// Shows rows scroll .. scroll+visibleCount-1 and stops early at count.
				int i = scroll + s;
				if (i >= count) {
					break;
				}
				int y = yBase + 97 + (s * 22);
				int ty = y + ((22 - lineHeight + 3) / 4);
				g.drawImage(getImage(11), xBase + 22, y, 20);
				g.drawImage(getImage(35), xBase + 44, y, 20);
				g.drawImage(getImage(15), xBase + 123, y, 20);
				items[i].drawIcon(g, xBase + 24, y);
				g.drawString(items[i].name, xBase + 46, ty, 20);
				drawDigitsRightAligned(g, getImage(23), new StringBuffer().append(items[i].count).toString(), xBase + 149, y + 5, 7, 0);
				if (selected == i) {
					drawTile(g, 0, getImage(75), xBase + 5, y, 0, 20, 18, 18);
					g.setClip(xBase + 6, 0, 164, 320);
					g.drawString(marqueeText, marqueeX,  yBase + 163, 20);
					g.setClip(0, 0, 240, 320);
					marqueeX -= 3;
					if (marqueeX + menuFont.stringWidth(marqueeText) < xBase+6) {
						marqueeX = marqueeStartX;
					}
				}
			}
			// scroll arrows
			if (count > maxShow) {
				if (shownGoods.firstVisible > 0) {
					drawTile(g, 0, getImage(18), xBase + 162, yBase + 96, 0, 20, 7, 6);
				}
				if (shownGoods.firstVisible + shownGoods.visibleCount < shownGoods.size) {
					drawTile(g, 1, getImage(18), xBase + 162, yBase + 154, 0, 20, 7, 6);
				}
			}
		}
		drawDigits(g, getImage(23), padNumber(gold), xBase + 65, yBase + 192, 7, 1);
		drawSoftKeyCenter(g, xBase + 2, yBase + 208 - 2);
		drawSoftKeyRight(g, xBase + 176 - 2, yBase + 208 - 2);

	}

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    

    
    /**
     * Picker keys: back returns to the equipment screen after setup; NUM0 (0x10000) empties the
     * slot; otherwise the list scrolls, and confirm equips the selected item.
     */
    private void handleBagInput() {
        if(isPressed(64)) {
            closeEquipPicker();
            clearKeyState();
        } else if(isPressed(0x10000)) {
            Item item;
            // a removed piece goes back into the inventory
            if((item = heroes[activeHero].equipment.items[equipSlotCursor]).id != -1) {
                inventory.addItem(item);
            }
            // The slot is replaced by a new Item object rather than set to null.
            heroes[activeHero].equipment.items[equipSlotCursor] = new Item();
            closeEquipPicker();
            clearKeyState();
        } else if(!shownGoods.isEmpty()) {
            if(shownGoods.handleScroll()) {
                refreshSelectedName();
            } else if(isPressed(176)) {
                // After a successful use, setup is run again with the hero's own id and level.
                if(useItem(shownGoods.getSelected(), activeHero)) {
                    heroes[activeHero].setup(heroes[activeHero].kind, heroes[activeHero].level);
                    closeEquipPicker();
                    clearKeyState();
                }
            }
        }
    }

    private void showSkillList() {
        startScene(19, 4, null);
    }

    private void leaveSkillList() {
        startScene(12, 4, null);
    }

    /**
     * Skill screen: hero name, HP and MP with bars, up to visibleRows skills with their MP cost,
     * and the scrolling description of the skill under the cursor. usableSkillIds must not be
     * empty, because the description lookup indexes it with skillCursor.
     */
    private void paintSkillList(Graphics graphics) {
        drawBackground(graphics);
        int panelX = menuPanelX;
        int panelY = menuPanelY;

        graphics.drawImage(getImage(0), panelX, panelY, Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(getImage(9), panelX + 4, panelY + 13, Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(getImage(portraitIds[activeHero]), panelX + 30, panelY + 16, Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(getImage(36), panelX + 4, panelY + 70, Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(getImage(16), panelX + 6, panelY + 162, Graphics.TOP|Graphics.LEFT);
        for(int k = 0; k < 2; k++) {
            drawTile(graphics, k, getImage(10), panelX + 7 + k * 151, panelY + 16, 0, 20, 11, 12);
        }

        drawTile(graphics, 0, getImage(6), panelX + 95, panelY + 23, 0, 20, 50, 9);
        drawTile(graphics, activeHero, getImage(7), panelX + 83, panelY + 17, 0, 20, 27, 15);
        drawDigitsRightAligned(graphics, getImage(26), (new StringBuffer()).append(heroes[activeHero].hp).append("/").append(heroes[activeHero].maxHp).toString(), panelX + 158, panelY + 32, 7, 0);
        drawTile(graphics, 0, getImage(19), panelX + 107, panelY + 41, 0, 20, 51, 6);
        graphics.setColor(0x390c00);
        // Same bar rule as paintHeroCard, measured from the bar's right end at panelX + 159.
        graphics.fillRect((panelX + 108 + 51) - (51 * (heroes[activeHero].maxHp - heroes[activeHero].hp)) / heroes[activeHero].maxHp, panelY + 42, ((51 * (heroes[activeHero].maxHp - heroes[activeHero].hp)) / heroes[activeHero].maxHp) - 2, 4);
        drawDigitsRightAligned(graphics, getImage(26), (new StringBuffer()).append(heroes[activeHero].mp).append("/").append(heroes[activeHero].maxMp).toString(), panelX + 158, panelY + 49, 7, 0);
        drawTile(graphics, 1, getImage(19), panelX + 107, panelY + 58, 0, 20, 51, 6);
        graphics.setColor(0x390c00);
        graphics.fillRect((panelX + 108 + 51) - (51 * (heroes[activeHero].maxMp - heroes[activeHero].mp)) / heroes[activeHero].maxMp, panelY + 59, ((51 * (heroes[activeHero].maxMp - heroes[activeHero].mp)) / heroes[activeHero].maxMp) - 2, 4);
        graphics.setColor(0x333333);
        // Draws at most visibleRows rows starting at firstVisibleRow. skillCursor is the selected index
        // into usableSkillIds, not a screen row.
        for(int row = firstVisibleRow; row < firstVisibleRow + visibleRows; row++) {
            if(row >= usableSkillIds.length)
                break;
            Skill frame = skills[usableSkillIds[row]];
            graphics.drawImage(getImage(11), panelX + 22, panelY + 74 + (row - firstVisibleRow) * 22, Graphics.TOP|Graphics.LEFT);
            graphics.drawImage(getImage(35), panelX + 44, panelY + 74 + (row - firstVisibleRow) * 22, Graphics.TOP|Graphics.LEFT);
            graphics.drawImage(getImage(15), panelX + 123, panelY + 74 + (row - firstVisibleRow) * 22, Graphics.TOP|Graphics.LEFT);

            drawTile(graphics, frame.iconFrame, getImage(12), panelX + 25, panelY + 76 + (row - firstVisibleRow) * 22, 0, 20, 16, 16);
            graphics.drawString(frame.name, panelX + 47, panelY + 76 + (row - firstVisibleRow) * 22, Graphics.TOP|Graphics.LEFT);
            drawDigitsRightAligned(graphics, getImage(23), (new StringBuffer()).append("").append(frame.mpCost).toString(), panelX + 155, panelY + 79 + (row - firstVisibleRow) * 22, 7, 0);
            if(row == skillCursor) {
                drawTile(graphics, 0, getImage(75), panelX + 5, panelY + 75 + (row - firstVisibleRow) * 22, 0, 20, 18, 18);
            }
        }

        Skill frame;
        if ((frame = skills[usableSkillIds[skillCursor]]) != null) {
            if(frame.id > 0) {
                // scroll the description text to the left
                marqueeX -= 3;
                graphics.setClip(panelX + 6, 0, 164, 320);
                graphics.drawString(frame.description, marqueeX, panelY + 163, Graphics.TOP|Graphics.LEFT);
                graphics.setClip(0, 0, 240, 320);
                if(marqueeX + menuFont.stringWidth(frame.description) < panelX + 6) {
                    marqueeX = marqueeStartX;
                }
            }
        }

        if(firstVisibleRow > 0) {
            drawTile(graphics, 0, getImage(18), panelX + 162, panelY + 74, 0, 20, 7, 6);
        }
        if(firstVisibleRow + visibleRows < usableSkillIds.length) {
            drawTile(graphics, 1, getImage(18), panelX + 162, panelY + 154, 0, 20, 7, 6);
        }
        drawDigits(graphics, getImage(23), padNumber(gold), panelX + 65, panelY + 192, 7, 1);

        drawSoftKeyCenter(graphics, panelX + 2, panelY + 208 - 2);
        drawSoftKeyRight(graphics, panelX + 176 - 2,  panelY + 208 - 2);
    }

    /**
     * Up and down move skillCursor and scroll the page by one row when it leaves the visible
     * range: with visibleRows 4 and firstVisibleRow 0, moving from 3 to 4 makes firstVisibleRow 1.
     * Moving down from the last skill returns to the top.
     */
    private void handleSkillListInput() {
        if (isPressed(64)) {
            leaveSkillList();
            clearKeyState();
        } else {
            Skill frame;
            if (isPressed(260)) {
                if (skillCursor > 0) {
                    skillCursor--;
                    if (skillCursor < firstVisibleRow) {
                        firstVisibleRow--;
                    }
                } else {
                    // Moving up from the first entry wraps to the last and scrolls so the last
                    // page is full. The page is clamped at 0 when the list is shorter than
                    // visibleRows.
                    skillCursor = usableSkillIds.length - 1;
                    firstVisibleRow = usableSkillIds.length - visibleRows;
                    if (firstVisibleRow < 0) {
                        firstVisibleRow = 0;
                    }
                }
                marqueeX = marqueeStartX;
            } else if (isPressed(2056)) {
                if (skillCursor < usableSkillIds.length - 1) {
                    skillCursor++;
                    if (skillCursor > ((firstVisibleRow + visibleRows) - 1)) {
                        firstVisibleRow++;
                    }
                } else {
                    firstVisibleRow = skillCursor = 0;
                }
                marqueeX = marqueeStartX;
            } else {
                if (isPressed(513)) {
                    activeHero = nextSelectableHero(1, activeHero);
                    usableSkillIds = getUsableSkillIds(heroes[activeHero], activeHero);
                    firstVisibleRow = skillCursor = 0;
                    marqueeX = marqueeStartX;
                } else if (isPressed(1026)) {
                    activeHero = nextSelectableHero(0, activeHero);
                    usableSkillIds = getUsableSkillIds(heroes[activeHero], activeHero);
                    firstVisibleRow = skillCursor = 0;
                    marqueeX = marqueeStartX;
                } else if (isPressed(176)) {
                    // getSkillAt uses the same filter and order as getUsableSkillIds, so
                    // skillCursor picks the same skill shown in the list. Field use needs
                    // fieldUse == 1 and a living hero.
                    if ((frame = getSkillAt(activeHero, skillCursor)).fieldUse == 1 && heroes[activeHero].hp > 0) {
                        beginSkill(frame);
                    } else {
                        showToast("无法使用");
                    }
                }
            }
        }
    }

    /**
     * Counts skill ids above 0 whose learnLevel the hero's level has reached, the same filter
     * getUsableSkillIds and getSkillAt use.
     */
    public static int countUsableSkills(int heroIndex) {
        int count = 0;
        CharacterData character = characters[heroIndex];
        for (int i1 = 0; i1 < character.skillIds.length; i1++) {
            if (character.skillIds[i1] <= 0 || heroes[heroIndex].level < skills[character.skillIds[i1]].learnLevel) {
                continue;
            }
            count++;
        }

        return count;
    }

    /**
     * Two passes with the same filter: count, then copy. With skillIds {3, 0, 7, 9}, learn levels
     * 1, 5 and 12 for skills 3, 7 and 9, and a level-6 hero, the result is {3, 7}.
     */
    public static int[] getUsableSkillIds(Stats hero, int heroIndex) {
        int j = 0;
        CharacterData character = characters[heroIndex];
        for (int k = 0; k < character.skillIds.length; k++) {
            if (character.skillIds[k] <= 0 || hero.level < skills[character.skillIds[k]].learnLevel) {
                continue;
            }
            j++;
        }

        int[] ids = new int[j];
        j = 0;
        for (int l = 0; l < character.skillIds.length; l++) {
            if (character.skillIds[l] <= 0 || hero.level < skills[character.skillIds[l]].learnLevel) {
                continue;
            }
            ids[j] = character.skillIds[l];
            j++;
        }

        return ids;
    }

    /**
     * usableIndex counts only usable skills. If fewer than usableIndex + 1 are usable, l stays 0 and the entry at
     * skillIds[0] is returned.
     */
    public static Skill getSkillAt(int heroIndex, int usableIndex) {
        CharacterData character = characters[heroIndex];
        int k = 0;
        int l = 0;
        for (int i1 = 0; i1 < character.skillIds.length; i1++) {
            if (character.skillIds[i1] > 0 && heroes[heroIndex].level >= skills[character.skillIds[i1]].learnLevel) {
                if (k == usableIndex) {
                    l = i1;
                    break;
                }
                k++;
            }
        }

        return skills[character.skillIds[l]];
    }

    /**
     * Targeting always starts on hero 0, with skillUsed cleared before scene 23 opens.
     */
    private void beginSkill(Skill skill) {
        chosenSkill = skill;
        skillTargetHero = 0;
        skillUsed = false;
        startScene(23, 4, null);
    }

    private void showSkillMenu() {
        startScene(19, 4, null);
    }

    /**
     * Draws the skill list beneath, then a target box naming skillTargetHero with left and right
     * arrows.
     */
    private void paintSkillTarget(Graphics graphics) {
        paintSkillList(graphics);
        graphics.drawImage(getImage(29), 47, 124, Graphics.TOP|Graphics.LEFT);
        drawTile(graphics, 3, getImage(30), 47 + 48, 134, 0, 20, 49, 13);
        graphics.drawImage(getImage(14), 31 + 48, 152, Graphics.TOP|Graphics.LEFT);
        drawTile(graphics, skillTargetHero, getImage(7), 47 + 59, 154, 0, 20, 27, 15);
        for (int i = 0; i < 2; i++) {
            drawTile(graphics, i, getImage(10), 17 + 47 + i * 100, 156, 0, 20, 11, 12);
        }

        drawSoftKeyCenter(graphics, 49, 194);
        drawSoftKeyRight(graphics, 191, 194);
    }

    /**
     * After a success the next call returns to the skill list. Otherwise NUM4/LEFT and NUM6/RIGHT
     * cycle the target, confirm applies the skill, and back returns without using it.
     */
    private void handleSkillTargetInput() {
        if (skillUsed) {
            showSkillMenu();
            return;
        }

        boolean flag = false;
        if (isPressed(513)) {
            // Steps skillTargetHero to the previous party member, wrapping at 0. At least one hero
            // must be inParty, or the loop never ends.
            do {
                if (flag) {
                    break;
                }
                if (--skillTargetHero < 0) {
                    skillTargetHero = heroes.length - 1;
                }
                if (heroes[skillTargetHero].inParty) {
                    flag = true;
                }
            } while (true);
        } else if (isPressed(1026)) {
            do {
                if (flag) {
                    break;
                }
                if (++skillTargetHero > heroes.length - 1) {
                    skillTargetHero = 0;
                }
                if (heroes[skillTargetHero].inParty) {
                    flag = true;
                }
            } while (true);
        } else if (isPressed(176)) {
            if (applyFieldSkill(chosenSkill, skillTargetHero)) {
                // MP is deducted only after applyFieldSkill succeeds, because the heal has already
                // been applied by then.
                heroes[activeHero].addMp(-chosenSkill.mpCost);
                skillUsed = true;
                showToast((new StringBuffer()).append("使用技能").append(chosenSkill.name).toString());
            } else {
                showToast("无法使用");
            }
        } else if (isPressed(64)) {
            showSkillMenu();
            clearKeyState();
        }
    }

    /**
     * This applies the skill as well as testing it: on true the heal has already
     * been applied, and the caller then deducts the MP cost. The MP check reads the active hero
     * (the caster), while targetHero is only the target.
     */
    private static boolean applyFieldSkill(Skill skill, int targetHero) {
        if (heroes[activeHero].mp < skill.mpCost) {
            return false;
        }
        // A skill with non-zero targetType heals every hero in the party by its plain power, with
        // no level bonus, and always succeeds once the MP check passes.
        if (skill.targetType != 0) {
            for (int j = 0; j < heroes.length; j++) {
                if (heroes[j].inParty) {
                    heroes[j].addHp(skill.healAmount);
                }
            }

            return true;
        }

        // A reviving skill heals even a hero at 0 HP; other single-target skills need a living
        // target. The amount is healAmount plus 11 per target level, so 50 on a level-4 hero heals
        // 94.
        if (skill.revives == 1) {
            heroes[targetHero].addHp(skill.healAmount + heroes[targetHero].level * 11);
            return true;
        }

        if (heroes[targetHero].hp > 0) {
            heroes[targetHero].addHp(skill.healAmount + heroes[targetHero].level * 11);
            return true;
        }
        return false;
    }

    private void openItemScreen() {
        startScene(21, 4, null);
    }

    private void closeItemScreen() {
        startScene(12, 4, null);
    }

    /**
     * Bag screen: three tabs 50 px apart with the selected one highlighted, then up to
     * visibleCount rows 22 px apart showing each item's price rather than its count.
     */
    private void drawItemMenu(Graphics graphics) {
        drawBackground(graphics);
        int i = menuPanelX;
        int j = menuPanelY;

        graphics.drawImage(getImage(0), i, j, Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(getImage(36), i + 4, j + 70, Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(getImage(16), i + 6, j + 162, Graphics.TOP|Graphics.LEFT);
        drawTile(graphics, 0, getImage(10), i + 3, j + 16, 0, 20, 11, 12);
        drawTile(graphics, 1, getImage(10), i + 162, j + 16, 0, 20, 11, 12);
        for (int k = 0; k < 3; k++) {
            if (k == itemCategory) {
                drawTile(graphics, 0, getImage(20), i + 17 + k * 50, j + 22, 0, 20, 43, 37);
                drawTile(graphics, k, getImage(21), i + 22 + k * 50, j + 24, 0, 20, 33, 33);
            } else {
                drawTile(graphics, 1, getImage(20), i + 17 + k * 50, j + 22, 0, 20, 43, 37);
                drawTile(graphics, k, getImage(22), i + 22 + k * 50, j + 24, 0, 20, 33, 33);
            }
        }

        // Row y steps by 22 from 75. Text is lowered by ((22 - lineHeight) + 3) / 4, e.g. a
        // lineHeight of 14 gives 2.
        Item[] aitem = shownGoods.items;
        int k = shownGoods.firstVisible;
        int l = shownGoods.size;
        int i1 = shownGoods.visibleCount;
        int j1 = shownGoods.selectedIndex;
        graphics.setColor(0x333333);
        if (i1 > 0) {
            for (int k1 = 0; k1 < i1; k1++) {
                if (k + k1 >= l) {
                    break;
                }
                int l1 = 75 + k1 * 22;
                int i2 = l1 + ((22 - lineHeight) + 3) / 4;
                graphics.drawImage(getImage(11), i + 22, j + l1, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(getImage(35), i + 44, j + l1, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(getImage(15), i + 123, j + l1, Graphics.TOP|Graphics.LEFT);
                aitem[k + k1].drawIcon(graphics, i + 24, j + l1);
                graphics.drawString(aitem[k + k1].name, i + 46, j + i2, Graphics.TOP|Graphics.LEFT);
                drawDigitsRightAligned(graphics, getImage(23), (new StringBuffer()).append("").append(aitem[k + k1].price).toString(), i + 159, j + 5 + l1, 7, 0);
                if (j1 == k + k1) {
                    drawTile(graphics, 0, getImage(75), i + 5, j + l1, 0, 20, 18, 18);
                    graphics.setClip(i + 6, 0, 164, 320);
                    graphics.drawString(marqueeText, marqueeX, j + 163, Graphics.TOP|Graphics.LEFT);
                    graphics.setClip(0, 0, 240, 320);
                    marqueeX -= 3;
                    if (marqueeX + menuFont.stringWidth(marqueeText) < i + 6) {
                        marqueeX = marqueeStartX;
                    }
                }
            }

            if (l > i1) {
                if (shownGoods.firstVisible > 0) {
                    drawTile(graphics, 0, getImage(18), i + 162, j + 74, 0, 20, 7, 6);
                }
                if (shownGoods.firstVisible + shownGoods.visibleCount < shownGoods.size) {
                    drawTile(graphics, 1, getImage(18), i + 162, j + 154, 0, 20, 7, 6);
                }
            }
        }
        drawDigits(graphics, getImage(23), padNumber(gold), i + 65, j + 192, 7, 1);

        drawSoftKeyCenter(graphics, i + 2, j + 208 - 2);
        drawSoftKeyRight(graphics, i + 176 - 2,  j + 208 - 2);
    }

    /**
     * NUM6/RIGHT (1026) moves to the next tab and NUM4/LEFT (513) to the previous one, stopping at
     * both ends, and rebuilds the list for that tab. Only kinds 10 and 11 can be used from here.
     */
    private void handleItemMenuInput() {
        if (isPressed(64)) {
            closeItemScreen();
            clearKeyState();
        } else if (isPressed(1026)) {
            if (itemCategory < itemCategories.length - 1) {
                setShopList(inventory.filterByKinds(itemCategories[++itemCategory]), 4, 25);
            }
        } else if (isPressed(513)) {
            if (itemCategory > 0) {
                setShopList(inventory.filterByKinds(itemCategories[--itemCategory]), 4, 25);
            }
        } else if (!shownGoods.isEmpty()) {
            if (shownGoods.handleScroll()) {
                refreshSelectedName();
            } else if (isPressed(176)) {
                if (shownGoods.getSelected().kind == 10 || shownGoods.getSelected().kind == 11) {
                    beginItemUse(shownGoods.getSelected());
                } else {
                    showToast("无法使用");
                }
            }
        }
    }

    /**
     * Targeting starts on hero 0 with itemUsed cleared before scene 22 opens.
     */
    private void beginItemUse(Item item) {
        heldItem = item;
        itemTargetHero = 0;
        itemUsed = false;
        startScene(22, 4, null);
    }

    private void showItemMenu() {
        startScene(21, 4, null);
    }

    private void drawItemUse(Graphics graphics) {
        drawItemMenu(graphics);
        graphics.drawImage(getImage(29), 47, 124, Graphics.TOP|Graphics.LEFT);
        drawTile(graphics, 3, getImage(30), 47 + 48, 134, 0, 20, 49, 13);
        graphics.drawImage(getImage(14), 31 + 48, 152, Graphics.TOP|Graphics.LEFT);
        drawTile(graphics, itemTargetHero, getImage(7), 47 + 59, 154, 0, 20, 27, 15);
        for (int i = 0; i < 2; i++) {
            drawTile(graphics, i, getImage(10), 17 + 47 + i * 100, 156, 0, 20, 11, 12);
        }

        drawSoftKeyCenter(graphics, 49, 194);
        drawSoftKeyRight(graphics, 191, 194);
    }

    private void handleItemUseInput() {
        // itemUsed is set on a successful use, so the next tick leaves for the item menu after
        // the toast.
        if (itemUsed) {
            showItemMenu();
            return;
        }

        boolean flag = false;
        if (isPressed(513)) {
            // Cycles itemTargetHero, used here as the target hero index, through party members. At
            // least one hero must be inParty for the loop to end.
            do {
                if (flag) {
                    break;
                }
                if (--itemTargetHero < 0) {
                    itemTargetHero = heroes.length - 1;
                }
                if (heroes[itemTargetHero].inParty) {
                    flag = true;
                }
            } while (true);
        } else if (isPressed(1026)) {
            do {
                if (flag) {
                    break;
                }
                if (++itemTargetHero > heroes.length - 1) {
                    itemTargetHero = 0;
                }
                if (heroes[itemTargetHero].inParty) {
                    flag = true;
                }
            } while (true);
        } else if (isPressed(176)) {
            // useItem shows its own toast whenever it refuses, so nothing is shown here on false.
            if (useItem(heldItem, itemTargetHero)) {
                itemUsed = true;
                showToast((new StringBuffer()).append("使用").append(heldItem.name).toString());
            }
        } else if (isPressed(64)) {
            showItemMenu();
            clearKeyState();
        }
    }

    private void openTaskLog() {
        taskScreenOpen = true;
        startScene(25, 4, null);
    }

    private void closeTaskLog() {
        taskScreenOpen = false;
        startScene(10, 2, null);
    }

    /**
     * Shows the wrapped description of tasks[activeTask], so activeTask must not be -1 here, plus
     * the task name and progress/target when the task has a kind.
     */
    private void paintTaskLog(Graphics graphics) {
        drawBackground(graphics);
        graphics.drawImage(getImage(54), 32, 56, Graphics.TOP|Graphics.LEFT);
        graphics.setColor(0x333333);
        for (int i = 0; i < taskLines.length; i++) {
            graphics.drawString(taskLines[i], 47, 86 + i * taskLineSpacing, Graphics.TOP|Graphics.LEFT);
        }

        ScriptSlot scriptslot;
        if ((scriptslot = tasks[activeTask]).kind != ScriptSlot.KIND_NONE) {
            graphics.drawString(scriptslot.name, 52, 214, Graphics.TOP|Graphics.LEFT);
            graphics.drawString((new StringBuffer()).append(scriptslot.progress).append("/").append(scriptslot.target).toString(), 145, 214, Graphics.TOP|Graphics.LEFT);
        }
        drawSoftKeyBack(graphics, 206, 262);
    }

    private void handleTaskLogInput() {
        if (isPressed(64)) {
            closeTaskLog();
            clearKeyState();
        }
    }

    /**
     * Shows image 76 centred on white; after 60 paints, startScene(2, 6) frees the intro images
     * and moves to scene 2.
     */
    private void drawIntro(Graphics graphics) {
        sceneFrames++;
        if (sceneFrames > 60) {
            startScene(2, 6, null);
            return;
        }

        fillScreen(graphics, 0xffffff);
        if (sceneFrames < 45) {
            graphics.drawImage(getImage(76), 120, 160, Graphics.VCENTER|Graphics.HCENTER);
        } else {
            fillScreen(graphics, 0xffffff);
            graphics.drawImage(getImage(76), 120, 160, Graphics.VCENTER|Graphics.HCENTER);
        }
    }

    /**
     * Runs until exitRequested is set. An exception in one frame is printed and the loop carries on. On
     * exit the current sound is stopped before the midlet shuts down.
     */
    public final void run() {
        // While a transition runs, updateTransition is called back to back without sleeping and
        // the loading thread does the repainting; otherwise each pass repaints, waits for paint to
        // finish and sleeps 50 ms.
        while (!exitRequested) {
            try {
                updateKeys();
                System.currentTimeMillis();
                if (fadingIn) {
                    updateTransition();
                } else {
                    repaint();
                    serviceRepaints();
                    sleepMillis(50);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        stopSound(currentSound, true);
        game.shutdown();
    }

    /**
     * Busy-waits, yielding each turn, until ms milliseconds have passed on the clock.
     */
    private static void sleepMillis(int ms) {
        long start = System.currentTimeMillis();
        do {
            Thread.yield();
        } while (System.currentTimeMillis() - start < ms);
    }

    /**
     * Called repeatedly with the same command until advanceCommand moves the script on. A command
     * that never advances keeps the script on it. Nothing runs while toastVisible is set.
     */
    private static void handleCommand(short[] cmd) {
        if (toastVisible) {
            return;
        }

        switch (cmd[0]) {
            case 9:
                // Opcode 9 shows a message: mode 0 a panel with title cmd[1], text cmd[2] and icon
                // cmd[3]; mode 1 a toast with cmd[2]; mode 2 a scroll with cmd[2]. Later ticks
                // wait until that message has closed.
                short mode = cmd[4];
                if (commandFirstTick) {
                    switch (mode) {
                        case 0:
                            showPanel(readString(cmd[1]), readString(cmd[2]), cmd[3]);
                            break;

                        case 1:
                            showToast(readString(cmd[2]));
                            break;

                        case 2:
                            showScroll(readString(cmd[2]));
                            break;
                    }

                    commandFirstTick = false;
                    break;
                }

                switch (mode) {
                    case 0:
                        if (panelClosed) {
                            hidePanel();
                            advanceCommand();
                            break;
                        }
                        break;

                    case 1:
                        if (toastClosed) {
                            advanceCommand();
                        }
                        break;

                    case 2:
                        if (scrollClosed) {
                            hideScroll();
                            advanceCommand();
                        }
                        break;
                }
                break;

            case 10:
                // Opcode 10 waits for the key whose bit is 1 << cmd[1]; cmd[1] of 7 waits for bit
                // 128, which keyToMask gives to NUM5.
                if (isPressed(1 << cmd[1])) {
                    advanceCommand();
                }
                break;

            case 11:
                if (commandFirstTick) {
                    // Opcode 11 starts a fade in direction cmd[1] and then waits until it is done.
                    startFade(cmd[1]);
                    commandFirstTick = false;
                } else if (fadeDone) {
                    advanceCommand();
                }
                break;

            case 12:
                if (commandFirstTick) {
                    // Opcode 12 moves the camera to actor cmd[1], snapping when cmd[2] is 1, and
                    // waits until cameraCentered.
                    focusCamera(getSprite(cmd[1]), cmd[2] == 1);
                    commandFirstTick = false;
                } else if (cameraCentered) {
                    advanceCommand();
                }
                break;

            case 13:
                short mode1 = cmd[1];
                if (commandFirstTick) {
                    switch (mode1) {
                        case 0:
                            startWipe(cmd[2]);
                            break;
                        case 1:
                            startShake(cmd[2]);
                            break;
                    }
                    commandFirstTick = false;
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
                // acceptTask returns true on every path, so opcode 14 never waits.
                if (acceptTask(cmd[1], cmd[2], cmd[3])) {
                    advanceCommand();
                }
                break;

            case 15:
                if (completeTask(cmd[1])) {
                    advanceCommand();
                }
                break;

            case 16:
                // obtainItem shows a toast on every call, so a failed add shows it again on each
                // retry after the toast closes.
                if (obtainItem(cmd[1], true)) {
                    updateTaskProgress();
                    advanceCommand();
                }
                break;

            case 17:
                if (takeItem(cmd[1])) {
                    advanceCommand();
                }
                break;

            case 18:
                if (commandFirstTick) {
                    // Opcode 18 opens the shop on the first tick and waits for leaveShop to set
                    // shopClosed.
                    openShop(cmd[1], cmd[2], cmd[3]);
                    commandFirstTick = false;
                } else if (shopClosed) {
                    advanceCommand();
                }
                break;

            case 19:
                // Opcode 19 does nothing and does not advance, so a script reaching it stays
                // there.
                break;

            case 20:
                // advanceCommand runs first and executes any following commands that finish at
                // once, before changeMap queues the reload of scene 10.
                advanceCommand();
                changeMap(cmd[1], cmd[2], cmd[3]);
                break;

            case 21:
                // Opcode 21 stops the current track and, when cmd[2] is 0, starts track cmd[1]
                // looping forever.
                if (cmd[2] == 0) {
                    stopCurrentSound();
                    playSound(cmd[1], -1);
                } else {
                    stopCurrentSound();
                }
                advanceCommand();
                break;

            case 22:
                // The current x and y of every actor are kept in savedActorX and savedActorY, index for
                // index, before the scene switch to 29.
                advanceCommand();
                pendingPlayerX = -1;
                pendingPlayerY = -1;
                savedActorX = new int[objectCount];
                savedActorY = new int[objectCount];
                for (int i = 0; i < objectCount; i++) {
                    savedActorX[i] = actors[i].x;
                    savedActorY[i] = actors[i].y;
                }

                battleBackground = cmd[1];
                battleMode = cmd[2];

                // A non-zero battleMode reads cmd[3] further values starting at cmd[4], so cmd must
                // hold at least 4 + cmd[3] entries.
                if (battleMode != 0) {
                    fixedEnemyIds = new int[cmd[3]];
                    for (int i = 0; i < fixedEnemyIds.length; i++) {
                        fixedEnemyIds[i] = cmd[4 + i];
                    }
                } else {
                    Actor.player.lastTriggered.setFlag(16, true);
                }
                // Option 7 releases scene 10, which drops the whole map through resetAll, so the
                // positions saved above are what initGame restores when the map is loaded again
                // after the battle.
                Main.canvas.startScene(29, 7, null);
                break;

            case 23:
                levelRange = new int[2];
                // Opcode 23 stores the random encounter level range read by setUpBattle.
                levelRange[0] = cmd[1];
                levelRange[1] = cmd[2];
                advanceCommand();
                break;

            case 24:
                Actor actor = getSprite(cmd[1]);
                // Opcode 24 sets flags 8 and 128 on actor cmd[1] when cmd[2] is not 0, and flag 16
                // when cmd[3] is 0; each is cleared otherwise.
                actor.setFlag(8, cmd[2] != 0);
                actor.setFlag(128, cmd[2] != 0);
                actor.setFlag(16, cmd[3] == 0);
                advanceCommand();
                break;

            case 25:
                // The current actor is moved only when pendingPlayerX and pendingPlayerY are both -1.
                // The command advances either way. hintImageX is kept equal to the new y.
                if (Actor.player != null && pendingPlayerX == -1 && pendingPlayerY == -1) {
                    Actor.player.x = cmd[1];
                    Actor.player.y = cmd[2];
                    Actor.player.groundY = Actor.player.y;
                }
                advanceCommand();
                break;

            case 26:
                // Opcode 26: a cmd[2] of 0 puts hero cmd[1] in the party, any other value takes it
                // out.
                setHeroInParty(cmd[1], cmd[2] == 0);
                advanceCommand();
                break;

            case 27:
                short slot2 = cmd[1];
                // The new level is stored before setup reads it. refresh and sync follow in
                // that order.
                heroLevels[slot2] = cmd[2];
                heroes[slot2].setup(slot2, heroLevels[slot2]);
                heroes[slot2].recalculate();
                heroes[slot2].refresh();
                advanceCommand();
                break;

            case 28:
                if (commandFirstTick) {
                    // Opcode 28 opens the save prompt once and waits until it has been answered.
                    openSaveMenu();
                    commandFirstTick = false;
                } else if (!saveConfirmOpen) {
                    advanceCommand();
                }
                break;

            case 29:
                advanceCommand();
                // Opcode 29 advances first and then switches to scene 14 with the loading screen.
                Main.canvas.startScene(14, 7, null);
                break;

            case 30:
                if (commandFirstTick) {
                    // Opcode 30 shows hint image cmd[1] (-1 keeps the current image) with text
                    // cmd[3] when cmd[2] is 0, and waits until the hint closes.
                    showHint(cmd[1], cmd[2] == 0, readString(cmd[3]));
                    commandFirstTick = false;
                } else if (hintClosed) {
                    advanceCommand();
                }
                break;
        }
    }

        // Parses the script table in sceneData starting at base; returns the offset after it.
    private static int loadScripts(int base)
    {
        // An offset of 0 returns 1 and leaves scripts, scriptIds and scriptCount as they were.
        if(base==0)return base+1;
        // Layout: a count byte, then per script an id short and a command count short, then per
        // command an opcode byte, an argument count byte and that many shorts. Bytes 05 02 00 0A
        // 00 03 give the command {5, 10, 3}.
        scriptCount=readByte(sceneData,base);base++;
        scripts=new short[scriptCount][][];
        scriptIds=new short[scriptCount];
        for(int i=0;i<scripts.length;i++)
        {
            scriptIds[i]=readShortAt(sceneData,base);base+=2;
            int length=readShortAt(sceneData,base);base+=2;
            scripts[i]=new short[length][];
            for(int j=0;j<length;j++)
            {
                byte cmd=readByte(sceneData,base);base++;
                int n=readByte(sceneData,base)+1;base++;
                scripts[i][j]=new short[n];
                scripts[i][j][0]=cmd;
                for(int k=1;k<n;k++)
                {
                    scripts[i][j][k]=readShortAt(sceneData,base);base+=2;
                }
            }
        }
        return base;
    }
                        /**
                         * Starts script slot at its first command; that command runs on the next
                         * runScript call.
                         */
                        public static void startScript(int slot)
    {
        scriptRunning=true;
        runningScript=slot;
        commandIndex=0;
        commandFirstTick=true;
    }
    private static void stopScript()
    {
        scriptRunning=false;
        commandIndex=-1;
        runningScript=-1;
        commandFirstTick=false;
    }
            /**
             * Executes the current command once per call; paint calls this once per map frame, so
             * a waiting command is polled once per frame.
             */
            public static void runScript()
    {
        if(!scriptRunning)return;
        executeCommand(scripts[runningScript][commandIndex]);
    }
        // Runs one script command; cmd[0] is the opcode, unknown opcodes go to handleCommand.
    private static void executeCommand(short[] cmd)
    {
        switch(cmd[0])
        {
            case 0:
            {
                // cmd[1] is the scriptRegisters index and cmd[2] the operator. cmd[3] picks the literal
                // cmd[4] (0) or the register cmd[5] (1).
                int i1=cmd[1];
                int i2=cmd[2];
                switch(cmd[3])
                {
                    case 0:
                        scriptRegisters[i1]=calculate(scriptRegisters[i1],i2,cmd[4]);
                        break;
                    case 1:
                        scriptRegisters[i1]=calculate(scriptRegisters[i1],i2,scriptRegisters[cmd[5]]);
                        break;
                }
                advanceCommand();return;
            }
            case 1:
            {
                // Opcode 1 compares register cmd[1] under operator cmd[2] with literal cmd[4] or
                // register cmd[5], chosen by cmd[3]. True falls through to the next command; false
                // jumps using the command's last word.
                int i4=cmd[1];
                int i5=cmd[2];
                boolean flag=false;
                switch(cmd[3])
                {
                    case 0:
                        flag=compareValues(scriptRegisters[i4],i5,cmd[4]);
                        break;
                    case 1:
                        flag=compareValues(scriptRegisters[i4],i5,scriptRegisters[cmd[5]]);
                        break;
                }
                if(flag)
                {
                    advanceCommand();return;
                }
                // commandIndex is set one below the target because advanceCommand adds one: a last
                // word of 7 continues at command 8.
                commandIndex=cmd[cmd.length-1];
                advanceCommand();return;
            }
            case 2:
                // Opcodes 2, 5 and 6 jump the same way and continue at cmd[1] + 1.
                commandIndex=cmd[1];
                advanceCommand();return;
            case 3:
                advanceCommand();
                return;
            case 4:
                advanceCommand();
                return;
            case 5:
                commandIndex=cmd[1];
                advanceCommand();return;
            case 6:
                commandIndex=cmd[1];
                advanceCommand();return;
            case 7:
                stopScript();
                return;
            case 8:
                // Opcode 8 passes cmd[1] to the actor with the script's index and does not advance
                // here.
                getSprite(runningScript).performCommand(cmd[1]);
                return;
            case -1:
                advanceCommand();
                return;
        }
        handleCommand(cmd);
    }
    /**
     * Moves to the next command and runs it right away, so chains of commands that finish at once
     * run in one call through recursion. Reaching index length - 1 stops the script, so the last
     * entry of each script is never executed.
     */
    static void advanceCommand()
    {
        commandFirstTick=true;
        commandIndex++;
        if(commandIndex<scripts[runningScript].length-1)
        {
            executeCommand(scripts[runningScript][commandIndex]);
        }
        else
        {
            stopScript();
        }
    }

    /**
     * Operators 0..5 are <, <=, >, >=, == and !=; any other operator yields false.
     */
    private static boolean compareValues(int v1,int op,int v2)
    {
        switch(op)
        {
            case 0:
                if(v1<v2)return true;else return false;
            case 1:
                if(v1<=v2)return true;else return false;
            case 2:
                if(v1>v2)return true;else return false;
            case 3:
                if(v1>=v2)return true;else return false;
            case 4:
                if(v1==v2)return true;else return false;
            case 5:
                if(v1!=v2)return true;else return false;
        }
        return false;
    }

    /**
     * Operators: 0 assign, 1 and 6 add, 2 subtract, 3 multiply, 4 divide, 5 remainder, 7 absolute
     * value of the operand, 8 and, 9 or, 10 xor, 11 bitwise not of the operand, 12 shift left, 13
     * shift right; any other value keeps current. Divide and remainder by 0 throw
     * ArithmeticException.
     */
    private static short calculate(int current,int operator,int operand)
    {
        int result=current;
        switch(operator)
        {
        case 0:result=operand;break;
        case 1:
            result=current+operand;break;
        case 2:
            result=current-operand;break;
        case 3:
            result=current*operand;break;
        case 4:
            result=current/operand;break;
        case 5:
            result=current%operand;break;
        case 6:
            result=current+operand;break;
        case 7:
            result=Math.abs(operand);break;
        case 8:
            result=current&operand;break;
        case 9:
            result=current|operand;break;
        case 10:
            result=current^operand;break;
        case 11:
            result=~operand;break;
        case 12:
            result=current<<operand;break;
        case 13:
            result=current>>operand;break;
        }
        // Only the upper limit is checked: 30000 + 5000 throws, while a result below -32768 wraps
        // when cast to short.
        if(result>32767)
        {
            throw new NumberFormatException("数据溢出");
        }
        return (short)result;
    }
    /**
     * Stops the current track without closing its player, so it can be started again later.
     */
    public final void hideNotify(){stopSound(currentSound,false);}
    public final void showNotify() {musicOn=false;}
    /**
     * Option bits: 1 shows the loading screen and fade thread, 2 releases the previous scene, 4
     * runs the menu command for the new one, 8 stops the current sound first, and 0x10 plays
     * currentSound after the switch. They are kept in sceneOptions for updateTransition.
     */
    public final void startScene(int newScene,int options, Object[]args)
    {
        clearKeyState();
        sceneOptions=options;
        if((options&8)!=0)stopCurrentSound();
        sceneFrames=0;
        // Only the target is recorded; the run thread carries out the switch in updateTransition.
        // A second startScene before then replaces nextScene and sceneOptions.
        nextScene=newScene;previousScene=currentScene;
        fadeEnabled=(options&1)!=0;beginTransition();
    }
    /**
     * A worker thread raises loadingProgress by loadingStep every 30 ms. Until updateTransition sets
     * sceneSwitchPrepared, it spins once loadingProgress*100/255 exceeds 80, which first holds at 207. After sceneSwitchPrepared
     * the step goes 1, 9, then stays 10. The loop ends because loadingProgress is clamped to exactly
     * 255.
     */
    private void beginTransition(){sceneSwitchPrepared=false;fadingIn=true;loadingProgress=0;loadingStep=1;if(fadeEnabled){getImage(67);wrapText(loadingTips[randomInRange(0,0,loadingTips.length)],menuFont,220,'^');new Thread(){public final void run(){while(loadingProgress!=255){loadingProgress+=loadingStep;if(sceneSwitchPrepared){if(fadeEnabled){loadingStep+=8;if(loadingStep>10)loadingStep=10;}else loadingProgress=255;}while(loadingProgress*100/255>80&&!sceneSwitchPrepared){Thread.yield();}if(loadingProgress>255)loadingProgress=255;try{repaint();serviceRepaints();sleep(30);System.gc();}catch(InterruptedException ex){ex.printStackTrace();}}}}.start();Thread.yield();}}
    /**
     * Image 67, the loading bar, is loaded by beginTransition only when fadeEnabled; this frees it
     * after every switch.
     */
    private void releaseLoadingImage(){clearImage(67);}
    /**
     * Called from run while fadingIn. The first call does the release and setup work on the run
     * thread; later calls only wait for loadingProgress to reach 255, unless fading is off, in
     * which case the switch completes in that same first call.
     */
    private void updateTransition()
    {
        if(!sceneSwitchPrepared)
        {
            if((sceneOptions&2)!=0)releaseScene(previousScene);
            // loadingProgress=253 and sceneSwitchPrepared=true run on every first call, whether or not bit 4 is set.
            // The loading thread then needs one more step to reach 255.
            if((sceneOptions&4)!=0)setUpScene(nextScene);loadingProgress=253;sceneSwitchPrepared=true;
        }
        if((sceneSwitchPrepared&&loadingProgress>=255)||!fadeEnabled)
        {
            // currentScene is set first: a paint between the two must still see the fade, not the released scene.
            clearKeyState();currentScene=nextScene;fadingIn=false;loadingProgress=255;resetFade();
            releaseLoadingImage();
            // Bit 0x10 restarts the remembered track after the switch.
            if((sceneOptions&0x10)!=0){playSound(currentSound,currentLoops);}
        }
    }
    private void paintLoading(Graphics g)
    {
        // Without a loading screen nothing is drawn while the switch runs.
        if(!fadeEnabled)return;
        fillScreen(g,0);
        g.drawImage(getImage(67),16,295,Graphics.TOP|Graphics.LEFT);
        g.setColor(0x000000);
        // The black rectangle hides the unfilled rest of the 176 px bar. At loadingProgress 128 it
        // starts at x 120 and is 88 px wide; at 255 its width is 0.
        g.fillRect(32+loadingProgress*176/255,300,176-loadingProgress*176/255,5);
    }
    /**
     * Wraps the text at 240 px on '^' and places its top at the bottom edge so scrollText can roll
     * it upwards.
     */
    private static void showTextPanel(String message,boolean clearBackground,boolean autoClose,Image background)
    {
        helpLines=wrapText(message,menuFont,240,'^');
        // helpHeight holds the text's total height and helpTop its top, starting at the bottom
        // edge, 320.
        helpHeight=helpLines.length*lineHeight;
        helpTop=320;
        helpCloseTimer=0;
        SpriteDrawer.clearBackground =clearBackground;
        helpBackground=background;
        SpriteDrawer.autoClose=autoClose;
    }
    /**
     * Moves the text up 2 px per paint until its bottom would pass y 224, then holds it there: ten
     * 14 px lines, 140 px, stop with the top at 84. With autoClose it closes on the 42nd paint
     * after stopping.
     */
    private static void scrollText()
    {
        helpTop-=2;
        int bottom= helpTop + helpHeight;
        if(bottom<224)
        {
            helpTop+=2;
            if(autoClose&&helpCloseTimer++>40)
            {
                closeText();
            }
        }
    }
    /**
     * Drops the lines and evicts the background image from the cache.
     */
    private static void closeText()
    {
        helpLines=null;
        evictImage(helpBackground);
        helpBackground=null;
    }
                                /**
                                 * Anchor 17 is HCENTER | TOP, so each line is centred on x 120.
                                 */
                                private static void paintTextPanel(Graphics g)
    {
        if(clearBackground)
        {
            g.setColor(0);
            g.fillRect(0,0,240,320);
        }
        if(helpBackground!=null)
        {
            g.drawImage(helpBackground,120,160,3);
        }
        // helpLines is null after closeText, so this must not be called then.
        for(int i=0;i<helpLines.length;++i)
        {
            g.setColor(0xffffff);
            g.drawString(helpLines[i],120,i*lineHeight+helpTop,17);
        }
    }
                    /**
                     * Loads the panel frame images, takes icon image panelIconIds[iconIndex - 1]
                     * when iconIndex is 1..3, splits the text and reveals the first page.
                     */
                    private static void showPanel(String title,String content,int iconIndex)
    {
        getImage(45);getImage(46);
        if(iconIndex!=0){panelIconImage=getImage(panelIconIds[iconIndex-1]);}
        panelVisible=true;panelClosed=false;panelTitle=title;panelIcon=iconIndex;
        // The shift applies to the whole sum, so x is (95 - width) / 2; a 36 px title gives 29.
        panelTitleX=5+(90-menuFont.stringWidth(title))>>1;
        panelTexts=new String[2];
        panelChars=new char[2][];
        panelPageStart=0;panelPageEnd=0;panelLastPage=false;
        splitPanelText(content);revealPanelText();
        clearKeyState();
    }
            private static void hidePanel()
    {
        panelVisible=false;panelClosed=true;panelTitle=null;panelIconImage=null;
        panelTexts=null;panelChars=null;
    }
    /**
     * The reveal advances inside paint, one character each time the timer passes panelRevealDelay,
     * so with delay 1 a character appears every third paint.
     */
    private static void paintPanel(Graphics g)
    {
        if(!panelVisible)return;
        g.drawImage(getImage(46),5,238,Graphics.TOP|Graphics.LEFT);
        g.drawImage(getImage(45),0,265,20);
        if(panelIcon!=0){g.drawImage(panelIconImage,240-panelIconImage.getWidth(),265-panelIconImage.getHeight(),Graphics.TOP|Graphics.LEFT);}
        g.setColor(3355443);
        g.drawString(panelTitle,panelTitleX,panelTitleY+2,0);
        // Char i goes to column i%panelCharsPerLine and row i/panelCharsPerLine, with charWidth as the
        // per-char advance. One more char is revealed each time panelRevealTimer exceeds
        // panelRevealDelay.
        for(int i=0;i<panelRevealed;i++)
        {
            char ch=panelChars[0][i];
            // A '&' in the plain text marks a highlighted character, drawn in red from the second
            // array; with 18 per line, character 20 goes to column 2 of row 1.
            if(ch == '&'){drawColoredChar(g,panelChars[1][i],10+i%panelCharsPerLine* charWidth, 271+i/panelCharsPerLine*lineHeight+2,0xff0000);}else{drawColoredChar(g,panelChars[0][i],10+i%panelCharsPerLine*charWidth,271+i/panelCharsPerLine*lineHeight+2,3355443);}
        }if(panelRevealTimer++>panelRevealDelay&&panelRevealed<panelChars[0].length){panelRevealed++;panelRevealTimer=0;}
    }

    private static void updatePanel()
    {
        // The first press completes the current page and the next goes to the following page. On
        // the last page it sets panelClosed instead.
        if(isPressed(144))
        {
            clearKeyState();
            if(panelRevealed<panelChars[0].length){panelRevealed=panelChars[0].length;return;}
            if(panelLastPage){panelClosed=true;return;}
            revealPanelText();
        }
    }
    // '\u2227' starts and '\u2228' ends a highlighted run; highlighted chars are marked '&' in the first line.
    private static void splitPanelText(String text)
    {
        StringBuffer raw=new StringBuffer(text);
        StringBuffer t=new StringBuffer();
        StringBuffer c=new StringBuffer();
        boolean plain=true;
        for(int i=0;i<raw.length();i++)
        {
            char ch=raw.charAt(i);
            if(ch=='\u2227'){plain=false;}else if(ch=='\u2228'){plain=true;}
            else if(plain){t.append(ch);c.append(' ');}
            else{t.append('&');c.append(ch);}
        }
        // For the text a, start marker, bc, end marker, d the two strings become "a&&d" and " bc
        // ", always the same length.
        panelTexts[0]=t.toString();panelTexts[1]=c.toString();
    }
    private static void revealPanelText()
    {
        panelRevealed=0;
        // This array only supplies the page size, two lines of panelCharsPerLine chars, and is replaced
        // below.
        panelChars[0]=new char[panelCharsPerLine*2];
        panelPageStart=panelPageEnd;panelPageEnd+=panelChars[0].length;
        // Each call shows the next page. The last page is clamped to the text end and sets
        // panelLastPage. With 10 chars per line, a 45-char text pages as 0-20, 20-40, 40-45.
        if(panelPageEnd>=panelTexts[0].length())
        {
            panelPageEnd=panelTexts[0].length();panelLastPage=true;
        }
        panelChars[0]=panelTexts[0].substring(panelPageStart,panelPageEnd).toCharArray();
        panelChars[1]=panelTexts[1].substring(panelPageStart,panelPageEnd).toCharArray();
    }
    private static void drawColoredChar(Graphics g,char ch,int x,int y,int color)
    {
        g.setColor(color);
        g.drawChar(ch,x,y,Graphics.TOP|Graphics.LEFT);
    }
    /**
     * The toast reuses image 33 from the save prompt and takes over the keys until it closes.
     */
    private static void showToast(String text)
    {
        toastImage=getImage(33);
        toastVisible=true;
        toastText=text;
        toastClosed=false;
        toastTimer=0;
        // This centres the toast assuming every char is charWidth wide.
        toastX=(240-charWidth*text.length())>>1;
        clearKeyState();
    }
    private static void hideToast()
    {
        toastVisible=false;
        toastText=null;
        toastClosed=true;
        toastTimer=0;
        toastImage=null;
    }
    private static void paintToast(Graphics g)
    {
        g.drawImage(toastImage,0,143,Graphics.TOP|Graphics.LEFT);
        g.setColor(3355443);
        g.drawString(toastText,toastX,promptTextY+2,0);
    }
    /**
     * Closes on key bits 144 (NUM5 or raw 5/20) or by itself on the 32nd call.
     */
    private static void updateToast()
    {
        if(isPressed(144))
        {
            clearKeyState();hideToast();return;
        }
        if(toastTimer++>30)hideToast();
    }
    /**
     * Lines wrap at 214 px and the block is centred: five lines with lineHeight 14 are 80 px tall,
     * so scrollY is 120.
     */
    private static void showScroll(String content)
    {
        scrollLines=wrapText(content,menuFont,214,'^');
        scrollY=(320-scrollLines.length*(lineHeight+2)>>1);
        scrollHeight=scrollLines.length*(lineHeight+2);
        scrollLineCount=scrollLines.length;scrollReveal=0;
        scrollVisible=true;scrollClosed=false;
        clearKeyState();
    }
    private static void hideScroll()
    {
        scrollVisible=false;scrollClosed=true;scrollReveal=0;
        scrollLines=null;scrollY=0;
    }
    private static void paintScroll(Graphics g)
    {
        g.setColor(0);g.fillRect(0,0,240,320);
        // A clip of height scrollReveal reveals the text one pixel row per update from scrollY down.
        // The full clip is restored afterwards because later painting uses the same Graphics.
        g.setColor(0xffffff);g.setClip(0,scrollY,240,scrollReveal);
        for(int i=0;i<scrollLineCount;i++)
        {
            g.drawString(scrollLines[i],12,scrollY+(lineHeight+2)*i,0);
        }
        g.setClip(0,0,240,320);
    }
    /**
     * Uncovers one more pixel row per update, so an 80 px block takes 80 paints unless a key
     * uncovers it at once.
     */
    private static void updateScroll()
    {
        if(isPressed(144))
        {
            // The first press reveals everything; a second press sets scrollClosed.
            if(scrollReveal<scrollHeight){scrollReveal=scrollHeight;}
            else{scrollClosed=true;}
            clearKeyState();return;
        }
        if(scrollReveal<scrollHeight)scrollReveal++;
    }
    private static void showHint(int imageIndex,boolean showText,String text)
    {
        hintVisible=true;hintClosed=false;hintTimer=0;
        if(imageIndex!=-1)
        {
            hintImage=null;
            // A missing image leaves hintImage null, and only the text is centred. With
            // imageIndex -1, the current hintImage is kept.
            try{hintImage=Image.createImage("/hint"+imageIndex+".png");}catch(IOException ioe){}
            if(hintImage!=null){hintImageX=(240-hintImage.getWidth()>>1);hintImageY=(320-hintImage.getHeight()>>1);}
        }
        hintHasText=showText;
        if(showText)
        {
            hintLines=wrapText(text,menuFont,214,'^');
            // With an image the text starts 5 px below it.
            if(hintImage!=null){hintTextY=hintImageY+hintImage.getHeight()+5;return;}
            hintTextY=320-hintLines.length*(lineHeight+2)>>1;
        }
    }
    /**
     * A fade left at full black is cleared too, so paint stops covering the scene with black.
     */
    private static void hideHint()
    {
        if(fadeAlpha>=10){fadeAlpha=0;}
        hintImage=null;hintTextY=0;hintImageX=0;hintImageY=0;hintLines=null;
        hintClosed=true;hintVisible=false;
    }
    /**
     * Counts paints and closes by itself on the 61st.
     */
    private static void paintHint(Graphics g)
    {
        fillScreen(g,0);
        if(hintImage!=null){g.drawImage(hintImage,hintImageX,hintImageY,Graphics.TOP|Graphics.LEFT);}
        if(hintHasText)
        {
            g.setColor(0xffffff);
            for(int i=0;i<hintLines.length;i++)
            {
                g.drawString(hintLines[i],10,hintTextY+(lineHeight+2)*i,Graphics.TOP|Graphics.LEFT);
            }
        }
        hintTimer++;
        if(hintTimer>60){hideHint();}
    }
    /**
     * A key (bits 144) can close the hint only once more than 20 paints have passed.
     */
    private static void updateHint()
    {
        if(hintTimer>20&&isPressed(144)){hideHint();}
    }
    /**
     * Direction -1 draws nothing; in Java -1 % 2 is -1, so updateFade takes the counting-down
     * branch and finishes on its next call with fadeAlpha 0.
     */
    private static void resetFade()
    {
        fadeDirection=-1;fadeAlpha=0;
        fadeActive=true;fadeDone=false;
    }
    /**
     * Odd directions fade to black from 0 to 10 and even ones fade in from 10 to 0; screenBlank is
     * cleared so the scene shows through.
     */
    private static void startFade(int direction)
    {
        screenBlank=false;fadeDirection=direction;
        fadeAlpha=10;if(direction%2==1){fadeAlpha=0;}
        fadeActive=true;fadeDone=false;
    }
    /**
     * One step per paint, so a fade to black takes 10 paints and a fade in 11.
     */
    private static void updateFade()
    {
        if(!fadeActive)
        return;
        if(fadeDirection%2==1)
        {
            fadeAlpha++;
            if(fadeAlpha>=10)
            {
                fadeDone=true;fadeActive=false;fadeAlpha=10;
            }
        }
        else
        {
            fadeAlpha--;
            if(fadeAlpha<0)
            {
                fadeDone=true;fadeActive=false;fadeAlpha=0;
            }
        }
    }
    /**
     * Covers a 20 by 15 grid of cells, 12 px wide and 21 or 22 px tall, each with a black
     * rectangle from its top-left corner scaled by thisAlpha, where 65536 is full size. Cells
     * further right and down fill sooner: at fadeAlpha 5 cell (0, 0) is half covered, while cell x
     * 8, y 4 is full (32768 + 65536 * 32 / 64).
     */
    private static void paintFade(Graphics g)
    {
        if(fadeDirection==-1)
        {
            return;
        }
        g.setColor(0);
        int max= 65536;
        int alpha= Math.min(fadeAlpha*max/10,max);

        if(!fadeDone)
        {
            for(int y=0;y<15;y++)
            {
                for(int x=0;x<20;x++)
                {
                    int x0= x*240/20;
                    int y0= y*320/15;
                    int w= (x+1)*240/20-x0;
                    int h= (y+1)*320/15-y0;
                    int thisAlpha= Math.min(alpha+2*alpha*(y*x)/64,max);
                    g.fillRect(x0,y0,w*thisAlpha/max,h*thisAlpha/max);
                }
            }
        }
        else
        {
            // Once a fade to black is done the whole screen stays black; the fill in paint does
            // the same while fadeAlpha is at least 10.
            if(fadeDirection%2==1){g.fillRect(0,0,240,320);}
        }
    }
    private static void startWipe(int frameCount)
    {
        wipeActive=true;wipeDone=false;
        wipeFrame=0;
        wipeEnd=frameCount;
    }
    private static void stopWipe()
    {
        wipeActive=false;wipeDone=true;wipeFrame=-1;wipeEnd=-1;
    }
    /**
     * Alternates black and white full-screen fills each paint and reports done on paint wipeEnd +
     * 2, the fifth paint for wipeEnd 3.
     */
    private static void paintWipe(Graphics g)
    {
        if(wipeFrame%2==0){g.setColor(0);}else{g.setColor(0xffffff);}
        g.fillRect(0,0,240,320);
        if(wipeFrame++>wipeEnd){wipeDone=true;}
    }
    private static void startShake(int frameCount)
    {
        shakeActive=true;shakeDone=false;shakeFrame=0;shakeEnd=frameCount;
    }
    private static void stopShake()
    {
        shakeActive=false;shakeDone=true;shakeFrame=-1;shakeEnd=-1;
    }
    /**
     * Offsets cycle through (-2, -2), (2, -2), (2, 2) and (-2, 2), and shakeDone is set on paint
     * shakeEnd + 2.
     */
    private static void paintShake(Graphics g)
    {
        g.translate(shakeDx[shakeFrame%4],shakeDy[shakeFrame%4]);
        if(shakeFrame++>shakeEnd)
        {
            shakeDone=true;g.translate(0,0);
        }
    }
    /**
     * Arms slot as the active task only if it is neither running nor finished; a collect task
     * takes its progress from the bag at once.
     */
    private static boolean acceptTask(int slot,int taskKind,int targetId)
    {
        if(!tasks[slot].active)
        {
            if(!tasks[slot].finished)
            {
                tasks[slot].active=true;tasks[slot].kind = (byte)taskKind;
                tasks[slot].refId = (short)targetId;
                activeTask=slot;taskActive=true;
                if(taskKind == ScriptSlot.KIND_COLLECT)updateTaskProgress();
            }
        }
        return true;
    }
    private static boolean completeTask(int slot)
    {
        // A finished slot can never be armed again by acceptTask.
        if(tasks[slot].active&&!tasks[slot].finished)
        {
            taskActive=false;activeTask=-1;tasks[slot].finished=true;
        }
        return true;
    }
    /**
     * The marks of the map being left are stored before currentMap changes. Option 7 then releases
     * scene 10 through resetAll and sets it up again, so initGame loads mapId and places the
     * player at the pending position.
     */
    private static void changeMap(int mapId, int playerX, int playerY)
    {
        collectMarkedIndices();
        currentMap=mapId;
        pendingPlayerX=playerX;
        pendingPlayerY =playerY;
        Main.canvas.startScene(10, 7, null);
    }
    /**
     * Checks the active hero's level; on success the old piece returns to the bag, setup
     * recomputes the stats and the new piece leaves the bag.
     */
    private static boolean equipItem(Item item,int slot)
    {
        if(heroes[activeHero].level<item.requiredLevel)
        {
            showToast("需要等级"+item.requiredLevel);
            return false;
        }
        Item oldItem;
        if((oldItem=heroes[activeHero].equipment.items[slot])!=null&&oldItem.id!=-1)
        {
            inventory.addItem(oldItem);
        }
        heroes[activeHero].equipment.equip(item,slot);
        heroes[activeHero].setup(heroes[activeHero].kind,heroes[activeHero].level);
        inventory.removeItem(item);
        return true;
    }
    /**
     * Equipment goes to equipItem for the slot under equipSlotCursor. Kind 10 heals: with a
     * non-zero scope every living party member, otherwise one living target, with the level check
     * against hero 0. Kind 11 works only on a target at 0 HP or less. Each use removes one unit
     * from the bag.
     */
    private static boolean useItem(Item item,int targetHero)
    {
        if(item.isEquipment()){return equipItem(item,equipSlotCursor);}
        if(item.kind== 10)
        {
            if(heroes[0].level<item.requiredLevel){showToast("需要等级"+item.requiredLevel);return false;}
            if(item.scope!= 0)
            {
                for(int i= 0;i<heroes.length;i++)
                {
                    if(heroes[i].inParty&& heroes[i].hp > 0)
                    {
                        heroes[i].addHp(item.hpRestore);heroes[i].addMp(item.mpRestore);
                    }
                }
                inventory.removeItem(item);
            }
            else
            {
                if(heroes[targetHero].hp<=0)
                {
                    showToast("无法使用");
                    return false;
                }
                heroes[targetHero].addHp(item.hpRestore);
                heroes[targetHero].addMp(item.mpRestore);
                inventory.removeItem(item);
            }
        }
        else if(item.kind== 11)
        {
            if(heroes[targetHero].hp>0)
            {
                showToast("无法使用");
                return false;
            }
            heroes[targetHero].addHp(item.hpRestore);
            heroes[targetHero].addMp(item.mpRestore);
            inventory.removeItem(item);
        }
        // Every call that reaches this point rebuilds the shown list from kinds 10..15 with five
        // rows before returning true.
        getInstance().setShopList(inventory.filterByKinds(new int[]{ 10, 11, 12, 13, 14, 15}), 5, 25);
        return true;
    }
    private static boolean obtainItem(int itemId,boolean announce)
    {
        // announce only decides whether a toast is shown. addById's result is returned
        // either way.
        if(announce)
        {
            showToast("获得"+new Item(itemId).name);
        }
        return inventory.addById(itemId);
    }
    /**
     * Removes one unit of itemId; opcode 17 waits on the result of removeItem.
     */
    private static boolean takeItem(int itemId){return inventory.removeItem(inventory.find(itemId));}
    public static void addGold(int amount)
    {
        gold+=amount;
        // gold is clamped to 0..99999999.
        if(gold>99999999)gold=99999999;
        if(gold<0)gold=0;
    }
    private void buildFilteredItems()
    {
        shopClosed=false;filteredItems=new GoodsList();
        // This keeps copies of items whose type is listed in shopGroupTypes[shopGroup], with
        // stock 0 and learnLevel in minLevel..maxLevel inclusive. A type listed twice adds
        // the item twice.
        for(int i=0;i<items.length;i++)
        for(int j=0;j<shopGroupTypes[shopGroup].length;j++)
        if(shopGroupTypes[shopGroup][j]==items[i].kind&&items[i].stock==0&&items[i].requiredLevel>=minLevel&&items[i].requiredLevel<=maxLevel)
        {
            filteredItems.addItem(items[i].copy());
        }shopTab=0;
    }
    private static void markShopClosed(){shopClosed=true;}
    /**
     * Option 4 runs setUpScene(28), which builds the buy list for this group and level range.
     */
    private static void openShop(int group,int lowLevel,int highLevel)
    {
        shopGroup = group;
        minLevel=lowLevel;
        maxLevel=highLevel;
        Main.canvas.startScene(28, 4, null);
    }

                                                

                                                                                
    /**
     * Option 2 only releases scene 28, so scene 10 resumes without a reload; collect-task progress
     * is refreshed because the bag may have changed.
     */
    private void leaveShop() {
        markShopClosed();
        updateTaskProgress();
        shopGroup = -1;
        maxLevel = -1;
        minLevel = -1;
        startScene(10, 2, null);
    }

    /**
     * Two choices over the map: the group's buy label (tile shopGroup + 4) and the sell label
     * (tile 2), with the cursor on shopTab.
     */
    private void paintBuyMenu(Graphics graphics) {
        drawBackground(graphics);
        graphics.drawImage(getImage(29), 47, 124, 20);
        for (int i = 0; i < 2; i++) {
            graphics.drawImage(getImage(14), 80, 130 + (i * 22), 20);
            if (i == shopTab) {
                drawTile(graphics, 0, getImage(75), 62, 130 + (i * 22), 0, 20, 18, 18);
            }
        }
        drawTile(graphics, shopGroup + 4, getImage(30), 95, 134, 0, 20, 49, 13);
        drawTile(graphics, 2, getImage(30), 95, 156, 0, 20, 49, 13);
        drawSoftKeyCenter(graphics, 49, 194);
        drawSoftKeyRight(graphics, 191, 194);
    }

    private void handleTabInput() {
        // Any up or down key toggles between the two tabs; 128 | 32 | 16 is the same confirm set
        // as 176.
        if (isPressed(4 | 8 | 2048 | 256)) {
            if (shopTab == 0) {
                shopTab = 1;
            } else {
                shopTab = 0;
            }
        } else if (isPressed(64)) {
            leaveShop();
            clearKeyState();
        } else if (isPressed(128 | 32 | 16)) {
            confirmSelection();
        }
    }

    /**
     * Buying lists the filtered goods and selling lists the whole bag, both with four visible
     * rows.
     */
    private void confirmSelection() {
        switch (shopTab) {
            case 0:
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
        int panelX = menuPanelX;
        int panelY = menuPanelY;
        graphics.drawImage(getImage(0), panelX, panelY, 20);
        graphics.drawImage(getImage(36), panelX + 4, panelY + 50, 20);
        graphics.drawImage(getImage(16), panelX + 6, panelY + 142, 20);
        graphics.drawImage(getImage(14), panelX + 48, panelY + 18, 20);
        drawTile(graphics, (shopTab == 0) ? (shopGroup + 4) : 2, getImage(30), 95, panelY + 20, 0, 20, 49, 13);
        Item[] rows = shownGoods.items;
        int first = shownGoods.firstVisible;
        int total = shownGoods.size;
        int visible = shownGoods.visibleCount;
        int cursor = shownGoods.selectedIndex;
        int row = 0;
        graphics.setColor(3355443);
        if (visible > 0) {
            while ((row < visible) && ((first + row) < total)) {
                int rowY = panelY + 55 + (row * 22);
                int textY = rowY + ((22 - lineHeight) + 3) / 4;
                graphics.drawImage(getImage(11), panelX + 22, rowY, 20);
                graphics.drawImage(getImage(35), panelX + 44, rowY, 20);
                graphics.drawImage(getImage(15), panelX + 123, rowY, 20);
                rows[first + row].drawIcon(graphics, panelX + 24, rowY);
                graphics.drawString(rows[first + row].name, panelX + 46, textY, 20);
                int shown = rows[first + row].price;
                if (shopTab != 0) {
                    // Sell prices are a tenth, rounded down: 255 shows as 25.
                    shown = (shown * 10) / 100;
                }
                drawDigitsRightAligned(graphics, getImage(23), "" + shown, panelX + 159, rowY + 5, 7, 0);
                if (cursor == first + row) {
                    drawTile(graphics, 0, getImage(75), panelX + 5, rowY, 0, 20, 18, 18);
                    // The description scrolls left 3 px per frame inside the panel clip. Once its
                    // right edge passes the panel edge, it restarts at marqueeStartX. The full-screen
                    // clip is restored right after.
                    graphics.setClip(panelX + 6, 0, 164, 320);
                    graphics.drawString(marqueeText, marqueeX, panelY + 145, 20);
                    graphics.setClip(0, 0, 240, 320);
                    marqueeX -= 3;
                    if (marqueeX + menuFont.stringWidth(marqueeText) < (panelX + 6)) {
                        marqueeX = marqueeStartX;
                    }
                }
                row++;
            }
            if (total > visible) {
                if (shownGoods.firstVisible > 0) {
                    drawTile(graphics, 0, getImage(18), panelX + 162, panelY + 54, 0, 20, 7, 6);
                }
                if ((shownGoods.firstVisible + shownGoods.visibleCount) < shownGoods.size) {
                    drawTile(graphics, 1, getImage(18), panelX + 162, panelY + 134, 0, 20, 7, 6);
                }
            }
        }
        drawDigits(graphics, getImage(23), padNumber(gold), panelX + 65, panelY + 192, 7, 1);
        drawSoftKeyCenter(graphics, panelX + 2, (panelY + 208) - 2);
        drawSoftKeyRight(graphics, (panelX + 176) - 2, (panelY + 208) - 2);
    }

    private void handleShopListInput() {
        if (isPressed(64)) {
            cancelSelection();
            clearKeyState();
        } else if (!shownGoods.isEmpty()) {
            if (shownGoods.handleScroll()) {
                refreshSelectedName();
            } else if (isPressed(128 | 32 | 16)) {
                openBuyDialog(shownGoods.getSelected());
            }
        }
    }

    /**
     * The unit price follows the same tenth-price rule when selling.
     */
    private void openBuyDialog(Item item) {
        buyCount = 1;
        unitPrice = shopTab == 0 ? item.price : (item.price * 10) / 100;
        this.buyItem = item;
        startScene(33, 4, null);
    }

    private void closeBuyDialog() {
        // Clearing buyItem means the dialog state must not be read after this returns to scene 32.
        buyCount = 0;
        this.buyItem = null;
        startScene(32, 4, null);
    }

    private void paintBuyDialog(Graphics graphics) {
        paintShopList(graphics);
        graphics.drawImage(getImage(29), 47, 124, 20);
        drawTile(graphics, shopTab + 6, getImage(30), 95, 130, 0, 20, 49, 13);
        drawTile(graphics, 0, getImage(18), 69, 142, 0, 20, 7, 6);
        drawTile(graphics, 1, getImage(18), 69, 168, 0, 20, 7, 6);
        graphics.drawImage(getImage(15), 52, 148, 20);
        graphics.drawImage(getImage(14), 102, 148, 20);
        drawDigitsRightAligned(graphics, getImage(23), String.valueOf(buyCount), 79, 153, 7, 0);
        drawDigitsRightAligned(graphics, getImage(23), String.valueOf(buyCount * unitPrice), 172, 153, 7, 0);
        drawSoftKeyCenter(graphics, 49, 194);
        drawSoftKeyBack(graphics, 191, 194);
    }

    /**
     * Down keys lower the count to no less than 1. Up keys raise it while the bag total stays
     * within 99 when buying (holding 95 allows up to 4), or up to the held count when selling.
     * Confirm buys if fewer than 99 are held and gold covers count times price, such as 3 at 120
     * for 360, or sells one unit per count.
     */
    private void handleBuyDialogInput() {
        if (isPressed(8 | 2048)) {
            buyCount--;
            if (buyCount < 1) {
                buyCount = 1;
            }
        } else if (isPressed(4 | 256)) {
            switch (shopTab) {
                case 0:
                    if (inventory.find(this.buyItem.id) == null) {
                        if (buyCount < 99) {
                            buyCount++;
                        }
                    } else if (buyCount + inventory.find(this.buyItem.id).count < 99) {
                        buyCount++;
                    }
                    break;
                case 1:
                    if (buyCount < inventory.find(this.buyItem.id).count) {
                        buyCount++;
                    }
                    break;
            }
        } else if (isPressed(128 | 32 | 16)) {
            int totalPrice = buyCount * unitPrice;
            int i;
            switch (shopTab) {
                case 0:
                    if ((inventory.find(this.buyItem.id) != null) && (inventory.find(shownGoods.getSelected().id).count >= 99)) {
                        showToast("已经持有最大数量");
                    } else if (gold >= totalPrice) {
                        for (i = 0; i < buyCount; i++) {
                            inventory.addItem(this.buyItem);
                        }
                        showToast(new StringBuffer().append("获得 ").append(this.buyItem.name).toString());
                        addGold(-totalPrice);
                        closeBuyDialog();
                    } else {
                        showToast("金钱不足");
                    }
                    break;
                case 1:
                    for (i = 0; i < buyCount; i++) {
                        takeItem(this.buyItem.id);
                    }
                    addGold(totalPrice);
                    closeBuyDialog();
                    break;
            }
        } else if (isPressed(64)) {
            closeBuyDialog();
        }
    }

    /**
     * An empty list is stored but not opened and its cursor is left alone; the screens check
     * isEmpty before reading it.
     */
    public final void setShopList(GoodsList list, int visibleRows, int total) {
        shownGoods = list;
        if (!shownGoods.isEmpty()) {
            shownGoods.open(0, visibleRows, total);
            shownGoods.selectedIndex = 0;
            refreshSelectedName();
        }
    }

    private static void refreshSelectedName() {
        Item[] rows = shownGoods.items;
        marqueeX = marqueeStartX;
        // The cursor must index a valid row. The marquee restarts at marqueeStartX for each new
        // selection.
        marqueeText = rows[shownGoods.selectedIndex].description;
    }

    /**
     * goods.bin layout: a byte count followed by that many skipped bytes, an unsigned short item
     * count, then per item two UTF strings and the fields in the order read below. On failure the
     * error is printed and the remaining entries stay null.
     */
    private static void loadGoodsData() {
        DataInputStream stream = openResource("/goods.bin");
        try {
            int sectionCount = stream.readUnsignedByte();
            for (int section = 0; section < sectionCount; section++) {
                stream.readByte();
            }
            int itemCount = stream.readUnsignedShort();
            items = new Item[itemCount];
            for (int index = 0; index < itemCount; index++) {
                // The ids equal array positions, so items[id] finds an item by id. The field order
                // must match goods.bin exactly.
                Item item = new Item();
                item.id = (short) index;
                item.name = stream.readUTF();
                item.description = stream.readUTF();
                item.price = stream.readShort();
                item.kind = stream.readByte();
                item.hpRestore = stream.readShort();
                item.mpRestore = stream.readShort();
                item.attack = stream.readShort();
                item.defense = stream.readShort();
                item.speed = stream.readByte();
                item.hit = stream.readByte();
                item.evade = stream.readByte();
                item.magic = stream.readByte();
                item.element = stream.readByte();
                item.scope = stream.readByte();
                item.statusKind = stream.readByte();
                item.equipSlot = stream.readByte();
                item.rarity = stream.readByte();
                item.requiredLevel = stream.readByte();
                item.weight = stream.readShort();
                item.sellRate = stream.readByte();
                item.bonus = stream.readShort();
                item.useMode = stream.readByte();
                item.range = stream.readShort();
                item.flags = stream.readByte();
                item.icon = stream.readByte();
                item.stock = stream.readByte();
                item.owned = false;
                items[index] = item;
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

    /**
     * task.bin has the same header; each task has a leading string that is skipped, then name,
     * description and target count.
     */
    private static void loadTaskData() {
        DataInputStream stream = openResource("/task.bin");
        try {
            int sectionCount = stream.readUnsignedByte();
            for (int section = 0; section < sectionCount; section++) {
                stream.readByte();
            }
            int taskCount = stream.readUnsignedShort();
            tasks = new ScriptSlot[taskCount];
            for (int index = 0; index < taskCount; index++) {
                ScriptSlot script = new ScriptSlot();
                stream.readUTF();
                script.name = stream.readUTF();
                script.description = stream.readUTF();
                script.target = stream.readByte();
                tasks[index] = script;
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
        if (tasks[0] != null) {
            int length = tasks.length;
            for (int i = 0; i < length; i++) {
                ScriptSlot script = tasks[i];
                // Only active tasks that are not done are checked. scriptRegisters slots start at offset
                // 3, one per task, and are set to scriptRegisters[1] once progress reaches the target.
                if (!(!script.active || script.finished)) {
                    if (scriptRegisters[i + 3] != scriptRegisters[1] && script.kind != ScriptSlot.KIND_NONE && script.progress >= script.target) {
                        scriptRegisters[i + 3] = scriptRegisters[1];
                    }
                }
            }
        }
    }

    /**
     * Collect tasks take the held count of their item as progress; a task whose item is no longer
     * held keeps its last value, and nothing changes while the bag is empty.
     */
    private static void updateTaskProgress() {
        if (inventory.size > 0) {
            int length = tasks.length;
            for (int i = 0; i < length; i++) {
                ScriptSlot script = tasks[i];
                if (script.kind == ScriptSlot.KIND_COLLECT && inventory.find(script.refId) != null) {
                    script.progress = inventory.find(script.refId).count;
                }
            }
        }
    }

    /**
     * Adds one to every running, unfinished kill task whose target matches id.
     */
    public static void onEnemyDefeated(int id) {
        int length = tasks.length;
        for (int i = 0; i < length; i++) {
            ScriptSlot script = tasks[i];
            if (!(script.kind != ScriptSlot.KIND_KILL || !script.active || script.finished)) {
                if (script.refId == id) {
                    script.progress++;
                }
            }
        }
    }

    /**
     * Skill.bin fields in file order; the reads without a target skip values this class does not
     * keep.
     */
    private static void loadSkillData() {
        DataInputStream stream = openResource("/Skill.bin");
        try {
            int sectionCount = stream.readUnsignedByte();
            for (int section = 0; section < sectionCount; section++) {
                stream.readByte();
            }
            int entryCount = stream.readUnsignedShort();
            skills = new Skill[entryCount];
            for (int index = 0; index < entryCount; index++) {
                Skill entry = new Skill();
                entry.id = (byte) index;
                entry.name = stream.readUTF();
                entry.description = stream.readUTF();
                entry.iconFrame = stream.readByte();
                entry.power = stream.readByte();
                entry.learnLevel = stream.readByte();
                entry.effectAction = stream.readShort();
                entry.healAmount = stream.readShort();
                stream.readByte();
                entry.buffFlag = stream.readByte();
                stream.readByte();
                stream.readShort();
                entry.mpCost = stream.readShort();
                entry.buffTurns = stream.readShort();
                entry.targetType = stream.readByte();
                stream.readByte();
                entry.fieldUse = stream.readByte();
                entry.flashScreen = stream.readByte();
                entry.effectSprite = stream.readByte();
                entry.revives = stream.readByte();
                skills[index] = entry;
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

    /**
     * Each record holds a name, an animation id, a level range, then one byte per skillIds slot.
     */
    private static void loadNpcSkillData() {
        DataInputStream stream = openResource("/NpcSkill.bin");
        try {
            int sectionCount = stream.readUnsignedByte();
            for (int section = 0; section < sectionCount; section++) {
                stream.readByte();
            }
            int entryCount = stream.readUnsignedShort();
            characters = new CharacterData[entryCount];
            for (int index = 0; index < entryCount; index++) {
                CharacterData info = new CharacterData();
                info.name = stream.readUTF();
                info.animationId = stream.readShort();
                info.minLevel = stream.readByte();
                info.maxLevel = stream.readByte();
                // The skill count per record is set by the length of CharacterData.skillIds, not
                // by the file.
                for (int i = 0; i < info.skillIds.length; i++) {
                    info.skillIds[i] = stream.readByte();
                }
                info.id = (byte) index;
                characters[index] = info;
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

    private static void fillShopStock() {
        for (int i = 0; i < items.length; i++) {
            // Only goods with a stock of 0 are added to shopStock.
            if (items[i].stock == 0) {
                shopStock.addItem(items[i]);
            }
        }
    }

    private static void resetCamera() {
        cameraY = 0;
        cameraX = 0;
        cameraActor = null;
    }

    /**
     * Snapping moves the camera at once, counts as centred and forces a full repaint of the back
     * buffer.
     */
    public static void focusCamera(Actor target, boolean snap) {
        cameraActor = target;
        cameraCentered = snap;
        bufferDirty = snap;
        updateCamera(snap);
    }

    /**
     * Aims to put the target at the view centre (120, 160), clamped to the bounds. Without snap it
     * moves half the remaining distance after capping the larger axis at 30 and scaling the other
     * by the same ratio, so at most 15 px per frame.
     */
    private static void updateCamera(boolean snap) {
        if (cameraActor != null) {
            cameraTargetX = cameraActor.centerX;
            cameraTargetY = cameraActor.centerY;
        }
        int desiredX = cameraTargetX - 120;
        // With customCameraBounds, cameraBounds gives the bounds as left, top, right, bottom (indices 0 to
        // 3). Otherwise the bounds are the map size minus the 240x320 view.
        short leftBound = customCameraBounds ? cameraBounds[0] : 0;
        int rightBound = customCameraBounds ? cameraBounds[2] : mapPixelWidth - 240;
        if (desiredX < leftBound) {
            desiredX = leftBound;
        } else if (desiredX >= rightBound) {
            desiredX = rightBound - 1;
        }
        int desiredY = cameraTargetY - 160;
        short topBound = customCameraBounds ? cameraBounds[1] : 0;
        int bottomBound = customCameraBounds ? cameraBounds[3] : mapPixelHeight - 320;
        if (desiredY < topBound) {
            desiredY = topBound;
        } else if (desiredY >= bottomBound) {
            desiredY = bottomBound - 1;
        }
        if (cameraShake > 0) {
            cameraY += (cameraShake % 2 == 1) ? 4 : -4;
            cameraShake--;
        }
        if (snap) {
            cameraX = desiredX;
            cameraY = desiredY;
            cameraTargetX = desiredX + 120;
            cameraTargetY = desiredY + 160;
        } else {
            int dx = desiredX - cameraX;
            int dy = desiredY - cameraY;
            int ax = Math.abs(dx);
            int ay = Math.abs(dy);
            if (ax > ay) {
                if (ax > 30) {
                    // Example: dx 100 and dy 40 give ratio (40 << 8) / 100 = 102, dx becomes 30
                    // and dy (30 * 102) >> 8 = 11, so the camera moves 15 and 5.
                    int ratio = (dy << 8) / dx;
                    dx = (dx > 0) ? 30 : -30;
                    dy = (dx * ratio) >> 8;
                }
            } else if (ax < ay && ay > 30) {
                int ratio = (dx << 8) / dy;
                dy = (dy > 0) ? 30 : -30;
                dx = (dy * ratio) >> 8;
            }
            cameraY += dy / 2;
            cameraX += dx / 2;
        }
        // Only x is compared, in 4 px steps, to decide whether the camera has caught up.
        cameraCentered = (desiredX >> 2) == (cameraX >> 2);
    }

    private static void releaseMapData() {
        tilesPerRow = null;
        tileHeights = null;
        layerWidths = null;
        tileWidths = null;
        layerHeights = null;
        mapTiles = null;
    }

    /**
     * Reads entry mapId of /p<packIndex>.bin: a layer count, then per layer its type, height,
     * width, tile width and height, and the tile grid, stored as bytes for the last layer and
     * shorts for the others. Errors only log "plfd".
     */
    private static void loadMapData(int packIndex, int mapId) {
        DataInputStream stream = null;
        try {
            stream = openPackedEntry(
                    new StringBuffer("/p").append(packIndex).append(".bin").toString(),
                    mapId
            );
            layerCount = stream.readUnsignedByte();
            layerTypes = new byte[layerCount];
            layerWidths = new short[layerCount];
            layerHeights = new short[layerCount];
            tileWidths = new byte[layerCount];
            tileHeights = new byte[layerCount];
            mapTiles = new short[layerCount][][];
            for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
                layerTypes[layerIndex] = stream.readByte();
                layerHeights[layerIndex] = stream.readShort();
                layerWidths[layerIndex] = stream.readShort();
                tileWidths[layerIndex] = stream.readByte();
                tileHeights[layerIndex] = stream.readByte();
                mapTiles[layerIndex] = new short[layerWidths[layerIndex]][layerHeights[layerIndex]];
                if ((layerIndex + 1) == layerCount) {
                    for (int x = 0; x < layerWidths[layerIndex]; x++) {
                        for (int y = 0; y < layerHeights[layerIndex]; y++) {
                            mapTiles[layerIndex][x][y] = stream.readByte();
                        }
                    }
                } else {
                    for (int x = 0; x < layerWidths[layerIndex]; x++) {
                        for (int y = 0; y < layerHeights[layerIndex]; y++) {
                            mapTiles[layerIndex][x][y] = stream.readShort();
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

    /**
     * One sheet per layer from ResourceNames.layerSheetIds[currentMap]; a repeat of the previous
     * id shares that Image. useBinary reads sheets from bi.bin instead of named files.
     */
    private static void loadTileImages(boolean useBinary) {
        // Images are built only once, while tileSheets is null. Clear it to force a reload for
        // another currentMap.
        if (tileSheets == null) {
            tileSheets = new Image[ResourceNames.layerSheetIds[currentMap].length];
            tilesPerRow = new byte[tileSheets.length];
            for (int index = 0; index < tileSheets.length; index++) {
                try {
                    int resourceId = ResourceNames.layerSheetIds[currentMap][index];
                    if ((index > 0) && (ResourceNames.layerSheetIds[currentMap][index - 1] == resourceId)) {
                        tileSheets[index] = tileSheets[index - 1];
                    } else if (useBinary) {
                        DataInputStream stream = null;
                        try {
                            stream = openPackedEntry("/bi.bin", resourceId);
                            int size = stream.readUnsignedShort();
                            byte[] data = new byte[size];
                            stream.read(data);
                            tileSheets[index] = Image.createImage(data, 0, size);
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
                        tileSheets[index] = Image.createImage(
                                new StringBuffer("/").append(ResourceNames.mapNames[resourceId]).toString()
                        );
                    }
                } catch (IOException error) {
                    logError(
                            new StringBuffer("!!! /")
                                    .append(ResourceNames.mapNames[ResourceNames.layerSheetIds[currentMap][index]])
                                    .toString()
                    );
                }
                // The frame index also indexes tileWidths, which must hold a nonzero entry for
                // each frame.
                tilesPerRow[index] = (byte) (tileSheets[index].getWidth() / tileWidths[index]);
            }
        }
    }

    /**
     * Needs at least four layers, since the sizes of layer 3 are read.
     */
    private static void initMapLayout() {
        smallMap = layerTypes[layerCount - 1] == 1;
        layer0Cols = layerWidths[0];
        layer0Rows = layerHeights[0];
        tileW = tileWidths[0];
        tileH = tileHeights[0];
        mapPixelWidth = tileW * layer0Rows;
        mapPixelHeight = tileH * layer0Cols;
        layer3Cols = layerWidths[3];
        layer3Rows = layerHeights[3];
        cellWidth = tileWidths[3];
        cellHeight = tileHeights[3];
        layer3PixelWidth = cellWidth * layer3Cols;
        // The buffer is one tile wider and taller than the screen in whole tiles: 16 px tiles give
        // 256 by 336, that is 16 columns and 21 rows.
        bufferWidth = ((240 + (240 % tileW)) / tileW) * tileW + tileW;
        bufferHeight = ((320 + (320 % tileH)) / tileH) * tileH + tileH;
        bufferRowCount = bufferHeight / tileH;
        bufferColCount = bufferWidth / tileW;
        // The back buffer is only created while useBackBuffer is set. Otherwise backBuffer and
        // backGraphics keep whatever they held before.
        if (useBackBuffer) {
            backBuffer = Image.createImage(bufferWidth, bufferHeight);
            backGraphics = backBuffer.getGraphics();
        }
        loadTileImages(false);
        // The shifts are fixed per map type, so tiles must be 16 by 16, or 16 by 8 on a small map,
        // for shifts and tile sizes to agree.
        if (smallMap) {
            tileShiftX = 4;
            tileShiftY = 3;
        } else {
            tileShiftY = 4;
            tileShiftX = 4;
        }
        bufferDirty = true;
    }

	

		

		

												

																																												

					

								

	
	private static void releaseTileData() {
		mapTiles = null;
		tileSheets = null;
		layerWidths = null;
		layerHeights = null;
		tileWidths = null;
		tileHeights = null;
		backBuffer = null;
		backGraphics = null;
		System.gc();
	}

	

	/**
	 * Draws layers 0 and 1 for the view. With the back buffer, only columns or rows that came into
	 * view since the last frame are painted into it, and the view is then copied out in up to four
	 * pieces where it crosses the buffer's wrap edges.
	 */
	private void drawMap(Graphics g) {
		if (tileSheets == null) return;

		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		int camX = cameraX;
		int camY = cameraY;

		int tileLeft = camX >> tileShiftX;
		int tileRight = camX + 240 >> tileShiftX;
		int tileTop = camY / tileH;
		int tileBottom = camY + 320 >> tileShiftY;

		if (tileTop < 0) tileTop = 0;
		if (tileBottom >= layer0Cols) tileBottom = layer0Cols - 1;
		if (tileLeft < 0) tileLeft = 0;
		if (tileRight >= layer0Rows) tileRight = layer0Rows - 1;

		if (useBackBuffer) {
			if (bufferDirty) {
				dirtyLeft = tileLeft;
				dirtyRight = tileRight;
				dirtyTop = tileTop;
				dirtyBottom = tileBottom;

				drawTileLayers(backGraphics, dirtyLeft, dirtyTop, dirtyRight, dirtyBottom, true, 0, 0);
				bufferDirty = false;
			} else {
				// One side per axis is painted: when the view moved right only the new columns on
				// the right are drawn, otherwise those on the left.
				if (tileLeft != dirtyLeft || tileRight != dirtyRight) {
					if (tileRight > dirtyRight) {
						drawTileLayers(backGraphics, dirtyRight + 1, tileTop, tileRight, tileBottom, true, 0, 0);
					} else {
						drawTileLayers(backGraphics, tileLeft, tileTop, dirtyLeft - 1, tileBottom, true, 0, 0);
					}
					dirtyLeft = tileLeft;
					dirtyRight = tileRight;
				}
				if (tileTop != dirtyTop || tileBottom != dirtyBottom) {
					if (tileBottom > dirtyBottom) {
						drawTileLayers(backGraphics, tileLeft, dirtyBottom + 1, tileRight, tileBottom, true, 0, 0);
					} else {
						drawTileLayers(backGraphics, tileLeft, tileTop, tileRight, dirtyTop - 1, true, 0, 0);
					}
					dirtyTop = tileTop;
					dirtyBottom = tileBottom;
				}
			}

			// Example with bufferWidth 256 and cameraX 100: srcX is 100 and srcRight 340 % 256 =
			// 84, so the first 156 px come from x 100 and the last 84 from x 0.
			int srcX = camX % bufferWidth;
			int srcY = camY % bufferHeight;
			int srcRight = (camX + 240) % bufferWidth;
			int srcBottom = (camY + 320) % bufferHeight;

			if (srcRight > srcX) {
				if (srcBottom > srcY) {
					g.drawRegion(backBuffer, srcX, srcY, 240, 320, 0, 0, 0, 0);
				} else {
					g.drawRegion(backBuffer, srcX, srcY, 240, 320 - srcBottom, 0, 0, 0, 0);
					g.drawRegion(backBuffer, srcX, 0, 240, srcBottom, 0, 0, 320 - srcBottom, 0);
				}
			} else if (srcBottom > srcY) {
				g.drawRegion(backBuffer, srcX, srcY, 240 - srcRight, 320, 0, 0, 0, 0);
				g.drawRegion(backBuffer, 0, srcY, srcRight, 320, 0, 240 - srcRight, 0, 0);
			} else {
				g.drawRegion(backBuffer, srcX, srcY, 240 - srcRight, 320 - srcBottom, 0, 0, 0, 0);
				g.drawRegion(backBuffer, srcX, 0, 240 - srcRight, srcBottom, 0, 0, 320 - srcBottom, 0);
				g.drawRegion(backBuffer, 0, srcY, srcRight, 320 - srcBottom, 0, 240 - srcRight, 0, 0);
				g.drawRegion(backBuffer, 0, 0, srcRight, srcBottom, 0, 240 - srcRight, 320 - srcBottom, 0);
			}
		} else {
			drawTileLayers(g, tileLeft, tileTop, tileRight, tileBottom, false, camX, camY);
		}

		// The clip is reset at the screen origin with the size saved on entry.
		g.setClip(0, 0, clipW, clipH);
	}

	/**
	 * Draws layers 0 and 1 for the inclusive tile range. A stored value keeps tile index + 1 in
	 * the low 12 bits, 0 meaning empty, and the drawRegion transform in the top 4: 0x2005 draws
	 * tile 4 with transform 2.
	 */
	private static void drawTileLayers(Graphics g, int left, int top, int right, int bottom, boolean useBuffer, int offsetX, int offsetY) {
		g.setColor(0x000000);

		if (useBuffer) {
			for (int row = top; row <= bottom; row++) {
				for (int col = left; col <= right; col++) {
					// Layer 0
					int tileIndex = mapTiles[0][row][col];

					int tileIdx0 = (tileIndex & 0x0FFF) - 1;
					int transform0 = (tileIndex & 0xF000) >> 12;

					// Buffered tiles go to their ring position, so a tile keeps its place while
					// the view scrolls.
					int destX0 = (col % bufferColCount) << tileShiftX;
					int destY0 = (row % bufferRowCount) << tileShiftY;
					// tilesPerRow holds the tiles per row of each sheet. Tile 4 in a sheet 3 tiles
					// wide sits at column 1, row 1.
					int srcX0 = (tileIdx0 % tilesPerRow[0]) << tileShiftX;
					int srcY0 = (tileIdx0 / tilesPerRow[0]) << tileShiftY;

					if (tileIdx0 >= 0)
						g.drawRegion(tileSheets[0], srcX0, srcY0, tileW, tileH, transform0, destX0, destY0, 0);

					// Layer 1
					tileIndex = mapTiles[1][row][col];

					int tileIdx1 = (tileIndex & 0x0FFF) - 1;
					int transform1 = (tileIndex & 0xF000) >> 12;

					int destX1 = (col % bufferColCount) << tileShiftX;
					int destY1 = (row % bufferRowCount) << tileShiftY;
					int srcX1 = (tileIdx1 % tilesPerRow[1]) << tileShiftX;
					int srcY1 = (tileIdx1 / tilesPerRow[1]) << tileShiftY;

					if (tileIdx1 >= 0)
						g.drawRegion(tileSheets[1], srcX1, srcY1, tileW, tileH, transform1, destX1, destY1, 0);
				}
			}
		} else {
			for (int row = top; row <= bottom; row++) {
				for (int col = left; col <= right; col++) {
					// Layer 0
					int tileIndex = mapTiles[0][row][col];
					int tileIdx0 = (tileIndex & 0x0FFF) - 1;
					int transform0 = (tileIndex & 0xF000) >> 12;

					// This path mixes col * tileW with col << tileShiftX, so tileW must equal 1 <<
					// tileShiftX, and tileH 1 << tileShiftY, for layers 0 and 1 to line up.
					int destX0 = col * tileW - offsetX;
					int destY0 = row * tileH - offsetY;
					int srcX0 = (tileIdx0 % tilesPerRow[0]) << tileShiftX;
					int srcY0 = (tileIdx0 / tilesPerRow[0]) << tileShiftY;

					if (tileIdx0 >= 0)
						g.drawRegion(tileSheets[0], srcX0, srcY0, tileW, tileH, transform0, destX0, destY0, 0);

					// Layer 1
					tileIndex = mapTiles[1][row][col];
					int tileIdx1 = (tileIndex & 0x0FFF) - 1;
					int transform1 = (tileIndex & 0xF000) >> 12;

					int destX1 = (col << tileShiftX) - offsetX;
					int destY1 = (row << tileShiftY) - offsetY;
					int srcX1 = (tileIdx1 % tilesPerRow[1]) << tileShiftX;
					int srcY1 = (tileIdx1 / tilesPerRow[1]) << tileShiftY;

					if (tileIdx1 >= 0)
						g.drawRegion(tileSheets[1], srcX1, srcY1, tileW, tileH, transform1, destX1, destY1, 0);
				}
			}
		}
	}

	/**
	 * Draws layer 2 straight to the screen over the actors, relative to the camera, for the same
	 * view range as drawMap.
	 */
	private static void drawOverlayLayer(Graphics g) {
		if (tileSheets == null) return;

		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		int camX = cameraX;
		int camY = cameraY;

		int tileLeft = camX >> tileShiftX;
		int tileRight = camX + 240 >> tileShiftX;
		int tileTop = camY / tileH;
		int tileBottom = camY + 320 >> tileShiftY;
		if (tileTop < 0) tileTop = 0;
		if (tileBottom >= layer0Cols) tileBottom = layer0Cols - 1;
		if (tileLeft < 0) tileLeft = 0;
		if (tileRight >= layer0Rows) tileRight = layer0Rows - 1;

		for (int row = tileTop; row <= tileBottom; row++) {
			for (int col = tileLeft; col <= tileRight; col++) {
				int tileIndex = mapTiles[2][row][col];
				int tileIdx2 = (tileIndex & 0x0FFF) - 1;
				int transform2 = (tileIndex & 0xF000) >> 12;

				int destX = (col << tileShiftX) - camX;
				int destY = (row << tileShiftY) - camY;
				int srcX = (tileIdx2 % tilesPerRow[2]) << tileShiftX;
				int srcY = (tileIdx2 / tilesPerRow[2]) << tileShiftY;

				if (tileIdx2 >= 0)
					drawFrame(g, tileSheets[2], srcX, srcY, tileW, tileH, transform2, destX, destY, 0);
			}
		}

		g.setClip(0, 0, clipW, clipH);
	}

	/**
	 * Finds the staggered diamond cell containing a pixel: inside the diamond of the rectangle's
	 * centre the row is doubled, otherwise the half-shifted grid gives an odd row. With 32 by 16
	 * cells, pixel (40, 10) has centre (48, 8) and |dx| + |dy| = 64 + 32 = 96, within 128, so
	 * column 1, row 0.
	 */
	private static int pixelToCell(int px, int py) {
		int cellX = px / cellWidth * cellWidth + cellWidth / 2;
		int cellY = py / cellHeight * cellHeight + cellHeight / 2;

		int dx = (px - cellX) * cellHeight / 2;
		int dy = (py - cellY) * cellWidth / 2;

		int gridX;
		int gridY;

		if (Math.abs(dx) + Math.abs(dy) <= cellWidth * cellHeight / 4) {
			gridX = px / cellWidth;
			gridY = py / cellHeight * 2;
		} else {
			int adjX = px - cellWidth / 2;
			int adjY = py - cellHeight / 2;
			gridX = adjX / cellWidth;
			gridY = adjY / cellHeight * 2 + 1;
		}

		return gridX << 16 | gridY;
	}

	/**
	 * Packs (sy + sx / 2) / halfW in the high half and (sy - sx / 2) / halfW in the low half after
	 * offsetting by the map size; sortByDepth reads the halves as top and left.
	 */
	private static int cellToScreen(int cellX, int cellY) {
		int sx = cellX + mapPixelWidth;
		int sy = cellY + (mapPixelHeight + (cellHeight >> 1));
		int halfW = cellWidth >> 1;
		int sum = sx >> 1;

		return ((sy + sum) / halfW << 16) + (sy - sum) / halfW;
	}

	private static int pixelToCellIndex(int px, int py) {
		return px / tileW << 16 | py / tileH;
	}

	/**
	 * Returns the stored value minus 1, or -1 outside the layer. With rawIndex, px and py are
	 * column and row; otherwise they are pixels divided by the tile size, so (40, 70) with 16 px
	 * tiles is column 2, row 4. Layer 3 uses its own size and optionally the diamond lookup.
	 */
	public static int getTileAt(int px, int py, int layer, boolean isIsometric, boolean rawIndex) {
		if (rawIndex) {
			if (px >= 0 && py >= 0 && px < layer0Rows && py < layer0Cols) {
				return mapTiles[layer][py][px] - 1;
			}
			return -1;
		} else {
			int cellIndex;

			if (layer == 3) {
				cellIndex = pixelToCellIndex(px, py);
				if (isIsometric) {
					cellIndex = pixelToCell(px, py);
				}

				int col = (cellIndex & 0xFFFF0000) >> 16;
				int row = cellIndex & 0x0000FFFF;

				if (col >= 0 && row >= 0 && col < layer3Rows && row < layer3Cols) {
					return mapTiles[layer][row][col] - 1;
				}
				return -1;
			} else {
				cellIndex = pixelToCellIndex(px, py);

				int col = (cellIndex & 0xFFFF0000) >> 16;
				int row = cellIndex & 0x0000FFFF;

				if (col >= 0 && row >= 0 && col < layer0Rows && row < layer0Cols) {
					return mapTiles[layer][row][col] - 1;
				}
				return -1;
			}
		}
	}

	/**
	 * The number image is a strip of glyphs for 0..9 followed by '/', '+', '-' and '%' at
	 * positions 10..13. For each character the clip is set to one cell and the strip shifted left
	 * so only that glyph shows. A one-character string's hashCode is its char code, so '7' gives
	 * glyph 7 and '/' glyph 10.
	 */
	public static void drawDigits(Graphics g, Image numbersImage, String str, int x, int y, int charW, int gap) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		for (int i = 0; i < str.length(); i++) {
			String digit = str.substring(i, i + 1);
			// gap separates the glyphs: "12" with charW 8 and gap 1 puts the
			// glyphs at x and x + 9.
			int drawX = i * (charW + gap) + x;
			int drawY = y;

			int charCode = digit.hashCode();

			int glyphIndex;
			if (charCode == 47) 	// '/'
      			charCode = 58;
			else if (charCode == 43)	// '+'
				charCode = 59;
			else if (charCode == 45)	// '-'
	        	charCode = 60;
			else if (charCode == 37)	// '%'
				charCode = 61;

			glyphIndex = charCode - 48;	// glyphs start at '0'

			// Clip to digit cell
			g.setClip(drawX, drawY, charW, numbersImage.getHeight());

			g.drawImage(numbersImage, drawX - glyphIndex * charW, drawY, 20);
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}

	public final void drawDigitsRightAligned(Graphics g, Image numbersImage, String str, int x, int y, int charW, int gap) {
		// Starting str.length() * (charW + gap) to the left makes the text end at x. "250" with
		// 8 and 1 starts at x - 27.
		drawDigits(g, numbersImage, str, x - str.length() * (charW + gap), y, charW, gap);
	}

	/**
	 * Type 0 gives min..max - 1, so (0, 2, 4) yields 2 or 3; type 1 the negated range -min - (max
	 * - min - 1)..-min; types 2 and 3 either sign. Both bounds at or below 0 return 0, and max
	 * equal to a positive min throws on the remainder.
	 */
	public static int randomInRange(int type, int min, int max) {
		int minVal = min;
		int maxVal = max;

		if (minVal <= 0 && maxVal <= 0) return 0;

		int result = 0;
		int randomVal = random.nextInt() >>> 1;

		switch (type) {
			case 0:
				result = randomVal % (maxVal - minVal) + minVal;
				break;
			case 1:
				result = -randomVal % (maxVal - minVal) - minVal;
				break;
			case 2:
				randomVal = random.nextInt();
				if (randomVal < 0) {
					result = randomVal % (maxVal - minVal) - minVal;
				} else {
					result = randomVal % (maxVal - minVal) + minVal;
				}
				break;
			case 3:
				if (random.nextInt() < 0) {
					result = -randomVal % (maxVal - minVal) - minVal;
				} else {
					result = randomVal % (maxVal - minVal) + minVal;
				}
				break;
		}

		return result;
	}

	private static String readString(int index) {

		// Once stringTable is filled, lookups come from the array and the file is not read.
		if (stringTable != null) {
			return stringTable[index];
		}

		// Without the table, s.bin is read from the start on every call, skipping index strings
		// before the one wanted; failures log "s" and return an empty string.
		DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));

		try {
			in.readUnsignedShort(); // entry count

			for (int i = 0; i < index; i++) {
				in.readUTF();
			}

			return in.readUTF();
		} catch (Exception e) {
			logError("s");
		} finally {
			try {
				in.close();
				dataIndex = null;
				System.gc();
			} catch (IOException e2) {}
		}

		return "";
	}

	private static void loadMapObjects(int id) {

		DataInputStream in = null;

		try {
			in = openPackedEntry("/c.bin", id);

			// getDataLength reads the table openPackedEntry just loaded, so it must run before the
			// stream is closed, which sets dataIndex to null.
			sceneData = new byte[getDataLength(id)];
			in.readFully(sceneData, 0, sceneData.length);

		} catch (Exception e) {
			logError("scene");
		} finally {
			if (in != null) {
				try {
					in.close();
					dataIndex = null;
					System.gc();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * Layout: a group count byte and one flag byte per group, an animation id count and ids as
	 * shorts, an object count, then per object a record whose first short is its length L and
	 * which takes 6 + L bytes; four shorts at record offsets 14..20 go to spriteRects. An object
	 * at 10 with L 20 puts the next at 36.
	 */
	private static int loadSpriteTable() {
		groupCount = readByte(sceneData, 0);
		int offset2 = 1;
		groupFlags = new byte[groupCount];
		for (int i2 = 0; i2 < groupCount; i2++) {
			groupFlags[i2] = readByte(sceneData, offset2);
			offset2++;
		}

		animationIdCount = readBigEndian(sceneData, offset2, 2);
		offset2 += 2;
		animationIds = new short[animationIdCount];
		int i3 = 0;
		while (i3 < animationIdCount) {
			animationIds[i3] = (short)readBigEndian(sceneData, offset2, 2);
			i3++;
			offset2 += 2;
		}

		objectCount = readBigEndian(sceneData, offset2, 2);
		offset2 += 2;
		spriteOffsets = new int[objectCount];
		spriteRects = new short[objectCount * 4];
		for (int i4 = 0; i4 < objectCount; i4++) {
			spriteOffsets[i4] = offset2;

			spriteRects[i4 * 4] = (short)readBigEndian(sceneData, offset2 + 10 + 3 + 1, 2);
			spriteRects[i4 * 4 + 1] = (short)readBigEndian(sceneData, offset2 + 12 + 3 + 1, 2);
			spriteRects[i4 * 4 + 2] = (short)readBigEndian(sceneData, offset2 + 14 + 3 + 1, 2);
			spriteRects[i4 * 4 + 3] = (short)readBigEndian(sceneData, offset2 + 16 + 3 + 1, 2);

			offset2 += 6 + readBigEndian(sceneData, offset2, 2);
		}
		activeCount = objectCount;
		return offset2;
	}

	private static void clearSpriteTable() {
		groupCount = 0;
		groupFlags = null;
		objectCount = 0;
		animationIdCount = 0;
		animationIds = null;
		spriteOffsets = null;
		spriteRects = null;
	}

	private static void clearLayerGroups() {
		layerGroupCount = 0;
		frameIds = null;
		frameCounts = null;
		frameRegions = null;
		frameData = null;
	}

	/**
	 * Layout: a group count byte, where 0 skips the section, then per group an id short and a
	 * frame count byte, and per frame a region short, a length byte n and n * 10 data bytes.
	 */
	private static int loadLayerGroups(int offset) {
		int i2 = offset;

		layerGroupCount = readByte(sceneData, i2);

		if (layerGroupCount == 0) return i2 + 1;

		i2++;
		frameIds = new short[layerGroupCount];
		frameCounts = new short[layerGroupCount];
		frameRegions = new short[layerGroupCount][];
		frameData = new byte[layerGroupCount][][];

		for (int g = 0; g < layerGroupCount; g++) {
			frameIds[g] = readShortAt(sceneData, i2);
			i2 += 2;

			byte frameCount = readByte(sceneData, i2);
			i2++;
			frameCounts[g] = frameCount;

			frameRegions[g] = new short[frameCount];
			frameData[g] = new byte[frameCount][];

			for (int f = 0; f < frameCount; f++) {
				frameRegions[g][f] = readShortAt(sceneData, i2);
				i2 += 2;

				byte dataLength = readByte(sceneData, i2);
				i2++;

				frameData[g][f] = new byte[dataLength * 10];
				copyBytes(sceneData, i2, frameData[g][f]);
				i2 += frameData[g][f].length;
			}
		}

		return i2;
	}

	public static void clearAnimations() {
		animImages = null;
		animations = null;
		animationCount = 0;
		animFlags = null;
	}

	/**
	 * On first use a.bin's header gives the animation count, which sizes animations and animFlags.
	 * Each entry is read once and cached, while its images are checked on every call. Returns null
	 * when loading failed.
	 */
	private static AnimationData loadAnimation(int id) {
		DataInputStream in = null;

		if (animations == null) {
			try {
				in = openResource("/a.bin");
				animationCount = in.readShort(); // Number of animations
				animations = new AnimationData[animationCount];
				animFlags = new int[animationCount];
			} catch (Exception e) {
			} finally {
				if (in != null) {
					try {
						in.close();
						dataIndex = null;
						System.gc();
					} catch (IOException e2) {}
				}
				in = null;
			}
		}

		try {
			if (animations[id] == null) {
				in = openPackedEntry("/a.bin", id);
				in.readUnsignedShort();

				AnimationData data = new AnimationData();
				data.load(in);

				animations[id] = data;
				animFlags[id] = data.version;
			}
			loadAnimationImages(id, false);
		} catch (Exception e) {
			logError("anim");
		} finally {
			if (in != null) {
				try {
					in.close();
					dataIndex = null;
					System.gc();
				} catch (IOException e2) {}
			}
		}

		return animations[id];
	}

	/**
	 * Skips animations whose version has bit 0 set. Part images are shared between animations by
	 * part index, and every active actor using this animation then gets an array of its part
	 * images.
	 */
	private static void loadAnimationImages(int id, boolean fromStream) {
		if (animImages == null) {
			animImages = new Image[ResourceNames.imageNames.length];
		}

		AnimationData animData = animations[id];

		if ((animData.version & 0x01) == 0) {
			for (int i = 0; i < animData.partIndices.length; i++) {
				int partIdx = animData.partIndices[i];

				if (animImages[partIdx] == null) {
					if (fromStream) {
						DataInputStream in = null;
						try {
							in = openPackedEntry("/ai.bin", partIdx);
							int length = in.readUnsignedShort();
							byte[] data = new byte[length];
							in.read(data);
							animImages[partIdx] = Image.createImage(data, 0, data.length);
						} catch (Exception e) {
						} finally {
							if (in != null) {
								try {
									in.close();
									dataIndex = null;
									System.gc();
								} catch (IOException e2) {}
							}
						}
					} else {
						try {
							animImages[partIdx] = Image.createImage(new StringBuffer("/").append(ResourceNames.imageNames[partIdx]).toString());
						} catch (Exception e) {
							logError("   error animation image");
						}
					}
				}
			}

			// Assign to sprites using this animation
			for (int i = 0; i < activeCount; i++) {
				if (actors[i] != null && actors[i].animation != null && actors[i].animationId == id) {
					actors[i].partImages = new Image[animData.partIndices.length];
					for (int j = 0; j < animData.partIndices.length; j++) {
						actors[i].partImages[j] = animImages[animData.partIndices[j]];
					}
				}
			}
		}
	}

	/**
	 * Loads on first use. A failed load logs the path and returns null, and the next call tries
	 * again.
	 */
	public static Image getImage(int id) {
		if (imageCache[id] == null) {
			try {
				imageCache[id] = Image.createImage(ResourceNames.imagePaths[id]);
			} catch (IOException e) {

				logError(new StringBuffer("!!! ").append(ResourceNames.imagePaths[id]).toString());
			}
		}

		return (Image) imageCache[id];
	}

	/**
	 * Frees the first cache slot holding this image, compared with equals.
	 */
	private static void evictImage(Image img) {
		if (img != null) {
			for (int i = 0; i < imageCache.length; i++) {
				if (img.equals(imageCache[i])) {
					imageCache[i] = null;
					return;
				}
			}
		}
	}

	public static void clearImage(int id) {
		imageCache[id] = null;
	}

	/**
	 * Resets the whole pool, not only the active range, and marks every slot unused.
	 */
	private static void resetSprites() {
		visibleCount = 0;
		activeCount = 0;

		for (int i = 0; i < poolSize; i++) {
			actors[i].reset();
			actors[i].partImages = null;
			actors[i].poolIndex = -1;
		}
	}

	private static void initSpritePool() {
		visibleCount = 0;
		activeCount = 0;
		actors = new Actor[poolSize];
		visibleActors = new Actor[poolSize];

		for (int i = 0; i < poolSize; i++) {
			actors[i] = new Actor();
			// -1 is the unused marker that collectVisibleSprite skips.
			actors[i].poolIndex = -1;
		}

		// Pooled sprites are taken from the top down. More than poolSize pooled creations
		// without a new pool would run the index below zero.
		freeSpriteIndex = poolSize;
		pendingSpawns = 0;
	}

	/**
	 * Pooled sprites are taken from the top of the pool and queued in pendingSpawns for
	 * drawBackground to move into the active range; other sprites are standalone actors that
	 * actors does not hold.
	 */
	public static Actor createSprite(int id, int param, boolean fromPool) {
		loadAnimation(id);
		loadAnimationImages(id, false);

		Actor sprite;

		if (fromPool) {
			freeSpriteIndex--;
			sprite = actors[freeSpriteIndex].init(freeSpriteIndex, id, param);
			actors[freeSpriteIndex].activate();
			pendingSpawns++;
		} else {
			sprite = new Actor();
			sprite.init(freeSpriteIndex, id, param);
			sprite.activate();
		}

		return sprite;
	}

	private static void swapSprites(Actor[] list, int idx1, int idx2) {
		Actor tmp = list[idx2];
		list[idx2] = list[idx1];
		list[idx1] = tmp;
	}

	/**
	 * No range check; script code passes actor indices straight from its commands.
	 */
	public static Actor getSprite(int index) {
		return actors[index];
	}

	private static void removeSprite(int index) {
		// Map-object slots are reset and given state 28 but stay in place. Other sprites are
		// swapped toward the end, each successor's poolIndex drops by one, and activeCount shrinks.
		if (index < objectCount) {
			actors[index].reset();
			actors[index].poolIndex = index;
			actors[index].setFlag(28, true);
		} else {
			// The removed actor is bubbled one slot at a time up to index activeCount while the
			// actors behind it each move down one slot with their poolIndex lowered by one.
			for (int i = index; i < activeCount && index < activeCount; i++) {
				if (i > index || actors[i].poolIndex > -1) {
					actors[i + 1].poolIndex--;

					actors[i].poolIndex = -1;
					actors[i].reset();

					Actor tmp = actors[i + 1];
					actors[i + 1] = actors[i];
					actors[i] = tmp;
				}
			}
			activeCount--;
		}

		collectVisibleSprites();
	}

	/**
	 * Only actors with a pool index, for which hasFlag(80) is false and whose animation is
	 * drawable (version bit 0 clear), are listed.
	 */
	private static void collectVisibleSprite(int index) {
		Actor sprite = actors[index];

		if (sprite.poolIndex > -1 && !sprite.hasFlag(80) && sprite.animation != null && (sprite.animation.version & 1) == 0) {
			visibleActors[visibleCount] = sprite;
			visibleCount++;
		}
	}

	public static void collectVisibleSprites() {
		visibleCount = 0;
		for (int i = 0; i < activeCount; i++) {
			collectVisibleSprite(i);
		}
	}

	private static void logError(String msg) {
		System.out.println(msg);
	}

	private static DataInputStream openResource(String path) {
		return new DataInputStream(path.getClass().getResourceAsStream(path));
	}

                

        private static DataInputStream openPackedEntry(String file, int index) throws Exception
        {
            // the file starts with a table of 6-byte entries: a 4-byte end offset and a 2-byte index of a shared entry (-1 if none)
            DataInputStream dis = new DataInputStream(file.getClass().getResourceAsStream(file));
            dataEntryCount = dis.readUnsignedShort();
            dataIndex = new byte[dataEntryCount * 6];
            dis.readFully(dataIndex, 0, dataEntryCount * 6);
            short offset;
            int skip;
            // Reading a 2-byte -1 through readBigEndian gives 65535, and the short cast turns it
            // back into -1. skip is then the end offset of the entry before, counted from the end
            // of the table: if entry 2 ends at 500, entry 3 starts 500 bytes in. Earlier ends of
            // -1 are walked back past.
            if ((offset = (short) readBigEndian(dataIndex, index * 6 + 4, 2)) == -1)
            {
                skip = index > 0 ? readBigEndian(dataIndex, 6 * (index - 1), 4) : 0;
                int prev = index - 1;
                for (; skip == -1; skip = readBigEndian(dataIndex, prev-- * 6, 4)) {}
            }
            else
            {
                skip = offset > 0 ? readBigEndian(dataIndex, 6 * (offset - 1), 4) : 0;
                int prev = offset - 1;
                for (; skip == -1; skip = readBigEndian(dataIndex, prev-- * 6, 4)) {}
            }
            dis.skip(skip);
            return dis;
        }
        private static int getDataLength(int index)
        {
            // A shared entry has the length of the entry it points to, and an earlier end of -1
            // is walked back past as in openPackedEntry.
            short shared = (short) readBigEndian(dataIndex, index * 6 + 4, 2);
            if (shared != -1)
            {
                index = shared;
            }
            int pos = 0;
            int prev = index - 1;
            if (index > 0)
            {
                pos = readBigEndian(dataIndex, 6 * (index - 1), 4);
            }
            for (; pos == -1; pos = readBigEndian(dataIndex, --prev * 6, 4)) {}
            // The length is this entry's end minus the previous end: 900 and 500 give 400.
            return readBigEndian(dataIndex, index * 6, 4) - pos;
        }

        /**
         * Bytes 01 2C give 300; four 0xFF bytes give -1, the marker for a missing end offset.
         */
        public static final int readBigEndian(byte intData[],int pos,int size)
        {
            int result=0;
            for(int i=0;i<size;i++)
            {
                result= result<<8 | intData[pos+i]&0xff;
            }
            return result;
        }
        /**
         * Signed, unlike readBigEndian with size 2.
         */
        public static short readShortAt(byte data[], int pos) {
            return (short)((data[pos] << 8) + ((data[pos + 1] & 0xff)));
        }

        public static byte readByte(byte data[], int pos) {
            return (data[pos] );
        } 

        private static byte[] copyBytes(byte src[], int pos, byte dest[]) {
            System.arraycopy(src, pos, dest, 0, dest.length);
            return dest;
        }

        /**
         * Builds a realized MIDI player for sound from sd.bin at volume 80 on the 0..100 scale and
         * caches it; a failure leaves the slot null.
         */
        private static void loadPlayer(int sound) {
            if (players[sound] == null) {
                DataInputStream dis = null;
                try {
                    dis = openPackedEntry("/sd.bin", sound);
                    byte data[] = new byte[getDataLength(sound)];
                    dis.readFully(data);

                    InputStream is = new ByteArrayInputStream(data); //byte[] data to inputstream
                    players[sound] = Manager.createPlayer(is, "audio/midi"); //create a MIDI player from the stream
                    players[sound].realize();
                    VolumeControl v = (VolumeControl) players[sound].getControl("VolumeControl");
                    v.setLevel(80);
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (dis !=null) {
                        try {
                            dis.close();
                            // The table is dropped after each load. openPackedEntry reads it again
                            // on every call.
                            dataIndex=null;
                            System.gc();
                        }
                        catch (IOException a) {
                        }
                    }
                }
                lastSoundTime= System.currentTimeMillis();
            }
        }

        private static void playSound(int sound, int loops){
            if(sound<0)
                return;
            currentLoops=loops;
            // These are stored before the mute check so that a muted call still remembers what to
            // play. resumeMusic and handleEvent replay currentSound later. Another track still
            // playing is stopped first.
            if (sound != currentSound)
                stopCurrentSound();
            currentSound=sound;
            if (!soundOn||(soundMuted)) {
                return;
            }
            if (players == null) {
                try {
                    // Opening entry 0 only reads the table header, to learn dataEntryCount for sizing
                    // the cache.
                    DataInputStream dis = openPackedEntry("/sd.bin", 0);
                    dis.close();
                    players = new Player[dataEntryCount];
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            loadPlayer(sound);
            // 400 is Player.STARTED
            if (players[sound] == null || players[sound].getState() == 400)
                stopCurrentSound();
            try {
                // Waits 100 ms when the last sound operation was less than 100 ms ago.
                if (System.currentTimeMillis()- lastSoundTime < 100)
                    Thread.sleep(100);
                    currentLoops=loops;
                    currentSound=sound;
                players[sound].setLoopCount(loops);
                players[sound].start();
            }catch(Exception e){
                logError("pSd");
            }
        }

        /**
         * With close, the player is also closed and currentSound becomes -1, after which the
         * title's sound toggle falls back to track 0.
         */
        private static void stopSound(int sound, boolean close)
        {
            if(sound<0||players==null||players[sound]==null)
                return;
            try{
                players[sound].stop();
                players[currentSound].deallocate();
                if(close)
                {
                    players[sound].close();
                    currentSound=-1;
                    currentLoops=-1;
                    System.gc();
                }

                lastSoundTime=System.currentTimeMillis();
            }catch(Exception e){
                logError("sSd");
            }
        }
        private static void stopCurrentSound(){
            stopSound(currentSound,false);
        }

        /**
         * Also clears heldKeys, so a key still held down is not seen again until it is released
         * and pressed anew. Releasing any key calls this through releaseKeys, which drops every
         * other held key as well.
         */
        public static void clearKeyState() {
            releasedKeys |= pressedKeys;
            pendingKeys = 0;
            tapKeys = 0;
            pressedKeys = 0;
            prevKeys = 0;
            holdFrames = 0;
            heldKeys = 0;

            for (int i = 0; i < 32; i++)
                expTable[i] = 0;
        }

        private static int readKeys() {
            return heldKeys;
        }

        /**
         * Runs once per run loop pass: pressedKeys holds the keys that went down since the
         * previous pass, which is what isPressed tests.
         */
        private static void updateKeys()
        {
            int keys = readKeys();
            pressedKeys = (~prevKeys) & keys;
            releasedKeys = prevKeys & (~keys);
            prevKeys = keys;
            holdFrames++;
            if (pressedKeys != 0) {
                // the same keys pressed again within 4 frames count as a double tap
                if (pendingKeys != 0 && holdFrames < 4 && pendingKeys == pressedKeys) ;
                else
                {
                    holdFrames = 0;
                    tapKeys = 0;
                    pendingKeys = pressedKeys;
                    return;
                }
                tapKeys = pressedKeys;
                pendingKeys = 0;
            } else {
                if (tapKeys != 0) {
                    tapKeys = 0;
                }
            }
        }

        public static boolean isHeld(int kbit) {
            if ((prevKeys & kbit) != 0) {
                return true;
            }
            return false;
        }

        public static boolean isPressed(int kbit) {
            if ((pressedKeys & kbit) != 0) {
                return true;
            }
            return false;
        }

        public static boolean isReleased(int kbit) {
            if ((releasedKeys & kbit) != 0) {
                return true;
            }
            return false;
        }

        private static void pressKeys(int kbit) {
            heldKeys |= kbit;
        }

        private static void releaseKeys(int kbit) {
            heldKeys &= ~kbit;
            clearKeyState();
        }

        public final void keyReleased(int keyCode)
        {
            releaseKeys(keyToMask(keyCode));
        }

        public final void keyPressed(int keyCode)
        {
            pressKeys(keyToMask(keyCode));
        }

        // maps a key code to its key bit
        private int keyToMask(int keyCode) {

            switch(keyCode)
            {
                case Canvas.KEY_STAR:
                    return 1 << 19;
                case Canvas.KEY_POUND:
                    return 1 << 20;
                case Canvas.KEY_NUM0:
                    return 1 << 16;
                case Canvas.KEY_NUM1:
                    return 1 << 12;
                case Canvas.KEY_NUM2:
                    return 1 << 8;
                case Canvas.KEY_NUM3:
                    return 1 << 13;
                case Canvas.KEY_NUM4:
                    return 1 << 9;
                case Canvas.KEY_NUM5:
                    return 1 << 7;
                case Canvas.KEY_NUM6:
                    return 1 << 10;
                case Canvas.KEY_NUM7:
                    return 1 << 14;
                case Canvas.KEY_NUM8:
                    return 1 << 11;
                case Canvas.KEY_NUM9:
                    return 1 << 15;
                default:
                    break;
            }
            try {
                switch (super.getGameAction(keyCode)) {
                    case Canvas.LEFT:
                        return 1 << 0;
                    case Canvas.RIGHT:
                        return 1 << 1;
                    case Canvas.UP:
                        return 1 << 2;
                    case Canvas.DOWN:
                        return 1 << 3;
                }
            } catch (Exception exception) {}
            // fallback for raw key codes
            switch (Math.abs(keyCode))
            {
                case 5:
                case 20:
                    return 1 << 4;
                case 6:
                case 22:
                    return 1 << 5;
                case 7:
                case 21:
                    return 1 << 6;
            }
            return 0;
        }

        /**
         * Moves the point by the anchor offset from alignOffset and always draws with TOP | LEFT;
         * an 18 by 18 frame with anchor HCENTER | VCENTER (3) is drawn 9 px up and left.
         */
        public static void drawFrame(Graphics g, Image imgSrc, int x0, int y0, int w, int h, int transform, int x, int y, int anchor) {
            int offset = alignOffset(anchor, transform, w, h);
            g.drawRegion(imgSrc, x0, y0, w, h, transform, x - ((offset >> 16) & 0xFFFF), y - (short) (offset & 0xFFFF), 20);
        }

        /**
         * Tile n of a sheet sits at column n % columns and row n / columns: tile 4 of a 54 px wide
         * sheet of 18 px tiles is at (18, 18). Tile -1 draws nothing.
         */
        public static void drawTile(Graphics g, int tileNo, Image imgSrc, int x, int y, int transform, int anchor, int tileW, int tileH) {
            if (tileNo == -1) {
                return;
            }
            int numTilesX = imgSrc.getWidth() / tileW;
            drawFrame(g, imgSrc, tileW * (tileNo % numTilesX), tileH * (tileNo / numTilesX), tileW, tileH, transform, x, y, anchor);
        }

        public static void fillScreen(Graphics g, int color) {

            g.setColor(color);

            g.fillRect(0, 0, 240, 320);

        }

        // returns the offset for the anchor, packed as x << 16 | y
        private static int alignOffset(int anchor, int transform, int w, int h) {
            int x = 0;
            int y = 0;
            if ((transform & 4) != 0) {
                int tmp = w;
                w = h;
                h = tmp;
            }
            if ((anchor & 64) != 0) {
                throw new IllegalArgumentException();
            }
            if ((anchor & 1) != 0) {
                x = w >> 1;
            } else if ((anchor & 8) != 0) {
                x = w;
            }
            if ((anchor & 2) != 0) {
                y = h >> 1;
            } else if ((anchor & 32) != 0) {
                y = h;
            }
            return (x << 16) | y;
        }

        /**
         * Appends the marker so the last line is emitted. Every break lands on the current
         * character: at a marker, which is dropped, or at the character that overflows the width,
         * which starts the next line. On an exception the lines found so far are returned.
         */
        public static String[] wrapText(String str, Font f, int nAvailPixelsPerLine, char newLine) {
            Vector vLines = new Vector();
            try {
                str = new StringBuffer(String.valueOf(str)).append(newLine).toString();
                int breakPos = 0;
                int lineStart = 0;
                int i = 0;
                while (i < str.length()) {
                    boolean newLineChr;
                    char ch = str.charAt(i);
                    if (newLineChr = ch == newLine) {
                        breakPos = i;
                    }
                    if ((ch == ' ' || ch == ',') && isNarrow(ch)) {
                        breakPos = i;
                    }
                    if (!isNarrow(ch)) {
                        breakPos = i;
                    }
                    boolean overflow = f.stringWidth(str.substring(lineStart, i + 1)) > nAvailPixelsPerLine;
                    if (overflow || newLineChr) {
                        if (overflow) {
                            breakPos = i;
                        }
                        vLines.addElement(str.substring(lineStart, breakPos));
                        if (newLineChr) {
                            lineStart = breakPos + 1;
                        } else {
                            lineStart = breakPos;
                        }
                    }
                    i++;
                }
            } catch (Exception e) {
                logError("subS");
            }
            String[] lines = new String[vLines.size()];
            vLines.copyInto(lines);
            return lines;
        }

        /**
         * Characters below code 255 count as narrow.
         */
        private static boolean isNarrow(char ch) {
            return (short) ch < 255;
        }

        /**
         * Skips two leading bytes, reads two-byte big-endian characters and splits on '\n',
         * dropping the character before each newline; reading ends at the end of the stream, and
         * an unterminated last line is kept.
         */
        private static String[] readLines(String file) {
            StringBuffer strBuff = new StringBuffer();
            Vector ret = new Vector();
            DataInputStream in = null;
            try {
                in = new DataInputStream(file.getClass().getResourceAsStream(file));
                in.skip(2);
                char next;
                while ((next = in.readChar()) != -1) {
                    if (next == '\n') {
                        strBuff.deleteCharAt(strBuff.length() - 1);
                        ret.addElement(strBuff.toString());
                        strBuff.delete(0, strBuff.length());
                        continue;
                    }
                    strBuff.append(next);
                }
                in.close();
            } catch (EOFException e) {
            } catch (IOException e) {
                logError(file);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
            if (strBuff.length() > 0) {
                ret.addElement(strBuff.toString());
            }
            String[] lines = new String[ret.size()];
            ret.copyInto(lines);
            return lines;
        }
        private static void drawSoftKeyLeft(Graphics g, int x, int y) {
            drawTile(g, 1, getImage(75), x, y - 18, 0, Graphics.TOP | Graphics.LEFT, 18, 18);
        }
        public static void drawSoftKeyRight(Graphics g, int x, int y) {
            drawTile(g, 2, getImage(75), x - 18, y - 18, 0, Graphics.TOP | Graphics.LEFT, 18, 18);
        }
        public static void drawSoftKeyCenter(Graphics g, int x, int y) {
            drawTile(g, 3, getImage(75), x, y - 18, 0, Graphics.TOP | Graphics.LEFT, 18, 18);
        }

        private static void drawSoftKeyBack(Graphics g, int x, int y) {
            drawTile(g, 4, getImage(75), x - 18, y - 18, 0, Graphics.TOP | Graphics.LEFT, 18, 18);
        }
        private static void drawSoftKeyHelp(Graphics g) {
            drawTile(g, 5, getImage(75), 120, 160, 0, Graphics.HCENTER | Graphics.VCENTER, 18, 18);
        }

        // on small maps overlapping sprites are swapped pairwise instead of merged by depth
        public final void sortByDepth(Actor[] sprites, int count) {
            if (count > 1) {
                Actor[] left = new Actor[count >> 1];
                Actor[] right = new Actor[count - (count >> 1)];
                for (int i = 0; i < count >> 1; i++) {
                    left[i] = sprites[i];
                }
                for (int i = count >> 1; i < count; i++) {
                    right[i - (count >> 1)] = sprites[i];
                }
                sortByDepth(left, count >> 1);
                sortByDepth(right, count - (count >> 1));
                if (smallMap) {
                    for (int i = 0; i < count; i++) {
                        for (int j = i + 1; j < count; j++) {
                            int pos = cellToScreen(sprites[i].sortX, sprites[i].sortY * sprites[i].scale);
                            short left0 = (short) (pos & 0xFFFF);
                            short top0  = (short) (pos >> 16 & 0xFFFF);
                            int bottom0 = top0 + sprites[i].bounds[2];
                            int right0 = left0 + sprites[i].bounds[3];
                            int pos1 = cellToScreen(sprites[j].sortX, sprites[j].sortY * sprites[j].scale);
                            short left1  = (short) (pos1 & 0xFFFF);
                            short top1   = (short) (pos1 >> 16 & 0xFFFF);
                            int bottom1 = top1    + sprites[j].bounds[2];
                            int right1 = left1 + sprites[j].bounds[3];
                            if (right0 > left1 && bottom0 > top1 && (left0 >= right1 || top0 >= bottom1)) {
                                Actor tmp = sprites[j];
                                sprites[j] = sprites[i];
                                sprites[i] = tmp;
                            }
                        }
                    }
                    return;
                }
                mergeByDepth(sprites, left, right, count >> 1, count - (count >> 1));
                return;
            }
        }

        private void mergeByDepth(Actor[] dest, Actor[] a, Actor[] b, int aLen, int bLen) {
            int aIndex = 0;
            int bIndex = 0;
            for (int i = 0; i < aLen + bLen; i++) {
                if (aIndex < aLen && bIndex < bLen && compareDepth(a[aIndex], b[bIndex])) {
                    dest[i] = a[aIndex];
                    aIndex++;
                } else if (aIndex < aLen && bIndex < bLen && !compareDepth(a[aIndex], b[bIndex])) {
                    dest[i] = b[bIndex];
                    bIndex++;
                } else if (aIndex >= aLen) {
                    dest[i] = b[bIndex];
                    bIndex++;
                } else if (bIndex >= bLen) {
                    dest[i] = a[aIndex];
                    aIndex++;
                }
            }
        }

        private static boolean compareDepth(Actor a, Actor b) {
            return a.depth * a.scale <= b.depth * b.scale;
        }

        private void resetMenu() {

            minuteCount = 0;

            startScene(30, 4, null);

        }

        private void resumeMusic() {

            startScene(10, 2, null);
            playSound(currentSound, currentLoops);

        }

        private void drawMenu(Graphics g) {

            fillScreen(g, 0);
            g.setColor(0xFFFFFF);

            int x = 240 - g.getFont().stringWidth(dialogText[0]) >> 1;

            for (int i = 0; i < dialogText.length; i++) {
                g.drawString(dialogText[i], x, 60 + i * 30, Graphics.TOP | Graphics.LEFT);
            }
            drawTile(g, 0, getImage(75), x - 30, 60 + (minuteCount * 30) + 2, 0, Graphics.TOP | Graphics.LEFT, 18, 18);
            drawSoftKeyCenter(g, 0, 320);
            drawSoftKeyRight(g, 240, 320);
        }

        private void updateMenu() {
            if (isPressed(260)) {
                minuteCount--;
                if (minuteCount < 0) {
                    minuteCount = dialogText.length - 1;
                }
            } else if (isPressed(2056)) {
                minuteCount++;
                if (minuteCount > dialogText.length - 1) {
                    minuteCount = 0;
                }
            } else if (isPressed(176)) {
                clearKeyState();
                switch (minuteCount) {
                    case 0:
                        if (!controller.request(1, bonusNames[0], 1, 0, 1, true, true)) {
                        } else {
                            controller.show(controller);
                            break;
                        }
                        return;
                    case 1:
                        // Offered only while no heroLevels entry exceeds 45, so the unclamped
                        // +5 in event 1 leaves every entry at 50 or less.
                        if (allStagesCleared() && controller.request(2, bonusNames[1], 1, 0, 2, false, false)) {
                            controller.show(controller);
                            break;
                        }
                        return;
                    case 2:
                        if (!controller.request(3, bonusNames[2], 1, 0, 3, false, false)) {
                        } else {
                            controller.show(controller);
                            break;
                        }
                        return;
                    case 3:
                        if (!controller.request(4, bonusNames[3], 5, 0, 4, true, true)) {
                        } else {
                            controller.show(controller);
                            break;
                        }
                        return;
                    case 4:
                        if (controller.request(10, bonusNames[9], 1, 0, 10, false, false)) {
                            controller.show(controller);
                            return;
                        }
                   break;
                }
                return;
            } else {
                if (isPressed(64)) {
                    resumeMusic();
                    clearKeyState();
                }
            }
        }

        // applies the reward of a finished event and saves the flags
        private static void runStageEvent(int event) {
            switch (event) {
                case 0:
                    addGold(2000);
                    bonusValues[0] = 1;
                    break;
                case 1:
                    addGold(2000);
                    // heroes must be at least as long as heroLevels.
                    for (int i = 0; i < heroLevels.length; i++) {
                        heroLevels[i] += 5;
                        heroes[i].setup(i, heroLevels[i]);
                        heroes[i].recalculate();
                        heroes[i].refresh();
                    }
                    break;
                case 2:
                    addGold(10000);
                    break;
                case 3:
                    addGold(5000);
                    for (int i = 0; i < heroLevels.length; i++) {
                        heroLevels[i] += 5;
                        if (heroLevels[i] > 50) {
                            heroLevels[i] = 50;
                        }
                        heroes[i].setup(i, heroLevels[i]);
                        heroes[i].recalculate();
                        heroes[i].refresh();
                    }
                    bonusValues[8] = 2;
                    bonusValues[5] = 1;
                    bonusValues[6] = 1;
                    bonusValues[9] = 1;
                    bonusValues[10] = 1;

                    obtainItem(16, false);
                    obtainItem(45, false);
                    obtainItem(64, false);
                    obtainItem(73, false);
                    break;
                case 4:
                    bonusValues[4] = 1;
                    break;
                case 5:
                    bonusValues[4] = 1;
                    bonusValues[5] = 1;
                    getInstance().controller.setValue(5, 1);
                    break;
                case 6:
                    bonusValues[6] = 1;
                    break;
                case 7:
                    // Pays the current gold again, doubling it.
                    addGold(SpriteDrawer.gold);
                    break;
                case 8:
                    // bonusValues[8] goes from 0 to 1 to 2. Gold is paid only the first time, and
                    // later runs only restore units.
                    if (bonusValues[8] == 0) {
                        addGold(2000);
                        bonusValues[8] = 1;
                        if (stage != null) {
                            stage.restoreUnits();
                        }
                    } else if (bonusValues[8] == 1 || bonusValues[8] == 2) {
                        if (stage != null) {
                            stage.restoreUnits();
                        }
                        bonusValues[8] = 2;
                    }
                    break;
                case 9:
                    bonusValues[9] = 1;
                    break;
                case 10:
                    bonusValues[10] = 1;
                    break;
            }
            // Every event ends by writing bonusValues, and only that table, to the record store.
            saveState();
        }

        public final void handleEvent(Controller dialog2) {
            int id = dialog2.id;
            switch (dialog2.result) {
                case 3:
                case 5:
                    switch (id) {
                        case 1:
                            runStageEvent(0);
                            break;
                        case 2:
                            runStageEvent(1);
                            break;
                        case 3:
                            runStageEvent(2);
                            break;
                        case 4:
                            runStageEvent(3);
                            break;
                        case 5:
                            runStageEvent(4);
                            break;
                        case 7:
                        case 6:
                            runStageEvent(8);
                            break;
                        case 8:
                            runStageEvent(5);
                            break;
                        case 9:
                            runStageEvent(6);
                            break;
                        case 10:
                            runStageEvent(7);
                            break;
                        case 11:
                            runStageEvent(9);
                            break;
                        case 12:
                            runStageEvent(10);
                            break;
                    }
                    break;
                case 4:
                    switch (id) {
                        case 8:
                        case 9:
                        case 11:
                        case 12:
                            startScene(4, 7, null);
                            resetAll();
                            break;
                        case 6:
                        case 7:
                            if (stage != null) {
                                stage.beginVictory();
                            }
                            break;
                    }
                    break;
            }
            playSound(currentSound, currentLoops);
        }

        private static boolean allStagesCleared() {
            for (int i = 0; i < heroLevels.length; i++) {
                if (heroLevels[i] > 45) {
                    return false;
                }
            }
            return true;
        }

        private static void saveState() {
            try {
                // A single record holds the flags as 4-byte ints, bonusValues.length * 4 bytes.
                // setRecord(1) relies on the first added record getting ID 1.
                RecordStore r = RecordStore.openRecordStore("SG_SMS", true);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(os);
                for (int i = 0; i < bonusValues.length; i++) {
                    out.writeInt(bonusValues[i]);
                }
                byte[] data = os.toByteArray();
                if (r.getNumRecords() > 0) {
                    r.setRecord(1, data, 0, data.length);
                } else {
                    r.addRecord(data, 0, data.length);
                }
                r.closeRecordStore();
                out.close();
            } catch (Exception e) {
                return;
            }
        }
        private static void loadState() {
            DataInputStream in = null;
            try {
                RecordStore r = RecordStore.openRecordStore("SG_SMS", false);
                byte[] data = r.getRecord(1);
                ByteArrayInputStream is = new ByteArrayInputStream(data);
                in = new DataInputStream(is);
                for (int i = 0; i < bonusValues.length; i++) {
                    bonusValues[i] = in.readInt();
                }
                r.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }

    
}
