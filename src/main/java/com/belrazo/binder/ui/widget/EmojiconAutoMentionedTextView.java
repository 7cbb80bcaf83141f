package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

/**
 * The message input of chats, flows and page comments: the '@' mention input of
 * AutoMentionedTextView (its OnAutoMentionedListener reports the mention start and query) that
 * also reports each delete key press, from a hardware keyboard or from a soft keyboard's
 * backspace, to its DelKeyEventListener.
 */
public class EmojiconAutoMentionedTextView extends AutoMentionedTextView {

    /** Hears the delete key, before the text changes. */
    public interface DelKeyEventListener {
        void onDelKeyDown();
    }

    private DelKeyEventListener delKeyEventListener;

    public EmojiconAutoMentionedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelKeyEventListener(DelKeyEventListener listener) {
        this.delKeyEventListener = listener;
    }

    private void notifyDelKey() {
        if (delKeyEventListener != null) {
            delKeyEventListener.onDelKeyDown();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            notifyDelKey();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (connection == null) {
            return null;
        }
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    notifyDelKey();
                }
                return super.sendKeyEvent(event);
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Soft keyboards delete one character before the cursor this way.
                if (beforeLength == 1 && afterLength == 0) {
                    notifyDelKey();
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }
}
