/*
 * Holds app-wide UI state as Compose snapshot state, so composables that read these properties
 * recompose when they change.
 */
package ru.valrevia.shtamp

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Общее состояние приложения, хранится в памяти процесса.
object Sostoyanie {
    var dokument: Dokument? by mutableStateOf(null)

    var zhdetUri: Uri? by mutableStateOf(null)

    /**
     * Starts on the "Мои" profile and tab index 0.
     */
    var profil by mutableStateOf("Мои")
    var vkladka by mutableIntStateOf(0)

    var konverter by mutableStateOf(false)

    var instrumenty by mutableStateOf(false)
}
