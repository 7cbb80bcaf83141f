package app.mvp;

/**
 * Binds PresenterView with a Void result, so onSuccess carries no data. This contract names the
 * steps of app.ui.Presenter attach, detach, onSuccess (initialize) and onStop (cleanup).
 */
public interface Presenter extends app.ui.Presenter<PresenterView, Void> {

    void attach(PresenterView view);

    void detach();

    void onSuccess(Void result);

    void onStop();

    @Override
    default void attachView(PresenterView view) {
        attach(view);
    }

    @Override
    default void detachView() {
        detach();
    }

    @Override
    default void initialize(Void data) {
        onSuccess(data);
    }

    @Override
    default void cleanup() {
        onStop();
    }
}
