/*
 * Declares the callbacks TransactionPresenter2 uses to show a transaction's steps, attachments and
 * updates, and to report conflict errors.
 */
package com.belrazo.mepsdk.transaction2;

import app.feed2.FeedView;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.meeting.CreateMeetRequest;
import com.belrazo.mepsdk.meeting.MrAvailability;

import java.util.List;

public interface TransactionView2 extends FeedView {

    /**
     * Gets the id list from event code 238, which may be null.
     */
    void onStepIdsUpdated(List<Long> ids);

    void showTransactionInfo(CreateMeetRequest createMeetRequest, List<MrAvailability> mrAvailabilities,
                             UserBinder userBinder, boolean hasAdminRole, boolean hasExistChat,
                             List<ContactInfo> contacts, boolean editable);

    /**
     * Gets the id list from event code 210, which may be null.
     */
    void onIdsChanged(List<Long> ids);

    void showTransaction(BinderTransaction binderTransaction);

    void onTransactionUpdated();

    /**
     * Called when a request fails with error code 409.
     */
    void showConflictError();

    /**
     * Receives the filtered attachment list, possibly empty.
     */
    void showAttachments(List<BinderEntity> fileList);

    void showStepsLoaded(List<BinderTransaction.Step> steps);

    void showUpdatedSteps(List<BinderTransaction.Step> updatedSteps);

    /**
     * Receives the deleted steps.
     */
    void showStepList(List<BinderTransaction.Step> binderTransaction);
}
