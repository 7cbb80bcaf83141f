/*
 * Keeps a local copy of the presence templates, kept in step through a manager listener. It builds
 * the status list shown to the view and forwards set, reset and delete requests to the presence
 * manager. Results reach the attached view, which may be null between detachView and attachView,
 * so every callback checks it first. The listener registered in the constructor stays registered
 * until cleanup is called.
 */
package app.ooo.ui;

import androidx.annotation.NonNull;

import app.feed.CoreManager;
import app.feed.MemberManager;
import app.feed.PresenceManager;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class OooMessagePresenter implements PresenceStatusListView {
    private static final String TAG = "h";

    private EditStatusMessageView view;

    /**
     * Fixed entries that getStatuses always places before the templates.
     */
    private final PresenceMessage[] presetMessages = {
        PresenceMessage.createBadRequest(0),
        PresenceMessage.createBadRequest(1)
    };

    private List<PresenceManager.PresenceTemplate> oooMessages = new ArrayList<>();

    /**
     * Replaces the local copy wholesale on each manager change and tells the view to refresh.
     */
    private final PresenceManager.TemplatesListener viewListener = new PresenceManager.TemplatesListener() {
        @Override
        public void onTemplatesChanged(List<PresenceManager.PresenceTemplate> templates) {
            oooMessages.clear();
            oooMessages.addAll(templates);

            if (view != null) {
                view.onSaveSuccess();
            }
        }
    };

    /**
     * Shared by updateStatus and refreshList: an error hides progress and shows the code, and a
     * success hides progress and closes the view.
     */
    private final Callback<Void> opCallback = new Callback<Void>() {
        @Override
        public void onError3(int code, String msg) {
            if (view != null) {
                view.hideProgress();
                view.showError(code);
            }
        }

        @Override
        public void onSuccess(Void entry) {
            if (view != null) {
                view.hideProgress();
                view.close();
            }
        }
    };

    private final PresenceManager dataSource;

    private MemberManager memberInteractor;

    OooMessagePresenter(Member member) {
        dataSource = CoreManager.getInstance().getTeamManager();
        // The listener is registered before the current templates are copied in.
        dataSource.addTemplatesListener(viewListener);
        oooMessages.addAll(dataSource.getTemplates());
        memberInteractor = CoreManager.getInstance().getSyncManager();
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void showMessage(@NonNull String id) {
        // On failure the view still gets a callback, with null, so it can leave its loading state.
        memberInteractor.getMember(id, new Callback<BizGroupMember>() {
            @Override
            public void onError3(int code, String msg) {
                if(view!=null) {
                    view.onStatusLoaded(null);
                }
            }

            @Override
            public void onSuccess(@NonNull BizGroupMember member) {
                if (view != null) {
                    view.onStatusLoaded(member);
                }
            }
        });
    }

    @Override
    public void updateStatus(long cmin, long cmax, PresenceMessage message, String expireTime) {
        // Only the message's index and content are sent, and the title is not included.
        dataSource.setSelfPresence(cmin, cmax, message.index, message.content, expireTime, opCallback);
    }

    @Override
    public void cleanup() {
        dataSource.removeTemplatesListener(viewListener);
    }

    @Override
    public void onDeleteRequested(final PresenceMessage message) {
        // Delete specific message here

        final Iterator<PresenceManager.PresenceTemplate> iterator = oooMessages.iterator();
        // Removes only the first matching template. If nothing matches, the unchanged list is
        // still sent.
        while (iterator.hasNext()) {
            final PresenceManager.PresenceTemplate entry = iterator.next();
            if (message.matches(entry)) {
                iterator.remove();
                break;
            }
        }
        if (view != null) {
            view.showProgress();
        }
        // The whole remaining list is pushed as the new template set. The local list already lacks
        // the entry when this call returns, whatever its outcome.
        dataSource.updateTemplates(oooMessages, new Callback<Void>() {
            @Override
            public void onError3(int code, String msg) {
                Log.e(TAG, "delete OOO message(title={}, content={}) failed, code={}, msg={}",
                        message.title, message.content, code, msg);
                if (view != null) {
                    view.hideProgress();
                    view.showError(code);
                }
            }

            @Override
            public void onSuccess(Void entry) {
                if (view != null) {
                    view.hideProgress();
                    view.onSaveSuccess();
                }
            }
        });
    }

    @Override
    public List<PresenceMessage> getStatuses() {
        // Sized for the worst case of every template being added.
        final List<PresenceMessage> messages = new ArrayList<>(presetMessages.length + oooMessages.size());

        // presets at the top
        messages.addAll(Arrays.asList(presetMessages));
        // then the templates
        for (PresenceManager.PresenceTemplate template: oooMessages) {
            // Keeps only templates whose isBusy is true. For example, with three templates of
            // which one is busy, the result is the two presets plus that one entry, three in all.
            if (!template.isBusy()) {
                continue;
            }

            messages.add(PresenceMessage.fromEntry(template));
        }
        return messages;
    }

    @Override
    public void refreshList() {
        dataSource.resetSelfPresence(opCallback);
    }

    @Override
    public void attachView(EditStatusMessageView v) {
        this.view = v;
    }
}
