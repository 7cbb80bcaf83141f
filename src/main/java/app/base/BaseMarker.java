/*
 * Base class whose protected hooks do nothing or hand back the shared empty Marker and IdMarker
 * constants.
 */
package app.base;

public class BaseMarker {

    static final Marker EMPTY = new Marker("", Long.MIN_VALUE);
    static final IdMarker EMPTY_LONG = new IdMarker(Long.MIN_VALUE);

    /**
     * Compares by reference, so only the EMPTY instance itself passes; any other Marker throws
     * AssertionError, even one built from the same values.
     */
    protected BaseMarker(Marker marker) {
        if (marker != EMPTY) {
            throw new AssertionError("nope");
        }
    }

    protected Marker obtain(String s, long timestamp) {
        return EMPTY;
    }

    protected IdMarker getDefault() {
        return EMPTY_LONG;
    }

    protected void release(Marker marker) {
    }

    protected void attach(String filed, Marker marker) {
    }

    protected void recycle(IdMarker longMarker) {
    }

    protected void log(String from) {
    }

    protected void reset() {
    }

}
