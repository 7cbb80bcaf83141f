/*
 * Measures, formats and totals file sizes against a 2 MB cap, reads a text file as UTF-8, and
 * collects the URIs returned in a result intent.
 */
package com.belrazo.mepsdk.util2;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import files.FileInfo;

public class FileUtils {

    // The number of bytes in a kilobyte.
    private static final long ONE_KB = 1024;

    // The number of bytes in a megabyte.
    private static final long ONE_MB = ONE_KB * ONE_KB;

    /**
     * 2 MB, or 2,097,152 bytes; a total must be strictly greater to exceed it.
     */
    private static final long FILE_SIZE_LIMITATION       = ONE_MB * 2;

    //B -> KB -> MB
    private static final String[] UNITS = new String[]{"B", "KB", "MB"};

    /**
     * Shared formatter, created on first use by formatSize.
     */
    private static DecimalFormat decimalFormat;

    public static int getFileSize(String path) {
        File file = new File(path);
        // A missing file counts as 0 bytes, as does any IOException while reading it.
        if (!file.exists()) return 0;
        int n = 0;
        try (FileInputStream fis = new FileInputStream(file)) {
            n = fis.available();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return n;
    }

    public static String formatSize(long size) {
        if (size <= 0) return "0";
        // The base-1024 logarithm picks the unit. For example, 1536 gives 1.06, so unit index 1,
        // and 1536/1024 prints 1.5KB; 500 prints 500B.
        final double digitGroups = (Math.log10(size) / Math.log10(1024));
        int length = (int) digitGroups;
        // Sizes of 1024 MB and above stay in MB, since MB is the largest unit.
        length = length >= UNITS.length ? UNITS.length - 1 : length;
        if(decimalFormat == null) {
            decimalFormat = new DecimalFormat("###0.#");
        }

        return String.format("%s%s", decimalFormat.format(size / Math.pow(1024, length)), UNITS[length]);
    }

    public static List<Uri> getUris(Intent data) {

        List<Uri> uris = new ArrayList<>();
        if (data == null) return uris;

        Uri uri = data.getData();
        ClipData items = data.getClipData();
        // The single data URI comes first. A clip item equal to it is skipped, so the common
        // one-item case isn't listed twice.
        if (uri != null) {
            uris.add(uri);
        }
        if (items != null) {
            for (int i = 0; i < items.getItemCount(); i++) {
                ClipData.Item item = items.getItemAt(i);
                if (item.getUri() != null && !item.getUri().equals(uri)) {
                    uris.add(item.getUri());
                }
            }
        }

        return uris;
    }

    public static boolean isReady(FileInfo fileInfo) {
        return fileInfo != null && fileInfo.isReady();
    }

    public static boolean totalExceedsLimit(List<FileInfo> files) {
        long total = 0;
        for (FileInfo file : files) {
            total += file.getSize();
        }

        // An empty list gives false; the cap is the same value as FILE_SIZE_LIMITATION.
        return total > 2 * ONE_MB;
    }

    public static boolean sumExceedsLimit(long[] sizes) {
        long total = 0;
        for (long size : sizes) {
            total += size;
        }

        return total > 2 * ONE_MB;
    }

    public static String readTextFile(String path) {
        String content = "";
        try (FileInputStream fis = new FileInputStream(path)) {
            int available = fis.available();
            // The buffer is sized from available() and decoded as UTF-8; any failure leaves the
            // empty string.
            byte[] buffer = new byte[available];
            fis.read(buffer);

            content = StringHelper.decodeBytes(buffer, 0, available, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    public static boolean totalSizeExceedsLimit(List<String> filePaths) {
        long total = 0;
        for (String path : filePaths) {
            // Each path is measured with getFileSize, so missing files add nothing.
            total += getFileSize(path);
        }

        return total > FILE_SIZE_LIMITATION;
    }
}
