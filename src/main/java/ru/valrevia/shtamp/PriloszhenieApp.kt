package ru.valrevia.shtamp

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Корень приложения: тема «Штампа» вокруг Koren. */
@Composable
fun PriloszhenieApp() {
    // Only primary, background and surface are set here. The other colours keep the
    // lightColorScheme defaults.
    MaterialTheme(colorScheme = lightColorScheme(primary = SINIY, background = FON, surface = FON)) {
        // Edge-to-edge: the system bars' insets are taken once here (the tab bar passes zero insets).
        Surface(Modifier.fillMaxSize().systemBarsPadding(), color = FON) { Koren() }
    }
}
