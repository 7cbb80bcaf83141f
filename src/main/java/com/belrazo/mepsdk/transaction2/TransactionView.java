/*
 * Callbacks the presenter uses to show a step action's mandatory-read attachments and to report
 * one marked read.
 */
package com.belrazo.mepsdk.transaction2;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.vo.MandatoryReadAttachmentVO;

import java.util.List;

import app.ui.BaseView;

public interface TransactionView extends BaseView {


    void showTransactions(List<BinderTransaction.MandatoryReadAttachment> list);

    void onAttachmentMarked(MandatoryReadAttachmentVO vo);
}
