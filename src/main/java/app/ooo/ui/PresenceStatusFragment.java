/*
 * Shows the presence status list: the built-in presets plus the user's custom templates, supplied
 * by a PresenceStatusPresenter and drawn by a PresenceStatusAdapter, with a hint text whose
 * visibility and wording follow the current presence state. Selecting a row asks the presenter to
 * set it as the user's presence, and edit actions are passed to the Callback owner. Deleting goes
 * through a confirmation dialog whose arguments carry the message to onDialogResult, which asks
 * the presenter to remove it. The presenter is created with the fragment, attached in
 * onViewCreated, detached in onDestroyView and cleaned up in onDestroy.
 */
package app.ooo.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.ApplicationDelegate;
import app.resources.ColorRes;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;

/**
 * A fragment of user presence message menu.
 *
 */
public class PresenceStatusFragment extends BaseFragment2 implements StatusView {
    interface Callback {
        void onBackPressed();
        void onStatusSelected(PresenceMessage message);
        void onEditClicked();
    }

    /**
     * Routes adapter row actions. onEdit hands the message to the owner through onStatusSelected,
     * onDelete asks for confirmation first, and onSelect applies the message as the user's
     * presence.
     */
    private final PresenceStatusAdapter.Callback listCallback = new PresenceStatusAdapter.Callback() {
        @Override
        public void onEdit(PresenceMessage message) {
            if (listener != null) {
                listener.onStatusSelected(message);
            }
        }

        @Override
        public void onDelete(PresenceMessage message) {
            showDeleteDialog(message);
        }

        @Override
        public void onSelect(PresenceMessage message) {
            presenter.openPage(message);
        }
    };

    /**
     * Both fields are initialized when the fragment object is constructed, so the presenter and
     * its template listener exist before any view does.
     */
    private final Member presence = MyProfileInteractorImpl.getInstance().getSettings();
    private final SelectionView presenter = new PresenceStatusPresenter(presence);

    /**
     * The callback listener.
     */
    private Callback listener;

    /**
     * The list adapter.
     */
    private PresenceStatusAdapter adapter = new PresenceStatusAdapter(listCallback);

    /**
     * The empty text view
     */
    private TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragmentPresenceStatus, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (listener != null) {
                listener.onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        super.setHasOptionsMenu(true);

        RecyclerView list = v.findViewById(ViewIds.presenceStatusList);
        list.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        list.setAdapter(adapter);

        v.findViewById(ViewIds.editStatusButton).setOnClickListener(this::onEditClicked);
        emptyView = v.findViewById(ViewIds.presenceStatusHint);

        // Attached last because attachView calls hideLoading at once, and that call needs the
        // adapter already set on the list.
        presenter.attachView(this);
    }

    @Override
    public void onDialogResult(AlertDialogFragment fragment) {
        super.onDialogResult(fragment);

        String tag = fragment.getTag();
        Bundle args = fragment.getArguments();
        // Only dialogs built with arguments are handled; the error dialog sets none, so its result
        // is ignored here.
        if (args == null) {
            return;
        }

        // The tag and the "entity" key match what showDeleteDialog stored, which lets the message
        // survive as a Bundle inside the dialog.
        if ("delete_presence_status".equals(tag)) {
            Bundle message = args.getBundle("entity");
            presenter.selectItem(PresenceMessage.fromBundle(message));
        }
    }

    void setListener(Callback callback) {
        this.listener = callback;
    }

    /**
     * Used as the refresh hook: the presenter calls it on attach and whenever the templates
     * change, and the adapter reloads from getItems.
     */
    @Override
    public void hideLoading() {
        adapter.setItems(presenter.getItems());
    }

    @Override
    public void showError(int code) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(activity);
        // Error code 3000 gets its own title and message; every other code shows the generic
        // error.
        if (code == 3000) {
            builder.setTitle(StringRes.statusErrorTitle).setMessage(StringRes.statusErrorMessage).setOkButton(StringRes.ok, this);
        } else {
            builder.setTitle(StringRes.genericErrorTitle).setMessage(StringRes.genericErrorMessage)
                    .setOkButton(StringRes.ok, this);
        }

        showDialog3(builder.build(), "error");
    }

    /**
     * The hint is visible when the state is null, busy, or has status 200 without customization.
     * Examples: a busy state shows the busy hint; status 200 with customized false shows the
     * default hint; status 100 that isn't busy hides it. A null state leaves the hint visible with
     * whatever text it already had.
     */
    @Override
    public void showPresence(PresenceInteractor.PresenceData state) {
        hideProgress();
        adapter.setPresenceState(state);

        emptyView.setVisibility(shouldHideEmptyView(state) ? View.GONE : View.VISIBLE);
        if (state != null && state.isBusy()) {
            emptyView.setText(StringRes.presenceBusyHint);
        } else if (state != null) {
            if (state.status == 200 && !state.customized) {
                emptyView.setText(StringRes.presenceDefaultHint);
            }
        }
    }

    /**
     * Returns true, hiding the hint, only for a non-null, non-busy state whose status isn't 200 or
     * that is customized.
     */
    private static boolean shouldHideEmptyView(PresenceInteractor.PresenceData state) {
        if (state == null) {
            return false;
        }

        if (state.isBusy()) {
            return false;
        }

        return state.status != 200 || state.customized;
    }

    private void showDeleteDialog(PresenceMessage message) {
        FragmentActivity activity = getActivity();
        if (activity == null || message == null) {
            return;
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(activity);
        builder.setTitle(StringRes.deleteStatusTitle).setMessage(StringRes.deleteStatusMessage)
                .setPositiveButton(StringRes.delete, this, ApplicationDelegate.getColor2(ColorRes.deleteButtonColor))
                .setNegativeButton(StringRes.cancel, this);

        // The message is stored as a Bundle so that onDialogResult can rebuild it with
        // PresenceMessage.fromBundle.
        Bundle args = new Bundle();
        args.putBundle("entity", message.toBundle());
        builder.setArguments(args);

        AlertDialogFragment dialog = builder.build();
        showDialog3(dialog, "delete_presence_status");
    }

    /**
     * Passes the edit button click to the owner; it is ignored when no listener has been set.
     */
    private void onEditClicked(View v) {
        if (listener != null) {
            listener.onEditClicked();
        }
    }
}
