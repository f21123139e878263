/*
 * Drives the converter screen through Compose semantics under Robolectric, with MainActivity
 * launched as the real entry point. Each test finds nodes by their visible Russian labels and
 * types into the one node that accepts set-text actions. It then checks the result text, toasts,
 * the clipboard or started intents. Converted output is polled for up to five seconds instead of
 * being asserted at once, while toast and clipboard checks follow a click directly.
 */
package com.lansadex.cifra33

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Start, both modes, swap, paste, reset, copy, share and the input limit, from MainActivity as the
 * launcher starts it.
 */
@RunWith(RobolectricTestRunner::class)
class ConverterJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * onNode requires a single match, so these tests depend on the screen having exactly one
     * editable field.
     */
    private val field get() = compose.onNode(hasSetTextAction())
    private val clipboard get() = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    private fun type(text: String) = field.performTextReplacement(text)

    /**
     * performScrollTo brings the node into view before the click, so buttons further down the
     * scrollable screen can still be reached.
     */
    private fun click(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()

    /**
     * hasText also matches the field's own editable text, so the input itself can satisfy this
     * wait as well as the result.
     */
    private fun awaitText(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startShowsTheConverterScreen() {
        compose.onNodeWithText("Цифра\u201133++").assertExists()
        compose.onNodeWithText("Текст → Код").assertIsEnabled()
        compose.onNodeWithText("Код → Текст").assertIsEnabled()
        field.assertExists()
        compose.onNodeWithText("Текст для кодирования").assertExists()
    }

    @Test
    fun typedTextShowsItsCode() {
        type("Да, мир")
        // The expected code is two-digit tokens joined by hyphens. A caret precedes the capital,
        // 00 stands for the comma and 47 for the space, matching the mappings RulesTest asserts.
        awaitText("^05-01-00-47-14-10-18")
    }

    @Test
    fun codeModeDecodesAndRelabelsTheField() {
        click("Код → Текст")
        compose.onNodeWithText("Код для расшифровки").assertExists()
        type("^05-01-36")
        awaitText("Да!")
    }

    @Test
    fun swapTakesTheResultAsInputAndFlipsTheMode() {
        type("Да")
        click("⇅")
        // After a swap the field holds the previous result and the label switches to decoding, so
        // the new result is the original text again.
        field.assert(hasText("^05-01"))
        compose.onNodeWithText("Код для расшифровки").assertExists()
        awaitText("Да")

        click("Текст → Код")
        // Encoding 20,000 letters gives a two-digit token plus a hyphen for each one, which is
        // 59,999 characters and over the 50,000 input limit. The swap is therefore refused with a
        // toast, and both the input and the mode stay as they were.
        val long = "а".repeat(20_000)
        type(long)
        click("⇅")
        assertEquals("Результат слишком длинный для поля ввода — используйте копирование", ShadowToast.getTextOfLatestToast())
        field.assert(hasText(long))
        compose.onNodeWithText("Текст для кодирования").assertExists()
    }

    @Test
    fun pasteReplacesTheInputOrToastsAnEmptyClipboard() {
        // A fresh test starts with an empty clipboard, so the first paste only shows a toast.
        click("Вставить")
        assertEquals("Буфер обмена пуст", ShadowToast.getTextOfLatestToast())

        type("старое")
        // The pasted text replaces the earlier input entirely rather than being inserted into it.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "Ёж"))
        click("Вставить")
        field.assert(hasText("Ёж"))
        awaitText("^07-08")
    }

    @Test
    fun resetClearsInputAndResult() {
        type("Да")
        awaitText("^05-01")
        click("Сброс")
        field.assert(hasText(""))
        compose.onNodeWithText("^05-01").assertDoesNotExist()
    }

    @Test
    fun copyPutsTheFullResultOnTheClipboard() {
        type("Да")
        awaitText("^05-01")
        click("Копировать")
        assertEquals("^05-01", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Результат скопирован", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareOffersTheFullResultAsPlainText() {
        type("Да")
        awaitText("^05-01")
        click("Поделиться")
        // nextStartedActivity pops the most recently started intent from the activity shadow,
        // which here must be a chooser wrapping ACTION_SEND.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The typed getParcelableExtra overload needs API 33, so the untyped form is used and its
        // deprecation warning is silenced.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("^05-01", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun anEditPastTheLimitIsRefused() {
        type("Да")
        // At 50,001 characters the edit is one over the limit. It is rejected whole, and the field
        // keeps its earlier text rather than a truncated copy.
        type("а".repeat(50_001))
        assertEquals("Лимит: 50000 символов", ShadowToast.getTextOfLatestToast())
        field.assert(hasText("Да"))
    }
}
