/*
 * A sign-field chip made of an icon, a check icon and a label, inflated into this FrameLayout.
 * bind stores the fill and icon colors and then calls setEnabled, which redraws the background,
 * icon visibility and tints from the stored state. Enabled fields get a rounded fill in their
 * color, and disabled fields use a fixed background resource. Only a Context constructor is
 * declared, so instances are created in code.
 */
package app.signature;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.ApplicationDelegate;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.ViewIds;

public class SignFieldView extends FrameLayout {
    private LayoutInflater inflater;
    private View root;
    private ImageView icon;
    private ImageView checkIcon;
    private TextView label;
    private int color;
    private int iconColor;

    public SignFieldView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        inflater = LayoutInflater.from(context);
        root = inflater.inflate(LayoutRes.view_sign_field, this);
        icon = root.findViewById(ViewIds.sign_field_icon);
        checkIcon = root.findViewById(ViewIds.sign_field_check);
        label = root.findViewById(ViewIds.sign_field_label);
    }

    /**
     * The colors are stored before setEnabled runs, so the new background and tint use them. The
     * icon resource goes to the check icon, not to icon.
     */
    public void bind(String name, int iconRes, int color, int iconColor, boolean enabled) {
        if (label != null) {
            label.setText(name);
        }
        if (checkIcon != null) {
            checkIcon.setImageResource(iconRes);
        }
        this.color = color;
        this.iconColor = iconColor;
        setEnabled(enabled);
    }

    public int getSignColor() {
        return color;
    }

    /**
     * Reads the name back from the label, so it reflects the last bind.
     */
    public String getSignFieldName() {
        return label.getText().toString();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Text and check icon use the same enabled or disabled color.
        int textColor = ApplicationDelegate.getColorFromRes(enabled ? ColorRes.sign_field_enabled : ColorRes.sign_field_disabled);
        int checkIconColor = ApplicationDelegate.getColorFromRes(enabled ? ColorRes.sign_field_enabled : ColorRes.sign_field_disabled);
        if (root != null) {
            if (enabled) {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(color);
                // The corner radius reuses the sign border size dimension, and the 1-pixel stroke
                // matches the fill color.
                drawable.setCornerRadius(ApplicationDelegate.getDimensionPixels(DimenRes.sign_border_size));
                drawable.setStroke(1, color);
                root.setBackgroundDrawable(drawable);
            } else {
                root.setBackgroundResource(ResourceIdsMain.sign_field_disabled_background);
            }
        }
        if (icon != null) {
            // INVISIBLE rather than GONE keeps the icon's space, so the label does not shift when
            // the field is disabled.
            icon.setVisibility(enabled ? VISIBLE : INVISIBLE);
            icon.setColorFilter(iconColor);
        }
        if (checkIcon != null) {
            checkIcon.setColorFilter(checkIconColor);
        }
        if (label != null) {
            label.setTextColor(textColor);
        }
    }
}
