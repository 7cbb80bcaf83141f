package handles;

/**
 * Smallest width (x) and height (y) that dragging a sign element's handles leaves it, in
 * unscaled units (callers multiply by AppContext's scale). The same 40 as a text element's
 * minimum width.
 */
public final class MinHandleSize {
    public static final float x = 40.0f;
    public static final float y = 40.0f;

    private MinHandleSize() {
    }
}
