package util;

/**
 * File name and path helpers. Both '/' and '\' count as path separators.
 */
public final class FileNames {
    private static final String ILLEGAL = "\\/:*?\"<>|";

    private FileNames() {
    }

    private static int lastSeparator(String path) {
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }

    /** The last path segment of a path or file URL, without query or fragment; null stays null. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int cut = path.length();
        int q = path.indexOf('?');
        if (q >= 0) {
            cut = q;
        }
        int h = path.indexOf('#');
        if (h >= 0 && h < cut) {
            cut = h;
        }
        String p = path.substring(0, cut);
        return p.substring(lastSeparator(p) + 1);
    }

    /** The name of a file without its directories: what an SVG href holds for a local file. */
    public static String toFileName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(lastSeparator(path) + 1);
    }

    /** The extension after the last '.' of the file name, without the dot; "" when there is none. */
    public static String getExtension(String name) {
        if (name == null) {
            return null;
        }
        String file = toFileName(name);
        int dot = file.lastIndexOf('.');
        return dot < 0 ? "" : file.substring(dot + 1);
    }

    /** The file name without directories and extension. */
    public static String getBaseName(String name) {
        if (name == null) {
            return null;
        }
        String file = toFileName(name);
        int dot = file.lastIndexOf('.');
        return dot < 0 ? file : file.substring(0, dot);
    }

    /** Replaces each character that file systems refuse (\ / : * ? " < > | and controls) with '_'. */
    public static String sanitize(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(c < 0x20 || ILLEGAL.indexOf(c) >= 0 ? '_' : c);
        }
        return sb.toString();
    }

    /** A name made safe to save under: trimmed, with refused characters replaced (see sanitize). */
    public static String normalize(String name) {
        return name == null ? null : sanitize(name.trim());
    }

    /** Joins a directory and a relative path with exactly one '/' between them. */
    public static String combine(String prefix, String suffix) {
        if (prefix == null || prefix.isEmpty()) {
            return suffix;
        }
        if (suffix == null || suffix.isEmpty()) {
            return prefix;
        }
        boolean prefixEndsWithSlash = prefix.endsWith("/");
        boolean suffixStartsWithSlash = suffix.startsWith("/");
        if (prefixEndsWithSlash && suffixStartsWithSlash) {
            return prefix + suffix.substring(1);
        }
        return prefixEndsWithSlash || suffixStartsWithSlash ? prefix + suffix : prefix + "/" + suffix;
    }
}
