/*
 * Adds nothing to UserProfilePresenter; it serves only as a concrete subclass to instantiate.
 */
package com.belrazo.mepsdk.contactlist;

import com.belrazo.mepsdk.profile.UserProfileContract;

public class DefaultTeamProfile extends UserProfileContract.UserProfilePresenter {

}
