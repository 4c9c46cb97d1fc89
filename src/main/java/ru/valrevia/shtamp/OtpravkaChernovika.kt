/*
 * Sends the draft via DdSluzhba, then shares the returned link with the document name on the main
 * thread; a missing "imya" or "ssylka" throws, so no status is returned.
 */
package ru.valrevia.shtamp

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Отправка черновика: сервер возвращает ссылку, которой сразу делимся
 * для подписи.
 */
internal suspend fun otpravkaChernovika(context: Context, id: String, doc: JSONObject): String {
    val otvet = DdSluzhba.otpravitChernovik(context, id)
    withContext(Dispatchers.Main) {
        podelitsyaSsylkoyNaPodpis(context, doc.getString("imya"), otvet.getString("ssylka"))
    }
    return "📤 Отправлено"
}
