/*
 * Provides the building blocks of the document window: a white `Karta` container plus pieces that
 * render a document's JSON fields and offer server actions. The pieces emit bare rows into the
 * caller's layout. Every action goes through `vypolnit`, which shares four holders: `idet`
 * disables buttons, `soobshch` gets the result line, `raz` is bumped to trigger a reload, and
 * `izmenilos` notifies the list. Which buttons appear depends on the `sostoyanie` string and on
 * `napravlenie`, `soglasovanie`, `annulirovanie` and `podpisi` in the document JSON.
 */
package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Белая карточка-блок в окне документа и в списке. */
@Composable
fun Karta(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
    }
}

@Composable
internal fun SostavKarta(sostav: JSONArray) {
    Text("Состав", fontWeight = FontWeight.Bold)
    for (i in 0 until sostav.length()) {
        val f = sostav.getJSONObject(i)
        // `optString` and `optLong` return "" and 0 for missing keys, so each entry still gets a
        // row.
        Text("📄 ${f.optString("imya")} · ${humanSize(f.optLong("razmer"))}", fontSize = 13.sp)
    }
}

@Composable
internal fun PrichinaKarta(prichina: String) {
    Text("Причина отказа", fontWeight = FontWeight.Bold, color = KRAS)
    Text(prichina)
}

/**
 * Thin wrapper that reorders arguments for `SoglasovanieKnopka`.
 */
@Composable
internal fun SoglasovanieKarta(zapis: JSONObject, context: Context, doc: JSONObject) =
    SoglasovanieKnopka(context, doc, zapis)

/**
 * Thin wrapper that reorders arguments for `AnnulirovanieKnopka`.
 */
@Composable
internal fun AnnulirovanieKarta(zapis: JSONObject, context: Context, doc: JSONObject) =
    AnnulirovanieKnopka(context, doc, zapis)

/**
 * Thin wrapper that reorders arguments for `SpisokPodpisantov`.
 */
@Composable
internal fun PodpisantyKarta(doc: JSONObject, podpisanty: JSONArray, context: Context) =
    SpisokPodpisantov(doc, podpisanty, context)

/**
 * Запускает действие карточки на IO, а состояния пишет в главном потоке: итог (или «❌ причина» от сервера) —
 * в soobshch, затем карточка и список перезагружаются.
 */
private fun vypolnit(
    scope: CoroutineScope, idet: MutableState<Boolean>, soobshch: MutableState<String>,
    raz: MutableIntState, izmenilos: () -> Unit, blok: suspend () -> String,
) {
    // Set before launch, so buttons turn off during the same click.
    idet.value = true
    scope.launch(Dispatchers.Main) {
        soobshch.value = try {
            withContext(Dispatchers.IO) { blok() }
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than shown as an error; the lines after the `try`
            // then do not run.
            throw e
        } catch (e: Throwable) {
            "❌ " + (e.message ?: e.javaClass.simpleName)
        }
        idet.value = false
        // The message is written and `idet` cleared before the counter bump and callback, so the
        // reload sees the final state.
        raz.intValue++
        izmenilos()
    }
}

/** Скачивает файл документа (put — путь на сервере) в папку сохранения. */
internal fun oknoDokumentaSkachat(
    context: Context, id: String, scope: CoroutineScope, idet: MutableState<Boolean>,
    izmenilos: () -> Unit, soobshch: MutableState<String>, raz: MutableIntState, put: String, imya: String,
) = vypolnit(scope, idet, soobshch, raz, izmenilos) {
    "⬇️ Скачано: " + DdSluzhba.skachat(context, id, put, imya).name
}

/** Состояние и то, что с ним можно сделать: черновик — отправить или согласовать, ожидание — напомнить, продлить. */
@Composable
internal fun StatusKarta(
    sostoyanie: String, scope: CoroutineScope, context: Context, izmenilos: () -> Unit, id: String, doc: JSONObject,
    idet: MutableState<Boolean>, soobshch: MutableState<String>, raz: MutableIntState, vvod: MutableState<String>,
) {
    // `statusDok` maps the state code to a label and a colour.
    val (tekst, cvet) = statusDok(sostoyanie)
    Text("Состояние", fontWeight = FontWeight.Bold)
    Text(tekst, color = cvet)
    if (doc.optBoolean("v_korzine")) Text("🗑 В корзине", color = Color.Gray, fontSize = 13.sp)
    // входящим распоряжается отправитель
    if (doc.optString("napravlenie") == "vhod") return
    val mozhno = !idet.value
    fun zapusk(blok: suspend () -> String) = vypolnit(scope, idet, soobshch, raz, izmenilos, blok)
    when (sostoyanie) {
        "chernovik" -> {
            Button({ zapusk { otpravkaChernovika(context, id, doc) } }, Modifier.fillMaxWidth(), enabled = mozhno) {
                Text("📤 Отправить черновик")
            }
            // An approver can be named only while the document has no approval record.
            if (doc.optJSONObject("soglasovanie") == null) {
                OutlinedTextField(vvod.value, { vvod.value = it }, Modifier.fillMaxWidth(), label = { Text("Кто согласует") })
                OutlinedButton({
                    // The text is trimmed at click time, before the coroutine runs.
                    val kto = vvod.value.trim()
                    // The field is cleared only on success, because an exception skips the rest of
                    // the block.
                    zapusk { DdSluzhba.soglasovanie(context, id, kto); vvod.value = ""; "🧾 Отправлено на согласование" }
                }, Modifier.fillMaxWidth(), enabled = mozhno && vvod.value.isNotBlank()) { Text("🧾 На согласование") }
            }
        }
        "zhdet", "chastichno" -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // "zhdet" and "chastichno" both offer a reminder and a link extension.
            OutlinedButton({ zapusk { napominanieZadachi(context, id) } }, enabled = mozhno) { Text("🔔 Напомнить") }
            OutlinedButton({ zapusk { prodlenieSsylki(context, id) } }, enabled = mozhno) { Text("⏳ Продлить ссылку") }
        }
    }
    // подписанный аннулируется запросом к контрагенту — пока он висит, второй не нужен
    if (sostoyanie !in setOf("chernovik", "annulirovan") && doc.optJSONObject("annulirovanie") == null) {
        // This field shares `vvod` with the approver field. They never show together, because this
        // block excludes "chernovik".
        OutlinedTextField(vvod.value, { vvod.value = it }, Modifier.fillMaxWidth(), label = { Text("Причина аннулирования") })
        OutlinedButton({
            val prichina = vvod.value.trim()
            zapusk {
                // The server's reply decides the message: "annulirovan" means done now, any other
                // state means a request is pending.
                val j = DdSluzhba.annulirovat(context, id, prichina)
                // The annulment window is updated on Main, since the block itself runs on IO.
                withContext(Dispatchers.Main) { oknoDokumentaAnnulirovanie(context, j) }
                vvod.value = ""
                if (j.optString("sostoyanie") == "annulirovan") "🚫 Аннулирован" else "🚫 Запрошено аннулирование"
            }
        }, Modifier.fillMaxWidth(), enabled = mozhno && vvod.value.isNotBlank()) { Text("🚫 Аннулировать") }
    }
}

/** Подписи документа: нажатие открывает окно подписи. */
@Composable
internal fun PodpisOknoKarta(doc: JSONObject, podpisOkno: MutableState<JSONObject?>) {
    Text("Подписи", fontWeight = FontWeight.Bold)
    val podpisi = doc.optJSONArray("podpisi")
    // A missing or empty array shows a placeholder and no buttons.
    if (podpisi == null || podpisi.length() == 0) {
        Text("Подписей пока нет", color = Color.Gray, fontSize = 13.sp)
        return
    }
    for (i in 0 until podpisi.length()) {
        val p = podpisi.getJSONObject(i)
        // Clicking stores the signature's JSON in `podpisOkno`, which the caller uses to show the
        // signature window.
        TextButton({ podpisOkno.value = p }) {
            Text("✍️ ${p.optString("kto")} · ${vremyaKratko(p.optString("vremya"))}")
        }
    }
}

/** Способы подписи и история документа (отправка, напоминания, комментарии…). */
@Composable
internal fun DetaliKarta(doc: JSONObject) {
    Text("Подробности", fontWeight = FontWeight.Bold)
    // Example: "kep,sms," drops the blank part and gives "ЭЦП, код"; every code other than "kep"
    // is shown as "код".
    val sposoby = doc.optString("sposoby").split(',').filter { it.isNotBlank() }
        .joinToString { if (it.trim() == "kep") "ЭЦП" else "код" }
    if (sposoby.isNotEmpty()) Text("Способы подписи: $sposoby", fontSize = 13.sp)
    val istoriya = doc.optJSONArray("istoriya") ?: JSONArray()
    for (i in 0 until istoriya.length()) {
        val z = istoriya.getJSONObject(i)
        Text(vremyaKratko(z.optString("vremya")) + " · " + z.optString("tekst"), fontSize = 12.sp)
    }
}

/** Комментарий, скачивание подписанного файла и комплекта, корзина. */
@Composable
internal fun DeystviyaKarta(
    doc: JSONObject, scope: CoroutineScope, context: Context, izmenilos: () -> Unit, id: String,
    komm: MutableState<String>, idet: MutableState<Boolean>, soobshch: MutableState<String>, raz: MutableIntState,
) {
    val mozhno = !idet.value
    // `getString` throws if the document has no "imya".
    val imya = doc.getString("imya")
    fun zapusk(blok: suspend () -> String) = vypolnit(scope, idet, soobshch, raz, izmenilos, blok)
    Text("Действия", fontWeight = FontWeight.Bold)
    OutlinedTextField(komm.value, { komm.value = it }, Modifier.fillMaxWidth(), label = { Text("Комментарий") })
    OutlinedButton({
        val tekst = komm.value.trim()
        zapusk { DdSluzhba.kommentariy(context, id, tekst); komm.value = ""; "💬 Комментарий добавлен" }
    }, Modifier.fillMaxWidth(), enabled = mozhno && komm.value.isNotBlank()) { Text("💬 Комментировать") }
    // The signed copy is offered only when at least one signature exists.
    if ((doc.optJSONArray("podpisi")?.length() ?: 0) > 0) {
        OutlinedButton({
            // Example: "dogovor.pdf" becomes "dogovor (подписан).pdf". With no dot the whole name
            // is the base, so "akt" becomes "akt (подписан)".
            oknoDokumentaSkachat(context, id, scope, idet, izmenilos, soobshch, raz, "podpisannyy",
                imya.substringBeforeLast('.') + " (подписан)" + imya.substring(imya.substringBeforeLast('.').length))
        }, Modifier.fillMaxWidth(), enabled = mozhno) { Text("⬇️ Скачать подписанный") }
    }
    // `DdSluzhba.paket` returns the saved archive file; its name goes into the message.
    OutlinedButton({ zapusk { "📦 Скачано: " + DdSluzhba.paket(context, id, imya).name } },
        Modifier.fillMaxWidth(), enabled = mozhno) { Text("📦 Скачать комплект (.zip)") }
    if (doc.optString("napravlenie") != "vhod") {
        val vKorz = doc.optBoolean("v_korzine")
        // The current trash flag is passed so the toggle knows which way to move the document, and
        // the label follows it.
        OutlinedButton({ zapusk { KorzinaPereklyuchenie(context, id, vKorz) } }, Modifier.fillMaxWidth(), enabled = mozhno) {
            KorzinaMetka(vKorz)
        }
    }
}
