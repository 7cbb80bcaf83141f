/*
 * Maps list sort orders to integer codes; fromValue returns CREATION_TIME for any unknown code,
 * such as 2.
 */
package com.belrazo.binder.model;

public enum SortOrder {
    ALPHABETICALLY(0),
    DUE_DATE(1),
    CREATION_TIME(3);
    private int value = 0;

    private SortOrder(int value) {
        this.value = value;
    }

    public static SortOrder fromValue(int value) {
        for (SortOrder order : SortOrder.values()) {
            if (order.value == value) {
                return order;
            }
        }

        return CREATION_TIME;
    }

}
