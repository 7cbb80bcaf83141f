package com.belrazo.mepsdk.util2;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.User2;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the users a comment mentions: each user of the suggestion list or the binder's members
 * whose "@display name" stands in the text, by user id, once each.
 */
public final class MentionParser {
    private MentionParser() {
    }

    public static List<String> parse(String text, List<?> suggested, List<? extends User2> members) {
        List<String> userIds = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            return userIds;
        }
        List<Object> candidates = new ArrayList<>();
        if (suggested != null) {
            candidates.addAll(suggested);
        }
        if (members != null) {
            candidates.addAll(members);
        }
        for (Object candidate : candidates) {
            if (!(candidate instanceof User2)) {
                continue;
            }
            User2 user = (User2) candidate;
            String name = user.getDisplayName();
            if (!TextUtils.isEmpty(name) && text.contains("@" + name) && !userIds.contains(user.getUserId())) {
                userIds.add(user.getUserId());
            }
        }
        return userIds;
    }
}
