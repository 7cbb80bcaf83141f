package app.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.mepsdk.util2.BinderFileUtil;

import java.io.File;

import util.FileNames;

/**
 * Names, extensions, type icons, image paths and local files of a chat's documents, for the file
 * lists, search results and previews.
 */
public class FileUtils2 {

    /** The file name of the document, or its display name when it has none. */
    public static String getFileName(Document2 document) {
        if (document == null) {
            return "";
        }
        String name = document.getFileName();
        return !TextUtils.isEmpty(name) ? name : BinderFileUtil.getEntityName(document);
    }

    /** The extension of the entity's name, without the dot; "" when it has none. */
    public static String getFileExtension(EntityBase entity) {
        return BinderFileUtil.getExtension(entity);
    }

    public static String getExtension(EntityBase entity) {
        return getFileExtension(entity);
    }

    public static String getBaseName(String name) {
        return FileNames.getBaseName(name);
    }

    public static String stripExtension(String name) {
        return FileNames.getBaseName(name);
    }

    /** The document's own name; "" for none (callers then fall back to signature or page titles). */
    public static String getDisplayTitle(Document2 document) {
        if (document == null || document instanceof SignatureFile) {
            return "";
        }
        String name = document.getName();
        return name != null ? name : "";
    }

    public static String getSignatureTitle(SignatureFile file) {
        return file != null ? file.getDisplayName() : "";
    }

    /** The type icon for the entity's extension; large and small lists share the same art. */
    public static int getFileIcon(EntityBase entity, boolean large) {
        return BinderFileUtil.getFileTypeByExtension(getFileExtension(entity));
    }

    public static int getFileIconRes(EntityBase entity, boolean large) {
        return getFileIcon(entity, large);
    }

    public static int getFileIconResId(EntityBase entity, boolean large) {
        return getFileIcon(entity, large);
    }

    public static int getIcon(EntityBase entity, boolean large) {
        return getFileIcon(entity, large);
    }

    public static int getIconResource(EntityBase entity, boolean large) {
        return getFileIcon(entity, large);
    }

    /** The first page's thumbnail, or null when the document has no page. */
    public static String getThumbnailUrl(Document2 document) {
        Page page = document != null ? document.getFirstPage() : null;
        if (page == null) {
            return null;
        }
        String path = page.getThumbnailPath();
        return !TextUtils.isEmpty(path) ? path : page.getUrl();
    }

    /** The first page's image, or its thumbnail when the page has no image. */
    public static String getPreviewUrl(Document2 document) {
        Page page = document != null ? document.getFirstPage() : null;
        if (page == null) {
            return null;
        }
        String url = page.getUrl();
        return !TextUtils.isEmpty(url) ? url : page.getThumbnailPath();
    }

    /** The image a library item shows: its document's thumbnail, or none. */
    public static String getBadgeIconUrl(EntityBase entity) {
        return entity instanceof Document2 ? getThumbnailUrl((Document2) entity) : null;
    }

    /** Whether the document's original file is on this device. */
    public static boolean isDownloaded(Document2 document) {
        Resource resource = document != null ? document.getOriginalResource() : null;
        if (resource == null) {
            return false;
        }
        String path = resource.getContentPath();
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /** An absolute path as it is; a relative one under the given folder. */
    public static File resolveFile(String path, String folder) {
        File file = new File(path);
        if (file.isAbsolute() || TextUtils.isEmpty(folder)) {
            return file;
        }
        return new File(folder, path);
    }
}
