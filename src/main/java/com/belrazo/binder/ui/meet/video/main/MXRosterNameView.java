/*
 * Provides the name strip for a video tile: it inflates its row under the organisation's branding
 * theme, shows a name with an optional status icon, and colours the name by a size class passed
 * in.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import app.branding.OrgBranding;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import com.belrazo.util.Log;

public class MXRosterNameView extends LinearLayout {
    private TextView nameView;
    private ImageView statusIcon;

    public MXRosterNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // Inflating through a ContextThemeWrapper makes the row's views take the branded theme
        // rather than the host's.
        int themeRes = OrgBranding.getInstance().getThemeRes(getContext());
        Context contextWrapper = new ContextThemeWrapper(getContext(), themeRes);
        LayoutInflater inflater = LayoutInflater.from(contextWrapper);
        inflater.inflate(LayoutRes.roster_name_view, this);
        statusIcon = findViewById(ViewIds.roster_status_icon);
        nameView = findViewById(ViewIds.roster_name);
    }

    /**
     * The int is the size class that MXVideoActiveView derives from the video resolution: 2 gives
     * green, 1 gives white, and any other value (0 there) gives red.
     */
    public void updateNameColorForVideoSize(int roster) {
        Log.d("MXRosterNameView", "updateNameColorForVideoSize: videoSize={}", roster);
        if (roster == 2) {
            nameView.setTextColor(Color.GREEN);
        } else if (roster == 1) {
            nameView.setTextColor(Color.WHITE);
        } else {
            nameView.setTextColor(Color.RED);
        }
    }

    public void setNameAndStatus(String displayName, boolean hasStatus) {
        nameView.setText(displayName);
        // Without a status the icon is GONE, so it takes no room in the row.
        statusIcon.setVisibility(hasStatus ? VISIBLE : GONE);
    }
}
