/*
 * Hosts a single PresenceHostFragment under the tag "EditPresenceActivity", passing it the
 * launching intent's extras as arguments, and sends the Back key to that fragment's goBack. The
 * static starter puts the fragment index into those extras, so the fragment reads it from its
 * arguments.
 */
package com.belrazo.mepsdk.profile.presence;

import app.ui.BaseActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ooo.ui.PresenceHostFragment;

import app.resources.LayoutRes;
import app.resources.ViewIds;

public class EditPresenceActivity extends BaseActivity {
    /**
     * The index travels as the "fragment_index" extra; onCreate copies every intent extra into the
     * fragment's arguments, so this value reaches PresenceHostFragment.
     */
    public static void startWithFragmentIndex(Context context, int fragmentIndex) {
        Intent intent = new Intent(context, EditPresenceActivity.class);
        intent.putExtra("fragment_index", fragmentIndex);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back never finishes the activity here: it does
        // something only when the tagged fragment is found and is a PresenceHostFragment.
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("EditPresenceActivity");
        if (fragment instanceof PresenceHostFragment) {
            ((PresenceHostFragment) fragment).goBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing false lets the layout draw behind the system bars instead of being inset by
        // them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(LayoutRes.activity_edit_presence);
        Fragment fragment = new PresenceHostFragment();
        if (null != getIntent()) {
            fragment.setArguments(getIntent().getExtras());
        }
        // After a recreation the FragmentManager restores the fragment under the same tag, so
        // adding it again would stack a duplicate; the fragment built above is then simply
        // discarded.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(ViewIds.fragment_container, fragment, "EditPresenceActivity")
                    .commit();
        }
    }
}
