/*
 * Callbacks a member list presenter drives: show members, report binder deletion, refresh
 * presence.
 */
package com.belrazo.mepsdk.meetflow;

import app.ui.BaseView;

import java.util.List;

public interface MemberListView extends BaseView {

    void showMembers(List<MemberItem> list);

    void onBinderDeleted();

    void showPresence(List<MemberItem> items);
}
