/*
 * Checks conversion of files the phone can't read itself, using a stub conversion server started
 * in the constructor. An .odt becomes a PDF after the user agrees in a dialog, and later becomes
 * Word without being asked again. A whole .docx is signed on its pages and saved back as .docx
 * with one anchored picture. A broken .odt ends in an error. Files are opened by setting
 * Sostoyanie.zhdetUri and polling until the app has taken them. Screen steps are driven by visible
 * texts, with waits of up to two minutes where the server works. The .odt input is produced by
 * running soffice headless, so that command must be available.
 */
package ru.valrevia.shtamp

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.valrevia.shtamp.stubs.KlyuchiTelefona
import ru.valrevia.shtamp.stubs.KonvertServer

/**
 * The qualifier fixes a 411 by 891 dp screen, so which texts need scrolling stays the same on
 * every run.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class PerevodTest {
    /**
     * Both stubs are set up in the constructor, ahead of the rule launching GlavnayaActivity.
     */
    init { KlyuchiTelefona.ustanovit(); KonvertServer.zapustit() }

    @get:Rule val rule = createAndroidComposeRule<GlavnayaActivity>()
    private val c get() = rule.activity

    /**
     * Every test starts with no document, the profile Мои, and the remembered don't-ask choice for
     * conversion set to false, so the first conversion shows the consent dialog. A «Что нового»
     * dialog is dismissed if it is present.
     */
    @Before fun nachalo() {
        razlozhitDialogi()
        rule.runOnUiThread { Sostoyanie.dokument = null; Sostoyanie.profil = "Мои" }
        Konvert.zapomnitNeSprashivat(c, false)
        if (rule.onAllNodes(hasText("Что нового")).fetchSemanticsNodes().isNotEmpty()) rule.onNodeWithText("OK").performClick()
    }

    /**
     * Reads the matching nodes without failing when there are none, so it can serve both as a wait
     * condition and as a negative check. chast allows a substring match.
     */
    private fun est(t: String, chast: Boolean = false) =
        rule.onAllNodesWithText(t, substring = chast).fetchSemanticsNodes().isNotEmpty()

    /**
     * The two-minute limit leaves room for server conversions.
     */
    private fun zhdat(t: String, chast: Boolean = false) = rule.waitUntil(120_000) { est(t, chast) }

    // app state changes land through the main looper, which only runs while the test waits for idle
    private fun zhdatSostoyaniya(ms: Long, f: () -> Boolean) = rule.waitUntil(ms) { rule.waitForIdle(); f() }

    private fun otkryt(f: File) {
        // Handing over the URI on the UI thread starts the open. The wait ends only when the app
        // has cleared zhdetUri and the current document bears the file's name.
        rule.runOnUiThread { Sostoyanie.zhdetUri = Uri.fromFile(f) }
        zhdatSostoyaniya(20_000) { Sostoyanie.zhdetUri == null && Sostoyanie.dokument?.imya == f.name }
    }

    /** An .odt made by LibreOffice from a text file. */
    private fun odt(): File {
        val papka = File(c.cacheDir, "odt").apply { mkdirs() }
        val txt = File(papka, "Договор.txt").apply { writeText("Договор поставки\nПодпись ________\n") }
        // A separate user profile under the cache folder is given to soffice. Its output is read
        // to the end before waitFor so that a full pipe cannot stall the process, and exit code 0
        // is required.
        val p = ProcessBuilder("soffice", "-env:UserInstallation=file://${papka.path}/profil", "--headless",
            "--convert-to", "odt", "--outdir", papka.path, txt.path).redirectErrorStream(true).start()
        p.inputStream.readBytes()
        assertEquals(0, p.waitFor())
        // soffice names the output after the input, with .odt in place of .txt.
        return File(papka, "Договор.odt")
    }

    private fun pdfTekst(f: File) = PDDocument.load(f).use { PDFTextStripper().getText(it) }

    @Test fun odtVPdfSSoglasiemPotomVWordBezVoprosa() {
        val f = odt()
        otkryt(f)
        zhdat("Формат «.odt» телефон сам не читает", chast = true)
        rule.onNodeWithText("Конвертировать в PDF, подписать и заверить").performClick()
        rule.onNodeWithText("Перевод файла на сервере").assertExists()
        // The only toggle inside the dialog is turned on. Because of it, the second conversion
        // below goes out without the dialog.
        rule.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("Отправить").performClick()
        // Conversion is done once the current document's format becomes PDF, and the result keeps
        // the base name with .pdf.
        zhdatSostoyaniya(120_000) { Sostoyanie.dokument?.format == Format.PDF }
        val pdf = Sostoyanie.dokument!!
        assertEquals("Договор.pdf", pdf.imya)
        assertTrue(pdfTekst(pdf.fayl).contains("Договор поставки"))
        rule.waitForIdle()
        // Once a PDF is open, the offer to convert is no longer shown.
        assertFalse(est("Конвертировать в PDF, подписать и заверить"))

        // the next conversion goes straight to the server
        otkryt(f)
        rule.onNodeWithText("✏️ В Word (.docx) и подписать").performClick()
        // The dialog title must be absent, because the choice remembered above skips the dialog.
        assertFalse(est("Перевод файла на сервере"))
        zhdat("Похоже на строки для подписи:")
        assertEquals(Format.DOCX, Sostoyanie.dokument!!.format)
        assertEquals(2, rule.onAllNodesWithText("Подпись ________").fetchSemanticsNodes().size)
    }

    @Test fun wordCelikomPodpisNaStraniceVDocx() {
        // The list is copied before removing so that udalit does not change the collection being
        // iterated. One 60 by 30 blue signature is then left as the only stored element.
        Hranilishche.elementy.toList().forEach { Hranilishche.udalit(c, it) }
        Hranilishche.dobavit(c, Tip.PODPIS, "Моя подпись", "Мои",
            Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) })
        // The .docx is built from three paragraphs, and the last one is a signature line.
        otkryt(zipDocx(File(c.cacheDir, "Акт.docx"), kusok("Акт приёмки"), kusok("Работы выполнены полностью."), kusok("Подпись ________")))
        zhdat("Похоже на строки для подписи:")
        rule.onNodeWithText("👁 Документ целиком — подписать на страницах (останется Word)").performClick()
        rule.onNodeWithText("Отправить").performClick()
        zhdatSostoyaniya(120_000) { Sostoyanie.dokument?.format == Format.PDF }
        // the editor shows the pages of the Word file, which stays behind them
        val d = Sostoyanie.dokument!!
        // Three short paragraphs fit on one page of the PDF shown.
        assertEquals(1, d.stranicy.size)
        assertTrue(pdfTekst(d.fayl).contains("Работы выполнены полностью."))
        zhdat("← Назад")
        rule.onNodeWithText("Моя подпись").performClick()
        rule.onNodeWithText("Сохранить").performClick()
        val gotovyy = File(Sohranenie.papka(c), "Акт подписан.docx")
        // Saving counts as finished when the signed .docx exists, the open document is still the
        // same object, and its name is on screen.
        rule.waitUntil(30_000) { gotovyy.exists() && Sostoyanie.dokument == d && est("Акт подписан.docx", chast = true) }
        ZipFile(gotovyy).use { z ->
            assertEquals(1, z.entries().toList().count { it.name.startsWith("word/media/") })
            // Splitting at paragraph ends leaves the first paragraph's XML in the first piece.
            val abzacy = z.chastTekstom("word/document.xml").split("</w:p>")
            // anchored where page 1 begins, placed on the page
            assertTrue(abzacy[0].contains("<wp:positionH relativeFrom=\"page\">"))
            // Across the whole body there must be a single anchored drawing.
            assertEquals(1, abzacy.sumOf { Regex("<wp:anchor ").findAll(it).count() })
        }
    }

    @Test fun neChitaemyyFaylPokazyvaetOshibku() {
        val f = File(c.cacheDir, "Сломан.odt")
        // The mimetype entry marks the zip as an ODT text file, but content.xml is cut off, so it
        // cannot be read.
        ZipOutputStream(f.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("mimetype")); z.write("application/vnd.oasis.opendocument.text".toByteArray())
            z.putNextEntry(ZipEntry("content.xml")); z.write("<office:document-content".toByteArray())
        }
        otkryt(f)
        rule.onNodeWithText("Конвертировать в PDF, подписать и заверить").performClick()
        rule.onNodeWithText("Отправить").performClick()
        zhdat("Не удалось перевести")
        assertTrue(est("LibreOffice не смог прочитать файл «Сломан.odt»", chast = true))
        // After the failure the document stays in the DRUGOE format, unconverted.
        assertEquals(Format.DRUGOE, Sostoyanie.dokument!!.format)
    }
}
