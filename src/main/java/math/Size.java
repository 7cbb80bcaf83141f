/*
 * Holds two final sides, read through getters. Sizes compare equal when both sides match, and
 * toString prints e.g. "4x3".
 */
package math;

/** The size of a view or an image: its width and height. */
public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
    }

    @Override
    public int hashCode() {
        // Distinct sizes can share a hash: 1x0 and 0x31 both give 31. equals still tells them
        // apart.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
