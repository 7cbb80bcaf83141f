/*
 * Shows and edits the user's out-of-office settings: an on/off switch, start and end dates, a
 * message picked from a list, and an optional backup user. showPresenceInfo copies the profile
 * settings entity into an OooData working copy. The first time the message list is filled,
 * onSaveSuccess snapshots that copy as initialData. Later edits are compared against the snapshot
 * and set bits in changeFlags, and the Done button is enabled only while that value is nonzero.
 * Done checks the backup-user rule and hands the values to the presenter, which reports back
 * through the EditStatusMessageView callbacks, while the host receives cancel, close and
 * message-edit events through OooListener.
 */
package app.ooo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ApplicationDelegate;
import app.branding.OrgBranding;
import app.datepicker.DatePickerDialog;
import app.feed.CoreManager;
import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;
import app.ui2.ActionTextView;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.mepsdk.action.ActionCommitState;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.profile.presence.SelectUserActivity;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXBackupUserItemView;
import com.belrazo.util.Log;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import theme.ThemeColors;

public class OutOfOfficeFragment extends BaseFragment2 implements EditStatusMessageView {
    private static final String TAG = "f";
    /**
     * Settings entity read once at construction; showPresenceInfo derives oooData from it.
     */
    private Member presenceEntity;
    private PresenceStatusListView presenter;
    private SwitchCompat oooSwitch;
    private View optionsLayout;
    private TextView startDateView;
    private TextView endDateView;
    private View backupLayout;
    private TextView backupErrorView;
    private TextView selectBackupView;
    private MXBackupUserItemView backupUserView;
    private MenuItem doneItem;
    private OooListener listener;
    private PresenceMessageListAdapter adapter;
    // Bit flags of unsaved changes: 1 dates, 2 message, 4 switch, 8 backup user.
    private int changeFlags;
    /**
     * Switch state recorded after showPresenceInfo first sets it; it stays null until then, so
     * that programmatic setChecked never marks the switch as changed.
     */
    private Boolean initialChecked;
    /**
     * Working copy the user edits; it is created in showPresenceInfo, so the date, message and
     * backup handlers rely on onViewCreated having run.
     */
    private OooData oooData;
    /**
     * Snapshot taken only on the first onSaveSuccess, including the resolved list index; every
     * change check compares against it.
     */
    private OooData initialData;
    private TextView titleLabel;
    private final CompoundButton.OnCheckedChangeListener checkedListener;
    private final PresenceMessageListAdapter.Listener adapterListener;

    public OutOfOfficeFragment() {
        this.changeFlags = 0;
        this.checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only a flip away from the initial state counts: with initial true, switching off
                // sets bit 4, and switching back on clears it with mask 11 (binary 1011), which
                // keeps bits 1, 2 and 8.
                int initialCheckedNonNull = (initialChecked != null && initialChecked.booleanValue() != isChecked) ? 1 : 0;
                changeFlags = initialCheckedNonNull != 0 ? changeFlags | 4 : changeFlags & 11;
                updateMenuState();
                Log.d(TAG, "onCheckedChanged: mOOOData={}", oooData);
                // Turning on reveals the options, fills default dates and rebuilds the list
                // selection through onSaveSuccess; turning off hides them together with any backup
                // error.
                if (isChecked) {
                    optionsLayout.setVisibility(View.VISIBLE);
                    backupLayout.setVisibility(View.VISIBLE);
                    updateDateViews();
                    onSaveSuccess();
                    return;
                }
                optionsLayout.setVisibility(View.GONE);
                backupLayout.setVisibility(View.GONE);
                backupErrorView.setVisibility(View.GONE);
            }
        };
        this.adapterListener = new PresenceMessageListAdapter.Listener() {
            @Override
            public void onSelectionChanged(int previous, int index) {
                PresenceMessage selected = adapter.getSelected();
                // Bit 2 is set when the selected row's index differs from the snapshot or its text
                // differs from the stored message; isChanged also reports true while there is no
                // snapshot or no selection. Mask 13 (binary 1101) clears only bit 2.
                int changed = (initialData != null && initialData.index != index) || isChanged(initialData, selected) ? 1 : 0;
                changeFlags = changed != 0 ? changeFlags | 2 : changeFlags & 13;
                updateMenuState();
            }

            @Override
            public void onEdit(PresenceMessage entity) {
                // Editing a message is left to the host; without a listener the tap does nothing.
                if (listener != null) {
                    listener.onMessageSelected(entity);
                }

            }

            @Override
            public void onDelete(PresenceMessage entity) {
                // Deletion waits for the dialog; the presenter is told only in onDialogResult.
                showDeleteConfirm(entity);
            }
        };
        // The presenter and adapter are built here, before any view exists, so they outlive view
        // recreation; the presenter is attached in onViewCreated, detached in onDestroyView and
        // cleaned up in onDestroy.
        this.presenceEntity = MyProfileInteractorImpl.getInstance().getSettings();
        this.presenter = new OooMessagePresenter(this.presenceEntity);
        this.adapter = new PresenceMessageListAdapter(this.adapterListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.setHasOptionsMenu(true);
        this.oooSwitch = view.findViewById(ViewIds.oooSwitch);
        // Stays disabled until showPresenceInfo has loaded the data that the switch listener
        // reads.
        this.oooSwitch.setEnabled(false);
        this.oooSwitch.setOnCheckedChangeListener(this.checkedListener);
        this.optionsLayout = view.findViewById(ViewIds.oooOptions);
        this.optionsLayout.setVisibility(View.GONE);
        this.startDateView = view.findViewById(ViewIds.startDateText);
        view.findViewById(ViewIds.startDate).setOnClickListener((v) -> this.onStartDateClick(v));
        this.endDateView = view.findViewById(ViewIds.endDateText);
        view.findViewById(ViewIds.endDate).setOnClickListener((v) -> this.onEndDateClick(v));

        RecyclerView messageList = view.findViewById(ViewIds.messageList);
        messageList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        messageList.setAdapter(this.adapter);
        view.findViewById(ViewIds.cancelButton).setOnClickListener((v) -> this.onCancelClick(v));
        this.titleLabel = view.findViewById(ViewIds.backupUserLabel);
        // When sync settings require a backup user, the label gains a trailing asterisk and
        // onSaveClick refuses to save without one.
        if (CoreManager.getInstance().getUserManager().getSyncManager().isOooMandateBackupUser()) {
            this.titleLabel.setText(String.format("%s*", this.titleLabel.getText().toString()));
        }

        this.backupErrorView = view.findViewById(ViewIds.backupUserError);
        this.selectBackupView = view.findViewById(ViewIds.selectBackupUser);
        this.selectBackupView.setOnClickListener((v) -> this.onSelectBackupClick(v));
        this.backupLayout = view.findViewById(ViewIds.backupUser);
        backupLayout.setVisibility(View.GONE);
        this.backupUserView = view.findViewById(ViewIds.backupUserItem);

        // The view is attached before showPresenceInfo runs, because that method passes the stored
        // backup user id to the presenter.
        this.presenter.attachView(this);
        this.showPresenceInfo();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the view binding is dropped here; the presenter itself is kept until onDestroy.
        this.presenter.detachView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.presenter.cleanup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        Context context = this.requireContext();
        // In embeddable mode the layout is inflated through a clone of the inflater wrapped in the
        // branding theme, so its views resolve attributes from that theme and not the host's.
        if (this.isEmbeddable()) {
            int theme = OrgBranding.getInstance().getThemeRes(this.requireContext());
            Log.d(TAG, "onCreateView: themeRes={}, running in embeddable mode.", theme);
            LayoutInflater inflaterWrapper = inflater.cloneInContext(new ContextThemeWrapper(context, theme));
            this.rootView = inflaterWrapper.inflate(LayoutRes.fragmentOutOfOffice, viewGroup, false);
        } else {
            this.rootView = inflater.inflate(LayoutRes.fragmentOutOfOffice, viewGroup, false);
        }

        return this.rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items added by the host or an earlier pass, so only this fragment's
        // menu shows.
        menu.clear();
        inflater.inflate(MenuRes.outOfOffice, menu);
        this.doneItem = menu.findItem(ViewIds.actionDone);
        // The Done item uses a custom text view as its action view, so updateMenuState enables
        // that view rather than the MenuItem.
        ActionTextView actionButton = new ActionTextView(this.requireContext());
        actionButton.setText(this.getString(StringRes.done));
        actionButton.setOnClickListener((v) -> this.onDoneClick(v));
        this.doneItem.setActionView(actionButton);
        // Applies the current flags at once, since the menu can be rebuilt after edits, for
        // example when setState invalidates it.
        updateMenuState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 256 is the request code sent by onSelectBackupClick; only a picked contact whose target
        // is a User2 becomes the backup user.
        if (resultCode == Activity.RESULT_OK && requestCode == 256) {
            ContactInfo contactInfo = data.getParcelableExtra("arg_contact_info");
            if (contactInfo.getTarget() instanceof User2) {
                onStatusLoaded((User2) contactInfo.getTarget());
            }
        }
    }

    @Override
    public void showPresence(PresenceInteractor.PresenceData entity) {
    }

    @Override
    public void onStatusLoaded(User2 user) {
        Log.d(TAG, "updateBackupUserInfoView: userObject={}", user);
        // Shows either the chosen user with a remove button or the select prompt, and stores the
        // user's id, or "" when there is none, in oooData.
        if (user != null) {
            this.oooData.backupUserId = user.getUserId();
            this.selectBackupView.setVisibility(View.GONE);
            this.backupUserView.setVisibility(View.VISIBLE);
            this.backupUserView.setRemoveButtonOnClickListener((v) -> this.onRemoveBackupClick(v));
            this.backupUserView.bind(user, true);
        } else {
            this.oooData.backupUserId = "";
            this.selectBackupView.setVisibility(View.VISIBLE);
            this.backupUserView.setVisibility(View.GONE);
        }

        Log.d(TAG, "updateBackupUserInfoView: mInitialOOOData={}", this.initialData);
        // A null or empty initial id counts as "", so starting with no backup user and then
        // removing one compares "" with "" and reports no change; before the snapshot exists it is
        // never a change.
        boolean changed = this.initialData != null && !TextUtils.equals(TextUtils.isEmpty(this.initialData.backupUserId) ? "" : this.initialData.backupUserId, this.oooData.backupUserId);
        Log.d(TAG, "updateBackupUserInfoView: changed={}", changed);
        // Any new choice hides a previous backup-user-required error.
        this.backupErrorView.setVisibility(View.GONE);
        // Mask 7 (binary 0111) clears only bit 8.
        this.changeFlags = changed ? this.changeFlags | 8 : this.changeFlags & 7;
        Log.d(TAG, "updateBackupUserInfoView: mOOODataChangedFlag={}", this.changeFlags);
        this.updateMenuState();
    }

    @Override
    public void onSaveSuccess() {
        Log.d(TAG, "updateMessages()");
        List<PresenceMessage> statuses = this.presenter.getStatuses();
        int index = this.oooData.index;
        // Without a stored index, select the matching message or else the first one.
        if (index < 0) {
            // With both title and message stored, a row must match both; for example, if they
            // equal the third row, index ends at 2. If no row matches, the first row is chosen.
            if (!TextUtils.isEmpty(this.oooData.title) && !TextUtils.isEmpty(this.oooData.message)) {
                index = 0;
                boolean found = false;
                Iterator<PresenceMessage> iterator = statuses.iterator();

                PresenceMessage mamPresenceItem;
                while (iterator.hasNext()) {
                    mamPresenceItem = iterator.next();
                    if (this.oooData.title.equals(mamPresenceItem.title) && this.oooData.message.equals(mamPresenceItem.content)) {
                        found = true;
                        break;
                    }

                    ++index;
                }
                if (!found) {
                    index = 0;
                }
            } else if (!TextUtils.isEmpty(this.oooData.message)) {
                index = 0;
                boolean found = false;
                Iterator<PresenceMessage> iterator = statuses.iterator();

                PresenceMessage mamPresenceItem;
                while (iterator.hasNext()) {
                    mamPresenceItem = iterator.next();
                    if (this.oooData.message.equals(mamPresenceItem.content)) {
                        found = true;
                        break;
                    }

                    ++index;
                }
                if (!found) {
                    index = 0;
                }
            } else {
                index = 0;
            }
        }
        // The first call fixes the baseline for change tracking, including the index just
        // resolved.
        if (this.initialData == null) {
            this.initialData = OooData.copyOf(this.oooData);
            this.initialData.index = index;
        }
        // Reloads the list from the presenter with the resolved row selected.
        adapter.setItems(this.presenter.getStatuses(), index);
    }

    @Override
    public void close() {
        if (this.listener != null) {
            this.listener.onClose();
        }

    }

    @Override
    public void showError(int errorCode) {
        Context ctx = this.getContext();
        if (ctx != null) {
            // FAILED invalidates the menu so the Done button replaces the progress view. Error
            // code 3000 gets its own title and message, and any other code shows the generic
            // error.
            this.setState(ActionCommitState.FAILED);
            AlertDialogFragment.Builder aletBuilder = new AlertDialogFragment.Builder(ctx);
            if (errorCode == 3000) {
                aletBuilder.setTitle(StringRes.errorCode3000Title).setMessage(StringRes.errorCode3000Message).setPositiveButton(StringRes.ok, this);
            } else {
                aletBuilder.setTitle(StringRes.errorTitle).setMessage(StringRes.errorMessage).setPositiveButton(StringRes.ok, this);
            }

            super.showDialog3(aletBuilder.build(), "error");
        }
    }

    void setListener(OooListener listener) {
        this.listener = listener;
    }

    @Override
    public Context getContext() {
        // Prefers the root view's context, which in embeddable mode carries the branding theme, so
        // dialogs and colors use that theme.
        return this.rootView != null ? this.rootView.getContext() : super.getContext();
    }

    private void showPresenceInfo() {
        Log.d(TAG, "showPresenceInfo()");
        this.oooSwitch.setEnabled(true);
        this.oooData = OooData.fromEntity(this.presenceEntity);
        // A start time already in the past turns the switch off and clears both dates unless the
        // entity's rank is 400; otherwise the switch starts on. oooData is assigned first because
        // setChecked can run checkedListener, which reads it.
        if (this.presenceEntity.getRank() != 400 && this.oooData.startTime < System.currentTimeMillis()) {
            this.oooData.startTime = 0L;
            this.oooData.endTime = 0L;
            this.oooSwitch.setChecked(false);
        } else {
            this.oooSwitch.setChecked(true);
        }

        // Recorded only once and after setChecked, so the state set above becomes the baseline and
        // leaves bit 4 clear.
        if (this.initialChecked == null) {
            this.initialChecked = this.oooSwitch.isChecked();
        }

        Log.d(TAG, "showPresenceInfo: mOOOData={}", this.oooData);
        // With no backup id the select prompt shows at once; otherwise the id is passed to the
        // presenter.
        if (TextUtils.isEmpty(this.oooData.backupUserId)) {
            this.onStatusLoaded((User2) null);
        } else {
            this.presenter.showMessage(this.oooData.backupUserId);
        }

    }

    private void updateDateViews() {
        // A missing start defaults to today at 00:00:01, the same time of day that onDatePicked
        // gives a picked start.
        if (this.oooData.startTime == 0L) {
            Calendar next = Calendar.getInstance();
            next.setTimeInMillis(System.currentTimeMillis());
            next.set(Calendar.HOUR_OF_DAY, 0);
            next.set(Calendar.MINUTE, 0);
            next.set(Calendar.SECOND, 1);
            next.set(Calendar.MILLISECOND, 0);
            this.oooData.startTime = next.getTimeInMillis();
        }

        // An end before the start is dropped and shown as no end date; an endTime of 0 means no
        // end date.
        if (this.oooData.endTime > 0L && this.oooData.endTime < this.oooData.startTime) {
            this.oooData.endTime = 0L;
            this.endDateView.setText(StringRes.noEndDate);
        }

        this.startDateView.setText(CountFormatter.formatDate(this.oooData.startTime));
        if (this.oooData.endTime > 0L) {
            this.endDateView.setText(CountFormatter.formatDate(this.oooData.endTime));
        } else {
            this.endDateView.setText(StringRes.noEndDate);
        }

    }

    private void updateMenuState() {
        if (this.doneItem != null) {
            // Before the menu exists this does nothing; onCreateOptionsMenu applies the flags
            // later.
            this.doneItem.getActionView().setEnabled(this.changeFlags != 0);
        }

    }

    private void setState(ActionCommitState state) {
        switch (state) {
            // While saving, the Done button is swapped for a progress layout; failure and every
            // other state invalidate the menu so onCreateOptionsMenu restores the button.
            case COMMITTING:
                if (this.doneItem != null) {
                    this.doneItem.setActionView(LayoutRes.actionProgress);
                }
                break;
            case FAILED:
                if (this.getActivity() != null) {
                    this.getActivity().invalidateOptionsMenu();
                }
                break;
            default:
                if (this.getActivity() != null) {
                    this.getActivity().invalidateOptionsMenu();
                }
                break;
        }
    }

    private void showDatePicker(boolean startDate, Calendar selCalendar) {
        Context ctx = this.getContext();
        if (ctx != null) {
            Calendar minCalendar = Calendar.getInstance();
            // The start may not be before now, and the end may not be before the later of now and
            // the current start. Only the end picker gets a Clear button, because a null neutral
            // text is passed for the start.
            long minDatetime = Math.max(System.currentTimeMillis(), this.oooData.startTime);
            minCalendar.setTimeInMillis(startDate ? System.currentTimeMillis() : minDatetime);
            DatePickerDialog.Builder builder = new DatePickerDialog.Builder(ctx).setSelectionMode(1).setAccentColor(ThemeColors.resolveColor(this.getContext(), ColorIds.accentColor, 0)).setPositiveText(ApplicationDelegate.getStringById(StringRes.ok).toUpperCase(), null).setNegativeText(ApplicationDelegate.getStringById(StringRes.cancel).toUpperCase(), null).setMinDate(minCalendar).setInitialDate(selCalendar).setTitleText(ApplicationDelegate.getStringById(StringRes.selectDate));
            String clearText = startDate ? null : ApplicationDelegate.getStringById(StringRes.clear).toUpperCase();
            builder.setNeutralText(clearText, null).setOnDateSetListener((year, month, day, ok) -> {
                this.onDatePicked(selCalendar, startDate, year, month, day, ok);
            }).show();
        }
    }

    private void onDatePicked(Calendar selCalendar, boolean startDate, int year, int monthOfYear, int dayOfMonth, boolean ok) {
        // Every picker callback marks the dates as changed, even when the value ends up the same.
        this.changeFlags |= 1;
        this.updateMenuState();
        // A start is stored at 00:00:01 and an end at 23:59:59 of the picked day, so the range
        // covers whole days; the same day picked for both gives a span of 23:59:58.
        if (ok) {
            selCalendar.set(year, monthOfYear, dayOfMonth);
            if (startDate) {
                selCalendar.set(Calendar.HOUR_OF_DAY, 0);
                selCalendar.set(Calendar.MINUTE, 0);
                selCalendar.set(Calendar.SECOND, 1);
                selCalendar.set(Calendar.MILLISECOND, 0);
                this.oooData.startTime = selCalendar.getTimeInMillis();
            } else {
                selCalendar.set(Calendar.HOUR_OF_DAY, 23);
                selCalendar.set(Calendar.MINUTE, 59);
                selCalendar.set(Calendar.SECOND, 59);
                selCalendar.set(Calendar.MILLISECOND, 0);
                this.oooData.endTime = selCalendar.getTimeInMillis();
            }
        } else {
            // A callback without ok clears the end date, whichever picker it came from.
            this.oooData.endTime = 0L;
        }

        this.updateDateViews();
    }

    private void showDeleteConfirm(PresenceMessage entity) {
        Context ctx = this.getContext();
        if (ctx != null && entity != null) {
            AlertDialogFragment.Builder aletBuilder = new AlertDialogFragment.Builder(ctx);
            aletBuilder.setTitle(StringRes.deleteMessageTitle).setMessage(StringRes.deleteMessageConfirmation).setPositiveButton(StringRes.delete, this, ApplicationDelegate.getColor2(ColorRes.destructiveText)).setNegativeButton(StringRes.cancel, this);
            Bundle bundle = new Bundle();
            // The message travels in the dialog extras as a Bundle and is rebuilt with fromBundle
            // in onDialogResult.
            bundle.putBundle("entity", entity.toBundle());
            aletBuilder.setExtras(bundle);
            super.showDialog3(aletBuilder.build(), "delete_ooo_message");
        }
    }

    /**
     * Reports a change when the snapshot or the selection is missing. Otherwise it compares only
     * the fields the snapshot holds: title and content when both are set, content alone when only
     * the message is set, and nothing when neither is set.
     */
    private boolean isChanged(OooData oooData, PresenceMessage message) {
        boolean changed = true;
        if (oooData != null && message != null) {
            if (!TextUtils.isEmpty(oooData.title) && !TextUtils.isEmpty(oooData.message)) {
                changed = !oooData.title.equals(message.title) || !oooData.message.equals(message.content);
                return changed;
            } else if (!TextUtils.isEmpty(oooData.message)) {
                return !oooData.message.equals(message.content);
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onDialogResult(AlertDialogFragment dialog) {
        super.onDialogResult(dialog);
        // Only the delete dialog is handled: the message is rebuilt from the dialog arguments and
        // passed to the presenter.
        if ("delete_ooo_message".equals(dialog.getTag())) {
            Bundle bundle = dialog.getArguments().getBundle("entity");
            PresenceMessage entity = PresenceMessage.fromBundle(bundle);
            this.presenter.onDeleteRequested(entity);
        }
    }

    private void onDoneClick(View view) {
        this.onSaveClick();
    }

    private void onStartDateClick(View view) {
        Calendar selCalendar = Calendar.getInstance();
        // The picker opens on the stored start, or on today if that start lies in the past.
        selCalendar.setTimeInMillis(Math.max(this.oooData.startTime, System.currentTimeMillis()));
        this.showDatePicker(true, selCalendar);
    }

    private void onEndDateClick(View view) {
        Calendar selCalendar = Calendar.getInstance();
        // The end picker opens on the latest of start, now and the stored end, so it never opens
        // before its own minimum date.
        selCalendar.setTimeInMillis(Math.max(Math.max(this.oooData.startTime, System.currentTimeMillis()), this.oooData.endTime));
        this.showDatePicker(false, selCalendar);
    }

    private void onCancelClick(View view) {
        if (this.listener != null) {
            this.listener.onCancel();
        }

    }

    private void onSelectBackupClick(View view) {
        // Request code 256 is matched in onActivityResult.
        this.startActivityForResult(SelectUserActivity.createIntent(this.getContext(), 24, 1), 256);
    }

    private void onRemoveBackupClick(View view) {
        this.onStatusLoaded((User2) null);
    }

    private boolean isEmbeddable() {
        // Without arguments, or without the flag, the fragment runs in normal mode.
        return this.getArguments() == null ? false : this.getArguments().getBoolean("embeddable_fragment", false);
    }

    private void onSaveClick() {
        // With the switch on, a required backup user is checked first, and a missing one stops the
        // save with an inline error; otherwise the dates, selected message and backup id go to the
        // presenter. With the switch off no values are sent and the list is refreshed.
        if (this.oooSwitch.isChecked()) {
            if (CoreManager.getInstance().getUserManager().getSyncManager().isOooMandateBackupUser() && TextUtils.isEmpty(this.oooData.backupUserId)) {
                this.backupErrorView.setText(StringRes.backupUserRequired);
                this.backupErrorView.setVisibility(View.VISIBLE);
                return;
            }

            this.setState(ActionCommitState.COMMITTING);
            this.presenter.updateStatus(this.oooData.startTime, this.oooData.endTime, this.adapter.getSelected(), this.oooData.backupUserId);
        } else {
            this.setState(ActionCommitState.COMMITTING);
            this.presenter.refreshList();
        }

    }

    /**
     * Mutable holder for the edited settings; index -1 means no stored list position, and times of
     * 0 mean unset.
     */
    private static final class OooData {
        String title;
        String backupUserId;
        long startTime = 0L;
        long endTime = 0L;
        int index = -1;
        String message = "";

        /**
         * Times, message data and backup id are read directly from the entity's out-of-office
         * fields.
         */
        static OooData fromEntity(Member entity) {
            OooData data = new OooData();
            data.startTime = entity.getOutOfOfficeStartTime();
            data.endTime = entity.getOutOfOfficeEndTime();
            PresenceInteractor.MessageData message = entity.getOutOfOfficeMessage();
            data.index = message.index;
            data.title = message.title;
            data.message = message.message;
            data.backupUserId = entity.getOutOfOfficeBackupUserId();
            return data;
        }

        /**
         * Field-by-field copy used for the change-tracking snapshot, so later edits to the working
         * copy leave it unchanged.
         */
        static OooData copyOf(OooData other) {
            OooData data = new OooData();
            data.startTime = other.startTime;
            data.endTime = other.endTime;
            data.index = other.index;
            data.title = other.title;
            data.message = other.message;
            data.backupUserId = other.backupUserId;
            return data;
        }

        @Override
        public String toString() {
            return "OOOData{startTime=" + this.startTime + ", endTime=" + this.endTime + ", index=" + this.index + ", title='" + this.title + '\'' + ", message='" + this.message + '\'' + ", backupUserId='" + this.backupUserId + '\'' + '}';
        }
    }

    /**
     * Callbacks to the host for cancelling, closing and editing a message.
     */
    interface OooListener {

        void onCancel();

        void onClose();

        void onMessageSelected(PresenceMessage entity);
    }
}
