/*
 * Builds two Compose UI pieces that each get a callback from rememberPerevod for a Dokument and
 * call it with a mode string, "pdf" or "ofis". KnopkaKakPdf is one full-width button that always
 * sends "pdf". EkranPerevod is a full screen that offers "pdf" for every document and adds "ofis"
 * only when the extension falls in one of three office families. Leaving the screen is handed to
 * the caller through zakryt.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun KnopkaKakPdf(d: Dokument) {
    // The returned function takes the mode string, and this button only ever passes "pdf".
    val perevesti = rememberPerevod(d)
    OutlinedButton(
        onClick = { perevesti("pdf") },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)
    ) { Text("Сохранить как PDF") }
}

// ============ ЭКРАН ПЕРЕВОДА НА СЕРВЕРЕ ============

/** Экран для форматов, которые телефон сам не читает: перевод в PDF,
 *  а для офисных форматов — ещё и в Word/Excel/PowerPoint с подписью. */
@Composable
fun EkranPerevod(d: Dokument, zakryt: () -> Unit) {
    val perevesti = rememberPerevod(d)
    val rasshirenie = d.rasshirenie
    // The extension is compared exactly as given against each set, so "csv" yields "Excel
    // (.xlsx)", while "pdf" or an uppercase "DOC" match nothing and yield null, which hides the
    // office option below.
    val ofisFormat = when {
        rasshirenie in setOf("doc","dot","rtf","odt","ott","fodt","wps","wpd","txt","htm","html","xml","pages","hwp","epub","md","sxw","lwp","abw") -> "Word (.docx)"
        rasshirenie in setOf("xls","xlt","xlsb","ods","ots","fods","csv","tsv","et","numbers","dbf","sxc") -> "Excel (.xlsx)"
        rasshirenie in setOf("ppt","pps","pot","odp","otp","fodp","key","dps","sxi") -> "PowerPoint (.pptx)"
        else -> null
    }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Tapping back calls zakryt directly, without sending any mode first.
        TextButton(onClick = zakryt) { Text("← Назад") }
        Text(d.imya, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Spacer(Modifier.height(8.dp))
        // An empty or whitespace-only extension is shown as "?", so the text reads «.?» rather
        // than a bare dot.
        Text("Формат «.${rasshirenie.ifBlank { "?" }}» телефон сам не читает — переведём на нашем сервере и сразу откроем здесь.", color = Color.DarkGray)
        Spacer(Modifier.height(16.dp))
        Button(onClick = { perevesti("pdf") }, modifier = Modifier.fillMaxWidth().height(56.dp)) { Text("Конвертировать в PDF, подписать и заверить") }
        Text("Подпись и печать ставятся пальцем точно на место. Результат — PDF.", color = Color.DarkGray, fontSize = 13.sp, modifier = Modifier.padding(4.dp))
        // ofisFormat only supplies the button label, and the click sends "ofis" whichever family
        // matched.
        if (ofisFormat != null) {
            Spacer(Modifier.height(12.dp))
            OutlinedButton(onClick = { perevesti("ofis") }, modifier = Modifier.fillMaxWidth().height(56.dp)) { Text("✏️ В $ofisFormat и подписать") }
            Text("Документ останется редактируемым. Место выбирается по строке или ячейке.", color = Color.DarkGray, fontSize = 13.sp, modifier = Modifier.padding(4.dp))
        }
    }
}
