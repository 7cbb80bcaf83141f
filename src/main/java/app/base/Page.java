package app.base;

import android.view.View;
import android.widget.Toast;

import app.ui.BaseListFragment;
import app.ui.Presenter;

/**
 * A list screen driven by a presenter P: the screen creates the presenter and attaches itself to
 * it; the view is detached from it when the screen's view goes and the presenter is cleaned up
 * when the screen ends. rootView is the view the screen inflates in onCreateView (it holds the
 * list).
 *
 * @param <P> the screen's presenter
 */
public abstract class Page<P> extends BaseListFragment {

    protected P presenter;
    protected View rootView;

    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroyView() {
        if (presenter instanceof Presenter) {
            ((Presenter<?, ?>) presenter).detachView();
        }
        super.onDestroyView();
        rootView = null;
    }

    @Override
    public void onDestroy() {
        if (presenter instanceof Presenter) {
            ((Presenter<?, ?>) presenter).cleanup();
        }
        super.onDestroy();
    }
}
