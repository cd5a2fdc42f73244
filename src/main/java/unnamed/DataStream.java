package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads resource id, the class-path resource "/" + id, big-endian as DataInputStream does.
 */
final class DataStream extends DataInputStream {

    // length of the resource in bytes
    private final int size;

    DataStream(int id) throws IOException {
        // The whole resource is read into memory first, so its length is known before any byte is
        // read.
        this(loadBytes(id));
    }

    private DataStream(byte[] data) {
        super(new ByteArrayInputStream(data));
        this.size = data.length;
    }

    final int getSize() {
        return this.size;
    }

    /**
     * The whole of resource id. A missing resource throws an IOException.
     */
    static byte[] loadBytes(int id) throws IOException {
        InputStream in = DataStream.class.getResourceAsStream("/" + id);
        if (in == null) {
            throw new IOException("no resource " + id);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Stops at -1, the end of the stream; with a non-empty buffer read returns 0 for
            // nothing else.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
