/*
 * One saved conversion: its input, output, direction and creation time in milliseconds.
 */
package com.lansadex.cifra33

data class HistoryEntry(val source: String, val result: String, val direction: Direction, val createdAtMillis: Long)
