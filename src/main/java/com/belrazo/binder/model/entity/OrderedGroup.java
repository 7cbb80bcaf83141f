/*
 * Reads a group's name and order number; a missing order number gives Float.MAX_VALUE.
 */
package com.belrazo.binder.model.entity;

public class OrderedGroup extends EntityBase {
    public String getName() {
        return super.getString("name");
    }

    public float getOrderNumber() {
        return super.getFloat("order_number", Float.MAX_VALUE);
    }
}
