/*
 * Backs the status list. It holds the built-in presets and a local copy of the custom templates
 * from the team PresenceManager, kept current by a TemplatesListener that also redraws the view
 * through hideLoading. openPage sets the user's own presence from a chosen message. selectItem
 * deletes a template by removing it from the local copy and sending the whole list back. The
 * listener is added in the constructor and removed in cleanup, view is nulled in detachView, and
 * each callback checks view before touching it.
 */
package app.ooo.ui;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.clientgroup.PresencePresenterImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.feed.CoreManager;
import app.feed.PresenceManager;

/**
 * A presenter for PresenceStatusFragment.
 *
 */
class PresenceStatusPresenter implements SelectionView {
    private static final String TAG = "m";
    private StatusView view;

    /**
     * The presence manager.
     */
    private final PresencePresenterImpl presenceManager;

    /**
     * The built in presence messages.
     */
    private PresenceMessage[] statuses;

    /**
     * The source of the customized presence messages.
     */
    private final PresenceManager presenceService;
    private List<PresenceManager.PresenceTemplate> customMessages = new ArrayList<>();
    /**
     * Replaces the local copy with each list the manager pushes, then redraws the view if one is
     * attached.
     */
    private final PresenceManager.TemplatesListener presenceListCallback = new PresenceManager.TemplatesListener() {
        @Override
        public void onTemplatesChanged(List<PresenceManager.PresenceTemplate> list) {
            customMessages.clear();
            customMessages.addAll(list);
            if (view != null) {
                view.hideLoading();
            }
        }
    };

    /**
     * Registers the templates listener before copying the current templates, and cleanup() is what
     * removes it again.
     */
    PresenceStatusPresenter(Member presence) {
        this.presenceManager = new PresencePresenterImpl(presence);
        this.presenceService = CoreManager.getInstance().getTeamManager();
        this.presenceService.addTemplatesListener(presenceListCallback);
        this.customMessages.addAll(presenceService.getTemplates());
        this.statuses = PresenceMessage.getPresets();
    }

    @Override
    public void detachView() {
        this.view = null;
        this.presenceManager.detachView();
    }

    @Override
    public void openPage(PresenceMessage message) {
        // Builds the values to send. The title is sent unless the message has an index and its
        // type isn't "away"; the content is sent only when the message has no index. Example: an
        // indexed "away" message sends its title with empty content, while an indexed message of
        // another type sends both empty.
        boolean index = message.hasIndex();
        boolean isAwayStatus = "away".equals(message.type);
        boolean fromList = !(index && !isAwayStatus);
        if (view != null) {
            view.showProgress();
        }

        presenceService.setSelfPresenceStatus(message.status,
                fromList ? message.title : "", index ? "" : message.content, message.type,
                new Callback<Void>() {
                    @Override
                    public void onError3(int errorCode, String errorMsg) {
                        Log.e(TAG, "set status(status={}) failed, code={}, msg={}",
                                message, errorCode, errorMsg);
                        if (view != null) {
                            view.hideProgress();
                            view.showError(errorCode);
                        }
                    }

                    @Override
                    public void onSuccess(Void data) {
                        // The success path only logs; this callback doesn't hide the progress.
                        Log.d(TAG, "setStatus() onCompleted");
                    }
                });
    }

    @Override
    public List<PresenceMessage> getItems() {
        // Presets come first, then the templates that aren't busy, converted to messages. Example:
        // with 3 presets and 2 templates, one of them busy, the list has 4 items.
        List<PresenceMessage> items = new ArrayList<>(statuses.length + customMessages.size());
        items.addAll(Arrays.asList(statuses));
        for (PresenceManager.PresenceTemplate template : customMessages) {
            if (!template.isBusy()) {
                items.add(PresenceMessage.fromEntry(template));
            }
        }
        return items;
    }

    @Override
    public void cleanup() {
        // Unregisters from the shared manager so it stops calling into this presenter after the
        // fragment is destroyed.
        presenceService.removeTemplatesListener(presenceListCallback);
        presenceManager.cleanup();
    }

    @Override
    public void selectItem(PresenceMessage message) {
        // Removes only the first template the message matches, from the local copy, before the
        // request. The list sent therefore no longer holds it.
        Iterator<PresenceManager.PresenceTemplate> i = customMessages.iterator();
        while (i.hasNext()) {
            PresenceManager.PresenceTemplate p = i.next();
            if (message.matches(p)) {
                i.remove();
                break;
            }
        }

        if (view != null) {
            view.showProgress();
        }

        presenceService.updateTemplates(customMessages, new Callback<Void>() {
            @Override
            public void onError3(int errorCode, String errorMsg) {
                Log.e(TAG, "delete status(status={}, title={}, content={}) failed, code={}, msg={}",
                        message.status, message.title, message.content, errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                    view.showError(errorCode);
                }
            }

            @Override
            public void onSuccess(Void data) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void attachView(StatusView view) {
        this.view = view;

        // Draws the current items immediately, without waiting for the next template change.
        this.view.hideLoading();
        this.presenceManager.attachView(view);
    }
}
