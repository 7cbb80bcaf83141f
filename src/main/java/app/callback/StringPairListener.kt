package app.callback

/**
 * Listener that receives a pair of string values.
 */
interface StringPairListener {

    /**
     * Called with both values at once. Neither may be null.
     */
    fun onConfirm(f: String, s: String)

}
