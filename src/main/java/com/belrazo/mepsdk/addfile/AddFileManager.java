/*
 * Builds and filters the entries of an add-file menu, each identified by an integer type. A
 * SortOrder becomes an AddFileEntry whose id is its priority and whose icon and title come from
 * the EntryResources table. The nested classes each answer yes or no for one type, each from its
 * own source: the tab or action name, the binder's kind and chat config, the ACL manager and
 * presence store, feature flags, link or support state, and a per-group bitmask read from group
 * tags. EntryIdStore saves per-type on/off choices in SharedPreferences as numeric codes and moves
 * the older "ids" key to "ids-v2" on first load.
 */
package com.belrazo.mepsdk.addfile;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.util.Log;

import app.ApplicationDelegate;
import app.binder.controller.ChatController;
import app.binder.support.SharedCache;
import app.chat.settings.ChatConfig;
import app.feature.MeetFeatureConfig;
import app.feed.AclManager;
import app.feed.CoreManager;
import app.flags.FlagManager;
import app.pdf.form.SortOrder;
import app.resources.ChatFeature;
import app.resources.MepClient;
import app.res.ResourceIdsMain;
import app.resources.StringRes;

import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class AddFileManager {
    /**
     * Sorts by ascending priority, with null entries first; see compareEntries.
     */
    public static final Comparator<SortOrder> byPriority = (f, s) -> compareEntries(f, s);

    /**
     * A null sorts before any non-null, and two nulls are equal. Otherwise the priorities decide:
     * 3 against 7 gives -1, 7 against 3 gives 1, and equal priorities give 0.
     */
    private static int compareEntries(SortOrder f, SortOrder s) {
        if (f == null) {
            return s == null ? 0 : -1;
        }
        if (s == null) {
            return 1;
        }
        int fp = f.getPriority();
        int sp = s.getPriority();
        return fp > sp ? 1 : fp < sp ? -1 : f.getPriority() > s.getPriority() ? 1 : f.getPriority() < s.getPriority() ? -1 : 0;
    }

    /**
     * The priority is used as the entry id and as the key for the icon and title lookups, so a
     * priority missing from EntryResources gets 0 for both resource ids. importEntry is
     * dereferenced right after the log call, so it must not be null.
     */
    public static AddFileEntry createEntry(SortOrder importEntry, View.OnClickListener clickListener) {
        Log.d("AddFileManager", "toAddFileEntry: importEntry={}", importEntry);
        int id = importEntry.getPriority();
        int ir = EntryResources.getIconRes(id);
        int lr = EntryResources.getTitleRes(id);
        return new AddFileEntry(id, ApplicationDelegate.getStringById(lr), ir, null, clickListener);
    }

    /**
     * Hides types 8, 36 and 37 and the five special types. For example 36 gives false and 20 gives
     * true.
     */
    public static boolean shouldShowEntry(int id) {
        return !(id == 8 ||
                id == 36 ||
                id == 37) &&
                !isSpecialType(id);
    }

    /**
     * Matches only these five exact action strings. TextUtils.equals takes null, so a null action
     * returns false.
     */
    public static boolean isNewItemAction(String action) {
        return TextUtils.equals(action, "NEW_APPROVAL") ||
                TextUtils.equals(action, "NEW_ACKNOWLEDGEMENT") ||
                TextUtils.equals(action, "NEW_FILE_REQUEST") ||
                TextUtils.equals(action, "NEW_TODO") ||
                TextUtils.equals(action, "NEW_INTEGRATION");
    }

    /**
     * Only lists of one or two entries can hide the folder entry; null, empty or longer lists
     * return false. A single gallery entry (id 500) hides it outright. Gallery plus folder (id 10)
     * hides it only when the ACL manager reports not visible in group, so [500, 10] with that
     * false gives true. [500, 20] gives false.
     */
    public static boolean shouldHideFolderEntry(List<AddFileEntry> entries) {
        boolean hideFolderEntry = false;
        if (entries != null && entries.size() <= 2) {
            boolean hasGallery = false;
            boolean hasFolder = false;
            for (AddFileEntry entry : entries) {
                if (entry.getId() == 500) {
                    hasGallery = true;
                } else if (entry.getId() == 10) {
                    hasFolder = true;
                }
            }
            // The value logged as hasMore is the gallery flag.
            Log.d("AddFileManager", "shouldHideFolderEntry: hasMore={}, hasFolder={}", hasGallery, hasFolder);
            if (entries.size() == 1 && hasGallery) {
                hideFolderEntry = true;
            } else if (hasGallery && hasFolder) {
                AclManager aclManager = CoreManager.getInstance().getBinderManager();
                if (!aclManager.isVisibleInGroup()) {
                    hideFolderEntry = true;
                }
            }
        }
        return hideFolderEntry;
    }

    /**
     * The five types listed here are hidden by shouldShowEntry. FeatureGate enables them only
     * through its overrides array.
     */
    public static boolean isSpecialType(int type) {
        return type == 24
                || type == 140
                || type == 150
                || type == 160
                || type == 170;
    }

    /**
     * Static lookup from a type to its icon and title resource ids, filled once when the class
     * loads.
     */
    public static final class EntryResources {
        /**
         * Each value is a two-element array: index 0 holds the icon resource and index 1 the title
         * resource.
         */
        private static final SparseArray<int[]> resources = new SparseArray<>(20);

        static {
            ApplicationDelegate.getInstance().getNetworkHelper();
            resources.put(10, new int[]{ResourceIdsMain.ICON_10, StringRes.LABEL_10});
            resources.put(70, new int[]{ResourceIdsMain.ICON_70, StringRes.LABEL_70});
            resources.put(20, new int[]{ResourceIdsMain.ICON_20, StringRes.LABEL_20});
            resources.put(30, new int[]{ResourceIdsMain.ICON_30, StringRes.LABEL_30});
            resources.put(11, new int[]{ResourceIdsMain.ICON_11, StringRes.LABEL_11});
            resources.put(8, new int[]{ResourceIdsMain.ICON_8, StringRes.LABEL_8});
            resources.put(100, new int[]{ResourceIdsMain.ICON_100, StringRes.LABEL_100});
            resources.put(40, new int[]{ResourceIdsMain.ICON_40, StringRes.LABEL_40});
            resources.put(60, new int[]{ResourceIdsMain.ICON_60, StringRes.LABEL_60});
            resources.put(50, new int[]{ResourceIdsMain.ICON_50, StringRes.LABEL_50});
            resources.put(35, new int[]{ResourceIdsMain.ICON_35, StringRes.LABEL_35});
            resources.put(110, new int[]{ResourceIdsMain.ICON_110, StringRes.LABEL_110});
            resources.put(80, new int[]{ResourceIdsMain.ICON_80, StringRes.LABEL_80});
            resources.put(9, new int[]{ResourceIdsMain.ICON_9, StringRes.LABEL_9});
            resources.put(170, new int[]{ResourceIdsMain.ICON_170, StringRes.LABEL_170});
            resources.put(150, new int[]{ResourceIdsMain.ICON_150, StringRes.LABEL_150});
            resources.put(31, new int[]{ResourceIdsMain.ICON_31, StringRes.LABEL_31});
            resources.put(32, new int[]{ResourceIdsMain.ICON_32, StringRes.LABEL_32});
            resources.put(33, new int[]{ResourceIdsMain.ICON_33, StringRes.LABEL_33});
            resources.put(34, new int[]{ResourceIdsMain.ICON_34, StringRes.LABEL_34});
            resources.put(36, new int[]{ResourceIdsMain.ICON_36, StringRes.LABEL_36});
            resources.put(37, new int[]{ResourceIdsMain.ICON_37, StringRes.LABEL_37});
            resources.put(370, new int[]{ResourceIdsMain.ICON_370, StringRes.LABEL_370});
            resources.put(500, new int[]{ResourceIdsMain.ICON_500, StringRes.LABEL_500});
        }

        /**
         * Returns 0 when the type has no row, for example 24, 140 or 160.
         */
        public static int getIconRes(int type) {
            isSpecialType(type);
            int index = resources.indexOfKey(type);
            return index >= 0 ? resources.valueAt(index)[0] : 0;
        }

        /**
         * Same lookup as getIconRes but reads index 1. An unknown type gives 0.
         */
        public static int getTitleRes(int type) {
            isSpecialType(type);
            int index = resources.indexOfKey(type);
            return index >= 0 ? resources.valueAt(index)[1] : 0;
        }
    }

    /**
     * Only types 9, 34, 8, 36 and 37 depend on outside state; every other type is enabled.
     */
    static final class PermissionChecker {
        static boolean isEnabledForType(int type) {
            boolean enabled;
            switch (type) {
                case 9:
                    enabled = MepClient.isLinked();
                    break;
                case 34:
                    enabled = BinderUtil.isBinderSupported();
                    break;
                case 8:
                case 36:
                case 37:
                    // Types 8, 36 and 37 share one gate, the phone-number sign-up setting from the
                    // profile settings.
                    enabled = MyProfileInteractorImpl.getInstance().getSettings().isPhoneNumberSignUpEnabled();
                    break;
                default:
                    enabled = true;
            }
            return enabled;
        }
    }

    static final class EntryVisibilityChecker {
        /**
         * A null binder counts as visible for every type. The chat config comes from the
         * ChatController cached under the binder's object id. If no controller is cached, the
         * config is null and the comment and location checks below are skipped, which leaves those
         * types visible.
         */
        static boolean isVisibleFor(BinderEntity binder, int type) {
            if (binder == null) {
                return true;
            }
            ChatController chatController = (ChatController) SharedCache.getInstance().get(binder.getObjectId(), "ChatController");
            ChatConfig chatConfig = chatController == null ? null : chatController.getConfig();
            switch (type) {
                case 35:
                    // Type 35 is hidden when comments are off in the chat config. It is also
                    // hidden when the binder's user board is an org public board, whether or not a
                    // config exists.
                    if (chatConfig != null && !chatConfig.isCommentsEnabled()) {
                        return false;
                    }
                    UserBinder ownerBinder = binder.getUserBoard();
                    if (ownerBinder != null && ownerBinder.isOrgPublicBoard()) {
                        return false;
                    }
                    break;
                case 110:
                    if (chatConfig != null && !chatConfig.isLocationEnabled()) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
            // The binder-kind checks run in this order, so a binder that is both a group
            // conversation and ACD uses the group list. Groups allow only 8, 20, 30, 40, 70 and
            // 500. ACD binders allow only 11, 20, 30, 40 and 500. User-type binders block 31 to 37
            // and allow the rest.
            if (BinderUtil.isGroupConversation(binder)) {
                if (type != 8 && type != 20 && type != 30 && type != 40 && type != 70 && type != 500) {
                    return false;
                }
            } else if (binder.isAcd()) {
                if (type != 11 && type != 20 && type != 30 && type != 40 && type != 500) {
                    return false;
                }
            } else if (binder.isTypeUser()) {
                switch (type) {
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                        return false;
                    default:
                        break;
                }
            }
            return true;
        }
    }

    /**
     * Works out one on/off flag per type from the tab or action string when it is built. Types
     * with no flag stay enabled.
     */
    static final class EntryFilter {
        private final SparseBooleanArray flags = new SparseBooleanArray(16);

        EntryFilter(String tab) {
            boolean isTabChat = TextUtils.equals(tab, "CHAT");
            boolean isTabFiles = TextUtils.equals(tab, "FILES");
            boolean isTabFlow = TextUtils.equals(tab, "FLOW");
            boolean isTabMeet = TextUtils.equals(tab, "MEET");
            boolean isTabSr = TextUtils.equals(tab, "SR");
            // The tab string is also checked against the new-item action names, so passing an
            // action such as "NEW_TODO" in place of a tab name is supported.
            boolean isNewItemAction = isNewItemAction(tab);
            boolean isLeaveMessage = TextUtils.equals(tab, "LEAVE_MESSAGE");
            boolean isMeetChat = TextUtils.equals(tab, "MEET_CHAT");
            boolean isFileRequestAddFile = TextUtils.equals(tab, "FILE_REQUEST_ADD_FILE");
            boolean isActions = TextUtils.equals(tab, "actions");
            // Types -20 and -10 are disabled for every tab.
            flags.put(-20, false);
            flags.put(-10, false);
            flags.put(10, isTabFiles);
            flags.put(70, isTabChat || isTabFiles);
            // For example, "MEET" turns 100 off and "CHAT" leaves it on. Type 100 is also off for
            // SR, meet chat, leave message, new-item actions, file-request add file and actions.
            flags.put(100, !isTabMeet && !isTabSr && !isMeetChat && !isLeaveMessage && !isNewItemAction && !isFileRequestAddFile && !isActions);
            flags.put(60, !isTabFlow && !isTabSr && !isMeetChat && !isLeaveMessage && !isNewItemAction && !isFileRequestAddFile && !isActions);
            flags.put(50, !isTabFlow && !isTabSr && !isMeetChat && !isLeaveMessage && !isNewItemAction && !isFileRequestAddFile && !isActions);
            flags.put(35, isTabChat || isActions);
            // Type 11 is on only for chat, files, flow, leave message, new-item actions and
            // file-request add file.
            flags.put(11, isTabChat || isTabFiles || isTabFlow || isLeaveMessage || isNewItemAction || isFileRequestAddFile);
            flags.put(9, isTabFlow || isTabMeet || isNewItemAction || isFileRequestAddFile);
            flags.put(110, !isTabSr && !isMeetChat && !isLeaveMessage && !isNewItemAction && !isFileRequestAddFile && !isActions);
            // Type 500 is off only on the SR tab and for "actions".
            flags.put(500, !isTabSr && !isActions);
            flags.put(80, !isTabSr && !isMeetChat && !isLeaveMessage && !isNewItemAction && !isFileRequestAddFile && !isActions);
            flags.put(30, !isMeetChat && !isActions);
            // Type 8 is on for chat, files, meet, new-item actions, file-request add file and
            // actions, and off for flow and SR.
            flags.put(8, isTabChat || isTabFiles || isTabMeet || isNewItemAction || isFileRequestAddFile || isActions);
            flags.put(31, isTabChat || isActions);
            flags.put(32, isTabChat || isActions);
            flags.put(33, isTabChat || isActions);
            flags.put(34, isTabChat || isActions);
            flags.put(36, isTabChat || isActions);
            flags.put(37, isTabChat || isActions);
            // Type 370 shows only for the five new-item action strings.
            flags.put(370, isNewItemAction && !isActions);
            flags.put(40, !isActions);
            flags.put(20, !isActions);
        }

        /**
         * Unknown types count as enabled, so type 24 returns true for every tab.
         */
        boolean isEnabled(int type) {
            int index = flags.indexOfKey(type);
            return index < 0 || flags.valueAt(index);
        }
    }

    static final class AllowAllFilter {
        /**
         * Lets every type through; it uses neither the tab nor any other state.
         */
        static boolean allow(int type) {
            return true;
        }
    }

    static final class FeatureGate {
        /**
         * Types not in this map need no feature flag.
         */
        private static final SparseIntArray typeToFeature = new SparseIntArray(8);
        /**
         * While this array stays empty, every special type is treated as disabled.
         */
        private static SparseBooleanArray overrides = new SparseBooleanArray(0);

        static boolean isFeatureEnabled(int type) {
            boolean defbool;
            // Special types skip the flag map entirely and are on only when overrides holds true
            // for them; a missing override means false.
            if (AddFileManager.isSpecialType(type)) {
                int index = overrides.indexOfKey(type);
                return index >= 0 ? overrides.valueAt(index) : false;
            }

            int index = typeToFeature.indexOfKey(type);
            // Types 35, 110, 500, 11 and 80 follow their FlagManager feature; all others default
            // to true.
            defbool = index < 0 || FlagManager.getInstance().isEnabled(typeToFeature.valueAt(index));
            switch (type) {
                case 500:
                    // Type 500 also needs the presence store to allow streaming, so it is on only
                    // when both its feature flag and that check pass.
                    return defbool && MeetFeatureConfig.getPresenceStore().isStreamAllowed();
                default:
                    break;
            }
            return defbool;
        }

        static {
            typeToFeature.put(35, ChatFeature.FEATURE_35);
            typeToFeature.put(110, ChatFeature.FEATURE_110);
            typeToFeature.put(500, ChatFeature.FEATURE_500);
            typeToFeature.put(11, ChatFeature.FEATURE_11);
            typeToFeature.put(80, ChatFeature.FEATURE_80);
        }
    }

    /**
     * Holds the tab-dependent switches used by the ACL checks. The "FILE_REQUEST_ADD_FILE" tab
     * turns on isIgnored, which skips the add-file and presence checks for types 20, 30, 11 and
     * 40.
     */
    static final class AclConfig {
        private boolean isIgnored = false;
        private final boolean isMeet;
        private boolean isActions;

        AclConfig(String tab) {
            isMeet = TextUtils.equals(tab, "MEET");
            isActions = TextUtils.equals(tab, "actions");
            isIgnored = TextUtils.equals(tab, "FILE_REQUEST_ADD_FILE");
            Log.d("ACLConfig", "ACLConfig: isACLIgnored={}", isIgnored);
        }

        boolean isAllowed(int type) {
            boolean defbool;
            // When there is no ACL manager, most types below are allowed. Types 10 and 35 need a
            // manager, so they are refused.
            AclManager aclManager = CoreManager.getInstance().getBinderManager();
            switch (type) {
                case 10:
                    defbool = aclManager != null && aclManager.canEditFile();
                    break;
                case 70:
                    defbool = aclManager == null || aclManager.canLock();
                    break;
                case 20:
                    // For example, type 20 on a normal tab needs canAddFile and upload permission
                    // in the presence store. On the file-request tab it is true at once.
                    defbool = isIgnored || (MeetFeatureConfig.canAddFile() && MeetFeatureConfig.getPresenceStore().isUploadAllowed());
                    break;
                case 30:
                    defbool = isIgnored || (MeetFeatureConfig.canAddFile() && MeetFeatureConfig.getPresenceStore().isPhotoAllowed());
                    break;
                case 11:
                    defbool = isIgnored || (MeetFeatureConfig.canAddFile() && MeetFeatureConfig.getPresenceStore().isAllowGallery());
                    break;
                case 8:
                    // Outside "actions", type 8 needs only canEditTitle. In "actions" it also
                    // needs at least one further permission. Message search counts only when
                    // feature 35 is also enabled.
                    defbool = aclManager == null ||
                            (!isActions ? aclManager.canEditTitle()
                            : aclManager.canEditTitle() &&
                                    (aclManager.canAnnotate() ||
                                            (aclManager.canSearchMessages() && FlagManager.getInstance().isEnabled(ChatFeature.FEATURE_35)) ||
                                            aclManager.canPrint() ||
                                            aclManager.canRequestReview() ||
                                            aclManager.canSubmitRequest() ||
                                            aclManager.canCreateForm() ||
                                            aclManager.canExportAudit() ||
                                            aclManager.canViewVersions()));
                    break;
                case 100:
                    // Type 100 is ruled by the presence store's folder flag even without an ACL
                    // manager.
                    defbool = (aclManager == null || aclManager.canTranslate()) &&
                            MeetFeatureConfig.getPresenceStore().isFolderAllowed();
                    break;
                case 40:
                    defbool = isIgnored || (MeetFeatureConfig.canAddFile() && MeetFeatureConfig.getPresenceStore().isAllowCamera());
                    break;
                case 60:
                    defbool = (aclManager == null || aclManager.canUseChat()) && MeetFeatureConfig.getPresenceStore().isCommentAllowed();
                    break;
                case 50:
                    defbool = aclManager == null || aclManager.canUseSharing();
                    break;
                case 9:
                    defbool = aclManager == null || aclManager.isVisibleInGroup();
                    break;
                case 110:
                    defbool = (aclManager == null || aclManager.canHide()) && MeetFeatureConfig.getPresenceStore().isAllowLink();
                    break;
                case 80:
                    defbool = (aclManager == null || aclManager.canStream()) && MeetFeatureConfig.getPresenceStore().isScanAllowed();
                    break;
                case 170:
                    defbool = true;
                    break;
                case 150:
                    defbool = true;
                    break;
                case 160:
                    defbool = true;
                    break;
                case 35:
                    defbool = aclManager != null && aclManager.canSearchMessages();
                    break;
                case 370:
                    // Type 370 is checked the same way as 80: streaming ACL plus scan permission.
                    defbool = (aclManager == null || aclManager.canStream()) && MeetFeatureConfig.getPresenceStore().isScanAllowed();
                    break;
                case 500:
                    defbool = true;
                    break;
                // Type 130 depends only on canAddFile and ignores the ACL manager.
                case 130:
                    defbool = MeetFeatureConfig.canAddFile();
                    break;
                case 31:
                    defbool = aclManager == null || aclManager.canPrint();
                    break;
                case 32:
                    defbool = aclManager == null || aclManager.canAnnotate();
                    break;
                case 33:
                    defbool = aclManager == null || aclManager.canRequestReview();
                    break;
                case 34:
                    defbool = aclManager == null || aclManager.canExportAudit();
                    break;
                case 36:
                    // Type 36 is never allowed on the "MEET" tab, whatever the ACL says.
                    defbool = (aclManager == null || aclManager.canSign()) && !isMeet;
                    break;
                case 37:
                    defbool = aclManager == null || aclManager.canCreateForm();
                    break;
                default:
                    // Types not listed, such as 24, are allowed.
                    defbool = true;
            }
            return defbool;
        }
    }

    /**
     * A per-group bitmask of allowed add-file sources. FLAG_BITS maps a type to its bit and
     * FLAG_NAMES maps a bit to its JSON key in the group tags.
     */
    public static final class AddFileOptions {
        private static final SparseIntArray FLAG_BITS = new SparseIntArray(16);
        private static final SparseArray<String> FLAG_NAMES = new SparseArray<>(20);

        static {
            FLAG_BITS.put(20, 0x0002);     // 2         plusGallery
            FLAG_BITS.put(30, 0x0004);     // 4         plusCamera
            FLAG_BITS.put(60, 0x0001);     // 1         plusNewPage
            FLAG_BITS.put(50, 0x0008);     // 8         plusWebDoc
            FLAG_BITS.put(110, 0x4000);    // 16384     plusLocation
            FLAG_BITS.put(80, 0x2000);     // 8192      plusWebClip
            FLAG_BITS.put(9, 0x0020);      // 32        plusBinderPage
            FLAG_BITS.put(140, 0x0800);    // 2048      plusGoogleDrive
            FLAG_BITS.put(170, 0x0200);    // 512       plusDropbox
            FLAG_BITS.put(160, 0x0100);    // 256       plusBox
            FLAG_BITS.put(150, 0x8000);    // 32768     plusOneDrive
            // Bit 0x0080 has no entry in FLAG_NAMES, so parseFlags never clears it and type 500
            // passes isFlagSet under every setting.
            FLAG_BITS.put(500, 0x0080);    // 128
            FLAG_BITS.put(100, 0x20000);   // 131072    plusLocalContact
            FLAG_BITS.put(70, 0x10000);    // 65536     plusClip
            FLAG_BITS.put(40, 0x40000);    // 262144    plusLocalSD
            FLAG_BITS.put(11, 0x80000);    // 524288    plusScanDocument

            FLAG_NAMES.put(0x0001, "plusNewPage");
            FLAG_NAMES.put(0x0002, "plusGallery");
            FLAG_NAMES.put(0x0004, "plusCamera");
            FLAG_NAMES.put(0x0008, "plusWebDoc");
            FLAG_NAMES.put(0x2000, "plusWebClip");
            FLAG_NAMES.put(0x0010, "plusDesktopRemote");
            FLAG_NAMES.put(0x0020, "plusBinderPage");
            FLAG_NAMES.put(0x0100, "plusBox");
            FLAG_NAMES.put(0x0200, "plusDropbox");
            FLAG_NAMES.put(0x0400, "plusEvernote");
            FLAG_NAMES.put(0x0800, "plusGoogleDrive");
            FLAG_NAMES.put(0x1000, "plusWebDAV");
            FLAG_NAMES.put(0x4000, "plusLocation");
            FLAG_NAMES.put(0x8000, "plusOneDrive");
            FLAG_NAMES.put(0x20000, "plusLocalContact");
            FLAG_NAMES.put(0x10000, "plusClip");
            FLAG_NAMES.put(0x40000, "plusLocalSD");
            FLAG_NAMES.put(0x80000, "plusScanDocument");
        }

        /**
         * The default sets the 20 low bits, so every mapped type starts allowed.
         */
        private int flags = 0x000FFFFF;

        /**
         * A null timeline or empty tags keep the default. A missing options key yields an empty
         * string from optString, and parseFlags returns the default for that. Malformed tag JSON
         * is logged and also leaves the default.
         */
        AddFileOptions(GroupObject timeline) {
            if (timeline != null) {
                String tagsString = timeline.getGroupTags();
                if (!TextUtils.isEmpty(tagsString)) {
                    try {
                        JSONObject tags = new JSONObject(tagsString);
                        String flagsString = tags.optString("JSON_Android_Add_File_Options");
                        this.flags = parseFlags(flagsString);
                    } catch (JSONException e) {
                        Log.w("AddFileManager", "", e);
                    }
                }
            }
        }

        /**
         * Starts from the full default and clears a bit only when its named key is present,
         * non-empty and has the integer value 0. Other values leave the bit set. Example:
         * {"plusCamera":0} gives 0xFFFFF with bit 0x4 cleared, which is 0xFFFFB. Keys are read in
         * ascending bit order. A value that is not an integer throws, ends the loop and keeps the
         * bits cleared so far.
         */
        public static int parseFlags(String flagsJSONString) {
            int flags = 0x000FFFFF;
            if (!TextUtils.isEmpty(flagsJSONString)) {
                try {
                    JSONObject json = new JSONObject(flagsJSONString);
                    for (int i = 0, size = FLAG_NAMES.size(); i < size; i++) {
                        String key = FLAG_NAMES.valueAt(i);
                        if (json.has(key) && !TextUtils.isEmpty(json.getString(key))) {
                            int val = json.getInt(key);
                            if (val == 0) {
                                flags &= ~FLAG_NAMES.keyAt(i);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.w("AddFileManager", "", e);
                }
            }
            return flags;
        }

        /**
         * Types with no bit, such as 8 or 31, always pass. Example: with flags 0xFFFFB, type 30
         * maps to 0x4, the AND is 0, and the result is false.
         */
        boolean isFlagSet(int type) {
            final int index = FLAG_BITS.indexOfKey(type);
            return index < 0 || (FLAG_BITS.valueAt(index) & this.flags) != 0;
        }
    }

    /**
     * Maps each type to a stable numeric code used in stored preferences. Every code in the table
     * is distinct, so the reverse lookup is unambiguous.
     */
    public static final class EntryIdStore {
        public static final SparseIntArray typeToCode = new SparseIntArray(24);

        static {
            typeToCode.put(-20, -2);
            typeToCode.put(-10, -1);
            typeToCode.put(70, 14);
            typeToCode.put(20, 3);
            typeToCode.put(30, 4);
            typeToCode.put(100, 16);
            typeToCode.put(40, 2);
            typeToCode.put(60, 1);
            typeToCode.put(50, 0);
            typeToCode.put(35, 12);
            typeToCode.put(110, 7);
            typeToCode.put(80, 5);
            typeToCode.put(9, 8);
            typeToCode.put(140, 11);
            typeToCode.put(170, 9);
            typeToCode.put(160, 13);
            typeToCode.put(150, 15);
            typeToCode.put(11, 17);
            typeToCode.put(8, 18);
            typeToCode.put(31, 19);
            typeToCode.put(32, 20);
            typeToCode.put(33, 21);
            typeToCode.put(34, 26);
            typeToCode.put(370, 22);
            typeToCode.put(36, 24);
            typeToCode.put(37, 25);
        }

        /**
         * Reverse lookup by a linear search over the values. Any unknown code maps to type -10, so
         * several unknown codes would all collapse onto the same key.
         */
        private static int fromCode(int code) {
            final int index = typeToCode.indexOfValue(code);
            return index >= 0 ? typeToCode.keyAt(index) : -10;
        }

        /**
         * Unknown types become -1, which fromCode turns back into -10. For example, type 24 is
         * saved as -1 and loaded as -10.
         */
        private static int toCode(int type) {
            final int index = typeToCode.indexOfKey(type);
            return index >= 0 ? typeToCode.valueAt(index) : -1;
        }

        /**
         * A type with no stored entry counts as enabled. ids must not be null.
         */
        public static boolean isIdEnabled(int id, SparseBooleanArray ids) {
            int index = ids.indexOfKey(id);
            return index < 0 || ids.valueAt(index);
        }

        /**
         * Prefers the "ids-v2" value. If only the old "ids" key exists, its codes are read as
         * enabled, rewritten in the v2 form, and the old key is removed in the same edit, so the
         * move happens once. With neither key it returns an empty array, which makes every type
         * enabled through isIdEnabled.
         */
        public static SparseBooleanArray loadIds(SharedPreferences prefs) {
            if (prefs.contains("ids-v2")) {
                return parseIdsV2(prefs.getString("ids-v2", ""));
            } else if (prefs.contains("ids")) {
                SparseBooleanArray ids = parseIds(prefs.getString("ids", ""));
                prefs.edit()
                        .putString("ids-v2", serializeIds(ids))
                        .remove("ids").apply();
                return ids;
            } else {
                return new SparseBooleanArray(0);
            }
        }

        /**
         * Reads "code=value" pairs split by ';', where any non-zero value means enabled. Example:
         * "3=1;4=0" gives {20:true, 30:false}. A part without exactly one '=' is skipped, so an
         * empty string yields an empty array. A non-numeric code or value throws
         * NumberFormatException.
         */
        private static SparseBooleanArray parseIdsV2(String ids) {
            String[] idsStrings = ids.split(";");
            SparseBooleanArray sparseArray = new SparseBooleanArray(idsStrings.length);
            for (String idString : idsStrings) {
                String[] el = idString.split("=");
                if (el.length == 2) {
                    sparseArray.put(fromCode(Integer.parseInt(el[0])),
                            Integer.parseInt(el[1]) != 0);
                }
            }
            return sparseArray;
        }

        /**
         * In the old format each listed code simply means enabled. Empty parts, such as a trailing
         * ';', are skipped.
         */
        private static SparseBooleanArray parseIds(String ids) {
            String[] idsStrings = ids.split(";");
            SparseBooleanArray sparseArray = new SparseBooleanArray(idsStrings.length);
            for (String idString : idsStrings) {
                if (TextUtils.isEmpty(idString)) {
                    continue;
                }
                sparseArray.put(fromCode(Integer.parseInt(idString)), true);
            }
            return sparseArray;
        }

        /**
         * Writes the entries in ascending type order, joined by ';' with no trailing separator.
         * Example: {20:true, 30:false} becomes "3=1;4=0", which parseIdsV2 reads back to the same
         * array.
         */
        private static String serializeIds(SparseBooleanArray ids) {
            int size = ids.size();
            StringBuilder idsString = new StringBuilder(size * 4);
            for (int i = 0; i < size; ++i) {
                idsString.append(toCode(ids.keyAt(i)))
                        .append("=")
                        .append(ids.valueAt(i) ? 1 : 0);
                if (i != (size - 1)) {
                    idsString.append(";");
                }
            }
            return idsString.toString();
        }

        /**
         * Replaces the whole stored value. apply() writes to disk in the background, and later
         * reads through the same preferences object already see the new value.
         */
        public static void saveIds(SharedPreferences prefs, SparseBooleanArray ids) {
            prefs.edit().putString("ids-v2", serializeIds(ids)).apply();
        }
    }
}
