/*
 * Reads a category's name, its sequence, and whether its category type is 0.
 */
package com.belrazo.binder.model.entity;

public class Category extends EntityBase {
    public String getName() {
        return super.getString("name");
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    public boolean isDefaultCategory() {
        return super.getInt("category_type") == 0;
    }
}
