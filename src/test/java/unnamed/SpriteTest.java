/*
 * Checks Sprite by drawing onto a white 32 by 32 emulator image and comparing the pixels read
 * back. load builds a sprite with the given flags and loads a resource id into it. draw makes a
 * fresh canvas, then paints one frame there. Sprite.setRenderer is static, so each drawing goes to
 * whichever canvas was made last. That is why canvas() is always called before the sprite draws.
 * assertEveryCode derives the expected picture for each code from the code-0 drawing, so the
 * layouts need only be checked by hand under code 0.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Resources: 10 an encoded layout, 11 its PNG (grey palette, entry i is 15 * i in each channel),
 * 12 a red palette for image 1; 20 a layout for flags 16, 32 and 64; 30 and 40 a palettized
 * layout, 31 its RGB565 graphics (format 24) and 41 its run-length graphics (format 50).
 */
public class SpriteTest {

    private static final int WHITE = 0xFFFFFFFF;

    @BeforeClass
    public static void startHost() {
        Host.start();
    }

    /**
     * For example, grey(1) is 0xFF0F0F0F and grey(16) is 0xFFF0F0F0.
     */
    private static int grey(int index) {
        return 0xFF000000 | index * 0x0F0F0F;
    }

    private static Sprite load(int flags, int id) {
        Sprite sprite = new Sprite(flags);
        sprite.loadResource(id);
        return sprite;
    }

    /**
     * Draws frame with code at x, y onto a new canvas and returns its pixels.
     */
    private static int[] draw(Sprite sprite, int frame, int x, int y, int code) {
        Image image = canvas();
        sprite.drawParts(frame, x, y, code);
        return pixels(image);
    }

    /**
     * A new white 32 by 32 image that sprites draw on.
     */
    private static Image canvas() {
        // A new mutable MIDP image starts all white, so any pixel the sprite leaves alone reads
        // WHITE.
        Image image = Image.createImage(32, 32);
        Sprite.setRenderer(new Graphics(image.getGraphics()));
        return image;
    }

    private static int[] pixels(Image image) {
        int[] pixels = new int[32 * 32];
        // Row-major with scan length 32, so pixel x, y sits at index y * 32 + x.
        image.getRGB(pixels, 0, 32, 0, 0, 32, 32);
        return pixels;
    }

    /**
     * Checks every code against the plain drawing at 16, 16 moved as drawParts says: flip x
     * (code 1), flip y (code 2), then turn a quarter clockwise about the origin (code 4).
     */
    private static void assertEveryCode(Sprite sprite, int frame) {
        int[] plain = draw(sprite, frame, 16, 16, 0);
        for (int code = 1; code < 8; ++code) {
            int[] expected = new int[plain.length];
            Arrays.fill(expected, WHITE);
            for (int i = 0; i < plain.length; ++i) {
                // Offsets run from -16 to 15, and -1 - v maps that range onto itself, so every
                // pixel lands inside the grid.
                int x = i % 32 - 16;
                int y = i / 32 - 16;
                if ((code & 1) != 0) {
                    x = -1 - x;
                }
                if ((code & 2) != 0) {
                    y = -1 - y;
                }
                if ((code & 4) != 0) {
                    // This maps cell x, y to -1 - y, x. For example, cell 1, 0, just right of the
                    // origin, goes to -1, 1, just below it.
                    int swap = x;
                    x = -1 - y;
                    y = swap;
                }
                expected[(y + 16) * 32 + x + 16] = plain[i];
            }
            assertArrayEquals("code " + code, expected, draw(sprite, frame, 16, 16, code));
        }
    }

    @Test
    public void encodedFramePlacesItsPartsUnderEveryCode() {
        Sprite sprite = load(0, 10);
        assertEquals(4096 | 256, sprite.flags & (4096 | 256 | 128));
        int[] pixels = draw(sprite, 0, 16, 16, 0);
        for (int y = 0; y < 2; ++y) {
            for (int x = 0; x < 3; ++x) {
                // the plain part at 2, 1 and the turned one at 8, 0
                assertEquals(grey(1 + x + 3 * y), pixels[(17 + y) * 32 + 18 + x]);
                // Example: cell x 0, y 1 holds grey(4) and, once turned, lands at column 24, row
                // 16.
                assertEquals(grey(1 + x + 3 * y), pixels[(16 + x) * 32 + 25 - y]);
            }
        }
        assertEveryCode(sprite, 0);
    }

    @Test
    public void sourceXAbove127() {
        // Frame 1 is drawn at the origin, so index 0 is pixel 0, 0 and index 33 is pixel 1, 1.
        int[] pixels = draw(load(0, 10), 1, 0, 0, 0);
        assertEquals(grey(13), pixels[0]);
        assertEquals(grey(16), pixels[33]);
    }

    @Test
    public void extraImageSwapsThePalette() {
        Sprite sprite = load(1, 10);
        // With flag 1, image 1 is drawn using the red palette 12, so pixel 2, 1 shows red 0x0F
        // instead of grey.
        sprite.setCurrentFrame(1);
        assertEquals(0xFF0F0000, draw(sprite, 0, 0, 0, 0)[32 + 2]);
        sprite.setCurrentFrame(0);
        assertEquals(grey(1), draw(sprite, 0, 0, 0, 0)[32 + 2]);
    }

    @Test
    public void activePaletteDrawsAnotherCell() {
        Sprite sprite = load(0, 10);
        // Setting the field directly makes pixel 2, 1 show entry 7 instead of entry 1.
        sprite.activePalette = 0;
        assertEquals(grey(7), draw(sprite, 0, 0, 0, 0)[32 + 2]);
    }

    @Test
    public void sequencesMoveAndComposeTheirCodes() {
        Sprite sprite = load(0, 10);
        assertEquals(2, sprite.getPartCount(0));
        assertEquals(3, sprite.getSequenceDuration(0, 1));
        assertEquals(1, sprite.getSequenceImage(0, 1));
        // element 0: offset 5, 6 and code 1, composed with 2
        int[] expected = draw(sprite, 0, 15, 16, 3);
        Image image = canvas();
        sprite.drawSequenceFrame(0, 0, 10, 10, 2);
        assertArrayEquals(expected, pixels(image));
    }

    @Test
    public void sixteenBitLayoutWithoutSequenceOffsetsAndNamedImage() throws Exception {
        Sprite sprite = new Sprite(16 | 32 | 64);
        sprite.loadData(new DataStream(20));
        sprite.loadImage("/11");
        // 210 wide, since the cell lands at x 200.
        Image image = Image.createImage(210, 8);
        Sprite.setRenderer(new Graphics(image.getGraphics()));
        // the element's code 2 flips the cell about y 0, and flag 64 adds no offset
        sprite.drawSequenceFrame(0, 0, 0, 8, 0);
        int[] pixels = new int[2];
        image.getRGB(pixels, 0, 2, 200, 3, 2, 1);
        assertArrayEquals(new int[]{grey(15), grey(16)}, pixels);
    }

    @Test
    public void anchorsAndBounds() {
        Sprite sprite = load(0, 10);
        // Bounds are left, top, right, bottom. Code 1 mirrors them, so 2..10 becomes -10..-2.
        assertArrayEquals(new int[]{2, 0, 10, 3}, sprite.renderToBuffer(0, 0, 0, 0));
        assertArrayEquals(new int[]{-10, 0, -2, 3}, sprite.renderToBuffer(0, 0, 0, 1));
        // anchor, then the x and y where drawAnchored at 16, 16 must draw the frame plainly
        int[][] cases = {{2, 6, 16}, {1, 10, 16}, {32, 14, 13}, {16 | 2, 6, 15}};
        for (int[] c : cases) {
            int[] expected = draw(sprite, 0, c[1], c[2], 0);
            Image image = canvas();
            sprite.drawAnchored(0, 16, 16, c[0]);
            assertArrayEquals("anchor " + c[0], expected, pixels(image));
        }
    }

    @Test
    public void rgb565TablesKeepMagentaTransparent() {
        Sprite sprite = load(0, 30);
        // Unlike resource 10, this layout loads with bit 128 set and bit 256 clear.
        assertEquals(4096 | 128, sprite.flags & (4096 | 256 | 128));
        int[] pixels = draw(sprite, 0, 0, 0, 0);
        // RGB565 fields are widened by shifting: a full red of 31 becomes 0xF8 and a full green of
        // 63 becomes 0xFC. Pixel 0 stays white because magenta is not drawn.
        assertArrayEquals(new int[]{WHITE, 0xFFF80000, 0xFF00FC00}, Arrays.copyOf(pixels, 3));
        // 0x808080 is red 16 and blue 16 shifted by 3, and green 32 shifted by 2.
        assertArrayEquals(new int[]{0xFF0000F8, 0xFFF8FCF8, 0xFF808080}, Arrays.copyOfRange(pixels, 32, 35));
        sprite.setCurrentFrame(1);
        assertEquals(0xFF0000F8, draw(sprite, 0, 0, 0, 0)[1]);
        sprite.setCurrentFrame(0);
        assertEveryCode(sprite, 1);
    }

    @Test
    public void runLengthPixelsCrossRows() {
        Sprite sprite = load(0, 40);
        // Row 0 and the start of row 1 show a run of a spanning the row end. Row 1 ends in a pixel
        // left white, and row 2 starts with more b.
        int[] pixels = draw(sprite, 1, 0, 0, 0);
        int a = 0xFF112233;
        int b = 0xFF445566;
        int c = 0xFF778899;
        int[][] rows = {{a, a, a, a}, {a, b, c, WHITE}, {b, b, b, c}};
        for (int y = 0; y < 3; ++y) {
            assertArrayEquals("row " + y, rows[y], Arrays.copyOfRange(pixels, y * 32, y * 32 + 4));
        }
        assertEveryCode(sprite, 1);
    }

    @Test
    public void cachedFramesDrawTheSamePixels() {
        Sprite plain = load(0, 30);
        // Each of these flag sets must draw frame 1 exactly like the sprite loaded with flags 0,
        // under every code.
        Sprite[] cached = {load(512, 30), load(8192, 30), load(512 | 1024, 30)};
        for (int code = 0; code < 8; ++code) {
            int[] expected = draw(plain, 1, 16, 16, code);
            for (Sprite sprite : cached) {
                assertArrayEquals("flags " + sprite.flags + " code " + code, expected, draw(sprite, 1, 16, 16, code));
            }
        }
    }

    @Test
    public void releaseUnloadsAndLoadingAgainDraws() {
        Sprite sprite = load(0, 10);
        int[] before = draw(sprite, 0, 16, 16, 0);
        sprite.release();
        // release clears bit 4096 and drops both sequence arrays. Loading the same sprite again
        // must restore the same drawing.
        assertEquals(0, sprite.flags & 4096);
        assertNull(sprite.sequenceStart);
        assertNull(sprite.sequenceFrame);
        sprite.loadResource(10);
        assertTrue((sprite.flags & 4096) != 0);
        assertArrayEquals(before, draw(sprite, 0, 16, 16, 0));
    }

    @Test
    public void missingResourceIsPrintedAndLeavesTheSpriteUnloaded() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is captured so the error line can be checked. The finally block restores it
        // even if load throws.
        System.setOut(new PrintStream(printed));
        Sprite sprite;
        try {
            sprite = load(0, 99);
        } finally {
            System.setOut(out);
        }
        // A missing resource is printed rather than thrown, and the sprite stays unloaded with bit
        // 4096 clear.
        assertEquals(0, sprite.flags & 4096);
        assertTrue(printed.toString(), printed.toString().startsWith("Load:java.io.IOException"));
    }
}
