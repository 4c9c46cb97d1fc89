/*
 * Turns page bitmaps into a scan-style PDF. obrabotat downscales one image and recolours it
 * through a single colour matrix. vPdf embeds each given bitmap as a JPEG on its own page and
 * saves the document into the folder from Sohranenie.papka.
 */
package ru.valrevia.shtamp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import java.io.File

// Готовит изображение к виду «скан»: в оттенки серого и с прибавленным контрастом
// (множитель 1.6, сдвиг -60). Большая сторона ограничена 2400 пикселями.
object Skaner {

    fun obrabotat(ish: Bitmap): Bitmap {
        val maks = 2400f
        // k is capped at 1, so images are only shrunk, never enlarged; a 4800×3600 photo gets
        // k=0.5 and becomes 2400×1800.
        val k = minOf(1f, maks / maxOf(ish.width, ish.height))
        val w = (ish.width * k).toInt()
        val h = (ish.height * k).toInt()
        val rez = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

        val sh = 1.6f
        val sm = -60f
        val mx = ColorMatrix()
        mx.setSaturation(0f)
        // postConcat applies the contrast after desaturation, so it acts on the gray value: 100
        // stays 100, 200 clips to 255, and anything at or below 37.5 becomes black.
        mx.postConcat(ColorMatrix(floatArrayOf(
            sh, 0f, 0f, 0f, sm,
            0f, sh, 0f, 0f, sm,
            0f, 0f, sh, 0f, sm,
            0f, 0f, 0f, 1f, 0f
        )))

        val kholst = Canvas(rez)
        val masht = Bitmap.createScaledBitmap(ish, w, h, true)
        val kist = Paint(Paint.FILTER_BITMAP_FLAG)
        kist.colorFilter = ColorMatrixColorFilter(mx)
        kholst.drawBitmap(masht, 0f, 0f, kist)
        return rez
    }

    fun vPdf(c: Context, stranicy: List<Bitmap>, imya: String): File {
        // The PDFBox Android port needs this resource initialisation before documents are built.
        PDFBoxResourceLoader.init(c.applicationContext)
        val papka = Sohranenie.papka(c)
        val chisto = Arhiv.chistoeImya(imya)
        val fayl = File(papka, (if (chisto.isBlank()) "Скан" else chisto) + ".pdf")
        PDDocument().use { dok ->
            for (b in stranicy) {
                val shir = PDRectangle.A4.width
                // Page width is fixed to A4 and height follows the bitmap's aspect ratio;
                // 2400×1800 gives about 595×446 points.
                val vish = shir * b.height / b.width
                val stranica = PDPage(PDRectangle(shir, vish))
                dok.addPage(stranica)
                val kart = JPEGFactory.createFromImage(dok, b, 0.85f)
                PDPageContentStream(dok, stranica).use { pot ->
                    pot.drawImage(kart, 0f, 0f, shir, vish)
                }
            }
            // Saving inside use writes the file before the document is closed.
            dok.save(fayl)
        }
        return fayl
    }
}
