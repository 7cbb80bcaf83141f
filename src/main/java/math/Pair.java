/*
 * An immutable width and height with value equality. hashCode is 31*width+height, so 2x3 hashes to
 * 65, and toString prints "2x3".
 */
package math;

/** A width and a height. */
public class Pair {
    public final int width;
    public final int height;

    public Pair(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair && ((Pair) o).width == width && ((Pair) o).height == height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
