/*
 * Holds a title, subtitle and assignee that Gson writes under the JSON keys named in each field's
 * annotation, with setters as the only way to fill them.
 */
package app.transaction.payload;

import com.google.gson.annotations.SerializedName;

public class AssigneeRequest {
    @SerializedName("title")
    private String title;

    @SerializedName("subtitle")
    private String subtitle;

    @SerializedName("assignee")
    private String assignee;

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
