/*
 * Renders one signature record p as a Compose column: the signer, optional organisation and INN, a
 * status line, then details that depend on whether vid equals kep. When est_sig is true, two
 * buttons reset podpisOkno and call oknoDokumentaSkachat with a path built from the record's
 * numeric id, a suggested file name and the shared state holders passed into the constructor.
 * Otherwise a gray note is shown instead of the buttons.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

class OknoDokumentaPodpis(
    val p: JSONObject, val scope: kotlinx.coroutines.CoroutineScope, val context: android.content.Context, val izmenilos: () -> Unit, val id: String,
    val podpisOkno: androidx.compose.runtime.MutableState<JSONObject?>, val dokument: androidx.compose.runtime.MutableState<JSONObject?>,
    val idet: androidx.compose.runtime.MutableState<Boolean>, val soobshch: androidx.compose.runtime.MutableState<String>,
    val raz: androidx.compose.runtime.MutableIntState,
) {
    @Composable
    fun Content() {
        val est_sig = p.optBoolean("est_sig")
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Text(p.optString("kto"), fontWeight = FontWeight.Bold)
            // The "null" check filters the literal text that optString can return for a JSON null,
            // so blank, missing and null values all hide the line.
            p.optString("org").takeIf { it.isNotBlank() && it != "null" }
                ?.let { Text(it) }
            p.optString("inn").takeIf { it.isNotBlank() && it != "null" }
                ?.let { Text("ИНН $it", fontSize = 13.sp) }
            // getString throws if vid is missing, unlike the opt calls around it. Any vid other
            // than kep is worded as confirmed by code.
            Text(
                "✓ Подпись " + if (p.getString("vid") == "kep") {
                    "проверена "
                } else {
                    "подтверждена кодом "
                } + vremyaKratko(p.optString("vremya")), color = ZEL
            )
            if (p.getString("vid") == "kep") {
                if (p.optBoolean("cepochka")) Text("Цепочка до корневого УЦ Минцифры ✓", fontSize = 12.sp)
                // Shown only when otzyv is non-blank. The issuer and validity lines below always
                // render, even with empty values.
                p.optString("otzyv").takeIf { it.isNotBlank() }
                    ?.let { Text("Отзыв: $it", fontSize = 12.sp) }
                Text("Выдал: " + p.optString("izdatel"), fontSize = 12.sp)
                Text(
                    "Действует: " + p.optString("sert_s") + " — " + p.optString("sert_po"), fontSize = 12.sp
                )
            } else {
                Text(p.optString("serial"), fontSize = 12.sp)
            }
            if (est_sig) {
                OutlinedButton({
                    // podpisOkno is set to null before the download call is made.
                    podpisOkno.value = null
                    // For id 17 this asks for podpis/17.sig. The signer name is cut to 40
                    // characters, and a null dokument puts the text null into the file name.
                    oknoDokumentaSkachat(
                        context, id, scope, idet, izmenilos, soobshch, raz,
                        "podpis/" + p.getInt("id") + ".sig",
                        "Подпись ${p.optString("kto").take(40)} - ${dokument.value?.optString("imya")}.sig"
                    )
                }, modifier = Modifier.fillMaxWidth()) { Text("Скачать файл подписи (.sig)") }
                // Same flow as the .sig button, with only the extension and name prefix changed.
                OutlinedButton({
                    podpisOkno.value = null
                    oknoDokumentaSkachat(
                        context, id, scope, idet, izmenilos, soobshch, raz,
                        "podpis/" + p.getInt("id") + ".cer",
                        "Сертификат ${p.optString("kto").take(40)}.cer"
                    )
                }, modifier = Modifier.fillMaxWidth()) { Text("Скачать сертификат (.cer)") }
                Text(
                    ".sig не открывается как документ — это сама подпись. Проверить: Госуслуги или «🔎 Проверить чужую подпись» в «Штампе».",
                    color = Color.Gray, fontSize = 11.sp,
                )
            } else Text(
                "У простой подписи нет файла — она в листе подписания и отметках.",
                color = Color.Gray, fontSize = 11.sp,
            )
        }
    }
}
