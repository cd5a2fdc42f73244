package unnamed;

import java.io.IOException;
import javax.microedition.lcdui.Image;

/**
 * Makes the images sprites cut their parts from.
 */
final class ImageLoader {

    /**
     * The image resource name, as Image.createImage names it.
     */
    static Image2 loadImage(String name) throws IOException {
        return new Image2(Image.createImage(name));
    }

    /**
     * The first length bytes of data, an encoded image such as a PNG.
     */
    static Image2 decodeImage(byte[] data, int length) {
        // Image.createImage throws IllegalArgumentException when the bytes do not decode.
        return new Image2(Image.createImage(data, 0, length));
    }

    static Image2 createImage(int width, int height) {
        // A mutable image, every pixel white at first, as MIDP makes it.
        return new Image2(Image.createImage(width, height));
    }
}
