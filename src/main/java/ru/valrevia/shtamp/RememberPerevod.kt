/*
 * Builds a callback that converts a document to a chosen target and shows the dialogs for that
 * process. Calling the callback either converts at once, when Konvert.neSprashivat is true, or
 * stores the target in kuda, which shows a consent dialog whose confirm starts the conversion. The
 * conversion runs Konvert.perevod on the IO dispatcher and stores the result in
 * Sostoyanie.dokument. While it runs, idet shows a progress dialog. A failure sets oshibka, which
 * shows an error dialog. Every outcome is reported through Otchety.sobytie.
 */
package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ------- экран выбора перевода с согласием -------

/** Возвращает запуск перевода документа; если «не спрашивать» не включено, сначала берёт согласие. */
@Composable
fun rememberPerevod(d: Dokument): (String) -> Unit {
    val c = LocalContext.current
    val scope = rememberCoroutineScope()
    // A non-null value means the consent dialog is open for that target.
    var kuda by remember { mutableStateOf<String?>(null) }
    var idet by remember { mutableStateOf(false) }
    // An empty string means no error; any other text opens the error dialog.
    var oshibka by remember { mutableStateOf("") }

    // перевод в фоне с отчётом об итоге
    fun nachat(куда: String) {
        idet = true
        // Clearing this hides an earlier error before the new attempt starts.
        oshibka = ""
        scope.launch {
            // отчёт о переводе: расширение, цель, размер, время, итог
            fun otchet(c: Context, d: Dokument, куда: String, t0: Long, итог: String) {
                Otchety.sobytie(c, "perevod", JSONObject()
                    .put("rassh", d.rasshirenie).put("kuda", куда)
                    .put("kb", d.fayl.length() / 1024)
                    .put("ms", System.currentTimeMillis() - t0)
                    .put("itog", итог))
            }

            val t0 = System.currentTimeMillis()
            try {
                // Sostoyanie.dokument is assigned only when the conversion returns; on any
                // exception it keeps its previous value.
                Sostoyanie.dokument = withContext(Dispatchers.IO) { Konvert.perevod(c, d.fayl, d.rasshirenie, куда) }
                otchet(c, d, куда, t0, "ok")
            } catch (e: Konvert.Oshibka) {
                oshibka = e.message ?: "Не перевелось"
                otchet(c, d, куда, t0, oshibka)
            } catch (e: Throwable) {
                oshibka = "Не перевелось: ${e.message ?: e.javaClass.simpleName}"
                otchet(c, d, куда, t0, oshibka)
                Otchety.oshibka(c, "perevod", e)
            }
            // This runs after both the success and the failure paths, so the progress dialog
            // closes either way.
            idet = false
        }
    }

    kuda?.let { куда ->
        val onOtmena = remember { { kuda = null; Unit } }
        val onDa = remember(scope, c, d, куда) { {
            // kuda is cleared first so the consent dialog closes as the progress dialog appears.
            kuda = null
            nachat(куда)
        } }
        SoglasieNaPerevod(onOtmena, onDa)
    }
    if (idet) {
        // Both onDismissRequest and confirmButton are empty, so the user cannot close this dialog;
        // it disappears only when idet turns false.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("Перевожу") },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(12.dp))
                    Text("Это может занять пару секунд")
                }
            },
        )
    }
    if (oshibka.isNotEmpty()) {
        val onOk = remember { { oshibka = "" } }
        AlertDialog(
            onDismissRequest = onOk,
            confirmButton = { TextButton(onClick = { oshibka = "" }) { Text("OK") } },
            title = { Text("Не удалось перевести") },
            text = { Text(oshibka) },
        )
    }
    // With neSprashivat false, calling this with "pdf" only sets kuda to "pdf"; nothing converts
    // until onDa runs.
    return remember(c, scope, d) { { куда ->
        if (Konvert.neSprashivat(c)) {
            // спрашивать не нужно — сразу в перевод
            nachat(куда)
        } else kuda = куда
    } }
}
