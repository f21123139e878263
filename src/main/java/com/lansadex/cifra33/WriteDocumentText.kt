/*
 * Writes text into a content URI as UTF-8.
 */
package com.lansadex.cifra33

import android.content.Context
import android.net.Uri

fun writeDocumentText(context: Context, uri: Uri, snapshot: String) {
    // Mode "wt" truncates existing content, so shorter text leaves no old tail behind.
    context.contentResolver.openOutputStream(uri, "wt")
        ?.bufferedWriter(Charsets.UTF_8)
        ?.use {
            it.write(snapshot)
        } ?: error("Не удалось сохранить файл")
}
