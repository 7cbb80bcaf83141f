/*
 * Answers questions about binder files for the UI: display names, titles and captions, names that
 * avoid collisions, file-type categories, time windows, signature-file state, and whether the
 * current user may preview, copy, delete or share a file. Permission answers combine three inputs:
 * whether the current user created the file or owns its binder, the privileged flag on the user's
 * profile, and ACL switches from CoreManager's AclManager, chosen by whether the file is playable
 * and by its page type. Time windows measure against the profile's server time, not the device
 * clock. Name lookups dispatch on the entity's runtime type and fall back to the entity's page
 * when a document has no name of its own.
 */
package com.belrazo.mepsdk.util2;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;

import app.feed.AclManager;
import app.feed.CoreManager;
import app.util.CollectionUtils;
import app.util.FileUtils2;
import app.feature.MeetFeatureConfig;
import app.files.AttachmentProvider;
import app.files.FileItem;
import util.FileNames;
import app.res.ResourceIdsMain;
import app.share.ShareManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class BinderFileUtil {
    /**
     * Playability depends only on the file name of the original resource; a document with no
     * original resource is not playable.
     */
    public static boolean isPlayable(Document2 entity) {
        return isPlayableFile(entity.getOriginalResource());
    }

    /**
     * Matching ignores case and expects the extension without a dot: "MP3" maps to the audio type
     * and "7Z" to the archive type, while ".mp3" or null fall through to the other type.
     */
    public static int getFileTypeByExtension(String extension) {
        if ("wav".equalsIgnoreCase(extension) || "mp3".equalsIgnoreCase(extension) || "wma".equalsIgnoreCase(extension) || "ra".equalsIgnoreCase(extension) || "midi".equalsIgnoreCase(extension) || "ogg".equalsIgnoreCase(extension) || "ape".equalsIgnoreCase(extension) || "flac".equalsIgnoreCase(extension)) {
            return ResourceIdsMain.file_type_audio;
        } else {
            return !"rar".equalsIgnoreCase(extension) && !"zip".equalsIgnoreCase(extension) && !"7z".equalsIgnoreCase(extension) && !"gz".equalsIgnoreCase(extension) ? ResourceIdsMain.file_type_other : ResourceIdsMain.file_type_archive;
        }
    }

    /**
     * An entity with no resolvable name gives an empty string, and FileNames is not called.
     */
    public static String getExtension(EntityBase entity) {
        String name = getEntityName(entity);
        return !TextUtils.isEmpty(name) ? FileNames.getExtension(name) : "";
    }

    // Appends _1, _2, ... (before the extension, if any) until the name is not taken.
    public static String makeUniqueFileName(String name, List<String> names) {
        // With no names to compare against, the input comes back unchanged, null included; with
        // names present but an empty name, the result is an empty string.
        if (!CollectionUtils.isEmpty(names) && !TextUtils.isEmpty(name)) {
            boolean conflict = false;
            String prefix;
            String suffix;
            // The split uses the last dot, so "a.b.txt" keeps "a.b" as the prefix; a trailing dot,
            // as in "a.", leaves an empty suffix and gives "a_1." on a conflict.
            int idx = name.lastIndexOf(".");
            if (idx >= 0) {
                prefix = name.substring(0, idx);
                suffix = name.length() >= idx + 2 ? name.substring(idx + 1) : "";
            } else {
                prefix = name;
                suffix = "";
            }

            List<String> createdNames = new ArrayList<>();
            // Comparison is case-sensitive. Only names that share the prefix are kept as
            // candidates a numbered name could clash with; the exact original is left out because
            // it only signals the conflict.
            for (String eachName : names) {
                if (name.equals(eachName)) {
                    conflict = true;
                } else if (eachName.startsWith(prefix)) {
                    createdNames.add(eachName);
                }
            }
            if (conflict) {
                // Example: "a.txt" among ["a.txt", "a_1.txt"] sets conflict and collects
                // "a_1.txt". At i = 1 that name is taken, so "a_2.txt" is returned. A name without
                // a dot gets the number appended, as in "notes_1".
                int i = 1;
                while (true) {
                    String newName;
                    if (idx >= 0) {
                        newName = prefix + "_" + i + "." + suffix;
                    } else {
                        newName = name + "_" + i;
                    }
                    if (!createdNames.contains(newName)) {
                        return newName;
                    }
                    ++i;
                }
            } else {
                return name;
            }
        } else {
            return CollectionUtils.isEmpty(names) ? name : "";
        }
    }

    public static List<String> makeUniqueNames(List<Document2> entities, List<String> conflictNames) {
        // Each entity is resolved against conflictNames alone, not against names produced earlier
        // in this loop, so two entities with the same name receive the same result.
        List<String> names = new ArrayList<>(entities.size());
        for (Document2 entity : entities) {
            names.add(makeUniqueFileName(entity.getName(), conflictNames));
        }
        return names;
    }

    public static void shareEntity(AttachmentProvider attachmentProvider, Document2 entity, String where) {
        // Signature files are shared without looking at replies and with mode 2; other documents
        // report whether any page has attachments and use mode 3.
        if (entity instanceof SignatureFile) {
            ShareManager.getInstance().setItem((SignatureFile) entity);
            ShareManager.getInstance().showShareOptions(true, false, where, 2);
        } else {
            ShareManager.getInstance().setItem(entity);
            ShareManager.getInstance().showShareOptions(true, hasReplies(attachmentProvider, entity), where, 3);
        }
    }

    public static boolean isWithinTime(FileItem entity, long timeMs) {
        if (entity == null) {
            return false;
        } else {
            long now = MyProfileInteractorImpl.getInstance().getProfile().getAppproxyServerTime();
            // A timeMs of -1 turns the window off; otherwise the distance between server time and
            // the item's id must be within timeMs.
            return timeMs == -1L || Math.abs(now - entity.getId()) <= timeMs;
        }
    }

    public static boolean hasReplies(AttachmentProvider attachmentProvider, Document2 entity) {
        // Stops at the first page that has at least one attachment; a missing provider, entity or
        // page list counts as no replies.
        if (attachmentProvider != null && entity != null) {
            List<Page> pages = entity.getPages();
            if (pages != null) {
                for (Page page : pages) {
                    List<?> replies = attachmentProvider.getAttachments(page);
                    if (replies.size() > 0) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private static boolean canOperateOn(Document2 entity) {
        if (entity == null) {
            return false;
        }
        // Wraps the single entity so the list-based ACL check can be reused.
        List<Document2> entities = Arrays.asList(entity);
        return hasPermissionForAll(entities);
    }

    public static boolean isRecentEntity(Document2 entity, long timeMs) {
        if (entity == null) {
            return false;
        } else {
            long now = MyProfileInteractorImpl.getInstance().getProfile().getAppproxyServerTime();
            // Example: with server time 1,000,000 and timeMs 60,000, an entity created at 950,000
            // is 50,000 away and counts as recent, while one created at 900,000 does not. The
            // absolute value also accepts creation times later than server time.
            return timeMs == -1L || Math.abs(now - entity.getCreatedTime()) <= timeMs;
        }
    }

    public static boolean isPlayableFile(com.belrazo.binder.model.entity.Resource entity) {
        return entity != null && isPlayableName(entity.getFileName());
    }

    public static boolean isSignatureEditable(SignatureFile file) {
        // The file must report itself editable, and the user must be its creator, the owner of its
        // binder, or an administrator with the feature enabled as BinderActionUtil judges it.
        return (isFlagged(file) || isLinkedEntity(file) || BinderActionUtil.hasAdminAndEnabled()) && file.isEditable();
    }


    public static boolean isSignatureStatusAllowed(SignatureFile file, boolean state) {
        // Status 20 returns the caller's state only while someone other than the current user is
        // the current signee; statuses 0, 30 and 40 are always allowed, and every other status is
        // refused.
        switch (file.getStatus()) {
            case 20:
                Signature sign = file.getCurrentSignee();
                if (sign != null && !sign.getActor().isMyself()) {
                    return state;
                }

                return false;
            case 0:
            case 30:
            case 40:
                return true;
            default:
                return false;
        }
    }

    private static boolean hasPermissionForAll(List<Document2> entities) {
        // Returns true only when every entity passes; an empty list passes and null fails. A
        // missing AclManager lets playable files and the four gated page types through.
        if (entities == null) {
            return false;
        } else {
            AclManager aclManager = CoreManager.getInstance().getAclManager();
            boolean allowedFileInfo = MeetFeatureConfig.isUnrestricted();
            Iterator iterator = entities.iterator();

            while (true) {
                if (!iterator.hasNext()) {
                    return true;
                }

                Document2 file = (Document2) iterator.next();
                // Playable files are judged before their page and need either the ACL's playable
                // switch or the unrestricted feature config.
                if (isPlayable(file)) {
                    if (aclManager == null || aclManager.isPlayableAllowed() || allowedFileInfo) {
                        continue;
                    }

                    return false;
                }

                Page page = file.getPage();
                if (page != null) {
                    // Page types 0, 20, 70 and 90 each have their own ACL switch, and type 60
                    // always passes. Any other type passes only under the unrestricted config,
                    // which also decides files that have no page.
                    switch (page.getPageType()) {
                        case 0:
                            if (aclManager == null || aclManager.isPageType0Allowed()) {
                                continue;
                            }

                            return false;
                        case 20:
                            if (aclManager == null || aclManager.isPageType20Allowed()) {
                                continue;
                            }

                            return false;
                        case 70:
                            if (aclManager == null || aclManager.isPageType70Allowed()) {
                                continue;
                            }

                            return false;
                        case 90:
                            if (aclManager == null || aclManager.isPageType90Allowed()) {
                                continue;
                            }

                            return false;
                        case 60:
                            continue;
                        default:
                            if (allowedFileInfo) {
                                continue;
                            }

                            return false;
                    }
                } else if (!allowedFileInfo) {
                    return false;
                }
            }
        }
    }

    public static String getEntityName(EntityBase entity) {
        if (entity == null) {
            return "";
        }
        // Order matters: SignatureFile is tested before the general Document2 branch, so a
        // signature file returns its own name even when that name is empty, without the page
        // fallback other documents get.
        if (entity instanceof Page) {
            return PageHelper.getPageName((Page) entity);
        }
        if (entity instanceof Folder) {
            return ((Folder) entity).getName();
        }
        if (entity instanceof SignatureFile) {
            return ((SignatureFile) entity).getName();
        }
        if (entity instanceof Document2) {
            Document2 document = (Document2) entity;
            String name = document.getName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
            Page page = document.getPage();
            if (page != null) {
                return PageHelper.getPageName(page);
            }
        }
        return "";
    }

    public static String makeUniqueNameAmong(String name, List<Document2> siblings) {
        // With no siblings the name is returned as is; otherwise the sibling names are collected
        // and makeUniqueFileName resolves the conflict.
        if (CollectionUtils.isEmpty(siblings)) {
            return name;
        } else {
            List<String> names = new ArrayList<>(siblings.size());

            for (Document2 entity : siblings) {
                names.add(entity.getName());
            }

            return makeUniqueFileName(name, names);
        }
    }

    private static boolean isAccessible(Document2 entity) {
        if (entity == null) {
            return false;
        } else {
            boolean flagged = isFlagged(entity);
            Page page = entity.getPage();
            // A non-privileged creator of a page of type 20 may open it only when the page's
            // subtype is 0; everyone else must be the creator or privileged.
            if (page != null && 20 == page.getPageType() && !MyProfileInteractorImpl.getInstance().getProfile().isPrivileged() && flagged) {
                return 0 == page.getSubType();
            } else {
                return flagged || MyProfileInteractorImpl.getInstance().getProfile().isPrivileged();
            }
        }
    }

    public static boolean hasSignatureImage(SignatureFile file) {
        // Unsigned files count as having no image, whatever their preview holds.
        return file.isSigned() ? file.getPreviewImage() != null : false;
    }

    private static boolean isPlayableName(String name) {
        if (name != null) {
            String ext = null;
            if (!TextUtils.isEmpty(name)) {
                // The extension is lower-cased before the playable check, so "clip.MP4" and
                // "clip.mp4" are judged alike; an empty name skips extraction and gives false.
                ext = BinderInteractor.getFileExtension(name).toLowerCase();
            }

            return ext != null && BinderInteractor.isPlayableExtension(ext);
        } else {
            return false;
        }
    }

    public static boolean canPreview(Document2 entity) {
        if (entity == null) {
            return false;
        } else {
            // Preview needs both the ownership rule in isAccessible and the ACL rule in
            // canOperateOn.
            return isAccessible(entity) && canOperateOn(entity);
        }
    }

    public static boolean hasSignatureContent(SignatureFile file) {
        // Signed files need their converted PDF and unsigned files their original resource;
        // hasSignatureSource applies the same rule.
        return file.isSigned() && file.getConvertedPdfResource() != null || !file.isSigned() && file.getOriginalResource() != null;
    }

    public static String getEntityTitle(Document2 entity) {
        // Falls back in order from the display title, to the signature title for signature files,
        // to the page title, and stops at the first non-empty value.
        String title = FileUtils2.getDisplayTitle(entity);
        if (TextUtils.isEmpty(title) && entity != null) {
            if (entity instanceof SignatureFile) {
                title = FileUtils2.getSignatureTitle((SignatureFile) entity);
            }

            if (TextUtils.isEmpty(title)) {
                Page page = entity.getPage();
                title = PageHelper.getPageTitle(page);
            }
        }

        return title;
    }

    public static boolean hasSignaturePreview(SignatureFile file) {
        return file.isSigned() ? file.getPreviewImage() != null : false;
    }

    public static String getEntityCaption(Document2 entity) {
        // Unlike getEntityTitle there is no signature-specific step; an empty display title falls
        // straight back to the page caption.
        String caption = FileUtils2.getDisplayTitle(entity);
        if (TextUtils.isEmpty(caption) && entity != null) {
            Page page = entity.getPage();
            caption = PageHelper.getPageCaption(page);
        }

        return caption;
    }

    public static boolean hasSignatureSource(SignatureFile file) {
        return file.isSigned() && file.getConvertedPdfResource() != null || !file.isSigned() && file.getOriginalResource() != null;
    }

    private static boolean isLinkedEntity(Document2 file) {
        // Builds a BinderEntity from the file's object id and asks that binder for its owner, so
        // the result depends on the owner lookup for that id.
        BinderEntity entity = new BinderEntity();
        entity.setObjectId(file.getObjectId());
        BoardUser u = entity.getOwner();
        return u != null && u.isCurrentUser();
    }

    private static boolean isFlagged(Document2 entity) {
        // True when the file's creator is the current user; a missing creator counts as someone
        // else.
        BoardUser user = entity.getCreator();
        return user != null && user.isCurrentUser();
    }

    /** A file can be copied when the ACL rules allow operating on it. */
    public static boolean canCopy(Document2 entity) {
        return canOperateOn(entity);
    }

    /** A file can be deleted by its creator, the binder owner or a privileged user. */
    public static boolean canDelete(Document2 entity) {
        return entity != null && (isFlagged(entity) || isLinkedEntity(entity)
                || MyProfileInteractorImpl.getInstance().getProfile().isPrivileged());
    }

    /**
     * Whether a resource is still kept: a timeMs of -1 means no purge limit; otherwise it must be
     * created within timeMs of server time, as in isRecentEntity.
     */
    public static boolean isRetained(com.belrazo.binder.model.entity.Resource resource, long timeMs) {
        if (resource == null) {
            return false;
        }
        long now = MyProfileInteractorImpl.getInstance().getProfile().getAppproxyServerTime();
        // Same window rule as isRecentEntity, applied to the resource's creation time.
        return timeMs == -1L || Math.abs(now - resource.getCreatedTime()) <= timeMs;
    }
}
