/*
 * Cuts rectangular pieces out of document pages, where the frame is four fractions of the page
 * size (left, top, right, bottom). Every public function first passes the frame through norm, then
 * uses it in one of several ways: cropping a rendered page bitmap, making a blank white bitmap of
 * the same proportions, pulling text from a PDF region with PDFBox, or placing the crop on an A4
 * PDF for system printing. izKartinki builds a Fragment from a gallery image instead. bufer is a
 * Compose-observable list of cut fragments.
 */
package ru.valrevia.shtamp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import androidx.compose.runtime.MutableState

import androidx.compose.runtime.mutableStateListOf

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import com.tom_roush.pdfbox.text.PDFTextStripperByArea
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Вырезание фрагментов страниц: рамка задаётся в долях сторон страницы (0..1)
 * и зажимается здесь в эти пределы.
 */
object Fragmenty {

    /** Фрагмент — вырезанный кусочек страницы. */
    data class Fragment(
        val id: String,
        val shirMm: Float,            // ширина в миллиметрах
        val podpis: String            // подпись фрагмента
    )

    /** Вырезанные фрагменты. */
    val bufer = mutableStateListOf<Fragment>()

    /**
     * Sorts the corners and clamps each to 0..1, so frames drawn in any direction work: [0.8, 0.9,
     * 0.2, -0.1] becomes [0.2, 0, 0.8, 0.9].
     */
    fun norm(r: FloatArray): FloatArray =
        floatArrayOf(minOf(r[0], r[2]).coerceIn(0f, 1f), minOf(r[1], r[3]).coerceIn(0f, 1f),
                     maxOf(r[0], r[2]).coerceIn(0f, 1f), maxOf(r[1], r[3]).coerceIn(0f, 1f))

    /** Картинка выреза из отрисованной страницы. */
    fun kartinka(d: Dokument, str: Int, ramka: FloatArray): Bitmap {
        val r = norm(ramka)
        val polnaya = Dokumenty.stranica(d, str, 2600)
        /**
         * Fractions are scaled to the pixel size of the page rendered with 2600 passed to
         * Dokumenty.stranica.
         */
        val x = (r[0] * polnaya.width).toInt(); val y = (r[1] * polnaya.height).toInt()
        /**
         * Width and height are at least 2 px, so a zero-size frame still yields a bitmap.
         */
        val w = ((r[2]-r[0]) * polnaya.width).toInt().coerceAtLeast(2)
        val h = ((r[3]-r[1]) * polnaya.height).toInt().coerceAtLeast(2)
        /**
         * Clamping x and y keeps the crop inside the bitmap: if the width is 2000 and the frame is
         * [1, …, 1, …], w becomes 2 and x becomes 1998 instead of 2000.
         */
        return Bitmap.createBitmap(polnaya, x.coerceAtMost(polnaya.width-w), y.coerceAtMost(polnaya.height-h), w, h)
    }

    /** Белая заплатка шириной 400 пикселей с пропорциями выреза. */
    fun zaplatka(d: Dokument, str: Int, ramka: FloatArray): Bitmap {
        val r = norm(ramka)
        val (pw, ph) = d.stranicy[str]
        // k is the frame's width-to-height ratio in page units. Only the height term is floored at
        // 0.001, which avoids dividing by zero. Example: 0.5 of 600 is 300 and 0.25 of 800 is 200,
        // so k = 1.5.
        val k = ((r[2]-r[0]) * pw) / ((r[3]-r[1]) * ph).coerceAtLeast(0.001f)
        // With k = 1.5 the height is 400 / 1.5 = 266. Extreme ratios are clamped to 2..8000 px.
        val w = 400; val h = (w / k).toInt().coerceIn(2, 8000)
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFFFFFF.toInt()) }
    }

    /** Текст внутри выделения на странице PDF. */
    fun tekst(c: Context, d: Dokument, str: Int, ramka: FloatArray): String {
        val r = norm(ramka)
        // PDFBox on Android needs its resources initialised before a document is loaded.
        PDFBoxResourceLoader.init(c.applicationContext)
        return PDDocument.load(d.fayl).use { doc ->
            val page = doc.getPage(str)
            val box = page.cropBox
            val (pw, ph) = Geometriya.vidimyy(box.width, box.height, page.rotation)
            val strip = PDFTextStripperByArea()
            strip.sortByPosition = true
            // The region is scaled by the page size that Geometriya.vidimyy derives from the crop
            // box and rotation.
            strip.addRegion("r", RectF(
                r[0]*pw, r[1]*ph, r[2]*pw, r[3]*ph))
            strip.extractRegions(page)
            strip.getTextForRegion("r").trim()
        }
    }

    /** Картинка из галереи как фрагмент; не картинка — null. */
    suspend fun izKartinki(c: Context, uri: Uri): Fragment? = withContext(Dispatchers.IO) {
        // This first pass reads only the dimensions. If the stream can't be opened or decoded,
        // outWidth stays non-positive and the function returns null.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        c.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o) }
        if (o.outWidth <= 0) return@withContext null
        // Фото с камеры уменьшаем до ~2000 px по длинной стороне.
        var shag = 1
        // Halves the size while the next halving would still leave at least 2000 px. For 4000 px
        // the step is 2, giving 2000. For 6000 px the step is also 2, giving 3000.
        while (maxOf(o.outWidth, o.outHeight) / (shag * 2) >= 2000) shag *= 2
        val b = c.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = shag })
        } ?: return@withContext null
        // Ширина как при печати 300 dpi, но не шире 100 мм.
        Fragment(Hranilishche.vremennyy(b), minOf(o.outWidth * 25.4f / 300f, 100f), "Картинка")
    }

    /** Печать выделенного куска: PDF-лист A4 с вырезом в натуральную ширину — в системную печать. */
    suspend fun pechatFragmenta(c: Context, d: Dokument, str: Int, ramka: FloatArray, idet: MutableState<String>) {
        idet.value = "Готовлю печать…"
        try {
            val pdf = withContext(Dispatchers.IO) {
                val b = kartinka(d, str, ramka)
                val r = norm(ramka)
                PDFBoxResourceLoader.init(c.applicationContext)
                val list = PDRectangle.A4
                // Ширина выреза в пунктах: у PDF — от листа, у картинки — от листа A4.
                val w = ((r[2] - r[0]) * if (d.format == Format.PDF) d.stranicy[str].first else list.width)
                    .coerceAtMost(list.width - 72f)
                // Height keeps the bitmap's aspect ratio: w = 300 with a 1000×500 bitmap gives h =
                // 150. Both sides are capped to leave 36-pt margins.
                val h = (w * b.height / b.width).coerceAtMost(list.height - 72f)
                // The file name is fixed, so each print overwrites the previous file in the cache.
                val f = File(c.cacheDir, "pechat.pdf")
                PDDocument().use { doc ->
                    val page = PDPage(list); doc.addPage(page)
                    PDPageContentStream(doc, page).use {
                        // PDF y runs upward, so the image's bottom edge is placed h + 36 pt below
                        // the top, which leaves a 36-pt top margin.
                        it.drawImage(LosslessFactory.createFromImage(doc, b), 36f, list.height - 36f - h, w, h)
                    }
                    doc.save(f)
                }
                f
            }
            (c.getSystemService(Context.PRINT_SERVICE) as PrintManager).print(d.osnova, object : PrintDocumentAdapter() {
                override fun onLayout(old: PrintAttributes?, new: PrintAttributes?, cs: CancellationSignal?,
                                      cb: LayoutResultCallback, extras: Bundle?) {
                    cb.onLayoutFinished(PrintDocumentInfo.Builder("${d.osnova} фрагмент.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), old != new)
                }
                override fun onWrite(pages: Array<out PageRange>?, dest: ParcelFileDescriptor, cs: CancellationSignal?,
                                     cb: WriteResultCallback) {
                    // The ready-made PDF is copied whole whatever pages were requested, and
                    // ALL_PAGES is reported.
                    ParcelFileDescriptor.AutoCloseOutputStream(dest).use { out -> pdf.inputStream().use { it.copyTo(out) } }
                    cb.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                }
            }, null)
            // The status is cleared once the job is handed to PrintManager, because the printing
            // itself happens later in the system dialog.
            idet.value = ""
        } catch (e: Throwable) {
            // Any failure, including during PDF creation, is shown in the status and reported.
            idet.value = "Не напечаталось: ${e.message}"
            Otchety.oshibka(c, "pechat_fragmenta", e)
        }
    }
}
