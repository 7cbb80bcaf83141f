/*
 * Presenter contract, initialized with a String such as a binder id, that creates quick link
 * records from binder, folder and file details and sets pin state.
 */
package app.quicklink;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;

public interface QuickLinkCreatorView extends Presenter<QuickLinkView, String> {

    void createQuickLink(UserBinder userBinder, Folder folder, String linkId,
                         String linkTitle, long linkLength, long linkLastTime,
                         String linkMime, String linkOriName);

    void deleteQuickLink(String quickLinkId);

    void updatePin(String pinType, String pinId, boolean enabled, String binderId);

}
