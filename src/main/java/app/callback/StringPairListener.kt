package app.callback

/**
 * Listener that receives a pair of string values.
 */
interface StringPairListener {

    /**
     * Called with both values at once; either may be null (an account with only an email or only
     * a phone number).
     */
    fun onConfirm(f: String?, s: String?)

}
