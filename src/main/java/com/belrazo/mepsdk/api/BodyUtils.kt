/*
 * Reads an OkHttp request body into a UTF-8 string through an okio buffer, returning an empty
 * string on IOException or when there is no body.
 */
package com.belrazo.mepsdk.api

import java.io.IOException
import okhttp3.Request
import okio.Buffer

fun bodyToString(request: Request): String {
    return readBody(request)
}

private fun readBody(request: Request): String {
    return try {
        val buffer = Buffer()
        val copy = request.body
        copy?.writeTo(buffer)
        buffer.readUtf8()
    } catch (e: IOException) {
        ""
    }
}
