/*
 * Draws the «Заменить» button of the replace dialog and runs the text replacement on a tap. The
 * tap launches a coroutine on the main thread, moves zamenaTeksta onto the IO pool and gets back a
 * pair of the new document and the replacement count. The MutableState fields are shared with the
 * dialog: otvet gets error text, pokazatDialog is cleared on success, and chto both feeds the
 * search and enables the button.
 */
package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class EkranDocxButtonContent(
    private val scope: CoroutineScope,
    private val dokument: Dokument,
    private val context: Context,
    private val chto: MutableState<String>,
    private val na: MutableState<String>,
    private val otvet: MutableState<String>,
    private val pokazatDialog: MutableState<Boolean>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        TextButton(
            { scope.launch(Dispatchers.Main) {  // Запускаем: отвечаем на нажатие
                try {  // Делаем: пробуем
                    val poluchen =
                        withContext(Dispatchers.IO) {  // В фоновом потоке
                            zamenaTeksta(  // Находим все фразы в ворде и заменяем
                                dokument,
                                context,
                                chto,
                                na
                            )
                        }
                    val skolkoZamen = poluchen.second
                    // This local dokument shadows the constructor field, so from here on the name
                    // means the result, not the input.
                    val dokument = poluchen.first
                    if (skolkoZamen == 0) {  // Если не нашлось…
                        otvet.value = "Не найдено «${chto.value}»"  // …ругаемся
                        return@launch
                    }
                    // Reached only with at least one replacement, so a miss or an exception leaves
                    // Sostoyanie.dokument unchanged.
                    Sostoyanie.dokument = dokument  // Запоминаем документ
                    pokazatDialog.value = false  // Убираем диалог замены
                    Otchety.sobytie(  // Рассказываем, что замена вышла удачная
                        context,
                        "zamena",
                        JSONObject().put("zamen", skolkoZamen)
                    )
                } catch (e: Throwable) {  // Если ошибка
                    otvet.value = "Не получилось: ${e.message}"
                    Otchety.oshibka(context, "zamena", e)
                }
            }
            },
            enabled = chto.value.isNotEmpty()
        ) { Text("Заменить") }
    }
}
