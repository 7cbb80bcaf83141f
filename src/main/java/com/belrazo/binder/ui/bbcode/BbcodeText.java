/*
 * Holds editable text plus an ordered list of Span records that live beside the text; no code here
 * attaches them to the text as Android spans.
 */
package com.belrazo.binder.ui.bbcode;

import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.List;

public class BbcodeText extends SpannableStringBuilder {
    private List<Span> spans = new ArrayList<>();
    public boolean changed = false;
    public int cursor;

    public BbcodeText(CharSequence text) {
        super(text);
    }

    static public class Span {
        public int start;
        public int end;
        public String value;
        public int style;
        public int flags;

        public Span(int s, int e, String v, int sty, int f) {
            start = s;
            end = e;
            value = v;
            style = sty;
            flags = f;
        }
    }

    public List<Span> getSpans() {
        return spans;
    }

    /**
     * Appends without checking or merging ranges, so overlapping or duplicate spans all stay, in
     * call order.
     */
    public void addSpan(int s, int e, String v, int sty, int f) {
        spans.add(new Span(s, e, v, sty, f));
    }
}
