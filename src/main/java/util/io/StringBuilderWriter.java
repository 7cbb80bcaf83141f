package util.io;

import java.io.Serializable;
import java.io.Writer;

/**
 * {@link Writer} implementation that outputs to a
 * {@link StringBuilder}.
 *
 * <p><strong>NOTE:</strong> This class is an unsynchronized alternative
 * to {@code java.io.StringWriter}.
 *
 */
public class StringBuilderWriter extends Writer implements Serializable {

	/**
	 * Serializable version.
	 */
	private static final long serialVersionUID = -146927496096066153L;

	/**
	 * Holds all output. Nothing is ever discarded: flush and close do nothing, and writes still
	 * work after close.
	 */
	private final StringBuilder builder;

	/**
	 * Construct a new instance with a default capacity.
	 */
	@SuppressWarnings("unused")
	public StringBuilderWriter() {
		this.builder = new StringBuilder();
	}

	@SuppressWarnings("unused")
	public StringBuilderWriter(final int capacity) {
		// capacity is only the starting size; the builder grows as needed.
		this.builder = new StringBuilder(capacity);
	}

	/**
	 * Append a single character to this Writer.
	 *
	 * @param value The character to append
	 * @return This writer instance
	 */
	@Override
	public Writer append(final char value) {
		builder.append(value);
		return this;
	}

	/**
	 * Append a character sequence to this Writer.
	 *
	 * @param value The character to append
	 * @return This writer instance
	 */
	@Override
	public Writer append(final CharSequence value) {
		// StringBuilder appends a null sequence as the text "null", whereas write(String) skips
		// null.
		builder.append(value);
		return this;
	}

	/**
	 * Append a portion of a character sequence to the <code>StringBuilder</code>.
	 *
	 * @param value The character to append
	 * @param start The index of the first character
	 * @param end The index of the last character + 1
	 * @return This writer instance
	 */
	@Override
	public Writer append(final CharSequence value, final int start,
						 final int end) {
		// StringBuilder checks start and end and throws IndexOutOfBoundsException when they are
		// out of range.
		builder.append(value, start, end);
		return this;
	}

	/**
	 * Closing this writer has no effect.
	 */
	@Override
	public void close() {
	}

	/**
	 * Flushing this writer has no effect.
	 */
	@Override
	public void flush() {
	}

	/**
	 * Write a String to the <code>StringBuilder</code>.
	 *
	 * @param value The value to write
	 */
	@SuppressWarnings("unused")
	public void write(final String value) {
		// A null value is skipped, so write(null) adds nothing.
		if (value != null) {
			builder.append(value);
		}
	}

	/**
	 * Write a portion of a character array to the <code>StringBuilder</code>.
	 *
	 * @param value The value to write
	 * @param offset The index of the first character
	 * @param length The number of characters to write
	 */
	@SuppressWarnings("unused")
	public void write(final char[] value, final int offset, final int length) {
		// A null array is skipped; StringBuilder still checks offset and length for a non-null
		// array.
		if (value != null) {
			builder.append(value, offset, length);
		}
	}

	/**
	 * Returns {@link StringBuilder#toString()}.
	 * @return The contents of the String builder.
	 */
	@Override
	public String toString() {
		// Returns all text written so far; the builder is not cleared.
		return builder.toString();
	}
}
