package changes;

/**
 * Whether the e-sign details being edited hold changes that a commit still has to write
 * (ESignViewModel sets it when a detail differs from the file and clears it once it commits).
 */
public final class PendingChanges {
    private static final PendingChanges INSTANCE = new PendingChanges();

    private boolean notEmpty;

    private PendingChanges() {
    }

    public static PendingChanges getInstance() {
        return INSTANCE;
    }

    public boolean isNotEmpty() {
        return notEmpty;
    }

    public void setNotEmpty(boolean notEmpty) {
        this.notEmpty = notEmpty;
    }
}
