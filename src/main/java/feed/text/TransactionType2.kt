/*
 * Lists the transaction kinds, each paired with the string used to match it.
 */
package feed.text

enum class TransactionType2(val value: String) {
    TODO("todo"),

    SIGNATURE("signature"),

    APPROVAL("approval"),

    ACKNOWLEDGE("acknowledge"),

    FILE_REQUEST("file_request"),

    MEET_REQUEST("meet_request"),

    FORM_FILLING("form"),

    LAUNCH_WEB_APP("launch_web_app"),

    TRANSACTION("transaction"),

    WORKFLOW_STEP("workflow_step"),

    INTEGRATION("integration"),

    NEW_TODO("transaction_todo");

    companion object {

        /**
         * Returns the first constant whose value equals the input exactly; an unmatched value
         * makes first throw NoSuchElementException.
         */
        @JvmStatic
        fun fromValue(value: String) = TransactionType2.values().first { it.value == value }
    }
}
