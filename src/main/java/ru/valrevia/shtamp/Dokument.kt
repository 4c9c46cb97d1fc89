package ru.valrevia.shtamp

import java.io.File

/**
 * Один выбранный файл со всем, что о нём уже узнали: имя, формат, страницы.
 */
class Dokument(
    val fayl: File,
    val imya: String,
    val format: Format,
    /** Размеры страниц: ширина и высота. */
    val stranicy: List<Pair<Float, Float>>,
    /** Исходный DOCX, если есть. */
    val docx: File? = null,
) {
    /** Имя без расширения. */
    val osnova: String get() = imya.substringBeforeLast('.', imya)
    /**
     * "Scan.PDF" gives "pdf". A name without a dot gives an empty string.
     */
    val rasshirenie: String get() = imya.substringAfterLast('.', "").lowercase()
}
