package util.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements an output stream in which the data is
 * written into a byte array. The buffer automatically grows as data
 * is written to it.
 * The data can be retrieved using {@code toByteArray()} and
 * {@code toString()}, or pass all data to an InputStream.
 * You can call the {@code readFrom(...)} to write all available data from an InputStream into this stream.
 *
 * <p>
 * Closing this stream has no effect. The methods in
 * this class can be called after the stream has been closed without
 * generating an <tt>IOException</tt>.
 *
 */
public class ChunkedByteArrayOutputStream extends ChunkedByteArrayStream {

	/**
	 * Creates a new byte array output stream. The buffer capacity is
	 * initially 1024 bytes, though its size increases if necessary.
	 */
	public ChunkedByteArrayOutputStream() {
		// The first buffer is 1024 bytes.
		this(1024);
	}

	/**
	 * Reads inStream to its end into memory and returns a stream over the copy; inStream itself is
	 * not closed here.
	 */
	public static InputStream copy(InputStream inStream) throws IOException {
		return copyStream(inStream, 1024);
	}

	public static InputStream copyStream(InputStream inStream, int size) throws IOException {
		// Closing the buffer does nothing, so the returned stream stays readable after the try
		// block.
		try (ChunkedByteArrayOutputStream buffer = new ChunkedByteArrayOutputStream(size)){
			buffer.readFrom(inStream);
			return buffer.toInputStream();
		}
	}

	/**
	 * Creates an input stream from this output stream,
	 * which reads the valid bytes of this output stream.
	 * - Empty stream if nothing was written.
	 * - Otherwise, a sequence of streams, one for each used buffer.
	 */
	public synchronized InputStream toInputStream() {
		// Each sub-stream's length is fixed at this point, so bytes written afterwards are not
		// seen by the returned stream.
		return newInputStream(ByteArrayInputStream::new);
	}

	/**
	 * Writes all available bytes from the specified input stream to this output stream.
	 *
	 * @param	inStream	the stream to read from.
	 * @return the number of bytes read.
	 * @throws IOException if reading from the stream fails.
	 */
	@SuppressWarnings("UnusedReturnValue")
	public synchronized int readFrom(InputStream inStream) throws IOException {
		return readStream(inStream);
	}

	/**
	 * Creates a newly allocated byte array. Its size is the current
	 * size of this output stream and the valid contents of the buffer
	 * have been copied into it.
	 *
	 * @return  the current contents of this output stream, as a byte array.
	 */
	@Override
	public synchronized byte[] toByteArray() {
		return copyData();
	}

	/**
	 * Writes the specified byte to this byte array output stream.
	 *
	 * @param   b   the byte to be written.
	 */
	@Override
	public synchronized void write(int b) {
		writeByte(b);
	}

	/**
	 * Writes <code>len</code> bytes from the specified byte array
	 * starting at offset <code>off</code> to this byte array output stream.
	 *
	 * @param   b     the data.
	 * @param   off   the start offset in the data.
	 * @param   len   the number of bytes to write.
	 */
	@Override
	public void write(byte[] b, int off, int len) {
		// Bounds are checked before locking. (off + len) < 0 catches int overflow; for example,
		// off 10 with len Integer.MAX_VALUE wraps negative.
		if ((off < 0) || (off > b.length) || (len < 0) ||
				((off + len) > b.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		}
		// An empty write returns without locking or touching any buffer.
		if (len == 0) {
			return;
		}
		synchronized (this) {
			writeBytes(b, off, len);
		}
	}

	/**
	 * Creates a new stream, with a buffer capacity of
	 * the specified size, in bytes.
	 *
	 * @param   size   the initial size.
	 * @exception  IllegalArgumentException if size is negative.
	 */
	public ChunkedByteArrayOutputStream(int size) {
		// Size 0 is accepted and gives an empty first buffer; the first single-byte write then
		// allocates a 1-byte buffer.
		if (size < 0) {
			throw new IllegalArgumentException("Negative initial size: "
					+ size);
		}
		// Allocates the first buffer under the same lock that guards every other buffer change.
		synchronized (this) {
			needNewBuffer(size);
		}
	}
}
