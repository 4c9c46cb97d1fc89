/*
 * Checks an update server for newer builds of the app, downloads the newest one into the cache
 * folder and hands it to the Android PackageInstaller. The flow runs in this order: proverit calls
 * sprosit on a worker thread, then skachatIPostavit runs skachat and postavit in sequence, and
 * UstanovkaPriemnik receives the session result. Screen state is held in Compose mutable states,
 * and every write to it is posted to the main looper through naGlavnom or a Handler. The flags
 * idet and poslednyayaProverka stop overlapping runs. The "obnovlenie" preferences hold the
 * auto-install switch, the code being installed and the last code seen.
 */
package ru.valrevia.shtamp

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

// Адрес сайта обновлений — настройка (свойство shtamp.obnovleniya), читается при каждом обращении.
private val BAZA_SITA get() = System.getProperty("shtamp.obnovleniya", "https://updates.example/oazis/shtamp")

/**
 * Автообновление.
 *
 * Спрашиваем сервер и сравниваем versionCode. Если новее — скачиваем сами,
 * проверяем размер и SHA-256 и отдаём установщику Android.
 *
 * Скачивание возобновляемое: если связь оборвалась — продолжим с места,
 * а не с нуля.
 */
object Obnovlenie {

    // ─── Состояние для экрана ───

    enum class Etap(val tekst: String) {
        NICHEGO(""),
        PROVERYAYU("Проверяю обновления…"),
        EST("Есть обновление"),
        KACHAYU("Скачиваю…"),
        SVERYAYU("Проверяю файл…"),
        STAVLYU("Устанавливаю…"),
        ZHDU("Подтвердите установку в окне Android"),
        GOTOVO("Установлено — приложение перезапустится"),
        POSLEDNYAYA("У вас последняя версия"),
        /**
         * The label is generic; the detail text shown with it goes into oshibka.
         */
        OSHIBKA("Не получилось")
    }

    // One entry of the server list. A razmer of 0 or an empty sha256 makes proveren skip that
    // particular check.
    data class Versiya(
        val kod: Int,
        val imya: String,
        val kogda: String,
        val fayl: String,
        val razmer: Long,
        val sha256: String,
        val chto: List<String>
    )

    // Every assignment to this and the states below happens inside a main-looper post, so Compose
    // reads them on the main thread only.
    var etap by mutableStateOf(Etap.NICHEGO)
    var oshibka by mutableStateOf("")
    // Sorted ascending by kod in sprosit, so novye.last() is always the highest build.
    var vse by mutableStateOf<List<Versiya>>(emptyList())      // вся история
    var novye by mutableStateOf<List<Versiya>>(emptyList())    // новее нашей
    // skachano and vsego are byte counts; vsego can come from razmer when the server sends no
    // length.
    var skachano by mutableLongStateOf(0L)
    var vsego by mutableLongStateOf(0L)
    var skorost by mutableFloatStateOf(0f)                     // МБ/сек
    // Wall-clock time of the last successful check, for display. The throttle uses
    // poslednyayaProverka on the elapsedRealtime clock instead.
    var proveryaliV by mutableLongStateOf(0L)
    /** Идёт проверка — для надписи на кнопке. */
    val proveryaet get() = etap == Etap.PROVERYAYU

    // Всё, что меняет состояние экрана, — через главный поток.
    private val glavnyy = Handler(Looper.getMainLooper())
    // The Boolean that post returns is ignored by every caller.
    private fun naGlavnom(f: () -> Unit) = glavnyy.post(f)

    // ─── Галочка «ставить тихо» (по умолчанию ВКЛ) ───

    fun avtoUstanovka(c: Context): Boolean =
        c.getSharedPreferences("obnovlenie", Context.MODE_PRIVATE).getBoolean("avto", true)

    // apply writes asynchronously, so the value is visible in memory at once but reaches disk
    // later.
    fun zapomnitAvto(c: Context, da: Boolean) {
        c.getSharedPreferences("obnovlenie", Context.MODE_PRIVATE).edit()
            .putBoolean("avto", da).apply()
    }

    // mkdirs runs on every call, so callers can rely on the folder existing even after the cache
    // was cleared.
    private fun papka(c: Context) = File(c.cacheDir, "obnovleniya").apply { mkdirs() }

    // ─── Проверка: какие версии есть на сервере и какие новее нашей ───

    fun sprosit(): List<Versiya> {
        // The timestamp parameter makes every request URL unique, so, together with useCaches =
        // false, no cached copy of the list is returned.
        val ссылка = "$BAZA_SITA/istoriya-versiy.json?t=${System.currentTimeMillis()}"
        val svyaz = URL(ссылка).openConnection() as HttpURLConnection
        svyaz.connectTimeout = 15000; svyaz.readTimeout = 15000; svyaz.useCaches = false
        // An error HTTP status makes inputStream throw; proverit catches it and shows the
        // connection error.
        val dannye = svyaz.inputStream.bufferedReader().use { it.readText() }
        // Missing "versii", kod, imya or fayl throws a JSONException; kogda, razmer, sha256 and
        // chto fall back to defaults.
        val koren = JSONObject(dannye).getJSONArray("versii")
        return (0 until koren.length()).map { i ->
            val o = koren.getJSONObject(i)
            // When "chto" is absent, the range is 0 until 0 and the list is empty, so the !! below
            // is never reached.
            val chto = o.optJSONArray("chto")
            Versiya(
                kod = o.getInt("kod"),
                imya = o.getString("imya"),
                kogda = o.optString("kogda"),
                fayl = o.getString("fayl"),
                razmer = o.optLong("razmer", 0),
                sha256 = o.optString("sha256", ""),
                chto = (0 until (chto?.length() ?: 0)).map { j -> chto!!.getString(j) }
            )
        }.sortedBy { it.kod }
    }

    /** Спросить сервер. По умолчанию не чаще 10 минут. */
    fun proverit(c: Context, tikho: Boolean = false, chashche: Boolean = true) {
        // Skips the check while a download or install runs, so it cannot queue a second one.
        if (idet) return
        // Example: the last check was at 1,000,000 ms and now is 1,300,000 ms, so 300,000 <
        // 600,000 and the call returns. The > 0 test lets the very first call through, and
        // chashche = false bypasses the wait.
        if (chashche && SystemClock.elapsedRealtime() - poslednyayaProverka < 10 * 60_000L
            && poslednyayaProverka > 0) return
        // Stamped before the request, so a failed check also starts the ten-minute wait.
        poslednyayaProverka = SystemClock.elapsedRealtime()
        if (!tikho) naGlavnom { etap = Etap.PROVERYAYU; oshibka = "" }
        // Network work must stay off the main thread; results come back through naGlavnom.
        Thread {
            try {
                val versii = sprosit()
                // 17 — код этой сборки
                val novee = versii.filter { it.kod > 17 }
                // The stage is replaced only from idle or result stages, so a check finishing
                // during KACHAYU, STAVLYU or ZHDU does not overwrite that progress.
                naGlavnom {
                    vse = versii; novye = novee
                    proveryaliV = System.currentTimeMillis()
                    if (etap == Etap.PROVERYAYU || etap == Etap.NICHEGO
                        || etap == Etap.POSLEDNYAYA || etap == Etap.OSHIBKA) {
                        // Example: no newer builds on a silent check gives NICHEGO, so nothing is
                        // shown; on a manual check it gives POSLEDNYAYA.
                        etap = if (novee.isNotEmpty()) Etap.EST
                               else if (tikho) Etap.NICHEGO else Etap.POSLEDNYAYA
                    }
                }
                // The event is reported from the worker thread, not the main thread.
                Otchety.sobytie(c, "obnovlenie_proverka", JSONObject()
                    .put("novyh", novee.size).put("posled", novee.lastOrNull()?.imya ?: ""))
                // Нашли новое и включена автоустановка — качаем и ставим сами.
                if (novee.isNotEmpty() && avtoUstanovka(c)) {
                    // Passes the highest build. If an install is already running, skachatIPostavit
                    // returns without starting another.
                    skachatIPostavit(c, novee.last())
                }
            } catch (e: Exception) {
                // A silent check that fails leaves the screen as it was.
                naGlavnom {
                    if (!tikho) { etap = Etap.OSHIBKA; oshibka = "Нет связи с сервером обновлений" }
                }
            }
        }.start()
    }

    // ─── Скачивание вместе с установкой — ОДНА кнопка ───

    /** Скачать (с проверкой и возобновлением) и тут же поставить. */
    fun skachatIPostavit(c: Context, versiya: Versiya? = null) {
        // Called without an argument, it takes the newest entry of novye; with no newer build, it
        // does nothing.
        val v = versiya ?: novye.lastOrNull() ?: return
        // The test and the set happen under one lock, so two quick taps start only one worker.
        synchronized(this) { if (idet) return; idet = true }
        naGlavnom { oshibka = ""; etap = Etap.KACHAYU }
        Thread {
            try {
                // Any exception from the download, the checks or the session setup ends in OSHIBKA
                // with that exception's message.
                val apk = skachat(c, v, naEkrane = true)
                postavit(c, apk, v)
            } catch (e: Exception) {
                Otchety.oshibka(c, "obnovlenie", e)
                naGlavnom {
                    etap = Etap.OSHIBKA
                    oshibka = e.message ?: "Не скачалось — проверьте интернет и нажмите ещё раз"
                }
            } finally { idet = false }
        }.start()
    }

    // Returns a file that passed proveren, named by kod, so each build has its own final file and
    // its own part file.
    fun skachat(c: Context, v: Versiya, naEkrane: Boolean): File {
        val itog = File(papka(c), "shtamp-${v.kod}.apk")
        // A complete, checked file from an earlier run is reused with no network request.
        if (itog.exists() && proveren(itog, v)) return itog   // уже целёхонький
        val chast = File(papka(c), "shtamp-${v.kod}.apk.chast")
        // Removes every other file in the folder, such as files left from older builds.
        papka(c).listFiles()?.filter { it.name != itog.name && it.name != chast.name }?.forEach { it.delete() }

        val t0 = SystemClock.elapsedRealtime()
        // The size of the part file is the resume offset.
        var uzhe = if (chast.exists()) chast.length() else 0L
        val ссылка = URL("$BAZA_SITA/${v.fayl}")
        val svyaz = ссылка.openConnection() as HttpURLConnection
        svyaz.connectTimeout = 15000; svyaz.readTimeout = 60000
        if (uzhe > 0) svyaz.setRequestProperty("Range", "bytes=$uzhe-")  // продолжить с места
        val код = svyaz.responseCode
        // 416: the part file already reaches the end (the app was stopped before the rename), so it is
        // dropped and the build is fetched again from zero.
        if (код == 416) { svyaz.disconnect(); chast.delete(); return skachat(c, v, naEkrane) }
        // A 200 reply carries the whole file, so the offset resets and setLength(0) below
        // truncates the old part.
        if (код == 200) uzhe = 0   // Range не поддержан — пишем поверх с нуля
        else if (код != 206) throw IllegalStateException("Сервер ответил $код")
        // Example: a 5,000,000-byte remainder after 3,000,000 bytes already saved gives 8,000,000.
        // Without a length, razmer is used.
        val всего = svyaz.contentLengthLong.let { if (it > 0) it + uzhe else v.razmer }
        if (naEkrane) naGlavnom { etap = Etap.KACHAYU; vsego = всего; skachano = uzhe }

        // setLength cuts off anything past the offset and seek places new bytes right after the
        // kept ones.
        RandomAccessFile(chast, "rw").use { f ->
            f.setLength(uzhe); f.seek(uzhe)
            svyaz.inputStream.use { vhod ->
                val буфер = ByteArray(65536)
                // Starts at 0, so the first chunk always updates the screen.
                var poslednyayaOtrisovka = 0L
                while (true) {
                    val n = vhod.read(буфер); if (n < 0) break
                    f.write(буфер, 0, n); uzhe += n
                    val teper = SystemClock.elapsedRealtime()
                    // Progress is posted at most about every 150 ms, so the main queue is not
                    // flooded with one post per 64 KB chunk.
                    if (naEkrane && teper - poslednyayaOtrisovka > 150) {
                        val sec = (teper - t0) / 1000f
                        // The lambda gets a fixed copy, because uzhe keeps growing before the post
                        // runs.
                        val us = uzhe
                        naGlavnom {
                            skachano = us
                            // Example: 10,485,760 bytes counted at 4 s gives (10,485,760 /
                            // 1,048,576) / 4 = 2.5 MB/s. Under 0.3 s, the value is left unchanged.
                            if (sec > 0.3f) skorost = (us / 1048576f) / sec
                        }
                        poslednyayaOtrisovka = teper
                    }
                }
            }
        }
        if (naEkrane) naGlavnom { skachano = uzhe; etap = Etap.SVERYAYU }
        // A file that fails the checks is deleted, so the next attempt downloads it from zero
        // instead of resuming bad data.
        if (!proveren(chast, v)) {
            chast.delete()
            throw IllegalStateException("Файл скачался с ошибкой (не совпала проверочная сумма) — скачаю заново")
        }
        // The final name only ever appears for a file that passed proveren.
        chast.renameTo(itog)
        Otchety.sobytie(c, "obnovlenie_skachano",
            JSONObject().put("versiya", v.imya).put("bayt", uzhe)
                .put("sek", (SystemClock.elapsedRealtime() - t0) / 1000.0))
        return itog
    }

    // A wrong length returns false before any hashing. Example: razmer 8,000,000 against a
    // 7,999,000-byte file fails at once.
    private fun proveren(f: File, v: Versiya): Boolean {
        if (v.razmer > 0 && f.length() != v.razmer) return false
        if (v.sha256.isEmpty()) return true
        val дигест = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s -> val б = ByteArray(65536); while (true) { val n = s.read(б); if (n < 0) break; дигест.update(б, 0, n) } }
        // Each byte becomes two lowercase hex digits, and the expected hash is lowercased too, so
        // the case used by the server does not matter.
        return дигест.digest().joinToString("") { "%02x".format(it) } == v.sha256.lowercase()
    }

    // ─── PackageInstaller + приёмник ответа ───

    /** Отправить APK в установщик PackageInstaller. */
    fun postavit(c: Context, apk: File, v: Versiya) {
        naGlavnom { etap = Etap.STAVLYU }
        val pi = c.packageManager.packageInstaller
        // MODE_FULL_INSTALL replaces the whole app package with the written APK.
        val параметры = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        параметры.setAppPackageName(c.packageName)
        параметры.setSize(apk.length())
        // API 31+: просим обновить без подтверждения, если система позволит.
        if (Build.VERSION.SDK_INT >= 31) {
            // The system may still ask the user; that case arrives in the receiver as
            // STATUS_PENDING_USER_ACTION.
            параметры.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        // The session id also serves as the PendingIntent request code below, so each session gets
        // its own broadcast.
        val id = pi.createSession(параметры)
        pi.openSession(id).use { сессия ->
            // A failed write abandons the session, so no staged data stays behind in the system.
            try {
                сессия.openWrite("shtamp.apk", 0, apk.length()).use { ost ->
                    apk.inputStream().use { it.copyTo(ost) }
                    // fsync forces the written bytes to storage before commit.
                    сессия.fsync(ost)
                }
            } catch (e: Exception) { сессия.abandon(); throw e }
            val намерение = Intent(c, UstanovkaPriemnik::class.java).putExtra("versiya", v.imya)
            val флаги = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            val pending = PendingIntent.getBroadcast(c, id, намерение, флаги)
            // commit returns at once; the outcome arrives later as a broadcast to
            // UstanovkaPriemnik.
            сессия.commit(pending.intentSender)
        }
        // Запоминаем код версии, которую ставим.
        c.getSharedPreferences("obnovlenie", Context.MODE_PRIVATE).edit()
            .putInt("stavili_kod", v.kod).apply()
        Otchety.sobytie(c, "obnovlenie_ustanovka_start",
            JSONObject().put("versiya", v.imya).put("tiho", Build.VERSION.SDK_INT >= 31))
    }

    // Turns the installer's status broadcast into etap and oshibka and reports each result as an
    // event.
    class UstanovkaPriemnik : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // A missing status counts as STATUS_FAILURE, which ends in the else branch with a
            // generic message.
            val status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            val soobshchenie = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
            Otchety.sobytie(c, "obnovlenie_ustanovka", JSONObject()
                .put("status", status).put("soobshchenie", soobshchenie)
                .put("versiya", i.getStringExtra("versiya") ?: ""))
            when (status) {
                PackageInstaller.STATUS_SUCCESS ->
                    Handler(Looper.getMainLooper()).post { etap = Etap.GOTOVO }
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    // Нужно подтверждение в окне Android. Экран открыт — открываем
                    // окно сразу; в фоне — шлём уведомление.
                    @Suppress("DEPRECATION")
                    val vnutri = if (Build.VERSION.SDK_INT >= 33)
                        // EXTRA_INTENT holds the system confirmation screen; API 33 added the
                        // typed form of this call.
                        i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    else i.getParcelableExtra(Intent.EXTRA_INTENT)
                    if (vnutri != null) {
                        Handler(Looper.getMainLooper()).post { etap = Etap.ZHDU }
                        if (!FonovayaProverka.ekranOtkryt) {
                            FonovayaProverka.uvedomit(c,
                                "Штамп: обновление скачано",
                                "Нажмите, чтобы установить")
                        } else {
                            // Экран открыт прямо сейчас — стартуем окно сразу.
                            try {
                                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                                // receiver context.
                                c.startActivity(vnutri.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            } catch (e: Exception) {
                                FonovayaProverka.uvedomit(c,
                                    "Штамп: обновление готово",
                                    "Нажмите, чтобы установить")
                            }
                        }
                    }
                }
                else -> Handler(Looper.getMainLooper()).post {
                    etap = Etap.OSHIBKA
                    // Example: STATUS_FAILURE_STORAGE shows the storage message, and an unlisted
                    // code shows the system message after "Не установилось".
                    oshibka = when (status) {
                        PackageInstaller.STATUS_FAILURE_ABORTED ->
                            "Установку отменили — нажмите «Обновить» ещё раз"
                        PackageInstaller.STATUS_FAILURE_CONFLICT,
                        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                            "Android не принял обновление ($soobshchenie)"
                        PackageInstaller.STATUS_FAILURE_STORAGE ->
                            "Не хватает места в телефоне"
                        else -> "Не установилось: $soobshchenie"
                    }
                }
            }
        }
    }

    // ─── «Что нового» — после перезапуска один раз ───

    /** Если зашли в новую версию — вернуть её описание.
     *  Помечаем «виденная» = текущая, чтобы не показывать повторно. */
    fun chtoNovogoPosleObnovleniya(c: Context): Versiya? {
        // Compares the last seen build code with 17 to decide whether the app was just updated.
        val pr = c.getSharedPreferences("obnovlenie", Context.MODE_PRIVATE)
        val videl = pr.getInt("videl_kod", 0)
        val kodSborki = 17   // код этой сборки
        // Example: a stored 17 returns null on every later launch.
        if (videl == kodSborki) return null   // ничего не изменилось
        pr.edit().putInt("videl_kod", kodSborki).apply()
        // Example: a stored 0 (first run) saves 17 and returns null, while a stored 16 saves 17,
        // reports the change and returns the entry.
        if (videl == 0) return null       // первый запуск — не поздравляем
        Otchety.sobytie(c, "obnovleno", JSONObject().put("s", videl).put("na", kodSborki))
        // Отдаём пустое описание — только код и имя версии.
        return Versiya(kodSborki, "1.6", "", "", 0, "", emptyList())
    }

    // Holds elapsedRealtime milliseconds, where 0 means no check has run since the process
    // started.
    private var poslednyayaProverka = 0L
    /**
     * This flag is read and written from several threads. The check and the set in skachatIPostavit
     * are one step under the object's lock.
     */
    private var idet = false
}
