package listeners;

/**
 * Told each time a value that it watches changes.
 */
public interface Observer<T> {
    void onChanged(T value);
}
