package com.belrazo.binder.ui.form;

import androidx.lifecycle.ViewModel;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Resource;

import app.resources.ClientInternal;
import form.FormType;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * The form a FormActivity shows and how it shows it. The activity and its FormFragment share one
 * instance; the fragment loads the form page from the addresses built here.
 */
public class FormViewModel extends ViewModel {
    private BinderTransaction form;
    private FormType viewType;
    private boolean inFlowTemplate;

    public BinderTransaction getForm() {
        return form;
    }

    public void setForm(BinderTransaction form) {
        this.form = form;
    }

    public FormType getViewType() {
        return viewType;
    }

    public void setViewType(FormType viewType) {
        this.viewType = viewType;
    }

    public boolean getInFlowTemplate() {
        return inFlowTemplate;
    }

    public void setInFlowTemplate(boolean inFlowTemplate) {
        this.inFlowTemplate = inFlowTemplate;
    }

    /**
     * Shares the form as the PDF the server converted it to. A form with no converted PDF yet
     * reports 404, which the activity shows as a resource it can't share.
     */
    public void share(Function1<Resource, Unit> onResource, Function2<Integer, String, Unit> onError) {
        Resource pdf = form.getConvertedPdfResource();
        if (pdf != null) {
            onResource.invoke(pdf);
        } else {
            onError.invoke(404, "no converted PDF");
        }
    }

    /**
     * The page for filling in the form: the current user's first unfinished step and its
     * fill-form button, as the integration form page is addressed.
     */
    public String getFormUrl() {
        StringBuilder url = new StringBuilder(getPageUrl());
        for (BinderTransaction.Step step : form.getSteps()) {
            if (step.isFinished() || step.getAssignee() == null || !step.getAssignee().isMyself()) {
                continue;
            }
            url.append("&stepSeq=").append(step.getSequence());
            for (BinderTransaction.StepAction action : step.getActions()) {
                if ("ACTION_TYPE_FILL_FORM".equals(action.type)) {
                    url.append("&buttonId=").append(action.id);
                    break;
                }
            }
            break;
        }
        return url.append("&requestType=FILL_FORM").toString();
    }

    /**
     * The read-only page of the form, a template or a response, named by the view type.
     */
    public String getPreviewUrl() {
        return getPageUrl() + "&requestType=" + viewType.name();
    }

    private String getPageUrl() {
        String boardId = new BinderEntity(form.getObjectId()).getBoardId();
        return "https://" + ClientInternal.getCurrentAccountId() + "/web/form/?boardId=" + boardId
                + "&transactionSeq=" + form.getSequence();
    }
}
