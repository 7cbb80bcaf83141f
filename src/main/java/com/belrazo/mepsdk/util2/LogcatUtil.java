package com.belrazo.mepsdk.util2;

import com.belrazo.util.IOUtilsCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LogcatUtil {

    /**
     * Dumps the logcat to file synchronously.
     *
     * @param file destination file
     * @throws IOException if something went wrong
     */
    public static void dumpLogcatToFile(File file) throws IOException {
        // Passing false truncates any existing file. pipeLogcat closes the stream, even if the
        // dump fails.
        OutputStream outStream = new FileOutputStream(file, false);
        pipeLogcat(outStream);
    }

    /**
     * Dumps the logcat (debug level and above) into the given OutputStream, then closes it.
     *
     * @param os where to dump the logs.
     * @throws IOException if something went wrong
     */
    private static void pipeLogcat(final OutputStream os) throws IOException {
        Process process = null;
        InputStream is = null;
        try {
            // The -d flag dumps the current buffer and exits, so the read loop reaches end of
            // stream. "-v time" adds timestamps, and *:D keeps debug level and above.
            process = Runtime.getRuntime().exec("logcat -d -v time *:D");
            is = process.getInputStream();
            byte[] buffer = new byte[2048];
            int n = is.read(buffer);
            while (n != -1) {
                os.write(buffer, 0, n);
                n = is.read(buffer);
            }
            os.flush();
        } finally {
            // Both streams are closed whatever the outcome; errors during closing are not
            // propagated.
            IOUtilsCompat.closeQuietly(is);
            IOUtilsCompat.closeQuietly(os);
            if (process != null) {
                IOUtilsCompat.closeQuietly(process.getErrorStream());
                IOUtilsCompat.closeQuietly(process.getOutputStream());
                process.destroy();
            }
        }
    }

}
