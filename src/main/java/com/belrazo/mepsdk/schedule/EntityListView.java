package com.belrazo.mepsdk.schedule;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.contact2.ContactInfo;

import java.util.List;

import binder.members.MemberInviter;
import app.ui.Presenter;

/**
 * Selection presenter bound to a MembersView and initialized with a list of EntityVO. It tracks
 * selected contacts and adds them to a binder using the given invite options.
 */
public interface EntityListView extends Presenter<MembersView, List<EntityVO>> {


    /**
     * set selected items.
     *
     * @param selected selected items
     */
    public void setSelected(final List<ContactInfo> selected);

    /**
     * whether there are selected items or not.
     *
     * @return true if items are selected.
     */
    public boolean hasSelection();

    /**
     * add entities
     *
     * @param eventName event name
     * @param to        target binder.
     * @param option    The invite option.
     * @param selected  selected entities.
     */
    public void addEntities(final String eventName, final UserBinder to,
        final MemberInviter.InviteOptions option, final List<ContactInfo> selected);

    public boolean isAllSelected(final List<ContactInfo> selected);

    public List<User2> getBinderList();

    public List<ContactInfo> getSelected();




}
