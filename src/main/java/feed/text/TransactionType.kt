/*
 * Maps each transaction kind to its stored integer code, converting in both directions through
 * getValue and fromValue.
 */
package feed.text

enum class TransactionType(private val value: Int) {
    INVALID(0),
    SEND_FILE(10),
    FORM_FILLING(20),
    FILE_REQUEST(30),
    MEET_REQUEST(31),
    APPROVAL(40),
    ACKNOWLEDGE(41),
    SIGNATURE(50),
    TODO(60),
    DOCSIGN(70),
    LAUNCH_WEB_APP(72),
    INTEGRATION(73),
    NEW_TODO(74),
    AB(2),
    ;

    fun getValue(): Int {
        return value
    }

    companion object {

        @JvmStatic
        fun fromValue(value: Int): TransactionType {
            // Linear scan; an unmatched code throws NoSuchElementException.
            return values().first { it.value == value }
        }
    }
}
