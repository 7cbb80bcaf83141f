/*
 * LiveData that wraps each observer in an ObserverWrapper holding the version current when it
 * subscribed. setValue bumps the version, and a wrapper forwards a value only when the version is
 * newer than that. As a result, observe and observeForever skip the value already held, while
 * observeNew registers with -1 and receives it too. Null values are dropped unless allowNull is
 * set.
 */
package app.livedata;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/*
 *  Live data that allow only new data will pass to observer(e.g an observer who subscribe after LiveData have been set)
 */
public class VersionedLiveData<T> extends LiveData<T> {

    protected boolean allowNull;
    /**
     * -1 means nothing has been set yet; the first setValue makes it 0.
     */
    private final AtomicInteger version = new AtomicInteger(-1);

    private ObserverWrapper wrapObserver(Observer<? super T> observer, int version) {
        return new ObserverWrapper(observer, version);
    }

    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
        super.observe(owner, wrapObserver(observer, version.get()));
    }

    @Override
    public void observeForever(@NonNull Observer<? super T> observer) {
        super.observeForever(wrapObserver(observer, version.get()));
    }

    @Override
    public void removeObserver(@NonNull Observer<? super T> observer) {
        // Wrapper equality depends only on the wrapped observer, so a fresh wrapper finds the one
        // registered earlier.
        if (observer.getClass().isAssignableFrom(ObserverWrapper.class)) {
            super.removeObserver(observer);
        } else {
            super.removeObserver(wrapObserver(observer, -1));
        }
    }

    @Override
    protected void setValue(T value) {
        // Incremented before super.setValue dispatches, so wrappers compare against the new
        // version.
        version.getAndIncrement();
        super.setValue(value);
    }

    // the value already set is passed to the observer as well
    public void observeNew(LifecycleOwner owner, @NonNull Observer<T> observer) {
        super.observe(owner, wrapObserver(observer, -1));
    }

    class ObserverWrapper implements Observer<T> {

        private final Observer<? super T> observer;
        private int lastVersion;

        public ObserverWrapper(Observer<? super T> observer, int version) {
            this.observer = observer;
            this.lastVersion = version;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            ObserverWrapper wrapper = (ObserverWrapper) o;
            return Objects.equals(observer, wrapper.observer);
        }

        @Override
        public int hashCode() {
            return Objects.hash(observer);
        }

        @Override
        public void onChanged(@Nullable T t) {
            // After two setValue calls the version is 1. An observer added then has lastVersion 1
            // and ignores the redelivered current value, but the next setValue (version 2) reaches
            // it.
            if (version.get() > lastVersion && (t != null || allowNull)) {
                observer.onChanged(t);
            }
        }
    }

}
