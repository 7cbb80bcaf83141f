/*
 * Presenter for the member list, handling selections and their interception.
 */
package app.members;

import app.ui.Presenter;

public interface MemberPresenter extends Presenter<MemberView, MemberCallback> {

    void onMemberSelected(MemberItem memberItem);
    boolean interceptSelection(MemberItem memberItem);
}
