/*
 * A Material text input field that hands itself to an EditTextDecorator, but only when the
 * edit-text decoration feature flag is on at construction; the flag is read once per instance.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;
import com.belrazo.mepsdk.helpers.EditTextDecorator;

import app.resources.FeatureFlags;

public class CPEditText extends TextInputEditText {

    public CPEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDecorator();
    }

    private void applyDecorator() {
        if (FeatureFlags.isEditTextDecorationEnabled()) {
            EditTextDecorator edTextDecorator = new EditTextDecorator();
            edTextDecorator.decorate(this);
        }
    }

}
