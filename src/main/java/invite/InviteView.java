package invite;

/**
 * What InvitePresenter reports to the invite screen.
 */
public interface InviteView {

    void showLoading();

    /** The invite link to show and share. */
    void showLink(String link);

    /** A new token was made; showSnackbar when the user asked for it. */
    void onInviteSent(boolean showSnackbar);

    void showError(int errorCode, boolean isCreateInviteToken);
}
