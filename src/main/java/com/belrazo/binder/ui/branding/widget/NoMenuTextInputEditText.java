/*
 * Text input field that blocks the copy/paste toolbar and the cursor insertion handle. The
 * constructor turns off long-click and selection, and the selection action mode is refused.
 * Suggestions are reported as disabled, and each touch-down switches off the handle through
 * reflection.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import java.lang.reflect.Field;

public class NoMenuTextInputEditText extends TextInputEditText {

    public NoMenuTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableTextSelection();
    }

    private void disableTextSelection() {
        setLongClickable(false);
        setTextIsSelectable(false);
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false cancels the action mode, so no selection toolbar appears.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
    }

    private void disableInsertionHandle() {
        try {
            // mEditor is declared on TextView, hence the lookup on TextView.class rather than on
            // this subclass. The flag lives on the package-private android.widget.Editor, which is
            // reached by class name.
            Field field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object editor = field.get(this);

            field = Class.forName("android.widget.Editor").getDeclaredField(
                    "mInsertionControllerEnabled");
            field.setAccessible(true);
            field.set(editor, false);
        } catch (Exception e) {
            // Reflection failed; the default insertion handle stays.
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Done before super.onTouchEvent so the flag is already off while the editor handles
            // this press.
            disableInsertionHandle();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean isSuggestionsEnabled() {
        return false;
    }
}
