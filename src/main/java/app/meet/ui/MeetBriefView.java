/*
 * Display contract driven by MeetBriefPresenterImpl, covering the summary header, host and peer
 * details, status messages given as string resource IDs, and badge, recording and org fields.
 */
package app.meet.ui;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.meetsdk.MeetSession2;

public interface MeetBriefView extends BaseView {

    /**
     * Receives null when configuration hides the meet ID.
     */
    void setMeetName(String title);

    void setHost(Page host);

    void setHostJoined(boolean host);

    void showMessage(int resID);

    void setRecordingState(MeetSession2.RecordingState recordingState);

    void showPeerInfo(SessionRoster host);

    void setHostInfo(SessionRoster host);

    void setChatBadge(int value);

    void refreshControls();

    void setOrgId(String org_id);
}
