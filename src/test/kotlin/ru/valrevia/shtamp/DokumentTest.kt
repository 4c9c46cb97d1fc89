package ru.valrevia.shtamp

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import com.tom_roush.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.valrevia.shtamp.stubs.KlyuchiTelefona
import java.io.File
import kotlin.random.Random

/** J3 (opening), J5 (the finished-file card) and J10 (PDF tools). */
@RunWith(AndroidJUnit4::class)
class DokumentTest {
    init { KlyuchiTelefona.ustanovit() }

    @get:Rule val rule = createAndroidComposeRule<GlavnayaActivity>()
    private val c get() = rule.activity

    @Before fun start() {
        PDFBoxResourceLoader.init(c)
        Sostoyanie.dokument = null; Sostoyanie.instrumenty = false; Sostoyanie.vkladka = 0
        if (rule.onAllNodes(hasText("Что нового")).fetchSemanticsNodes().isNotEmpty()) klik("OK")
    }

    private fun klik(t: String) = rule.onNodeWithText(t).performScrollTo().performClick()
    private fun est(t: String, chast: Boolean = false) = rule.onNodeWithText(t, substring = chast).assertExists()

    /** PDF из стольких страниц; фото — шумная картинка (плохо жмётся) на первой странице. */
    private fun pdf(imya: String, stranic: Int, foto: Boolean = false) = File(c.cacheDir, imya).also { f ->
        PDDocument().use { d ->
            repeat(stranic) { d.addPage(PDPage()) }
            if (foto) {
                val b = Bitmap.createBitmap(1500, 1500, Bitmap.Config.ARGB_8888)
                val r = Random(7)
                for (y in 0 until 1500 step 3) for (x in 0 until 1500 step 3) b.setPixel(x, y, r.nextInt() or -0x1000000)
                PDPageContentStream(d, d.getPage(0)).use { it.drawImage(LosslessFactory.createFromImage(d, b), 0f, 0f, 600f, 600f) }
            }
            d.save(f)
        }
    }

    /** Ответ системного окна выбора/сохранения файла. */
    private fun otvetit(f: File) {
        val zapros = shadowOf(c).nextStartedActivityForResult.intent
        shadowOf(c).receiveResult(zapros, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        rule.waitForIdle()
    }

    private fun zhdat(t: String) = try { rule.waitUntil(20_000) {
        rule.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()
    } } catch (e: Throwable) { throw AssertionError(rule.onRoot().printToString(), e) }

    @Test fun otkrytPdfKartinkuDrugoeIBityy() {
        klik("Сделать подпись из картинки")
        otvetit(pdf("Два листа.pdf", 2))
        zhdat("стр. 1")
        assertEquals(Format.PDF, Sostoyanie.dokument!!.format)
        rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("стр. 1"))).performScrollToIndex(1)
        est("стр. 2")

        // A JPEG sent to the app (ACTION_SEND goes through vhodyashchiy) opens in the same editor.
        Sostoyanie.dokument = null
        val jpg = File(c.cacheDir, "фото.jpg")
        val b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { Canvas(this).drawColor(Color.YELLOW) }
        jpg.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        Sostoyanie.zhdetUri = Uri.fromFile(jpg)
        zhdat("стр. 1")
        assertEquals(Format.KARTINKA, Sostoyanie.dokument!!.format)
        assertEquals(300f to 400f, Sostoyanie.dokument!!.stranicy[0])

        // Neither PDF nor picture: its own screen.
        Sostoyanie.dokument = null
        Sostoyanie.zhdetUri = Uri.fromFile(File(c.cacheDir, "заметка.odt").apply { writeText("текст") })
        zhdat("Конвертировать в PDF")

        Sostoyanie.dokument = null
        Sostoyanie.zhdetUri = Uri.fromFile(File(c.cacheDir, "битый.pdf").apply { writeText("не PDF") })
        zhdat("Не открылся документ: ")
        assertEquals(null, Sostoyanie.dokument)
    }

    @Test fun instrumentyIGotovyyFayl() {
        klik("Сделать подпись (→ ЭЦП / печать)")
        klik("Выбрать PDF")
        val ishodnyy = pdf("Акт.pdf", 2, foto = true)
        otvetit(ishodnyy)
        zhdat("Акт.pdf · 2 стр.")

        // Stamp on the first page only.
        rule.onNode(hasSetTextAction() and hasText("КОПИЯ")).performTextReplacement("ОБРАЗЕЦ")
        klik("Поставить на первую страницу")
        zhdat("Готово: Акт со штампом.pdf")
        val shtamp = File(Sohranenie.papka(c), "Акт со штампом.pdf")
        PDDocument.load(shtamp).use { d ->
            val t = { n: Int -> PDFTextStripper().apply { startPage = n; endPage = n }.getText(d) }
            assertTrue(t(1).contains("ОБРАЗЕЦ")); assertTrue(!t(2).contains("ОБРАЗЕЦ"))
        }

        // The finished-file card: size, archive copy, remembered message, «Сохранить как…».
        est(humanSize(shtamp.length()))
        rule.waitUntil(10_000) { File(Arhiv.koren(c), "История/Акт со штампом.pdf").exists() }
        est("🗂 В архиве: История")
        klik("Отправить заказчику")
        rule.onNode(hasSetTextAction() and hasText("Добрый день", substring = true)).performTextReplacement("Вот акт {файл}")
        rule.onNodeWithText("Отправить").performClick()
        val chooser = shadowOf(c).nextStartedActivity
        assertEquals("Вот акт Акт со штампом",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        klik("Отправить заказчику")
        est("Вот акт {файл}")
        rule.onNodeWithText("В буфер").performClick()
        shadowOf(c).nextStartedActivity
        assertEquals("Вот акт Акт со штампом",
            c.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
        klik("Сохранить как…")
        val kuda = File(c.filesDir, "флешка.pdf")
        otvetit(kuda)
        est("Сохранено ✓")
        assertArrayEquals(shtamp.readBytes(), kuda.readBytes())

        // Password, compression, split.
        rule.onNode(hasSetTextAction() and hasText("Придумайте пароль")).performTextInput("тайна1")
        klik("Поставить пароль")
        zhdat("Готово: Акт с паролем.pdf")
        val sParolem = File(Sohranenie.papka(c), "Акт с паролем.pdf")
        assertTrue(runCatching { PDDocument.load(sParolem) }.exceptionOrNull() is InvalidPasswordException)
        PDDocument.load(sParolem, "тайна1").use { assertEquals(2, it.numberOfPages) }

        klik("Максимум")
        zhdat("Готово: Акт сжатый.pdf")
        assertTrue(File(Sohranenie.papka(c), "Акт сжатый.pdf").length() < ishodnyy.length() / 2)

        klik("На одну PDF на страницу")
        zhdat("Готово: Акт стр 2.pdf")
        for (n in 1..2) PDDocument.load(File(Sohranenie.papka(c), "Акт стр $n.pdf")).use { assertEquals(1, it.numberOfPages) }
    }

    @Test fun instrumentyTolkoPdfIParol() {
        klik("Сделать подпись (→ ЭЦП / печать)")
        klik("Выбрать PDF")
        otvetit(File(c.cacheDir, "отчёт.docx").apply { writeBytes(byteArrayOf(1, 2)) })
        zhdat("Здесь — только PDF")

        // A PDF closed by a password gives its own message, not a crash.
        val sParolem = Instrumenty.parol(c, Dokumenty.izFayla(pdf("Закрытый.pdf", 1)), "1234", false, false)
        klik("Выбрать PDF")
        otvetit(sParolem)
        zhdat("PDF закрыт паролем")
    }
}
