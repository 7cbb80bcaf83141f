/*
 * Hosts a stack of presence screens in one container: a status list or an out-of-office list as
 * the root, chosen by the "fragment_index" argument, with an editor pushed above it when an item
 * or the add action is chosen. Child fragments report back only through the listener fields held
 * here, and onViewCreated reattaches these to every restored child. Every push goes on the child
 * back stack. goBack either pops it or, at the root, ends the flow. The back stack listener then
 * shows the top known child, hides the one beneath it and refreshes the toolbar.
 */
package app.ooo.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.util.Log;

import app.branding.OrgBranding;
import app.resources.AnimRes;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.callback.ResultCallback;
import app.ui.BaseFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PresenceHostFragment extends BaseFragment {
    /**
     * The tags are the simple class names of the four child types; popTopFragment uses them to
     * ignore any child that this host did not add.
     */
    private static final String rootTag = PresenceStatusFragment.class.getSimpleName();
    private static final String searchTag = OutOfOfficeFragment.class.getSimpleName();
    private static final String detailTag = EditOooMessageFragment.class.getSimpleName();
    private static final String editTag = EditStatusMessageFragment.class.getSimpleName();

    private MaterialToolbar toolbar;
    /**
     * When set, reaching the root on back reports completion here instead of finishing the
     * activity.
     */
    private ResultCallback<Void> resultCallback;

    public PresenceHostFragment() {
    }

    /**
     * True only when arguments exist and carry "embeddable_fragment"; the flag is copied into each
     * editor's bundle and makes onCreateView use the branded theme.
     */
    private boolean isEmbeddable() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("embeddable_fragment", false);
    }

    private final EditOooMessageFragment.CloseListener detailListener = () -> onDetailBack();

    private final EditStatusMessageFragment.Listener editListener = () -> onEditBack();

    private final OutOfOfficeFragment.OooListener searchListener = new OutOfOfficeFragment.OooListener() {
        @Override
        public void onMessageSelected(PresenceMessage item) {
            // A null item gives the editor an empty bundle, which is how a new out-of-office
            // message is started.
            EditOooMessageFragment fragment = EditOooMessageFragment.newInstance();
            Bundle bundle;
            if (item != null) {
                bundle = item.toBundle();
            } else {
                bundle = new Bundle();
            }
            if (isEmbeddable()) {
                bundle.putBoolean("embeddable_fragment", true);
            }
            fragment.setArguments(bundle);
            fragment.setCloseListener(detailListener);
            // The editor is added, not swapped in, so the list stays alive underneath; the back
            // stack entry lets a pop remove the editor with the same animations reversed.
            getChildFragmentManager().beginTransaction().setCustomAnimations(AnimRes.fragmentEnter, AnimRes.fragmentExit, AnimRes.fragmentEnter, AnimRes.fragmentExit).add(ViewIds.fragmentContainer, fragment, detailTag).addToBackStack(null).commit();
        }

        @Override
        public void onClose() {
            goBack();
        }

        @Override
        public void onCancel() {
            // Cancel reuses the selection path with no item, which opens a blank editor.
            onMessageSelected(null);
        }
    };

    private final PresenceStatusFragment.Callback statusCallback = new PresenceStatusFragment.Callback() {
        @Override
        public void onStatusSelected(PresenceMessage item) {
            EditStatusMessageFragment fragment = EditStatusMessageFragment.newInstance();
            Bundle bundle;
            if (item != null) {
                bundle = item.toBundle();
            } else {
                bundle = new Bundle();
            }
            if (isEmbeddable()) {
                bundle.putBoolean("embeddable_fragment", true);
            }
            // The listener is set in code rather than carried in the arguments, so a restored
            // child loses it and onViewCreated must set it again.
            fragment.setListener(editListener);
            fragment.setArguments(bundle);
            getChildFragmentManager().beginTransaction().setCustomAnimations(AnimRes.fragmentEnter, AnimRes.fragmentExit, AnimRes.fragmentEnter, AnimRes.fragmentExit).add(ViewIds.fragmentContainer, fragment, editTag).addToBackStack(null).commit();
        }

        @Override
        public void onBackPressed() {
            goBack();
        }

        @Override
        public void onEditClicked() {
            // As with onCancel above, a null item opens an empty status editor.
            onStatusSelected(null);
        }
    };

    /**
     * Runs after every push or pop on the child back stack, including pops that did not start in
     * goBack.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = () -> {
        popTopFragment();
    };

    private void onDetailBack() {
        goBack();
    }

    /**
     * A null tag also counts as unknown, because every equals check fails and the method falls
     * through to true.
     */
    private static boolean isUnknownTag(String tag) {
        if (rootTag.equals(tag)) {
            return false;
        }
        if (editTag.equals(tag)) {
            return false;
        }
        if (searchTag.equals(tag)) {
            return false;
        }
        if (detailTag.equals(tag)) {
            return false;
        }
        return true;
    }

    private void onEditBack() {
        goBack();
    }

    /**
     * Works on a copy, so unknown children can be dropped without touching the manager's own list;
     * the last remaining entry is taken as the top. For example, [status, status editor] shows the
     * editor and hides the list, and after a pop [status] just shows the list. With no known child
     * left, the activity finishes.
     */
    private void popTopFragment() {
        FragmentManager manager = getChildFragmentManager();
        List<Fragment> list = new ArrayList<>(manager.getFragments());
        Iterator<Fragment> it = list.iterator();
        while (it.hasNext()) {
            Fragment frag = it.next();
            if (isUnknownTag(frag.getTag())) {
                it.remove();
            }
        }
        int len = list.size();
        if (len == 0) {
            getActivity().finish();
        } else {
            Fragment top = list.get(len - 1);
            if (len > 1) {
                Fragment below = list.get(len - 2);
                manager.beginTransaction().show(top).hide(below).commit();
            } else {
                manager.beginTransaction().show(top).commit();
            }
            updateToolbar();
        }
    }

    private void updateToolbar() {
        FragmentManager manager = getChildFragmentManager();
        // The root is itself added to the back stack, so the count is at least 1 once it is in
        // place, and the close icon appears only while the stack is empty.
        if (manager.getBackStackEntryCount() > 0) {
            toolbar.setNavigationIcon(ResourceIdsMain.navigationBack);
        } else {
            toolbar.setNavigationIcon(ResourceIdsMain.navigationClose);
        }

        // The container's top child, as returned by findFragmentById, decides the title.
        Fragment top = manager.findFragmentById(ViewIds.fragmentContainer);
        if (top instanceof OutOfOfficeFragment) {
            toolbar.setTitle(StringRes.outOfOfficeTitle);
        } else if (top instanceof EditOooMessageFragment) {
            // A non-null message means an existing entry is being edited; null means a new one.
            toolbar.setTitle(((EditOooMessageFragment) top).message != null ? StringRes.editOutOfOfficeTitle : StringRes.newOutOfOfficeTitle);
        } else if (top instanceof PresenceStatusFragment) {
            toolbar.setTitle(StringRes.statusTitle);
        } else if (top instanceof EditStatusMessageFragment) {
            toolbar.setTitle(((EditStatusMessageFragment) top).status != null ? StringRes.editStatusTitle : StringRes.newStatusTitle);
        }
    }

    private static WindowInsetsCompat applyInsets(AppBarLayout appBar, ViewGroup content, View v, WindowInsetsCompat insets) {
        // Combining system bars and the keyboard gives one set of insets, so the bottom padding
        // follows the keyboard when it is open and the navigation bar otherwise.
        final int sysWindowInsets = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime();
        final Insets bars = insets.getInsets(sysWindowInsets);
        // Only the app bar's top and the content's bottom change; every other padding value is
        // read back and kept.
        appBar.setPadding(appBar.getPaddingLeft(), bars.top, appBar.getPaddingRight(), appBar.getPaddingBottom());
        content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), bars.bottom);
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }

    private void onNavigateBack(View v) {
        goBack();
    }

    public void goBack() {
        FragmentManager manager = getChildFragmentManager();
        Log.d("EditPresenceActivity", "getBackStackEntryCount: {}", manager.getBackStackEntryCount());
        // A count of 1 means only the root entry is left, and popping it would empty the
        // container, so the flow ends instead. At 2 or more, the top editor is popped.
        if (manager.getBackStackEntryCount() <= 1) {
            if (resultCallback != null) {
                resultCallback.onCompleted(null);
            } else {
                getActivity().finish();
            }
        } else {
            manager.popBackStack();
            // popBackStack is asynchronous, so the back stack listener refreshes the toolbar again
            // once the pop has taken effect.
            updateToolbar();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = requireContext();
        if (isEmbeddable()) {
            // The layout is inflated through an inflater cloned onto a context wrapped with the
            // OrgBranding theme, so its views use that theme rather than the surrounding one.
            int themeRes = OrgBranding.getInstance().getThemeRes(requireContext());
            Log.d("EditPresenceActivity", "onCreateView: themeRes={}, running in embeddable mode.", themeRes);
            ContextThemeWrapper themeWrapper = new ContextThemeWrapper(ctx, themeRes);
            rootView = inflater.cloneInContext(themeWrapper).inflate(LayoutRes.presenceHostFragment, container, false);
        } else {
            rootView = inflater.inflate(LayoutRes.presenceHostFragment, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FragmentManager manager = getChildFragmentManager();
        // This undoes the registration made in onViewCreated.
        manager.removeOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        // Set up the toolbar
        toolbar = view.findViewById(ViewIds.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            toolbar.setNavigationOnClickListener(v -> onNavigateBack(v));
        }

        int tab = 0;
        Bundle bundle = getArguments();
        if (bundle != null) {
            tab = bundle.getInt("fragment_index", 0);
        }

        FragmentManager manager = getChildFragmentManager();
        // Removing the listener first keeps a single registration when the view is rebuilt while
        // the child fragment manager still holds the earlier one.
        manager.removeOnBackStackChangedListener(backStackListener);
        manager.addOnBackStackChangedListener(backStackListener);
        // A child already in the container means the state was restored, so no new root is added.
        Fragment fragment = manager.findFragmentById(ViewIds.fragmentContainer);
        String tag = null;
        if (fragment == null) {
            // Index 0 starts on the status list and index 1 on the out-of-office list; any other
            // value adds nothing.
            if (tab == 0) {
                PresenceStatusFragment statusFragment = new PresenceStatusFragment();
                statusFragment.setListener(statusCallback);
                fragment = statusFragment;
                tag = rootTag;
            } else if (tab == 1) {
                OutOfOfficeFragment searchFragment = new OutOfOfficeFragment();
                searchFragment.setListener(searchListener);
                fragment = searchFragment;
                tag = searchTag;
            }
            if (fragment != null) {
                // The host's own arguments are passed down, so the root also sees "fragment_index"
                // and "embeddable_fragment".
                fragment.setArguments(bundle);
                getChildFragmentManager().beginTransaction().add(ViewIds.fragmentContainer, fragment, tag).addToBackStack(null).commit();
            }
        }

        // Restored children come back without the listeners set in code, so each known type is
        // rebound to this host's callbacks.
        for (Fragment frag : manager.getFragments()) {
            if (frag instanceof PresenceStatusFragment) {
                ((PresenceStatusFragment) frag).setListener(statusCallback);
            }  else if (frag instanceof OutOfOfficeFragment) {
                ((OutOfOfficeFragment) frag).setListener(searchListener);
            } else if (frag instanceof EditOooMessageFragment) {
                ((EditOooMessageFragment) frag).setCloseListener(detailListener);
            } else if (frag instanceof EditStatusMessageFragment) {
                ((EditStatusMessageFragment) frag).setListener(editListener);
            }
        }

        ViewGroup content = view.findViewById(ViewIds.contentContainer);
        AppBarLayout appBar = view.findViewById(ViewIds.appBarLayout);
        // The listener sits on the content view, but the lambda also captures the app bar and pads
        // both.
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> applyInsets(appBar, content, v, insets));
        // The call is posted after the root's commit is queued, so it can run once the container
        // has a top fragment.
        toolbar.post(() -> updateToolbar());
    }
}
