/*
 * Signature element that reports draw order 70 instead of 60.
 */
package com.annotation.svg;

public class SignStampElement extends SignElement {

    @Override
    public int getDrawOrder() {
        return 70;
    }
}
