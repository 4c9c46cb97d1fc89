/*
 * Loads the slides of a PowerPoint document off the main thread and lists them as cards, or shows
 * a red error text if loading fails. Slide list, error and the open slide are all remembered per
 * document file path, so switching to another file resets them. Tapping a card stores that slide
 * as the open one, which composes OknoSlaydaPptx over the list; its close callback clears the open
 * slide again.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Слайды PowerPoint списком, тап открывает окно слайда.
@Composable
private fun SlaydyPptx(
    dokument: Dokument,
    tekPostanovki: SnapshotStateList<PostanovkaP>,
    paddingZnachenie: PaddingValues,
    modifier: Modifier
) {
    val kontekst = LocalContext.current
    // Keyed by the file path: a new document starts from an empty list until its slides are
    // loaded.
    var slaydy by remember(dokument.id) { mutableStateOf<List<Pptx.Slayd>>(emptyList()) }
    var oshibka by remember(dokument.id) { mutableStateOf<String?>(null) }

    // Restarts on each new file path, cancelling a load still running for the previous document.
    LaunchedEffect(dokument.id) {
        try {
            slaydy = withContext(Dispatchers.IO) { Pptx.listaySlaydov(dokument.fayl) }
            // Clears any message left from an earlier failed attempt once this load succeeds.
            oshibka = null
        } catch (e: CancellationException) { throw e }
        catch (e: Throwable) {
            // Any failure but cancellation replaces the list with a message and is reported under
            // the key "otkryt_pptx".
            oshibka = "Не открылось: ${e.message}"
            Otchety.oshibka(kontekst, "otkryt_pptx", e)
        }
    }
    // While an error is set, composition stops here, so neither the list nor a slide window is
    // shown.
    oshibka?.let {
        Text(it, color = Color.Red, modifier = Modifier.padding(16.dp))
        return
    }

    // Null means no slide window is open. A card tap sets it, and the window's close callback
    // resets it to null.
    var okno by remember(dokument.id) { mutableStateOf<Pptx.Slayd?>(null) }
    // Copied to a plain local because a delegated var cannot be smart-cast to non-null.
    val otkrytyySlayd = okno
    if (otkrytyySlayd != null) {
        // The window is composed in addition to the list below, not instead of it.
        OknoSlaydaPptx(dokument, otkrytyySlayd, tekPostanovki) { okno = null }
    }

    Box(modifier = modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = paddingZnachenie
        ) {
            // The list is also empty while loading is still running, so this text briefly appears
            // before the slides arrive.
            if (slaydy.isEmpty()) item {
                Text("Слайдов нет", color = Color.Gray, modifier = Modifier.padding(16.dp))
            }
            items(slaydy) { slayd ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp)
                        .clickable { okno = slayd },
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The slide number is shown one-based, with an image count only for more
                        // than one image: nomer 0 with 3 images gives "Слайд 1  ·  картинок: 3",
                        // and nomer 4 with one image gives "Слайд 5".
                        Text(
                            "Слайд ${slayd.nomer + 1}" + if (slayd.izobrazheniya.size > 1)
                                "  ·  картинок: ${slayd.izobrazheniya.size}" else "",
                            color = Color.Black,
                            modifier = Modifier.padding(12.dp)
                        )
                    }
                }
            }
        }
    }
}

// Документ узнаём по его файлу.
private val Dokument.id: String get() = fayl.path
