package ru.valrevia.shtamp

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * «Напомнить»: если сервер отправил напоминание ботом, сообщаем об этом.
 * Иначе — текст напоминания в «поделиться».
 */
internal suspend fun napominanieZadachi(context: Context, id: String): String {
    val otvet = DdSluzhba.napomnit(context, id)
    // Any positive "botom" means the server already sent the reminder; zero or a missing field
    // falls through to sharing.
    if (otvet.optInt("botom") > 0) return "🔔 Напомнили в мессенджере"
    // The share sheet must open from the main thread.
    withContext(Dispatchers.Main) {
        podelitsyaTekstom(context, otvet.getString("tekst"), "Напомнить")
    }
    return "Текст напоминания готов"
}
