/*
 * Shows one document as a scrolling Compose screen built from a JSON object held in shared mutable
 * state. While that object is null, only a progress bar and any pending message appear. Once it is
 * set, a title, a status line and a grey metadata line are followed by a run of cards, some shown
 * only when their JSON field is present. The status and actions cards receive the same scope,
 * callbacks and mutable holders as this class, and the message holder is shared with the
 * link-opening helper.
 */
package ru.valrevia.shtamp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Тело окна-карточки документа: шапка с кнопкой закрытия, сведения о документе
 * и карточки состава, согласования, статуса, подписантов и действий.
 */
internal class OknoDokumentaContent(
    private val context: Context,
    private val zakryt: () -> Unit,
    private val idet: MutableState<Boolean>,
    private val d: MutableState<JSONObject?>,
    private val soobshch: MutableState<String>,
    private val scope: CoroutineScope,
    private val izmenilos: () -> Unit,
    private val id: String,
    private val raz: MutableIntState,
    private val vvod: MutableState<String>,
    private val podpisOkno: MutableState<JSONObject?>,
    private val komm: MutableState<String>,
) : @Composable () -> Unit {

    /**
     * Reads d, idet and soobshch on each recomposition, so changing any of those holders elsewhere
     * redraws this screen.
     */
    @Composable
    override fun invoke() {
        // The background fills the whole screen, while safeDrawingPadding keeps the content clear
        // of system bars and cutouts.
        Box(Modifier.fillMaxSize().background(FON).safeDrawingPadding()) {
            // Scrolls vertically because the number of cards depends on the document, and puts
            // 10dp between children.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The weighted Spacer pushes the grey "…" to the far right, and it stays there for
                // as long as idet is true.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = zakryt) { Text("← Назад") }
                    Spacer(Modifier.weight(1f))
                    if (idet.value) Text("…", color = Color.Gray)
                }
                val doc = d.value
                // With no document yet, the message holder is still shown, so text written before
                // loading finishes stays visible under the bar.
                if (doc == null) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    if (soobshch.value.isNotEmpty()) Text(soobshch.value)
                } else {
                    // getString throws JSONException when the key is missing, unlike the optString
                    // calls used for the optional fields; the same holds for "imya" and "id"
                    // below.
                    val sostoyanie = doc.getString("sostoyanie")
                    val (statusTekst, statusCvet) = statusDok(sostoyanie)
                    // optString gives an empty string for a missing key, so a document with no
                    // direction is treated as not incoming.
                    val vhod = doc.optString("napravlenie") == "vhod"
                    Text(
                        (if (vhod) "📥 Входящий: " else "") +
                            doc.getString("imya"),
                        color = SINIY, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    )
                    Text(statusTekst, color = statusCvet, fontWeight = FontWeight.SemiBold)
                    // Each optional part adds its own " · " separator. For example, komu "Иванов",
                    // a blank ot_kogo and state "zhdet" give "№ id · created · страниц N · кому:
                    // Иванов · ссылка до expiry". optInt yields 0 when the page count is missing.
                    Text(
                        "№ ${doc.getString("id")} · " +
                            vremyaKratko(doc.optString("sozdan")) +
                            " · страниц ${doc.optInt("stranic")}" +
                            (doc.optString("komu").takeIf { it.isNotBlank() }
                                ?.let { " · кому: $it" } ?: "") +
                            (doc.optString("ot_kogo").takeIf { it.isNotBlank() }
                                ?.let { " · от: $it" } ?: "") +
                            (if (sostoyanie in setOf("zhdet", "chastichno")) {
                                " · ссылка до " +
                                    vremyaKratko(doc.optString("zhivet_do"))
                            } else {
                                ""
                            }),
                        color = Color.Gray,
                        fontSize = 12.sp,
                    )
                    // The colour comes only from the prefix: text starting with ❌ is red and
                    // anything else is green.
                    if (soobshch.value.isNotEmpty()) Text(
                        soobshch.value,
                        color = if (soobshch.value.startsWith("❌")) KRAS else ZEL,
                        fontSize = 13.sp,
                    )

                    // Состав документа — только если список не пуст.
                    val sostav = doc.optJSONArray("sostav")
                    // optJSONArray returns null both when the key is missing and when the value is
                    // not an array, so either case hides the card.
                    if (sostav != null && sostav.length() > 0) {
                        Karta { SostavKarta(sostav) }
                    }
                    // Причина отказа — только если она указана.
                    val prichina = doc.optString("prichina_otkaza").takeIf { it.isNotBlank() }
                    if (prichina != null) {
                        Karta { PrichinaKarta(prichina) }
                    }
                    // The agreement card appears only when the field holds a JSON object.
                    val soglasovanie = doc.optJSONObject("soglasovanie")
                    if (soglasovanie != null) {
                        Karta { SoglasovanieKarta(soglasovanie, context, doc) }
                    }
                    // Сведения об аннулировании не показываются, если документ уже аннулирован.
                    val annulirovanie = doc.optJSONObject("annulirovanie")
                        ?.takeIf { sostoyanie != "annulirovan" }
                    if (annulirovanie != null) {
                        Karta { AnnulirovanieKarta(annulirovanie, context, doc) }
                    }
                    // The status card is always shown, whatever the state, and gets the shared
                    // busy flag, message, counter and input holders.
                    Karta { StatusKarta(sostoyanie, scope, context, izmenilos, id, doc, idet, soobshch, raz, vvod) }
                    val podpisanty = doc.optJSONArray("podpisanty")
                    if (podpisanty != null && podpisanty.length() > 0) {
                        Karta { PodpisantyKarta(doc, podpisanty, context) }
                    }
                    // These three cards are added for every loaded document, without any presence
                    // check.
                    Karta { PodpisOknoKarta(doc, podpisOkno) }
                    Karta { DetaliKarta(doc) }
                    Karta { DeystviyaKarta(doc, scope, context, izmenilos, id, komm, idet, soobshch, raz) }
                    // The button stays available in every state, even when the document has no
                    // verification link.
                    TextButton(onClick = { openProverka(context, doc) }) {
                        Text("Открыть на сайте (проверка)")
                    }
                    Spacer(Modifier.height(30.dp))
                }
            }
        }
    }

    // Открывает ссылку проверки документа во внешнем приложении.
    private fun openProverka(context: Context, doc: JSONObject) {
        // FLAG_ACTIVITY_NEW_TASK lets the view intent start from a non-activity Context. If there is
        // no link or no app handles it, the card says so instead of crashing.
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(doc.optString("proverka")))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (e: ActivityNotFoundException) {
            // Only ActivityNotFoundException is caught here, so other exceptions from parsing or
            // starting the activity still propagate. The ❌ prefix makes the header show this
            // message in red.
            soobshch.value = "❌ Нечем открыть ссылку проверки"
        }
    }
}
