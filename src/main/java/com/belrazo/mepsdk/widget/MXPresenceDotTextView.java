/*
 * Presents one presence state as coloured text. It draws a tinted dot at the text's start, or, for
 * accessible entries, shows a relative time with no dot. setStatus picks the colour from the
 * status code and chooses the text. setLeftDotIndicator creates the dot drawable once and retints
 * it on later calls.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.helpers.TimeUtils;

import app.res.ResourceIdsMain;

/**
 * Presence dot text view, use the text show content, use the drawableLeft to show the presence dot
 */
public class MXPresenceDotTextView extends AppCompatTextView {

    public MXPresenceDotTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public MXPresenceDotTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void setLeftDotIndicator(int color) {
        // Reuses the dot already set, so repeated status changes only retint it. mutate() on
        // creation keeps the tint from being shared with other drawables loaded from the same
        // resource.
        Drawable drawable = getCompoundDrawables()[0];
        if (drawable == null) {
            drawable = ResourcesCompat.getDrawable(getResources(), ResourceIdsMain.presence_dot, null).mutate();
            // The dot has fixed 8dp square bounds, with 6dp between the dot and the text.
            drawable.setBounds(0, 0, UiUtils.dpToPx(getContext(), 8), UiUtils.dpToPx(getContext(), 8));
            setCompoundDrawablesRelative(drawable, null, null, null);
            setCompoundDrawablePadding(UiUtils.dpToPx(getContext(), 6));
        }
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        // A placeholder status gives the view a colour and text before any setStatus call. It is
        // neither accessible nor customised, so the dot and the standard status text are shown.
        setStatus(new PresenceInteractor.PresenceData("", 300, 0L, 0L, "", false, 0L, false, 0L, null));
    }

    public void setStatus(PresenceInteractor.PresenceData presenceData) {
        int color = TimeUtils.getPresenceColor(getContext(), presenceData.status);

        setTextColor(color);

        if (presenceData.isAccessible()) {
            // Removes the dot. A later non-accessible status then creates a new one, since no
            // compound drawable remains to reuse.
            setCompoundDrawablesRelative(null, null, null, null);
            setText(TimeUtils.formatRelativeTime(presenceData.accessedTime));
        } else {
            setLeftDotIndicator(color);

            // The custom message is used only when the status is customised and the message is
            // non-empty. Otherwise the standard string is built from the status code and title.
            String status = presenceData.customized ? presenceData.message : null;
            if (TextUtils.isEmpty(status)) {
                // Set the standard status text
                setText(TimeUtils.getPresenceStringRes(presenceData.status, presenceData.title));
            } else {
                setText(status);
            }
        }
    }
}
