/*
 * Maps approval states to integer codes spaced by ten, and back again through fromValue.
 */
package com.belrazo.binder.model;

public enum ApprovalStatus {
    none(0), pending(10), approved(20), denied(30), blocked(40);

    int value;

    ApprovalStatus(int value) {
        this.value = value;
    }

    public static ApprovalStatus fromValue(int value) {
        for (ApprovalStatus as : ApprovalStatus.values()) {
            if (as.getValue() == value) {
                return as;
            }
        }
        // Any unmatched code, such as 15, falls back to none rather than returning null.
        return none;
    }

    public int getValue() {
        return value;
    }

}
