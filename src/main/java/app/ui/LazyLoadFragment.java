package app.ui;

import android.os.Bundle;
import android.view.View;

/**
 * A presenter-driven screen that loads its data lazily: onInitView builds the view (it calls
 * setContentLayout and findView), and onLoadData runs once the view is built and the screen is
 * visible to the user, again after the view is built anew. The presenter is detached when the
 * view goes and cleaned up when the screen ends.
 *
 * @param <P> the screen's presenter
 */
public abstract class LazyLoadFragment<P> extends BaseFragment3<P> {

    private boolean viewReady;
    private boolean dataLoaded;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        onInitView(savedInstanceState);
    }

    protected void onInitView(Bundle savedInstanceState) {
    }

    protected View findView(int id) {
        return findViewById2(id);
    }

    /** Loads the screen's data; runs once per built view, when the screen is visible. */
    protected void onLoadData() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewReady = true;
        loadDataIfVisible();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        loadDataIfVisible();
    }

    private void loadDataIfVisible() {
        if (viewReady && !dataLoaded && getUserVisibleHint()) {
            dataLoaded = true;
            onLoadData();
        }
    }

    @Override
    public void onDestroyView() {
        if (presenter instanceof Presenter) {
            ((Presenter<?, ?>) presenter).detachView();
        }
        viewReady = false;
        dataLoaded = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (presenter instanceof Presenter) {
            ((Presenter<?, ?>) presenter).cleanup();
        }
        super.onDestroy();
    }
}
