/*
 * Shows a button under a document that opens a dialog, which asks for a signing link for that file
 * and then lets the user share or copy it. KnopkaPodpisi owns the open flag and shows OknoSvoeyEcp
 * while it is set. The dialog's zakryt callback clears that flag. The dialog keeps its own
 * progress, link and error state. Its body switches from instructions to the link view once a link
 * is stored, and the confirm button is then removed, so each opening yields at most one link.
 */
package ru.valrevia.shtamp

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Подпись документов ЭЦП по ссылке, которая открывается на компьютере с КриптоПро.
 */
object Ecp {
    const val EST = false

    @Composable
    fun KartochkaNastroek() {
    }

    /** Кнопка под документом, открывающая окно подписи. */
    @Composable
    fun KnopkaPodpisi(file: File) {
        // The state is keyed to the file, so passing a different File resets the flag to closed.
        val open = remember(file) { mutableStateOf(false) }
        OutlinedButton(
            onClick = { open.value = true },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
        ) { Text("🔗 Получить ссылку для подписи ЭЦП") }
        // The dialog is in the composition only while the flag is set. Its remembered state is
        // dropped on closing, so reopening starts with no link and no error.
        if (open.value) {
            OknoSvoeyEcp(file) { open.value = false }
        }
    }

    /** «Своя подпись»: получает ссылку, по которой файл подписывается на компьютере с КриптоПро. */
    @Composable
    private fun OknoSvoeyEcp(file: File, zakryt: () -> Unit) {
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        // While a request runs, this disables both buttons and ignores outside-tap dismissal, so
        // the dialog cannot be closed mid-request.
        val idet = remember { mutableStateOf(false) }
        // Null means no link yet. It selects the body and whether the confirm button is shown.
        val ssylka = remember { mutableStateOf<String?>(null) }
        // An empty string means no error, and the error line is drawn only when this is non-empty.
        val oshibka = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { if (!idet.value) zakryt() },
            confirmButton = {
                if (ssylka.value == null) {
                    TextButton(
                        enabled = !idet.value,
                        onClick = {
                            idet.value = true; oshibka.value = ""
                            scope.launch(Dispatchers.Main) {
                                // The request runs on the IO dispatcher and the results are
                                // written back on Main. Any Throwable is caught, falling back to
                                // toString when it has no message.
                                try {
                                    val link = withContext(Dispatchers.IO) {
                                        // Only the first component of the returned pair is used as
                                        // the link.
                                        DdSluzhba.otpravit(ctx, file, null, "Я (своя ЭЦП)", "kep").first
                                    }
                                    ssylka.value = link
                                    // The event is sent after the link is stored. If it throws,
                                    // the link stays shown and an error appears beside it.
                                    Otchety.sobytie(ctx, "svoya_ecp_ssylka", JSONObject())
                                } catch (t: Throwable) { oshibka.value = t.message ?: t.toString() }
                                // This runs after both success and failure, so the progress bar
                                // clears and the buttons re-enable either way.
                                idet.value = false
                            }
                        }
                    ) { Text("Получить ссылку") }
                }
            },
            dismissButton = { TextButton(onClick = zakryt, enabled = !idet.value) { Text("Закрыть") } },
            title = { Text("ЭЦП: подпись своей сертификацией") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(file.name, fontWeight = FontWeight.SemiBold)
                    if (ssylka.value == null) {
                        Text("Квалифицированная подпись (токен из налоговой, Рутокен, JaCarta) ставится " +
                            "на компьютере, где уже есть КриптоПро — как в личном кабинете налоговой.",
                            fontSize = 13.sp)
                        Text("1. Нажмите «Получить ссылку».\n" +
                            "2. Откройте её на компьютере (отправьте себе в мессенджер).\n" +
                            "3. Вставьте токен → «Подписать ЭЦП».\n" +
                            "4. Готовый документ и подпись появятся во вкладке «🔗 На подписи».",
                            fontSize = 13.sp)
                    } else {
                        Text("Ссылка готова:", fontSize = 13.sp)
                        // The non-null assertion holds because this branch runs only when a link
                        // is stored.
                        Text(ssylka.value!!, color = Color(0xFF1F3A93), fontSize = 13.sp)
                        Text("Откройте её на компьютере с КриптоПро. " +
                            "Если плагина нет, страница сама подскажет, что поставить (бесплатно).",
                            color = Color.Gray, fontSize = 12.sp)
                        // This wraps a plain-text ACTION_SEND carrying the file name and link in a
                        // chooser, started with NEW_TASK added.
                        Button(onClick = {
                            ctx.startActivity(Intent.createChooser(
                                Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, "Подписать «${file.name}» своей ЭЦП: ${ssylka.value}"),
                                "Отправить себе"
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }, modifier = Modifier.fillMaxWidth()) { Text("Отправить себе") }
                        // The link is placed on the primary clipboard as plain text.
                        OutlinedButton(onClick = {
                            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cm.setPrimaryClip(ClipData.newPlainText("ссылка", ssylka.value))
                        }, modifier = Modifier.fillMaxWidth()) { Text("Скопировать ссылку") }
                    }
                    // This is shown for the whole request, from the tap until the coroutine resets
                    // idet.
                    if (idet.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    // After a failure the link is still null, so the confirm button stays
                    // available for a retry.
                    if (oshibka.value.isNotEmpty()) Text("❌ ${oshibka.value}",
                        color = KRAS, fontSize = 13.sp)
                }
            }
        )
    }

    fun zapusk(a: Activity) {}
}
