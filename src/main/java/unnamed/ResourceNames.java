/*
 * Static lookup tables of resource file names and sheet numbers, with no methods or state beyond
 * these arrays, so every use is a plain index into one of them. The UI paths follow a fixed
 * pattern: each entry's number equals its index, from /ui0.png at 0 to /ui85.png at 85. An entry's
 * position is its identity, so reordering or removing any element shifts every later index.
 */
package unnamed;

public final class ResourceNames {

    /**
     * Bare file names with no leading slash, unlike imagePaths; all are PNG except the final GIF
     * entry. The array follows no alphabetical or other evident order, so an entry is found only
     * by its index.
     */
    public static final String[] imageNames = {
        "qkyz.png",
        "NV.png",
        "TX.png",
        "guangbiao.png",
        "fmdh.png",
        "liubei.png",
        "BOSS2LB.png",
        "BOSS3.png",
        "sunquan.png",
        "zhugeliang.png",
        "DCPART.png",
        "lvbu.png",
        "nvshimin.png",
        "nshimin.png",
        "heiyiren.png",
        "chengmen.png",
        "men1.png",
        "BOSS1.png",
        "glr004.png",
        "LUJL.png",
        "GSZdaodi.png",
        "laoren.png",
        "shanzei4.png",
        "shibingsw.png",
        "part01daodi.png",
        "shanzei.png",
        "shanzei3.png",
        "dtboss001.png",
        "jiantou.png",
        "expression.png",
        "MAPNPC.png",
        "daoju.png",
        "zhiliao.png",
        "shandian.png",
        "sunshangxiang.png",
        "guanyu.png",
        "zf.png",
        "BOSSEND.png",
        "zhaoyun.png",
        "hunhun.png",
        "men.png",
        "CC.png",
        "caocao.png",
        "bear.png",
        "box.png",
        "part02.png",
        "part01.png",
        "waterfall.png",
        "save.png",
        "gongsunzan.png",
        "DC.png",
        "daoguang.png",
        "XQ.png",
        "dadou.png",
        "tub.png",
        "npc001.png",
        "huo.png",
        "shui.png",
        "ZDXZ.png",
        "ZDZZ.png",
        "waker.gif"
    };

    /**
     * UI image paths, indexed by UI image id (SpriteDrawer.getImage). Each entry is passed to
     * Image.createImage as it is, so it carries the leading slash. Entries must only be appended.
     */
    public static final String[] imagePaths = {
        "/ui0.png", "/ui1.png", "/ui2.png", "/ui3.png", "/ui4.png", "/ui5.png",
        "/ui6.png", "/ui7.png", "/ui8.png", "/ui9.png", "/ui10.png", "/ui11.png",
        "/ui12.png", "/ui13.png", "/ui14.png", "/ui15.png", "/ui16.png", "/ui17.png",
        "/ui18.png", "/ui19.png", "/ui20.png", "/ui21.png", "/ui22.png", "/ui23.png",
        "/ui24.png", "/ui25.png", "/ui26.png", "/ui27.png", "/ui28.png", "/ui29.png",
        "/ui30.png", "/ui31.png", "/ui32.png", "/ui33.png", "/ui34.png", "/ui35.png",
        "/ui36.png", "/ui37.png", "/ui38.png", "/ui39.png", "/ui40.png", "/ui41.png",
        "/ui42.png", "/ui43.png", "/ui44.png", "/ui45.png", "/ui46.png", "/ui47.png",
        "/ui48.png", "/ui49.png", "/ui50.png", "/ui51.png", "/ui52.png", "/ui53.png",
        "/ui54.png", "/ui55.png", "/ui56.png", "/ui57.png", "/ui58.png", "/ui59.png",
        "/ui60.png", "/ui61.png", "/ui62.png", "/ui63.png", "/ui64.png", "/ui65.png",
        "/ui66.png", "/ui67.png", "/ui68.png", "/ui69.png", "/ui70.png", "/ui71.png",
        "/ui72.png", "/ui73.png", "/ui74.png", "/ui75.png", "/ui76.png", "/ui77.png",
        "/ui78.png", "/ui79.png", "/ui80.png", "/ui81.png", "/ui82.png", "/ui83.png",
        "/ui84.png", "/ui85.png"
    };

    /**
     * Eight map image names at indices 0 to 7, again without a leading slash.
     */
    public static final String[] mapNames = {
        "map0105.png",
        "t_g.png",
        "map0106.png",
        "map0103.png",
        "map0101.png",
        "map0102.png",
        "map0104.png",
        "MAPxiandai01.png"
    };

    /**
     * Three numbers per row. Every value lies in 0..7, the same range as the indices of mapNames.
     * In every row except {4, 0, 1} the first two numbers are equal, while the third may differ,
     * as in {7, 7, 1} and {3, 3, 6}.
     */
    public static final int[][] layerSheetIds = new int[][]{
        {7, 7, 1},
        {5, 5, 5},
        {3, 3, 3},
        {4, 4, 1},
        {3, 3, 3},
        {3, 3, 3},
        {4, 4, 1},
        {6, 6, 6},
        {3, 3, 6},
        {3, 3, 3},
        {0, 0, 1},
        {0, 0, 0},
        {0, 0, 1},
        {0, 0, 0},
        {0, 0, 1},
        {0, 0, 1},
        {0, 0, 0},
        {3, 3, 3},
        {3, 3, 3},
        {3, 3, 3},
        {3, 3, 3},
        {0, 0, 0},
        {0, 0, 0},
        {0, 0, 0},
        {0, 0, 0},
        {4, 4, 1},
        {3, 3, 3},
        {3, 3, 3},
        {3, 3, 3},
        {6, 6, 6},
        {5, 5, 5},
        {3, 3, 3},
        {3, 3, 3},
        {3, 3, 3},
        {3, 3, 3},
        {0, 0, 1},
        {0, 0, 1},
        {3, 3, 3},
        {0, 0, 0},
        {3, 3, 3},
        {0, 0, 0},
        {0, 0, 0},
        {0, 0, 0},
        {3, 3, 3},
        {6, 6, 6},
        {5, 5, 5},
        {3, 3, 3},
        {3, 3, 3},
        {0, 0, 0},
        {0, 0, 0},
        {0, 0, 0},
        {4, 4, 1},
        {0, 0, 1},
        {5, 5, 5},
        {4, 4, 1},
        {0, 0, 1},
        {4, 4, 1},
        {0, 0, 0},
        {0, 0, 0},
        {4, 0, 1},
        {0, 0, 1},
        {3, 3, 3},
        {3, 3, 1},
        {3, 3, 3},
        {2, 2, 2},
        {2, 2, 2},
        {2, 2, 2},
        {2, 2, 2},
        {2, 2, 2},
        {0, 0, 1},
        {0, 0, 0}
    };
}
