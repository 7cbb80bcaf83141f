/*
 * Shows a switch that mirrors the profile interactor's archived flag. When the user toggles it,
 * the opposite of the switch state is written through setSilent. An offline toggle is reverted
 * without writing, and a dialog is shown. Back navigation clears the interactor cache and finishes
 * the activity.
 */
package com.belrazo.mepsdk.clientgroup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;

import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.ui.BaseFragment3;

import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.AndroidUtils;

public class SwitchSettingsFragment extends BaseFragment3 {
    private SwitchCompat switchView;
    private Toolbar toolbar;

    private void refreshSwitch() {
        if (this.switchView != null) {
            // Reads the archived flag from the interactor singleton each time.
            this.switchView.setChecked(MyProfileInteractorImpl.getInstance().isArchived());
        }
    }

    private void toggleSetting() {
        if (this.switchView != null) {
            if (!AndroidUtils.isNetworkConnected(getActivity())) {
                // The listener is removed before the revert so that setChecked does not re-enter
                // toggleSetting. Without this, the revert would trigger another offline check and
                // another dialog. The listener is attached again afterwards.
                this.switchView.setOnCheckedChangeListener(null);
                refreshSwitch();
                this.switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    toggleSetting();
                });
                AndroidUtils.showDialogWithButtons(getActivity(), null);
                return;
            }

            // The value is inverted: turning the switch on calls setSilent(false).
            MyProfileInteractorImpl.getInstance().setSilent(!this.switchView.isChecked());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_switch_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.toolbar = (Toolbar)view.findViewById(ViewIds.toolbar);
        this.toolbar.setNavigationOnClickListener(v -> {
            MyProfileInteractorImpl.getInstance().clearCache();
            // Assumes the fragment is still attached when the click arrives.
            getActivity().finish();
        });

        this.switchView = (SwitchCompat)view.findViewById(ViewIds.settings_switch);
        // Syncing before the listener is attached keeps the initial state from triggering a write.
        refreshSwitch();
        this.switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            toggleSetting();
        });
    }
}
