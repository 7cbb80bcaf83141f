package com.belrazo.mepsdk.action

/**
 * FileAttachmentAlert represents a type of file attachment alert.
 */
enum class FileAttachmentAlert {
    LARGE_FILE_ALERT,
    DISMISS_LARGE_FILE_ALERT,
    /**
     * These two values separate a rejected file size from a rejected file type.
     */
    CONTENT_LENGTH_NOT_ALLOWED,
    CONTENT_TYPE_NOT_ALLOWED
}
