/*
 * Shows a screen whose toolbar serves as the action bar, with an up arrow and the title from
 * string tw. Pressing the navigation icon goes back through onBackPressed.
 */
package com.belrazo.mepsdk.subscription;

import app.ui.BaseActivity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;

public class SubscriptionsActivity extends BaseActivity {

    private Toolbar toolbar;

    private void onNavigationClicked(View v) {
        onBackPressed();
    }

    /**
     * This helper function used to provide start Activity intent of this Activity
     *
     * @param context
     * @return
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SubscriptionsActivity.class);
        // An Application context has no task, so the new-task flag is needed to launch from it.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.Z);

        toolbar = findViewById(ViewIds.ry);
        // setSupportActionBar must run first; before it, getSupportActionBar has no toolbar-backed
        // bar to return.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // This runs after the toolbar becomes the action bar, so the title is shown in the
        // toolbar.
        setTitle(StringRes.tw);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);
    }
}
