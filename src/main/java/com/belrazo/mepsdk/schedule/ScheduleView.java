/*
 * Form operations SchedulePresenter calls: fill the form, update invitees, report an error or
 * success, and close.
 */
package com.belrazo.mepsdk.schedule;

import app.ui.BaseView;

import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.contact2.MeetInfo;

import java.util.List;

public interface ScheduleView extends BaseView {

    void showSelectedInvitees(List<ContactInfo> contacts);

    void dismiss();

    void showError(int errorCode, String errorMessage);

    void refreshInvitees(List<ContactInfo> contactInfos);

    void showScheduled();

    void showForm(MeetInfo meetInfo, String meetingName);
}
