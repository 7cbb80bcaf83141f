/*
 * View callbacks for quick link creation: created binder, pin changes, and two refusal messages.
 */
package app.quicklink;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.BinderEntity;

public interface QuickLinkView extends BaseView {

    void onBinderCreated(BinderEntity binder);

    void showLinkUnavailable();

    void onPinStateChanged(boolean isPinned);

    void showPermissionDenied();

}
