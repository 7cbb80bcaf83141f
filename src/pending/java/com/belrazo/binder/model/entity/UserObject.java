package com.belrazo.binder.model.entity;

/**
 * A user: Contact under the name its callers use.
 */
public class UserObject extends Contact {
}
