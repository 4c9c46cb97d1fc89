/*
 * Shows a column of seven text buttons, each an action on one archive file, and every button
 * clears menyuFayla to close the file menu. The view button loads the document itself on a
 * coroutine and reports failures through soobshchenie. The other buttons only put the file into
 * the matching MutableState supplied by the caller, and the export button also starts launcher. No
 * state is owned here; all of it arrives as parameters.
 */
package ru.valrevia.shtamp

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Список действий над выбранным файлом архива. Каждый пункт закрывает меню файла.
 */
@Composable
internal fun EkranArhivColumnContent(
    scope: CoroutineScope,
    context: Context,
    file: File,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    menyuFayla: MutableState<File?>,
    soobshchenie: MutableState<String?>,
    otpravka: MutableState<File?>,
    zhurnalFayla: MutableState<File?>,
    vygruzhaem: MutableState<File?>,
    peremestit: MutableState<File?>,
    pereimenovat: MutableState<File?>,
    udalit: MutableState<File?>
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The menu is cleared before the coroutine starts, so it closes at once even when loading
        // is slow or fails.
        TextButton(onClick = {
            menyuFayla.value = null
            scope.launch {
                // Catching Throwable covers I/O errors and any failure thrown by openDokument; on
                // failure the assignment never runs, so Sostoyanie.dokument keeps its previous
                // value.
                try {
                    // Документ читается с диска в фоновом потоке
                    Sostoyanie.dokument = withContext(Dispatchers.IO) {
                        openDokument(context, file)
                    }
                } catch (e: Throwable) {
                    // If the exception has no message, e.message is null and the text ends in
                    // "null".
                    soobshchenie.value = "Не открылся: ${e.message}"
                    // The error is also passed to Otchety.oshibka with the tag "arhiv_otkryt" and
                    // the context.
                    Otchety.oshibka(context, "arhiv_otkryt", e)
                }
            }
        }) {
            Text(
                text = "📄 Посмотреть",
                fontSize = 16.sp,
                modifier = Modifier.padding(vertical = 12.dp)
            )
        }
        TextButton(onClick = {
            otpravka.value = file
            menyuFayla.value = null
        }) {
            Text(
                text = "📤 Скинуть...",
                fontSize = 16.sp,
                modifier = Modifier.padding(vertical = 12.dp)
            )
        }
        TextButton(onClick = {
            zhurnalFayla.value = file
            menyuFayla.value = null
        }) {
            Text(
                text = "📜 История",
                fontSize = 16.sp,
                modifier = Modifier.padding(vertical = 12.dp)
            )
        }
        // The file is stored in vygruzhaem before launcher.launch is called with file.name as its
        // input, so the file is already recorded when the request is made.
        TextButton(onClick = {
            vygruzhaem.value = file
            launcher.launch(file.name)
            menyuFayla.value = null
        }) {
            Text(
                text = "💽 Выгрузить...",
                fontSize = 16.sp,
                modifier = Modifier.padding(vertical = 12.dp)
            )
        }
        TextButton(onClick = {
            peremestit.value = file
            menyuFayla.value = null
        }) {
            Text(
                text = "📂 Переместить",
                fontSize = 16.sp,
                modifier = Modifier.padding(vertical = 12.dp)
            )
        }
        TextButton(onClick = {
            pereimenovat.value = file
            menyuFayla.value = null
        }) {
            Text(
                text = "✏\uFE0F Переименовать",
                fontSize = 16.sp,
                modifier = Modifier.padding(vertical = 12.dp)
            )
        }
        // Delete only marks the file in udalit and does nothing to the disk here; its label uses
        // the theme's error colour.
        TextButton(onClick = {
            udalit.value = file
            menyuFayla.value = null
        }) {
            Text(
                text = "\uD83D\uDDD1️ Удалить",
                fontSize = 16.sp,
                modifier = Modifier.padding(vertical = 12.dp),
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}
