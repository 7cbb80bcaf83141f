package files;

import java.io.File;

/**
 * File helpers of the files package.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Deletes everything inside dir (sub-folders included) and keeps dir itself. A missing or
     * unreadable folder is left as it is.
     */
    public static void clearDirectory(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                clearDirectory(f);
            }
            f.delete();
        }
    }
}
