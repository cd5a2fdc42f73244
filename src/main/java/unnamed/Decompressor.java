package unnamed;

import java.io.IOException;

/**
 * Reads arrays of a sprite's layout, stored plain: a byte or a big-endian short each.
 */
final class Decompressor {

    /**
     * Reads count bytes from in into into, or into a new array when into is null.
     */
    static byte[] readBytes(DataStream in, int count, byte[] into) throws IOException {
        if (into == null) {
            into = new byte[count];
        }
        // Throws EOFException when fewer than count bytes remain; a given into must hold at least
        // count.
        in.readFully(into, 0, count);
        return into;
    }

    /**
     * Reads count shorts from in into into, or into a new array when into is null.
     */
    static short[] readShorts(DataStream in, int count, short[] into) throws IOException {
        if (into == null) {
            into = new short[count];
        }
        for (int i = 0; i < count; ++i) {
            // Each short takes two bytes, high byte first.
            into[i] = in.readShort();
        }
        return into;
    }
}
