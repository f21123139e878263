/*
 * Runs as a plain JUnit test without Robolectric and calls the objects directly. roundTrip asserts
 * both directions so that each mapping is shown to be reversible, and one-way cases are asserted
 * on their own.
 */
package com.lansadex.cifra33

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules that the jobs rest on: the codec, the input limits and preview, swap, and history. */
class RulesTest {
    private fun roundTrip(text: String, code: String) {
        assertEquals(code, CifraCodec.encode(text))
        assertEquals(text, CifraCodec.decode(code))
    }

    @Test
    fun codecMapsLettersPunctuationWhitespaceAndOtherCharacters() {
        roundTrip("Ёж Яа", "^07-08-47-^33-01")
        roundTrip(",?.!;:\"'-()—–…", "00-34-35-36-37-38-39-40-41-42-43-44-45-46")
        // A tab gets its own token, while newlines stay literal and split the code into lines,
        // blank lines included.
        roundTrip("а\tб\n\nв", "01-48-02\n\n03")
        // Characters outside the table become 49_ plus their hex code point, so '1' (U+0031) gives
        // 49_31. The emoji's surrogate pair becomes one token for its whole code point.
        roundTrip("1\uD83D\uDE00", "49_31-49_1F600")
        // CR LF collapses to a single newline, so this case cannot round-trip.
        assertEquals("01\n02", CifraCodec.encode("а\r\nб"))
        // A literal space between tokens decodes to a space, although encode writes 47 for one.
        assertEquals("а б", CifraCodec.decode("01 02"))
    }

    @Test
    fun codecDecodesUnknownOrMalformedTokensAsQuestionMarks() {
        // Six tokens give six question marks, so each bad token becomes exactly one character,
        // whatever makes it invalid.
        assertEquals("??????", CifraCodec.decode("99-^35-49_ZZ-49_D800-^00-1"))
    }

    @Test
    fun importRefusesTextOverTheCharacterLimit() {
        val error = assertThrows(IllegalArgumentException::class.java) {
            InputPolicy.readUtf8Limited("a".repeat(InputPolicy.MAX_INPUT_CHARS + 1).byteInputStream())
        }
        assertEquals("Превышен лимит 50000 символов", error.message)
    }

    @Test
    fun previewCutsLongResultsWithoutSplittingASurrogatePair() {
        val note = "\n\n… Предпросмотр сокращён. Полный результат доступен для копирования и сохранения."
        val fits = "a".repeat(InputPolicy.MAX_PREVIEW_CHARS)
        assertEquals(fits, InputPolicy.preview(fits))
        assertEquals(fits + note, InputPolicy.preview(fits + "b"))
        val head = "a".repeat(InputPolicy.MAX_PREVIEW_CHARS - 1)
        // Cutting at the limit would leave a lone high surrogate, so the cut steps back one char
        // and keeps MAX_PREVIEW_CHARS - 1.
        assertEquals(head + note, InputPolicy.preview(head + "\uD83D\uDE00"))
    }

    @Test
    fun swapGivesTheResultAndTheOtherDirection() {
        assertEquals("^05-01" to Direction.DECODE, ConverterState.swap("Да", Direction.ENCODE))
        assertEquals("Да" to Direction.ENCODE, ConverterState.swap("^05-01", Direction.DECODE))
    }

    @Test
    fun historyKeepsTheNewestTwentyWithoutRepeats() {
        fun entry(source: String, direction: Direction = Direction.ENCODE) = HistoryEntry(source, "", direction, 0L)
        // Adding 1 through 20 in order leaves the newest entry first.
        val list = (1..20).fold(emptyList<HistoryEntry>()) { acc, n -> HistoryPolicy.add(acc, entry("$n")) }
        assertEquals((20 downTo 1).map { "$it" }, list.map { it.source })

        val added = HistoryPolicy.add(list, entry("21"))
        assertEquals(listOf("21", "20"), added.take(2).map { it.source })
        assertEquals(20, added.size)

        val repeated = HistoryPolicy.add(list, entry("5"))
        assertEquals(listOf("5", "20", "19"), repeated.take(3).map { it.source })
        assertEquals(1, repeated.count { it.source == "5" })
        // The same source in the other direction is not a repeat, and a larger limit lets the list
        // grow to 21 entries.
        assertEquals(21, HistoryPolicy.add(list, entry("5", Direction.DECODE), limit = 30).size)

        // An empty source, or one over 4,000 characters, leaves the list unchanged.
        assertEquals(list, HistoryPolicy.add(list, entry("")))
        assertEquals(list, HistoryPolicy.add(list, entry("a".repeat(4_001))))
    }
}
