package com.belrazo.util;

import org.apache.commons.io.FileUtils;

/**
 * The SDK's name for Apache Commons IO's FileUtils (copyFile, moveFile, sizeOf, write,
 * forceDelete, openOutputStream, byteCountToDisplaySize, ...).
 */
public class FileUtilsCompat extends FileUtils {
}
