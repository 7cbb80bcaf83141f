package app.base;

/**
 * A named marker with its timestamp, as BaseMarker.obtain hands them out.
 */
public final class Marker {
    final String name;
    final long timestamp;

    Marker(String name, long timestamp) {
        this.name = name;
        this.timestamp = timestamp;
    }
}
