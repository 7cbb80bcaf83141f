package app.resources;

import androidx.databinding.ObservableField;

/**
 * Client-side switches that the dashboard observes (whether inviting is offered), and the
 * feature masks that ClientInternal tests values against; a mask of 0 matches nothing.
 */
public final class ClientFlags {
    public static final ObservableField<Boolean> inviteFlag = new ObservableField<>(Boolean.FALSE);

    private static int primaryMask;
    private static int secondaryMask;

    private ClientFlags() {
    }

    public static int primaryMask() {
        return primaryMask;
    }

    public static int secondaryMask() {
        return secondaryMask;
    }
}
