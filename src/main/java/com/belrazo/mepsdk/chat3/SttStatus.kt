/*
 * Outcome codes for starting speech-to-text, from success to specific failures.
 */
package com.belrazo.mepsdk.chat3

enum class SttStatus {
    SUCCESS,
    INIT_FAILED,
    MIC_IN_USE,
    UNKNOWN
}
