package ru.valrevia.shtamp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import org.json.JSONObject

/**
 * Периодическая проверка релизов в фоне (раз в 6 часов, при наличии сети).
 * Если найдено новое обновление — скачивает его и предлагает установить уведомлением;
 * если включена автоустановка и экран приложения не открыт — ставит сразу.
 */
object FonovayaProverka {

    private const val ID_ZADANIYA = 4242
    private const val KANAL = "obnovleniya"
    /**
     * 6 h × 60 min × 60 s × 1000 ms = 21 600 000 ms between runs.
     */
    private val RAZ_V_MS = 6 * 60 * 60L * 1000

    fun zaplanirovat(c: Context) {
        val js = c.getSystemService(JobScheduler::class.java) ?: return
        // уже запланировано — второй раз не ставим
        if (js.allPendingJobs.any { it.id == ID_ZADANIYA }) return
        val zadanie = JobInfo.Builder(ID_ZADANIYA, ComponentName(c, Zadanie::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(RAZ_V_MS)
            .setPersisted(true)
            .build()
        js.schedule(zadanie)
    }

    /** Экран приложения открыт — пока true, фон не ставит обновление молча, а уведомляет. */
    @Volatile var ekranOtkryt: Boolean = false

    fun uvedomit(c: Context, zag: String, tekst: String) {
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(KANAL, "Обновления", NotificationManager.IMPORTANCE_DEFAULT))
        val vhod = Intent(c, GlavnayaActivity::class.java).putExtra("obnovit", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 7 and FLAG_UPDATE_CURRENT make every call reuse one PendingIntent and
        // refresh its extras instead of creating a new one.
        val nazhatie = PendingIntent.getActivity(
            c, 7, vhod,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val uvedomlenie = Notification.Builder(c, KANAL)
            .setSmallIcon(R.drawable.ic_uvedomlenie)
            .setContentTitle(zag)
            .setContentText(tekst)
            .setContentIntent(nazhatie)
            .setAutoCancel(true)
            .build()
        // The fixed id makes each new notification replace the previous one rather than stack up.
        try { nm.notify(900002, uvedomlenie) } catch (_: SecurityException) { /* нет POST_NOTIFICATIONS */ }
    }

    class Zadanie : JobService() {
        override fun onStartJob(p: JobParameters): Boolean {
            // onStartJob is called on the main thread, so the network work and download run on a
            // separate thread.
            Thread {
                val c = applicationContext
                try {
                    Otchety.otoslat(c) // заодно дослать накопленные отчёты
                    // Only releases with kod above 17 are counted; the last one in list order is
                    // the one downloaded.
                    val novyye = Obnovlenie.sprosit().filter { it.kod > 17 }
                    val poslednyaya = novyye.lastOrNull()
                    if (poslednyaya != null) {
                        val apk = Obnovlenie.skachat(c, poslednyaya, false)
                        // While the app screen is open, the update is never installed silently;
                        // the user gets a notification instead.
                        if (Obnovlenie.avtoUstanovka(c) && !ekranOtkryt) {
                            Obnovlenie.postavit(c, apk, poslednyaya) // экран приложения не открыт — ставим сразу
                        } else {
                            uvedomit(c, "Штамп ${poslednyaya.imya} готов к установке",
                                "Новых версий: ${novyye.size}. Нажмите, чтобы обновить.")
                        }
                    }
                    // Фоновая проверка отработала — пишем событие.
                    Otchety.sobytie(c, "fon", JSONObject().put("novyh", novyye.size))
                } catch (t: Throwable) {
                    Otchety.oshibka(c, "fon", t)
                }
                // This runs after both success and failure; false means the run is not retried, so
                // the next attempt waits for the next period.
                jobFinished(p, false)
            }.start()
            // true keeps the job alive until jobFinished is called from the thread.
            return true // работаем асинхронно
        }
        /**
         * true asks the system to reschedule; the started thread is not interrupted here.
         */
        override fun onStopJob(p: JobParameters): Boolean = true
    }

    /**
     * После обновления приложения (MY_PACKAGE_REPLACED) заново планирует фоновую проверку
     * и сообщает о новой версии уведомлением.
     */
    class Obnovleno : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // Any other action is ignored, so the job is only rescheduled after this app itself is
            // replaced.
            if (i.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
            zaplanirovat(c)
            uvedomit(c, "Штамп обновлён до 1.6",
                "Откройте, чтобы посмотреть, что нового.")
        }
    }
}
