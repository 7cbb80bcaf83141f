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

    // The presenters show and hide the attached view's busy indicator and report errors through
    // these; each hands on to the view (a BaseView) and does nothing while no view is attached.

    public void showProgress() {
        if (view instanceof BaseView) {
            ((BaseView) view).showProgress();
        }
    }

    public void hideProgress() {
        if (view instanceof BaseView) {
            ((BaseView) view).hideProgress();
        }
    }

    public void showLoading() {
        if (view instanceof BaseView) {
            ((BaseView) view).showLoading();
        }
    }

    public void hideLoading() {
        if (view instanceof BaseView) {
            ((BaseView) view).hideLoading();
        }
    }

    /** The error message is shown as the view's short message. */
    public void showError(String message) {
        if (view instanceof BaseView) {
            ((BaseView) view).showToast(message);
        }
    }
}
