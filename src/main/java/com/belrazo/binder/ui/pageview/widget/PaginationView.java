/*
 * Compound view that inflates its pagination layout into itself on construction and keeps the
 * text, icon and indicator children for the setters below. The setters check each child for null,
 * so a layout without one of these ids is skipped quietly and does not crash.
 */
package com.belrazo.binder.ui.pageview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.LayoutRes;
import app.resources.ViewIds;

public class PaginationView extends LinearLayout {

    private TextView textView;
    private ImageView imageView;
    private View indicatorView;

    public PaginationView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        final Context ctx = getContext();
        final LayoutInflater inflater = LayoutInflater.from(ctx);
        // Passing this as the root attaches the inflated views directly under this LinearLayout,
        // so the returned root is this view and the lookups below search its new children.
        final View rootView = inflater.inflate(LayoutRes.pagination_view, this);
        textView = rootView.findViewById(ViewIds.pagination_text);
        imageView = rootView.findViewById(ViewIds.pagination_icon);
        indicatorView = rootView.findViewById(ViewIds.pagination_indicator);
    }

    /**
     * Toggles the icon and the indicator together; GONE rather than INVISIBLE so that hidden ones
     * take no space in the row.
     */
    public void setIndicatorVisible(final boolean visible) {
        if (imageView != null) {
            imageView.setVisibility(visible ? VISIBLE : GONE);
        }
        if (indicatorView != null) {
            indicatorView.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void setText(String text) {
        if (textView != null) {
            textView.setText(text);
        }
    }
}
