/*
 * Passes a list copy of the current scan pages to Skaner.vPdf and returns its File.
 */
package ru.valrevia.shtamp

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

internal fun skanirovatPdf(c: Context, skany: SnapshotStateList<Bitmap>): File =
    Skaner.vPdf(c, skany.toList(), "Скан")
