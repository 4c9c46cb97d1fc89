package ru.valrevia.shtamp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.rendering.ImageType
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.File

// Открытие документов: выбранный файл → копия у себя → Dokument; растры страниц.
object Dokumenty {

    fun format(imya: String): Format = when (imya.substringAfterLast('.', "").lowercase()) {
        "pdf" -> Format.PDF
        "jpg", "jpeg", "png", "webp", "bmp" -> Format.KARTINKA
        "docx", "docm", "dotx", "dotm" -> Format.DOCX
        "xlsx", "xlsm", "xltx", "xltm" -> Format.XLSX
        "pptx", "pptm", "potx", "ppsx" -> Format.PPTX
        else -> Format.DRUGOE
    }

    /** Документ из файла: формат по имени, страницы PDF — в пунктах (как видны), картинки — в пикселях. */
    fun izFayla(f: File): Dokument {
        val fmt = format(f.name)
        val stranicy = when (fmt) {
            Format.PDF -> {
                val pdf = try { PDDocument.load(f) } catch (e: InvalidPasswordException) {
                    throw Sohranenie.Oshibka("PDF закрыт паролем — откройте его без пароля и сохраните заново")
                }
                pdf.use { doc ->
                    doc.pages.map { Geometriya.vidimyy(it.cropBox.width, it.cropBox.height, it.rotation) }
                }
            }
            Format.KARTINKA -> {
                val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(f.path, o)
                require(o.outWidth > 0) { "Картинка не читается" }
                listOf(o.outWidth.toFloat() to o.outHeight.toFloat())
            }
            else -> emptyList()
        }
        return Dokument(f, f.name, fmt, stranicy)
    }

    /** Выбранный файл копируется к себе под своим именем и открывается. */
    fun otkryt(c: Context, uri: Uri): Dokument {
        val imya = c.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: uri.lastPathSegment?.substringAfterLast('/') ?: "dokument"
        val papka = File(c.cacheDir, "vhod").apply { mkdirs() }
        val f = File(papka, Arhiv.chistoeImya(imya).ifEmpty { "dokument" })
        c.contentResolver.openInputStream(uri)!!.use { vh -> f.outputStream().use { vh.copyTo(it) } }
        return izFayla(f)
    }

    /** Растр страницы шириной shirinaPx: PDF рисует PDFBox, картинка — сама картинка. */
    fun stranica(d: Dokument, indeks: Int, shirinaPx: Int): Bitmap {
        if (d.format != Format.PDF) return kartinka(d.fayl, shirinaPx)
        return PDDocument.load(d.fayl).use { doc ->
            PDFRenderer(doc).renderImage(indeks, shirinaPx / d.stranicy[indeks].first, ImageType.RGB)
        }
    }

    /** Картинка не больше maxPx по длинной стороне. */
    fun kartinka(f: File, maxPx: Int): Bitmap {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, o)
        var shag = 1
        while (maxOf(o.outWidth, o.outHeight) / (shag * 2) >= maxPx) shag *= 2
        val b = BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = shag })
            ?: throw IllegalArgumentException("Картинка не читается")
        val k = maxPx.toFloat() / maxOf(b.width, b.height)
        return if (k < 1f) Bitmap.createScaledBitmap(b, (b.width * k).toInt(), (b.height * k).toInt(), true) else b
    }
}
