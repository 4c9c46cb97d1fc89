package ru.valrevia.shtamp

import android.content.Context
import android.graphics.BitmapFactory
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

// Облачная копия подписей и печатей: элементы с картинками — в JSON, шифруем ключом из пароля
// (PBKDF2 + AES-GCM) и заливаем на сервер. Сервер видит только шифр: без пароля копию не прочесть.
object Oblako {

    private const val SOL = 16
    private const val IV = 12
    private const val KRUGOV = 100_000

    private fun klyuch(parol: String, sol: ByteArray) = SecretKeySpec(
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(parol.toCharArray(), sol, KRUGOV, 256)).encoded, "AES")

    /** Залить копию; вернуть, сколько элементов ушло. */
    fun zalit(c: Context, parol: String): Int {
        val spisok = JSONArray()
        for (e in Hranilishche.elementy.toList()) {
            // Элемент без картинки восстановить нечем — не берём.
            val png = Hranilishche.png(c, e.id) ?: continue
            spisok.put(JSONObject().put("tip", e.tip.name).put("imya", e.imya).put("profil", e.profil)
                .put("shirinaMm", e.shirinaMm.toDouble()).put("png", Base64.getEncoder().encodeToString(png)))
        }
        val dannye = JSONObject().put("elementy", spisok).toString().toByteArray(Charsets.UTF_8)
        // Соль и iv — в начале файла: они не секрет, а без них не расшифровать.
        val sol = ByteArray(SOL).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(IV).also { SecureRandom().nextBytes(it) }
        val shifr = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, klyuch(parol, sol), GCMParameterSpec(128, iv))
        }.doFinal(dannye)
        val f = File(c.cacheDir, "kopiya.shtamp")
        try {
            f.writeBytes(sol + iv + shifr)
            DdSluzhba.zalitKopiyu(c, f)
        } finally { f.delete() }
        return spisok.length()
    }

    /** Скачать копию, расшифровать и вернуть элементы в хранилище; вернуть их число. */
    fun vosstanovit(c: Context, parol: String): Int {
        val vse = DdSluzhba.skachatKopiyu(c)
        if (vse.size < SOL + IV + 16) throw IllegalStateException("Облачная копия повреждена")
        val sol = vse.copyOfRange(0, SOL)
        val iv = vse.copyOfRange(SOL, SOL + IV)
        val dannye = try {
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, klyuch(parol, sol), GCMParameterSpec(128, iv))
            }.doFinal(vse, SOL + IV, vse.size - SOL - IV)
        } catch (e: AEADBadTagException) {
            // GCM не сошёлся — значит, пароль не тот (или копия испорчена).
            throw IllegalStateException("Неверный пароль — копию не расшифровать")
        }
        val spisok = JSONObject(String(dannye, Charsets.UTF_8)).getJSONArray("elementy")
        var n = 0
        for (i in 0 until spisok.length()) {
            val o = spisok.getJSONObject(i)
            val png = Base64.getDecoder().decode(o.getString("png"))
            val bmp = BitmapFactory.decodeByteArray(png, 0, png.size) ?: continue
            val e = Hranilishche.dobavit(c, Tip.valueOf(o.getString("tip")), o.getString("imya"), o.getString("profil"), bmp)
            // Ширину, заданную пользователем, возвращаем как была.
            val shir = o.optDouble("shirinaMm", e.shirinaMm.toDouble()).toFloat()
            if (shir != e.shirinaMm) Hranilishche.izmenit(c, e.copy(shirinaMm = shir))
            n++
        }
        return n
    }
}
