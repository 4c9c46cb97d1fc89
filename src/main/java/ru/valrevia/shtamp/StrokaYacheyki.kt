/*
 * Builds the Compose list of spreadsheet cells from which one cell is picked, and starts the
 * background run of Xlsx.sokhranit. yacheykiLazyItems adds items to a LazyListScope: an optional
 * headed section of pohozhieNaPodpis cells, then every cell of vse, each drawn by StrokaYacheyki.
 * The picked cell lives in a shared MutableState that rows read to choose their tint and write on
 * click. nachatObrabotku flips the busy and message states before launching a coroutine, then
 * fills either rezultat or the message. The small top-level helpers only read or write a state's
 * value.
 */
package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun listy(state: MutableState<List<Xlsx.Listok>>): List<Xlsx.Listok> {
    return state.value
}

private fun yacheyki(state: MutableState<List<Xlsx.Yacheyka>>): List<Xlsx.Yacheyka> {
    return state.value
}

private fun soobshchenie(state: MutableState<String>): String {
    return state.value
}

private fun nomerLista(state: MutableIntState): Int {
    return state.intValue
}

private fun novyyTekst(state: MutableState<String>): String {
    return state.value
}

private fun vybrannayaYacheyka(state: MutableState<Xlsx.Yacheyka?>): Xlsx.Yacheyka? {
    return state.value
}

private fun fajlRezultata(state: MutableState<File?>): File? {
    return state.value
}

private fun idetRabota(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writing the value makes Compose recompose whatever read this state.
 */
private fun zadatIdetRabota(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun zadatSoobshchenie(state: MutableState<String>, s: String) {
    state.value = s
}

// Заголовок раздела списка ячеек; пояснение — мелко под ним, если есть.
@Composable
private fun ZagolovokSekcii(zagolovok: String, poyasnenie: String) {
    Column(Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
        Text(zagolovok, color = SINIY, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // Whitespace-only text counts as blank, and both callers here pass an empty string, so
        // only the header line is drawn.
        if (poyasnenie.isNotBlank()) Text(poyasnenie, color = Color.DarkGray, fontSize = 12.sp)
    }
}

/**
 * This is not composable itself; it is meant to be called inside a lazy list's content block.
 */
internal fun yacheykiLazyItems(
    pohozhieNaPodpis: List<Xlsx.Yacheyka>,
    vse: List<Xlsx.Yacheyka>,
    vybrannaya: MutableState<Xlsx.Yacheyka?>,
    lazyListScope: LazyListScope
) {
    // The "pohozhieNaPodpis" section with its headers is shown only when there are such cells
    if (pohozhieNaPodpis.isNotEmpty()) {
        lazyListScope.item { ZagolovokSekcii("ПОДПИСИ / ШТАМПЫ", "") }

        lazyListScope.items(
            items = pohozhieNaPodpis,
            key = { "p${it.adres}" }
        ) { yacheyka ->
            StrokaYacheyki(
                yacheyka = yacheyka,
                vybrannaya = vybrannayaYacheyka(vybrannaya) == yacheyka,
                onClick = { vybrannaya.value = yacheyka }
            )
        }

        // This header sits between the two sections, so it appears only together with the first
        // one.
        lazyListScope.item { ZagolovokSekcii("ТЕКСТ ДОКУМЕНТА", "") }

    }
    // The "vse" cells are listed even when "pohozhieNaPodpis" is empty, in which case they appear with no section
    // header above them.
    lazyListScope.items(
        items = vse,
        key = { "v${it.adres}" }
    ) { yacheyka ->
        StrokaYacheyki(
            yacheyka = yacheyka,
            vybrannaya = vybrannayaYacheyka(vybrannaya) == yacheyka,
            onClick = { vybrannaya.value = yacheyka }
        )
    }
}

internal fun nachatObrabotku(
    scope: CoroutineScope,
    zanyato: MutableState<Boolean>,
    tekstSoobshcheniya: MutableState<String>,
    context: Context,
    dokument: Dokument,
    izmeneniya: SnapshotStateList<PostanovkaX>,
    rezultat: MutableState<File?>
) {
    // Both states are set synchronously, before the coroutine starts, so the UI shows the busy
    // state at once.
    zadatIdetRabota(zanyato, true)
    zadatSoobshchenie(tekstSoobshcheniya, "")
    scope.launch {
        try {
            // rezultat is assigned only on success; after a failure it keeps whatever file it held
            // before.
            rezultat.value = Xlsx.sokhranit(context, dokument, izmeneniya)
        } catch (e: Exception) {
            // An exception with no message leaves the text empty, the same value set at the start.
            tekstSoobshcheniya.value = e.message ?: ""
        } finally {
            // finally clears the busy flag whether the call returned or threw.
            zanyato.value = false
        }
    }
}

private fun chitatZoomX(state: MutableFloatState): Float {
    return state.floatValue
}

private fun chitatZoomY(state: MutableFloatState): Float {
    return state.floatValue
}

@Composable
internal fun StrokaYacheyki(
    yacheyka: Xlsx.Yacheyka,
    vybrannaya: Boolean,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth()
            .padding(vertical = 3.dp)
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor = if (vybrannaya) Color(0xFFE8EAF6) else Color.White
        )
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = yacheyka.adres,
                color = SINIY,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.width(56.dp)
            )
            Text(
                text = yacheyka.tekst,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
