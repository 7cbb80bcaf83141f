/*
 * Builds Material snackbars anchored at the bottom centre (gravity 81, which is BOTTOM |
 * CENTER_HORIZONTAL), with 8dp side and bottom margins. Every factory calls Snackbar.make and then
 * adjusts layout params on the snackbar's root view through one of two margin helpers; the
 * progress-icon path instead puts a spinning icon on the action button and leaves the layout
 * unchanged. The make methods return an unshown snackbar, while the show methods and the two
 * bottom-margin and custom-view variants also call show().
 */
package com.belrazo.mepsdk.util2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicatorSpec;
import com.google.android.material.progressindicator.IndeterminateDrawable;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.Snackbar.SnackbarLayout;

import app.ApplicationDelegate;
import app.res.StyleIds;
import app.resources.ViewIds;

public class SnackbarUtils {
    /**
     * Uses the application context's density and rounds to the nearest pixel, so 8dp at density
     * 2.75 gives 22px.
     */
    private static int dpToPx(float dp) {
        return Math.round(ApplicationDelegate.getAppContext().getResources().getDisplayMetrics().density * dp);
    }

    /**
     * With showProgressIcon true, only the icon is added; gravity and margins are left at the
     * snackbar's defaults, because addProgressIcon applies them only on its other branch.
     */
    public static Snackbar makeSnackbar(Context c, View view, String text, int length, boolean showProgressIcon) {
        if (showProgressIcon) {
            return addProgressIcon(c, Snackbar.make(view, text, length), 81, showProgressIcon);
        }
        return setGravityAndMargins(Snackbar.make(view, text, length), 81);
    }

    private static Snackbar addProgressIcon(Context c, Snackbar snackbar, int gravity, boolean showProgressIcon) {
        if (showProgressIcon) {
            // The icon is added only when the action view is a MaterialButton; otherwise the
            // snackbar is returned unchanged.
            Button snackbarActionView = (Button) ((SnackbarLayout) snackbar.getView()).findViewById(ViewIds.snackbarAction);
            if (snackbarActionView instanceof MaterialButton) {
                // A circular indeterminate drawable built from the snackbarProgressStyle style
                // becomes the button icon, placed at the start of its text.
                CircularProgressIndicatorSpec spec = new CircularProgressIndicatorSpec(c, null, 0, StyleIds.snackbarProgressStyle);
                IndeterminateDrawable<CircularProgressIndicatorSpec> progressDrawable = IndeterminateDrawable.createCircularDrawable(c, spec);
                MaterialButton snackbarIconActionView = (MaterialButton) snackbarActionView;
                snackbarIconActionView.setIcon(progressDrawable);
                snackbarIconActionView.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
                // The action button is shown even though no action text or listener is set.
                snackbarActionView.setVisibility(View.VISIBLE);
            }
        } else {
            setGravityAndMargins(snackbar, gravity);
        }
        return snackbar;
    }

    public static Snackbar makeSnackbarFromResId(View view, int textResId, int length) {
        return makeFloatingSnackbar(view, view.getContext().getResources().getString(textResId), length);
    }

    public static Snackbar showSnackbarWithBottomMargin(View view, int textResId, int length, int bottomMargin) {
        Snackbar snackbar = Snackbar.make(view, view.getContext().getResources().getString(textResId), length);
        setGravityAndMarginsWithOffset(snackbar, 81, bottomMargin);
        snackbar.show();
        return snackbar;
    }

    /**
     * The snackbar text is empty and customView is appended after the layout's existing children,
     * so both stay inside the snackbar layout.
     */
    public static Snackbar makeSnackbarWithCustomView(View view, int length, int bottomMargin, View customView) {
        Snackbar snackbar = Snackbar.make(view, "", length);
        setGravityAndMarginsWithOffset(snackbar, 81, bottomMargin);
        ((SnackbarLayout) snackbar.getView()).addView(customView);
        snackbar.show();
        return snackbar;
    }

    public static Snackbar makeFloatingSnackbar(View view, String text, int length) {
        return setGravityAndMargins(Snackbar.make(view, text, length), 81);
    }

    /**
     * CoordinatorLayout params are edited in place. Any other params are replaced by new
     * FrameLayout params that copy only width and height, so other fields of the old params are
     * not carried over.
     */
    private static Snackbar setGravityAndMargins(Snackbar snackbar, int gravity) {
        ViewGroup.LayoutParams params = snackbar.getView().getLayoutParams();
        if (params instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) params;
            p.gravity = gravity;
            p.bottomMargin = dpToPx(8.0f);
            p.leftMargin = dpToPx(8.0f);
            p.rightMargin = dpToPx(8.0f);
            snackbar.getView().setLayoutParams(params);
        } else {
            FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(params.width, params.height);
            p2.gravity = gravity;
            p2.bottomMargin = dpToPx(8.0f);
            p2.leftMargin = dpToPx(8.0f);
            p2.rightMargin = dpToPx(8.0f);
            snackbar.getView().setLayoutParams(p2);
        }
        return snackbar;
    }

    /**
     * Same as setGravityAndMargins, except that bottomOffset pixels are added to the 8dp bottom
     * margin; with density 2 and an offset of 100 the margin is 116px.
     */
    private static Snackbar setGravityAndMarginsWithOffset(Snackbar snackbar, int gravity, int bottomOffset) {
        ViewGroup.LayoutParams params = snackbar.getView().getLayoutParams();
        if (params instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) params;
            p.gravity = gravity;
            p.bottomMargin = dpToPx(8.0f) + bottomOffset;
            p.leftMargin = dpToPx(8.0f);
            p.rightMargin = dpToPx(8.0f);
            snackbar.getView().setLayoutParams(params);
        } else {
            FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(params.width, params.height);
            p2.gravity = gravity;
            p2.bottomMargin = dpToPx(8.0f) + bottomOffset;
            p2.leftMargin = dpToPx(8.0f);
            p2.rightMargin = dpToPx(8.0f);
            snackbar.getView().setLayoutParams(p2);
        }
        return snackbar;
    }

    public static Snackbar showSnackbarFromResId(View view, int textResId, int length) {
        return showSnackbar(view, view.getContext().getResources().getString(textResId), length);
    }

    public static Snackbar showSnackbar(View view, String text, int length) {
        return showSnackbarAtGravity(Snackbar.make(view, text, length), 81);
    }

    private static Snackbar showSnackbarAtGravity(Snackbar snackbar, int gravity) {
        setGravityAndMargins(snackbar, gravity);
        snackbar.show();
        return snackbar;
    }
}
