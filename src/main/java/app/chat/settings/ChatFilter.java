/*
 * Decides whether a chat, paired with one member, passes a filter.
 */
package app.chat.settings;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.sdk.chat.model.Chat;

public interface ChatFilter {

    boolean accept(Chat chat, User2 member);
}
