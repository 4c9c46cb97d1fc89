package ru.valrevia.shtamp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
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
import kotlin.math.cos
import kotlin.math.sin

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h800dp")
class ElementyTest {
    init { KlyuchiTelefona.ustanovit() }

    @get:Rule val rule = createAndroidComposeRule<GlavnayaActivity>()
    private val c get() = rule.activity

    @Before fun vkladka() {
        Hranilishche.elementy.clear()
        Sostoyanie.profil = "Мои"
        razlozhitDialogi()
        if (rule.onAllNodes(hasText("Что нового")).fetchSemanticsNodes().isNotEmpty()) rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Элементы").performClick()
    }

    private fun alpha(b: Bitmap, fx: Float, fy: Float) = Color.alpha(b.getPixel((b.width * fx).toInt(), (b.height * fy).toInt()))

    private fun ruchnoy(imya: String, profil: String = Sostoyanie.profil) = Hranilishche.dobavit(c, Tip.PODPIS, imya, profil,
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) })

    @Test fun podpisIzFotoBezFona() {
        // dark ink in two blocks on white paper: top-left and bottom-right
        val foto = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        Canvas(foto).apply {
            drawColor(Color.WHITE)
            val ink = Paint().apply { color = Color.rgb(20, 30, 110) }
            drawRect(30f, 30f, 120f, 90f, ink); drawRect(180f, 110f, 270f, 170f, ink)
        }
        val f = File(c.cacheDir, "foto.png").apply { outputStream().use { foto.compress(Bitmap.CompressFormat.PNG, 100, it) } }

        rule.onNodeWithText("Подпись из фото").performClick()
        val zapros = shadowOf(c).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, zapros.action)
        shadowOf(c).receiveResult(zapros, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("Сохранить") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Название").performTextClearance()
        rule.onNodeWithText("Название").performTextInput("Иванов")
        rule.onNodeWithText("Сохранить").performClick()

        rule.onNodeWithText("Иванов").assertExists()
        val el = Hranilishche.elementy.single()
        assertEquals(Tip.PODPIS, el.tip); assertEquals("Мои", el.profil)
        val b = Hranilishche.kartinka(c, el.id)!!
        // cropped to the ink: the blocks stay opaque, the paper between them is transparent
        assertEquals(255, alpha(b, 0.2f, 0.25f))
        assertEquals(255, alpha(b, 0.8f, 0.75f))
        assertEquals(0, alpha(b, 0.8f, 0.25f))
        assertEquals(0, alpha(b, 0.2f, 0.75f))
    }

    @Test fun podpisPaltsem() {
        rule.onNodeWithText("Подпись").performClick()
        // no stroke yet: «Готово» does nothing
        rule.onNodeWithText("Готово — вставить на страницу").performClick()
        assertTrue(Hranilishche.elementy.isEmpty())
        rule.onNodeWithText("здесь").performTouchInput { swipe(topLeft, bottomRight, 300) }
        rule.onNodeWithText("Готово — вставить на страницу").performClick()

        val el = Hranilishche.elementy.single()
        assertEquals(Tip.PODPIS, el.tip); assertEquals("Мои", el.profil)
        val b = Hranilishche.kartinka(c, el.id)!!
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        assertTrue(px.any { Color.alpha(it) == 255 } && px.any { Color.alpha(it) == 0 })
        rule.onNodeWithText("Подписи и печати").assertExists()
    }

    @Test fun pechatIzKonstruktora() {
        rule.onNodeWithText("Печать").performClick()
        // a self-employed person has no registration number: one typed before stays out of the ring
        rule.onNodeWithText("ОГРНИП").performTextInput("304500116000157")
        rule.onNodeWithText("Самозанятый").performClick()
        assertTrue(rule.onAllNodes(hasText("304500116000157", substring = true)).fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("ООО").performClick()
        rule.onNodeWithText("Название (без ООО и кавычек)").performTextInput("Ромашка")
        rule.onNodeWithText("Внешнее кольцо").performTextClearance()
        rule.onNodeWithText("Внешнее кольцо").performTextInput("ООО РОМАШКА")
        rule.onNodeWithText("Сохранить").performScrollTo().performClick()

        val el = Hranilishche.elementy.single()
        assertEquals(Tip.PECHAT, el.tip); assertEquals("Печать ООО «Ромашка»", el.imya)
        rule.onNodeWithText("Печать ООО «Ромашка»").assertExists()
        val b = Hranilishche.kartinka(c, el.id)!!
        assertEquals(b.width, b.height)
        // round: the corners are empty, the outer ring is inked all the way round
        assertEquals(0, alpha(b, 0.03f, 0.03f)); assertEquals(0, alpha(b, 0.97f, 0.97f))
        val r = b.width / 2f * 0.95f
        val naKolce = (0 until 36).count { i ->
            val a = Math.toRadians(i * 10.0)
            Color.alpha(b.getPixel((b.width / 2f + r * cos(a)).toInt(), (b.height / 2f + r * sin(a)).toInt())) > 0
        }
        assertTrue("ring $naKolce/36", naKolce >= 32)
    }

    @Test fun shirinaIUdalenie() {
        val el = ruchnoy("Проба")
        Hranilishche.izmenit(c, el.copy(shirinaMm = 199f))
        repeat(2) { rule.onNodeWithText("+").performClick() }
        rule.onNodeWithText("200 мм").assertExists()
        Hranilishche.izmenit(c, Hranilishche.elementy.single().copy(shirinaMm = 6f))
        repeat(2) { rule.onNodeWithText("−").performClick() }
        rule.onNodeWithText("5 мм").assertExists()
        assertEquals(5f, Hranilishche.elementy.single().shirinaMm)

        // «Отмена» keeps it, «Удалить» removes it
        rule.onNodeWithText("✕").performClick()
        rule.onNodeWithText("Отмена").performClick()
        rule.onNodeWithText("Проба").assertExists()
        rule.onNodeWithText("✕").performClick()
        rule.onNodeWithText("Удалить").performClick()
        rule.onNodeWithText("Проба").assertDoesNotExist()
        assertTrue(Hranilishche.elementy.isEmpty())
    }

    @Test fun novyyProfil() {
        ruchnoy("Моя подпись")
        rule.onNodeWithText("Профиль").performClick()
        rule.onNodeWithText("Имя мастерской или заказа").performTextInput("  Заказ 7 ")
        rule.onNodeWithText("Создать").performClick()
        rule.onNodeWithText("Добавить в «Заказ 7»:").assertExists()
        rule.onNodeWithText("В этом профиле пока пусто.").assertExists()
        rule.onNodeWithText("Моя подпись").assertDoesNotExist()

        ruchnoy("Подпись заказа")
        rule.onNodeWithText("Подпись заказа").assertExists()
        rule.onNodeWithText("Мои").performClick()
        rule.onNodeWithText("Моя подпись").assertExists()
        rule.onNodeWithText("Подпись заказа").assertDoesNotExist()
    }
}
