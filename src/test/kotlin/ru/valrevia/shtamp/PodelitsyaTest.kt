/*
 * Checks the two share actions on the screen behind «Ещё». The link action sends plain text
 * containing a download link. The file action sends the installed package through the app's
 * content provider. Each action starts a chooser. vybor takes the next started activity from
 * Robolectric, asserts it is a chooser and returns the intent wrapped inside it.
 */
package ru.valrevia.shtamp

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.valrevia.shtamp.stubs.KlyuchiTelefona
import java.io.File

// J19: «Поделиться приложением» — ссылка и файл приложения уходят через выбор приложения.
@RunWith(AndroidJUnit4::class)
class PodelitsyaTest {
    init { KlyuchiTelefona.ustanovit() }
    @get:Rule val compose = createAndroidComposeRule<GlavnayaActivity>()

    private fun vybor(): Intent {
        val i = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, i.action)
        // The untyped getter is deprecated on newer APIs, so the warning is suppressed.
        @Suppress("DEPRECATION") return i.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test fun ssylkaIFayl() {
        val a = compose.activity
        // the installed package, as Android would have it
        val apk = File(a.applicationInfo.sourceDir)
        // The package file may be missing under Robolectric. In that case 3000 bytes are written
        // there, so the provider has something to serve and its size is known.
        if (!apk.exists()) apk.apply { parentFile?.mkdirs() }.writeBytes(ByteArray(3000) { (it % 251).toByte() })
        compose.onNode(hasText("Ещё") and hasClickAction()).performClick()

        compose.onNodeWithText("Ссылка").performScrollTo().performClick()
        val s = vybor()
        assertEquals(Intent.ACTION_SEND, s.action)
        assertTrue(s.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://app.example/download/"))

        compose.onNodeWithText("Файл").performScrollTo().performClick()
        val f = vybor()
        assertEquals("application/vnd.android.package-archive", f.type)
        @Suppress("DEPRECATION") val uri = f.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream URI must come from the app's own provider authority.
        assertEquals("ru.valrevia.shtamp.fayly", uri.authority)
        // the provider serves a copy of the package: same size
        a.contentResolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // The provider's SIZE column must equal the file's length, which is 3000 when the test
            // wrote the file.
            assertEquals(apk.length(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
    }
}
