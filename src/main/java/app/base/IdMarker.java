package app.base;

/**
 * A marker known by its id alone, as BaseMarker.getDefault hands them out.
 */
public final class IdMarker {
    final long id;

    IdMarker(long id) {
        this.id = id;
    }
}
