package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

/**
 * A contact picked from the Google account's contacts, by its name, email and phone number.
 */
@Parcel
public class GoogleContact {
    String name;
    String email;
    String phoneNum;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }
}
