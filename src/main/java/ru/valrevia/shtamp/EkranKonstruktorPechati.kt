/*
 * Builds a stamp image from a business's details on a Compose screen. The user picks one of three
 * entity types and fills in the name, INN, registration number and city. From these the screen
 * derives the outer ring text, inner ring text and centre lines, and packs them into a
 * Generator.Pechat. Each new Pechat is rendered into a preview bitmap on a background dispatcher.
 * The Save button passes that same Pechat, together with the raw type, name and full name, to
 * sozdatPechat.
 */
package ru.valrevia.shtamp

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Screen composable whose whole state is local remembered values; vernut is both the back action
 * and a callback handed to sozdatPechat on save.
 */
@Composable
    internal fun EkranKonstruktorPechati(vernut: () -> Unit) {
        val kontekst = LocalContext.current
        // Only "ООО" and "Самозанятый" are matched explicitly; "ИП" and any other value take the
        // else branches below.
        var tip by remember { mutableStateOf("ИП") }
        var fio by remember { mutableStateOf("") }
        var nazvanie by remember { mutableStateOf("") }
        var inn by remember { mutableStateOf("") }
        var ogrn by remember { mutableStateOf("") }
        var gorod by remember { mutableStateOf("") }
        // null = авто-текст из реквизитов
        var vneshKolco by remember { mutableStateOf<String?>(null) }
        var vnutrKolco by remember { mutableStateOf<String?>(null) }
        var zhivaya by remember { mutableStateOf(true) }

        // Auto text for the outer ring, recomputed on every recomposition. For example, tip "ООО"
        // with gorod "Тверь" gives "ОБЩЕСТВО С ОГРАНИЧЕННОЙ ОТВЕТСТВЕННОСТЬЮ • г. ТВЕРЬ •". A
        // blank city drops the city part entirely.
        val vneshPodskazka = when (tip) {
            "ООО" -> {
                val g = gorod.uppercase(Locale.ROOT)
                "ОБЩЕСТВО С ОГРАНИЧЕННОЙ ОТВЕТСТВЕННОСТЬЮ • " + (if (g.isBlank()) "" else "г. $g •")
            }
            "Самозанятый" -> {
                val g = gorod.uppercase(Locale.ROOT)
                "ПЛАТЕЛЬЩИК НАЛОГА НА ПРОФЕССИОНАЛЬНЫЙ ДОХОД • " + (if (g.isBlank()) "" else "г. $g •")
            }
            else -> {
                val g = gorod.uppercase(Locale.ROOT)
                "РОССИЙСКАЯ ФЕДЕРАЦИЯ • " + (if (g.isBlank()) "" else "ГОРОД $g •") +
                    " ИНДИВИДУАЛЬНЫЙ ПРЕДПРИНИМАТЕЛЬ •"
            }
        }

        // Joins the non-blank INN and registration number with bullets and appends a final bullet.
        // For example, inn "123", ogrn "456", tip "ИП" gives "ИНН 123 • ОГРНИП 456 •". For
        // Самозанятый the registration number is never included, and if nothing qualifies the
        // result is "".
        val vnutrPodskazka = listOfNotNull(
            inn.takeIf { it.isNotBlank() }?.let { "ИНН $it" },
            ogrn.takeIf { it.isNotBlank() && tip != "Самозанятый" }?.let { (if (tip == "ИП") "ОГРНИП " else "ОГРН ") + it }
        ).joinToString(" • ").let { if (it.isNotBlank()) "$it •" else "" }

        // Centre lines: for ООО, always two lines, with "Название" as the placeholder name.
        // Otherwise each space-separated word becomes a line and empty pieces are dropped, so "A
        // B" gives two lines and the placeholder gives three.
        val stroki = if (tip == "ООО") {
            listOf("ООО", "«${nazvanie.ifBlank { "Название" }}»")
        } else {
            fio.ifBlank { "Фамилия Имя Отчество" }.split(" ").filter { it.isNotBlank() }
        }

        // A non-null ring override wins over the auto text. An override edited down to "" stays
        // non-null, so the ring prints empty until a type chip resets it.
        val pechat = Generator.Pechat(
            vneshKolco ?: vneshPodskazka,
            vnutrKolco ?: vnutrPodskazka,
            stroki,
            zhivaya = zhivaya
        )

        // Restarts whenever the key pechat changes and renders off the main thread. Until the
        // first result the value is null.
        val prosmotr by produceState<Bitmap?>(null, pechat) {
            value = withContext(Dispatchers.Default) {
                Generator.sozdat(pechat, 100, 80f)
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = vernut) { Text("← Назад") }
                Text("Создать печать", fontWeight = FontWeight.Bold)
            }

            // Превью печати
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(260.dp)
                    .background(Color.White),
                contentAlignment = Alignment.Center
            ) {
                // While the bitmap is still null the white box stays empty.
                prosmotr?.let { bmp ->
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.size(250.dp)
                    )
                }
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Clicking a chip, even the already selected one, clears both ring overrides.
                listOf("ИП", "ООО", "Самозанятый").forEach { t ->
                    FilterChip(
                        selected = tip == t,
                        onClick = {
                            tip = t
                            // Кольца возвращаются к авто-тексту нового типа
                            vneshKolco = null
                            vnutrKolco = null
                        },
                        label = { Text(t) }
                    )
                }
            }

            if (tip == "ООО") {
                Pole("Название (без ООО и кавычек)", nazvanie, { nazvanie = it })
            } else {
                Pole("Фамилия Имя Отчество", fio, { fio = it })
            }
            // Keeps only digits, so pasting "12-34" stores "1234".
            Pole(
                "ИНН",
                inn,
                { inn = it.filter { c -> c.isDigit() } })

            // For Самозанятый the field is hidden; a previously typed ogrn stays in state but is
            // left out of the inner ring auto text.
            if (tip != "Самозанятый") {
                // The label follows the type and matches the prefix used in the inner ring auto
                // text.
                Pole(
                    if (tip == "ИП") "ОГРНИП" else "ОГРН",
                    ogrn,
                    { ogrn = it.filter { c -> c.isDigit() } })
            }
            // Free text; it is uppercased only when inserted into the outer ring auto text.
            Pole("Город", gorod, { gorod = it })

            // Круговые надписи: пока поле не правили, показывается авто-текст
            Text(
                "Тонкая настройка (можно не трогать):",
                color = Color.DarkGray,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
            // The first keystroke copies the whole displayed auto text, edited, into the override.
            // From then on, changes to the details no longer update this ring until a type chip is
            // clicked.
            Pole(
                "Внешнее кольцо",
                vneshKolco ?: vneshPodskazka,
                { vneshKolco = it })
            // Same rule as the outer ring: the first edit freezes the inner ring text into
            // vnutrKolco.
            Pole(
                "Внутреннее кольцо",
                vnutrKolco ?: vnutrPodskazka,
                { vnutrKolco = it })

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Flows into Pechat as the zhivaya argument, so toggling it changes the key and
                // re-renders the preview.
                Checkbox(checked = zhivaya, onCheckedChange = { zhivaya = it })
                Text("Как настоящий оттиск (неровная краска)")
            }

            // Shown unconditionally, whatever the type or entered details.
            Text(
                "⚠️ Печать с чужими реквизитами создавать нельзя. Картинка печати в документе — факсимиле: оно действует, когда стороны договорились его принимать.",
                color = Color(0xFF8D6E63),
                fontSize = 12.sp
            )

            // Saves exactly the Pechat currently previewed; the raw tip, nazvanie and fio are
            // passed alongside it, not the derived ring texts.
            Button(
                onClick = {
                    sozdatPechat(pechat, kontekst, vernut, tip, nazvanie, fio)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
            ) { Text("Сохранить") }
        }
    }
