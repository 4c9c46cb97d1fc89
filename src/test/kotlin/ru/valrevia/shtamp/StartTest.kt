package ru.valrevia.shtamp

import android.app.AlarmManager
import android.app.job.JobScheduler
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.valrevia.shtamp.stubs.KlyuchiTelefona
import ru.valrevia.shtamp.stubs.KonvertServer
import ru.valrevia.shtamp.stubs.OtchetyPriemnik
import ru.valrevia.shtamp.stubs.PodpisServer
import ru.valrevia.shtamp.stubs.SaytObnovleniy
import java.io.File

// Запуск «Штампа» (J1): заменители серверов, главный экран — его тексты и снимок target/ekran.png,
// фоновое задание, напоминание заведено заново после перезапуска телефона.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w393dp-h851dp") // a usual phone screen for the snapshot
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun zapusk() {
        // Robolectric has no AndroidKeyStore provider, so the in-memory one must be in place
        // before any app code asks for keys.
        KlyuchiTelefona.ustanovit()
        listOf(PodpisServer.zapustit(), SaytObnovleniy.zapustit(), KonvertServer.zapustit(), OtchetyPriemnik.zapustit())
            .forEach { println("заменитель: $it") }
        val c: Context = ApplicationProvider.getApplicationContext()
        val am = c.getSystemService(AlarmManager::class.java)!!
        // 86,400,000 ms is 24 hours, so the reminder falls one day ahead.
        val kogda = System.currentTimeMillis() + 86_400_000L
        Napominaniya.postavit(c, "Счёт 15: оплатить", kogda)
        am.cancelAll() // the phone restarted: its alarms are gone, the saved reminder stays

        val sc = ActivityScenario.launch(GlavnayaActivity::class.java)
        compose.waitForIdle()
        // An empty substring matches every node that has any text. The unmerged tree lists the
        // texts inside buttons and tabs as separate entries.
        val teksty = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        println("Тексты первого экрана:\n" + teksty.joinToString("\n") { "  $it" })
        sc.onActivity { a ->
            val v = a.window.decorView
            // The decor view's size comes from the w393dp-h851dp qualifier. createBitmap throws on
            // a zero width or height.
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            File("target").mkdirs()
            File("target/ekran.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Each label must equal a whole node text, and it is also the failure message.
        for (t in listOf("ШТАМП", "Подписать", "Элементы", "Архив", "На подписи", "Ещё")) assertTrue(t, t in teksty)

        assertTrue(c.getSystemService(JobScheduler::class.java)!!.allPendingJobs.any { it.id == 4242 })
        // single() fails unless exactly one alarm is scheduled.
        assertEquals(kogda, shadowOf(am).scheduledAlarms.single().triggerAtMs)
        sc.close()
    }
}
