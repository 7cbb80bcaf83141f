package com.belrazo.util;

import org.apache.commons.io.IOUtils;

/**
 * The SDK's name for Apache Commons IO's IOUtils (closeQuietly, ...).
 */
public class IOUtilsCompat extends IOUtils {
}
