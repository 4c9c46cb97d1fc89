/*
 * Starts the app: onCreate initializes PDF support and the app's stores, applies the first stored
 * profile, handles the launching intent, schedules background and reminder work, asks for
 * notification permission on API 33+, checks quietly for updates and sets the Compose UI. Later
 * lifecycle callbacks feed the same shared objects: onResume and onPause toggle
 * FonovayaProverka.ekranOtkryt, onStop and onResume bracket Zamok, and onNewIntent sends new
 * intents through vhodyashchiy.
 */
package ru.valrevia.shtamp

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class GlavnayaActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // PDFBox reads its fonts through the app's assets: pages are drawn before any save.
        com.tom_roush.pdfbox.android.PDFBoxResourceLoader.init(applicationContext)
        Otchety.zapustit(this)
        Hranilishche.zagruzit(this)
        // Only the first profile is applied; with no profiles Sostoyanie.profil keeps whatever
        // value it already had.
        Hranilishche.profili().firstOrNull()?.let { Sostoyanie.profil = it }
        Rasstanovki.zagruzit(this)
        Otchety.zapusk(this)
        // The intent is handled before setContent, so any tab choice or Uri in Sostoyanie is
        // already set when the Compose content is created.
        vhodyashchiy(intent)
        FonovayaProverka.zaplanirovat(this)
        Napominaniya.vosstanovit(this)
        Ecp.zapusk(this)
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so no request is made
        // there.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 11)
        }
        Obnovlenie.proverit(this, tikho = true, chashche = true)
        setContent { PriloszhenieApp() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        vhodyashchiy(intent)
    }

    override fun onResume() {
        super.onResume()
        // экран открыт
        FonovayaProverka.ekranOtkryt = true
        Zamok.vernulis()
        // замок закрыт и код нужно спросить — спрашиваем один раз
        if (!Zamok.otkryto && Zamok.nadoSprosit) {
            // The flag is cleared before asking, so later resumes do not ask again until something
            // sets nadoSprosit back to true.
            Zamok.nadoSprosit = false
            Zamok.sprosit(this)
        }
        // тихая проверка обновлений
        Obnovlenie.proverit(this, tikho = true)
    }

    override fun onPause() {
        super.onPause()
        FonovayaProverka.ekranOtkryt = false
    }

    override fun onStop() {
        super.onStop()
        Zamok.ushli()
    }

    @Deprecated("системный экран PIN на Android 8–9")
    override fun onActivityResult(kod: Int, rezultat: Int, data: Intent?) {
        super.onActivityResult(kod, rezultat, data)
        // Every result is forwarded whatever its request code; Zamok.otvet receives the code to
        // tell its own results apart.
        Zamok.otvet(kod, rezultat)
    }

    private fun vhodyashchiy(intent: Intent?) {
        // A null intent or a missing extra both give false, so neither starts an update check.
        if (intent?.getBooleanExtra("obnovit", false) == true) {
            // запрошено обновление — вкладка 4 и проверка
            Sostoyanie.vkladka = 4
            Obnovlenie.proverit(this, chashche = true)
        }
        val uri = when (intent?.action) {
            Intent.ACTION_VIEW -> intent?.data
            // API 33 added the typed getParcelableExtra; older versions use the deprecated untyped
            // call.
            Intent.ACTION_SEND -> if (Build.VERSION.SDK_INT >= 33)
                intent?.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            else @Suppress("DEPRECATION") intent?.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            else -> null
        }
        // An intent without a Uri leaves any earlier zhdetUri in place rather than clearing it.
        if (uri != null) Sostoyanie.zhdetUri = uri
    }
}
