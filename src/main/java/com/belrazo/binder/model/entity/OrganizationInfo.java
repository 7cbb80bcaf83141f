/*
 * Overrides three User2 getters to read this record's org ID, org name and team ID fields.
 */
package com.belrazo.binder.model.entity;

public class OrganizationInfo extends User2 {

    @Override
    public String getUserGroupId() {
        return super.getString("org_id");
    }

    @Override
    public String getOrgName() {
        return super.getString("org_name");
    }

    @Override
    public String getGroupId() {
        return super.getString("team_id");
    }
}
