package util.input;

import java.io.InputStream;

/**
 * An input stream with no bytes: every read is at end of stream.
 */
public class NullInputStream extends InputStream {
    public static final NullInputStream EMPTY_STREAM = new NullInputStream();

    @Override
    public int read() {
        return -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        return len == 0 ? 0 : -1;
    }

    @Override
    public int available() {
        return 0;
    }
}
