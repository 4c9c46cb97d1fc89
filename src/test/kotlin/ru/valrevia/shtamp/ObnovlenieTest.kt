package ru.valrevia.shtamp

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.valrevia.shtamp.stubs.KlyuchiTelefona
import ru.valrevia.shtamp.stubs.SaytObnovleniy

// J14: updates — check, history, download with resume and SHA-256, PackageInstaller, background job, «Что нового».
@RunWith(AndroidJUnit4::class)
class ObnovlenieTest {
    init { KlyuchiTelefona.ustanovit() }

    @get:Rule val rule = createEmptyComposeRule()
    private val c: Context get() = ApplicationProvider.getApplicationContext()
    private val apk18 = Random(18).nextBytes(300_000)
    private val prefs get() = c.getSharedPreferences("obnovlenie", 0)
    private val papka get() = File(c.cacheDir, "obnovleniya")
    private var sc: ActivityScenario<GlavnayaActivity>? = null

    @Before fun sayt() {
        SaytObnovleniy.zapustit(); SaytObnovleniy.ochistit()
        SaytObnovleniy.polozhit(17, "1.6", Random(17).nextBytes(1000), listOf("Подпись на любой странице"))
        SaytObnovleniy.polozhit(18, "1.7", apk18, listOf("Скан в PDF"))
        sbrosit(); Sostoyanie.vkladka = 0
        // avto off: the screen's check must not start the download by itself; videl_kod = this build: no «Что нового»
        prefs.edit().putBoolean("avto", false).putInt("videl_kod", 17).commit()
    }

    // Objects outlive the test class: leave no builds on the site and no update state for later classes.
    @After fun zakryt() { sc?.close(); SaytObnovleniy.ochistit(); sbrosit() }

    private fun sbrosit() {
        Obnovlenie.etap = Obnovlenie.Etap.NICHEGO; Obnovlenie.novye = emptyList(); Obnovlenie.vse = emptyList()
    }

    private fun zhdat(uslovie: () -> Boolean) = try {
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); uslovie() }
    } catch (e: Throwable) { throw AssertionError("etap=${Obnovlenie.etap} oshibka=${Obnovlenie.oshibka}", e) }
    private fun est(t: String) = rule.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun nazhat(t: String) = rule.onNodeWithText(t).performScrollTo().performClick()

    private fun proverit() {
        if (sc == null) {
            sc = ActivityScenario.launch(GlavnayaActivity::class.java)
            rule.onNodeWithText("Ещё").performClick()
        }
        nazhat("Проверить обновления")
        zhdat { Obnovlenie.etap == Obnovlenie.Etap.EST }
    }

    private fun postavleno() = zhdat { prefs.getInt("stavili_kod", 0) == 18 }

    // Android's answer to the committed session goes to the receiver through the session's PendingIntent.
    private fun otvetUstanovshchika(status: Int) {
        val id = c.packageManager.packageInstaller.allSessions.single().sessionId
        PendingIntent.getBroadcast(c, id, Intent(c, Obnovlenie.UstanovkaPriemnik::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
            .send(c, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status))
    }

    @Test fun proverkaIstoriyaSkachivanieSVozobnovleniemIUstanovka() {
        proverit()
        assertTrue(est("новых: 1"))
        rule.onNodeWithText("История версий").performScrollTo()
        assertTrue(est("● у вас") && est("• Подпись на любой странице") && est("• Скан в PDF"))

        SaytObnovleniy.oborvatPosle = 100_000
        nazhat("Скачать и поставить 1.7")
        zhdat { Obnovlenie.etap == Obnovlenie.Etap.OSHIBKA }
        val chast = File(papka, "shtamp-18.apk.chast")
        val bylo = chast.length()
        assertTrue(bylo in 1..100_000)

        nazhat("Повторить")
        postavleno()
        assertEquals("bytes=$bylo-", SaytObnovleniy.posledniyRange)
        assertArrayEquals(apk18, File(papka, "shtamp-18.apk").readBytes())

        otvetUstanovshchika(PackageInstaller.STATUS_SUCCESS)
        zhdat { est("Установлено — приложение перезапустится") }
    }

    @Test fun neverbayaSummaUdalyaetChastINehvatkaMesta() {
        proverit()
        // the build is replaced on the site after the list was read: same size, other bytes
        SaytObnovleniy.polozhit(18, "1.7", apk18.reversedArray(), listOf("Скан в PDF"))
        nazhat("Скачать и поставить 1.7")
        zhdat { est("не совпала проверочная сумма") }
        assertFalse(File(papka, "shtamp-18.apk.chast").exists())

        // the part file already holds the whole build (stopped before the rename): the range past the end is refused
        File(papka, "shtamp-18.apk.chast").writeBytes(apk18)
        proverit()
        nazhat("Скачать и поставить 1.7")
        postavleno()
        otvetUstanovshchika(PackageInstaller.STATUS_FAILURE_STORAGE)
        zhdat { est("Не хватает места в телефоне") }
    }

    @Test fun fonovoeZadanieKachaetIUvedomlyaetPriOtkrytomEkrane() {
        prefs.edit().putBoolean("avto", true).commit()
        FonovayaProverka.ekranOtkryt = true   // as GlavnayaActivity.onResume sets it
        try {
            val zadanie = Robolectric.setupService(FonovayaProverka.Zadanie::class.java)
            zadanie.onStartJob(JobParameters(null, "", 4242, PersistableBundle(), Bundle(), null, 0,
                false, false, false, null, null, null))
            zhdat { shadowOf(zadanie).isJobFinished }
        } finally { FonovayaProverka.ekranOtkryt = false }

        assertArrayEquals(apk18, File(papka, "shtamp-18.apk").readBytes())
        val ur = shadowOf(c.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Штамп 1.7 готов к установке", ur.extras.getString(Notification.EXTRA_TITLE))
        // the screen is open, so auto-install waits for the user: no session is committed
        assertTrue(c.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test fun chtoNovogoPokazyvaetsyaOdinRaz() {
        prefs.edit().putInt("videl_kod", 16).commit()
        sc = ActivityScenario.launch(GlavnayaActivity::class.java)
        zhdat { est("Что нового") }
        rule.onNodeWithText("OK").performClick()
        assertEquals(17, prefs.getInt("videl_kod", 0))
        sc!!.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(est("Что нового"))
    }
}
