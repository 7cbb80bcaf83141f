/*
 * Base fragment whose view is built lazily. onCreateView stores the inflater and container and
 * calls initViews, which runs onCreateViewLazy, where subclasses call setContentView(int); that
 * view, or Fragment's default when none was set, becomes the fragment's view. Dialogs requested
 * through showDialog3 while paused wait in pendingDialogs and are shown on the child fragment
 * manager in onResume, before onResumeLazy. A keyboard listener, attached only when hasLoadingView
 * returns true, keeps flagState in step with the soft keyboard.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ApplicationDelegate;
import app.dialog.PermissionHelper;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.util2.SoftKeyboardListener;
import com.belrazo.util.Log;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class BaseFragment2 extends Fragment implements BaseView, AlertDialogFragment.DialogCallback, AlertDialogFragment.ActivityCallback, SoftKeyboardListener.Callback {

    private static final String TAG = "i";
    private boolean isPaused;
    private View inflatedView;
    private ViewGroup container;
    protected LayoutInflater layoutInflater;
    private FragmentManager childManager;
    public View rootView;
    private SoftKeyboardListener softKeyboardListener;
    /**
     * Keyed by tag, so a second dialog queued under the same tag replaces the first, and onResume
     * shows them in map iteration order, not request order.
     */
    private WeakHashMap<String, DialogFragment> pendingDialogs = new WeakHashMap<String, DialogFragment>();
    protected final PermissionHelper<BaseFragment2> permissionHelper = PermissionHelper.forDialog(this);

    /**
     * Searches only the view set through setContentView, so it returns null before onCreateView
     * sets one and after onDestroyView clears it.
     */
    public View findViewById2(int id) {
        if (inflatedView != null) {
            return inflatedView.findViewById(id);
        }

        return null;
    }

    protected void initViews(Bundle savedInstanceState) {
        onCreateViewLazy(savedInstanceState);
    }

    /**
     * Needs layoutInflater, which is set in onCreateView and cleared in onDestroyView; container
     * supplies the layout params, but the view is not attached because onCreateView returns it.
     */
    protected void setContentLayout(int layoutResId) {
        setContentView(layoutInflater.inflate(layoutResId, container, false));
    }

    protected void setContentView(View inflatedView) {
        this.inflatedView = inflatedView;
    }

    protected View getContentView() {
        return inflatedView;
    }

    /**
     * Cached here; onDestroyView drops the cache and onAttach reuses it for retained instances.
     */
    protected FragmentManager getChildManager() {
        if (childManager == null) {
            childManager = getChildFragmentManager();
        }
        return childManager;
    }

    @Override
    public void showToast(String strMsg) {
        Toast.makeText(getActivity(), strMsg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDialogCancel(AlertDialogFragment dialog) {
        // Only an exact tag match opens the app settings, unlike BaseActivity, which matches by
        // prefix.
        if ("permission_rationale_dialog".equals(dialog.getTag())) {
            permissionHelper.openAppSettings();
        }
    }

    @Override
    public void onDialogShow(AlertDialogFragment dialog) {

    }

    @Override
    public void onDialogDismiss(AlertDialogFragment dialog) {

    }

    public void showDialog3(DialogFragment dialog, String tag) {
        Log.i(TAG, "showDialog(), tag={}, mPaused={}", tag, isPaused);
        if (isPaused) {
            pendingDialogs.put(tag, dialog);
        } else {
            // Shown on the child fragment manager, so the dialog belongs to this fragment rather
            // than the activity.
            dialog.show(getChildFragmentManager(), tag);
        }
    }

    @Override
    public View onCreateDialogView(AlertDialogFragment dialog) {
        return null;
    }

    @Override
    public void showProgress() {
        ProgressHelper.showSimple(getActivity());
    }

    @Override
    public void hideProgress() {
        ProgressHelper.dismiss2();
    }

    // Views that declare showLoading/hideLoading again (BinderDetailsView, PagerView, ...) get
    // BaseView's meaning: the progress indicator.
    @Override
    public void showLoading() {
        showProgress();
    }

    @Override
    public void hideLoading() {
        hideProgress();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // For a retained fragment, a cached child manager is written back by reflection into
        // Fragment's private field mChildFragmentManager so its child fragments carry over. If the
        // field is missing or inaccessible, the stack trace is printed and the default manager
        // stays. Without a cached manager, the current one is cached for the next attach.
        if (getRetainInstance()) {
            // Reuse the retained child fragment manager on re-attach
            if (childManager != null) {
                try {
                    Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
                    childFragmentManager.setAccessible(true);
                    childFragmentManager.set(this, childManager);
                } catch (NoSuchFieldException nsfe) {
                    nsfe.printStackTrace();
                } catch (IllegalAccessException iae) {
                    iae.printStackTrace();
                }
            } else {
                childManager = getChildFragmentManager();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is told to finish, but this onCreate still runs to its end.
        if (!ApplicationDelegate.isInitialized() && !getActivity().isFinishing()) {
            Log.w(TAG, "onCreate: finishing by user not logged in!");
            getActivity().finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.layoutInflater = inflater;
        this.container = container;
        initViews(savedInstanceState);
        // onDestroyView detaches this listener again.
        if (hasLoadingView()) {
            softKeyboardListener = SoftKeyboardListener.attach(getActivity(), this);
        }
        if (inflatedView == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        return inflatedView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AndroidUtils.recycleView(rootView);
        // These references belong to the destroyed view hierarchy; the next onCreateView sets them
        // again.
        this.layoutInflater = null;
        this.container = null;
        this.inflatedView = null;
        this.childManager = null;
        if (null != softKeyboardListener) {
            softKeyboardListener.detach();
        }

        ProgressHelper.dismissFor(getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        if (getActivity() != null) {
            // Hides the soft keyboard on every pause, using the activity's content root as the
            // reference view.
            AndroidUtils.hideSoftKeyboard2(getActivity(), getActivity().findViewById(android.R.id.content));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        // Each queued dialog is shown on the child manager, then the map is cleared so none
        // repeats.
        final Iterator<Map.Entry<String, DialogFragment>> ite = pendingDialogs.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, DialogFragment> entry = ite.next();
            final String tag = entry.getKey();
            final DialogFragment fragment = entry.getValue();
            fragment.show(getChildFragmentManager(), tag);
        }
        pendingDialogs.clear();
        onResumeLazy();
    }

    // Set from the soft keyboard callbacks below
    private boolean flagState = false;

    protected void setFlagState(boolean state) {
        flagState = state;
    }

    @Override
    public void onKeyboardHidden(int keyboardHeight) {
        setFlagState(false);
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        setFlagState(true);
    }

    protected boolean hasLoadingView() {
        return false;
    }

    /**
     * Screens that build their view here set it with setContentView(int) and look views up with
     * findViewById; called from the default initViews, so only while the view is being created.
     */
    protected void onCreateViewLazy(Bundle savedInstanceState) {
    }

    /** Called at the end of onResume, after the queued dialogs are shown. */
    protected void onResumeLazy() {
    }

    protected void setContentView(int layoutResId) {
        setContentLayout(layoutResId);
    }

    public View findViewById(int id) {
        return findViewById2(id);
    }
}
