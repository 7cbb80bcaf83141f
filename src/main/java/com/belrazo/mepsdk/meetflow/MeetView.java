/*
 * Display contract that MeetPresenter drives: progress indicators, member lists and owner, upload
 * outcomes, telephone conferences, meet deletion and whether the user is in the meet. Each
 * presenter call on it is guarded by a null check on the view.
 */
package com.belrazo.mepsdk.meetflow;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignInfo;

import java.util.List;

import app.feed2.FeedView;

public interface MeetView extends FeedView {
    void onUploadFinished();

    /**
     * MeetPresenter passes the fetched public view URL as this argument.
     */
    void onMemberRemoved(String memberId);

    void showUploadError(int errorCode, String message);

    void onMeetDeleted();

    void resetMembers();

    void setUserInMeet(boolean itemsNotEmpty);

    void showMemberError();

    void showTelConferences(List<SignInfo> userBindInfoList);

    void setMembers(List<Resource> memberList, boolean canEditMeet);

    void showProgress2();

    void showMemberList(List<User2> memberList);

    void showBinder(BoardUser boardUser);
}
