package unnamed;

/**
 * The part of the game's screen that sprites use: rectangles stored as left, top, right, bottom.
 */
final class GameScreen {

    // Sprite borrows this as a scratch rectangle
    static int[] keyTimes = new int[4];

    /**
     * Stores the box at x, y of width by height into rect as left, top, right, bottom and returns
     * rect.
     */
    static int[] setRect(int[] rect, int x, int y, int width, int height) {
        rect[0] = x;
        rect[1] = y;
        // x 2 and width 8 give left 2, right 10.
        rect[2] = x + width;
        rect[3] = y + height;
        return rect;
    }

    /**
     * Stores the smallest box that holds both a and b into dst, which may be a or b.
     */
    static void unionRect(int[] dst, int[] a, int[] b) {
        // Each index is read from a and b before dst is written there, so dst may be a or b.
        dst[0] = Math.min(a[0], b[0]);
        dst[1] = Math.min(a[1], b[1]);
        dst[2] = Math.max(a[2], b[2]);
        dst[3] = Math.max(a[3], b[3]);
    }
}
