/*
 * Exercises importing a file as input and saving the result to a picked file. The document pickers
 * are answered through Robolectric's activity shadow instead of a real picker. Each import or save
 * starts an activity for result, and answerPicker takes that pending request and feeds back a file
 * URI or a cancellation. Outcomes appear only after IO work, so each check waits by idling the
 * main looper before looking at toasts, the field text or the file contents.
 */
package com.lansadex.cifra33

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Importing a file and saving the result to one. The composition resumes on the main looper here,
 * as in the app, so that the toasts after the IO work are shown; the test advances that looper
 * while it waits.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FileJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule(MainActivity::class.java, Dispatchers.Main)

    @get:Rule
    val folder = TemporaryFolder()

    private val field get() = compose.onNode(hasSetTextAction())

    private fun click(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()

    /**
     * Consumes the latest start-for-result request, so it is called once per click. A null file
     * answers RESULT_CANCELED with no data. The request intent is returned so callers can check
     * its extras.
     */
    private fun answerPicker(file: File?): Intent {
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        val data = file?.let { Intent().setData(Uri.fromFile(it)) }
        shadowOf(compose.activity).receiveResult(request.intent, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        return request.intent
    }

    /**
     * Allows at most 100 steps of 50 ms, about five seconds of looper time. The condition is
     * checked before each step, so one that already holds returns at once.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        repeat(100) {
            if (condition()) return
            ShadowLooper.idleMainLooper(50, MILLISECONDS)
        }
        throw AssertionError("condition not met in time")
    }

    private fun awaitToast(text: String) = awaitUntil { ShadowToast.getTextOfLatestToast() == text }

    private fun import(bytes: ByteArray) {
        click("Файл")
        answerPicker(folder.newFile().apply { writeBytes(bytes) })
    }

    @Test
    fun importedFileBecomesTheInput() {
        import("Да\nмир".toByteArray())
        awaitUntil { compose.onAllNodes(hasText("^05-01\n14-10-18")).fetchSemanticsNodes().isNotEmpty() }
        field.assert(hasText("Да\nмир"))
    }

    @Test
    fun failedImportsAndSavesToastTheReason() {
        field.performTextReplacement("Да")
        import(byteArrayOf(0xC3.toByte(), 0x28))
        awaitToast("Ошибка чтения: Файл должен быть текстовым UTF‑8")
        import(byteArrayOf(0x41, 0x00, 0x42))
        awaitToast("Ошибка чтения: Бинарный файл не поддерживается")
        import(ByteArray(InputPolicy.MAX_IMPORT_BYTES + 1) { 0x41 })
        awaitToast("Ошибка чтения: Файл превышает лимит 256 КБ")
        // None of the three failed imports changed the input.
        field.assert(hasText("Да"))

        click("Сохранить результат в txt")
        // A path inside a directory that does not exist cannot be opened for writing. Only the
        // toast prefix is checked because the rest comes from the underlying error.
        answerPicker(File(folder.root, "missing/cifra33-code.txt"))
        awaitUntil { ShadowToast.getTextOfLatestToast().startsWith("Ошибка сохранения: ") }
    }

    @Test
    fun resultIsSavedToThePickedFile() {
        // The file starts longer than the six-character result, so the final read shows whether
        // the save replaced the whole content or only overwrote its first bytes.
        val target = folder.newFile().apply { writeText("x".repeat(100)) }
        field.performTextReplacement("Да")
        awaitUntil { compose.onAllNodes(hasText("^05-01")).fetchSemanticsNodes().isNotEmpty() }

        click("Сохранить результат в txt")
        // A cancelled picker must leave the file untouched and show no toast at all.
        answerPicker(null)
        assertEquals("x".repeat(100), target.readText())
        assertNull(ShadowToast.getTextOfLatestToast())

        click("Сохранить результат в txt")
        // The save request suggests this file name through EXTRA_TITLE.
        assertEquals("cifra33-code.txt", answerPicker(target).getStringExtra(Intent.EXTRA_TITLE))
        awaitToast("Файл сохранён")
        assertEquals("^05-01", target.readText())
    }
}
