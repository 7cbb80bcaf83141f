package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.DefaultEntity;
import com.belrazo.binder.model.entity.EntityTree;

/**
 * The interaction between the app's data model and their backend service for sending reminders.
 *
 */
public interface ReminderInteractor {

    /**
     * Adds a reminder listener.
     *
     * @param contact  The User2 object from which reminders may belong.
     * @param listener The listener of reminders updates.
     */
    void init(User2 contact, ReminderListener listener);

    /**
     * Sends a reminder about the given entity.
     *
     * @param entity   The DefaultEntity the reminder is about.
     * @param tree     The EntityTree instance the reminder refers to.
     * @param message  The message to be sent to the other party.
     * @param callback The result callback from the server.
     */
    void importEntryTo2(DefaultEntity entity, EntityTree tree, String message,
                      Callback<Void> callback);

    /**
     * Takes no arguments. It pairs with addReminderListener, the only call here that registers
     * something for later updates.
     */
    void cleanup();

    /**
     * An interface that lets the implementer receive the reminder updates.
     *
     */
    interface ReminderListener {

    }
}
