/*
 * A selectable category row with a name and a check icon. Selection is kept in its own field
 * instead of the view's built-in selected state, and its only visible effect is showing or hiding
 * the check icon. Enabling is passed down to the name and icon so they can draw their disabled
 * look.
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

public class MXSupportCategoryItemView extends ConstraintLayout {
    private boolean selected = false;
    private TextView nameView;
    private ImageView iconView;

    public MXSupportCategoryItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXSupportCategoryItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        View v = LayoutInflater.from(context).inflate(LayoutRes.supportCategoryItemView, this);
        nameView = v.findViewById(ViewIds.categoryName);
        iconView = v.findViewById(ViewIds.categoryCheck);
        // Starts unselected, so the check icon is hidden right after inflation.
        setSelected(false);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setCategoryName(String name) {
        nameView.setText(name);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.nameView.setEnabled(enabled);
        this.iconView.setEnabled(enabled);
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        // INVISIBLE rather than GONE keeps the icon's space, so the name does not shift when
        // selection toggles.
        this.iconView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }
}
