/*
 * Maps a Workflow's object id and id onto the VO's object id and item id and back, through a
 * factory, copyFrom, toWorkflow or the two-argument constructor.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Workflow;

import org.parceler.Parcel;

@Parcel
public class BinderWorkflowVO extends EntityVO {

    public static final String NAME = "BinderWorkflowVO";

    public static BinderWorkflowVO fromWorkflow(Workflow workflow) {
        BinderWorkflowVO o = new BinderWorkflowVO();
        // Reuses copyFrom so both paths copy the same fields.
        o.copyFrom(workflow);
        return o;
    }

    public void copyFrom(Workflow o) {
        setObjectId(o.getObjectId());
        setItemId(o.getId());
    }

    public Workflow toWorkflow() {
        Workflow o = new Workflow();
        o.setObjectId(getObjectId());
        o.setId(getItemId());
        return o;
    }

    /**
     * Needed alongside the two-argument constructor, since read creates instances with new
     * BinderWorkflowVO().
     */
    public BinderWorkflowVO() {
    }

    /**
     * binderId becomes the object id and id the item id.
     */
    public BinderWorkflowVO(String binderId, String id) {
        setObjectId(binderId);
        setItemId(id);
    }

}
