/*
 * Renders a stamp image from a model, stores it under a derived title, then returns to the
 * caller's screen; also supplies a labelled single-line text field.
 */
package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Runs in order: render, store, then call vernut, so vernut runs only after the stamp has been
 * added.
 */
private fun sohranitPechat(
    model: Generator.Pechat,
    kontekst: Context,
    vernut: () -> Unit,
    tip: MutableState<String?>,
    nazvanie: MutableState<String?>,
    fio: MutableState<String>
) {
    val izobrazhenie = Generator.pechat(model, 1600)
    // Stamp name: the company name in quotes for "ООО", otherwise the first word
    val imya = if (tip.value == "ООО") "ООО «${nazvanie.value}»" else fio.value.split(" ").firstOrNull().orEmpty()
    // For example, fio "Иванов Иван" with another tip gives the title "Печать Иванов". An empty
    // fio gives "Печать " with its trailing space, since trim applies only to the name.
    Hranilishche.dobavit(kontekst, Tip.PECHAT, "Печать ${imya.trim()}", Sostoyanie.profil, izobrazhenie)
    vernut()
}

// The screen keeps its fields as plain strings; the save above reads them through states.
internal fun sozdatPechat(model: Generator.Pechat, kontekst: Context, vernut: () -> Unit, tip: String, nazvanie: String, fio: String) =
    sohranitPechat(model, kontekst, vernut, mutableStateOf(tip), mutableStateOf(nazvanie), mutableStateOf(fio))

@Composable
internal fun Pole(
    label: String,
    value: String,
    onValueChange: Function1<String, Unit>
) {
    // The field shows only the value passed in, so the caller must feed edits from onValueChange
    // back into value.
    OutlinedTextField(value = value, onValueChange = onValueChange, modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 2.dp), singleLine = true, label = {
            Text(label)
        })
}
