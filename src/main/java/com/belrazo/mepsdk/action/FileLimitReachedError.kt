/*
 * Holds how many files remained unattached when the file limit was hit.
 */
package com.belrazo.mepsdk.action

data class FileLimitReachedError(val unattachedFilesCount: Int)
