/*
 * Draws a card with the state of an app update and offers two file helpers. The card reads shared
 * state from Obnovlenie each time it is composed: the stage, the list of new builds, the byte
 * counters, the speed and the error text. It hides itself when there is nothing to show, and its
 * button hands the work to Obnovlenie.skachatIPostavit. mime picks a content type from a file's
 * extension, and otpravit shares a file through the system chooser using a FileProvider URI.
 */
package ru.valrevia.shtamp

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File

@Composable
fun KartochkaObnovleniya() {
    val c = LocalContext.current
    val etap = Obnovlenie.etap
    // The last entry of novye is the build named in the header and on the button; null when the
    // list is empty.
    val novaya = Obnovlenie.novye.lastOrNull()
    // The card draws nothing only when the stage is NICHEGO and no build is known; with a known
    // build it still shows in NICHEGO, along with the button.
    if (etap == Obnovlenie.Etap.NICHEGO && novaya == null) return
    // Error gets its own tint, GOTOVO and POSLEDNYAYA share a second one, and every other stage
    // falls back to a third.
    val cvet = when (etap) {
        Obnovlenie.Etap.OSHIBKA -> Color(0xFFFFEBEE)
        Obnovlenie.Etap.GOTOVO, Obnovlenie.Etap.POSLEDNYAYA -> Color(0xFFE8F5E9)
        else -> Color(0xFFFFF3E0)
    }
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = cvet)) {
        Column(Modifier.padding(12.dp)) {
            // что нового — список сборок
            if (novaya != null) {
                // With three builds in novye the header gets the suffix "(новых версий: 3)"; with
                // one build the suffix is omitted.
                Text(
                    "Обновление ${novaya.imya}" + if (Obnovlenie.novye.size > 1) " (новых версий: ${Obnovlenie.novye.size})" else "",
                    fontWeight = FontWeight.Bold
                )
                // Goes newest first over at most five builds and prints every chto line of each as
                // a bullet; the lines per build are not capped.
                for (k in Obnovlenie.novye.reversed().take(5)) k.chto.forEach {
                    Text("• $it", fontSize = 13.sp)
                }
            }

            // EST and NICHEGO have no caption; in OSHIBKA the caption is drawn in KRAS.
            if (etap != Obnovlenie.Etap.NICHEGO && etap != Obnovlenie.Etap.EST) {
                Text(
                    etap.tekst, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 6.dp),
                    color = if (etap == Obnovlenie.Etap.OSHIBKA) KRAS else Color.Unspecified
                )
            }

            when (etap) {
                Obnovlenie.Etap.KACHAYU -> {
                    // A vsego of 0 means the size is unknown, so the code shows 0 instead of
                    // dividing; coerceIn clamps overshoot, e.g. 5_242_880 of 10_485_760 bytes
                    // gives 0.5.
                    val frac = if (Obnovlenie.vsego > 0)
                        (Obnovlenie.skachano.toFloat() / Obnovlenie.vsego).coerceIn(0f, 1f) else 0f
                    LinearProgressIndicator(
                        progress = { frac },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)
                    )
                    // Divides bytes by 1_048_576 to get MB, so the example above reads "50 % · 5.0
                    // из 10.0 МБ"; skorost is printed without scaling, and the default locale
                    // picks the decimal separator.
                    Text(
                        String.format(
                            "%d %% · %.1f из %.1f МБ · %.1f МБ/с",
                            (frac * 100).toInt(),
                            Obnovlenie.skachano / 1_048_576f,
                            Obnovlenie.vsego / 1_048_576f,
                            Obnovlenie.skorost
                        ),
                        fontSize = 13.sp
                    )
                }
                // These stages have no byte counters, so the bar is indeterminate.
                Obnovlenie.Etap.PROVERYAYU, Obnovlenie.Etap.SVERYAYU, Obnovlenie.Etap.STAVLYU -> {
                    LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 6.dp))
                }
                Obnovlenie.Etap.OSHIBKA -> {
                    Text(Obnovlenie.oshibka, fontSize = 13.sp)
                }
                else -> {}
            }

            // кнопка запуска скачивания видна только в состояниях, где ничего не идёт
            val mozhnoZapustit = etap in setOf(
                Obnovlenie.Etap.EST, Obnovlenie.Etap.OSHIBKA, Obnovlenie.Etap.NICHEGO,
                Obnovlenie.Etap.ZHDU, Obnovlenie.Etap.POSLEDNYAYA
            )
            // Stages outside the set, such as KACHAYU or GOTOVO, hide the button even when a build
            // is known.
            if (novaya != null && mozhnoZapustit) {
                Button(
                    onClick = { Obnovlenie.skachatIPostavit(c) },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
                ) {
                    Text(if (etap == Obnovlenie.Etap.OSHIBKA) "Повторить" else "Скачать и поставить ${novaya.imya}")
                }
            }

        }
    }
}

// MIME по расширению

fun mime(f: File): String = when (f.extension.lowercase()) {
    "pdf" -> "application/pdf"
    "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    "docm" -> "application/vnd.ms-word.document.macroEnabled.12"
    "dotx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.template"
    "dotm" -> "application/vnd.ms-word.template.macroEnabled.12"
    "xlsm" -> "application/vnd.ms-excel.sheet.macroEnabled.12"
    "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    "xltx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.template"
    "xltm" -> "application/vnd.ms-excel.template.macroEnabled.12"
    "pptm" -> "application/vnd.ms-powerpoint.presentation.macroEnabled.12"
    "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
    "potx" -> "application/vnd.openxmlformats-officedocument.presentationml.template"
    "ppsx" -> "application/vnd.openxmlformats-officedocument.presentationml.slideshow"
    "jpg", "jpeg" -> "image/jpeg"
    "png" -> "image/png"
    else -> "application/octet-stream"
}

// Отправка файла через системный выбор приложения

fun otpravit(c: Context, f: File, tekst: String = "") {
    // The authority is the package name plus ".fayly"; getUriForFile throws
    // IllegalArgumentException when f is outside the paths configured for it.
    val u = FileProvider.getUriForFile(c, "${c.packageName}.fayly", f)
    // The read grant lets the receiving app open the content URI; unknown extensions are sent as
    // application/octet-stream.
    val send = Intent(Intent.ACTION_SEND).setType(mime(f))
        .putExtra(Intent.EXTRA_STREAM, u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The whole chain is the body of the if, so a blank tekst, including the default, adds neither
    // text nor subject.
    if (tekst.isNotBlank()) send.putExtra(Intent.EXTRA_TEXT, tekst)
        .putExtra(Intent.EXTRA_SUBJECT, f.nameWithoutExtension)
    // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
    c.startActivity(Intent.createChooser(send, "Отправить «${f.name}»").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
