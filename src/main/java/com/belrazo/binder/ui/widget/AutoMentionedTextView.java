/*
 * An autocomplete field that completes @-mentions anywhere in the text rather than replacing the
 * whole field. Filtering looks back from the cursor to the last '@', tells the listener the query
 * and filters on that fragment. Choosing a suggestion splices it in right after that '@'. The
 * listener is also told each time the drop-down goes from hidden to shown.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belrazo.util.Log;

public class AutoMentionedTextView extends androidx.appcompat.widget.AppCompatAutoCompleteTextView {

    public interface OnAutoMentionedListener {
        void onDropDownShown();
        void onMentionQuery(CharSequence query);
    }

    private OnAutoMentionedListener listener;

    public AutoMentionedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        Log.d("AutoMentionedTextView","performFiltering(), text = " + text + ", keyCode = " + keyCode);
        String complexText = text.toString();
        int position = getSelectionStart();
        // Only text before the cursor is searched, so an '@' after the cursor is ignored.
        String subString = complexText.substring(0, position);
        int searchPosition = subString.lastIndexOf('@');
        if (searchPosition != -1) {
            // Example: "hi @jo" with the cursor at 6 gives searchPosition 3 and the query "@jo",
            // with the '@' included.
            String search = complexText.substring(searchPosition, position);
            if (listener != null) {
                listener.onMentionQuery(search);
            }
            super.performFiltering(search, keyCode);
        } else {
            // With no '@' before the cursor, any open suggestions are closed.
            dismissDropDown();
        }
    }

    @Override
    protected void replaceText(CharSequence text) {
        Log.d("AutoMentionedTextView", " replaceText(), " + text);
        String complexText = super.getText().toString();
        int position = this.getSelectionStart();
        String s = complexText.substring(0, position);
        int searchPosition = s.lastIndexOf('@');
        if (searchPosition != -1 && !TextUtils.isEmpty(text)) {
            StringBuilder replaceText = new StringBuilder(complexText);
            // Example: text "hi @jo", cursor at 6, chosen " John " becomes "hi @John "; the '@'
            // stays and a trailing space separates the next word.
            text = text.toString().trim() + " ";
            replaceText.replace(searchPosition + 1, position, text.toString());
            // The whole rebuilt text is passed up, so the base class replaces the full content
            // rather than just the fragment.
            super.replaceText(replaceText);

        } else {
            // With no '@' before the cursor, or an empty selection, the base behavior applies.
            super.replaceText(text);
        }
    }

    public void setOnAutoMentionedListener(OnAutoMentionedListener listener) {
        this.listener = listener;
    }

    @Override
    public void showDropDown() {
        // Checked before calling super, so onDropDownShown fires only when the popup goes from
        // hidden to showing, not each time an open popup is refreshed.
        if (!isPopupShowing()) {
            if (listener != null) {
                listener.onDropDownShown();
            }
        }
        super.showDropDown();
    }
}
