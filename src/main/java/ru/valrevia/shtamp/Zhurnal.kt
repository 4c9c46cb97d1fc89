package ru.valrevia.shtamp

import android.content.Context
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Журнал документа: что поставлено, на сколько страниц, из какого файла что получилось.
 *
 * Файл узнаётся по SHA-256 содержимого, а не по имени: копия в архиве («имя (2).pdf»),
 * переименованная или перенесённая, находит свою историю.
 */
object Zhurnal {
    class Zapis(val vremya: Long, val ishodnyy: String, val gotovyy: String, val chto: String, val stranic: Int)

    private fun fayl(c: Context) = File(c.filesDir, "zhurnal.json")

    private fun vse(c: Context): JSONArray =
        fayl(c).takeIf { it.exists() }?.let { JSONArray(it.readText()) } ?: JSONArray()

    private fun sha(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { vh ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = vh.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Вызывают редактор и пакетная подпись, когда готовый файл сделан. */
    @Synchronized
    fun zapisat(c: Context, ishodnyy: File, gotovyy: File, chto: String, stranic: Int) {
        val z = vse(c).put(JSONObject()
            .put("vremya", System.currentTimeMillis())
            .put("ishodnyy", ishodnyy.name)
            .put("gotovyy", gotovyy.name)
            // The source may already be gone (a temporary copy); the entry is still kept by the result.
            .put("shaIshodnogo", if (ishodnyy.isFile) sha(ishodnyy) else "")
            .put("sha", sha(gotovyy))
            .put("chto", chto)
            .put("stranic", stranic))
        fayl(c).writeText(z.toString())
    }

    /** Записи файла — или всех файлов папки, — где он готовый или исходный; свежие сверху. */
    @Synchronized
    fun dlya(c: Context, f: File): List<Zapis> {
        val svoi = f.walkTopDown().filter { it.isFile }.map { sha(it) }.toSet()
        val z = vse(c)
        return (0 until z.length()).map { z.getJSONObject(it) }
            .filter { it.optString("sha") in svoi || it.optString("shaIshodnogo") in svoi }
            .map {
                Zapis(it.optLong("vremya"), it.optString("ishodnyy"), it.optString("gotovyy"),
                    it.optString("chto"), it.optInt("stranic"))
            }
            .sortedByDescending { it.vremya }
    }
}
