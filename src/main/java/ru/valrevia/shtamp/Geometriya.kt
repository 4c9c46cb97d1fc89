package ru.valrevia.shtamp

/**
 * Геометрия размещения штампа: перевод экранных координат в координаты
 * исходной страницы PDF с учётом её поворота (rotation).
 */
object Geometriya {

  /** Экранная точка (xD, yTop) -> PDF-точка (x,y) с учётом поворота страницы. */
  fun vPdf(
    xD: Float, yTop: Float,        // точка на экране (отсчёт сверху)
    wD: Float, hD: Float,          // размер видимой страницы
    llx: Float, lly: Float,        // origin PDF (низ-лево страницы)
    rot: Int,
  ): Pair<Float, Float> {
    val pdfX: Float
    val pdfY: Float
    // Screen y grows down and PDF y grows up, so the unrotated case flips y using hD.
    when (norm(rot)) {
      90 -> { pdfX = llx + yTop;            pdfY = lly + xD }
      180 -> { pdfX = llx + wD - xD;        pdfY = lly + yTop }
      // For 90 and 270 the shown width and height are swapped relative to the page, see vidimyy.
      270 -> { pdfX = llx + hD - yTop;      pdfY = lly + wD - xD }
      else -> { pdfX = llx + xD;            pdfY = lly + hD - yTop }
    }
    return pdfX to pdfY
  }

  /** Угол штампа на экране -> угол в PDF с учётом поворота страницы. */
  fun ugolPdf(ugolEkran: Float, rot: Int): Float = norm(rot) - ugolEkran

  /** Видимый вид страницы после поворота из метаданных. */
  fun vidimyy(w: Float, h: Float, rot: Int): Pair<Float, Float> =
    if (norm(rot) == 90 || norm(rot) == 270) h to w else w to h

  /**
   * Adding 360 before the second modulo maps negative angles into 0..359, e.g. -90 becomes 270.
   */
  fun norm(rot: Int): Int = ((rot % 360) + 360) % 360
}
