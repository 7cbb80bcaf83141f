/*
 * Holds one possible signer's name and email and whether it is selected; plain values with no
 * checks.
 */
package com.belrazo.binder.model.entity;

public class SignInfo {
    private String name;
    private String email;
    private boolean selected;

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }
}
