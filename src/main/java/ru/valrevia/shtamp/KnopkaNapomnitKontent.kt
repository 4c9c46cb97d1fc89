/*
 * A Compose text button that schedules a reminder for the file a given number of days ahead, then
 * shows the chosen date and closes the dialog. Its click only forwards the constructor's states to
 * the companion function.
 */
package ru.valrevia.shtamp

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class KnopkaNapomnitKontent(private val c: Context, private val f: File, private val dney: MutableState<String>,
    private val chto: MutableState<String>, private val gotovo: MutableState<String>, private val okno: MutableState<Boolean>) {
    // Кнопка, ставящая напоминание.
    @Composable
operator fun invoke() {
    TextButton(onClick = {
        postavitNapominanie(c, f, dney, chto, gotovo, okno)
    }) { Text("Напомнить") }
}

// Ставит напоминание через заданное число дней и закрывает окно.
companion object {
    fun postavitNapominanie(c: Context, f: File, dney: MutableState<String>,
    chto: MutableState<String>, gotovo: MutableState<String>, okno: MutableState<Boolean>) {
    // Blank or non-numeric input falls back to 7 days, so an empty field still schedules a
    // reminder a week ahead.
    val skolkoDney = dney.value.toIntOrNull() ?: 7
    val cal = Calendar.getInstance()
    cal.add(Calendar.DAY_OF_YEAR, skolkoDney)
    cal.set(Calendar.HOUR_OF_DAY, 9); cal.set(Calendar.MINUTE, 0) // напоминание в 9 утра
    // For example, report.pdf with the note "sign" gives "report: sign", and a blank note gives
    // just "report".
    val tekst = f.nameWithoutExtension + if (chto.value.isNotBlank()) ": ${chto.value}" else ""
    Napominaniya.postavit(c, tekst, cal.timeInMillis)
    // The date is formatted from the same calendar that was scheduled, so the message matches the
    // reminder's day.
    val data = SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(cal.time)
    gotovo.value = "⏰ Напомню $data"
    okno.value = false
}
}
}
