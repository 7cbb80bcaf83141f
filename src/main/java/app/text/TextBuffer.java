/*
 * Fills a fixed char array from the start; reset rewinds the position without clearing, and
 * toString shows only characters before it.
 */
package app.text;

public class TextBuffer {
    private int position;
    private char[] buffer;

    public TextBuffer(int capacity) {
        buffer = new char[capacity];
    }

    // Characters past capacity - 1 are dropped silently
    public void append(char c) {
        // With capacity 4, at most 3 characters are stored.
        if (position < buffer.length-1) {
            buffer[position] = c;
            position = position+1;
        }
    }

    public void reset() {
        position = 0;
    }

    public int getPosition() {
        return position;
    }

    public String toString() {
        return new String(buffer, 0, position);
    }

}
