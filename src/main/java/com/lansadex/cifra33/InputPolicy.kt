/*
 * Enforces size and format limits on text. Imported streams are capped in bytes, must be strict
 * UTF-8 without NUL characters and must stay within the character limit. Long results are cut for
 * preview.
 */
package com.lansadex.cifra33

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

object InputPolicy {
    const val MAX_INPUT_CHARS = 50_000
    /**
     * 256 KiB, that is 262,144 bytes.
     */
    const val MAX_IMPORT_BYTES = 256 * 1024
    const val MAX_PREVIEW_CHARS = 12_000
    const val MAX_HISTORY_SOURCE_CHARS = 4_000

    /**
     * Counts UTF-16 chars, so a surrogate pair counts as two.
     */
    fun acceptText(value: String): Boolean = value.length <= MAX_INPUT_CHARS

    fun readUtf8Limited(stream: InputStream): String {
        val bytes = stream.use { input ->
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var total = 0
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // The check runs before writing, so the buffer never keeps more than the limit and
                // reading stops at the first chunk that crosses it.
                if (total > MAX_IMPORT_BYTES) {
                    throw IllegalArgumentException("Файл превышает лимит 256 КБ")
                }
                out.write(buffer, 0, read)
            }
            out.toByteArray()
        }

        val decoded = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (_: Exception) {
            throw IllegalArgumentException("Файл должен быть текстовым UTF‑8")
        }
        // A NUL character is treated as a sign of binary content.
        if (decoded.contains('\u0000')) throw IllegalArgumentException("Бинарный файл не поддерживается")
        if (!acceptText(decoded)) throw IllegalArgumentException("Превышен лимит ${MAX_INPUT_CHARS} символов")
        return decoded
    }

    fun preview(fullResult: String): String {
        if (fullResult.length <= MAX_PREVIEW_CHARS) return fullResult
        var cut = MAX_PREVIEW_CHARS
        // If the cut would split a surrogate pair, for example a high surrogate at index 11,999,
        // it moves back one so the whole pair is dropped.
        if (Character.isHighSurrogate(fullResult[cut - 1]) && Character.isLowSurrogate(fullResult[cut])) {
            cut -= 1
        }
        return fullResult.substring(0, cut) +
            "\n\n… Предпросмотр сокращён. Полный результат доступен для копирования и сохранения."
    }
}
