/*
 * Puts the new entry first, drops older entries with the same source and direction, and keeps at
 * most limit entries.
 */
package com.lansadex.cifra33

object HistoryPolicy {
    fun add(existing: List<HistoryEntry>, entry: HistoryEntry, limit: Int = 20): List<HistoryEntry> =
        if (entry.source.isEmpty() || entry.source.length > InputPolicy.MAX_HISTORY_SOURCE_CHARS || limit <= 0) existing else
        (listOf(entry) + existing.filterNot { it.source == entry.source && it.direction == entry.direction }).take(limit)
    fun clear() = emptyList<HistoryEntry>()
}
