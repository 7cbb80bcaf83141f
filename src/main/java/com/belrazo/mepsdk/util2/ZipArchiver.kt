/*
 * Packs the given files into one zip archive. Each file becomes a flat entry named after its file
 * name, so folder paths are not kept. On any failure it prints the stack trace and deletes the
 * partial archive.
 */
package com.belrazo.mepsdk.util2

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipArchiver {

    @JvmStatic
    fun zipFiles(srcFiles: Array<File>, targetZipFile: File?) {
        val buffer = ByteArray(16384)
        try {
            // A null target or an unreadable source file throws inside the try, which prints the
            // error and deletes the partial archive.
            ZipOutputStream(FileOutputStream(targetZipFile)).use { out ->
                for (i in srcFiles.indices) {
                    // Two source files with the same name give duplicate entry names, and
                    // ZipOutputStream rejects the second one with an exception.
                    out.putNextEntry(ZipEntry(srcFiles[i].name))
                    var len: Int
                    FileInputStream(srcFiles[i]).use { `in` ->
                        while (`in`.read(buffer).also { len = it } > 0) {
                            out.write(buffer, 0, len)
                        }
                    }
                }
                // putNextEntry closes the previous entry itself, so only the last entry has to be
                // closed here.
                out.closeEntry()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            targetZipFile?.delete()
        }
    }
}
