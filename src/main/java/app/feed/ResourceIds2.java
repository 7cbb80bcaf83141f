/*
 * Declares three int constants, each assigned once in the static initializer.
 */
package app.feed;

public final class ResourceIds2 {
    public static final int FIRST_ID;
    public static final int SECOND_ID;
    public static final int THIRD_ID;

    static {
 FIRST_ID = 2131165509;
SECOND_ID = 2131165511;
THIRD_ID = 2131165513;
    }
}
