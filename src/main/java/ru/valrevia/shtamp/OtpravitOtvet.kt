/*
 * Sends reports off the main thread with Otchety.otoslat, then writes either a thank-you or a
 * "will send when online" message into otvet for the screen.
 */
package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Отправка отчётов с экрана «Ещё»; итог пишется в otvet. */
internal suspend fun otpravitOtvet(context: Context, otvet: MutableState<String>) {
    val ok = withContext(Dispatchers.IO) { Otchety.otoslat(context) }
    otvet.value = if (ok) "Отправлено ✓ Спасибо!"
        else "Нет связи — отправлю, когда появится"
}
