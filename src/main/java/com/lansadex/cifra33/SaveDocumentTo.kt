/*
 * Writes the snapshot to the URI on Dispatchers.IO, then reports the outcome through
 * context.message.
 */
package com.lansadex.cifra33

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveDocumentTo(context: Context, uri: Uri, snapshot: String) {
    // Any thrown error, including a stream that cannot be opened, becomes the failure message.
    runCatching { withContext(Dispatchers.IO) { writeDocumentText(context, uri, snapshot) } }
        .onSuccess { context.message("Файл сохранён") }
        .onFailure { context.message("Ошибка сохранения: ${it.localizedMessage}") }
}
