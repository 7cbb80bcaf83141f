/*
 * Callback that receives the FileInfo of a file the user selected.
 */
package com.belrazo.mepsdk.action

import files.FileInfo

interface FileActionListener {
    fun onSelected(fileInfo: FileInfo)
}
