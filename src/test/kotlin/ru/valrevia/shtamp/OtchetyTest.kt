/*
 * Drives the main activity through Compose UI tests to check three things: events and errors are
 * queued for sending only while the send switch is on, a send delivers them to the stub receiver
 * once, and the on-demand send either reaches a typed-in recipient or shows a failure. Before
 * every test the stub receiver is started and emptied, and the screen behind «Ещё» is opened.
 * pereklyuchit flips the switch without reading its state, so successive calls turn sending on and
 * off in turn. imena flattens every batch the receiver holds for an address into its event
 * objects.
 */
package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.valrevia.shtamp.stubs.KlyuchiTelefona
import ru.valrevia.shtamp.stubs.OtchetyPriemnik
import java.io.File
import java.io.FileNotFoundException
import java.net.ServerSocket

// J15: отчёты разработчику — согласие, журнал, досылка, «Отправить сейчас».
@RunWith(AndroidJUnit4::class)
class OtchetyTest {
    /**
     * Runs in the constructor, so it runs before the activity rule below launches
     * GlavnayaActivity.
     */
    init { KlyuchiTelefona.ustanovit() }
    @get:Rule val compose = createAndroidComposeRule<GlavnayaActivity>()
    private val c: Context = ApplicationProvider.getApplicationContext()

    /**
     * Emptying the receiver before every test means the counts a test checks hold only its own
     * reports.
     */
    @Before fun snachala() {
        OtchetyPriemnik.zapustit()
        OtchetyPriemnik.ochistit()
        compose.onNode(hasText("Ещё") and hasClickAction()).performClick()
    }

    /**
     * Matches the toggleable node that has a sibling containing the label text. The first call in
     * a test turns sending on, because nothing is sent while it is off, and the second call turns
     * it off.
     */
    private fun pereklyuchit() = compose.onNode(isToggleable() and
        hasAnySibling(hasText("Отправлять отчёты", substring = true))).performScrollTo().performClick()

    /**
     * The sobytiya arrays of all reports for the address are concatenated, so two reports of three
     * events each give six entries.
     */
    private fun imena(komu: String) = OtchetyPriemnik.poluchil(komu).flatMap { o ->
        val a = o.getJSONArray("sobytiya"); (0 until a.length()).map { a.getJSONObject(it) } }

    @Test fun sobytiyaUhodyatTolkoSoSoglasiya() {
        // off: a share and an error leave nothing to send
        compose.onNodeWithText("Ссылка").performScrollTo().performClick()
        // While the switch is off, otoslat still returns true, yet the receiver gets nothing.
        Otchety.oshibka(c, "proba", RuntimeException())
        assertTrue(Otchety.otoslat(c))
        assertTrue(OtchetyPriemnik.poluchil(OtchetyPriemnik.RAZRABOTCHIKI).isEmpty())

        pereklyuchit()
        compose.onNodeWithText("Ссылка").performScrollTo().performClick()
        // an error's message may name a file: it must not reach the report
        Otchety.oshibka(c, "otkryt", FileNotFoundException("/sdcard/Договор Иванова.pdf"))
        assertTrue(Otchety.otoslat(c))
        val prishlo = imena(OtchetyPriemnik.RAZRABOTCHIKI)
        // The share made after switching on arrives as a podelilis event whose dannye.kak is
        // ssylka.
        assertTrue(prishlo.any { it.getString("imya") == "podelilis" && it.getJSONObject("dannye").getString("kak") == "ssylka" })
        val oshibka = prishlo.single { it.getString("imya") == "oshibka" }
        // The error entry keeps only what is checked here, the exception class name, and the whole
        // received list must contain no part of the path.
        assertEquals(FileNotFoundException::class.java.name, oshibka.getString("klass"))
        assertFalse(prishlo.toString().contains("Договор"))
        // what was sent is not sent twice
        assertTrue(Otchety.otoslat(c))
        assertEquals(prishlo.size, imena(OtchetyPriemnik.RAZRABOTCHIKI).size)

        // switched off again: what piled up is dropped
        pereklyuchit()
        assertFalse(Otchety.vklyucheny(c))
        Otchety.sobytie(c, "proba", org.json.JSONObject())
        // Turning sending off removes the queue file, and an event recorded afterwards does not
        // bring it back.
        assertFalse(File(c.filesDir, "otchety.json").exists())
    }

    @Test fun otpravitSeychasNaAdres() {
        pereklyuchit()
        compose.onNodeWithText("E-mail получателя").performScrollTo().performTextInput("it@firma.example")
        compose.onNodeWithText("Отправить сейчас").performScrollTo().performClick()
        // The send runs asynchronously, so the receiver is polled for up to ten seconds before the
        // success text is awaited.
        compose.waitUntil(10_000) { OtchetyPriemnik.poluchil("it@firma.example").isNotEmpty() }
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Отчёт отправлен.")).fetchSemanticsNodes().isNotEmpty() }
        val otchet = OtchetyPriemnik.poluchil("it@firma.example").single()
        assertEquals(Otchety.ustroystvo(c), otchet.getString("ustroystvo"))

        // the receiver is down
        val port = ServerSocket(0).use { it.localPort }
        // The property points the next send at that closed port.
        System.setProperty("shtamp.otchety", "http://127.0.0.1:$port/api/v1")
        try {
            compose.onNodeWithText("Отправить сейчас").performScrollTo().performClick()
            compose.waitUntil(10_000) {
                compose.onAllNodes(hasText("Не удалось отправить", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
        } finally { OtchetyPriemnik.zapustit() }
    }
}
