/*
 * Hosts one of two pages under a toolbar: a search page (type 0) or an actions feed (type 1). The
 * page is chosen by the "type" extra that the static factory methods write into the launching
 * intent. onCreate wires the toolbar's back navigation to finish the activity. It then adds the
 * matching fragment unless one of that class already sits in the container, so recreation does not
 * stack a second copy. The app bar's lift-on-scroll target is pointed at the chosen page's
 * scrolling view.
 */
package com.belrazo.mepsdk.overview;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.actions.ActionsOverviewFragment;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.search2.SearchFragment;
import app.ui.BaseActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

public class OverviewActivity extends BaseActivity {
    private MaterialToolbar toolbar;

    /**
     * An Application context has no activity task to join, so starting an activity from it needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private static Intent buildIntent(Context context, int type) {
        Intent intent = new Intent(context, OverviewActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("type", type);
        return intent;
    }

    private void onNavigationClick(View view) {
        finish();
    }

    public static Intent createHomeIntent(Context context) {
        return buildIntent(context, 0);
    }

    public static Intent createFeedIntent(Context context) {
        return buildIntent(context, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.overviewActivity);

        Intent intent = getIntent();
        // Finishes before the toolbar is looked up, so nothing below runs without an intent.
        if (intent == null) {
            finish();
            return;
        }
        toolbar = findViewById(ViewIds.toolbar);

        super.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        AppBarLayout appBarLayout = findViewById(ViewIds.appBar);
        // A missing extra yields -1, which matches neither case and leaves the container empty.
        int type = intent.getIntExtra("type", -1);
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(ViewIds.container);
        switch (type) {
            case 0:
                // On recreation the restored fragment is kept and this whole block is skipped,
                // including the lift target call.
                if (!(fragment instanceof SearchFragment)) {
                    appBarLayout.setLiftOnScrollTargetViewId(ViewIds.scrollView);
                    Fragment searchFragment = new SearchFragment();
                    fm.beginTransaction().add(ViewIds.container, searchFragment).commit();
                }
                break;
            case 1:
                if (!(fragment instanceof ActionsOverviewFragment)) {
                    appBarLayout.setLiftOnScrollTargetViewId(ViewIds.list);
                    Bundle args = new Bundle();
                    args.putBoolean("arg_is_from_overview", true);
                    fragment = new ActionsOverviewFragment();
                    fragment.setArguments(args);
                    fm.beginTransaction().add(ViewIds.container, fragment).commit();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home/up item is routed through onBackPressed rather than finishing
        // directly.
        if (android.R.id.home == item.getItemId()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
