package com.lansadex.cifra33

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importDocument(context: Context, uri: Uri, model: TranslatorViewModel) {
    // Reading runs on Dispatchers.IO; setting input and the error message then run on the caller's
    // dispatcher.
    runCatching { withContext(Dispatchers.IO) { readDocumentText(context, uri) } }
        .onSuccess { model.input = it }
        .onFailure { context.message("Ошибка чтения: ${it.localizedMessage}") }
}
