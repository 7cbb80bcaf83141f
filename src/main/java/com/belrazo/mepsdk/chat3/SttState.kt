/*
 * Lists the speech-to-text lifecycle states, with helpers that test for listening and recognizing.
 */
package com.belrazo.mepsdk.chat3

enum class SttState {
    STT_IDLE,
    STT_LISTENING,
    STT_RECOGNIZING,
    STT_ERROR;

    val isListening: Boolean
        get() = this == STT_LISTENING

    val isRecognizing: Boolean
        get() = this == STT_RECOGNIZING
}
