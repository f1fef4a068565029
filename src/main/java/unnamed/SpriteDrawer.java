package unnamed;

import game.Main;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Holds the drawing and interface state. Nearly every field is static, so all instances share it;
 * only the fields declared without static belong to one canvas.
 */
public final class SpriteDrawer extends Canvas implements Runnable
{
  /**
   * Face 0, style 0 and size 8 are the MIDP system face, plain style and small size.
   */
  public static Font smallFont = Font.getFont(0, 0, 8);
  public static Font menuFont;
  /**
   * These static finals are set once while the class initialises and stay fixed for the rest of
   * the run.
   */
  public static final int screenWidth;
  public static final int lineHeight;

  public Main game;

  public boolean paused;
  public boolean paused2;
  public boolean loadRequested;
  public boolean active;
  public boolean dirty;
  public boolean redrawRequested;
  public boolean loaded;

  public static int currentSlot;
  public static int currentScreen;
  public static Stage stage;
  public static int[] levelRange;
  public static int pendingUnit;
  public static int hoverIndex2;
  public static int[] flagTable3;
  public static int[] tempValues;
  public static int savedMp;

  public int elapsedFrames;
  public Actor selectedActor;
  public int cursorX;
  public int cursorY;

  public static String[] menuItems;

  public int cursor;
  /**
   * Read once when an instance is created. menuItems must already be non-null, or construction
   * throws NullPointerException. Assigning a new array to menuItems later does not update this
   * count.
   */
  public int itemCount = menuItems.length;

  public static int[][] attackTable;
  public static int listIndex;
  public static int scrollOffset;
  public static int[] equipIndexes;
  public static boolean hasPendingMessage;
  public static boolean dialogOpen;
  public static String[] mapNames;
  public static int selectedSlot;

  /**
   * Same rule as itemCount: mapNames must be non-null before construction, and the count keeps the
   * length seen at that moment.
   */
  public int mapCount = mapNames.length;

  public static int cursorRow;
  public static int cursorColumn;
  public static int menuPage;
  public static int selectedMenu;
  public static boolean menuVisible;
  public static String[] actionNames;
  public static int[] actionIds;
  public static Entry[] entryList;
  public static int[] entryValues;
  public static int entryIndex;
  /**
   * final fixes only the reference; the rows and their entries can still be changed through it.
   */
  public static final int[][] layoutTable;
  public static int panelX;
  public static int panelY;
  public static int menuX;
  public static int menuY;
  public static int[] frameValues;

  public Frame cursorSprite;

  public static int frameCounter;

  public boolean confirmShown = false;

  public static String toastText;
  public static int toastTimer;
  public static int[][] itemRecords;
  public static int questState;

  public Item heldItem;
  public boolean inShop = false;

  public static String[] hintLines;
  public static int hintTimer;
  public static boolean hintClosing;
  public static boolean hintHasText;
  /**
   * final does not make the array read-only; its elements can still be overwritten.
   */
  public static final short[] colorValues;
  public static int fadeDirection;
  public static int fadeAlpha;
  public static int fadeTarget;
  public static short[][][] frameShapes;
  public static short[] frameParts;
  public static boolean animating;
  public static boolean animating2;
  public static boolean animating3;

  public int fadeLevel;
  private int fadeStep;
  private int fadeCounter;

  public static int hoverIndex;

  public int hoverCount;

  public static final String[] menuLabels;

  public boolean inMenu;
  public boolean fadingIn;
  public boolean fadeEnabled;
  public int scrollStart = 0;
  public int scrollStep = 1;

  public static String[] messageLines;
  public static int messageX;
  public static int messageY;
  public static int messageIndex;
  public static boolean clearBackground;
  public static Image panelImage;
  public static boolean autoClose;
  public static boolean dataLoaded;
  public static String lastMessage;
  public static int charRevealTimer;
  public static boolean panelTextDone;
  public static String[] scrollLines;
  public static char[][] scrollChars;
  public static final int maxLines;
  public static int scrollPos;
  public static int scrollLineCount;
  public static int scrollHeight;
  public static int scrollY;
  public static int panelTitleX;
  public static boolean scrollOpen;
  public static final int scrollSpeed;
  public static int toastX;
  public static Image toastImage;
  public static int[] toastColors;
  public static boolean toastClosing;
  public static String hintText;
  public static int hintX;
  public static boolean overlayVisible;
  public static int overlayTimer;
  public static final int overlayDuration;
  public static Image overlayImage;
  public static boolean fadeTransitionActive;
  public static boolean fadeTransitionDone;
  public static int wipeFrame;
  public static String[] bonusLabels;
  public static int wipeEnd;
  public static int shakeFrame;
  public static int shakeEnd;
  public static boolean wipeDone;
  public static String[] menuLabels2;
  public static int busyIndex;
  public static boolean drawOverlay;
  public static boolean shakeDone;
  public static Image shakeImage;
  public static int targetX;
  public static int targetY;
  public static int shakeCount;
  public static boolean centered;
  public static boolean inventoryDirty;
  public static int cameraX;
  public static int cameraY;
  public static boolean dialogOpen2;
  public static boolean dialogOpen3;
  public static boolean actionPending;
  public static int pendingAction;
  public static int commandIndex;
  public static boolean scaleLocked;
  public static boolean mirrored;
  public static int scaleX;
  public static int scaleY;
  public static final int[] offsetsX;
  public static final int[] offsetsY;
  public static int hoverStep;
  public static boolean filterActive;
  public static int maxLevel;
  public static int minLevel;
  public static int filterGroup;

  public GoodsList filteredItems;

  public static final int[][] priceTable;
  public static byte filterIndex;

  public Item effect;

  public static int unitPrice;
  public static int buyCount;
  public static int lastAction;
  public static int battleY;
  public static GoodsList armyList;
  public static GoodsList enemyList;
  public static Item[] items;
  public static ScriptSlot[] scriptSlots;
  public static Frame[] frames;
  public static NpcSkillInfo[] skillInfos;
  public static GoodsList shopList;
  public static boolean smallMap;
  public static short[] tileIds;
  public static int currentLevel;
  public static int levelWidth;
  public static int levelHeight;
  public static int startX;
  public static int startY;
  public static Actor player;
  public static boolean debugMode;
  public static int spriteCount;
  public static int sceneCount;
  public static boolean mapLoaded;
  public static short[][][] mapTiles;
  public static Image[] spriteImages;
  public static byte[] tileFlags;
  public static boolean layersDirty;
  public static boolean bufferValid;
  public static int layerCount;
  public static short[] layerWidths;
  public static short[] layerHeights;
  public static byte[] tileFlagsA;
  public static byte[] tileFlagsB;
  public static byte[] layerTypes;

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
  public static int dirtyLeft;
  public static int dirtyRight;
  public static int dirtyTop;
  public static int dirtyBottom;
  public static int layer3Cols;
  public static int layer3Rows;
  public static int cellWidth;
  public static int cellHeight;
  public static int layer3PixelWidth;

  public static Random random;

  public static String[] resourceNames;
  public static byte[] musicData;
  public static int groupCount;
  public static byte[] groupFlags;
  public static int musicCount;
  public static int resourceCount;
  public static short[] objectIds;
  public static int[] objectTimers;
  public static int[] objectLifes;
  public static int[] spriteOffsets;
  public static short[] spriteRects;
  public static int layerGroupCount;
  public static short[] frameIds;
  public static short[] frameCounts;
  public static short[][] frameRegions;
  public static byte[][][] frameData;
  public static int frameTotal;
  public static int regionCount;

  public static boolean soundOn;
  public static boolean musicOn;
  public static boolean vibrationOn;
  public static Image[] animImages;
  public static AnimationData[] animations;
  public static int animationCount;
  public static int[] animFlags;
  /**
   * The reference is final, but the slots are mutable and can hold any object type, so readers
   * must cast what they take out.
   */
  public static final Object[] imageCache;
  public static Actor[] actors;
  public static Actor[] effects;
  public static int actorCount;
  public static int effectCount;
  public static int screenWidth2;
  public static int freeSpriteIndex;
  public static int pendingSpawns;

  public static byte[] saveData;
  public static int soundCount;
  public static Player[] players;
  public static boolean minimapOn;
  public static int currentSound;
  public static int currentLoops;
  public static long lastSoundTime;
  public static int prevKeys;
  public static int pressedKeys;
  public static int releasedKeys;
  public static int tapKeys;
  public static int pendingKeys;
  public static int holdFrames;
  public static int heldKeys;

  public static int[] expTable;

  /**
   * The array reference cannot be reassigned, but individual strings in it can be replaced.
   */
  public static final String[] dialogText;
  public static int minuteCount;
  public static int[] bonusValues;
  public static final String[] bonusNames;

  public Controller controller;
}
