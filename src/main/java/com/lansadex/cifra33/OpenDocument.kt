package com.lansadex.cifra33

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openDocument(context: Context, uri: Uri, model: TranslatorViewModel) {
    // Reading runs on Dispatchers.IO; setInput and the error message then run on the caller's
    // dispatcher.
    runCatching { withContext(Dispatchers.IO) { readDocumentText(context, uri) } }
        .onSuccess { model.setInput(it) }
        .onFailure { message(context, "Ошибка чтения: ${it.localizedMessage}") }
}
