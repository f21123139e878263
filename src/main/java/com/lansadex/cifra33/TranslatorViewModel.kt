/*
 * Keeps the translator's input text and direction as observable Compose state, plus a one-shot
 * export value set by prepareExport.
 */
package com.lansadex.cifra33

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

class TranslatorViewModel : ViewModel() {
    var input by mutableStateOf("")
    var direction by mutableStateOf(Direction.ENCODE)

    private var pendingExport: String? = null

    fun prepareExport(result: String) {
        pendingExport = result
    }

    /**
     * Returns the stored value and clears it, so a later call yields null until prepareExport runs
     * again.
     */
    fun consumeExport(): String? {
        val data = pendingExport
        pendingExport = null
        return data
    }

    fun cancelExport() {
        pendingExport = null
    }
}
