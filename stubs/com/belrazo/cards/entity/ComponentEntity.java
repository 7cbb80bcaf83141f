package com.belrazo.cards.entity;

/**
 * Stand-in for the card library's component: one element of a transaction's list-view JSON, read
 * with Gson by its "id" and "label".
 */
public class ComponentEntity {
    private String id;
    private String label;

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
