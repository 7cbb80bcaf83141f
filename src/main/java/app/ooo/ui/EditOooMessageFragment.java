/*
 * Edits the title and content of a presence message and offers a custom Save action only when both
 * fields hold non-blank text and the message has no index. onCreate builds the message from the
 * fragment arguments and creates a presenter for it. onViewCreated fills the fields, wires text
 * watchers and attaches the presenter. Save shows a committing view and passes the trimmed text to
 * the presenter, which ends the edit through showFailure or close. onDestroyView detaches the
 * presenter and onDestroy cleans it up, so the presenter must outlive the view but not the
 * fragment.
 */
package app.ooo.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;

import app.branding.OrgBranding;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;
import app.ui2.ActionTextView;

import com.belrazo.mepsdk.action.ActionCommitState;
import com.belrazo.util.Log;

public class EditOooMessageFragment extends BaseFragment2 implements OohMessageEditView {

    /**
     * Lets the host react when the presenter reports that the edit is finished.
     */
    public interface CloseListener {
        void onClosed();
    }

    private MenuItem saveMenuItem;
    private EditText contentEdit;
    private EditText titleEdit;

    @Nullable
    private CloseListener closeListener;

    /**
     * Null when the arguments carry no message, in which case the form starts empty and stays
     * editable.
     */
    protected PresenceMessage message;
    private OohMessagePresenter presenter;

    /**
     * Runs on every keystroke in either field and when the menu is built; until the menu exists,
     * setSaveEnabled does nothing. For example, a title of three spaces trims to length 0 and
     * disables Save. With two non-blank fields, a message with an index still keeps Save disabled.
     */
    private void updateSaveEnabled() {
        final String summary = contentEdit.getText().toString();
        final String reply = titleEdit.getText().toString();
        if (!isNotBlank(summary) || !isNotBlank(reply)) {
            setSaveEnabled(false);
            return;
        }
        setSaveEnabled(message == null || !message.hasIndex());
    }

    /**
     * Reads the "embeddable_fragment" flag from the arguments, and missing arguments count as not
     * embeddable.
     */
    private boolean isEmbeddable() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("embeddable_fragment", false);
    }

    static EditOooMessageFragment newInstance() {
        return new EditOooMessageFragment();
    }

    /**
     * The entered text is trimmed here, matching the trim-based blank check that enabled the
     * button.
     */
    private void submit() {
        showState(ActionCommitState.COMMITTING);
        presenter.updateMessage(400,
                titleEdit.getText().toString().trim(), contentEdit.getText().toString().trim());
    }

    /**
     * COMMITTING swaps the save button for a progress layout. The other states invalidate the
     * options menu so that onCreateOptionsMenu rebuilds the button and runs updateSaveEnabled
     * again. The null checks cover a menu not yet created or a fragment already detached from its
     * activity.
     */
    private void showState(@NonNull ActionCommitState state) {
        switch (state) {
            case COMMITTING:
                if (saveMenuItem != null) {
                    saveMenuItem.setActionView(LayoutRes.action_view_committing);
                }
                break;
            case FAILED:
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
                break;
            default:
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
        }
    }

    private boolean isNotBlank(CharSequence s) {
        return s != null && s.toString().trim().length() > 0;
    }

    /**
     * Toggles the action view rather than the MenuItem, because the button is a custom
     * ActionTextView installed in onCreateOptionsMenu.
     */
    private void setSaveEnabled(boolean enabled) {
        if (saveMenuItem != null && saveMenuItem.getActionView() != null) {
            saveMenuItem.getActionView().setEnabled(enabled);
        }
    }

    private void onSaveClicked(View v) {
        submit();
    }

    @Override
    public void showFailure() {
        showState(ActionCommitState.FAILED);
    }

    public void setCloseListener(@Nullable CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * Called by the presenter after a successful save, and it does nothing when no listener is
     * set.
     */
    @Override
    public void close() {
        if (closeListener != null) {
            closeListener.onClosed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the presenter is created, since the presenter is built around this
        // message.
        message = PresenceMessage.fromBundle(getArguments());
        presenter = new OohMessageEditPresenter(message);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clears existing items so that repeated invalidations do not stack duplicate save
        // actions.
        menu.clear();

        inflater.inflate(MenuRes.menu_edit_ooo_message, menu);

        saveMenuItem = menu.findItem(ViewIds.action_save);
        // A custom view replaces the plain menu item, so its clicks come through onSaveClicked
        // instead of onOptionsItemSelected.
        final ActionTextView view = new ActionTextView(requireContext());
        view.setText(getString(StringRes.save));
        view.setOnClickListener(this::onSaveClicked);

        saveMenuItem.setActionView(view);

        // Needed here because text set in onViewCreated may have fired the watchers before the
        // menu existed.
        updateSaveEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        // In embeddable mode the layout is inflated with the organisation's branding theme instead
        // of the host's theme.
        if (isEmbeddable()) {
            int themeId = OrgBranding.getInstance().getThemeRes(requireContext());
            Log.d("EditOOOMessageFragment", "onCreateView: themeRes={}, running in embeddable mode.", themeId);
            LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(context, themeId));
            rootView = themedInflater.inflate(LayoutRes.fragment_edit_ooo_message, container, false);
        } else {
            rootView = inflater.inflate(LayoutRes.fragment_edit_ooo_message, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view reference so that presenter callbacks arriving after the view is gone do
        // not touch it.
        presenter.detachView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);

        titleEdit = view.findViewById(ViewIds.edit_ooo_title);
        contentEdit = view.findViewById(ViewIds.edit_ooo_content);
        LinearLayout titleLayout = view.findViewById(ViewIds.edit_ooo_title_layout);;
        LinearLayout contentLayout = view.findViewById(ViewIds.edit_ooo_content_layout);;

        // Attached before the initial setText, so filling the fields also re-evaluates Save.
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        titleEdit.setText(message != null ? message.title : "");
        contentEdit.setText(message!= null ? message.content : "");
        // A message with an index is shown read-only, and its layouts are disabled along with the
        // fields.
        if(message != null) {
            titleEdit.setEnabled(!message.hasIndex()); //to disable edit
            contentEdit.setEnabled(!message.hasIndex()); //to disable edit
            titleLayout.setEnabled(!message.hasIndex());
            contentLayout.setEnabled(!message.hasIndex());
        }
        // Attached last so that presenter callbacks find the fields already initialised.
        presenter.attachView(this);
    }
}
