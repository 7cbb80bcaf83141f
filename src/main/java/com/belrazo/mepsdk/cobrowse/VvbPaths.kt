package com.belrazo.mepsdk.cobrowse

import android.content.Context
import java.io.File

/**
 * Base directory for virtual video background files
 */
fun Context.getBaseDir() = baseDir(this)

/**
 * Version-specific subdirectory of the base directory
 */
fun Context.getVersionDir() = versionDir(this)

fun Context.getImagesDir() = imagesDir(this)

/**
 * Everything sits in app-private storage under filesDir/vvb, e.g. filesDir/vvb/images.
 */
private fun baseDir(context: Context): File {
    return File(context.filesDir, "vvb")
}

private fun versionDir(context: Context): File {
    // applyBackground looks for libmxmetalnet.so in this folder, so renaming it hides the library.
    return File(baseDir(context), "8.9.1")
}

private fun imagesDir(context: Context): File {
    return File(baseDir(context), "images")
}
