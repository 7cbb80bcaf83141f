/*
 * Hosts two account screens in one fragment container. It opens on SwitchAccountFragment, swaps to
 * EditAccountFragment when ActionCallback.onAction fires, and swaps the switch screen back in when
 * back is pressed on the edit screen. Each swap is a replace with no back-stack entry, so
 * onBackPressed routes back presses by hand.
 */
package com.belrazo.mepsdk.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.callback.ActionCallback;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.ui.BaseActivity;

public class AccountActivity extends BaseActivity implements ActionCallback {

    /**
     * Starts the activity with a plain intent that carries no extras.
     */
    public static void launch(Context context) {
        Intent it = new Intent(context, AccountActivity.class);
        context.startActivity(it);
    }

    @Override
    public void onAction() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        EditAccountFragment editAccountFragment = EditAccountFragment.newInstance();
        // The replace is not added to the back stack, so only the check in onBackPressed brings
        // the switch screen back.
        fragmentManager.beginTransaction().replace(ViewIds.fragment_container, editAccountFragment, "EditAccountFragment").commit();
    }

    /**
     * Back from EditAccountFragment returns to the switch-account screen instead of leaving. From
     * any other fragment, or none, back is handled normally.
     */
    @Override
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(ViewIds.fragment_container);
        if (currentFragment instanceof SwitchAccountFragment) {
            super.onBackPressed();
        } else if (currentFragment instanceof EditAccountFragment) {
            showSwitchAccount();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_account);
        // Runs on every creation, including recreation, so the container always starts on the
        // switch screen.
        showSwitchAccount();
    }

    public void showSwitchAccount() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        SwitchAccountFragment switchAccountFragment = SwitchAccountFragment.newInstance();
        fragmentManager.beginTransaction().replace(ViewIds.fragment_container, switchAccountFragment, "SwitchAccountFragment")
            .commit();
    }
}
