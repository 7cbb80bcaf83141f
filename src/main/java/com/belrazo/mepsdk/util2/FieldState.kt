/*
 * Tracks which kinds of input a field holds, as separate flags that are set one at a time.
 */
package com.belrazo.mepsdk.util2

class FieldState(id: String) {
    private var signature = false
    private var initials = false
    private var date = false
    private var text = false
    private var checked = false

    fun setChecked(value: Boolean) {
        checked = value
    }

    /**
     * Empty means none of signature, initials, date or text is set; the checked flag does not
     * count.
     */
    fun isEmpty(): Boolean {
        return !(signature || initials || date || text)
    }

    fun setSignature(signature: Boolean) {
        this.signature = signature
    }

    fun setInitials(initials: Boolean) {
        this.initials = initials
    }

    fun setDate(date: Boolean) {
        this.date = date
    }

    fun setText(text: Boolean) {
        this.text = text
    }

}
