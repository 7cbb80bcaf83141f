package com.belrazo.mepsdk.util2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import util.FileNames;

/**
 * What the SDK can do with a file from its extension: play it (audio and video), show it as pages
 * (documents and images the server converts), or show it as plain text. Extensions are compared
 * without the dot and ignoring case.
 */
public class BinderInteractor {
    private static final Set<String> PLAYABLE = new HashSet<>(Arrays.asList(
            "wav", "mp3", "wma", "ra", "midi", "ogg", "ape", "flac", "m4a", "aac",
            "mp4", "mov", "m4v", "3gp", "webm", "mkv", "avi"));
    private static final Set<String> TEXT = new HashSet<>(Arrays.asList("txt", "csv", "rtf"));
    private static final Set<String> PAGES = new HashSet<>(Arrays.asList(
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp",
            "pages", "numbers", "key",
            "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "tif", "tiff"));

    /** The name's extension without the dot; "" when it has none. */
    public static String getFileExtension(String name) {
        String extension = FileNames.getExtension(name);
        return extension != null ? extension : "";
    }

    /** The extension in lower case, the form the type checks below take. */
    public static String getFileType(String name) {
        return getFileExtension(name).toLowerCase(Locale.ROOT);
    }

    public static boolean isPlayableExtension(String extension) {
        return extension != null && PLAYABLE.contains(extension.toLowerCase(Locale.ROOT));
    }

    /** Whether the server turns such a file into pages that can be previewed. */
    public static boolean isPreviewableType(String extension) {
        return extension != null && PAGES.contains(extension.toLowerCase(Locale.ROOT));
    }

    public static boolean isSupportedExtension(String extension) {
        return isPreviewableType(extension);
    }

    /** Whether the named file is shown as plain text rather than as pages. */
    public static boolean isTextType(String name) {
        return TEXT.contains(getFileType(name));
    }
}
