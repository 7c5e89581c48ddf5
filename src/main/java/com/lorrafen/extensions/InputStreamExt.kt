/*
 * Reads the whole stream as text; use closes it even when reading throws.
 */
package com.lorrafen.extensions

import java.io.InputStream
import java.nio.charset.Charset

fun InputStream.readAndClose(charset: Charset = Charsets.UTF_8): String {
    return this.bufferedReader(charset).use { it.readText() }
}
