package ru.valrevia.shtamp

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.valrevia.shtamp.stubs.KlyuchiTelefona
import java.io.File

@RunWith(AndroidJUnit4::class)
class ArhivTest {
    init { KlyuchiTelefona.ustanovit() }

    @get:Rule val rule = createAndroidComposeRule<GlavnayaActivity>()
    private val c get() = rule.activity
    private val koren get() = Arhiv.koren(c)

    @Before fun start() {
        // Sostoyanie outlives a test: start each one away from the archive tab, so it reads the disk anew
        Sostoyanie.vkladka = 0
        rule.waitForIdle()
        if (rule.onAllNodes(hasText("Что нового")).fetchSemanticsNodes().isNotEmpty()) rule.onNodeWithText("OK").performClick()
    }

    /** A finished file as the editor leaves it: journal entry, then the archive copy (as GotovyyFayl does). */
    private fun gotovyy(imya: String, chto: String = "подпись «Иванов»"): File {
        val ishodnyy = File(c.cacheDir, "vhod/$imya").apply { parentFile!!.mkdirs(); writeText("%PDF-1.4 исходный $imya") }
        val g = File(c.cacheDir, "gotovo/$imya").apply { parentFile!!.mkdirs(); writeText("%PDF-1.4 $chto на $imya") }
        Zhurnal.zapisat(c, ishodnyy, g, chto, 2)
        return Arhiv.polozhit(c, g)
    }

    private fun arhiv() = rule.onNodeWithText("Архив").performClick()
    private fun klik(t: String) = rule.onNodeWithText(t).performClick()
    private fun est(t: String) = rule.onNodeWithText(t).assertExists()
    private fun net(t: String) = rule.onNodeWithText(t).assertDoesNotExist()
    private fun vvesti(t: String, knopka: String) {
        rule.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(t) }
        klik(knopka)
    }
    // a menu item, scrolled to first: the file's menu is taller than a small screen
    private fun punkt(t: String) = rule.onNodeWithText(t).performScrollTo().performClick()

    @Test fun gotovyyVIstorii() {
        val f = gotovyy("Договор.pdf")
        arhiv()
        est("файлов: 1 · 📥 сюда сохраняются")
        klik(Arhiv.PO_UMOLCHANIYU)
        est("Договор.pdf")
        assertEquals(File(koren, "История/Договор.pdf"), f)
    }

    @Test fun papkaPeremestitPereimenovatUdalit() {
        gotovyy("Акт.pdf")
        arhiv()
        klik("➕ Папка"); vvesti("Клиенты", "Создать")
        est("Клиенты")
        klik("История"); klik("⋮"); punkt("📂 Переместить"); klik("📁 Клиенты")
        net("Акт.pdf")
        klik("⬆️  .."); klik("Клиенты")
        est("Акт.pdf")
        klik("⋮"); punkt("✏\uFE0F Переименовать"); vvesti("Акт сверки", "Переименовать")
        est("Акт сверки.pdf"); net("Акт.pdf")
        val f = File(koren, "Клиенты/Акт сверки.pdf")
        klik("⋮"); punkt("\uD83D\uDDD1️ Удалить")
        assertTrue(f.exists())
        klik("Удалить")
        net("Акт сверки.pdf")
        assertFalse(f.exists())
        assertTrue(File(koren, "Клиенты").isDirectory)
    }

    @Test fun sohranyatSyudaNovye() {
        Arhiv.sozdatPapku(c, koren, "Счета")
        arhiv()
        klik("⋮ действия"); klik("📥 Сохранять сюда новые")
        est("файлов: 0 · 📥 сюда сохраняются")
        val f = gotovyy("Счёт 5.pdf")
        assertEquals(File(koren, "Счета/Счёт 5.pdf"), f)
        klik("Счета")
        est("Счёт 5.pdf")
    }

    @Test fun pravila() {
        gotovyy("Письмо.pdf")
        File(koren, "А/Б").mkdirs()
        arhiv()
        // a folder into its own subfolder
        rule.onAllNodes(hasText("⋮ действия"))[0].performClick()
        klik("📂 Переместить в папку"); klik("📁 А/Б")
        est("Нельзя положить папку саму в себя")
        assertTrue(File(koren, "А/Б").isDirectory)
        // an empty name
        klik("➕ Папка"); vvesti("   ", "Создать")
        est("Пустое имя")
        // «/» and «..» in a folder name: the folder lands in the current folder of the archive
        val vse = c.filesDir.parentFile!!
        fun gde(chast: String) = vse.walkTopDown().filter { chast in it.name }.map { it.parentFile }.toList()
        klik("➕ Папка"); vvesti("../../вне", "Создать")
        assertEquals(listOf(koren), gde("вне"))
        // the same in a file's new name: it stays in its folder, the extension kept
        klik("История"); klik("Письмо.pdf"); punkt("✏\uFE0F Переименовать"); vvesti("../x", "Переименовать")
        assertEquals(listOf(File(koren, "История")), gde("x.pdf"))
    }

    @Test fun istoriyaFayla() {
        gotovyy("Заявление.pdf", "подпись «Петров», печать «ООО Ромашка»")
        gotovyy("Другое.pdf", "текст")
        arhiv()
        klik("История")
        klik("Заявление.pdf")
        punkt("📜 История")
        est("подпись «Петров», печать «ООО Ромашка» · страниц: 2")
        net("текст · страниц: 2")
    }
}
