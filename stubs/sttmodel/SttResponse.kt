// Stand-in for the response model of the outside speech-to-text service (not part of this
// project): a result code, 0 meaning success, and the recognized text.
package sttmodel

data class SttResponse(val code: String? = null, val text: String? = null)
