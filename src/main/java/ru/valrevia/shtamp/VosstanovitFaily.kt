package ru.valrevia.shtamp

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Восстанавливает файлы из облака по паролю и сообщает результат.
 * Запускается из облачной карточки.
 */
suspend fun vosstanovitFaily(c: Context, parol: MutableState<String>, soobshch: MutableState<String>,
                              idet: MutableState<Boolean>) {
    // Any failure, including Throwable beyond Exception, becomes a message shown to the user; the
    // exception message may be null.
    try {
        // восстановление — блокирующий ввод-вывод
        val n = withContext(Dispatchers.IO) { Oblako.vosstanovit(c, parol.value) }
        soobshch.value = "✓ Восстановлено файлов: $n"
    } catch (e: Throwable) {
        soobshch.value = "❌ ${e.message}"
    }
    // Runs after both success and caught failure, so the progress flag is always cleared.
    idet.value = false
}
