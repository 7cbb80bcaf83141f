package com.belrazo.mepsdk.action

/**
 * Counts the files left unattached once the limit was reached.
 */
internal data class FileLimitReachedError(val unattachedFilesCount: Int)
