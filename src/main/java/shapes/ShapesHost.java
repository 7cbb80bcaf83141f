package shapes;

/**
 * The view that holds an annotation's shapes; ScaledEditText tells it when a text element's
 * content changed.
 */
public interface ShapesHost {
    void onContentChanged();
}
