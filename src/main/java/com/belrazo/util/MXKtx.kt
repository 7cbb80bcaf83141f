@file:JvmName("MXKtxKt")

package com.belrazo.util

import android.content.Intent
import android.webkit.WebChromeClient

/** Upper-cases the first letter of each space-separated word; the other letters stay. */
fun String.capitalizeWords(): String =
    split(" ").joinToString(" ") { w -> w.replaceFirstChar { it.uppercaseChar() } }

@JvmName("capitalizeWordsOf")
fun capitalizeWords(text: String?): String = text?.capitalizeWords() ?: ""

/** Upper-cases the first letter of the text; the rest stays. */
fun String.capitalizeSentence(): String = replaceFirstChar { it.uppercaseChar() }

/** A GET_CONTENT intent for a web page's file input: its accepted types and multiple mode. */
fun createFileChooserIntent(params: WebChromeClient.FileChooserParams): Intent {
    val intent = Intent(Intent.ACTION_GET_CONTENT)
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    val types = params.acceptTypes?.filter { it.isNotBlank() }.orEmpty()
    when {
        types.isEmpty() -> intent.type = "*/*"
        types.size == 1 -> intent.type = types[0]
        else -> {
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toTypedArray())
        }
    }
    if (params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    }
    return intent
}

/** Collection.removeIf for every API level: removes the elements the predicate accepts. */
fun <T> MutableCollection<T>.removeIfCompatible(predicate: (T) -> Boolean): Boolean {
    var removed = false
    val it = iterator()
    while (it.hasNext()) {
        if (predicate(it.next())) {
            it.remove()
            removed = true
        }
    }
    return removed
}
