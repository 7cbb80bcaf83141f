/*
 * An image button with a checked state that is shown as an extra drawable state and survives
 * instance save and restore. The clickMode attribute sets what a click does: 0 always checks, 1
 * toggles, and other values leave the state alone. The state changes before the base click
 * handling runs, so click listeners see the new value.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageButton;

import app.resources.ColorIds;
import app.resources.StyleableRes;

public class CheckableImageButton extends AppCompatImageButton implements Checkable {
    private boolean checked;
    private boolean broadcasting;
    private int clickMode;

    /**
     * Merged into the drawable state while checked, which lets state-list drawables pick their
     * checked variant.
     */
    private static final int[] CHECKED_STATE_SET = {
            ColorIds.state_checked
    };

    public interface OnCheckedChangeListener {
    }

    public CheckableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableRes.CheckableImageButton);

        // Defaults to 1, the toggle mode.
        clickMode = a.getInt(StyleableRes.CheckableImageButton_clickMode, 1);
        setChecked(a.getBoolean(StyleableRes.CheckableImageButton_checked, false));

        a.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so that merging the checked state fits in the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            View.mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast expects the state produced by onSaveInstanceState here; the superclass state is
        // unwrapped before checked is restored.
        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        setChecked(ss.checked);
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.checked = isChecked();
        return ss;
    }

    @Override
    public boolean performClick() {
        if (clickMode == 0) {
            setChecked(true);
        } else if (clickMode == 1) {
            toggle();
        }

        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a real change refreshes the drawable state, so repeated calls with the same value
        // do nothing.
        if (this.checked != checked) {
            this.checked = checked;

            refreshDrawableState();

            if (broadcasting) {
                return;
            }

            broadcasting = false;
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
    }

    static class SavedState extends BaseSavedState {
        boolean checked;

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Written with writeValue as a Boolean after the superclass fields, and read back with
            // readValue at the same position.
            out.writeValue(checked);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            checked = (Boolean)in.readValue(null);
        }
    }
}
