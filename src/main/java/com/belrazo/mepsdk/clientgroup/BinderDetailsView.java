/*
 * View contract for a Member details screen. It extends PresenceView, so it also receives presence
 * updates. It declares display calls for a cover bitmap, a contacts feed, the loading state, the
 * item's presence and detail, a total and a count, users, and the admin, member and pending lists
 * of WebApp.
 */
package com.belrazo.mepsdk.clientgroup;

import android.graphics.Bitmap;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.mepsdk.binderlist.WebApp;

import java.util.Collection;
import java.util.List;

public interface BinderDetailsView extends PresenceView {
   void showCover(Bitmap cover,boolean isOnevent);

   void showContacts(List<BinderFeed> contacts);

   void showLoading ();
   void hideLoading ();

   void showItemResult(PresenceInteractor.PresenceData result, Member item);
   void showItemDetail(Member item);

   void showTotal(int total);

   void showCount(int count);

   void showUsers(Collection<UserBinder> users);

   void showAdmins(List<WebApp> admins);

   void showMembers(List<WebApp> members);

   void showPending(List<WebApp> pending);


}
