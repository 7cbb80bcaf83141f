/*
 * Builds a fixed set of user permission flags from a server response and exposes each flag as a
 * boolean query. parse reads six nested sections (chat, meet, relation, file, routing, contact) of
 * a ResponseData and fills one private holder class per section. It passes those holders, a
 * template number and a default marker to the private constructor. Every flag falls back to a
 * default when its key or its whole section is absent: some defaults come from the caller's
 * defaultValue, the rest are fixed true or false. The accessors only read the holders, so a
 * UserRole never changes after parse returns.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import apimodel.ResponseData;

import org.json.JSONObject;

public final class UserRole {
    private final ConversationPrivilege conversationPrivilege;
    private final MeetPrivilege meetPrivilege;
    private final RelationPrivilege relationPrivilege;
    private final FilePrivilege filePrivilege;
    private final RoutingPrivilege routingPrivilege;
    private final ContactPrivilege contactPrivilege;
    /**
     * Template number. It is 1 unless parse was called with defaultValue true, which starts it at
     * 0, or the response carries a non-empty template value. Only isTemplateOne reads it.
     */
    private final int template;
    /**
     * Taken from the top-level is_default key, and true when that key is absent, whatever
     * defaultValue is passed to parse.
     */
    private final boolean isDefault;

    /**
     * Private, and parse is its only caller; since every field is final, a role cannot change once
     * built.
     */
    private UserRole(boolean isDefault, int template, ConversationPrivilege conversationPrivilege, MeetPrivilege meetPrivilege, RelationPrivilege relationPrivilege, FilePrivilege filePrivilege, RoutingPrivilege routingPrivilege, ContactPrivilege contactPrivilege) {
        this.isDefault = isDefault;
        this.template = template;
        this.conversationPrivilege = conversationPrivilege;
        this.meetPrivilege = meetPrivilege;
        this.relationPrivilege = relationPrivilege;
        this.filePrivilege = filePrivilege;
        this.routingPrivilege = routingPrivilege;
        this.contactPrivilege = contactPrivilege;
    }

    /**
     * Accepts a null data, which is treated like an empty object, and never returns null.
     * defaultValue is the fallback only for can_start_chat, can_invite_from_contact,
     * can_show_read_receipt, can_add_local_user and can_create_sign, and it also sets the starting
     * template. For example, parse(null, false) gives canStartChat false, canSendMessage true,
     * canViewAllClients false, template 1 and isDefault true.
     */
    public static UserRole parse(ResponseData data, boolean defaultValue) {
        // One shared empty object stands in for every missing section, so optBoolean is never
        // handed null and each key in that section takes its default.
        ResponseData json = new ResponseData(new JSONObject());
        ResponseData data2 = data == null ? json : data;

        // Each section result is null-checked below before use, and the empty object is swapped in
        // when it is null.
        ResponseData chat = data2.getObject("chat");
        ResponseData meet = data2.getObject("meet");
        ResponseData relation = data2.getObject("relation");
        ResponseData file = data2.getObject("file");
        ResponseData route = data2.getObject("routing");
        ResponseData contact = data2.getObject("contact");

        // Argument order must match the ConversationPrivilege constructor exactly, since every
        // parameter is a boolean and a swapped pair would still compile.
        ConversationPrivilege conversationPrivilege =
                new ConversationPrivilege(
                        optBoolean(chat == null ? json : chat, "can_start_chat", defaultValue),
                        optBoolean(chat == null ? json : chat, "can_invite_from_contact", defaultValue),
                        optBoolean(chat == null ? json : chat, "can_invite_by_email", false),
                        optBoolean(chat == null ? json : chat, "can_send_message", true),
                        optBoolean(chat == null ? json : chat, "can_show_read_receipt", defaultValue),
                        optBoolean(chat == null ? json : chat, "can_owner_remove_member", true));

        // All five meeting flags default to true. This can_share_file is read from the meet
        // section, and it is what canShareFile returns.
        MeetPrivilege meetPrivilege =
                new MeetPrivilege(
                        optBoolean(meet == null ? json : meet, "can_start_instant_meet", true),
                        optBoolean(meet == null ? json : meet, "can_schedule_meet", true),
                        optBoolean(meet == null ? json : meet, "can_share_screen", true),
                        optBoolean(meet == null ? json : meet, "can_share_file", true),
                        optBoolean(meet == null ? json : meet, "can_turn_on_camera", true));

        // A missing relation section leaves can_add_local_user equal to defaultValue.
        RelationPrivilege relationPrivilege =
                new RelationPrivilege(
                        optBoolean(relation == null ? json : relation, "can_add_local_user", defaultValue));

        // Nineteen positional booleans feed FilePrivilege in its parameter order, and a transposed
        // pair compiles silently. Only can_share_publiclink defaults to false and only
        // can_create_sign follows defaultValue; the other seventeen default to true.
        FilePrivilege filePrivilege =
                new FilePrivilege(
                        optBoolean(file == null ? json : file, "can_add_file", true),
                        optBoolean(file == null ? json : file, "can_create_clip", true),
                        optBoolean(file == null ? json : file, "can_share_publiclink", false),
                        optBoolean(file == null ? json : file, "can_share_internally", true),
                        optBoolean(file == null ? json : file, "can_create_folder", true),
                        optBoolean(file == null ? json : file, "can_create_note", true),
                        optBoolean(file == null ? json : file, "can_create_sign", defaultValue),
                        optBoolean(file == null ? json : file, "can_sign_files", true),
                        optBoolean(file == null ? json : file, "can_create_location", true),
                        optBoolean(file == null ? json : file, "can_download_file", true),
                        optBoolean(file == null ? json : file, "can_create_whiteboard", true),
                        optBoolean(file == null ? json : file, "can_create_todo", true),
                        optBoolean(file == null ? json : file, "can_create_approval", true),
                        optBoolean(file == null ? json : file, "can_create_acknowledge", true),
                        optBoolean(file == null ? json : file, "can_create_file_request", true),
                        optBoolean(file == null ? json : file, "can_create_meet_request", true),
                        optBoolean(file == null ? json : file, "can_create_form", true),
                        optBoolean(file == null ? json : file, "can_create_launch_web_app", true),
                        optBoolean(file == null ? json : file, "can_add_spot_comment", true));

        // Routing has one flag, can_accept_acd, which is true when absent.
        RoutingPrivilege routingPrivilege =
                new RoutingPrivilege(
                        optBoolean(route == null ? json : route, "can_accept_acd", true));

        // Directory access defaults to true while can_view_all_clients defaults to false, so a
        // response with no contact section grants the first and withholds the second.
        ContactPrivilege contactPrivilege =
                new ContactPrivilege(
                        optBoolean(contact == null ? json : contact, "can_access_business_directory", true),
                        optBoolean(contact == null ? json : contact, "can_view_all_clients", false));

        // Start at 1, or at 0 when defaultValue is true; a present, non-empty template value
        // overrides either.
        int template = 1;
        if (defaultValue) {
            template = 0;
        }

        // The template is read as a string and parsed as a decimal int: "2" gives 2. An empty or
        // null string keeps the starting value. A non-numeric string makes Integer.parseInt throw
        // NumberFormatException out of parse.
        if (data2.has("template")) {
            String str = data2.getString("template");
            if (!TextUtils.isEmpty(str)) {
                template = Integer.parseInt(str);
            }
        }

        // is_default is read from the top level, not from a section, and defaults to true.
        return new UserRole(
                optBoolean(data2, "is_default", true),
                template,
                conversationPrivilege,
                meetPrivilege,
                relationPrivilege,
                filePrivilege,
                routingPrivilege,
                contactPrivilege);
    }

    /**
     * Returns getBoolean(name) when has(name) is true and the given default otherwise, so a key
     * that is present is never replaced by the default.
     */
    private static boolean optBoolean(ResponseData info, String name, boolean defaultValue) {
        if (info.has(name)) {
            return info.getBoolean(name);
        }
        return defaultValue;
    }

    /**
     * From here on each accessor returns one flag from a holder built by parse; none of them
     * parses anything or changes the role.
     */
    public boolean canSignFiles() {
        return filePrivilege.canSignFiles;
    }

    public boolean canStartInstantMeet() {
        return meetPrivilege.canStartInstantMeet;
    }

    public boolean canTurnOnCamera() {
        return meetPrivilege.canTurnOnCamera;
    }

    /**
     * False unless the contact section sets can_view_all_clients true, because its default is
     * fixed at false.
     */
    public boolean canViewAllClients() {
        return contactPrivilege.canViewAllClients;
    }

    /**
     * Read from the routing section, and true when that section or its key is absent.
     */
    public boolean canAcceptAcd() {
        return routingPrivilege.canAcceptAcd;
    }

    /**
     * Returns the flag parsed from can_show_read_receipt, whose fallback is parse's defaultValue.
     */
    public boolean canShowReadReceipt() {
        return conversationPrivilege.showReadReceipt;
    }

    /**
     * True only for template 1. With no template key, parse(data, false) gives 1 and so true,
     * while parse(data, true) gives 0 and so false; a template of "3" gives false.
     */
    public boolean isTemplateOne() {
        return (template == 1);
    }

    public boolean canAccessBusinessDirectory() {
        return contactPrivilege.canAccessBusinessDirectory;
    }

    public boolean canAddFile() {
        return filePrivilege.canAddFile;
    }

    public boolean canAddSpotComment() {
        return filePrivilege.canAddSpotComment;
    }

    public boolean canCreateAcknowledge() {
        return filePrivilege.canCreateAcknowledge;
    }

    public boolean canCreateApproval() {
        return filePrivilege.canCreateApproval;
    }

    public boolean canCreateClip() {
        return filePrivilege.canCreateClip;
    }

    /**
     * Falls back to parse's defaultValue when the chat section lacks can_start_chat.
     */
    public boolean canStartChat() {
        return conversationPrivilege.canStartChat;
    }

    public boolean canCreateFileRequest() {
        return filePrivilege.canCreateFileRequest;
    }

    public boolean canCreateFolder() {
        return filePrivilege.canCreateFolder;
    }

    public boolean canCreateForm() {
        return filePrivilege.canCreateForm;
    }

    public boolean canCreateLocation() {
        return filePrivilege.canCreateLocation;
    }

    public boolean canCreateMeetRequest() {
        return filePrivilege.canCreateMeetRequest;
    }

    public boolean canCreateNote() {
        return filePrivilege.canCreateNote;
    }

    /**
     * Read from the relation section; when absent it equals parse's defaultValue.
     */
    public boolean canAddLocalUser() {
        return relationPrivilege.canAddLocalUser;
    }

    /**
     * Unlike canSignFiles, which defaults to true, this flag falls back to parse's defaultValue.
     */
    public boolean canCreateSign() {
        return filePrivilege.canCreateSign;
    }

    public boolean canCreateTodo() {
        return filePrivilege.canCreateTodo;
    }

    public boolean canCreateWhiteboard() {
        return filePrivilege.canCreateWhiteboard;
    }

    public boolean canDownloadFile() {
        return filePrivilege.canDownloadFile;
    }

    public boolean canInviteFromContact() {
        return conversationPrivilege.canInviteFromContact;
    }

    public boolean canOwnerRemoveMember() {
        return conversationPrivilege.canOwnerRemoveMember;
    }

    public boolean canScheduleMeet() {
        return meetPrivilege.canScheduleMeet;
    }

    /**
     * Defaults to true even when parse gets defaultValue false, so a role with no chat section can
     * still send messages.
     */
    public boolean canSendMessage() {
        return conversationPrivilege.canSendMessage;
    }

    public boolean canShareScreen() {
        return meetPrivilege.canShareScreen;
    }

    public boolean canShareInternally() {
        return filePrivilege.canShareInternally;
    }

    /**
     * Returns the meet section's can_share_file, not a flag from the file section.
     */
    public boolean canShareFile() {
        return meetPrivilege.canShareFile;
    }

    @Override
    public String toString() {
        // Output starts with mIsDefault and mTemplate, then embeds the toString of each listed
        // holder.
        return "UserRole{" +
                "mIsDefault=" + isDefault +
                ", mTemplate=" + template +
                ", mConversationPrivilege=" + conversationPrivilege +
                ", mMeetPrivilege=" + meetPrivilege +
                ", mRelationPrivilege=" + relationPrivilege +
                ", mFilePrivilege=" + filePrivilege +
                '}';
    }

    /**
     * Holds the chat section flags; showReadReceipt is filled from the can_show_read_receipt key.
     */
    private static final class ConversationPrivilege {
        final boolean canStartChat;
        final boolean canInviteFromContact;
        final boolean canInviteByEmail;
        final boolean canSendMessage;
        final boolean showReadReceipt;
        final boolean canOwnerRemoveMember;

        ConversationPrivilege(boolean canStartChat, boolean canInviteFromContact, boolean canInviteByEmail, boolean canSendMessage, boolean showReadReceipt, boolean canOwnerRemoveMember) {
            this.canStartChat = canStartChat;
            this.canInviteFromContact = canInviteFromContact;
            this.canInviteByEmail = canInviteByEmail;
            this.canSendMessage = canSendMessage;
            this.showReadReceipt = showReadReceipt;
            this.canOwnerRemoveMember = canOwnerRemoveMember;
        }

        @Override
        public String toString() {
            // The log labels do not all match the field names: mCanCreate prints canStartChat.
            return "ConversationPrivilege{" +
                    "mCanCreate=" + canStartChat +
                    ", mCanInviteFromContact=" + canInviteFromContact +
                    ", mCanInviteByEmail=" + canInviteByEmail +
                    ", mCanSendMessage=" + canSendMessage +
                    ", mShowReadReceipt=" + showReadReceipt +
                    ", mCanOwnerRemoveMember=" + canOwnerRemoveMember +
                    '}';
        }
    }

    /**
     * Holds the meet section flags, each of which defaults to true in parse.
     */
    private static final class MeetPrivilege {
        final boolean canStartInstantMeet;
        final boolean canScheduleMeet;
        final boolean canShareScreen;
        final boolean canShareFile;
        final boolean canTurnOnCamera;

        MeetPrivilege(boolean canStartInstantMeet, boolean canScheduleMeet, boolean canShareScreen, boolean canShareFile, boolean canTurnOnCamera) {
            this.canStartInstantMeet = canStartInstantMeet;
            this.canScheduleMeet = canScheduleMeet;
            this.canShareScreen = canShareScreen;
            this.canShareFile = canShareFile;
            this.canTurnOnCamera = canTurnOnCamera;
        }

        @Override
        public String toString() {
            // mCanStart prints canStartInstantMeet and mCanSchedule prints canScheduleMeet.
            return "MeetPrivilege{" +
                    "mCanStart=" + canStartInstantMeet +
                    ", mCanSchedule=" + canScheduleMeet +
                    ", mCanShareScreen=" + canShareScreen +
                    ", mCanShareFile=" + canShareFile +
                    ", mCanTurnOnCamera=" + canTurnOnCamera +
                    '}';
        }
    }

    /**
     * Holds the relation section's single flag.
     */
    private static final class RelationPrivilege {
        final boolean canAddLocalUser;

        RelationPrivilege(boolean canAddLocalUser) {
            this.canAddLocalUser = canAddLocalUser;
        }

        @Override
        public String toString() {
            // Its mCanCreate label prints canAddLocalUser.
            return "RelationPrivilege{" +
                    "mCanCreate=" + canAddLocalUser +
                    '}';
        }
    }

    /**
     * Holds the file section flags in the same order in which parse passes them to the
     * constructor.
     */
    private static final class FilePrivilege {
        final boolean canAddFile;
        final boolean canCreateClip;
        final boolean canSharePublicLink;
        final boolean canShareInternally;
        final boolean canCreateFolder;
        final boolean canCreateNote;
        final boolean canCreateSign;
        final boolean canSignFiles;
        final boolean canCreateLocation;
        final boolean canDownloadFile;
        final boolean canCreateWhiteboard;
        final boolean canCreateTodo;
        final boolean canCreateApproval;
        final boolean canCreateAcknowledge;
        final boolean canCreateFileRequest;
        final boolean canCreateMeetRequest;
        final boolean canCreateForm;
        final boolean canCreateLaunchWebApp;
        final boolean canAddSpotComment;

        /**
         * Parameter order is the contract with parse: reordering here without reordering there
         * swaps flags with no compile error.
         */
        FilePrivilege(boolean canAddFile, boolean canCreateClip, boolean canSharePublicLink, boolean canShareInternally, boolean canCreateFolder, boolean canCreateNote, boolean canCreateSign, boolean canSignFiles, boolean canCreateLocation, boolean canDownloadFile, boolean canCreateWhiteboard, boolean canCreateTodo, boolean canCreateApproval, boolean canCreateAcknowledge, boolean canCreateFileRequest, boolean canCreateMeetRequest, boolean canCreateForm, boolean canCreateLaunchWebApp, boolean canAddSpotComment) {
            this.canAddFile = canAddFile;
            this.canCreateClip = canCreateClip;
            this.canSharePublicLink = canSharePublicLink;
            this.canShareInternally = canShareInternally;
            this.canCreateFolder = canCreateFolder;
            this.canCreateNote = canCreateNote;
            this.canCreateSign = canCreateSign;
            this.canSignFiles = canSignFiles;
            this.canCreateLocation = canCreateLocation;
            this.canDownloadFile = canDownloadFile;
            this.canCreateWhiteboard = canCreateWhiteboard;
            this.canCreateTodo = canCreateTodo;
            this.canCreateApproval = canCreateApproval;
            this.canCreateAcknowledge = canCreateAcknowledge;
            this.canCreateFileRequest = canCreateFileRequest;
            this.canCreateMeetRequest = canCreateMeetRequest;
            this.canCreateForm = canCreateForm;
            this.canCreateLaunchWebApp = canCreateLaunchWebApp;
            this.canAddSpotComment = canAddSpotComment;
        }

        @Override
        public String toString() {
            return "FilePrivilege{" +
                    "mCanAddFile=" + canAddFile +
                    ", mCanCreateClip=" + canCreateClip +
                    ", mCanSharePublicLink=" + canSharePublicLink +
                    ", mCanShareInternally=" + canShareInternally +
                    ", mCanCreateFolder=" + canCreateFolder +
                    ", mCanCreateNote=" + canCreateNote +
                    ", mCanCreateSign=" + canCreateSign +
                    ", mCanSignFile=" + canSignFiles +
                    ", mCanCreateLocation=" + canCreateLocation +
                    ", mCanDownloadFile=" + canDownloadFile +
                    ", mCanCreateWhiteboard" + canCreateWhiteboard +
                    ", mCanCreateTodo" + canCreateTodo +
                    ", mCanCreateApproval" + canCreateApproval +
                    ", mCanCreateAcknowledge" + canCreateAcknowledge +
                    ", mCanCreateFileRequest" + canCreateFileRequest +
                    ", mCanCreateMeetRequest" + canCreateMeetRequest +
                    ", mCanCreateForm" + canCreateForm +
                    ", mCanCreateLaunchWebApp" + canCreateLaunchWebApp +
                    ", mCanAddSpotComment" + canAddSpotComment +
                    '}';
        }
    }

    /**
     * Holds the routing section's single flag, which canAcceptAcd reads.
     */
    private static final class RoutingPrivilege {
        final boolean canAcceptAcd;

        RoutingPrivilege(boolean canAcceptAcd) {
            this.canAcceptAcd = canAcceptAcd;
        }

        @Override
        public String toString() {
            return "RoutingPrivilege{" +
                    "mCanAcceptACD=" + canAcceptAcd +
                    '}';
        }
    }

    /**
     * User2-directory flags. Both are exposed through outer accessors.
     */
    private static final class ContactPrivilege {
        /**
         * Returned by canAccessBusinessDirectory; true when absent.
         */
        final boolean canAccessBusinessDirectory;
        /**
         * Returned by canViewAllClients; false when absent.
         */
        final boolean canViewAllClients;

        ContactPrivilege(boolean canAccessBusinessDirectory, boolean canViewAllClients) {
            this.canAccessBusinessDirectory = canAccessBusinessDirectory;
            this.canViewAllClients = canViewAllClients;
        }

        @Override
        public String toString() {
            // Prints only canAccessBusinessDirectory.
            return "ContactPrivilege{" +
                    "canAccessBusinessDirectory=" + canAccessBusinessDirectory +
                    '}';
        }
    }
}
