/*
 * Builds the per-page fragment shown inside a meet pager and, for page type 80, swaps the usual
 * page view for a ScreenSharePageView tied to the current meet session's screen share provider.
 * newInstance2 packs the page type and, for a Page, a CorePageVO into the arguments.
 * createPageView builds the view and records the share view and provider. onViewCreated starts
 * sharing if the fragment is visible, and onDestroyView unbinds and stops it.
 */
package meet.page;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.PageView;
import com.belrazo.binder.ui.page.PageViewFactoryProvider;
import com.belrazo.binder.ui.pager.CorePageVO;
import com.belrazo.meetsdk.internal.MeetSessionManager;
import com.belrazo.meetsdk.screenshare.ScreenSharePageView;
import com.belrazo.meetsdk.screenshare.ScreenShareProvider;
import com.belrazo.util.Log;

/**
 * Page fragment used in a meet; position comments are always disabled.
 */
public class LivePageFragment extends PageFragment {
    private final static String TAG = LivePageFragment.class.getSimpleName();
    /**
     * Set only when createPageView builds a type-80 view. startShareIfVisible starts it, and
     * onDestroyView stops it and sets it back to null.
     */
    private ScreenSharePageView shareProvider;
    /**
     * The session's provider that the share view was handed to. It stays null when there was no
     * session or the session returned no provider, so onDestroyView then only stops the view.
     */
    private ScreenShareProvider screenShareProvider;

    private void startShareIfVisible() {
        // Both checks are needed: hidden fragments don't start sharing, and non-type-80 pages
        // never set shareProvider.
        if (getUserVisibleHint() && shareProvider != null) {
            shareProvider.startShare();
        }
    }

    /**
     * The "position" argument holds page_type. Only a Page gets an "entity" argument: a
     * CorePageVO carrying the page id, with the object id stored in its title field.
     */
    public static LivePageFragment newInstance2(EntityBase page, int page_type) {
        LivePageFragment fragment = new LivePageFragment();
        Bundle args = new Bundle();
        args.putInt("position", page_type);
        if (page instanceof Page) {
            CorePageVO wrapper = new CorePageVO();
            wrapper.setId(page.getId());
            wrapper.setTitle(page.getObjectId());
            args.putParcelable("entity", wrapper);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected PageView createPageView(int page_type) {
        PageView pageView;
        // page type 80 is shown with the screen share view
        if (page_type != 80) {
            pageView = PageViewFactoryProvider.getFactory().create(this.getContext(), page_type);
            return pageView;
        }
        // The share view is created and stored before the session lookup, so even without a
        // session the view is returned and can still be stopped in onDestroyView.
        ScreenSharePageView sharePageView = new ScreenSharePageView(getContext());
        shareProvider = sharePageView;
        if (MeetSessionManager.getInstance().getSession() != null) {
            screenShareProvider = MeetSessionManager.getInstance().getSession().getScreenShareProvider();

            if (screenShareProvider != null) {
                screenShareProvider.setShareView(sharePageView);
            }
        }
        return sharePageView;
    }

    @Override
    public void setCalriZoEnabled(boolean enable) {
        // The enable argument is ignored and false is always applied. Nothing happens while the
        // inherited pageView is still null.
        if (pageView != null) {
            // never allow to add position comment in meet.
            pageView.setCalriZoEnable(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView mScreenShareProvider=" + screenShareProvider);
        // The provider is detached from the share view before the view is stopped. Both fields are
        // nulled so a second call does nothing.
        if (screenShareProvider != null) {
            screenShareProvider.setShareView(null);
            screenShareProvider = null;
        }
        if (shareProvider != null) {
            shareProvider.stopShare();
            shareProvider = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated so the view built by createPageView is already recorded
        // in shareProvider.
        startShareIfVisible();

        setCalriZoEnabled(false);
    }
}
