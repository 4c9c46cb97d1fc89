package ru.valrevia.shtamp

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

/**
 * Напоминания о файлах: хранятся в prefs "napominaniya", на каждое — будильник AlarmManager,
 * при срабатывании — уведомление с текстом. После перезапуска vosstanovit заводит их заново.
 */
object Napominaniya {
    private const val KANAL = "napominaniya"

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private fun prefs(c: Context) = c.getSharedPreferences("napominaniya", 0)
    private fun spisok(c: Context) = JSONArray(prefs(c).getString("spisok", "[]"))

    /**
     * Synchronized together with ubrat on the same object. Concurrent calls therefore cannot issue
     * the same id or overwrite each other's list.
     */
    @Synchronized
    fun postavit(c: Context, tekst: String, kogda: Long) {
        val p = prefs(c)
        // Ids start at 1 and only grow. Each id also serves as the alarm's request code, which
        // keeps the pending intents of different reminders apart.
        val id = p.getInt("sleduyushchiy", 1)
        val a = spisok(c).put(JSONObject().put("id", id).put("tekst", tekst).put("kogda", kogda))
        // apply writes asynchronously. The alarm is set without waiting for the write to reach
        // disk.
        p.edit().putInt("sleduyushchiy", id + 1).putString("spisok", a.toString()).apply()
        zavesti(c, id, tekst, kogda)
    }

    /** Будильники не переживают перезагрузку и обновление — заводим сохранённые заново. */
    fun vosstanovit(c: Context) {
        // A saved time already in the past fires at once when re-registered, because AlarmManager
        // triggers past times immediately.
        val a = spisok(c)
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            zavesti(c, o.getInt("id"), o.getString("tekst"), o.getLong("kogda"))
        }
    }

    private fun zavesti(c: Context, id: Int, tekst: String, kogda: Long) {
        val am = c.getSystemService(AlarmManager::class.java) ?: return
        // With the same request code, FLAG_UPDATE_CURRENT replaces the extras of an existing
        // intent. Re-registering from vosstanovit therefore does not create duplicates.
        val pi = PendingIntent.getBroadcast(c, id,
            Intent(c, Priemnik::class.java).putExtra("id", id).putExtra("tekst", tekst),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Exact alarms need the user's permission from API 31; without it an inexact one will do.
        if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms())
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, kogda, pi)
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, kogda, pi)
    }

    @Synchronized
    private fun ubrat(c: Context, id: Int) {
        val a = spisok(c)
        val ostatok = JSONArray()
        for (i in 0 until a.length()) if (a.getJSONObject(i).getInt("id") != id) ostatok.put(a.get(i))
        prefs(c).edit().putString("spisok", ostatok.toString()).apply()
    }

    class Priemnik : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // A missing id reads as 0. No reminder is issued id 0, so ubrat then removes nothing.
            val id = i.getIntExtra("id", 0)
            val tekst = i.getStringExtra("tekst") ?: return
            // сработавшее больше не заводим
            ubrat(c, id)
            val nm = c.getSystemService(NotificationManager::class.java) ?: return
            // Creating a channel that already exists does not create a second one, so this can run
            // on every reminder.
            nm.createNotificationChannel(NotificationChannel(KANAL, "Напоминания", NotificationManager.IMPORTANCE_DEFAULT))
            val vhod = PendingIntent.getActivity(c, id,
                Intent(c, GlavnayaActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val uvedomlenie = Notification.Builder(c, KANAL)
                .setSmallIcon(R.drawable.ic_uvedomlenie)
                .setContentTitle("Напоминание")
                .setContentText(tekst)
                .setContentIntent(vhod)
                .setAutoCancel(true)
                .build()
            // Notification ids are offset by 1000. For example, reminder 5 shows as notification
            // 1005.
            try { nm.notify(1000 + id, uvedomlenie) } catch (_: SecurityException) { /* нет POST_NOTIFICATIONS */ }
        }
    }
}
