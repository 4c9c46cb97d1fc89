package ru.valrevia.shtamp

import android.app.Activity
import android.app.KeyguardManager
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Замок приложения: закрыт при запуске, открывается проверкой телефона (отпечаток, PIN),
 * закрывается снова, если вне приложения дольше минуты. Без блокировки экрана на телефоне
 * проверять нечем — тогда открыт и bezBlokirovki.
 */
object Zamok {
    private const val KOD = 4701
    private const val MINUTA = 60_000L

    var otkryto by mutableStateOf(false)
    var bezBlokirovki by mutableStateOf(false)
    /** Спросить код при следующем возврате на экран (один раз после запуска или после минуты вне). */
    var nadoSprosit = true
    // elapsedRealtime, so changing the phone's clock does not open the lock; 0 = not away
    private var ushliV = 0L

    fun sprosit(activity: Activity) {
        val km = activity.getSystemService(KeyguardManager::class.java)
        if (km == null || !km.isDeviceSecure) {
            bezBlokirovki = true
            otkryto = true
            return
        }
        bezBlokirovki = false
        @Suppress("DEPRECATION")
        val zapros = km.createConfirmDeviceCredentialIntent("Штамп", "Подтвердите, что это вы")
        if (zapros == null) { bezBlokirovki = true; otkryto = true; return }
        @Suppress("DEPRECATION")
        activity.startActivityForResult(zapros, KOD)
    }

    fun otvet(kod: Int, rezultat: Int) {
        if (kod != KOD) return
        if (rezultat == Activity.RESULT_OK) {
            otkryto = true
            // time spent in the prompt itself is not time away
            ushliV = 0L
        }
    }

    fun ushli() {
        ushliV = SystemClock.elapsedRealtime()
    }

    fun vernulis() {
        val byli = ushliV
        ushliV = 0L
        if (byli == 0L) return
        if (SystemClock.elapsedRealtime() - byli > MINUTA) {
            otkryto = false
            nadoSprosit = true
        }
    }
}
