/*
 * Read-only pair of an integer type tag and a payload that may be null.
 */
package com.belrazo.mepsdk.cobrowse

class TaggedValue(val type: Int, val payload: Any?) {

    companion object
}
