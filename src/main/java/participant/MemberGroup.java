package participant;

import com.belrazo.binder.model.entity.SessionRoster;

import java.util.List;

/**
 * The group of member
 */
public class MemberGroup {
    //Types of the group
    private int type;

    // Title of the group
    private String title;

    // Members of the group
    private List<SessionRoster> members;

    public MemberGroup(int type, String title, List<SessionRoster> members) {
        this.type = type;
        this.title = title;
        // The list is kept as passed, not copied, so later changes made by the caller show through
        // getMembers.
        this.members = members;
    }

    /**
     * Get the members of the group
     */
    public List<SessionRoster> getMembers() {
        return members;
    }

    /**
     * Get the title of the group
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get the type of the group
     */
    public int getType() {
        return type;
    }
}
