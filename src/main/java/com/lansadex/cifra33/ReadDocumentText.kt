/*
 * Reads a content URI's text through InputPolicy.readUtf8Limited.
 */
package com.lansadex.cifra33

import android.content.Context
import android.net.Uri

/**
 * A null stream from the resolver throws IllegalStateException.
 */
fun readDocumentText(context: Context, uri: Uri): String =
    (context.contentResolver.openInputStream(uri)?.let(InputPolicy::readUtf8Limited)
        ?: error("Не удалось открыть файл"))
