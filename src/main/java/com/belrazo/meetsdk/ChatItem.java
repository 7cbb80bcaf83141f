package com.belrazo.meetsdk;

/**
 * One message of a meeting's chat (com.belrazo.binder.model.entity.Comment is one), ordered by
 * the time it was created.
 */
public interface ChatItem {
    long getCreatedTime();
}
