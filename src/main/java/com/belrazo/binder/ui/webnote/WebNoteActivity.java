/*
 * Hosts the web note editor fragment and takes over the back key so that unsaved edits are not
 * dropped silently. Back first locks orientation and asks the fragment to save and wait. It then
 * either cancels a clean editor or shows a discard/cancel dialog. Each path unlocks orientation
 * when it ends, and the dialog path does so only once a button is pressed.
 */
package com.belrazo.binder.ui.webnote;

import android.content.DialogInterface;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.pagesettings.WebNoteFragment;
import com.belrazo.util.Log;

import dialog.AlertDialogBuilder;

import app.resources.StringRes;

/**
 * The WebNoteActivity class. Wrap the WebNoteFragment.
 */

public class WebNoteActivity extends com.belrazo.binder.ui.common.MXStackActivity {
    private static final String TAG = WebNoteActivity.class.getSimpleName();

    @Override
    public void onBackPressed() {
        // Locked before saving; every path below releases it, and the dirty path does so only
        // later, from a dialog button.
        AndroidUtils.lockOrientation(true, this);
        WebNoteFragment fragment = (WebNoteFragment) findFragmentByTag("fragment_tag_primary");
        if (fragment != null) {
            // saveAndWait runs before dirty is read, so the flag reflects the state after the save
            // attempt.
            fragment.saveAndWait();
            if (fragment.dirty) {
                // The editor is dirty, you should ask the user to make decide whether to confirm
                // to quit & discard the changes.
                Log.d(TAG, "The editor is dirty.");
                new AlertDialogBuilder(this)
                        .setMessageRes(StringRes.unsaved_changes_message)
                        .setPositiveButton(StringRes.discard,
                                (dialog, which) -> onPositiveClick(fragment, dialog, which))
                        .setNegativeButton(StringRes.cancel,
                                (dialog, which) -> onNegativeClick(dialog, which)).showDialog();
                // Returns with orientation still locked; onPositiveClick or onNegativeClick
                // releases it.
                return;
            } else {
                fragment.cancel();
            }
        }

        // When no fragment is found, the method only locks and then immediately unlocks.
        AndroidUtils.lockOrientation(false, this);
    }

    private void onPositiveClick(WebNoteFragment fragment, DialogInterface dialog, int which) {
        AndroidUtils.lockOrientation(false, this);
        // The user confirmed to quit & discard changes
        fragment.cancel();
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        AndroidUtils.lockOrientation(false, this);
        // Do nothing now
    }

    @Override
    protected boolean isForceFullscreen() {
       return true;
    }

    @Override
    protected boolean isLandscapeLocked() {
        return true;
    }

}
