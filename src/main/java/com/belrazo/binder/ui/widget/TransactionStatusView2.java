/*
 * Shows a transaction status as a text label on a coloured rounded background. init inflates the
 * layout into this view, caches the label and gives the view its own mutable background drawable.
 * Each show method and setStatus then recolour that GradientDrawable and set the label's colour
 * and text. Only setStatus changes visibility, and it hides the view for a null status.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belrazo.binder.model.entity.BinderTransaction;

import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import theme.ThemeColors;

/**
 * Transaction status
 */
public class TransactionStatusView2 extends LinearLayout {
    private TextView statusText;

    public TransactionStatusView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        // With attachToRoot true, the inflated children are added directly under this
        // LinearLayout.
        LayoutInflater.from(context).inflate(LayoutRes.transactionStatusView, this, true);
        statusText = super.findViewById(ViewIds.transactionStatusText);
        setBackgroundResource(ResourceIdsMain.transactionStatusBackground);
        // mutate gives this view its own drawable state, so the later setColor calls do not
        // recolour other views that use the same background resource.
        getBackground().mutate();
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void showDangerStatus() {
        // The background is cast to GradientDrawable here and in every other status method, so the
        // background resource must be a shape drawable or these calls throw ClassCastException.
        GradientDrawable gradientDrawable = (GradientDrawable) this.getBackground();
        gradientDrawable.setColor(ContextCompat.getColor(getContext(),
                ColorRes.transactionStatusDanger));
        // This gives the same result as showStatus(ColorRes.transactionStatusDanger,
        // StringRes.dangerStatusLabel).
        statusText.setTextColor(getResources().getColor(ColorRes.transactionStatusText));
        statusText.setText(getResources().getString(StringRes.dangerStatusLabel));
    }

    public void showInfoStatus() {
        GradientDrawable gradientDrawable = (GradientDrawable) this.getBackground();
        // The info colours are resolved from the theme through the label view rather than from
        // fixed colour resources.
        gradientDrawable.setColor(ThemeColors.resolveViewColor(statusText, ColorIds.infoBackgroundColor));
        statusText.setTextColor(ThemeColors.resolveViewColor(statusText, ColorIds.infoTextColor));
        statusText.setText(getResources().getString(StringRes.infoStatusLabel));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void setStatus(BinderTransaction.DisplayStatus status) {
        if (status != null) {
            super.setVisibility(View.VISIBLE);
            // The text colour is reset to the default first, so only the "info" branch needs to
            // override it; this also undoes an info colour left by an earlier call.
            statusText.setTextColor(getResources().getColor(ColorRes.transactionStatusText));
            GradientDrawable gradientDrawable = (GradientDrawable) this.getBackground();
            // Style matching ignores case. A null or unknown style leaves the background colour
            // from the previous call, or the resource's own colour, while the text is still
            // replaced.
            if ("success".equalsIgnoreCase(status.style)) {
                gradientDrawable.setColor(ContextCompat.getColor(getContext(),
                        ColorRes.transactionStatusSuccess));
            } else if ("danger".equalsIgnoreCase(status.style)) {
                gradientDrawable.setColor(ContextCompat.getColor(getContext(),
                        ColorRes.transactionStatusDanger));
            } else if ("info".equalsIgnoreCase(status.style)) {
                gradientDrawable.setColor(ThemeColors.resolveViewColor(statusText, ColorIds.infoBackgroundColor));
                statusText.setTextColor(ThemeColors.resolveViewColor(statusText, ColorIds.infoTextColor));
            } else if ("warning".equalsIgnoreCase(status.style)) {
                gradientDrawable.setColor(ContextCompat.getColor(getContext(),
                        ColorRes.transactionStatusWarning));
            } else if ("expired".equalsIgnoreCase(status.style)) {
                // "expired" reuses the info background but keeps the default text colour.
                gradientDrawable.setColor(ThemeColors.resolveViewColor(statusText, ColorIds.infoBackgroundColor));
            }

            statusText.setText(status.text);
        } else {
            super.setVisibility(View.GONE);
        }
    }

    public void showCompleted() {
        // These helpers do not change visibility, so nothing shows while an earlier
        // setStatus(null) has left the view GONE.
        showStatus(ColorRes.transactionStatusSuccess, StringRes.completed);
    }

    public void showCancelled() {
        showStatus(ColorRes.transactionStatusDanger, StringRes.canceled);
    }

    public void showTrashed() {
        showStatus(ColorRes.transactionStatusDanger, StringRes.trashed);
    }

    private void showStatus(int colorRes, int textRes) {
        GradientDrawable gradientDrawable = (GradientDrawable) this.getBackground();
        gradientDrawable.setColor(ContextCompat.getColor(getContext(), colorRes));
        // The text colour is reset on each call, so switching from the info style back to a fixed
        // status restores the default colour.
        statusText.setTextColor(getResources().getColor(ColorRes.transactionStatusText));
        statusText.setText(getResources().getString(textRes));
    }
}
