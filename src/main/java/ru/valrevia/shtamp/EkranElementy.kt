/*
 * Shows the screen that lists saved signatures and seals for the current profile and lets the user
 * add or delete them. A text mode swaps the whole screen for the finger-drawing or seal-builder
 * screen until their callback sets the mode back to empty. An imported picture goes from the
 * system picker, through background decoding into kartinka, and on to OknoImporta, whose save
 * callback writes it through Hranilishche.dobavit and logs an event through Otchety. The profile
 * chips, the list filter and every save all read the shared Sostoyanie.profil, so switching the
 * profile changes both what is shown and where new items go.
 */
package ru.valrevia.shtamp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun EkranElementy() {
    // Режим: "" — список, "risovat" — рисование подписи, "pechat" — печать.
    var mode by remember { mutableStateOf("") }
    // The early return skips all of the code below. The state remembered there leaves the
    // composition while a sub-screen is open and starts fresh on return, so an unfinished import
    // or error text does not survive the switch.
    when (mode) {
        "risovat" -> { EkranPodpisPaltsem(onClick = { mode = "" }); return }
        "pechat" -> { EkranKonstruktorPechati(vernut = { mode = "" }); return }
    }
    // The context is captured here because the picker callback and the save callback run outside
    // composition and need it for the content resolver, Hranilishche and Otchety.
    val context = LocalContext.current
    // Незавершённый импорт: пока сюда не приедет картинка, сохранять нельзя.
    var tipImporta by remember { mutableStateOf<Tip?>(null) }
    // This is the decoded picture. Together with tipImporta being non-null, it decides whether the
    // import window is shown; clearing it alone is enough to close the window.
    var kartinka by remember { mutableStateOf<Bitmap?>(null) }
    // Открыт ли диалог нового профиля.
    var novyjProfilOtkryt by remember { mutableStateOf(false) }
    // Элемент, ждущий подтверждения удаления.
    var kUdaleniyu by remember { mutableStateOf<Element?>(null) }

    // Текст последней ошибки импорта или сохранения.
    var oshibka by remember { mutableStateOf("") }
    // The scope is tied to this composable, so a decode that is still running is cancelled if the
    // screen leaves the composition.
    val scope = rememberCoroutineScope()

    // Выбранную картинку читаем в фоне; ошибка уходит в подсказку.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // The old message is cleared as soon as a new file is chosen. If the user backs out of
            // the picker, the uri is null and the previous state and message stay as they were.
            oshibka = ""
            scope.launch {
                try {
                    // Decoding runs on the IO dispatcher so the file read does not block the UI
                    // thread. If the stream cannot be opened or decoded, `kartinka` becomes null, no
                    // import window appears and the message says so.
                    kartinka = withContext(Dispatchers.IO) {
                        // use closes the stream after decoding. A null stream and an undecodable
                        // file both produce null here rather than an exception.
                        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                    }
                    if (kartinka == null) oshibka = "Картинка не читается"
                } catch (e: Throwable) {
                    // A thrown error shows its message. If it has no message, the text stays empty
                    // and nothing is displayed.
                    oshibka = e.message.orEmpty()
                }
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Text(
            "Подписи и печати",
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            color = SINIY
        )

        // Выбор профиля: элементы показываются и добавляются в текущий.
        Row(
            Modifier
                .horizontalScroll(rememberScrollState())
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Текущий профиль показываем, даже если в нём ещё нет элементов.
            (Hranilishche.profili() + Sostoyanie.profil).distinct().forEach { p ->
                FilterChip(
                    selected = Sostoyanie.profil == p,
                    onClick = { Sostoyanie.profil = p },
                    label = { Text(p) }
                )
            }
            // The new profile is not stored here. The dialog only sets Sostoyanie.profil, and the
            // chip row picks it up through the appended current profile.
            AssistChip(
                onClick = { novyjProfilOtkryt = true },
                label = { Icon(Icons.Default.Add, null, modifier = Modifier.size(16.dp)); Text("Профиль") }
            )
        }
        Text(
            "Добавить в «${Sostoyanie.profil}»:",
            fontWeight = FontWeight.Bold
        )

        // Импорт готовой картинки как подписи или печати.
        Row(
            modifier = Modifier.padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The type is set before the picker opens so that the import window knows what it is
            // importing. It is not cleared after saving or cancelling; the next button press
            // overwrites it.
            OutlinedButton(
                onClick = {
                    tipImporta = Tip.PODPIS
                    launcher.launch("image/*")
                },
                modifier = Modifier.weight(1f)
            ) {
                Text("Подпись из фото")
            }
            OutlinedButton(
                onClick = {
                    tipImporta = Tip.PECHAT
                    launcher.launch("image/*")
                },
                modifier = Modifier.weight(1f)
            ) {
                Text("Печать из фото")
            }
        }

        // Each weight(1f) in these two rows gives both buttons an equal share of the row width.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Нарисовать подпись пальцем.
            OutlinedButton(
                onClick = { mode = "risovat" },
                modifier = Modifier.weight(1f)
            ) {
                Icon(Icons.Default.Edit, contentDescription = null)
                Spacer(Modifier.size(8.dp))
                Text("Подпись")
            }
            // Собрать печать в конструкторе.
            OutlinedButton(
                onClick = { mode = "pechat" },
                modifier = Modifier.weight(1f)
            ) {
                Icon(Icons.Default.Edit, contentDescription = null)
                Spacer(Modifier.size(8.dp))
                Text("Печать")
            }
        }
        // Ошибка импорта или сохранения.
        if (oshibka.isNotEmpty()) {
            Text(
                text = oshibka,
                color = KRAS
            )
        }

        Spacer(Modifier.height(12.dp))

        // Список сохранённых элементов только текущего профиля.
        val elementyProfilya = Hranilishche.elementy.filter {
            // Plain equality on the profile name, so only an exact match, including case and
            // spacing, is listed.
            it.profil == Sostoyanie.profil
        }
        // The message is shown only when the current profile has no items at all, which includes a
        // newly created profile.
        if (elementyProfilya.isEmpty()) {
            Text(
                "В этом профиле пока пусто.",
                color = Color.Gray
            )
        }
        // The delete callback only marks the element. The actual removal waits for the
        // confirmation dialog below.
        for (element in elementyProfilya) KartochkaElementa(
            element = element,
            udalit = { kUdaleniyu = element }
        )
    }

    // Copying the state into local values lets the null checks below smart-cast them, which
    // delegated state properties do not allow.
    val kartinkaZnach = kartinka
    val tipImportaZnach = tipImporta

    // Окно импорта, когда картинка выбрана.
    if (kartinkaZnach != null && tipImportaZnach != null) {
        OknoImporta(
            bitmap = kartinkaZnach,
            tip = tipImportaZnach,
            otmena = { kartinka = null },
            sohranit = { bitmapKSohraneniju, imyaKSohraneniju, tipKSohraneniju ->
                try {
                    // The element always goes into the profile selected at the moment of saving,
                    // not the one that was selected when the picture was picked.
                    Hranilishche.dobavit(
                        context,
                        tipKSohraneniju,
                        imyaKSohraneniju,
                        Sostoyanie.profil,
                        bitmapKSohraneniju,
                    )
                    // The event is sent only if dobavit returned normally. It records the type
                    // name, the fixed method "kartinka" and the bitmap size in pixels.
                    Otchety.sobytie(
                        context,
                        "element_dobavlen",
                        JSONObject()
                            .put("tip", tipKSohraneniju.name)
                            .put("sposob", "kartinka")
                            .put("w", bitmapKSohraneniju.width)
                            .put("h", bitmapKSohraneniju.height),
                    )
                } catch (failure: Throwable) {
                    oshibka = "Не сохранилось: ${failure.message}"
                    // The error is both shown on screen and passed to Otchety under the key
                    // "element_sohranit".
                    Otchety.oshibka(context, "element_sohranit", failure)
                }
                kartinka = null
            },
        )
    }

    // Диалог нового профиля.
    if (novyjProfilOtkryt) {
        // The name is remembered inside the if, so it is forgotten when the dialog closes and each
        // opening starts with an empty field.
        var imyaProfilja by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { novyjProfilOtkryt = false },
            title = { Text("Новый профиль") },
            text = {
                OutlinedTextField(
                    value = imyaProfilja,
                    onValueChange = { imyaProfilja = it },
                    singleLine = true,
                    label = { Text("Имя мастерской или заказа") }
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    if (imyaProfilja.isNotBlank()) {
                        // Blank input is ignored but still closes the dialog. Surrounding spaces
                        // are trimmed, so "  Workshop " becomes "Workshop".
                        Sostoyanie.profil = imyaProfilja.trim()
                    }
                    novyjProfilOtkryt = false
                }) { Text("Создать") }
            },
            dismissButton = {
                TextButton(onClick = { novyjProfilOtkryt = false }) {
                    Text("Отмена")
                }
            }
        )
    }

    // Подтверждение удаления с именем элемента.
    kUdaleniyu?.let { el ->
        AlertDialog(
            onDismissRequest = { kUdaleniyu = null },
            title = { Text("Удалить «${el.imya}»?") },
            text = { Text("Штамп пропадёт из списка насовсем.") },
            confirmButton = {
                TextButton(onClick = {
                    Hranilishche.udalit(context, el)
                    kUdaleniyu = null
                }) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { kUdaleniyu = null }) { Text("Отмена") }
            }
        )
    }
}
