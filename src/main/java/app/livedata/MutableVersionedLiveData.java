/*
 * Makes the versioned setValue public so callers can publish values.
 */
package app.livedata;

public class MutableVersionedLiveData<T> extends VersionedLiveData<T> {

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
