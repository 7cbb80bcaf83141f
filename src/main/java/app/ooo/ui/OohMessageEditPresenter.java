/*
 * Saves one custom presence template by editing the template list of the team PresenceManager and
 * sending the whole list back with updateTemplates. The constructor finds the edited message in
 * that list as selectedIndex. updateMessage then replaces that entry or appends a new one, after
 * taking a snapshot of the list. On error, updateCallback restores the snapshot and shows failure;
 * on success it closes the view. A message equal to a preset or to an existing template skips the
 * server call and reports success at once.
 */
package app.ooo.ui;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.feed.CoreManager;
import app.feed.PresenceManager;

/**
 * A presenter for EditStatusMessageFragment.
 *
 */
class OohMessageEditPresenter implements OohMessagePresenter {
    private static final String TAG = "c";
    private OohMessageEditView view;

    /**
     * The current saved presence message index.
     */
    private int selectedIndex = -1;

    /**
     * The presence manager.
     */
    private PresenceManager presenceService;

    /**
     * The customized ooo messages.
     */
    private final List<PresenceManager.PresenceTemplate> messages;

    /**
     * The templates as they were before the pending update.
     */
    private List<PresenceManager.PresenceTemplate> previousMessages;

    /**
     * Shared by every update. It checks view for null because the result may arrive after
     * detachView or cleanup.
     */
    private final Callback<Void> updateCallback = new Callback<Void>() {

        @Override
        public void onError3(int errorCode, String errorMsg) {
            Log.d(TAG, "update customized ooo messages failed, code={}, msg={}", errorCode, errorMsg);
            // Rolls the local list back to its state before the failed update, so a retry starts
            // from the saved templates.
            if (previousMessages != null) {
                messages.clear();
                messages.addAll(previousMessages);
                previousMessages = null;
            }
            if (view != null) {
                view.hideProgress();
                view.showFailure();
            }
        }

        @Override
        public void onSuccess(Void data) {
            if (view != null) {
                view.hideProgress();
                view.close();
            }
        }
    };

    /**
     * Takes the template list from the team manager and records where the edited message sits. A
     * null or indexed message leaves selectedIndex at -1, so saving it appends a new template.
     */
    OohMessageEditPresenter(PresenceMessage term) {
        this.presenceService = CoreManager.getInstance().getTeamManager();
        this.messages = presenceService.getTemplates();

        if (term == null) {
            return;
        }

        if (term.hasIndex()) {
            return;
        }

        // Checks if the saved message is in the customized message list
        int k = 0;
        // Keeps the position of the first template the message matches. If none matches,
        // selectedIndex stays -1 and the edit is saved as a new entry.
        for (PresenceManager.PresenceTemplate t : messages) {
            if (term.matches(t)) {
                selectedIndex = k;
                break;
            }
            k++;
        }
    }

    @Override
    public void cleanup() {
        view = null;
    }

    @Override
    public void attachView(OohMessageEditView v) {
        this.view = v;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void updateMessage(int type, String title, String description) {
        PresenceManager.PresenceTemplate preset = new PresenceManager.PresenceTemplate(type, title, description);
        // Nothing would change, so the success path runs directly, which closes the view without a
        // request.
        if (isDuplicate(preset)) {
            Log.i(TAG, "Have the same presence message.");
            updateCallback.onSuccess(null);
            return;
        }

        // The snapshot is taken before the list is changed so that onError3 can restore it.
        previousMessages = new ArrayList<>(messages);
        if (selectedIndex < 0) {
            messages.add(preset);
        } else {
            // Replaces the entry in place and keeps its position. For example, [A, B, C] with
            // selectedIndex 1 and a new template D becomes [A, D, C]; with -1 it becomes [A, B, C,
            // D].
            messages.remove(selectedIndex);
            messages.add(selectedIndex, preset);
        }

        Log.d(TAG, "update customized ooo messages...");
        presenceService.updateTemplates(messages, updateCallback);
    }

    /**
     * First compares against the built-in presets field by field, using status, title and content
     * against description; Objects.equals treats two nulls as equal. Then it checks the custom
     * templates through PresenceTemplate.equals.
     */
    private boolean isDuplicate(PresenceManager.PresenceTemplate term) {
        for (PresenceMessage message: PresenceMessage.getPresets()) {
            if (message.status == term.status && Objects.equals(message.title, term.title) &&
                    Objects.equals(message.content, term.description)) {
                return true;
            }
        }

        return messages.contains(term);
    }
}
