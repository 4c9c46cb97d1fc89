/*
 * Draws a full-screen lock screen as a centered column holding a lock icon, the app name, a title
 * and a note telling the user to unlock with a fingerprint or the phone's code. Its only action is
 * the button, whose click passes the hosting Activity to Zamok.sprosit; nothing else here changes
 * state.
 */
package ru.valrevia.shtamp

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun EkranZamka() {
    // The context is read here during composition because composition locals cannot be read inside
    // the onClick lambda, which runs later.
    val context = LocalContext.current
    // Everything is centered on both axes within a 24dp inset, so the content floats in the middle
    // of the screen.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("🔒", fontSize = 56.sp)
        Text("Quillmark", fontSize = 13.sp, color = Color.Gray, letterSpacing = 3.sp)
        Text("ШТАМП", fontSize = 30.sp, fontWeight = FontWeight.ExtraBold,
            color = SINIY, letterSpacing = 6.sp)
        Spacer(Modifier.height(8.dp))
        Text(
            "Подпись и печать — только для вас. " +
            "Откройте отпечатком пальца или кодом телефона.",
            color = Color.DarkGray
        )
        Spacer(Modifier.height(20.dp))
        // The button fills the padded width at a fixed 52dp height.
        Button(
            onClick = {
                // Unlock prompt needs an Activity; silently ignored otherwise
                val activity = context as? Activity ?: return@Button
                Zamok.sprosit(activity)
            },
            modifier = Modifier.fillMaxWidth().height(52.dp)
        ) { Text("Открыть штамп") }
    }
}
