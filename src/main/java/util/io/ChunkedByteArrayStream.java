package util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.input.NullInputStream;

/**
 * The base stream implementation for read/write a stream (the similar behavior with {@link java.io.ByteArrayOutputStream}),
 * but the data is kept in a list of buffers, so each buffer's length stays
 * less than `Integer.MAX_VALUE`.
 *
 */
public abstract class ChunkedByteArrayStream extends OutputStream {
	/**
	 * Shared zero-length result returned by copyData when nothing was written.
	 */
	private final static byte[] EMPTY_BUFFER = new byte[0];

	/**
	 * Buffers are filled in order. flushedCount is the total length of the buffers before
	 * currentBuffer, so count - flushedCount is the write offset within currentBuffer.
	 */
	private final List<byte[]> buffers = new ArrayList<>();
	private byte[] currentBuffer;
	private int bufferIndex;
	private int flushedCount;
	protected int count;

	private boolean reusable = true;

	/**
	 * The first call allocates exactly newCount bytes. Later calls allocate max(twice the current
	 * length, bytes still needed). Example: current 1024, flushedCount 0, newCount 1025 gives
	 * 2048, and flushedCount becomes 1024.
	 */
	protected void needNewBuffer(int newCount) {
		if (this.bufferIndex < this.buffers.size() - 1) {
			this.flushedCount += this.currentBuffer.length;
			this.currentBuffer = this.buffers.get(++this.bufferIndex);
		} else {
			int newBufferSize;
			if (this.currentBuffer != null) {
				 newBufferSize = Math.max(this.currentBuffer.length << 1, newCount - this.flushedCount);
				this.flushedCount += this.currentBuffer.length;
			} else {
				 newBufferSize = newCount;
				 this.flushedCount = 0;
			}
			this.currentBuffer = new byte[newBufferSize];
			this.buffers.add(this.currentBuffer);
			++this.bufferIndex;
		}
	}

	/**
	 * Copies only the first count bytes. The last buffer is usually only partly filled, so each
	 * copy is capped by the bytes still remaining.
	 */
	protected byte[] copyData() {
		if (this.count == 0) {
			return EMPTY_BUFFER;
		}

		byte[] newData = new byte[this.count];
		int totalBytes = this.count;

		int targetPos = 0;
		for (byte[] buffer : this.buffers) {
			int bytesToCopy = Math.min(buffer.length, totalBytes);

			System.arraycopy(buffer, 0, newData, targetPos, bytesToCopy);

			targetPos += bytesToCopy;
			totalBytes -= bytesToCopy;
			if (totalBytes == 0) {
				break;
			}
		}

		return newData;
	}

	/**
	 * Creates an input stream over a part of a buffer.
	 */
	@FunctionalInterface
	protected interface StreamFactory<T extends InputStream> {
		T createStream(byte[] buffer, int offset, int length);
	}

	/**
	 * Build a new stream for this array stream.
	 * - Empty stream if nothing was written.
	 * - Otherwise, a sequence of streams, one for each used buffer of this array stream.
	 * @param streamBuilder The sub class constructor implementation as lambda expression.
	 * @return The new stream which will read the same data with this array stream.
	 */
	protected <T extends InputStream> InputStream newInputStream(StreamFactory<T> streamBuilder) {
		// empty buffer (contain nothing)
		if (this.count == 0) {
			return NullInputStream.EMPTY_STREAM;
		}

		// Each sub-stream covers only the filled part of its buffer, so the sequence yields
		// exactly count bytes.
		List<InputStream> streamList = new ArrayList<>(this.buffers.size());
		int totalBytes = this.count;
		for (byte[] buffer : this.buffers) {
			int bytesToCopy = Math.min(buffer.length, totalBytes);

			streamList.add(streamBuilder.createStream(buffer, 0, bytesToCopy));

			totalBytes -= bytesToCopy;
			if (totalBytes == 0) {
				break;
			}
		}

		// the buffers are now shared with the returned streams
		this.reusable = false;

		return new SequenceInputStream(Collections.enumeration(streamList));
	}

	protected int readStream(InputStream inStream) throws IOException {
		// Fills the free tail of currentBuffer until end of stream. A full buffer of length n
		// leads to a new one of at least 2n. Returns only the bytes read by this call, not the
		// total count.
		int cursor = this.count - this.flushedCount;
		int totalBytes = 0;
		int bytesRead = inStream.read(this.currentBuffer, cursor, this.currentBuffer.length - cursor);

		while (bytesRead != -1) {
			totalBytes += bytesRead;
			cursor += bytesRead;

			this.count += bytesRead;

			if (cursor == this.currentBuffer.length) {
				needNewBuffer(this.currentBuffer.length);
				cursor = 0;
			}

			bytesRead = inStream.read(this.currentBuffer, cursor, this.currentBuffer.length - cursor);
		}

		return totalBytes;
	}

	/**
	 * Creates a newly allocated byte array. Its size is the current
	 * size of this output stream and the valid contents of the buffer
	 * have been copied into it.
	 *
	 * @return  the current contents of this output stream, as a byte array.
	 */
	public abstract byte[] toByteArray();

	/**
	 * Converts the buffer's contents into a string by decoding
	 * the bytes using the platform default character set. The length of
	 * the new <tt>String</tt> is a function of the character set, and hence
	 * may not be equal to the size of the buffer.
	 *
	 * @return String decoded from the buffer's contents.
	 * @deprecated This method does not properly convert bytes into characters.
	 */
	@Override
	@Deprecated
	public String toString() {
		return new String(toByteArray(), Charset.defaultCharset());
	}

	/**
	 * Writes the specified byte to this byte array output stream.
	 *
	 * @param   b   the byte to be written.
	 */
	protected void writeByte(int b) {
		// A full current buffer triggers a new buffer before the byte is stored.
		int offset = this.count - this.flushedCount;
		if (offset == this.currentBuffer.length) {
			needNewBuffer(this.count + 1);
			offset = 0;
		}

		currentBuffer[offset] = (byte)b;
		this.count += 1;
	}

	/**
	 * Writes <code>len</code> bytes from the specified byte array
	 * starting at offset <code>off</code> to this byte array output stream.
	 *
	 * @param   b     the data.
	 * @param   off   the start offset in the data.
	 * @param   len   the number of bytes to write.
	 */
	protected void writeBytes(byte[] b, int off, int len) {
		// Copies in pieces across buffer boundaries, and count is set only after all pieces are
		// stored. Example: 1000 of 1024 used and len 100: 24 bytes fill the buffer, then 76 go to
		// offset 0 of a new 2048-byte buffer.
		int endCount = this.count + len;
		int offset = this.count - this.flushedCount;
		int bytesLeft = len;

		// Callers validate off and len; len 0 skips the loop and leaves count unchanged.
		while (bytesLeft > 0) {
			int bufferSpace = this.currentBuffer.length - offset;
			int bytesToCopy = Math.min(bytesLeft, bufferSpace);

			System.arraycopy(b, off + len - bytesLeft, this.currentBuffer, offset, bytesToCopy);

			bytesLeft -= bytesToCopy;
			if (bytesLeft > 0) {
				needNewBuffer(endCount);
				offset = 0;
			}
		}

		this.count = endCount;
	}

	@Override
	public void close() throws IOException {
		// 'close' is a meaningless action for an ArrayStream.
	}
}
