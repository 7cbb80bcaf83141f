/*
 * Answers yes-or-no questions about what the current user may do in one binder entity. The
 * constructor takes a snapshot of flags derived from the entity: channel limit, review, group
 * conversation, anonymous board and limited access. It also picks a ChatConfig, either from the
 * cached ChatController for the entity or from a fresh default one. Each check then combines those
 * snapshots with live queries to the binder ACL, the FlagManager feature flags and the profile
 * settings. Because the entity flags are read only once, build a new instance after the entity
 * changes.
 */
package com.belrazo.mepsdk.util2;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;

import app.binder.controller.ChatController;
import app.binder.support.SharedCache;
import app.chat.settings.ChatConfig;
import app.feed.AclManager;
import app.feed.CoreManager;
import app.flags.FlagManager;
import app.resources.ChatFeature;
import app.util2.StringUtils;
import com.belrazo.mepsdk.model.ChatImpl;

/**
 * Facade for all required checks of binder entity permission related.
 */
public final class ChatPermissions {
    private final com.belrazo.binder.model.entity.BinderEntity entity;
    private final boolean limitedCheck;
    private final AclManager binderAcl;
    private final ChatControllerGate chatGate;

    private final boolean overChannelLimit;
    private final boolean needsReview;
    private final boolean groupConversation;
    private final boolean anonymousBoard;
    /**
     * This flag only matters when limitedCheck is true; otherwise it is forced to true, so every
     * (!limitedCheck || limitedAllowed) term below passes either way.
     */
    private final boolean limitedAllowed;

    public ChatPermissions(final com.belrazo.binder.model.entity.BinderEntity binderEntity,
                           boolean limited) {
        this.entity = binderEntity;
        this.limitedCheck = limited;
        this.binderAcl = CoreManager.getInstance().getBinderManager();
        // A controller already cached under the entity's object id supplies the ChatConfig used by
        // the gates.
        ChatController controller = (ChatController) SharedCache.getInstance().
                get(binderEntity.getObjectId(), "ChatController");
        // When no controller is cached, a controller with a default ChatConfig is built locally;
        // this code does not put it into the cache.
        if (controller == null) {
            controller = new ChatController(new ChatImpl(binderEntity.getUserBoard()));
            controller.setConfig(new ChatConfig());
        }
        this.chatGate = new ChatControllerGate(controller.getConfig());
        this.overChannelLimit = BinderUtil.isOverChannelLimit(this.entity);
        this.needsReview = BinderUtil.needsReview(this.entity);
        this.groupConversation = BinderUtil.isGroupConversation(this.entity);
        this.anonymousBoard = this.entity.isAnonymousBoard();
        if (limited) {
            com.belrazo.binder.model.entity.BoardUser boardUser = this.entity.getSelfBoardUser();
            if (boardUser != null) {
                // The user is allowed when they are an owner delegate or have limited access. The
                // self board user is checked first, and the self member is the fallback.
                this.limitedAllowed = boardUser.isOwnerDelegate() || boardUser.isLimitedAccess();
            } else {
                com.belrazo.binder.model.entity.BoardUser boardMember = this.entity.getSelfMember();
                this.limitedAllowed = boardMember.isOwnerDelegate() || boardMember.isLimitedAccess();
            }
        } else {
            this.limitedAllowed = true;
        }
    }

    /**
     * True only when isSr() holds and the ACD SR status is 40 or 30; canArchive refuses while this
     * is true.
     */
    private boolean isClosedState() {
        return this.entity.isSr()
                && (this.entity.getAcdSrStatus() == 40L
                || this.entity.getAcdSrStatus() == 30L);

    }

    public boolean canRename() {
        return overChannelLimit && !groupConversation;
    }

    public boolean canShareLink() {
        return !groupConversation && !needsReview && binderAcl.canEditMembers();
    }

    public boolean canShareExternally() {
        return !groupConversation && !needsReview && binderAcl.canEditMembers()
                && FlagManager.getInstance().isEnabled(ChatFeature.SHARE_EXTERNALLY);
    }

    public boolean canSendEmail() {
        return !groupConversation && !needsReview && binderAcl.canEditMembers()
                && FlagManager.getInstance().isEnabled(ChatFeature.SEND_EMAIL);
    }

    public boolean canComment() {
        return overChannelLimit && !groupConversation;
    }

    /**
     * canAssign and canReply need both the recording gate and the media gate, while canPostMessage
     * replaces the media gate with a subscription check.
     */
    public boolean canAssign() {
        return overChannelLimit && !groupConversation && this.binderAcl.isLocked()
                && chatGate.allowsRecording() && chatGate.allowsMedia();
    }

    public boolean canPostMessage() {
        return overChannelLimit && !groupConversation && this.binderAcl.isLocked()
                && this.binderAcl.hasSubscription() && chatGate.allowsRecording();
    }

    public boolean canReply() {
        return !groupConversation && binderAcl.isLocked()
                && chatGate.allowsRecording() && chatGate.allowsMedia();
    }

    /**
     * Also requires isActionAllowed, so every exclusion listed there applies here too.
     */
    public boolean canUseSmartFeature() {
        return binderAcl.canSearchMessages()
                && FlagManager.getInstance().isEnabled(ChatFeature.SMART_FEATURE) && isActionAllowed();
    }

    /**
     * A null post, or a post without a preview URL, is never deletable. Otherwise the user's own
     * posts are always deletable, and other people's posts depend on the edit-others setting.
     */
    public boolean canDeleteFile(final com.belrazo.binder.model.entity.Post post) {
        if (post == null || StringUtils.isNullOrEmpty(post.getUrlPreview())) {
            return false;
        }
        if (post.getActor().isMyself()) {
            return true;
        }
        return MyProfileInteractorImpl.getInstance().getSettings().canEditOthersContent();
    }

    /**
     * The edit-others setting allows editing outright. Without it, a task is editable only when
     * its editor type is 0, and a null task is not editable.
     */
    public boolean isTodoEditable(final Task todo) {
        return MyProfileInteractorImpl
                .getInstance()
                .getSettings()
                .canEditOthersContent() || (todo != null && todo
                .getEditableEditorType() == 0);
    }

    /**
     * Every condition must hold: transaction type 79, the revise setting, a status other than 30,
     * and a non-null entity that is not a user type. In addition, either WorkflowUtil reports the
     * content as not editable or the entity is not over the channel limit.
     */
    public boolean canReviseTransaction(final BinderTransaction txn) {
        return txn.getType() == 79
                && MyProfileInteractorImpl.getInstance()
                .getSettings().canReviseTransactions() && txn.getStatus() != 30 && entity != null
                && !entity.isTypeUser() && (!WorkflowUtil.canEditContent(txn) || !this.overChannelLimit);
    }

    public boolean isInviteEnabled() {
        return FlagManager.getInstance().isEnabled(ChatFeature.INVITE);
    }

    public boolean canUpload() {
        return !groupConversation && !entity.isSr();
    }

    public boolean canSync() {
        return chatGate.allowsText();
    }

    public boolean canPrint() {
        return !groupConversation && this.binderAcl.isVisibleInGroup();
    }

    public boolean canCopy() {
        return this.binderAcl.canAnnotate() && isActionAllowed();
    }

    /**
     * Returns false early when all members have accepted or a primary member exists. Otherwise it
     * requires the channel-limit flag and excludes group conversations and ACD, SR and user-type
     * entities. canUseSmartFeature, canCopy and canExport all depend on this check.
     */
    public boolean isActionAllowed() {
        boolean allMemberAccepted = BinderUtil.allMembersAccepted(entity);
        if (allMemberAccepted) {
            return false;
        }
        if (BinderUtil.hasPrimaryMember(entity))
            return false;
        return this.overChannelLimit && !this.groupConversation && !this.entity.isAcd() && !this.entity.isSr() && !this.entity.isTypeUser();
    }

    public boolean canExport() {
        return this.binderAcl.canPrint() && isActionAllowed();
    }

    public boolean canSign() {
        return overChannelLimit && !groupConversation
                && FlagManager.getInstance().isEnabled(ChatFeature.SIGN);
    }

    /**
     * Adds the SIGN feature flag and a non-closed state to the conditions used by canMove.
     */
    public boolean canArchive() {
        return this.overChannelLimit && !this.groupConversation
                && (!this.limitedCheck || this.limitedAllowed)
                && FlagManager.getInstance().isEnabled(ChatFeature.SIGN)
                && !isClosedState();
    }

    public boolean canMove() {
        return this.overChannelLimit && !this.groupConversation
                && (!this.limitedCheck || this.limitedAllowed);
    }

    public boolean canView() {
        return !this.entity.isTypeUser() && !this.groupConversation
                && (!this.limitedCheck || this.limitedAllowed);
    }

    /**
     * canSendVoice and canSendAudio evaluate exactly the same condition.
     */
    public boolean canSendVoice() {
        return this.binderAcl.isLocked() && chatGate.allowsMedia();
    }

    public boolean canSendAudio() {
        return this.binderAcl.isLocked() && chatGate.allowsMedia();
    }

    public boolean canOpen() {
        return overChannelLimit && !groupConversation;
    }

    public boolean canSchedule() {
        return !groupConversation && chatGate.allowsCall()
                && FlagManager.getInstance().isEnabled(ChatFeature.SCHEDULE);
    }

    public boolean canRecord() {
        return !groupConversation && binderAcl.canEditMembers() && chatGate.allowsVideo();
    }

    public boolean canAttach() {
        return overChannelLimit && !groupConversation
                && (!limitedCheck || limitedAllowed) && !this.entity.isSr();
    }

    /**
     * Group conversations, ACD, SR and user-type entities, and entities with an access prefix, are
     * refused first. After that, a pin editor type of 0 allows removal, and any other type
     * requires the edit-others setting.
     */
    public boolean canRemove() {
        if (groupConversation || this.entity.isAcd() || this.entity.isSr() || this.entity.isTypeUser() || this.entity.hasAccessPrefix()) {
            return false;
        }
        if (this.entity.getPinEditorType() == 0) {
            return true;
        }
        return MyProfileInteractorImpl
                .getInstance().getSettings().canEditOthersContent();
    }

    public boolean canModify() {
        return overChannelLimit && !groupConversation && !this.entity.isSr();
    }


    /**
     * Maps each capability to one ChatConfig flag: text to location, media to supported, call to
     * favorite, video to forward and recording to share file. A null config allows everything.
     */
    private static class ChatControllerGate {
        private final ChatConfig chatController;

        ChatControllerGate(final ChatConfig controller) {
            chatController = controller;
        }

        boolean allowsText() {
            return chatController == null || chatController.isLocationAllowed();
        }

        boolean allowsMedia() {
            return chatController == null || chatController.isSupported();
        }

        boolean allowsCall() {
            return chatController == null || chatController.isFavoriteEnabled();
        }

        boolean allowsVideo() {
            return chatController == null || chatController.isForwardEnabled();
        }

        boolean allowsRecording() {
            return chatController == null || chatController.isShareFileEnabled();
        }
    }

    /**
     * Whether the current user may delete what creator made: their own always, anyone else's with
     * the edit-others setting (as canDeleteFile).
     */
    public static boolean canDelete(final com.belrazo.binder.model.entity.BoardUser creator) {
        // A null creator does not count as the user's own, so it falls through to the edit-others
        // setting.
        if (creator != null && creator.isMyself()) {
            return true;
        }
        return MyProfileInteractorImpl.getInstance().getSettings().canEditOthersContent();
    }
}
