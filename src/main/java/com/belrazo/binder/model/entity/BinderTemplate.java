package com.belrazo.binder.model.entity;

/**
 * A Binder template.
 */
public class BinderTemplate extends EntityBase {
    /**
     * Not read from the entity properties. It is null until setBinder is called.
     */
    private UserBinder binder;

    public UserBinder getBinder() { return binder; }

    /**
     * Gets the Binder object ID that this template belongs to.
     *
     * @return String a Binder ID
     */
    public String getBinderId() {
        // Read from the "binder" key, not "binder_id".
        return getString("binder");
    }

    /**
     * Gets the Binder object ID that defines template.
     *
     * @return String a Binder ID
     */
    public String getTemplateBoardId() {
        return getString("template_board_id");
    }

    /**
     * Gets the variable name of the template.
     *
     * @return String a Variable name
     */
    public String getTemplateVariableName() {
        return getString("template_variable_name");
    }

    /**
     * Gets the Binder object view token that defines template.
     *
     * @return String a Binder view token
     */
    public String getTemplateBoardViewToken() {
        return getString("template_board_viewtoken");
    }

    /**
     * Gets the name of the template.
     *
     * @return String the template name
     */
    public String getName() {
        return getString("name");
    }

    /**
     * Gets the "unassigned_client_only" flag of the template.
     *
     * @return the flag value
     */
    public boolean isUnassignedClientOnly() {
        return getBoolean("unassigned_client_only");
    }

    /**
     * Gets the "order_num" of the template.
     *
     * @return The order number as a string.
     */
    public String getOrderNum() {
        // Returned as a string. Sorting on it is lexical, so "10" comes before "9".
        return getString("order_num");
    }

    /**
     * Gets the sequence number of the picture.
     *
     * @return The sequence number of the picture.
     */
    public long getPictureSequence() {
        return getLong2("picture_sequence");
    }

    /**
     * Gets the sequence number of the template.
     *
     * @return The sequence number of the template.
     */
    public long getSequence() {
        return getLong2("sequence");
    }

    /**
     * Gets the bot property of the template.
     *
     * @return the bot property value as boolean.
     */
    public boolean hasBot() {
        return getBoolean("has_bot");
    }

    /**
     * Checks whether the template is deleted.
     *
     * @return <code>true</code> if it is deleted; <code>false</code> otherwise.
     */
    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    @Override
    public String toString() {
        // Gives just the template name, for places that show a template as text.
        return getName();
    }

    public void setBinder(UserBinder binder) {
        this.binder = binder;
    }

    public boolean requiresReview() {
        return getBoolean("requires_review");
    }
}
