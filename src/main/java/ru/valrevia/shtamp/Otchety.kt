package ru.valrevia.shtamp

import android.app.Activity
import android.content.Context
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Отчёты разработчику — только с согласия (переключатель на «Ещё»). Пока включены, события и
 * ошибки копятся в журнале otchety.json и уходят приёмнику отчётов. В журнал не попадают имена
 * файлов, тексты документов, подписи и печати: у ошибок — только класс и строки кода, без сообщения.
 */
object Otchety {
    private val ADRES get() = System.getProperty("shtamp.otchety", "https://otchety.example/api/v1")
    private const val MAKS = 500 // старые события вытесняются, журнал не растёт без конца

    private var sessiya = ""

    private fun prefs(c: Context) = c.getSharedPreferences("otchety", 0)
    private fun zhurnal(c: Context) = File(c.filesDir, "otchety.json")

    /** Падения приложения тоже пишутся в журнал, затем передаются прежнему обработчику. */
    fun zapustit(activity: Activity) {
        val c = activity.applicationContext
        val prezhniy = Thread.getDefaultUncaughtExceptionHandler()
        if (prezhniy is Lovushka) return // уже стоит (activity создаётся заново)
        Thread.setDefaultUncaughtExceptionHandler(Lovushka(c, prezhniy))
    }

    private class Lovushka(val c: Context, val prezhniy: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            runCatching { oshibka(c, "padenie", e) }
            prezhniy?.uncaughtException(t, e)
        }
    }

    /** Запуск приложения: новая сессия в журнале. */
    fun zapusk(activity: Activity) {
        if (vklyucheny(activity)) otmetitSessiyu(activity)
    }

    fun otmetitSessiyu(c: Context) {
        sessiya = UUID.randomUUID().toString().take(8)
        sobytie(c, "sessiya", JSONObject().put("sdk", Build.VERSION.SDK_INT).put("kod", 17))
    }

    fun vklyucheny(c: Context): Boolean = prefs(c).getBoolean("vklyucheny", false)

    fun sohranit(c: Context, v: Boolean) {
        prefs(c).edit().putBoolean("vklyucheny", v).apply()
        // выключили — накопленное не храним и не отправляем
        if (!v) synchronized(this) { zhurnal(c).delete() }
    }

    fun vklyuchit(c: Context, v: Boolean) = sohranit(c, v)

    /** Номер установки: случайный, создаётся один раз. */
    fun ustroystvo(c: Context): String {
        val p = prefs(c)
        p.getString("ustroystvo", null)?.let { return it }
        val n = UUID.randomUUID().toString().replace("-", "").take(12)
        p.edit().putString("ustroystvo", n).apply()
        return n
    }

    fun sobytie(c: Context, imya: String, dannye: JSONObject) {
        if (!vklyucheny(c)) return
        zapisat(c, JSONObject().put("imya", imya).put("dannye", dannye))
    }

    fun oshibka(c: Context, gde: String, t: Throwable) {
        if (!vklyucheny(c)) return
        // the message can hold a path or a file name, so only the class and the code lines go
        val stek = JSONArray()
        t.stackTrace.take(20).forEach { stek.put("${it.className}.${it.methodName}:${it.lineNumber}") }
        zapisat(c, JSONObject().put("imya", "oshibka").put("gde", gde)
            .put("klass", t.javaClass.name).put("stek", stek))
    }

    @Synchronized
    private fun zapisat(c: Context, o: JSONObject) {
        o.put("vremya", System.currentTimeMillis()).put("sessiya", sessiya)
        val a = chitat(c)
        a.put(o)
        val ostatok = JSONArray()
        for (i in maxOf(0, a.length() - MAKS) until a.length()) ostatok.put(a.get(i))
        zhurnal(c).writeText(ostatok.toString())
    }

    private fun chitat(c: Context): JSONArray {
        val f = zhurnal(c)
        return if (f.exists()) runCatching { JSONArray(f.readText()) }.getOrDefault(JSONArray()) else JSONArray()
    }

    private val otsylka = Any()

    /** Дослать накопленное приёмнику; отправленное убирается из журнала. */
    fun otoslat(c: Context): Boolean = synchronized(otsylka) {
        if (!vklyucheny(c)) return true
        // the log is not held locked during the send: events keep being written meanwhile
        val a = synchronized(this) { chitat(c) }
        if (a.length() == 0) return true
        val ok = runCatching {
            poslat("$ADRES/otchety", JSONObject().put("ustroystvo", ustroystvo(c)).put("sobytiya", a))
        }.getOrDefault(false)
        if (ok) synchronized(this) {
            // events written while sending stay for the next time
            val teper = chitat(c)
            val ostatok = JSONArray()
            for (i in a.length() until teper.length()) ostatok.put(teper.get(i))
            zhurnal(c).writeText(ostatok.toString())
        }
        ok
    }

    /** Отчёт (журнал и номер установки) на этот адрес через приёмник. */
    suspend fun otpravit(c: Context, poluchatel: String): Boolean = withContext(Dispatchers.IO) {
        val otchet = synchronized(this@Otchety) {
            JSONObject().put("poluchatel", poluchatel.trim()).put("ustroystvo", ustroystvo(c))
                .put("sdk", Build.VERSION.SDK_INT).put("kod", 17).put("sobytiya", chitat(c))
        }
        runCatching { poslat("$ADRES/pismo", otchet) }.getOrDefault(false)
    }

    private fun poslat(adres: String, telo: JSONObject): Boolean {
        val s = URL(adres).openConnection() as HttpURLConnection
        try {
            s.connectTimeout = 15_000
            s.readTimeout = 30_000
            s.requestMethod = "POST"
            s.doOutput = true
            s.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            s.outputStream.use { it.write(telo.toString().toByteArray()) }
            return s.responseCode in 200..299
        } finally {
            s.disconnect()
        }
    }
}
