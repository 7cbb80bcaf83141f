/*
 * Opens a contact-support screen. startWithTipOff launches it with a tip-off flag in the intent,
 * and onCreate reads the flag and adds a ContactSupportFragment under a fixed tag in the Gc
 * container.
 */
package com.belrazo.mepsdk.support;

import app.ui.BaseActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import account.ContactSupportFragment;

import app.resources.LayoutRes;
import app.resources.ViewIds;

public class SupportActivity extends BaseActivity {

    /**
     * Starts this Activity.
     *
     * @param context
     * @param tipOffEnabled
     */
    public static void startWithTipOff(Context context, boolean tipOffEnabled) {
        Intent i = new Intent(context, SupportActivity.class);
        i.putExtra("tip_off_enabled", tipOffEnabled);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.a0);

        FragmentManager fm = getSupportFragmentManager();
        // The tag lookup finds a fragment restored after recreation, so a second copy is not
        // added.
        Fragment fragment = fm.findFragmentByTag("ContactSupportFragment");

        // Defaults to false when there is no intent or the extra is absent.
        boolean tipOffEnabled = false;
        Intent intent = getIntent();
        if (intent != null) {
            tipOffEnabled = getIntent().getBooleanExtra("tip_off_enabled", false);
        }

        if (fragment == null) {
            // The flag is used only when the fragment is first created; a restored fragment keeps
            // the arguments it was built with.
            fragment = ContactSupportFragment.newInstance(tipOffEnabled);
            fm.beginTransaction().add(ViewIds.Gc, fragment, "ContactSupportFragment").commit();
        }
    }
}
