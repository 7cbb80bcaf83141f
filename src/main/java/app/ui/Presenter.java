package app.ui;

/**
 * A screen's presenter: initialize with the screen's data, attach the view while it is shown,
 * detach it when the view goes, and clean up when the screen ends.
 *
 * @param <V> the view the presenter drives
 * @param <T> the data the presenter starts from
 */
public interface Presenter<V, T> {

    default void initialize(T data) {
    }

    void attachView(V view);

    void detachView();

    default void cleanup() {
    }
}
