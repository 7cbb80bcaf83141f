/*
 * Shows a form for one custom presence message: a spinner of three presence values, a title field
 * and a note field, prefilled from the PresenceMessage in the fragment arguments. Save reads the
 * fields, swaps the toolbar action for a progress view, and passes the presence, trimmed title and
 * trimmed note to an OohMessageEditPresenter. The presenter answers with showFailure, which
 * rebuilds the menu, or with close, which notifies the Listener. The presenter is built in
 * onCreate, attached in onViewCreated, detached in onDestroyView and cleaned up in onDestroy, and
 * its results are dropped while no view is attached.
 */
package app.ooo.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatTextView;

import app.branding.OrgBranding;
import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;
import app.ui2.ActionTextView;

import com.belrazo.mepsdk.action.ActionCommitState;
import com.belrazo.mepsdk.helpers.TimeUtils;
import com.belrazo.mepsdk.widget.MXPresenceImageView;
import com.belrazo.util.Log;

import theme.ThemeColors;

public class EditStatusMessageFragment extends BaseFragment2 implements OohMessageEditView {

    /**
     * Spinner positions map one-to-one onto these values: getView draws position by position, and
     * save() reads back the value at the selected position.
     */
    private static final int[] PRESENCE_VALUES =  {
            100,
            200,
            300
    };

    /**
     * Maps a presence value to its spinner position. The loop can start at 1 because a value that
     * isn't found falls back to 0, which is also where the first value sits. For example, 200
     * gives 1, 300 gives 2, and both 100 and any unknown value give 0.
     */
    private static int indexOfPresence(int state) {
        for (int i = 1; i < PRESENCE_VALUES.length; i++) {
            if (PRESENCE_VALUES[i] == state) {
                return i;
            }
        }
        return 0;
    }

    public interface Listener {
        void onDismissed();
    }

    /**
     * The code treats null as a new message: onViewCreated then shows empty fields with spinner
     * position 0, and everything stays editable.
     */
    protected PresenceMessage status;
    private Spinner statusSpinner;
    private EditText messageInput, noteInput;
    private OohMessagePresenter presenter;
    private Listener listener;
    /**
     * Set only once onCreateOptionsMenu has run, which can happen after onViewCreated. That is why
     * updateSaveButton and setState skip it while it is null.
     */
    private MenuItem saveMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the presenter is created, because the presenter's constructor uses it to
        // find the matching saved template.
        status = PresenceMessage.fromBundle(getArguments());
        presenter = new OohMessageEditPresenter(status);
    }

    private class StatusAdapter extends BaseAdapter  {

        class StatusItemHolder {
            TextView label;
            MXPresenceImageView icon;
        }

        @Override
        public int getCount() {
            return PRESENCE_VALUES.length;
        }

        @Override
        public Object getItem(int position) {
            return PRESENCE_VALUES[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            StatusItemHolder holder;
            // Rows are inflated once and then recycled. The holder stored in the tag avoids
            // repeating the findViewById lookups when a row is reused.
            if (v == null) {
                v =  LayoutInflater.from(getContext()).inflate(LayoutRes.itemPresenceSpinner, null);
                holder = new StatusItemHolder();
                holder.icon = v.findViewById(ViewIds.presenceIcon);
                holder.label = v.findViewById(ViewIds.presenceLabel);
                v.setTag(holder);
            } else {
                holder = (StatusItemHolder)v.getTag();
            }
            int state = PRESENCE_VALUES[position];

            holder.icon.setStatus(state);
            String message;
            // The value 300 uses its own label string; the other values take their label resource
            // from TimeUtils.
            if (state == 300) {
                message = getString(StringRes.presenceSpecialLabel);
            } else {
                message = getString(TimeUtils.getPresenceStringRes(state, null));
            }
            holder.label.setText(message);
            return v;
        }
    }

    static EditStatusMessageFragment newInstance() {
        return new EditStatusMessageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        View rootView;
        // In embeddable mode the layout is inflated with an inflater cloned over the branding
        // theme, so its widgets are styled by that theme instead of the host's.
        if (isEmbeddable()) {
            int themeRes = OrgBranding.getInstance().getThemeRes(requireContext());
            Log.d("EditStatusMessageFragment", "onCreateView: themeRes={}, running in embeddable mode.", themeRes);
            LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(context, themeRes));
            rootView = themedInflater.inflate(LayoutRes.fragmentEditStatusMessage, container, false);
        } else {
            rootView = inflater.inflate(LayoutRes.fragmentEditStatusMessage, container, false);
        }
        return rootView;
    }

    /**
     * Returns false when there are no arguments or when the flag is absent.
     */
    private boolean isEmbeddable() {
        if(getArguments() == null) return false;
        return getArguments().getBoolean("embeddable_fragment", false);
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
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        super.setHasOptionsMenu(true);


        messageInput = v.findViewById(ViewIds.statusTitleInput);
        statusSpinner = v.findViewById(ViewIds.statusSpinner);
        noteInput = v.findViewById(ViewIds.statusNoteInput);

        // the save action is enabled only while the title is not blank
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        statusSpinner.setAdapter(new StatusAdapter());
        // Example: a saved status of 300 selects position 2, and an unknown status selects
        // position 0.
        statusSpinner.setSelection(status != null ? indexOfPresence(status.status) : 0);

        messageInput.setText(status != null ? status.title : "");
        noteInput.setText(status != null ? status.content : "");

        // A message that has an index is shown read-only: the title, spinner and note are all
        // disabled. Only a null or index-less message can be edited.
        boolean allowed = status == null || !status.hasIndex();
        messageInput.setEnabled(allowed);

        AppCompatTextView statusLabel = v.findViewById(ViewIds.statusLabel);
        // The focused color falls back to 0 when the theme doesn't define the attribute.
        int focusColor = ThemeColors.getColor(requireContext(), ColorIds.labelFocusedColor, 0);
        int defaultColor = getResources().getColor(ColorRes.labelDefaultColor);

        statusSpinner.setOnFocusChangeListener((View v1, boolean hasFocus) -> {
            applyFocusColor(statusLabel, focusColor, defaultColor, v1, hasFocus);
        });

        statusSpinner.setEnabled(false);
        statusSpinner.setEnabled(allowed);

        noteInput.setEnabled(allowed);
        presenter.attachView(this);
    }

    /**
     * Enables the custom ActionTextView instead of the menu item itself. Because the text is
     * trimmed first, a title made only of spaces counts as empty and keeps Save disabled.
     */
    private void updateSaveButton() {
        if (saveMenuItem != null) {
            saveMenuItem.getActionView().setEnabled(!messageInput.getText().toString().trim().isEmpty());
        }
    }

    /**
     * The ColorStateList uses the first entry that matches. While the window is not focused the
     * label shows withFocus; in every other state it shows withoutFocus. When the spinner loses
     * focus, the label goes back to the plain default color.
     */
    private void applyFocusColor(AppCompatTextView statusLabel, int withFocus, int withoutFocus, View v1, boolean hasFocus) {
        if (hasFocus) {
            IBinder token = statusSpinner.getWindowToken();
            // The dropdown is opened only when the spinner is attached to a window, which
            // performClick needs in order to show it.
            if (token != null ) {
                statusSpinner.performClick();
            }
            ColorStateList color = new ColorStateList(new int[][]{
                            new int[]{-android.R.attr.state_window_focused},
                            new int[]{}
                    },
                    new int[] { withFocus, withoutFocus });
            statusLabel.setTextColor(color);
        } else {
            statusLabel.setTextColor(withoutFocus);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuRes.editStatusMessage, menu);
        // The Save item gets a custom text view as its action view, so clicks go to onSaveClicked
        // rather than to onOptionsItemSelected.
        saveMenuItem = menu.findItem(ViewIds.menuSave);
        ActionTextView actionTextView = new ActionTextView(requireContext());
        actionTextView.setText(getString(StringRes.save));
        actionTextView.setOnClickListener(this::onSaveClicked);
        saveMenuItem.setActionView(actionTextView);
        // Runs here because the title may already be set, and the text watcher may have fired,
        // before the menu existed.
        updateSaveButton();
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void onSaveClicked(View v) {
        save();
    }

    private void save() {
        // Switches to progress first, so the Save action disappears and can't be pressed again
        // while the request is pending.
        setState(ActionCommitState.COMMITTING);
        int selectedPosition = statusSpinner.getSelectedItemPosition();
        // The position indexes PRESENCE_VALUES directly, which relies on StatusAdapter exposing
        // exactly those values in the same order.
        int presence = PRESENCE_VALUES[selectedPosition];
        String title = messageInput.getText().toString().trim();
        String content = noteInput.getText().toString().trim();

        presenter.updateMessage(presence, title, content);
    }


    @Override
    public void showFailure() {
        setState(ActionCommitState.FAILED);
    }

    /**
     * COMMITTING replaces the Save action view with a progress layout. Every other state
     * invalidates the options menu, so onCreateOptionsMenu runs again and installs a fresh Save
     * action whose enabled state follows the title.
     */
    private void setState(ActionCommitState state) {
        switch (state) {
            case COMMITTING:
                if (saveMenuItem != null) {
                    saveMenuItem.setActionView(LayoutRes.actionProgress);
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

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Called by the presenter after a successful save, or at once when the message is a duplicate.
     * Nothing happens when no listener has been set.
     */
    @Override
    public void close() {
        if (listener != null) {
            listener.onDismissed();
        }
    }
}
