package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Holds an image whose content can be replaced while the holder is kept.
 */
final class Image2 {

    /**
     * Graphics reads this field directly, so setImage changes what every holder of this Image2
     * draws.
     */
    Image image;

    Image2(Image image) {
        this.image = image;
    }

    final void setImage(Image image) {
        this.image = image;
    }
}
