package com.lansadex.cifra33

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveDocument(context: Context, uri: Uri, snapshot: String) {
    // Writing runs on Dispatchers.IO; any failure is shown as a message, not thrown.
    runCatching { withContext(Dispatchers.IO) { writeDocumentText(context, uri, snapshot) } }
        .onSuccess { message(context, "Файл сохранён") }
        .onFailure { message(context, "Ошибка сохранения: ${it.localizedMessage}") }
}
