package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

/**
 * A contact picked from the device's address book, by its name, phone number and email, or a
 * meeting-request participant known only by its id.
 */
@Parcel
public class LocalContact {
    String name;
    String email;
    String phoneNum;
    /** The id of the participant or role the contact stands for in a meeting request. */
    String userId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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
