package util.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Discards all data written and does nothing on close.
 */
public class NullOutputStream extends OutputStream {

    /**
     * Shared instance; the class keeps no state, so one instance can serve every caller. No
     * argument is checked, so a null array or bad offsets pass silently.
     */
    public static final NullOutputStream NULL_STREAM = new NullOutputStream();

    /**
     * Constructs a new NullOutputStream.
     * @deprecated Use {@link #NULL_STREAM}
     */
    @Deprecated
    public NullOutputStream() {
    }

    /**
     * Does nothing - output to <code>/dev/null</code>.
     * @param b The bytes to write
     * @param off The start offset
     * @param len The number of bytes to write
     */
    @Override
    public void write(final byte[] b, final int off, final int len) {
    }

    /**
     * Does nothing - output to <code>/dev/null</code>.
     * @param b The bytes to write
     * @throws IOException never
     */
    @Override
    public void write(final byte[] b) throws IOException {
    }

    /**
     * Does nothing - output to <code>/dev/null</code>.
     * @param b The byte to write
     */
    @Override
    public void write(final int b) {
    }
}
