/*
 * Extends a page element with signing data. It reads the signee and the signed, optional,
 * prefilled and skipped flags from stored properties, keeps a separate local signed flag, and runs
 * two checks on the element's SVG tag. isSignatureImageEmpty parses the SVG once and caches the
 * answer, while isTextEmpty parses it on every call.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.annotation.svg.SvgElement2;
import com.annotation.svg.SvgTextElement;

import svgparser.SvgParser;

import java.util.List;
import java.util.Objects;

public class SignatureElement extends Element2 {
    private Signature signee;
    private boolean signed;
    private boolean hasSignatureFlag = false;
    private boolean checked = false;

    public Signature getSignee() {
        String signeeId = super.getString("element_signature_signee");
        if (!TextUtils.isEmpty(signeeId)) {
            // Keeps one Signature per element_signature_signee id; an empty id clears it.
            if (signee == null || !Objects.equals(signee.getId(), signeeId)) {
                signee = new Signature();
                signee.setId(signeeId);
                signee.setObjectId(objectId);
            }
        } else {
            signee = null;
        }

        return signee;
    }

    public boolean isSignedFlag() {
        return signed;
    }

    public boolean isSignatureImageEmpty() {
        // checked is set before parsing, so a parse failure still caches false and later calls
        // return it without parsing again.
        if (checked) {
            return hasSignatureFlag;
        }

        checked = true;

        try {
            List<SvgElement2> svgList = SvgParser.parse(getSvgTag()).getElements();
            if (svgList != null && !svgList.isEmpty()) {
                SvgElement2 svg = svgList.get(0);

                // True only when the first SVG element comes from a PDF form and is not read-only;
                // an empty list or any other element stays false.
                if (svg.isFromPdfForm() && !svg.isReadOnly()) {
                    hasSignatureFlag = true;
                }
            }
        } catch (Exception ignore) {
        }

        return hasSignatureFlag;
    }

    public boolean isSigned() {
        return super.getBoolean("is_signed");
    }

    public void setSignedFlag(boolean signedFlag) {
        this.signed = signedFlag;
    }

    public boolean isOptional() {
        return super.getBoolean("is_optional");
    }

    public boolean isPrefilled() {
        return super.getBoolean("is_prefilled");
    }

    public boolean isSkipped() {
        return super.getBoolean("is_skipped");
    }

    /**
     * True when the element's first SVG element is a text element with no text yet.
     */
    public boolean isTextEmpty() {
        try {
            List<SvgElement2> svgList = SvgParser.parse(getSvgTag()).getElements();
            // Parse errors and a first element that is not a text element both give false.
            if (svgList != null && !svgList.isEmpty() && svgList.get(0) instanceof SvgTextElement) {
                return TextUtils.isEmpty(((SvgTextElement) svgList.get(0)).getText());
            }
        } catch (Exception ignore) {
        }
        return false;
    }
}
