package ru.valrevia.shtamp

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

private fun ekranKonstruktorPechatiLambda119(tip: MutableState<String?>): String? {
    return tip.value
}

private fun ekranKonstruktorPechatiLambda122(tip: MutableState<String>): String {
    return tip.value
}

private fun ekranKonstruktorPechatiLambda125(tip: MutableState<String?>): String? {
    return tip.value
}

private fun ekranKonstruktorPechatiLambda128(tip: MutableState<String?>): String? {
    return tip.value
}

private fun ekranKonstruktorPechatiLambda131(tip: MutableState<String?>): String? {
    return tip.value
}

private fun ekranKonstruktorPechatiLambda134(tip: MutableState<String?>): String? {
    return tip.value
}

private fun ekranKonstruktorPechatiLambda137(tip: MutableState<String?>): String? {
    return tip.value
}

private fun ekranKonstruktorPechatiLambda140(tip: MutableState<String?>): String? {
    return tip.value
}

private fun ekranKonstruktorPechatiLambda143(tip: MutableState<Boolean>): Boolean {
    return tip.value
}

private fun ekranKonstruktorPechatiLambda144(tip: MutableState<Boolean>, it: Boolean) {
    tip.value = it
}

/**
 * Choosing a template clears the two dependent fields, so values entered for the previous template
 * never carry over into the new one.
 */
private fun ekranKonstruktorPechatiLambda185Lambda164Lambda163Lambda162Lambda161(
    it: String?,
    `$shablon`: MutableState<String?>,
    `$tip`: MutableState<String?>,
    `$personal`: MutableState<String?>
) {
    // The template is set first. The fields cleared below depend on it.
    ekranKonstruktorPechatiLambda120(`$shablon`, it)
    ekranKonstruktorPechatiLambda138(`$tip`, null)
    ekranKonstruktorPechatiLambda141(`$personal`, null)
}

/**
 * Builds the stamp image, stores it under the current profile, then leaves the screen.
 */
private fun ekranKonstruktorPechatiLambda185Lambda184Lambda183(
    `$model`: Generator.Pechat,
    `$kontekst`: Context,
    `$onExit`: () -> Unit,
    `$shablon`: MutableState<String?>,
    `$tip`: MutableState<String?>,
    `$personal`: MutableState<String>
) {
    // The stamp is rendered at size 1600.
    val combinedVector = Generator.pechat(`$model`, 1600)
    val `fileName` = Hranilishche
    val `categoryArg` = Tip.PECHAT
    // Stamp name: the company name in quotes for "ООО", otherwise the first word
    val `suffix` = if ((ekranKonstruktorPechatiLambda119(`$shablon`) == "ООО")) "ООО «${ekranKonstruktorPechatiLambda125(`$tip`)}»" else ekranKonstruktorPechatiLambda122(`$personal`).split(" ").firstOrNull().orEmpty()
    // Saved with category PECHAT under Sostoyanie.profil, so it is listed with the other stamps of
    // the active profile.
    `fileName`.dobavit(`$kontekst`, `categoryArg`, "Печать ${`suffix`.trim()}", Sostoyanie.profil, combinedVector)
    // Exit runs only after dobavit returns, so the screen closes once the call to store has been
    // made.
    `$onExit`.invoke()
}

// The screen keeps its fields as plain strings; the save above reads them through states.
internal fun sozdatPechat(model: Generator.Pechat, kontekst: Context, vernut: () -> Unit, tip: String, nazvanie: String, fio: String) =
    ekranKonstruktorPechatiLambda185Lambda184Lambda183(model, kontekst, vernut, mutableStateOf(tip), mutableStateOf(nazvanie), mutableStateOf(fio))

@Composable
internal fun Pole(
    `label`: String,
    `value`: String,
    `onValueChange`: Function1<String, Unit>
) {
    // Single-line, full-width field with a small vertical gap, so several of them stack as a
    // compact form.
    OutlinedTextField(value = `value`, onValueChange = `onValueChange`, modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 2.dp), singleLine = true, label = {
            Text(`label`)
        })
}

/**
 * Setters that write a new value into their state; the matching readers above return the current
 * value without changing it.
 */
private fun ekranElementyLambda2(state: MutableState<String>, it: String) {
    state.value = it
}

private fun ekranElementyLambda11(state: MutableState<Tip>, it: Tip) {
    state.value = it
}

internal fun ekranElementyLambda14(state: MutableState<Bitmap?>, it: Bitmap?) {
    state.value = it
}

private fun ekranElementyLambda20(state: MutableState<Element?>, it: Element) {
    state.value = it
}

internal fun ekranElementyLambda23(state: MutableState<String?>, it: String?) {
    state.value = it
}

private fun ekranElementyLambda53(state: MutableState<String>, it: String) {
    state.value = it
}

/**
 * A float state uses floatValue, which avoids boxing the value.
 */
private fun oknoImportaLambda69(state: MutableFloatState, it: Float) {
    state.floatValue = it
}

private fun oknoImportaLambda72(state: MutableState<String>, it: String) {
    state.value = it
}

private fun oknoImportaLambda75(state: MutableState<Tip>, it: Tip) {
    state.value = it
}

private fun oknoImportaLambda77(`$obrabotannoeIzobrazhenie`: State<Bitmap?>): Bitmap? {
    return `$obrabotannoeIzobrazhenie`.value
}

private fun ekranPodpisPaltsemLambda83(state: MutableState<List<Offset>>, it: List<Offset>) {
    state.value = it
}

private fun ekranPodpisPaltsemLambda86(state: MutableFloatState, it: Float) {
    state.floatValue = it
}

private fun ekranPodpisPaltsemLambda89(state: MutableState<String>, it: String) {
    state.value = it
}

private fun ekranKonstruktorPechatiLambda120(state: MutableState<String?>, it: String?) {
    state.value = it
}

private fun ekranKonstruktorPechatiLambda123(state: MutableState<String>, it: String) {
    state.value = it
}

private fun ekranKonstruktorPechatiLambda126(state: MutableState<String?>, it: String?) {
    state.value = it
}

private fun ekranKonstruktorPechatiLambda129(state: MutableState<String?>, it: String?) {
    state.value = it
}

private fun ekranKonstruktorPechatiLambda132(state: MutableState<String?>, it: String?) {
    state.value = it
}

private fun ekranKonstruktorPechatiLambda135(state: MutableState<String?>, it: String?) {
    state.value = it
}

private fun ekranKonstruktorPechatiLambda138(state: MutableState<String?>, it: String?) {
    state.value = it
}

private fun ekranKonstruktorPechatiLambda141(state: MutableState<String?>, it: String?) {
    state.value = it
}

/**
 * Returns null while no image has been produced yet.
 */
private fun ekranKonstruktorPechatiLambda157(`$izobrazhenie`: State<Bitmap?>): Bitmap? {
    return `$izobrazhenie`.value
}
