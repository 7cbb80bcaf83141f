/*
 * Hosts a detail screen for one Page carried in the launching intent. createIntent stores the Page
 * under "data", and onCreate reads it back to title the toolbar and passes it to a
 * SubscriptionDetailFragment placed in the G8 container. When AndroidUtils.isSupported() holds,
 * window insets are applied as margins: the top inset goes on the toolbar and the bottom inset on
 * the container.
 */
package com.belrazo.mepsdk.subscription;

import app.ui.BaseActivity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.ViewKt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.binderlist.Page;
import com.belrazo.mepsdk.helpers.ViewMarginUtils;
import com.belrazo.mepsdk.helpers.WindowEdgeUtils;

import app.resources.LayoutRes;
import app.resources.ViewIds;

public class GeneralFeedDetailActivity extends BaseActivity {
    private MaterialToolbar toolbar;

    /**
     * This helper function used to provide start Activity intent of this Activity
     *
     * @param context
     * @return
     */
    public static Intent createIntent(Context context, Page page) {
        Intent intent = new Intent(context, GeneralFeedDetailActivity.class);
        // An Application context has no task of its own, so Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from it; an Activity context launches into
        // its current task.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The key "data" must match the one onCreate reads back with getParcelableExtra.
        intent.putExtra("data", page);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.G);

        // The toolbar field is set here, before the inset callback is registered, because
        // applyWindowInsets reads it.
        toolbar = findViewById(ViewIds.ry);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);

        if (AndroidUtils.isSupported()) {
            View v = findViewById(ViewIds.G8);
            // The lambda captures the container view so each inset update can reach both the
            // toolbar and the container.
            WindowEdgeUtils.applyEdgeToEdge(this, (top, bottom) -> {
                applyWindowInsets(v, top, bottom);
            });
        }

        // 初始化参数
        if (getIntent() != null) {
            // The page can be null here, and the fragment is then still created with a null page;
            // only the title is skipped.
            Page page = getIntent().getParcelableExtra("data");
            if (page != null) {
                toolbar.setTitle(page.getName());
            }

            // After recreation the fragment manager restores the earlier fragment into G8, so this
            // check keeps a second one from being stacked on top.
            if (getSupportFragmentManager().findFragmentById(ViewIds.G8) == null) {
                Fragment rootFragment = SubscriptionDetailFragment.newInstance(page);
                FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
                tr.add(ViewIds.G8, rootFragment);
                tr.commit();
            }
        }
    }

    private void onNavigationClicked(View v) {
        onBackPressed();
    }

    private void applyWindowInsets(View v, int insetTop, int insetBottom) {
        // Only the top margin is replaced, and the other three are kept. For example, a 48px top
        // inset gives the toolbar a top margin of 48 with its left, right and bottom margins
        // unchanged.
        ViewMarginUtils.setMargins(toolbar, ViewKt.getMarginLeft(toolbar), insetTop, ViewKt.getMarginRight(toolbar), ViewKt.getMarginBottom(toolbar));
        ViewMarginUtils.setMargins(v, ViewKt.getMarginLeft(v), ViewKt.getMarginTop(v), ViewKt.getMarginRight(v), insetBottom);
    }
}
