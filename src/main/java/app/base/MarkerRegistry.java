package app.base;

/**
 * Holds the BaseMarker in use; ScopeCloser ends a marked scope through it.
 */
public final class MarkerRegistry {
    private static final BaseMarker impl = new BaseMarker(BaseMarker.EMPTY);

    private MarkerRegistry() {
    }

    static void end() {
        impl.reset();
    }
}
