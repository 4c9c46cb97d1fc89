package ru.valrevia.shtamp

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import java.util.zip.ZipFile
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.valrevia.shtamp.stubs.KlyuchiTelefona
import ru.valrevia.shtamp.stubs.PodpisServer

// J13 «На подписи» (and the ECP link of J5): sending for signing, the list, the card and its actions,
// against the signing-service stand-in.
@RunWith(AndroidJUnit4::class)
class NaPodpisiTest {
    init { KlyuchiTelefona.ustanovit(); PodpisServer.zapustit() }
    @get:Rule val compose = createAndroidComposeRule<GlavnayaActivity>()
    private val c get() = compose.activity

    private fun pdf(imya: String = "dogovor.pdf"): File {
        PDFBoxResourceLoader.init(c.applicationContext)
        val f = File(c.cacheDir, imya)
        PDDocument().use { d ->
            val s = PDPage().also { d.addPage(it) }
            PDPageContentStream(d, s).use { it.beginText(); it.setFont(PDType1Font.HELVETICA, 14f)
                it.newLineAtOffset(72f, 700f); it.showText("Dogovor 7"); it.endText() }
            d.save(f)
        }
        return f
    }

    private fun pokazat(ekran: @Composable () -> Unit) {
        compose.runOnUiThread { c.setContent { ekran() } }
        compose.waitForIdle()
    }

    private fun zhdat(t: String, skolko: Int = -1, tochno: Boolean = false) = compose.waitUntil(20_000) {
        val n = compose.onAllNodesWithText(t, substring = !tochno).fetchSemanticsNodes().size
        if (skolko < 0) n > 0 else n == skolko
    }

    private fun tekst(t: String) = compose.onAllNodesWithText(t, substring = true, useUnmergedTree = true)
        .fetchSemanticsNodes().first()
        .config[SemanticsProperties.Text].joinToString("") { it.text }

    private fun nazhat(t: String) = compose.onAllNodesWithText(t, substring = true).onFirst().performScrollTo().performClick()

    /** Документ, отправленный на podpisant@primer.example без экранов, — для проверок карточки. */
    private fun otpravlen(f: File = pdf()): String {
        DdSluzhba.otpravit(c, f, null, "podpisant@primer.example", "kod")
        return DdSluzhba.spisok(c).first { it.imya == f.name }.id
    }

    @Test fun otpravkaPodpisISkachivanie() {
        val f = pdf()
        val ekran = mutableIntStateOf(0)
        pokazat { if (ekran.intValue == 0) GotovyyFayl(f) else EkranNaPodpisi() }
        compose.onNodeWithText("Отправить на подпись").performClick()
        compose.onNodeWithText("Кому (почта или телефон)").performTextInput("podpisant@primer.example")
        compose.onNodeWithText("ЭЦП (КЭП)").performClick()
        compose.onNodeWithText("Отправить").performClick()
        zhdat("Ссылка для подписи")
        val ssylka = tekst(PodpisServer.zapustit() + "/s/")
        compose.onNodeWithText("Закрыть").performClick()

        ekran.intValue = 1
        zhdat("dogovor.pdf")
        assertTrue(tekst("Ждёт подписи").startsWith("⏳"))
        assertTrue(tekst("кому: ").startsWith("кому: podpisant@primer.example"))

        // the counterparty opens the link and signs with a certificate
        java.net.URL(ssylka).readBytes()
        val id = DdSluzhba.spisok(c).single().id
        PodpisServer.podpisat(id, "Пётр Подписантов", "kep")
        nazhat("Обновить")
        zhdat("✅ Подписан · Пётр Подписантов")
        nazhat("dogovor.pdf")
        zhdat("✍️ Пётр Подписантов")
        assertTrue(tekst("✅ podpisant@primer.example").startsWith("✅ podpisant@primer.example · открыл"))
        nazhat("Поделиться")
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(c.application).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Прошу подписать документ «dogovor.pdf»: "))

        val papka = Sohranenie.papka(c)
        nazhat("Скачать подписанный")
        zhdat("Скачано: dogovor (подписан).pdf")
        assertArrayEquals(f.readBytes(), File(papka, "dogovor (подписан).pdf").readBytes())
        nazhat("Скачать комплект")
        zhdat("Скачано: dogovor комплект.zip")
        // a name with a path separator stays a file in the save folder
        assertEquals(File(papka, "акт 1 2 комплект.zip"), DdSluzhba.paket(c, id, "акт 1/2.pdf"))
        ZipFile(File(papka, "dogovor комплект.zip")).use { z ->
            assertArrayEquals(f.readBytes(), z.getInputStream(z.getEntry("dogovor.pdf")).readBytes())
            assertTrue(z.getEntry("Подпись 1 Пётр Подписантов.sig") != null)
        }
        nazhat("✍️ Пётр Подписантов")
        compose.onNodeWithText("Скачать файл подписи (.sig)").performClick()
        zhdat("Скачано: Подпись Пётр Подписантов - dogovor.pdf.sig")
        // a detached CMS signature over exactly the sent file
        val cms = CMSSignedData(CMSProcessableByteArray(f.readBytes()),
            File(papka, "Подпись Пётр Подписантов - dogovor.pdf.sig").readBytes())
        val si = cms.signerInfos.signers.single()
        val cert = cms.certificates.getMatches(null).single() as X509CertificateHolder
        assertTrue(si.verify(JcaSimpleSignerInfoVerifierBuilder().build(cert)))
        assertTrue(cert.subject.toString().contains("Пётр Подписантов"))
    }

    @Test fun deystviyaMenyayutKartochku() {
        val id = otpravlen()
        pokazat { EkranNaPodpisi() }
        zhdat("dogovor.pdf")
        nazhat("dogovor.pdf")
        zhdat("№ $id")

        compose.onNodeWithText("Комментарий").performScrollTo().performTextInput("Проверьте пункт 3")
        nazhat("Комментировать")
        zhdat("Комментарий добавлен")
        zhdat(": Проверьте пункт 3")
        assertTrue(tekst("Проверьте пункт 3").endsWith(": Проверьте пункт 3"))

        nazhat("Напомнить")
        zhdat("Текст напоминания готов")
        val vybor = shadowOf(c.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, vybor.action)
        @Suppress("DEPRECATION")
        val napom = vybor.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(napom.contains("«dogovor.pdf»") && napom.contains(PodpisServer.zapustit() + "/s/"))

        val bylo = tekst("ссылка до ").substringAfter("ссылка до ")
        nazhat("Продлить ссылку")
        zhdat("Ссылка продлена до")
        val stalo = tekst("Ссылка продлена до").substringAfter("продлена до ")
        assertNotEquals(bylo, stalo)
        zhdat("ссылка до $stalo")

        nazhat("🗑 В корзину")
        zhdat("↩️ Восстановить")
        // the message and the card's own state line
        zhdat("🗑 В корзине", skolko = 2, tochno = true)
        nazhat("↩️ Восстановить")
        zhdat("↩️ Восстановлен")
        zhdat("🗑 В корзину", skolko = 1, tochno = true)
        compose.onNodeWithText("🗑 В корзине").assertDoesNotExist()

        compose.onNodeWithText("Причина аннулирования").performScrollTo().performTextInput("Ошибка в реквизитах")
        nazhat("🚫 Аннулировать")
        zhdat("🚫 Аннулирован: Ошибка в реквизитах")
        compose.onNodeWithText("🔔 Напомнить").assertDoesNotExist()
    }

    @Test fun ecpSsylka() {
        pokazat { GotovyyFayl(pdf("akt.pdf")) }
        compose.onNodeWithText("Получить ссылку для подписи ЭЦП", substring = true).performClick()
        compose.onNodeWithText("Получить ссылку").performClick()
        zhdat("Ссылка готова")
        val ssylka = tekst(PodpisServer.zapustit() + "/s/")
        // the link is the one the service made for that document
        val d = DdSluzhba.spisok(c).single()
        assertEquals(ssylka, d.ssylka)
        assertEquals("akt.pdf", d.imya)
    }

    @Test fun otkazyVidnyVKartochke() {
        val id = otpravlen()
        val id2 = otpravlen(pdf("schet.pdf"))
        // the counterparty refuses one document
        PodpisServer.otkazat(id2, "Неверная сумма")
        pokazat { EkranNaPodpisi() }
        zhdat("Неверная сумма")
        nazhat("dogovor.pdf")
        zhdat("№ $id")
        // signed elsewhere while the card is open: the service refuses to prolong, the card says why
        PodpisServer.podpisat(id, "Пётр Подписантов")
        nazhat("Продлить ссылку")
        zhdat("❌ Ссылку не продлить: документ подписан")
        zhdat("✅ Подписан")
        // no app on the phone opens the check link: the card says so
        shadowOf(c.application).checkActivities(true)
        nazhat("Открыть на сайте (проверка)")
        zhdat("❌ Нечем открыть ссылку проверки")
    }
}
