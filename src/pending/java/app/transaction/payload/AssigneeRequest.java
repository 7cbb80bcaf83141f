package app.transaction.payload;

import json.JsonKey;

/**
 * Title, subtitle and assignee of a request. Unset fields stay null.
 */
public class AssigneeRequest {
    @JsonKey("title")
    private String title;

    @JsonKey("subtitle")
    private String subtitle;

    @JsonKey("assignee")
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
