package ru.valrevia.shtamp

import android.app.Activity
import android.app.KeyguardManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import ru.valrevia.shtamp.stubs.KlyuchiTelefona
import java.time.Duration

// J2: замок приложения — проверка телефона, минута вне приложения, телефон без блокировки.
@RunWith(AndroidJUnit4::class)
class ZamokTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun snachala() {
        KlyuchiTelefona.ustanovit()
        Zamok.vernulis() // forget a leave recorded by an earlier test
        // Zamok is shared across tests, so its flags are reset before each one.
        Zamok.otkryto = false; Zamok.nadoSprosit = true; Zamok.bezBlokirovki = false
    }

    private fun vidno(t: String) = compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    /**
     * When locked, the unlock button shows and the tabs do not. When open, it is the reverse.
     */
    private fun zakryto() = vidno("Открыть штамп") && !vidno("Подписать")
    private fun otkryto() = vidno("Подписать") && !vidno("Открыть штамп")

    private fun blokirovka(est: Boolean) {
        val km = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(KeyguardManager::class.java)
        // Sets whether the phone reports a screen lock.
        shadowOf(km).setIsDeviceSecure(est)
    }

    // the credential prompt the app started; its action is Android's own
    private fun zapros(a: Activity) = shadowOf(a).nextStartedActivityForResult.intent.also {
        assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", it.action)
    }

    @Test fun sBlokirovkoyOtkryvaetProverkaTelefona() {
        blokirovka(true)
        val sc = ActivityScenario.launch(GlavnayaActivity::class.java)
        lateinit var a: Activity
        // Keeps the activity so its started activities and results can be reached.
        sc.onActivity { a = it }
        // at start the prompt is asked once by itself; cancelled — still locked
        shadowOf(a).receiveResult(zapros(a), Activity.RESULT_CANCELED, null)
        assertTrue(zakryto())
        // the button asks again; answered — the tabs open
        compose.onNodeWithText("Открыть штамп").performClick()
        shadowOf(a).receiveResult(zapros(a), Activity.RESULT_OK, null)
        assertTrue(otkryto())

        // half a minute away: still open
        sc.moveToState(Lifecycle.State.CREATED)
        // The clock moves only when advanced. Thirty seconds is under the one-minute limit.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        sc.moveToState(Lifecycle.State.RESUMED)
        assertTrue(otkryto())
        // over a minute away: locked, and the prompt is asked again
        sc.moveToState(Lifecycle.State.CREATED)
        // Sixty-one seconds is just over the minute.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        sc.moveToState(Lifecycle.State.RESUMED)
        assertTrue(zakryto())
        shadowOf(a).receiveResult(zapros(a), Activity.RESULT_OK, null)
        assertTrue(otkryto())
        sc.close()
    }

    @Test fun bezBlokirovkiOtkrytoIPreduprezhdenie() {
        blokirovka(false)
        val sc = ActivityScenario.launch(GlavnayaActivity::class.java)
        // With no screen lock, the app opens without any prompt.
        assertTrue(otkryto())
        compose.onNode(hasText("Ещё") and hasClickAction()).performClick()
        compose.onNodeWithText("⚠️ В телефоне не включена блокировка экрана", substring = true).assertExists()
        sc.close()
    }
}
