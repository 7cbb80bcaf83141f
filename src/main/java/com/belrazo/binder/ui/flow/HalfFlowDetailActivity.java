/*
 * Shows the stack activity as an overlay: the window background is made transparent, and a dismiss
 * view, made visible here, finishes the activity when tapped. isLandscapeLocked returns true, and
 * transition animations are dropped on pause.
 */
package com.belrazo.binder.ui.flow;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.resources.ViewIds;

import com.belrazo.binder.ui.common.MXStackActivity;

public class HalfFlowDetailActivity extends MXStackActivity {

    private View dismissView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Color 0 is fully transparent, so whatever lies beneath shows around the content.
        window.setBackgroundDrawable(new ColorDrawable(0));
        dismissView = findViewById(ViewIds.dismissView);
        dismissView.setVisibility(View.VISIBLE);
        dismissView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    protected boolean isLandscapeLocked() {
        return true;
    }
}
