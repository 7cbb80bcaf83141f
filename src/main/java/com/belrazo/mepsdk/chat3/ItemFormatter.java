package com.belrazo.mepsdk.chat3;

import android.content.Context;
import android.text.SpannableStringBuilder;

import app.pdf.form.DecoratedFeed;
import com.belrazo.binder.model.entity.BinderFeed;

/**
 * Formats a feed for display: spannable body and display name, with the binder id it belongs to.
 */
public interface ItemFormatter {
    SpannableStringBuilder buildSpannable(Context context, DecoratedFeed decoratedFeed);

    String getDisplayName(BinderFeed binderFeed);

    String getBinderId();

    boolean isEditable();

    boolean isReadOnly();
}
