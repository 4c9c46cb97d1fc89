/*
 * Keeps the user's signature and seal elements in a Compose state list, so screens redraw when it
 * changes. Each element's fields go to one JSON list file, and its picture goes to its own
 * encrypted `<id>.bin` file. Call `zagruzit` first to fill the list from disk. `dobavit`,
 * `izmenit` and `udalit` then change the list and rewrite the whole JSON through `sohranit`.
 * `kartinka` and `png` first check the in-memory map of temporary pictures, then fall back to
 * decrypting the element's file.
 */
package ru.valrevia.shtamp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.compose.runtime.mutableStateListOf
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Подписи и печати по профилям. Картинки лежат только в телефоне, зашифрованы ключом из
 * Android Keystore (AES/GCM); список — elementy.json рядом с ними.
 */
object Hranilishche {
    /**
     * Keystore alias read by `klyuch`. If this value changes, a new key is created and existing
     * `.bin` files no longer decrypt, because the GCM tag check fails.
     */
    private const val KLYUCH = "shtamp_elementy"
    private const val SHIFR = "AES/GCM/NoPadding"

    /**
     * The order is the JSON order from the last load, followed by elements added since.
     */
    val elementy = mutableStateListOf<Element>()

    // Временные картинки (текст, фрагменты, заплатки) живут только в памяти процесса.
    private val vremennye = ConcurrentHashMap<String, Bitmap>()

    /**
     * `mkdirs` runs on every path lookup, so the folder exists before any read or write.
     */
    private fun papka(c: Context) = File(c.filesDir, "elementy").apply { mkdirs() }
    private fun spisok(c: Context) = File(papka(c), "elementy.json")
    private fun faylKartinki(c: Context, id: String) = File(papka(c), "$id.bin")

    fun zagruzit(c: Context) {
        val f = spisok(c)
        // A missing list file gives an empty list. Malformed JSON, a missing key, or a `tip` name
        // unknown to `Tip.valueOf` throws instead.
        val a = if (f.exists()) JSONArray(f.readText()) else JSONArray()
        // Clearing first means a repeated load replaces the entries instead of duplicating them.
        elementy.clear()
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            elementy.add(Element(o.getString("id"), Tip.valueOf(o.getString("tip")), o.getString("imya"),
                o.getString("profil"), o.getDouble("shirinaMm").toFloat(), o.getInt("wPx"), o.getInt("hPx")))
        }
    }

    /** Профили в порядке появления элементов. */
    fun profili(): List<String> = elementy.map { it.profil }.distinct()

    fun dobavit(c: Context, tip: Tip, imya: String, profil: String, bitmap: Bitmap): Element {
        // Width in millimetres comes from the type, not the bitmap. Pixel size is stored so the
        // list holds dimensions without decoding the image.
        val e = Element("e-" + UUID.randomUUID(), tip, imya, profil, tip.shirinaMm, bitmap.width, bitmap.height)
        // The picture file is written before the list is changed. If writing throws, no entry is
        // added.
        faylKartinki(c, e.id).writeBytes(zashifrovat(vPng(bitmap)))
        elementy.add(e)
        sohranit(c)
        return e
    }

    fun izmenit(c: Context, element: Element) {
        val i = elementy.indexOfFirst { it.id == element.id }
        // An id that is not in the list is ignored and nothing is saved.
        if (i < 0) return
        elementy[i] = element
        sohranit(c)
    }

    fun udalit(c: Context, element: Element) {
        // Every entry with that id is removed, and the file is deleted whether or not an entry was
        // found.
        elementy.removeAll { it.id == element.id }
        faylKartinki(c, element.id).delete()
        sohranit(c)
    }

    /** Временная картинка (не сохраняется): её id читает kartinka. */
    fun vremennyy(bitmap: Bitmap, prefix: String = "t-"): String {
        // Ids are a prefix plus a random UUID; saved elements use `e-`, so the two kinds share one
        // id space.
        val id = prefix + UUID.randomUUID()
        vremennye[id] = bitmap
        return id
    }

    fun kartinka(c: Context, id: String): Bitmap? {
        // Temporary pictures win over files with the same id.
        vremennye[id]?.let { return it }
        val png = png(c, id) ?: return null
        // `decodeByteArray` returns null when the bytes are not an image.
        return BitmapFactory.decodeByteArray(png, 0, png.size)
    }

    fun png(c: Context, id: String): ByteArray? {
        // A temporary bitmap is PNG-encoded again on every call.
        vremennye[id]?.let { return vPng(it) }
        val f = faylKartinki(c, id)
        // Unknown ids give null rather than an exception.
        if (!f.exists()) return null
        return rasshifrovat(f.readBytes())
    }

    private fun sohranit(c: Context) {
        val a = JSONArray()
        // The width is stored as a double because `JSONObject` keeps numbers that way; `zagruzit`
        // reads it back with `getDouble().toFloat()`.
        for (e in elementy) a.put(JSONObject().put("id", e.id).put("tip", e.tip.name).put("imya", e.imya)
            .put("profil", e.profil).put("shirinaMm", e.shirinaMm.toDouble()).put("wPx", e.wPx).put("hPx", e.hPx))
        // write then rename, so a crash mid-write keeps the old list
        val vr = File(papka(c), "elementy.json.tmp")
        vr.writeText(a.toString())
        vr.renameTo(spisok(c))
    }

    /**
     * PNG is lossless, so Android ignores the quality value 100.
     */
    private fun vPng(b: Bitmap): ByteArray =
        ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    // Ключ создаётся в Keystore один раз и никогда его не покидает.
    @Synchronized
    private fun klyuch(): SecretKey {
        // `AndroidKeyStore` must be loaded, with a null parameter, before `getKey` works.
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (ks.getKey(KLYUCH, null) as? SecretKey)?.let { return it }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // The key's purposes, block mode and padding must match `SHIFR`, or `Cipher.init` rejects
        // the key.
        gen.init(KeyGenParameterSpec.Builder(KLYUCH, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build())
        return gen.generateKey()
    }

    // Файл: 12 байт IV, затем шифротекст с тегом.
    private fun zashifrovat(dannye: ByteArray): ByteArray {
        val s = Cipher.getInstance(SHIFR)
        s.init(Cipher.ENCRYPT_MODE, klyuch())
        // The cipher picks the IV at `init`, so each file gets its own IV. It goes in front so
        // `rasshifrovat` can recover it. Example: a 100-byte PNG plus a 16-byte tag gives 12 + 100
        // + 16 = 128 bytes.
        return s.iv + s.doFinal(dannye)
    }

    private fun rasshifrovat(fayl: ByteArray): ByteArray {
        val s = Cipher.getInstance(SHIFR)
        // The first 12 bytes are the IV and the tag is 128 bits. `doFinal` checks the tag over the
        // rest and throws if the file was changed or another key is used.
        s.init(Cipher.DECRYPT_MODE, klyuch(), GCMParameterSpec(128, fayl, 0, 12))
        return s.doFinal(fayl, 12, fayl.size - 12)
    }
}
