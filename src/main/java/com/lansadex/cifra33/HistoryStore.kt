/*
 * Persists history as a JSON array string under one key in private shared preferences. Save reads
 * the stored list, passes it through HistoryPolicy, rewrites the whole array and returns the new
 * list. Read parses the array back.
 */
package com.lansadex.cifra33

import android.content.Context
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject

class HistoryStore(context: Context) {
    private val preferences = context.getSharedPreferences("cifra33_history_v1", Context.MODE_PRIVATE)

    fun read(): List<HistoryEntry> = try {
        val array = JSONArray(preferences.getString("entries", "[]") ?: "[]")
        buildList {
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                // Items that are not objects or that have an unknown direction are skipped rather
                // than failing the whole read.
                val direction = runCatching { Direction.valueOf(item.optString("direction")) }.getOrNull() ?: continue
                add(HistoryEntry(item.optString("source"), item.optString("result"), direction, item.optLong("savedAt")))
            }
        }.take(20)
    } catch (_: Exception) {
        // Any parse error, such as corrupt JSON, yields an empty history.
        emptyList()
    }

    fun save(entry: HistoryEntry): List<HistoryEntry> {
        val next = HistoryPolicy.add(read(), entry)
        val array = JSONArray().apply {
            next.forEach { item ->
                put(JSONObject().apply {
                    put("source", item.source); put("result", item.result); put("direction", item.direction.name); put("savedAt", item.createdAtMillis)
                })
            }
        }
        preferences.edit { putString("entries", array.toString()) }
        return next
    }

    fun clear() = preferences.edit { remove("entries") }
}
