package app.common;

/**
 * A binder role's privilege mask, as the org's group_cap sends it (board_owner_privileges,
 * board_editor_privileges, board_viewer_privileges).
 */
public class SelectionState {
    private final long mask;

    public SelectionState(long mask) {
        this.mask = mask;
    }

    /** True when the mask grants any privilege. */
    public boolean hasSelection() {
        return mask != 0;
    }

    public boolean isEnabled() {
        return hasSelection();
    }
}
