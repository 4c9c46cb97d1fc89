/*
 * Shows that cancellation was requested, with the record's reason, and a button that shares a
 * confirmation request. The click handler is remembered per context, document and record, so it is
 * rebuilt only when one of them changes.
 */
package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * «Запрошено аннулирование»: причина и кнопка, чтобы попросить контрагента
 * подтвердить аннулирование.
 */
@Composable
internal fun AnnulirovanieKnopka(context: Context, doc: JSONObject, zapis: JSONObject) {
    Text("🚫 Запрошено аннулирование — ждём контрагента", fontWeight = FontWeight.Bold)
    Text("Причина: ${zapis.optString("prichina")}", fontSize = 13.sp)
    OutlinedButton(
        onClick = remember(context, doc, zapis) {
            {
                // getString throws if "imya" or "ssylka" is missing, but only when the button is
                // clicked, not while composing.
                podelitsyaTekstom(context, "Прошу подтвердить аннулирование документа «${doc.getString("imya")}»: ${zapis.getString("ssylka")}", "Аннулирование")
                Unit
            }
        },
    ) { Text("Отправить на подтверждение") }
}
