/*
 * Answers edit, pin and recency questions for posts and binders, and picks a post's display text.
 * Where ownership doesn't settle a permission, the current user's settings from
 * MyProfileInteractorImpl decide.
 */
package com.belrazo.mepsdk.util2;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.util.Log;

public class BinderCommentUtil {

    public static boolean canEdit(Post post) {
        // A post without a non-blank preview URL is never editable, whoever wrote it.
        if(post == null || StringHelper.isBlank(post.getUrlPreview())){
            return false;
        }

        if (post.getActor().isMyself()) {
            return true;
        } else {
            return MyProfileInteractorImpl.getInstance().getSettings().canEditOthersContent();
        }
    }

    public static boolean isRecent(Post post, long aRecentTime) {
        if (post == null) {
            return false;
        }

        long now = MyProfileInteractorImpl.getInstance().getSettings().getAppproxyServerTime();
        // A window of -1 turns the check off. The difference is absolute: with now 10000 and
        // created 9500, a window of 600 passes, and so would created 10500.
        if (aRecentTime == -1 || Math.abs(now - post.getCreatedTime()) <= aRecentTime) {
            return true;
        }

        return false;
    }

    public static boolean canPin(BinderEntity binder)
    {
        if (binder == null){
            Log.w("BinderCommentUtil", "canPin: invalid binder object!");
            return false;
        }
        // Group conversations, ACD binders and user-type binders can never be pinned.
        if (BinderUtil.isGroupConversation(binder) || binder.isAcd() || binder.isTypeUser()) {
            return false;
        }

        // Pin editor type 0 lets anyone pin; other types require permission to edit others'
        // content.
        if (binder.getPinEditorType() == 0) {
            return true;
        } else {
            return MyProfileInteractorImpl.getInstance().getSettings().canEditOthersContent();
        }
    }

    public static String getDisplayName(Post post) {
        // Prefers rich text over plain text, while getFallbackName uses the opposite order. Both
        // return an empty string rather than null.
        String name = !TextUtils.isEmpty(post.getRichText()) ? post.getRichText() : post.getText();
        return (TextUtils.isEmpty(name) ? "" : name);
    }

    public static String getFallbackName(Post post) {
        String name = !TextUtils.isEmpty(post.getText()) ? post.getText() : post.getRichText();
        return (TextUtils.isEmpty(name) ? "" : name);
    }

    public static boolean isFlagged(Post post) {
        return (post != null && post.hasMedia());
    }
}
