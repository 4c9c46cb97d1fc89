package ru.valrevia.shtamp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Генерация PNG штампа и подписи (без фона) на Bitmap/Canvas/Paint.
 */
object Generator {

  /**
   * Убирает фон с переснятого штампа/подписи: всё светлее порога
   * (белая бумага листа) делается прозрачным, тёмное — непрозрачным,
   * полутон — по яркости. Получаем PNG, который ложится на документ
   * без белого квадрата. Большие снимки уменьшаем до ~2400px.
   */
  fun ubratFon(vhod: Bitmap, porog: Int = 190): Bitmap {
    val ужат = umenshit(vhod, 2400)
    val ш = ужат.width
    val в = ужат.height
    val px = IntArray(ш * в)
    ужат.getPixels(px, 0, ш, 0, 0, ш, в)
    for (i in px.indices) {
      val c = px[i]
      // Weighted luma uses integer weights summing to 1000, so the result stays in 0..255; e.g.
      // pure white gives 255.
      val яр = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
      // тёмное -> непрозрачное; белое -> прозрачное; между — плавно
      val альф = when {
        яр >= porog -> 0
        // Linear ramp over the 40 levels below porog: with porog 190, brightness 170 gives
        // 255*20/40 = 127.
        яр > porog - 40 -> 255 * (porog - яр) / 40
        else -> 255
      }
      // не «открываем» исходную прозрачность
      val итогАльф = minOf(альф, Color.alpha(c))
      px[i] = Color.argb(итогАльф, Color.red(c), Color.green(c), Color.blue(c))
    }
    val результат = Bitmap.createBitmap(ш, в, Bitmap.Config.ARGB_8888)
    результат.setPixels(px, 0, ш, 0, 0, ш, в)
    // Cropping runs on the new bitmap, so the box follows only the ink that survived the
    // threshold.
    return obrezat(результат)
  }

  /** Обрезает лишнюю прозрачность, чтобы bbox = реальные чернила (с небольшим отступом). */
  fun obrezat(bm: Bitmap): Bitmap {
    val ш = bm.width
    val в = bm.height
    val px = IntArray(ш * в)
    bm.getPixels(px, 0, ш, 0, 0, ш, в)
    var minX = ш
    var minY = в
    var maxX = -1
    var maxY = -1
    for (y in 0 until в) {
      for (x in 0 until ш) {
        // Alpha above 24 counts as ink; faint antialiasing fringe and speckle do not widen the
        // box.
        if (Color.alpha(px[y * ш + x]) > 24) {
          if (x < minX) minX = x
          if (x > maxX) maxX = x
          if (y < minY) minY = y
          if (y > maxY) maxY = y
        }
      }
    }
    // maxX stays -1 only when no pixel passed, so every bound below is valid past this check.
    if (maxX < 0) return bm // вообще пусто — не режем
    // Padding is 2% of the longer ink span: a 1000px wide ink box gets 20px on each side, clamped
    // to the bitmap.
    val pad = (max(maxX - minX, maxY - minY) * 0.02f).toInt()
    minX = max(0, minX - pad); minY = max(0, minY - pad)
    maxX = min(ш - 1, maxX + pad); maxY = min(в - 1, maxY + pad)
    return Bitmap.createBitmap(bm, minX, minY, maxX - minX + 1, maxY - minY + 1)
  }

  /** Уменьшает большую сторону до maks пикс. */
  fun umenshit(bm: Bitmap, maks: Int): Bitmap {
    val k = maks.toFloat() / max(bm.width, bm.height)
    // The result is always a new mutable ARGB_8888 bitmap, even with no scaling, so the caller's
    // bitmap is never written.
    if (k >= 1f) return bm.copy(Bitmap.Config.ARGB_8888, true)
    // Integer truncation can give a zero side for extremely thin images.
    return Bitmap.createScaledBitmap(bm, (bm.width * k).toInt(), (bm.height * k).toInt(), true)
  }

  data class Pechat(
    val vneshneeKolco: String,          // текст внешнего кольца
    val vnutrenneeKolco: String,          // текст внутреннего кольца ("" = без него)
    val centr: List<String>,     // текст в центре, до 3 строк
    val cvet: Int = SINIY_PECHAT,
    val zhivaya: Boolean = true, // лёгкий «оттиск» — крап и просветы
  )

  /**
   * PNG печати: кольца с текстом по окружности + центр.
   */
  fun pechat(d: Pechat, razmer: Int = 1600): Bitmap {
    val bm = Bitmap.createBitmap(razmer, razmer, Bitmap.Config.ARGB_8888)
    val k = Canvas(bm)
    val c = razmer / 2f
    val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = d.cvet }

    // двойной контур
    ink.style = Paint.Style.STROKE
    ink.strokeWidth = c * 0.035f
    k.drawCircle(c, c, c * 0.95f, ink)
    ink.strokeWidth = c * 0.012f
    k.drawCircle(c, c, c * 0.88f, ink)

    val dvaKolca = d.vnutrenneeKolco.isNotBlank()
    // средняя линия колец
    ink.strokeWidth = c * 0.012f
    val radSred = c * 0.66f
    /**
     * With a second ring the divider moves in to 0.62, leaving room between 0.62 and 0.45 for the
     * inner text.
     */
    k.drawCircle(c, c, if (dvaKolca) c * 0.62f else radSred, ink)
    // есть второе кольцо — рисуем внутренний контур
    if (dvaKolca) k.drawCircle(c, c, c * 0.45f, ink)

    tekstPoKrugu(k, d.vneshneeKolco, c, c * 0.73f, c * 0.12f, d.cvet)
    /**
     * Inner text radius is 0.66*0.78 ≈ 0.51 of the half-size, between the 0.62 and 0.45 circles.
     */
    if (dvaKolca) tekstPoKrugu(k, d.vnutrenneeKolco, c, radSred * 0.78f, c * 0.085f, d.cvet)

    // центр
    val shrift = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = d.cvet
      typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
      textAlign = Paint.Align.CENTER
    }
    val строки = d.centr.filter { it.isNotBlank() }.take(3)
    // наибольшая ширина строки в центре
    val ширина = c * (if (dvaKolca) 0.8f else 1.05f)
    var размTекст = c * 0.16f
    /**
     * Size only shrinks, so the final size fits the widest line and all lines share one size.
     */
    строки.forEach { строка ->
      shrift.textSize = размTекст
      // 0.05 of the half-size is the floor; a very long line may still overflow the width.
      while (shrift.measureText(строка) > ширина && размTекст > c * 0.05f) {
        размTекст *= 0.95f; shrift.textSize = размTекст
      }
    }
    shrift.textSize = размTекст
    val шаг = размTекст * 1.15f
    /**
     * Centres the block vertically; the 0.35 term shifts from baseline toward the glyph middle.
     */
    var y = c - (строки.size - 1) * шаг / 2f + размTекст * 0.35f
    строки.forEach { k.drawText(it, c, y, shrift); y += шаг }

    if (d.zhivaya) zhivoy(bm)
    return bm
  }

  /** Печать для показа: диаметр mm миллиметров при dpi точек на дюйм (100 dpi, 80 мм — 315 пикс.). */
  fun sozdat(d: Pechat, dpi: Int, mm: Float): Bitmap = pechat(d, (mm / 25.4f * dpi).roundToInt())

  /** Текст по окружности, с равномерной разрядкой до размера кольца. */
  private fun tekstPoKrugu(
    k: Canvas, tekst: String, c: Float, r: Float, размер: Float, цвет: Int,
  ) {
    if (tekst.isBlank()) return
    val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = цвет; textSize = размер
      typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }
    val длина = (2 * PI * r).toFloat()
    // The trailing space leaves a gap where the end of the text meets its start.
    val т = "${tekst.trim()} "
    // подгоняем размер, чтобы текст+разрядка вписались в окружность
    while (ink.measureText(т) > длина * 0.98f && ink.textSize > 8f) {
      ink.textSize = ink.textSize * 0.96f
    }
    val запас = (длина * 0.98f) - ink.measureText(т)
    // letterSpacing is in ems, so the spare length is split per character and divided by the text
    // size.
    ink.letterSpacing = запас / т.length / ink.textSize

    val path = Path()
    val левый = c - r; val правый = c + r
    // почти полная окружность, начиная со 120°
    path.addArc(RectF(левый, левый, правый, правый), 120f, 359.9f)
    k.drawTextOnPath(т, path, 0f, 0f, ink)
  }

  /** Лёгкое состаривание: точки-«проколы» и пятна прозрачности. */
  private fun zhivoy(bm: Bitmap) {
    val k = Canvas(bm)
    // DST_OUT erases existing pixels by the paint's alpha instead of painting colour.
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT) }
    // Seeded by width, so the same size always gives the same speckle pattern.
    val rng = Random(bm.width)
    repeat(bm.width * 2) {
      p.alpha = rng.nextInt(40, 160)
      val x = rng.nextFloat() * bm.width; val y = rng.nextFloat() * bm.height
      val r = bm.width * rng.nextFloat() * 0.004f + 1f
      k.drawCircle(x, y, r, p)
    }
  }

  /** PNG печатного текста для вставки. */
  fun tekst(t: String, cvet: Int = Color.BLACK): Bitmap {
    val pnt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = cvet; textSize = 120f; typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL)
    }
    // lines() on any string returns at least one element, so ifEmpty does not fire for an empty
    // input.
    val строки = t.trim().lines().ifEmpty { listOf(" ") }
    val высота = pnt.fontSpacing
    val ширина = строки.maxOf { pnt.measureText(it) }
    val pad = 20f
    val bm = Bitmap.createBitmap((ширина + pad).toInt().coerceAtLeast(10),
      (высота * строки.size + pad).toInt(), Bitmap.Config.ARGB_8888)
    val k = Canvas(bm)
    строки.forEachIndexed { i, s ->
      k.drawText(s, pad / 2, pad / 2 - pnt.ascent() + высота * i, pnt)
    }
    return bm
  }

  /**
   * Подпись пальцем/стилусом — из штрихов (списков точек).
   * Рисуем цветом cvet по прозрачному в удвоенном масштабе. Возвращает PNG
   * по рамке линий с отступом, либо null, если точек меньше двух.
   */
  fun podpisIzLiniy(
    linii: List<List<Pair<Float, Float>>>,
    tolshchina: Float,
    cvet: Int = SINIY_RUCHKA,
  ): Bitmap? {
    val все = linii.flatten()
    // Needs two points in total, not per stroke, so a single one-point stroke returns null.
    if (все.size < 2) return null
    val minX = все.minOf { it.first }; val maxX = все.maxOf { it.first }
    val minY = все.minOf { it.second }; val maxY = все.maxOf { it.second }
    val pad = tolshchina * 2
    // рендерим в удвоенном разрешении, чтобы линии были гладкими
    val s = 2f
    val w = ((maxX - minX + pad * 2) * s).toInt().coerceAtLeast(10)
    val h = ((maxY - minY + pad * 2) * s).toInt().coerceAtLeast(10)
    val bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val k = Canvas(bm)
    val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = cvet; style = Paint.Style.STROKE; strokeWidth = tolshchina * s
      strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    fun tochka(штрих: List<Pair<Float, Float>>, i: Int) =
      (штрих[i].first - minX + pad) * s to (штрих[i].second - minY + pad) * s
    linii.forEach { штрих ->
      if (штрих.isEmpty()) return@forEach
      val path = Path()
      val (startX, startY) = tochka(штрих, 0); path.moveTo(startX, startY)
      // A one-point stroke gets a half-pixel segment so the round cap draws a dot.
      if (штрих.size == 1) path.lineTo(startX + 0.5f, startY) // точка
      for (i in 1 until штрих.size) {
        val (px, py) = tochka(штрих, i - 1); val (cx, cy) = tochka(штрих, i)
        // Each point acts as the control point and the curve ends at the midpoint to the next one.
        path.quadTo(px, py, (px + cx) / 2, (py + cy) / 2) // сглаживание кривой
      }
      // The quads stop at midpoints, so a final straight segment reaches the last point.
      val (lastX, lastY) = tochka(штрих, штрих.size - 1); path.lineTo(lastX, lastY)
      k.drawPath(path, pen)
    }
    return bm
  }

  const val SINIY_PECHAT = 0xFF2B3FA0.toInt()
  const val SINIY_RUCHKA = 0xFF1A237E.toInt()
}
