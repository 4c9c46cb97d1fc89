/*
 * Shows a ready file as a card with a size line and actions for sending, saving a copy and moving
 * its archive copy. All state is per file, so switching files resets it. When the card first
 * appears for a file, polozhitArhiv runs on the IO dispatcher, and the file it returns becomes
 * arhiv. The archive label and the flash-drive button appear only after that succeeds. The system
 * create-document picker writes the save copy. The folder chooser moves the archive copy and
 * replaces arhiv with the moved file.
 */
package ru.valrevia.shtamp

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

val Zelenyy = Color(0xFF2E7D32)
val Sin = Color(0xFF2B3FA0)

/** Размер файла по-человечески: 830 Б, 12 КБ, 1.4 МБ. */
fun humanSize(b: Long): String = when {
    b < 1024 -> "$b Б"
    // Integer division truncates, so 1536 bytes gives "1 КБ". Larger sizes use one decimal with a
    // forced dot, so 1572864 gives "1.5 МБ".
    b < 1024 * 1024 -> "${b / 1024} КБ"
    else -> String.format(java.util.Locale.US, "%.1f МБ", b / 1048576.0)
}

// Card for a finished file: send it, save it elsewhere, or move its archive copy into a folder.
@Composable
fun GotovyyFayl(file: File) {
    val ctx = LocalContext.current
    // Keying remember on file discards this status when another file is shown.
    var status by remember(file) { mutableStateOf("") }
    var arhiv by remember(file) { mutableStateOf<File?>(null) }
    var vybiratPapku by remember(file) { mutableStateOf(false) }
    var otpravka by remember(file) { mutableStateOf(false) }
    // The dialog is composed only while the flag is set, and its dismiss callback clears the flag.
    if (otpravka) OknoOtpravki(file) { otpravka = false }
    var naPodpis by remember(file) { mutableStateOf(false) }
    if (naPodpis) OknoOtpravkiNaPodpis(file, null) { naPodpis = false }
    // Keyed on file, the effect restarts for each new file and is cancelled when the card leaves
    // composition.
    LaunchedEffect(file) {
        try {
            arhiv = withContext(Dispatchers.IO) { polozhitArhiv(ctx, file) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen is not reported as an archive
            // error.
            throw e
        } catch (e: Throwable) {
            // After a failure arhiv stays null, so the archive line and copy button stay hidden.
            Otchety.oshibka(ctx, "arhiv_polozhit", e)
        }
    }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(mime(file))
    ) { uri: Uri? ->
        if (uri != null) {
            try {
                // A null stream from the resolver throws here, and the catch below turns it into
                // the failure status.
                ctx.contentResolver.openOutputStream(uri)!!.use { out ->
                    FileInputStream(file).use { it.copyTo(out) }
                }
                // A null uri, when the picker is dismissed, leaves the previous status unchanged.
                status = "Сохранено ✓"
            } catch (e: Throwable) {
                status = "Не сохранилось: ${e.message}"
            }
        }
    }
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFE8F5E9)),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text("Готово: ${file.name}", fontWeight = FontWeight.Bold)
            Text(humanSize(file.length()), fontSize = 13.sp, color = Color.Gray)
            Spacer(Modifier.height(6.dp))
            Button(
                onClick = { naPodpis = true },
                Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Zelenyy),
            ) { Text("Отправить на подпись") }
            Button(
                onClick = { otpravka = true },
                Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Zelenyy),
            ) { Text("Отправить заказчику") }
            Button(
                onClick = {
                    launcher.launch(file.name)
                },
                Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Sin),
            ) { Text("Сохранить как…") }
            // Ссылка для ЭЦП и напоминание — из GotovyyFaylCardContent.
            Ecp.KnopkaPodpisi(file)
            KnopkaNapomnit(file)
            arhiv?.let { af ->
                Text("🗂 В архиве: " + Arhiv.otnositelnyy(ctx, af.parentFile!!).ifEmpty { "Архив" }, fontSize = 13.sp)
            }
            if (arhiv != null) {
                OutlinedButton(onClick = { vybiratPapku = true }, Modifier.fillMaxWidth()) {
                    Text("Скопировать на флешку")
                }
            }
            if (status.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(status, fontSize = 12.sp)
            }
        }
    }
    if (vybiratPapku) arhiv?.let { dst ->
        VyborPapki(
            "В какую папку архива?",
            { vybiratPapku = false },
        ) { name ->
            try {
                // mkdirs creates the chosen folder if it is missing, and its result is ignored.
                val d = Arhiv.papka(ctx, name).also { it.mkdirs() }
                // Storing the returned file makes the label show the new location.
                arhiv = Arhiv.peremestit(ctx, dst, d)
            } catch (e: Throwable) {
                // An exception without a message sets an empty status, which hides the status
                // text.
                status = e.message ?: ""
            }
            // The chooser closes after every attempt, whether or not the move succeeded.
            vybiratPapku = false
        }
    }
}
