/*
 * Renders a document's signers as a bold header, then one row per signer with a status icon, name,
 * optional opened time and a share button, plus any refusal reason below the row.
 */
package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun SpisokPodpisantov(doc: JSONObject, podpisanty: JSONArray, context: Context) {
    Text(
        "Подписанты" + if (doc.optBoolean("posledovatelno")) " (по порядку)" else "",
        fontWeight = FontWeight.Bold
    )
    for (i in 0 until podpisanty.length()) {
        val p = podpisanty.getJSONObject(i)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only "podpisan" and "otkaz" get their own icons, and every other value shows the
            // hourglass; getString throws if the key is missing.
            val znak = when (p.getString("sostoyanie")) {
                "podpisan" -> "✅ "
                "otkaz" -> "❌ "
                else -> "⏳ "
            }
            // Weight 1f makes the text fill the remaining width, which pushes the button to the
            // right edge; the open-time suffix is added only when vremyaKratko returns non-blank
            // text.
            Text(
                znak + p.getString("imya") +
                    (vremyaKratko(p.optString("otkryt")).takeIf { it.isNotBlank() }
                        ?.let { " · открыл " + it } ?: ""),
                modifier = Modifier.weight(1f),
                fontSize = 13.sp
            )
            // Поделиться ссылкой на подпись этого подписанта.
            TextButton(onClick = {
                podelitsyaSsylkoyNaPodpis(context, doc.getString("imya"), p.getString("ssylka"))
            }) { Text("Поделиться") }
        }
        // A blank or missing reason draws nothing.
        p.optString("prichina").takeIf { it.isNotBlank() }?.let {
            Text(it, color = KRAS, fontSize = 12.sp)
        }
    }
}
