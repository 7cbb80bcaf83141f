/*
 * Minimal Presenter that only holds the attached view: attach stores it, detach clears it, and the
 * initialize and cleanup steps do nothing.
 */
package app.mvp;

public class PresenterImpl implements Presenter {

    private PresenterView view;

    @Override
    public void detach() {
        view = null;
    }

    @Override
    public void attach(PresenterView v) {
        view = v;
    }

    @Override
    public void onSuccess(Void result) {

    }

    @Override
    public void onStop() {

    }
}
