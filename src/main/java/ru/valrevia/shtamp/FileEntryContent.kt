/*
 * Draws one folder row with an icon, the folder name, a count line and an action button. The count
 * comes from Arhiv.skolkoFaylov. A save hint is added when Arhiv.otnositelnyy for this folder
 * equals kuda. The button stores this folder in menyuPapki, and whatever reads that state reacts
 * to it.
 */
package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

// Folder row: name, file count with a save-target hint, and a button opening the folder menu
@Composable
internal fun ColumnScope.fileEntryContent(
    file: File,
    context: Context,
    kuda: MutableState<String>,
    menyuPapki: MutableState<File?>
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(start = 12.dp)
    ) {
        Text(text = "📁", fontSize = 22.sp)

        // weight(1f) gives the text column the leftover width. This keeps the button at the row's
        // end and lets a long name be cut with an ellipsis.
        Column(
            modifier = Modifier.weight(1f).padding(start = 10.dp, top = 10.dp, end=0.dp, bottom = 10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = file.name, fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,

            )
            // Both Arhiv calls run each time this row recomposes. The hint shows only when the
            // relative path string exactly equals kuda.value.
            Text(
                text = "файлов: ${Arhiv.skolkoFaylov(file)}" +
                        if (Arhiv.otnositelnyy(context, file) == kuda.value) {
                            " · 📥 сюда сохраняются"
                        } else {
                            ""
                        },
                color = Color.Gray,
                fontSize = 12.sp
            )
        }

        // The action is remembered per file, so a row that now shows a different folder gets a new
        // action.
        TextButton(
            onClick = remember(file) { SetMenyuPapkiAction(file, menyuPapki) }
        ) {
            Text("⋮ действия")
        }
    }
}
