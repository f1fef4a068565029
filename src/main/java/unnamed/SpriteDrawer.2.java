package unnamed;

import game.Main;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that also runs its own loop thread. Almost all of its state is static, so
 * whatever is reachable through getInstance shares it.
 */
public final class SpriteDrawer extends Canvas implements Runnable {
    /**
     * Font face 0, style 0 and size 8 are the MIDP system face, plain style and small size.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font textFont;
    public static final int chineseCharWidth;
    public static final int lineHeight;
    public Main main;
    public boolean animationPaused;
    public boolean resourcesLoaded;
    public boolean running;
    public static int screenMode;
    public static GameMenu gameMenu;
    public static int selectedEntryIndex;
    public static int lastTouchedEntry;
    public static int frameCounter;
    public static String[] mainMenuItems;
    public static int[][] entryTable;
    public static boolean flipX;
    public static String[] menuEntries;
    public static int listLength;
    public static int listStartX;
    public static int listStartY;
    public static int currentMenuIndex;
    public static boolean subMenuActive;
    public static String[] statusTabNames;
    public static int[] menuImageIds;
    public static Hero[] heroes;
    public static int[] heroFlags;
    public static int currentHeroIndex;
    public static final int[][] heroSlotTable;
    public static int selectedItemIndex;
    public static int currentPage;
    public static int[][] attackTable;
    public static int frameDelay;
    public static final short[] codeTable;
    public static int currentAction;
    public static int selectedAction;
    public static boolean actionInProgress;
    public static final String[] tips;
    public static boolean tipsEnabled;
    public static String[] textBuffers;
    public static char[][] charBuffers;
    public static final int charCount;
    public static int dialogPage;
    public static final int dialogBottomY;
    public static int[] iconIds;
    public static final int labelY;
    public static boolean ballState;
    public static int pulseSpeed;
    public static final int[] dx;
    public static final int[] dy;
    public static final int[][] STATUS_IDS;
    public static int yPos;
    public static ItemBag firstBag;
    public static ItemBag secondBag;
    public static ItemBag thirdBag;
    public static boolean isMoving;
    public static short[] statusRects;
    public static boolean drawEnabled;
    public static Random randomGenerator;
    public static final Object[] imageCache;
    public static int screenWidth;
    public static int currentSound;
    public static int currentLoops;
    public static int[] scratchValues;
    public static final String[] shopItemNames;
    public static int[] purchaseCounts;
    public static final String[] shopItemDescriptions;
    public Dialog dialog;

    static {
        Font.getDefaultFont();
        textFont = smallFont;
        // The width of one CJK glyph is taken as the width of every character. This value drives
        // both lineHeight and charCount below.
        chineseCharWidth = textFont.charWidth('\u4e2d');
        textFont.charWidth('A');
        // If a glyph is as wide as the font is tall, two pixels are added so lines don't touch. A
        // width of 12 and a height of 12 gives 14. A width of 12 and a height of 14 gives 14.
        lineHeight = chineseCharWidth == textFont.getHeight() ? chineseCharWidth + 2 : textFont.getHeight();
        screenMode = 100;
        new Vector();
        // A value of -1 means no entry is selected or touched yet.
        selectedEntryIndex = -1;
        lastTouchedEntry = -1;
        frameCounter = 0;
        mainMenuItems = new String[]{"\u52a0\u5165\u6c5f\u6e56", "\u518d\u6218\u5929\u4e0b", "\u58f0\u97f3", "\u5e2e\u52a9",
                "\u5173\u4e8e", "\u9690\u5f52\u5c71\u6797"};
        // This is sized from screenMode, so screenMode must be assigned first. The row count stays
        // 100 even if screenMode changes later.
        entryTable = new int[screenMode][];
        flipX = true;
        menuEntries = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u58f0\u97f3", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
        listLength = 5;
        listStartX = 32;
        listStartY = 56;
        currentMenuIndex = 0;
        subMenuActive = false;
        statusTabNames = new String[]{"\u5c5e\u6027", "\u88c5\u5907", "\u6280\u80fd", "\u9053\u5177", "\u7cfb\u7edf"};
        menuImageIds = new int[]{77, 78, 79};
        heroes = new Hero[3];
        heroFlags = new int[]{1, 1, 1};
        currentHeroIndex = 0;
        // There is one row per hero, so this has to keep the same length as heroes and heroFlags,
        // which are all 3.
        heroSlotTable = new int[][]{{1, 5, 6, 0}, {2, 8, 9, 0}, {3, 8, 9, 0}};
        selectedItemIndex = 0;
        currentPage = 4;
        attackTable = new int[][]{{10, 11}, {1, 3, 2, 5, 4, 6, 8, 7, 9}, {15}};
        frameDelay = 25;
        codeTable = new short[400];
        // A value of -1 means no action is chosen. actionInProgress starts false to match.
        currentAction = -1;
        selectedAction = -1;
        actionInProgress = false;
        tips = new String[]{"\u63097\u952e\u53ef\u5feb\u901f\u67e5\u770b\u4efb\u52a1",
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
        tipsEnabled = true;
        textBuffers = new String[2];
        charBuffers = new char[2][];
        // Integer division gives the whole number of glyphs that fit in 225 pixels. A width of 12
        // gives 18, and a width of 13 gives 17. A zero glyph width would throw during class
        // initialisation.
        charCount = 225 / chineseCharWidth;
        dialogPage = 1;
        // The bottom text line sits two pixels above y 262. A font height of 12 gives 248.
        dialogBottomY = 262 - textFont.getHeight() - 2;
        iconIds = new int[]{59, 60, 61};
        // This centres one line of text inside a 34-pixel band that starts at y 143. A height of
        // 12 gives 143 + 11 = 154, and an odd leftover pixel is dropped.
        labelY = 143 + (34 - textFont.getHeight()) / 2;
        ballState = true;
        pulseSpeed = -1;
        // dx and dy are read as pairs by index and give 2-pixel diagonal steps. With y growing
        // downward the order is up-left, up-right, down-right, down-left.
        dx = new int[]{-2, 2, 2, -2};
        dy = new int[]{-2, -2, 2, 2};
        STATUS_IDS = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {10, 11}, {12, 14, 15}};
        yPos = 202;
        firstBag = new ItemBag();
        secondBag = new ItemBag();
        thirdBag = new ItemBag();
        isMoving = false;
        statusRects = new short[4];
        drawEnabled = true;
        // Seeding with the clock gives a different random sequence on each run.
        randomGenerator = new Random(System.currentTimeMillis());
        // There is one cache slot per entry in ImagePaths.paths, so an image's slot index is its
        // path index. ImagePaths must be loadable at this point.
        imageCache = new Object[ImagePaths.paths.length];
        // This matches the 240-pixel width given to the Dialog in the constructor.
        screenWidth = 240;
        currentSound = 0;
        currentLoops = -1;
        scratchValues = new int[32];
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
        shopItemNames = new String[]{"\u6218\u795e\u9644\u4f53", "\u6b66\u795e\u4e34\u95e8", "\u8d22\u795e\u9001\u793c",
                "\u8d85\u503c\u793c\u5305", "\u91d1\u94b1\u7ffb\u500d"};
        purchaseCounts = new int[11];
        shopItemDescriptions = new String[]{"\u4e00\u6b21\u8d2d\u4e70\uff0c\u7ecf\u9a8c\u52a0\u500d\u3002\u5373\u4f7f\u91cd\u65b0\u8fdb\u5165\u6e38\u620f\u4f9d\u7136\u4fdd\u7559\u53cc\u500d\u7ecf\u9a8c\u529f\u80fd\u3002\u53e6\u9001\u94f6\u79682000\u4e24\u30022\u5143/\u6b21(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002\u8d2d\u4e70\u6210\u529f\u540e\u6e38\u620f\u81ea\u52a8\u4fdd\u5b58\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-55550100",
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

    /**
     * The instance lives in Main.canvas, not in this class. This returns that field as it stands.
     */
    public static SpriteDrawer getInstance() {
        return Main.canvas;
    }

    /**
     * The dialog is built before the first scene starts, so the scene can reach it. The loop
     * thread starts last so that run() only sees fields that are already set, because this escapes
     * to another thread at that point.
     */
    public SpriteDrawer(Main main) {
        this.main = main;
        dialog = new Dialog(main, this, "sms", 240, 320);
        // This opens scene 1 with argument 6 and no extra object.
        startScene(1, 6, null);
        setFullScreenMode(true);
        resetFlagTable();
        new Thread(this).start();
    }

    /**
     * Save data counts as present only when store "SG" already exists and holds at least one
     * record. Passing false means a missing store is not created. The open then throws, and that
     * exception, like any other here, yields false.
     */
    private static boolean hasSaveData() {
        try {
            return RecordStore.openRecordStore("SG", false).getNumRecords() > 0;
        } catch (Exception unused) {
            return false;
        }
    }
}
