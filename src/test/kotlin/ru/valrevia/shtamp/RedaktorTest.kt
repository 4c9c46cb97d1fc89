/*
 * Exercises the signing editor on a fixed 411 by 891 dp screen. It places a stored blue signature
 * on a page of a PDF or a picture, drags and undoes it, adds a text line, remembers a layout and
 * signs a batch of PDFs. Every check reads the saved file back. kartinki walks a page's content
 * stream with PDFBox and turns each drawn picture's matrix into its centre as shares of the page.
 * blizko compares two such points with a tolerance of 0.02. Documents are opened by setting
 * Sostoyanie.zhdetUri and waiting for the first page label. Saves wait for the done message that
 * names the file.
 */
package ru.valrevia.shtamp

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.contentstream.PDFStreamEngine
import com.tom_roush.pdfbox.contentstream.operator.Operator
import com.tom_roush.pdfbox.contentstream.operator.state.Concatenate
import com.tom_roush.pdfbox.contentstream.operator.state.Restore
import com.tom_roush.pdfbox.contentstream.operator.state.Save
import com.tom_roush.pdfbox.cos.COSBase
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.valrevia.shtamp.stubs.KlyuchiTelefona
import java.io.File

/** J4: signing a PDF or a picture in EkranRedaktor. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class RedaktorTest {
    init { KlyuchiTelefona.ustanovit() }

    @get:Rule val rule = createAndroidComposeRule<GlavnayaActivity>()
    private val c get() = rule.activity

    @Before fun nachalo() {
        razlozhitDialogi()
        // The Android port of PDFBox needs this init before documents are loaded or saved.
        PDFBoxResourceLoader.init(c)
        if (rule.onAllNodes(hasText("Что нового")).fetchSemanticsNodes().isNotEmpty()) klik("OK")
        // A 300 by 100 blue signature is stored under the current profile, so its label shows as a
        // button in the editor for every test.
        Hranilishche.dobavit(c, Tip.PODPIS, "Иванов", Sostoyanie.profil,
            Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) })
    }

    private fun klik(t: String) = rule.onNodeWithText(t).performScrollTo().performClick()
    private fun est(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun zhdat(t: String) = rule.waitUntil(20_000) { est(t) }

    /**
     * Blank pages of PDPage's default size, 612 by 792 points, are saved to the cache.
     */
    private fun pdf(imya: String, stranic: Int) = File(c.cacheDir, imya).also { f ->
        PDDocument().use { d -> repeat(stranic) { d.addPage(PDPage()) }; d.save(f) }
    }

    private fun otkryt(f: File) {
        // The document is cleared first, so the wait on the page label sees the new file and not
        // the one opened before.
        rule.runOnUiThread { Sostoyanie.dokument = null; Sostoyanie.zhdetUri = Uri.fromFile(f) }
        zhdat("стр. 1")
    }

    /** Saves with the given button and returns the finished file. */
    private fun sohranit(imya: String, knopka: String = "Сохранить"): File {
        // Any earlier file of that name is deleted before the click, so the file read afterwards
        // comes from this save.
        val f = File(Sohranenie.papka(c), imya).apply { delete() }
        klik(knopka)
        zhdat("Готово: $imya")
        return f
    }

    /** Drags what lies at (fx, fy) of page [str] to the right by [dx] of the page's width. */
    private fun tyanut(str: Int, fx: Float, fy: Float, dx: Float) {
        // The page label is the anchor. The page image is taken to sit directly above the label,
        // with the label node's width and a height set by the page's proportions.
        val podpisStr = rule.onNodeWithText("стр. ${str + 1}").fetchSemanticsNode()
        val (w, h) = Sostoyanie.dokument!!.stranicy[str]
        val shir = podpisStr.size.width.toFloat()
        // For a 612 by 792 page drawn 400 px wide, the height is 400·792/612 ≈ 518 px.
        val vys = shir * h / w
        // The start point lies fx of the width from the left edge and fy of the height down from
        // the page's top, which is vys above the label.
        val p = Offset(podpisStr.positionInRoot.x + fx * shir, podpisStr.positionInRoot.y - vys + fy * vys)
        // The drag covers dx of the width in six equal moves. With dx 0.2 on 400 px, that is 80 px
        // in all, about 13.3 px a move.
        rule.onRoot().performTouchInput { down(p); repeat(6) { moveBy(Offset(dx * shir / 6, 0f)) }; up() }
    }

    /** Centres of the pictures drawn on page [str] of a PDF, as shares of the page, y from the top. */
    private fun kartinki(f: File, str: Int): List<Pair<Float, Float>> = PDDocument.load(f).use { d ->
        val stranica = d.getPage(str)
        val mesta = mutableListOf<Pair<Float, Float>>()
        object : PDFStreamEngine() {
            // Only cm, q and Q are registered, which is enough to keep the current transformation
            // matrix right when Do is reached. Other operators are ignored.
            init { addOperator(Concatenate()); addOperator(Save()); addOperator(Restore()) }
            override fun processOperator(operator: Operator, operands: List<COSBase>) {
                // super applies the registered operators before a Do is looked at.
                super.processOperator(operator, operands)
                if (operator.name != "Do") return
                // the picture fills the unit square under the matrix
                val m = graphicsState.currentTransformationMatrix
                // The centre is where (0.5, 0.5) lands under the matrix. For a picture drawn with
                // a=120, d=40 and translation (200, 300), the centre is (260, 320).
                val x = (m.getValue(0, 0) + m.getValue(1, 0)) / 2 + m.translateX
                val y = (m.getValue(0, 1) + m.getValue(1, 1)) / 2 + m.translateY
                // Coordinates are divided by the media box, and y is flipped because PDF y grows
                // upward. On a 612 by 792 page, (260, 320) becomes about (0.42, 0.60).
                mesta += x / stranica.mediaBox.width to 1 - y / stranica.mediaBox.height
            }
        }.processPage(stranica)
        mesta
    }

    private fun blizko(ozhid: Pair<Float, Float>, est: Pair<Float, Float>) =
        assertTrue("$ozhid ≠ $est", Math.abs(ozhid.first - est.first) < 0.02f && Math.abs(ozhid.second - est.second) < 0.02f)

    @Test fun podpisNaVtoroyStraniceSdvigOtmenaITekst() {
        // three pages: on a tall screen the second of two can't come up to the top
        otkryt(pdf("Договор.pdf", 3))
        // Scrolling the page list to index 1 brings the second page up, so the signature lands on
        // it.
        rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("стр. 1"))).performScrollToIndex(1)
        klik("Иванов")
        var f = sohranit("Договор подписан.pdf")
        // The first page gets no picture, and the signature sits at 0.42 across and halfway down
        // page 2.
        assertEquals(emptyList<Pair<Float, Float>>(), kartinki(f, 0))
        val mesto = kartinki(f, 1).single()
        blizko(0.42f to 0.5f, mesto)

        Thread.sleep(900) // a move within 800 ms of the last step joins that step for undo
        tyanut(1, mesto.first, mesto.second, 0.2f)
        f = sohranit("Договор подписан.pdf")
        val sdvig = kartinki(f, 1).single()
        // the touch slop eats a little of the drag
        assertTrue("$sdvig", sdvig.first - mesto.first in 0.12f..0.2f && Math.abs(sdvig.second - mesto.second) < 0.02f)

        // undo puts the signature back where it stood before the drag
        rule.onNodeWithText("↶").performClick()
        f = sohranit("Договор подписан.pdf")
        // Undo restores the centre measured before the drag.
        blizko(mesto, kartinki(f, 1).single())

        // a line of text lands on the page as its own picture
        klik("Текст")
        rule.onNode(hasSetTextAction()).performTextInput("Согласовано")
        rule.onNodeWithText("Дальше — разместить").performClick()
        f = sohranit("Договор подписан.pdf")
        // The text is a second picture on page 2, centred at 0.5 across and 0.6 down, while page 1
        // stays empty.
        assertEquals(2, kartinki(f, 1).size)
        blizko(0.5f to 0.6f, kartinki(f, 1)[1])
        assertEquals(emptyList<Pair<Float, Float>>(), kartinki(f, 0))
    }

    @Test fun kartinkaKakKartinkaIKakPdf() {
        val jpg = File(c.cacheDir, "Скан.jpg")
        jpg.outputStream().use {
            Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
                .compress(Bitmap.CompressFormat.JPEG, 95, it)
        }
        otkryt(jpg)
        klik("Иванов")
        // Saving a picture keeps its 600 by 800 size and draws the signature into its pixels at
        // 0.42 of the width, halfway down.
        val b = BitmapFactory.decodeFile(sohranit("Скан подписан.jpg").path)
        assertEquals(600 to 800, b.width to b.height)
        val p = b.getPixel((0.42f * 600).toInt(), 400)
        assertTrue(Color.blue(p) > 200 && Color.red(p) < 60)
        // OR-ing with 0x0F0F0F sets the low bits of each colour channel, so JPEG noise near white
        // still compares equal to Color.WHITE. The corner at (20, 20) must be untouched.
        assertEquals(Color.WHITE, b.getPixel(20, 20) or 0x0F0F0F)

        // Saved as PDF, the picture gives one page that holds one drawn picture.
        val pdf = sohranit("Скан подписан.pdf", "Сохранить как PDF")
        PDDocument.load(pdf).use { assertEquals(1, it.numberOfPages) }
        assertEquals(1, kartinki(pdf, 0).size)
    }

    @Test fun rasstanovkaIPaket() {
        otkryt(pdf("Акт.pdf", 1))
        klik("Иванов")
        // Dragging right by 0.3 of the width from the default spot has to move the centre past
        // 0.6, even after touch slop.
        tyanut(0, 0.42f, 0.5f, 0.3f)
        val mesto = kartinki(sohranit("Акт подписан.pdf"), 0).single()
        assertTrue("$mesto", mesto.first > 0.6f)
        // The layout is remembered under the name Акты, which then shows as a button on other
        // documents.
        klik("Запомнить расстановку")
        rule.onNode(hasSetTextAction()).performTextInput("Акты")
        rule.onNodeWithText("Запомнить").performClick()

        // the remembered layout on another PDF puts the signature on the same spot
        otkryt(pdf("Счёт.pdf", 1))
        klik("Акты")
        blizko(mesto, kartinki(sohranit("Счёт подписан.pdf"), 0).single())

        // a batch: each PDF signed with the current layout; one closed by a password is counted as failed
        val zakrytyy = Instrumenty.parol(c, Dokumenty.izFayla(pdf("Закрытый.pdf", 1)), "1234", false, false)
        klik("Подписать пакет PDF")
        val spisok = listOf(pdf("Первый.pdf", 1), pdf("Второй.pdf", 3), zakrytyy).map { Uri.fromFile(it) }
        // The batch button asks for files through an activity for result. The shadow answers with
        // the three URIs in ClipData: the first as the initial item, the rest added after it.
        val zapros = shadowOf(c).nextStartedActivityForResult.intent
        shadowOf(c).receiveResult(zapros, Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri("", spisok[0]).apply { spisok.drop(1).forEach { addItem(ClipData.Item(it)) } }
        })
        // Two files succeed and one fails. The three-page PDF still gets the signature on its
        // first page, at the remembered spot.
        zhdat("Готово: 2, не получилось: 1")
        blizko(mesto, kartinki(File(Sohranenie.papka(c), "Первый подписан.pdf"), 0).single())
        blizko(mesto, kartinki(File(Sohranenie.papka(c), "Второй подписан.pdf"), 0).single())
        assertTrue(est("Готово: Первый подписан.pdf") && est("Готово: Второй подписан.pdf"))

        // opened on its own, the closed PDF says why
        rule.runOnUiThread { Sostoyanie.dokument = null; Sostoyanie.zhdetUri = Uri.fromFile(zakrytyy) }
        zhdat("Не открылся документ: PDF закрыт паролем")
    }
}
