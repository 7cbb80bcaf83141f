package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

/**
 * A contact picked as an invitee, by its object id and item id.
 */
@Parcel
public class UserContactVO extends EntityVO {
    public static final String NAME = "UserContactVO";
}
