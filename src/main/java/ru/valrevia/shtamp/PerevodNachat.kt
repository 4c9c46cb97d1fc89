/*
 * Passes the context, document and kuda straight to Konvert.perevesti and returns its result.
 */
package ru.valrevia.shtamp

import android.content.Context

suspend fun perevodNachat(c: Context, d: Dokument, kuda: String): Dokument = Konvert.perevesti(c, d, kuda)
