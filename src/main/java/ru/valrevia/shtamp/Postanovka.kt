package ru.valrevia.shtamp

/** Подпись или печать у абзаца Word: сдвиг dx/dy в мм от начала строки. */
data class Postanovka(
    val nomerAbzaca: Int,
    /** Текст абзаца — для списка «Будет поставлено». */
    val tekst: String,
    val elementId: String,
    val dx: Float,
    val dy: Float,
)
