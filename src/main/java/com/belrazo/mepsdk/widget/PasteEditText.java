/*
 * An AppCompat text field that changes two kinds of input before the platform handles them. The
 * input connection it gives to keyboards is wrapped, so a one-character backward delete arrives as
 * DEL key events. The context-menu paste and autofill actions go to an optional listener instead
 * of inserting text.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * PasteEditText
 *
 * Paste edit text
 *
 */
public class PasteEditText extends AppCompatEditText {

    /**
     * Set through setPasteListener and may stay null; then paste and autofill do nothing at all.
     */
    private OnPasteListener pasteListener;

    private class DelKeyInputConnection extends InputConnectionWrapper {
        public DelKeyInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // A single backward delete is turned into a DEL key press and release.
            if (beforeLength == 1 && afterLength == 0) {
                // Returns true only if both events are accepted; because of the short-circuit, the
                // release is sent only when the press was accepted.
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            return super.sendKeyEvent(event);
        }
    }


    public PasteEditText(Context context) {
        super(context);
    }

    public OnPasteListener getPasteListener() {
        return pasteListener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // A null connection from the base class is returned as null rather than wrapped, since the
        // wrapper needs a target.
        return connection != null ? new DelKeyInputConnection(connection, true) : null;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Returning true marks the action as handled, so the clipboard text is never inserted
        // here; the listener, if any, decides what happens.
        if (id == android.R.id.paste || id == android.R.id.autofill) {
            if (null != pasteListener) {
                pasteListener.onPaste();
            }
            return true;
        }

        return super.onTextContextMenuItem(id);
    }

    public void setOnDelKeyEventListener(OnDelKeyEventListener listener) {

    }

    public void setPasteListener(OnPasteListener pasteListener) {
        this.pasteListener = pasteListener;
    }


    public interface OnDelKeyEventListener {
    }


    /**
     * OnPasteListener interface
     */
    public interface OnPasteListener {
        void onPaste();
    }

}
