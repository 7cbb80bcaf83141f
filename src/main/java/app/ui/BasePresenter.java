package app.ui;

/**
 * Holds the attached view for a Presenter. view is null before attachView and after
 * detachView or cleanup, so subclasses check it before each call.
 */
public abstract class BasePresenter<V, T> implements Presenter<V, T> {

    protected V view;

    @Override
    public void attachView(V view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        this.view = null;
    }
}
