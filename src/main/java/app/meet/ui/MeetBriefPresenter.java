/*
 * Presenter contract for a MeetBriefView, taking no initialization argument (Void).
 */
package app.meet.ui;

import app.ui.Presenter;

public interface MeetBriefPresenter extends Presenter<MeetBriefView, Void> {

}
