/*
 * Offers two ways to share the app from a Compose screen: a text chooser carrying a download link,
 * or a chooser that sends a copy of the installed APK through a FileProvider content URI. Each
 * share path records a "podelilis" event through Otchety saying how it was shared. The composable
 * shows two equal-width buttons and a hint, and only the file button catches failures. Small
 * helpers wrap MutableState reads and writes for a message form and a reports toggle.
 */
package ru.valrevia.shtamp

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun isChecked(state: MutableState<Boolean>): Boolean = state.value

private fun setChecked(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

// Switches sending of usage reports on or off
private fun onCheckedChange(ctx: Context, state: MutableState<Boolean>, z: Boolean) {
    setChecked(state, z)
    Otchety.vklyuchit(ctx, z)
}

private fun readText(state: MutableState<String>): String = state.value

private fun readStatus(state: MutableState<String>): String = state.value

private fun setText(state: MutableState<String>, v: String) {
    state.value = v
}

private fun setStatus(state: MutableState<String>, v: String) {
    state.value = v
}

private fun sendMessage(ctx: Context, scope: CoroutineScope, text: MutableState<String>, status: MutableState<String>) {
    // The report is built before the field is cleared, because reading the text after setText
    // would send an empty string; the text is capped at 3000 characters.
    Otchety.sobytie(ctx, "soobshchenie", JSONObject().put("tekst", readText(text).take(3000)))
    setText(text, "")
    setStatus(status, "Отправляю…")
    // The status stays "Отправляю…" until otpravitOtvet updates it inside the coroutine.
    scope.launch { otpravitOtvet(ctx, status) }
}

fun podelitsyaSsylkoy(c: Context) {
    // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when the Context is not an Activity.
    c.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                "«Штамп» — подпись и печать в любой документ прямо с телефона: PDF, Word, Excel, фото и сканы. " +
                    "Скачать: https://app.example/download/"
            ),
            "Поделиться «Штампом»"
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
    Otchety.sobytie(c, "podelilis", JSONObject().put("kak", "ssylka"))
}

fun podelitsyaFaylom(c: Context) {
    val kopiya = File(Sohranenie.papka(c), "Shtamp-1.6.apk")
    // The installed package is copied under a fixed name, and overwrite replaces the copy left by
    // an earlier share.
    File(c.applicationInfo.sourceDir).copyTo(kopiya, overwrite = true)
    // FileProvider.getUriForFile throws IllegalArgumentException if the copy lies outside the
    // paths configured for this authority.
    val uri = FileProvider.getUriForFile(c, c.packageName + ".fayly", kopiya)
    c.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("application/vnd.android.package-archive")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_TEXT,
                    "Штамп 1.6 — установите файл. Страница: https://app.example/download/"
                )
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            "Отправить файл «Штампа»"
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
    Otchety.sobytie(c, "podelilis", JSONObject().put("kak", "fayl"))
}

@Composable
fun KnopkiPodelitsya() {
    val c = LocalContext.current
    Text("Поделиться приложением", fontWeight = FontWeight.Bold)
    Row(
        Modifier.padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Button({ podelitsyaSsylkoy(c) }, Modifier.weight(1f)) {
            Text("Ссылка")
        }
        OutlinedButton({
            // Copying the package or building the URI can throw, so the error is reported instead
            // of crashing the screen.
            try {
                podelitsyaFaylom(c)
            } catch (e: Throwable) {
                Otchety.oshibka(c, "podelitsya_fayl", e)
            }
        }, Modifier.weight(1f)) {
            Text("Файл")
        }
    }
    Text(
        "Ссылка — страница скачивания с QR-кодом. Файл — само приложение, если у человека плохой интернет. " +
            "Ваших подписей и печатей внутри нет.",
        color = Color.Gray, fontSize = 12.sp
    )
}
