/*
 * Shows a switch for the digest email setting read from the profile interactor and sends the
 * user's change through setPublic with a callback. A refreshing flag, rather than removing the
 * listener, keeps programmatic setChecked calls from counting as user toggles. When offline, or
 * when the write reports an error, the switch is reset from the stored settings; offline also
 * shows a dialog. The toolbar becomes the action bar, and its home item clears the interactor
 * cache and finishes the activity.
 */
package com.belrazo.mepsdk.clientgroup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;

import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.ViewIds;
import app.ui.BaseFragment3;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.AndroidUtils;

public class ToggleSettingsFragment extends BaseFragment3 {
    private SwitchCompat switchView;
    private Toolbar toolbar;
    /**
     * True only during refreshSwitch's setChecked call, and onSwitchChanged ignores events while
     * it is set.
     */
    private boolean refreshing;

    /**
     * Requires an AppCompatActivity host, and relies on setSupportActionBar leaving a non-null
     * action bar.
     */
    private void setupToolbar() {
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(ResourceIdsMain.ic_back);

        }
    }

    private void refreshSwitch() {
        if (this.switchView != null) {
            this.refreshing = true;
            // If the stored value already equals the switch state, setChecked fires no change at
            // all.
            this.switchView.setChecked(MyProfileInteractorImpl.getInstance().getSettings().isDigestEmailEnabled());
            this.refreshing = false;
        }
    }

    private void toggleSetting() {
        if (this.switchView != null) {
            if (!AndroidUtils.isNetworkConnected(getActivity())) {
                // Resets the switch to the stored value; the refreshing flag keeps this from
                // counting as a user toggle.
                refreshSwitch();
                AndroidUtils.showDialogWithButtons(getActivity(), null);
                return;
            }

            // The switch state is passed straight through. Success leaves the switch where the
            // user put it. On error the stored setting is re-read: for example, if the user turns
            // it on and the stored value is still off, the switch goes back off without a second
            // write.
            MyProfileInteractorImpl.getInstance().setPublic(this.switchView.isChecked(), new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    refreshSwitch();
                }
            });
        }
    }

    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        if (this.refreshing) {
            return;
        }
        toggleSetting();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected receives the home item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_toggle_settings, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button that setupToolbar enables reports this id.
        if (item.getItemId() == android.R.id.home) {
            MyProfileInteractorImpl.getInstance().clearCache();
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.toolbar = (Toolbar)view.findViewById(ViewIds.toolbar);

        // The toolbar must be looked up before setupToolbar installs it.
        setupToolbar();

        this.switchView = (SwitchCompat)view.findViewById(ViewIds.settings_switch);

        // Syncing before the listener is attached keeps the initial state from triggering a write.
        refreshSwitch();

        this.switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onSwitchChanged(buttonView, isChecked);
        });
    }
}
