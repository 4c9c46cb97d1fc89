/*
 * Produces the signed output file for each document kind and writes it into a "gotovo" folder
 * under the app cache. For PDFs, placements are drawn onto the original pages. For rasters,
 * placements are painted onto a bitmap, which is then saved as PNG, JPEG or an image-only PDF.
 * Office files are handed with their insertions to Docx, Xlsx or Pptx. Placements give the centre
 * and width as fractions of the page. Every path builds the name from the document base name
 * through imya, so saving the same document again overwrites the earlier result.
 */
package ru.valrevia.shtamp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.util.Matrix
import java.io.ByteArrayOutputStream
import java.io.File

// Создаёт итоговые файлы с подписями во временной папке.
object Sohranenie {
    /**
     * Thrown with a user-facing message when a document cannot be saved as requested.
     */
    class Oshibka(soobshchenie: String) : Exception(soobshchenie)

    /**
     * Creates the folder on each call if it is missing; the mkdirs result is ignored.
     */
    fun papka(c: Context) = File(c.cacheDir, "gotovo").apply { mkdirs() }

    fun imya(osnova: String, rassh: String): String {
        // Path separators, reserved filename characters, brackets and dashes become spaces, and
        // runs of whitespace then collapse. For example, "Act: 5/2" becomes "Act 5 2
        // подписан.pdf".
        val чисто = osnova.replace(Regex("[\\\\/:*?\"<>|()\\[\\]—–]"), " ")
            .replace(Regex("\\s+"), " ").trim()
        return "$чисто подписан.$rassh"
    }

    /**
     * PDFBox's Android resources are initialised before loading. A password-protected file
     * surfaces as Oshibka rather than as the library exception.
     */
    fun pdf(c: Context, d: Dokument, razm: List<Razmeshchenie>): File {
        PDFBoxResourceLoader.init(c.applicationContext)
        val выход = File(papka(c), imya(d.osnova, "pdf"))
        val исходный = try {
            PDDocument.load(d.fayl)
        } catch (e: InvalidPasswordException) {
            throw Oshibka("PDF закрыт паролем — откройте его без пароля и сохраните заново")
        }
        исходный.use { док ->
            // Снимаем защиту, чтобы файл сохранился без шифрования.
            док.setAllSecurityToBeRemoved(true)

            // Holds one image object per element id, so a signature placed several times is
            // embedded only once in the document.
            val кеш = HashMap<String, PDImageXObject>()
            // Groups placements by zero-based page index so each page gets a single content
            // stream.
            val postranichno = razm.groupBy { it.str }
            for ((ind, вСтранице) in postranichno) {
                val стр = док.getPage(ind)
                // Размер страницы в том виде, в каком её видно с учётом поворота.
                val видимый = Geometriya.vidimyy(стр.cropBox.width, стр.cropBox.height, стр.rotation)
                // Append mode keeps the existing page content, and compression is on. Resetting
                // the context stops transforms left by the page's own content from shifting the
                // stamps.
                PDPageContentStream(док, стр, PDPageContentStream.AppendMode.APPEND, true, true).use { цп ->
                    for (пд in вСтранице) {
                        // Elements whose image is missing are skipped without an error.
                        val картинка = Hranilishche.kartinka(c, пд.elementId) ?: continue
                        val объект = кеш.getOrPut(пд.elementId) {
                            LosslessFactory.createFromImage(док, картинка)
                        }
                        // Width is a fraction of the visible page width, and height keeps the
                        // image's aspect ratio. For example, shir 0.2 on a 595-point page gives
                        // 119 points, and a 400x200 image then makes it 59.5 points tall.
                        val ш = пд.shir * видимый.first
                        val в = ш * картинка.height / картинка.width
                        // Converts the centre from visible-page coordinates to PDF user space,
                        // taking the crop box origin and the page rotation into account.
                        val центр = Geometriya.vPdf(
                            пд.cx * видимый.first, пд.cy * видимый.second,
                            видимый.first, видимый.second,
                            стр.cropBox.lowerLeftX, стр.cropBox.lowerLeftY, стр.rotation
                        )
                        // Saving and restoring the graphics state keeps each stamp's rotation from
                        // leaking into the next stamp.
                        цп.saveGraphicsState()
                        // Угол в PDF учитывает поворот самой страницы.
                        цп.transform(Matrix.getRotateInstance(
                            Math.toRadians(Geometriya.ugolPdf(пд.ugol, стр.rotation).toDouble()),
                            центр.first, центр.second
                        ))
                        // Картинка центрируется на точке поворота.
                        цп.drawImage(объект, -ш / 2f, -в / 2f, ш, в)
                        цп.restoreGraphicsState()
                    }
                }
            }
            // Saves while the document is still open, inside use.
            док.save(выход)
        }
        return выход
    }

    // Рисует подписи поверх растра документа и сохраняет как картинку или как PDF.
    fun kartinka(c: Context, d: Dokument, razm: List<Razmeshchenie>, kakPdf: Boolean): File {
        val исходник = Dokumenty.kartinka(d.fayl, 4000)
        // Canvas can only draw on a mutable bitmap, so the raster is copied into a mutable
        // ARGB_8888 one.
        val готово = исходник.copy(Bitmap.Config.ARGB_8888, true)
        val ш = готово.width.toFloat(); val в = готово.height.toFloat()
        val холст = Canvas(готово)
        val кисть = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        for (пд in razm) {
            val картинка = Hranilishche.kartinka(c, пд.elementId) ?: continue
            // Uses the same sizing as the PDF path but in pixels: cx and shir scale by the raster
            // width, and cy scales by the raster height.
            val w = пд.shir * ш
            val h = w * картинка.height / картинка.width
            холст.save()
            // Translating before rotating makes the stamp turn about its own centre, by ugol
            // degrees.
            холст.translate(пд.cx * ш, пд.cy * в); холст.rotate(пд.ugol)
            холст.drawBitmap(картинка, null, RectF(-w / 2, -h / 2, w / 2, h / 2), кисть)
            холст.restore()
        }

        if (kakPdf) {
            PDFBoxResourceLoader.init(c.applicationContext)
            val выход = File(papka(c), imya(d.osnova, "pdf"))
            // Ширина страницы как у A4, высота — по пропорциям картинки.
            PDDocument().use { пдф ->
                val ширВПт = PDRectangle.A4.width
                // The page is A4 width, 595 points; a 2000x3000 raster
                // gives a height of about 893 points.
                val высВПт = ширВПт * в / ш
                val страница = PDPage(PDRectangle(ширВПт, высВПт))
                пдф.addPage(страница)
                // The whole page is a single JPEG at quality 0.92, so the result has no text
                // layer.
                val объект = JPEGFactory.createFromImage(пдф, готово, 0.92f)
                PDPageContentStream(пдф, страница).use { it.drawImage(объект, 0f, 0f, ширВПт, высВПт) }
                пдф.save(выход)
            }
            return выход
        }

        // Only a PNG source stays PNG. Every other raster is written as JPEG at quality 93, which
        // drops transparency.
        val png = d.rasshirenie == "png"
        val выход = File(papka(c), imya(d.osnova, if (png) "png" else "jpg"))
        выход.outputStream().use {
            готово.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 93, it)
        }
        return выход
    }

    fun docx(c: Context, d: Dokument, vstavki: List<Docx.Vstavka>): File {
        // Keeps the source extension and falls back to docx when it is blank.
        val выход = File(papka(c), imya(d.osnova, d.rasshirenie.ifBlank { "docx" }))
        выход.writeBytes(Docx.vstavit(d.fayl.readBytes(), vstavki))
        return выход
    }

    // Ставит подписи в исходный Word, привязывая их к абзацам по тексту страниц PDF.
    fun docxPoStranicam(c: Context, d: Dokument, razm: List<Razmeshchenie>): File {
        // Needs the original Word file in addition to the PDF in d.fayl, which supplies the page
        // text.
        val байты = d.docx?.readBytes() ?: throw Oshibka("Нет исходного Word")
        PDFBoxResourceLoader.init(c.applicationContext)
        // Extracts text one page at a time, with list index 0 holding page 1, to match the
        // zero-based page indices of the placements.
        val тексты = PDDocument.load(d.fayl).use { пдф ->
            (1..пдф.numberOfPages).map { стр ->
                PDFTextStripper().apply { startPage = стр; endPage = стр }.getText(пдф)
            }
        }
        // Gives an anchor paragraph index per page; entries below zero are treated as having no
        // anchor.
        val точки = Docx.yakoryaStranic(байты, тексты)
        val вставки = mutableListOf<Docx.Vstavka>()
        for (пд in razm) {
            val растр = Hranilishche.kartinka(c, пд.elementId) ?: continue
            // PNG берём из хранилища, а если его нет — сжимаем растр.
            val png = Hranilishche.png(c, пд.elementId) ?: ByteArrayOutputStream().also {
                растр.compress(Bitmap.CompressFormat.PNG, 100, it)
            }.toByteArray()

            // A single placement on a page without an anchor aborts the whole save.
            val абзац = точки.getOrNull(пд.str)?.takeIf { it >= 0 }
                ?: throw Oshibka("В документе нет текста, к которому привязать подпись")
            val размерСтр = d.stranicy[пд.str]
            // Page sizes are in points, and 25.4/72 converts them to millimetres; for example, 595
            // pt is about 209.9 mm.
            val ширСтр = размерСтр.first * 25.4f / 72f              // ширина страницы в мм
            val ш = пд.shir * ширСтр
            val в = ш * растр.height / растр.width
            // Turns the centre fractions into the millimetre offsets of the stamp's top-left
            // corner from the page's top-left.
            val левый = пд.cx * ширСтр - ш / 2f
            val верх = пд.cy * (размерСтр.second * 25.4f / 72f) - в / 2f
            вставки += Docx.Vstavka(абзац, png, растр.width, растр.height, ш, левый, верх, пд.ugol, true)
        }
        val выход = File(papka(c), imya(d.osnova, d.rasshirenie.ifBlank { "docx" }))
        выход.writeBytes(Docx.vstavit(байты, вставки))
        return выход
    }

    fun xlsx(c: Context, d: Dokument, vstavki: List<Xlsx.Vstavka>): File {
        val выход = File(papka(c), imya(d.osnova, d.rasshirenie.ifBlank { "xlsx" }))
        выход.writeBytes(Xlsx.vstavit(d.fayl.readBytes(), vstavki))
        return выход
    }

    fun pptx(c: Context, d: Dokument, vstavki: List<Pptx.Vstavka>): File {
        val выход = File(papka(c), imya(d.osnova, d.rasshirenie.ifBlank { "pptx" }))
        выход.writeBytes(Pptx.vstavit(d.fayl.readBytes(), vstavki))
        return выход
    }
}
