/*
 * Passes the JSON tekst field, titled Аннулирование, to podelitsyaTekstom.
 */
package ru.valrevia.shtamp

import org.json.JSONObject

suspend fun oknoDokumentaAnnulirovanie(context: android.content.Context, j: JSONObject) { podelitsyaTekstom(context, j.getString("tekst"), "Аннулирование") }
