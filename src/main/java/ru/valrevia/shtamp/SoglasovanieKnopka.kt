/*
 * Shows who holds the document for approval and a button that shares an approval request with the
 * record's link. The click handler is remembered per context, document and record, so it is
 * rebuilt only when one of them changes.
 */
package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

/** «На согласовании»: показывает, у кого документ, и даёт поделиться ссылкой на согласование. */
@Composable
internal fun SoglasovanieKnopka(context: Context, doc: JSONObject, zapis: JSONObject) {
    val kto = zapis.optString("kto")
    // A blank or absent "kto" leaves the bare heading, without the " у …" suffix.
    Text("🧾 На согласовании" + if (kto.isNotBlank()) " у $kto" else "", fontWeight = FontWeight.Bold)
    OutlinedButton(
        onClick = remember(context, doc, zapis) {
            {
                podelitsyaTekstom(context, "Прошу согласовать документ «${doc.getString("imya")}»: ${zapis.getString("ssylka")}", "Ссылка на согласование")
                Unit
            }
        },
    ) { Text("Отправить на согласование") }
}
