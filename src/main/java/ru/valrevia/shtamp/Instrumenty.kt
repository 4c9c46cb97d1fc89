/*
 * Applies one edit to a PDF per public function: a watermark, a corner stamp, a password, image
 * compression, or a split into pages. Each function opens the source through otkryt, changes pages
 * or security, saves into a new file named by faylRezultata, and closes the document when its use
 * block ends. Because otkryt marks all security for removal, every output is saved unencrypted,
 * except in parol, which applies new protection before saving.
 */
package ru.valrevia.shtamp

import android.content.Context
import android.graphics.Bitmap
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import com.tom_roush.pdfbox.util.Matrix
import java.io.File
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min

/**
 * PDF-инструменты на PDFBox-Android. Результат сохраняется в папку [Sohranenie].
 */
object Instrumenty {

    /** Имя результата вида «База <суффикс>». */
    private fun faylRezultata(c: Context, d: Dokument, pripiska: String): File =
        File(
            Sohranenie.papka(c),
            Sohranenie.imya(d.osnova, "pdf")
                .replace(" подписан.pdf", " $pripiska.pdf")
        )

    /**
     * The resource loader is initialised before loading, so the bundled font stream read later can
     * be found; a password error becomes Sohranenie.Oshibka with a user-facing message.
     */
    private fun otkryt(c: Context, f: File): PDDocument {
        PDFBoxResourceLoader.init(c.applicationContext)
        return try {
            // Защита снимается при сохранении; файл с паролем на открытие даёт InvalidPasswordException.
            PDDocument.load(f).also { it.setAllSecurityToBeRemoved(true) }
        } catch (e: InvalidPasswordException) {
            throw Sohranenie.Oshibka("PDF закрыт паролем — сначала откройте его без пароля")
        }
    }

    /** Водяной знак по диагонали на каждой странице. */
    fun vodyanoyZnak(c: Context, d: Dokument, tekst: String, prozrachnost: Float = 0.18f): File {
        // The suffix is added only where the name from Sohranenie.imya contains " подписан.pdf";
        // otherwise the name is used as it is.
        val itog = faylRezultata(c, d, "с водяным знаком")
        otkryt(c, d.fayl).use { doc ->
            val shrift = PDType0Font.load(
                doc, PDFBoxResourceLoader.getStream("com/tom_roush/pdfbox/resources/ttf/LiberationSans-Regular.ttf")
            )
            val gs = PDExtendedGraphicsState().apply {
                setNonStrokingAlphaConstant(prozrachnost); setStrokingAlphaConstant(prozrachnost)
            }
            for (stranitsa in doc.pages) {
                val mb = stranitsa.cropBox
                // Size scales with the shorter side and the text length. On A4 (595×842) with
                // "КОПИЯ": 595/5·1.6 = 190 is clamped to 110. Text of 20 characters gives 47.6.
                // Using max(…, 4) also avoids dividing by zero on empty text.
                val razmer = (min(mb.width, mb.height) / max(tekst.length, 4) * 1.6f).coerceIn(18f, 110f)
                // Font widths are in thousandths of the font size, so this converts to points at
                // the chosen size.
                val sh = shrift.getStringWidth(tekst) / 1000 * razmer
                // Appending with resetContext set wraps the existing content in save/restore, so
                // the page's own transforms do not shift the watermark.
                PDPageContentStream(doc, stranitsa, PDPageContentStream.AppendMode.APPEND, true, true).use { s ->
                    s.saveGraphicsState(); s.setGraphicsStateParameters(gs)
                    s.setNonStrokingColor(0.75f, 0.10f, 0.10f); s.beginText(); s.setFont(shrift, razmer)
                    // This is the angle of the page diagonal; for 595×842 it is about 0.96 rad
                    // (≈55°).
                    val ugol = atan2(mb.height.toDouble(), mb.width.toDouble())
                    // The rotation pivots on the crop box centre. The translation then moves back
                    // by half the text width and a third of the font size, so the text's middle
                    // lands on that centre.
                    val m = Matrix.getRotateInstance(ugol, mb.lowerLeftX + mb.width / 2, mb.lowerLeftY + mb.height / 2)
                    m.translate(-sh / 2, -razmer / 3)
                    s.setTextMatrix(m); s.showText(tekst); s.endText(); s.restoreGraphicsState()
                }
            }
            doc.save(itog)
        }
        return itog
    }

    /** Штамп-надпись в рамке в правом верхнем углу первой страницы («КОПИЯ», «ЧЕРНОВИК»…). */
    fun shtamp(c: Context, d: Dokument, tekst: String): File {
        val itog = faylRezultata(c, d, "со штампом")
        otkryt(c, d.fayl).use { doc ->
            val shrift = PDType0Font.load(
                doc, PDFBoxResourceLoader.getStream("com/tom_roush/pdfbox/resources/ttf/LiberationSans-Regular.ttf")
            )
            val stranitsa = doc.getPage(0)
            val mb = stranitsa.cropBox
            val razmer = 18f
            val sh = shrift.getStringWidth(tekst) / 1000 * razmer
            // Рамка с полями 6 pt, отступ 24 pt от верхнего и правого края.
            val x = mb.upperRightX - 24 - sh - 12
            val y = mb.upperRightY - 24 - razmer - 12
            PDPageContentStream(doc, stranitsa, PDPageContentStream.AppendMode.APPEND, true, true).use { s ->
                s.setStrokingColor(0.75f, 0.10f, 0.10f); s.setNonStrokingColor(0.75f, 0.10f, 0.10f)
                s.setLineWidth(2f); s.addRect(x, y, sh + 12, razmer + 12); s.stroke()
                // The baseline sits 9 pt above the bottom of the 30 pt-high box, which leaves room
                // for descenders.
                s.beginText(); s.setFont(shrift, razmer); s.newLineAtOffset(x + 6, y + 9); s.showText(tekst); s.endText()
            }
            doc.save(itog)
        }
        return itog
    }

    /** Запаролить: на открытие [parol], а печать/копирование — по флажкам. */
    fun parol(c: Context, d: Dokument, parol: String, zapretPechati: Boolean, zapretKopirovaniya: Boolean): File {
        val itog = faylRezultata(c, d, "с паролем")
        otkryt(c, d.fayl).use { doc ->
            val prava = AccessPermission().apply {
                setCanPrint(!zapretPechati); setCanExtractContent(!zapretKopirovaniya)
            }
            // The owner password is the user password with a fixed suffix, and the key length is
            // 256 bits.
            doc.protect(StandardProtectionPolicy("$parol#владелец", parol, prava).apply { setEncryptionKeyLength(256) })
            doc.save(itog)
        }
        return itog
    }

    /**
     * Сжать: уменьшить и перекодировать в JPEG крупные картинки из XObject-ресурсов страниц.
     * Картинки, которые не удаётся прочитать, пропускаются.
     */
    fun szhat(c: Context, d: Dokument, maksPx: Int = 1600, kachestvo: Float = 0.6f): File {
        val itog = faylRezultata(c, d, "сжатый")
        otkryt(c, d.fayl).use { doc ->
            val upotrebleno = HashSet<COSName>()
            for (stranitsa in doc.pages) {
                val resursy = stranitsa.resources ?: continue
                // The names are copied first because put replaces entries in the same resource map
                // while the loop runs.
                for (imyaKartinki in resursy.xObjectNames.toList()) {
                    val obekt = resursy.getXObject(imyaKartinki)
                    val kartinka = obekt as? PDImageXObject ?: continue
                    // Слишком мелкое — не трогаем.
                    if (kartinka.width * kartinka.height < 200 * 200) continue
                    val kadr: Bitmap = runCatching { kartinka.image }.getOrNull() ?: continue
                    // A 4000×3000 image with maksPx 1600 gives mash 0.4, so it becomes 1600×1200.
                    // Images already within the limit are still re-encoded as JPEG.
                    val mash = min(1f, maksPx.toFloat() / max(kadr.width, kadr.height))
                    val noviy = if (mash < 1f) Bitmap.createScaledBitmap(
                        kadr, (kadr.width * mash).toInt(), (kadr.height * mash).toInt(), true
                    ) else kadr
                    resursy.put(imyaKartinki, JPEGFactory.createFromImage(doc, noviy, kachestvo))
                    upotrebleno += imyaKartinki
                }
            }
            doc.save(itog)
        }
        return itog
    }

    /** Разделить: один файл → по файлу на страницу. Возвращает список созданных. */
    fun razdelit(c: Context, d: Dokument): List<File> {
        val rezultat = mutableListOf<File>()
        otkryt(c, d.fayl).use { doc ->
            for (i in 0 until doc.numberOfPages) {
                PDDocument().use { novoDok ->
                    novoDok.importPage(doc.getPage(i))
                    val f = faylRezultata(c, d, "стр ${i + 1}")
                    novoDok.save(f); rezultat += f
                }
            }
        }
        return rezultat
    }
}
