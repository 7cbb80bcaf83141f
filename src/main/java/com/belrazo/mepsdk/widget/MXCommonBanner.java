/*
 * A ConstraintLayout banner that shows an icon, a title and a subtitle, with a close control that
 * hides the whole banner. Both constructors run the same setup. It inflates the layout into this
 * view and caches the three child views that the setters write to, so the setters rely on that
 * layout providing those ids.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.resources.LayoutRes;
import app.resources.ViewIds;

public class MXCommonBanner extends ConstraintLayout {

    private ImageView iconView;
    private TextView titleView;
    private TextView subtitleView;

    public MXCommonBanner(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public MXCommonBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    private void initView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as the root attaches the layout and returns this banner itself, so
        // the click listener and the lookups below act on the banner.
        View view = inflater.inflate(LayoutRes.mx_common_banner, this);
        // The no-op listener makes the banner clickable, so taps on its body are taken by the
        // banner and do nothing.
        view.setOnClickListener(MXCommonBanner::ignoreClick);

        iconView = view.findViewById(ViewIds.banner_icon);
        titleView = view.findViewById(ViewIds.banner_title);
        subtitleView = view.findViewById(ViewIds.banner_subtitle);

        view.findViewById(ViewIds.banner_close).setOnClickListener(this::hideBanner);
    }

    private static void ignoreClick(View v) {
        //ignore click
    }

    private void hideBanner(View v) {
        // GONE, not INVISIBLE, so the banner gives up its space in the parent; it stays gone until
        // a caller makes it visible again.
        setVisibility(GONE);
    }

    public void setIcon(int res) {
        iconView.setImageResource(res);
    }

    /**
     * Takes a string resource id, unlike setTitle, which takes literal text.
     */
    public void setSubtitle(int res) {
        subtitleView.setText(res);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
