/*
 * Mutable pair of long width and height that compares and hashes by value. The no-argument
 * constructor gives 0 by 0.
 */
package meet.page;

public class Size2 {
    public long width;
    public long height;

    public Size2() {
        this.width = 0;
        this.height = 0;
    }

    public Size2(long width, long height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Size2)) return false;
        Size2 size = (Size2) o;
        return width == size.width && height == size.height;
    }

    @Override
    public int hashCode() {
        // Combines both fields in the 31-multiplier pattern. For width 2 and height 3,
        // Long.hashCode gives 2 and 3, so the result is 31*2+3 = 65.
        int result = Long.hashCode(width);
        result = 31 * result + Long.hashCode(height);
        return result;
    }

    @Override
    public String toString() {
        return "Size{width=" + width + ", height=" + height + "}";
    }
}
