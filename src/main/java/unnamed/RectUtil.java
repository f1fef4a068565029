package unnamed;

/**
 * Rectangle helpers.
 */
public final class RectUtil {

    /** True if the rectangles (x, y, w, h) and (x2, y2, w2, h2) overlap. */
    public static boolean intersects(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        // The comparisons are strict, so boxes that only share an edge (x + w == x2) do not
        // overlap.
        return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
    }
}
