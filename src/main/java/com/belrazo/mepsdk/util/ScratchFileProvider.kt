/*
 * A FileProvider subclass that adds no behaviour to the base class.
 */
package com.belrazo.mepsdk.util

import androidx.core.content.FileProvider
import java.security.SecureRandom

class ScratchFileProvider : FileProvider() {

    companion object {
        private val random = SecureRandom()
    }
}
