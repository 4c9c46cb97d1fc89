/*
 * Holds two UI entry points: one launches a companion app or falls back to a web page, then logs
 * whether the app was found; the other is a dialog that sends one file with an editable message
 * template. The dialog reads the template from the "otpravka" preferences, substitutes the file's
 * base name for {файл}, and passes the file to otpravit from either button.
 */
package ru.valrevia.shtamp

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.sp
import java.io.File
import org.json.JSONObject

/** Opens the installed converter app, or its web page when the app is missing. */
fun otkrytKonverter(c: Context) {
    val pm = c.packageManager
    // Null here means no launchable package with that id is installed.
    val zapusk = pm.getLaunchIntentForPackage("ru.valrevia.konverter")
    val intent = zapusk ?: Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/oazis/konverter/"))
    // The new-task flag lets a non-Activity context start the activity, and runCatching swallows
    // any launch failure.
    runCatching { c.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    // The event is logged even when startActivity failed; ustanovlen only reflects whether a
    // launch intent was found.
    Otchety.sobytie(c, "konverter_otkryt", JSONObject().put("ustanovlen", zapusk != null))
}

/** Окно отправки одного файла с редактируемым текстом сообщения. */
@Composable
fun OknoOtpravki(f: File, otmena: () -> Unit) {
    val c = LocalContext.current
    val p = c.getSharedPreferences("otpravka", 0)
    val bufer = LocalClipboardManager.current
    // remember keeps edits across recompositions; the stored template or the built-in default is
    // read only on first composition.
    var tekst by remember {
        mutableStateOf(p.getString("tekst", null) ?: "Добрый день!\nНаправляю документ «{файл}».\nС уважением,")
    }
    // Only the send button saves the template. Closing the dialog, or using the clipboard button,
    // drops any edits. For "Dogovor.pdf", "{файл}" becomes "Dogovor".
    AlertDialog(onDismissRequest = otmena,
        confirmButton = { TextButton(onClick = {
            p.edit().putString("tekst", tekst).apply()
            otpravit(c, f, tekst.replace("{файл}", f.nameWithoutExtension))
            otmena() }) { Text("Отправить") } },
        // The message goes to the clipboard, to be pasted into the messenger beside the file.
        dismissButton = { TextButton(onClick = {
            bufer.setText(AnnotatedString(tekst.replace("{файл}", f.nameWithoutExtension)))
            otpravit(c, f); otmena() }) { Text("В буфер") } },
        title = { Text("Отправка документа") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Each keystroke updates tekst, so both buttons read the latest text.
                OutlinedTextField(value = tekst, onValueChange = { tekst = it },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Текст сообщения") }, minLines = 4)
                Text("{файл} заменится на имя документа. Текст запомнится для следующих отправок.",
                    color = Color.Gray, fontSize = 12.sp)
            }
        })
}
