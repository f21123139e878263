/*
 * Covers the history feature end to end. It saves a conversion from the editor, shows the count on
 * the history button, restores an entry into the editor and clears the history with confirmation.
 * It also checks the HistoryStore that persists entries in shared preferences. saveConversion
 * types the source and waits until the result appears before pressing the add button.
 */
package com.lansadex.cifra33

import android.content.Context
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Adding, browsing and clearing history, and the store that it rests on. */
@RunWith(RobolectricTestRunner::class)
class HistoryJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val field get() = compose.onNode(hasSetTextAction())
    /**
     * A new store is built from the application context on every access, so assertions see what
     * was persisted rather than any in-memory list.
     */
    private val store get() = HistoryStore(compose.activity.applicationContext)

    private fun click(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()

    private fun saveConversion(source: String, result: String) {
        field.performTextReplacement(source)
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(result)).fetchSemanticsNodes().isNotEmpty() }
        click("В историю")
    }

    @Test
    fun addStoresTheEntryAndARestartReadsItBack() {
        saveConversion("Да", "^05-01")
        assertEquals("Добавлено в историю", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("История (1)").assertExists()
        assertEquals(listOf("Да" to "^05-01"), store.read().map { it.source to it.result })

        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("История (1)").assertExists()

        // 4,001 characters is one over the history limit, so the add button must be disabled and
        // the hint must name the limit.
        field.performTextReplacement("а".repeat(4_001))
        compose.onNodeWithText("В историю").performScrollTo().assertIsNotEnabled()
        compose.onNodeWithText("В историю можно сохранить до 4000 символов.").assertExists()
    }

    @Test
    fun anEntryIsListedAndTakenBackIntoTheEditor() {
        saveConversion("Да", "^05-01")
        // The test resets and switches to decoding first, so taking the entry back must restore
        // both its text and its encode direction.
        click("Сброс")
        click("Код → Текст")
        click("История (1)")
        compose.onNodeWithText("Сохранённые переводы").assertExists()
        compose.onNodeWithText("Да").assertExists()
        click("В редактор")
        field.assert(hasText("Да"))
        compose.onNodeWithText("Текст для кодирования").assertExists()
        // The wait requires exactly two nodes with the code rather than any match, so a single
        // earlier match does not satisfy it.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("^05-01")).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun clearEmptiesStoreAndListOnlyWhenConfirmed() {
        saveConversion("Да", "^05-01")
        click("История (1)")
        click("Очистить")
        // Cancelling must leave both the shown count and the stored list unchanged.
        compose.onNode(hasText("Отмена") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("История (1)").assertExists()
        assertEquals(1, store.read().size)

        click("Очистить")
        // The panel button and the confirm button share a label, so the one inside the dialog is
        // selected by its dialog ancestor.
        compose.onNode(hasText("Очистить") and hasAnyAncestor(isDialog())).performClick()
        assertEquals("История очищена", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("История (0)").assertExists()
        compose.onNodeWithText("Здесь пока пусто. Нажми «В историю», чтобы сохранить перевод.").assertExists()
        assertEquals(emptyList<HistoryEntry>(), store.read())
    }

    @Test
    fun storeReadsBackWhatItSavedAndSkipsWhatItCannotRead() {
        val entry = HistoryEntry("Да", "^05-01", Direction.ENCODE, 42L)
        assertEquals(listOf(entry), store.save(entry))
        assertEquals(listOf(entry), store.read())

        // Raw values are written under the store's preferences name and key to check how read
        // handles data it did not write itself.
        val preferences = compose.activity.getSharedPreferences("cifra33_history_v1", Context.MODE_PRIVATE)
        preferences.edit().putString("entries", "not json").commit()
        // Unparseable JSON must yield an empty list rather than an exception.
        assertEquals(emptyList<HistoryEntry>(), store.read())

        preferences.edit().putString(
            "entries",
            """[{"source":"a","result":"b","direction":"SIDEWAYS","savedAt":1},
               {"source":"^05","result":"Д","direction":"DECODE","savedAt":2}]""",
        ).commit()
        // The entry with an unknown direction is dropped while its valid neighbour is kept, so one
        // bad element does not discard the rest.
        assertEquals(listOf(HistoryEntry("^05", "Д", Direction.DECODE, 2L)), store.read())
    }
}
