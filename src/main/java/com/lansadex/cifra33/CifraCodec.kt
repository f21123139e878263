/*
 * Converts text to and from a numeric code, one line at a time. Encode turns each code point into
 * a token and joins a line's tokens with '-'. Decode splits lines on spaces and '-' and maps
 * tokens back through the same tables, writing '?' for anything it cannot map. Letters map to
 * their position in the alphabet string, capitals add '^', and unlisted code points fall back to
 * the prefix plus hex.
 */
package com.lansadex.cifra33

import java.util.Locale

object CifraCodec {
    /**
     * There are 33 letters, so letter codes run from 01 to 33. Punctuation codes start above that
     * range or use 00, which keeps the two sets apart.
     */
    private const val LETTERS = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя"
    private const val SEPARATOR = '-'
    private const val UNICODE_PREFIX = "49_"
    private val punctToNumber = mapOf(
        ',' to "00", '?' to "34", '.' to "35", '!' to "36", ';' to "37",
        ':' to "38", '"' to "39", '\'' to "40", '-' to "41", '(' to "42",
        ')' to "43", '—' to "44", '–' to "45", '…' to "46",
    )
    private val numberToPunct = punctToNumber.entries.associate { (k, v) -> v to k }

    /** Строка входа — строка кода; разделитель строк – '\n'. */
    fun encode(text: String): String = text.split('\n').joinToString("\n") { line ->
        buildList {
            var i = 0
            while (i < line.length) {
                // Reads whole code points, so a surrogate pair such as U+1F600 becomes the single
                // token 49_1F600 and i advances by two.
                val cp = Character.codePointAt(line, i)
                i += Character.charCount(cp)
                when {
                    cp == '\r'.code -> Unit
                    cp <= Char.MAX_VALUE.code && LETTERS.indexOf(cp.toChar().lowercaseChar()) >= 0 -> {
                        val c = cp.toChar()
                        // Example: 'Б' has index 1, giving "02"; as a capital it is stored as
                        // "^02".
                        val base = String.format(Locale.ROOT, "%02d", LETTERS.indexOf(c.lowercaseChar()) + 1)
                        add(if (c.isUpperCase()) "^$base" else base)
                    }
                    cp <= Char.MAX_VALUE.code && cp.toChar() in punctToNumber -> add(punctToNumber.getValue(cp.toChar()))
                    cp == ' '.code -> add("47")
                    cp == '\t'.code -> add("48")
                    else -> add(UNICODE_PREFIX + cp.toString(16).uppercase(Locale.ROOT))
                }
            }
        }.joinToString(SEPARATOR.toString())
    }

    fun decode(code: String): String = code.split('\n').joinToString("\n") { line ->
        if (line.isBlank()) return@joinToString ""
        val output = StringBuilder()
        line.split(' ').forEachIndexed { index, word ->
            if (index > 0) output.append(' ')
            word.split(SEPARATOR).forEach { rawToken ->
                val token = rawToken.trim()
                if (token.isEmpty()) return@forEach
                if (token.startsWith(UNICODE_PREFIX)) {
                    val point = token.substring(UNICODE_PREFIX.length).toIntOrNull(16)
                    if (point != null && Character.isValidCodePoint(point) && point !in 0xD800..0xDFFF) output.appendCodePoint(point) else output.append('?')
                    return@forEach
                }
                val upper = token.startsWith('^')
                val body = if (upper) token.substring(1) else token
                val number = body.toIntOrNull()
                // Only two-character bodies in 1..33 count as letters, so "1" or "34" fall through
                // to the other cases, and a '^' before a non-letter gives '?'.
                val char = if (body.length == 2 && number in 1..LETTERS.length) LETTERS[number!! - 1] else null
                when {
                    char != null -> output.append(if (upper) char.uppercaseChar() else char)
                    !upper && body in numberToPunct -> output.append(numberToPunct.getValue(body))
                    !upper && body == "47" -> output.append(' ')
                    !upper && body == "48" -> output.append('\t')
                    else -> output.append('?')
                }
            }
        }
        output.toString()
    }
}
