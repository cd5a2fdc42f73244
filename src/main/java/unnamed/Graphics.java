package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Draws sprites onto the lcdui Graphics that the game draws on.
 */
final class Graphics {

    private final javax.microedition.lcdui.Graphics graphics;

    Graphics(javax.microedition.lcdui.Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * transform is one of MIDP's Sprite.TRANS_* codes.
     */
    final void drawRegion(Image2 image, int srcX, int srcY, int width, int height, int transform,
            int x, int y, int anchor) {
        // The anchor places the region after the transform is applied, so x, y is the anchor point
        // of the turned or mirrored region.
        this.graphics.drawRegion(image.image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    /**
     * Draws ARGB pixels with their alpha, clipped like any drawing. They go through an image, since
     * the host's own drawRGB draws alpha 0 opaque and throws left of or above 0. scanLength is
     * always width here.
     */
    final void drawRGB(int[] rgb, int scanLength, int x, int y, int width, int height) {
        // 20 is TOP | LEFT, so x, y is the top-left corner. A new image is made on every call.
        this.graphics.drawImage(Image.createRGBImage(rgb, width, height, true), x, y, 20);
    }
}
