package ru.valrevia.shtamp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.valrevia.shtamp.stubs.KlyuchiTelefona
import java.io.File

// Хранилище подписей и печатей: переживает перезапуск, картинки на диске зашифрованы.
@RunWith(AndroidJUnit4::class)
class HranilishcheTest {
    private val c: Context = ApplicationProvider.getApplicationContext()

    // elementy is Compose state: its change notice is posted to the main looper; run it before
    // Robolectric drops the looper's queue, or Compose in later tests of this JVM never gets idle
    @After fun izveshcheniya() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun elementPerezhivaetZagruzkuIZashifrovan() {
        KlyuchiTelefona.ustanovit()
        Hranilishche.zagruzit(c)
        val bmp = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val e = Hranilishche.dobavit(c, Tip.PECHAT, "Круглая", "ИП Петров", bmp)
        val drugoy = Hranilishche.dobavit(c, Tip.PODPIS, "Подпись", "Мои", bmp)

        Hranilishche.elementy.clear()
        Hranilishche.zagruzit(c)
        assertEquals(listOf(e, drugoy), Hranilishche.elementy.toList())
        assertEquals(listOf("ИП Петров", "Мои"), Hranilishche.profili())
        assertEquals(Color.RED, Hranilishche.kartinka(c, e.id)!!.getPixel(10, 10))

        // on disk only encrypted bytes: no PNG signature, nothing decodes
        val fayly = c.filesDir.walk().filter { it.isFile && it.readBytes().size > 40 && !it.name.endsWith(".json") }.toList()
        assertTrue(fayly.isNotEmpty())
        for (f in fayly) {
            val b = f.readBytes()
            assertFalse(b.copyOf(4).contentEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())))
            assertNull(BitmapFactory.decodeByteArray(b, 0, b.size))
        }

        // a change and a deletion are kept too; a temporary picture never reaches the disk
        Hranilishche.izmenit(c, e.copy(shirinaMm = 42f))
        Hranilishche.udalit(c, drugoy)
        val vr = Hranilishche.vremennyy(bmp)
        assertTrue(vr.startsWith("t-"))
        assertEquals(Color.RED, Hranilishche.kartinka(c, vr)!!.getPixel(0, 0))
        Hranilishche.zagruzit(c)
        assertEquals(listOf(e.copy(shirinaMm = 42f)), Hranilishche.elementy.toList())
        assertNull(Hranilishche.png(c, drugoy.id))
        assertEquals(1, c.filesDir.walk().count { it.isFile && !it.name.endsWith(".json") })
    }
}
