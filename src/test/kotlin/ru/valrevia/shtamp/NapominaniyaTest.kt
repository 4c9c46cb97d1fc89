package ru.valrevia.shtamp

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

// Напоминание: будильник срабатывает — уведомление с текстом, и заново его не заводят.
// (Robolectric registers no manifest receivers here, so the test delivers the alarm's intent itself.)
@RunWith(AndroidJUnit4::class)
class NapominaniyaTest {
    private val c: Context = ApplicationProvider.getApplicationContext()

    @Test fun srabotaloUvedomlenie() {
        val kogda = System.currentTimeMillis() + 3 * 86_400_000L
        Napominaniya.postavit(c, "Договор поставки: позвонить", kogda)
        val am = shadowOf(c.getSystemService(AlarmManager::class.java))
        val budilnik = am.scheduledAlarms.single()
        assertEquals(kogda, budilnik.triggerAtMs)

        // the alarm goes off: Android hands its intent to the app's receiver
        am.fireAlarm(budilnik)
        Napominaniya.Priemnik().onReceive(c, shadowOf(budilnik.operation).savedIntent)
        val n = shadowOf(c.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Договор поставки: позвонить", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // fired: a restart does not arm it again
        Napominaniya.vosstanovit(c)
        assertEquals(0, am.scheduledAlarms.size)
    }
}
