package invite;

/**
 * The invite screen's presenter, as InviteFragment drives it: init picks internal (org invite
 * token) or client (vendor token) mode, attachView loads the link, refreshInviteToken makes a new
 * one.
 */
public interface InviteContract {

    void init(Boolean isInternal);

    void attachView(InviteView view);

    void detachView();

    void onReady();

    void loadInviteLink();

    void refreshInviteToken();

    boolean hasInviteLink();

    boolean isShareEnabled();

    boolean isAdminUser();

    String getUserName();

    String getAccountName();

    String getCompanyName();
}
