/*
 * Toggles a text view between three lines cut with an end ellipsis and no line limit: each
 * constructor calls init, which sets the collapsed look and makes the view its own click listener,
 * and every tap flips the expanded flag through setExpanded.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that shows its first lines ending in an ellipsis, and the whole text once tapped;
 * a second tap collapses it again.
 */
public class ExpandableTextView extends AppCompatTextView implements View.OnClickListener {
    private static final int COLLAPSED_LINES = 3;

    private boolean expanded;

    public ExpandableTextView(Context context) {
        super(context);
        init();
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setEllipsize(TextUtils.TruncateAt.END);
        setMaxLines(COLLAPSED_LINES);
        // A later setOnClickListener call by a caller replaces this listener, and taps then no
        // longer toggle.
        setOnClickListener(this);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Integer.MAX_VALUE lifts the line limit.
        setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
    }

    @Override
    public void onClick(View v) {
        setExpanded(!expanded);
    }
}
