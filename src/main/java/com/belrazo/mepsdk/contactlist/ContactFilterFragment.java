/*
 * Lets the user pick one contact filter type and, for type 2, a choice between all and available
 * clients, then returns that choice to the host activity. onCreate reads the starting type and
 * client choice from the fragment arguments. Row taps, the reset button and the client dialog then
 * change mFilterType and mMBInternal, and each change ends in updateViews. updateViews redraws the
 * check icons and enables done only when the choice differs from the arguments. Done finishes the
 * activity with RESULT_OK and both values as extras; the toolbar's navigation finishes it with
 * RESULT_CANCELED.
 */
package com.belrazo.mepsdk.contactlist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.MaterialToolbar;

import dialog.AlertDialogBuilder;
import app.feed.CoreManager;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;

public class ContactFilterFragment extends BaseFragment2 implements View.OnClickListener {
    /**
     * Client choice that matters only for type 2: true means available clients, false means all
     * clients. Taps on the other types and a reset set it back to false.
     */
    boolean mMBInternal = false;
    /**
     * Current filter type. 15 is the default when there are no arguments and after a reset; with
     * 15, no type icon is shown and reset is disabled.
     */
    private int mFilterType = 15;
    private boolean mIsUserPresenceEnabled = true;
    private AlertDialog mSelectServiceDlg;
    private Button mBtnReset;
    private Button mBtnDone;
    private ImageView mIVTypeAll;
    private ImageView mIVTypeFavorites;
    private ImageView mIVTypeMBUsers;
    private ImageView mIVTypeEXTUsers;
    private TextView mTVType;
    private boolean isRestrictedMode = false;

    private boolean readMbInternalArg() {
        return getArguments() != null && getArguments().getBoolean("contact_filter_available_client", false);
    }

    /**
     * When arguments exist but lack the key, Bundle.getInt yields 0, which updateViews matches to
     * no type. isFilterChanged calls this again to compare against the starting value.
     */
    private int readFilterTypeArg() {
        return getArguments() != null ? getArguments().getInt("contact_filter_type") : 15;
    }

    /**
     * Maps the dialog's checked row back to mMBInternal by comparing its title. Row 0 (all
     * clients) gives false and row 1 (available clients) gives true. With no row checked,
     * mMBInternal keeps its value. It returns 2 in every case, so pressing OK always switches the
     * type to 2.
     */
    private int onDlgOptionSelected() {
        if (this.mSelectServiceDlg != null) {
            CharSequence[] titles = new CharSequence[]{this.getString(StringRes.all_clients), this.getString(StringRes.available_clients)};
            int selSvc = this.mSelectServiceDlg.getListView().getCheckedItemPosition();
            CharSequence s;
            if (selSvc != ListView.INVALID_POSITION) {
                s = titles[selSvc];
                if (TextUtils.equals(s, this.getString(StringRes.all_clients))) {
                    this.mMBInternal = false;
                } else if (TextUtils.equals(s, this.getString(StringRes.available_clients))) {
                    this.mMBInternal = true;
                }
            }
        }
        return 2;
    }

    /**
     * Parses as "type changed" OR ("type is 2" AND "client choice changed"). Example: the fragment
     * starts as type 2 with all clients and the user picks available clients. The type stays the
     * same but mMBInternal flips, so this returns true.
     */
    private boolean isFilterChanged() {
        return mFilterType != readFilterTypeArg() || mFilterType == 2 &&
                (mMBInternal != readMbInternalArg());
    }

    /**
     * The type goes in through putSerializable, so it travels as a boxed Integer. The extra keys
     * are the same keys the arguments are read from, so a host can pass the result back as the
     * next arguments.
     */
    private void applyFilterResult() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("contact_filter_type", mFilterType);
        bundle.putBoolean("contact_filter_available_client", mMBInternal);
        Intent data = new Intent();
        data.putExtras(bundle);
        this.getActivity().setResult(Activity.RESULT_OK, data);
        this.getActivity().finish();
    }

    /**
     * Restores the defaults, not the starting arguments, so done stays enabled afterwards if the
     * fragment was opened with a type other than 15.
     */
    private void resetFilter() {
        mFilterType = 15;
        mMBInternal = false;
        updateViews();
    }

    /**
     * Pre-checks the row for the current client choice only when the type is already 2; otherwise
     * -1 leaves every row unchecked. No item listener is set, so the checked row is read only when
     * OK is pressed. setCancelable(false) means only OK or Cancel closes the dialog.
     */
    private void showFilterDialog() {
        String client1 = this.getString(StringRes.all_clients);
        String client2 = this.getString(StringRes.available_clients);
        CharSequence[] items = new CharSequence[]{client1, client2};
        int selected;
        if (this.mFilterType == 2) {
            selected = this.mMBInternal ? 1 : 0;
        } else {
            selected = -1;
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
        builder.setTitle(StringRes.filter_dialog_title)
                .setPositiveButton(StringRes.ok, (dialog, which) -> onDialogOptionSelected(dialog, which))
                .setNegativeButton(StringRes.cancel, (dialog, which) -> onDialogCancel(dialog, which))
                .setSingleChoiceItems(items, selected, null).setCancelable(false);
        mSelectServiceDlg = builder.show();
    }

    private void onDialogOptionSelected(DialogInterface dialog, int which) {
        mFilterType = onDlgOptionSelected();
        updateViews();
    }

    private static void onDialogCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Enables or disables the reset button. Before onViewCreated has found the button, the call
     * does nothing.
     */
    private void setDoneEnabled(boolean enabled) {
        if (mBtnReset != null) {
            mBtnReset.setEnabled(enabled);
        }
    }

    private void onResetClicked(View v) {
        resetFilter();
    }

    private void onCloseClicked(View v) {
        requireActivity().setResult(Activity.RESULT_CANCELED);
        requireActivity().finish();
    }

    /**
     * Must run only after onViewCreated, because the four icons and the label are used without
     * null checks. Each call first hides every icon and resets the label, then shows the one icon
     * for the current type. Type 15 disables reset and each other listed type enables it. The
     * label is hidden when user presence is off or the org is restricted.
     */
    protected void updateViews() {
        mIVTypeAll.setVisibility(View.GONE);
        mIVTypeFavorites.setVisibility(View.GONE);
        mIVTypeMBUsers.setVisibility(View.GONE);
        mIVTypeEXTUsers.setVisibility(View.GONE);
        if (!mIsUserPresenceEnabled || isRestrictedMode) {
            mTVType.setVisibility(View.GONE);
        }
        mTVType.setText(StringRes.all_clients);
        if (mFilterType == 15) {
            setDoneEnabled(false);
        } else if (mFilterType == 1) {
            mIVTypeAll.setVisibility(View.VISIBLE);
            setDoneEnabled(true);
        } else if (mFilterType == 4) {
            mIVTypeFavorites.setVisibility(View.VISIBLE);
            setDoneEnabled(true);
        } else if (mFilterType == 2) {
            mIVTypeMBUsers.setVisibility(View.VISIBLE);
            if (mMBInternal) {
                mTVType.setText(StringRes.available_clients);
            } else {
                mTVType.setText(StringRes.all_clients);
            }
            setDoneEnabled(true);
        } else if (mFilterType == 8) {
            mIVTypeEXTUsers.setVisibility(View.VISIBLE);
            setDoneEnabled(true);
        }
        // Done follows isFilterChanged, so going back to the starting selection disables it again.
        if (mBtnDone != null) {
            mBtnDone.setEnabled(isFilterChanged());
        }
    }

    /**
     * Types 1, 4 and 8 apply at once and clear the client choice. Type 2 applies at once with all
     * clients when presence is off or the org is restricted. Otherwise the dialog asks for the
     * client choice, and type 2 applies only when OK is pressed.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.filter_type_1) {
            mFilterType = 1;
            mMBInternal = false;
            this.updateViews();
        } else if (id == ViewIds.filter_type_4) {
            mFilterType = 4;
            mMBInternal = false;
            this.updateViews();
        } else if (id == ViewIds.filter_type_2) {
            if (!mIsUserPresenceEnabled || isRestrictedMode) {
                mFilterType = 2;
                mMBInternal = false;
                this.updateViews();
            } else {
                this.showFilterDialog();
            }
        } else if (id == ViewIds.filter_type_8) {
            mFilterType = 8;
            mMBInternal = false;
            this.updateViews();
        } else if (id == ViewIds.btn_done) {
            this.applyFilterResult();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFilterType = readFilterTypeArg();
        mMBInternal = readMbInternalArg();
        if (getArguments() != null) {
            mIsUserPresenceEnabled = getArguments().getBoolean("is_User_Presence_Enabled", true);
        }
        isRestrictedMode = CoreManager.getInstance().getUserManager().getCurrentGroup().isRestrictedOrg();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(LayoutRes.fragment_contact_filter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MaterialToolbar toolbar = view.findViewById(ViewIds.toolbar);
        MenuItem btnDoneMenuItem = toolbar.getMenu().findItem(ViewIds.menu_reset);
        mBtnReset = btnDoneMenuItem.getActionView().findViewById(ViewIds.btn_reset);
        mBtnReset.setText(StringRes.reset);
        mBtnReset.setOnClickListener(this::onResetClicked);
        this.setDoneEnabled(false);
        toolbar.setNavigationOnClickListener(this::onCloseClicked);
        mBtnDone = view.findViewById(ViewIds.btn_done);
        mBtnDone.setOnClickListener(this);
        View stepBusiness = view.findViewById(ViewIds.filter_type_1);
        stepBusiness.setOnClickListener(this);
        View stepProject = view.findViewById(ViewIds.filter_type_4);
        stepProject.setOnClickListener(this);
        View stepTeam = view.findViewById(ViewIds.filter_type_2);
        stepTeam.setOnClickListener(this);
        View layoutExtUsers = view.findViewById(ViewIds.filter_type_8);
        layoutExtUsers.setOnClickListener(this);
        View layoutExtUsersDesc = view.findViewById(ViewIds.filter_type_8_desc);
        // The external-users row and its description are shown only when the profile settings'
        // isExternal() returns true.
        layoutExtUsers.setVisibility(MyProfileInteractorImpl.getInstance().getSettings().isExternal() ? View.VISIBLE : View.GONE);
        layoutExtUsersDesc.setVisibility(MyProfileInteractorImpl.getInstance().getSettings().isExternal() ? View.VISIBLE : View.GONE);
        mIVTypeAll = view.findViewById(ViewIds.iv_filter_type_1);
        mIVTypeFavorites = view.findViewById(ViewIds.iv_filter_type_4);
        mIVTypeMBUsers = view.findViewById(ViewIds.iv_filter_type_2);
        mIVTypeEXTUsers = view.findViewById(ViewIds.iv_filter_type_8);
        mTVType = view.findViewById(ViewIds.tv_filter_type);
        // Runs last because it needs the icons and the label assigned above.
        this.updateViews();
    }
}
