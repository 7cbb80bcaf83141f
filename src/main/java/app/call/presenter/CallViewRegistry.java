package app.call.presenter;

/**
 * Holds the incoming call screen that is showing; the screen clears it when it is destroyed.
 */
public final class CallViewRegistry {
    private static final CallViewRegistry INSTANCE = new CallViewRegistry();

    private CallView view;

    private CallViewRegistry() {
    }

    public static CallViewRegistry getInstance() {
        return INSTANCE;
    }

    public void setView(CallView view) {
        this.view = view;
    }
}
