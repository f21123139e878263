/*
 * Builds the Compose interface of a text/code converter: a dark-themed wrapper, the main screen,
 * and small button and toast helpers. TranslatorScreen reads input and direction from the view
 * model, waits for a pause in edits, then runs convert on a background dispatcher. It stores each
 * result together with the input and direction it came from, so a stale result is never shown. The
 * current output feeds copy, share, export to a picked file and saving to a history store, whose
 * list is mirrored in local Compose state. Export must call prepareExport before the save picker
 * launches, because the picker callback collects the text with consumeExport.
 */
package com.lansadex.cifra33

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Background and CardColor are private to this file, while Accent, BrightText and SubtleText are
 * public, so other files can use the same palette.
 */
private val Background = Color(0xFF0D1724)
private val CardColor = Color(0xFF142638)
val Accent = Color(0xFF00D8C1)
val BrightText = Color(0xFFF0F8FF)
val SubtleText = Color(0xFF9CB1C3)

/**
 * Sets a dark Material 3 scheme built from the palette above and fills the window with a
 * Background-coloured Surface, so areas the screen does not paint stay dark.
 */
@Composable
fun CifraApplication(editor: TranslatorViewModel) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Accent,
            onPrimary = Background,
            secondary = Color(0xFF67F7DA),
            background = Background,
            onBackground = BrightText,
            surface = CardColor,
            onSurface = BrightText,
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Background,
        ) {
            TranslatorScreen(editor)
        }
    }
}

/**
 * Input and direction live in the view model, while the computed result, the history list and the
 * dialog flags are remember state of this composition.
 */
@Composable
fun TranslatorScreen(editor: TranslatorViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val direction = editor.direction
    val input = editor.input
    // Holds the source input, the source direction and the converted text. Keeping the source lets
    // output match only the current input and direction. For example, after typing "ab" and then
    // "abc", the triple for "ab" is ignored and output stays "" until the conversion of "abc" is
    // stored.
    var computed by remember { mutableStateOf<Triple<String, Direction, String>?>(null) }
    val output = computed
        ?.takeIf { (sourceText, sourceDirection, _) -> sourceText == input && sourceDirection == direction }
        ?.third
        .orEmpty()
    // Is true whenever input is non-empty and no triple matches it. Empty input never counts as
    // converting, and the effect stores an empty triple for it at once.
    val isConverting = input.isNotEmpty() &&
        computed?.let { (sourceText, sourceDirection, _) -> sourceText == input && sourceDirection == direction } != true

    // Debounce typing, then convert off the main thread.
    LaunchedEffect(input, direction) {
        // The effect restarts on every change of input or direction and cancels the running one. A
        // cancel during delay(120) is what makes the wait a debounce: convert runs only after 120
        // ms without further edits.
        if (input.isEmpty()) {
            // Empty input skips both the wait and the conversion and records an empty result
            // immediately, which is also what the reset button relies on.
            computed = Triple(input, direction, "")
            return@LaunchedEffect
        }
        delay(120)
        // If the effect is cancelled while convert runs, withContext throws on return, so the
        // assignment below never stores a result for outdated input.
        val converted = withContext(Dispatchers.Default) { ConverterState.convert(input, direction) }
        computed = Triple(input, direction, converted)
    }

    // The store gets the application context rather than the activity, and it is rebuilt only when
    // the composition's context changes.
    val historyStore = remember(context) { HistoryStore(context.applicationContext) }
    // Read once per store. After that the list changes only through the return value of save and
    // through HistoryPolicy.clear(), and it is not re-read from the store.
    var history by remember(historyStore) { mutableStateOf(historyStore.read()) }
    var showHistory by remember { mutableStateOf(false) }
    var confirmClearHistory by remember { mutableStateOf(false) }

    // Confirming clears the persisted store and the in-memory list together, so the count on the
    // history button drops to match. Dismissing only closes the dialog.
    if (confirmClearHistory) {
        AlertDialog(
            onDismissRequest = { confirmClearHistory = false },
            confirmButton = {
                TextButton(onClick = {
                    historyStore.clear()
                    history = HistoryPolicy.clear()
                    confirmClearHistory = false
                    context.message("История очищена")
                }) { Text("Очистить") }
            },
            dismissButton = {
                TextButton(onClick = { confirmClearHistory = false }) { Text("Отмена") }
            },
            title = { Text("Очистить историю?") },
            text = { Text("Все сохранённые переводы будут удалены без возможности восстановления.") },
        )
    }

    // A null uri means the picker was cancelled. The import runs in the composition's coroutine
    // scope, so it is cancelled if this screen leaves composition.
    val openDocument = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importDocument(context, uri, editor) }
    }
    // The launcher takes only a file name, so the text to write waits in the view model.
    // consumeExport is called before the uri is checked, so the held text is taken even when the
    // user cancels.
    val saveDocument = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")
    ) { uri ->
        val snapshot = editor.consumeExport()
        // A cancelled picker does nothing. A missing snapshot with a real uri gets a message that
        // blames a restart, and only a present snapshot is written, in the composition scope.
        when {
            uri == null -> Unit
            snapshot == null -> context.message("Экспорт отменён: данные не сохранились после перезапуска")
            else -> scope.launch { saveDocumentTo(context, uri, snapshot) }
        }
    }

    // The insets and imePadding come before verticalScroll, so the whole scrolling column stays
    // clear of the system bars and the keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Header()
        Card(
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = CardColor),
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "РЕЖИМ ПЕРЕВОДА",
                        color = SubtleText,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text("● ЛОКАЛЬНО", color = Accent, fontSize = 11.sp)
                }
                // Each button only sets editor.direction. That change restarts the conversion
                // effect, and the input field label follows it through inputLabel(direction).
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    ModeButton(
                        label = "Текст → Код",
                        selected = direction == Direction.ENCODE,
                        modifier = Modifier.weight(1f),
                    ) { editor.direction = Direction.ENCODE }
                    ModeButton(
                        label = "Код → Текст",
                        selected = direction == Direction.DECODE,
                        modifier = Modifier.weight(1f),
                    ) { editor.direction = Direction.DECODE }
                }
                Text("Исходный текст", color = BrightText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // An edit that InputPolicy refuses is dropped: editor.input keeps its old value,
                // so the field redraws the previous text and a limit toast appears.
                OutlinedTextField(
                    value = input,
                    onValueChange = {
                        if (InputPolicy.acceptText(it)) editor.input = it
                        else context.message("Лимит: ${InputPolicy.MAX_INPUT_CHARS} символов")
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 118.dp),
                    textStyle = TextStyle(
                        color = BrightText,
                        fontSize = 16.sp,
                        fontFamily = FontFamily.Monospace,
                    ),
                    label = { Text(inputLabel(direction)) },
                    maxLines = 10,
                    minLines = 3,
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        cursorColor = Accent,
                        focusedBorderColor = Accent,
                        unfocusedBorderColor = Color(0xFF38536A),
                    ),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only the first clip item is read and turned into text. A missing clip, a
                    // missing item or null text all give the empty-clipboard message. Accepted
                    // text replaces the whole input and is not inserted at the cursor.
                    QuickActionButton("Вставить", Modifier.weight(1f)) {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clipText = clipboard.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()
                        when {
                            clipText == null -> context.message("Буфер обмена пуст")
                            !InputPolicy.acceptText(clipText) -> context.message("Превышен лимит ${InputPolicy.MAX_INPUT_CHARS} символов")
                            else -> editor.input = clipText
                        }
                    }
                    QuickActionButton("Файл", Modifier.weight(1f)) {
                        openDocument.launch(arrayOf("text/plain", "*/*"))
                    }
                    QuickActionButton("Сброс", Modifier.weight(1f), subtle = true) {
                        // Setting input to "" makes the effect store an empty result without
                        // waiting, so output clears at once.
                        editor.input = ""
                    }
                }
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // ConverterState.swap builds a new input and direction from the current ones.
                    // Both are applied only when the new input passes InputPolicy; otherwise
                    // neither changes and a toast suggests copying instead.
                    Button(
                        onClick = {
                            val switched = ConverterState.swap(input, direction)
                            if (InputPolicy.acceptText(switched.first)) {
                                editor.input = switched.first
                                editor.direction = switched.second
                            } else {
                                context.message("Результат слишком длинный для поля ввода — используйте копирование")
                            }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF24485A)),
                    ) { Text("⇅") }
                }
                Text("Результат", color = BrightText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // The result area is capped at 260 dp and scrolls on its own inside the outer
                // scrolling column.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 110.dp, max = 260.dp)
                        .background(Background, RoundedCornerShape(14.dp))
                        .padding(14.dp)
                        .verticalScroll(rememberScrollState()),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // SelectionContainer lets the user select part of the result. resultText
                    // receives both the busy flag and the output, which is "" while a conversion
                    // is pending.
                    SelectionContainer { resultText(isConverting, output) }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Enabled only for non-empty output. Because output is "" whenever it is
                    // stale, copying never yields the result of an earlier input.
                    Button(
                        onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("Цифра\u201133++", output))
                            context.message("Результат скопирован")
                        },
                        modifier = Modifier.weight(1f),
                        enabled = output.isNotEmpty(),
                    ) { Text("Копировать") }
                    // Sends the output as plain text through the system chooser rather than to a
                    // fixed app.
                    FilledTonalButton(
                        onClick = {
                            val intent = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, output)
                            }
                            context.startActivity(Intent.createChooser(intent, "Поделиться переводом"))
                        },
                        modifier = Modifier.weight(1f),
                        enabled = output.isNotEmpty(),
                    ) { Text("Поделиться") }
                }
                // The view model must hold the output before the picker opens, because the
                // picker's callback is the only place that writes it. The suggested file name
                // follows the current direction.
                FilledTonalButton(
                    onClick = {
                        editor.prepareExport(output)
                        saveDocument.launch(if (direction == Direction.ENCODE) "cifra33-code.txt" else "cifra33-text.txt")
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = output.isNotEmpty(),
                ) { Text("Сохранить результат в txt") }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Enabled only when input is non-empty, its result is current and input is at
                    // most 4000 characters. Each entry stores the current time in milliseconds,
                    // and the list shown comes from what save returns.
                    FilledTonalButton(
                        onClick = {
                            history = historyStore.save(
                                HistoryEntry(input, output, direction, System.currentTimeMillis())
                            )
                            context.message("Добавлено в историю")
                        },
                        modifier = Modifier.weight(1f),
                        enabled = input.isNotEmpty() && !isConverting && input.length <= InputPolicy.MAX_HISTORY_SOURCE_CHARS,
                    ) { Text("В историю") }
                    // Toggles the history card below and shows the size of the in-memory list.
                    TextButton(
                        onClick = { showHistory = !showHistory },
                        modifier = Modifier.weight(1f),
                    ) { Text("История (${history.size})") }
                }
                // Explains why the history button is disabled once input passes 4000 characters;
                // the same limit appears in that button's enabled check.
                if (input.length > InputPolicy.MAX_HISTORY_SOURCE_CHARS) {
                    Text(
                        "В историю можно сохранить до ${InputPolicy.MAX_HISTORY_SOURCE_CHARS} символов.",
                        color = SubtleText,
                        fontSize = 12.sp,
                    )
                }
            }
        }
        // Entries are drawn in list order, each in its own darker card, and the clear button asks
        // for confirmation before removing anything.
        if (showHistory) {
            Card(
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = CardColor),
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Сохранённые переводы", color = BrightText, fontWeight = FontWeight.Bold)
                        TextButton(
                            onClick = { confirmClearHistory = true },
                            enabled = history.isNotEmpty(),
                        ) { Text("Очистить") }
                    }
                    if (history.isEmpty()) {
                        Text("Здесь пока пусто. Нажми «В историю», чтобы сохранить перевод.", color = SubtleText, fontSize = 13.sp)
                    }
                    history.forEach { item ->
                        Card(colors = CardDefaults.cardColors(containerColor = Background)) {
                            Column(
                                modifier = Modifier.padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // showHistory is always true inside this block, since the whole
                                // card is drawn only when it is set.
                                historyEntryContent(editor, item, showHistory)
                            }
                        }
                    }
                }
            }
        }
        // Footer text centred under the cards; the trailing spacer adds room at the bottom of the
        // scroll.
        Text(
            "33 буквы • Unicode • UTF\u20118 • Файлы до 256 КБ • Без интернета",
            modifier = Modifier.align(Alignment.CenterHorizontally),
            color = SubtleText,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Logo badge and title block at the top of the screen, with no state or input.
 */
@Composable
private fun Header() {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(
                modifier = Modifier
                    .background(Accent, RoundedCornerShape(12.dp))
                    .padding(horizontal = 11.dp, vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("33+", color = Background, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
            }
            Column {
                Text("Цифра\u201133++", color = BrightText, fontSize = 25.sp, fontWeight = FontWeight.Bold)
                Text("Твой цифровой язык", color = SubtleText, fontSize = 13.sp)
            }
        }
    }
}

/**
 * The selected mode swaps colours, with an accent fill and dark text, so the active direction
 * stands out. Labels are held to one line to keep the two buttons the same height.
 */
@Composable
private fun ModeButton(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) Accent else Color(0xFF253C50),
            contentColor = if (selected) Background else BrightText,
        ),
    ) {
        Text(label, fontSize = 12.sp, maxLines = 1)
    }
}

/**
 * A fixed 48 dp height, small horizontal padding and single-line ellipsized labels let three
 * buttons share one row. The subtle variant uses a darker fill and accent text.
 */
@Composable
private fun QuickActionButton(
    label: String,
    modifier: Modifier,
    subtle: Boolean = false,
    onClick: () -> Unit,
) {
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = Color(if (subtle) 0xFF1B3442 else 0xFF293E53),
            contentColor = if (subtle) Accent else BrightText,
        ),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
    ) { Text(label, fontSize = 12.sp, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis) }
}

/**
 * The input field's label, which names what the current mode expects.
 */
private fun inputLabel(direction: Direction): String =
    if (direction == Direction.ENCODE) "Текст для кодирования" else "Код для расшифровки"

/**
 * The result box's content: a busy line while a conversion is pending, a hint for empty output,
 * otherwise the preview of the output in the input field's monospace style.
 */
@Composable
private fun resultText(isConverting: Boolean, output: String) {
    when {
        isConverting -> Text("Перевожу…", color = SubtleText, fontSize = 14.sp)
        output.isEmpty() -> Text("Здесь появится результат", color = SubtleText, fontSize = 14.sp)
        else -> Text(
            InputPolicy.preview(output),
            style = TextStyle(color = BrightText, fontSize = 16.sp, fontFamily = FontFamily.Monospace),
        )
    }
}

/**
 * One history entry: its mode, then its source and result held to three lines each, and a button
 * that takes the entry back into the editor while the history card is shown.
 */
@Composable
private fun historyEntryContent(editor: TranslatorViewModel, item: HistoryEntry, showHistory: Boolean) {
    Text(
        if (item.direction == Direction.ENCODE) "Текст → Код" else "Код → Текст",
        color = Accent,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Text(item.source, color = BrightText, fontSize = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
    Text(
        item.result,
        color = SubtleText,
        fontSize = 13.sp,
        fontFamily = FontFamily.Monospace,
        maxLines = 3,
        overflow = TextOverflow.Ellipsis,
    )
    TextButton(
        onClick = {
            editor.direction = item.direction
            editor.input = item.source
        },
        enabled = showHistory,
    ) { Text("В редактор") }
}

/**
 * Shows a short Toast. Every caller in this file runs it from a UI callback on the main thread,
 * which Toast needs.
 */
fun Context.message(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
