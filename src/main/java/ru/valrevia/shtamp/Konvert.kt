package ru.valrevia.shtamp

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

// Перевод форматов, которые телефон сам не читает, на сервере (там LibreOffice).
object Konvert {
    /**
     * A getter, so the system property is read on every use and can be changed at runtime without
     * rebuilding.
     */
    private val ADRES get() = System.getProperty("shtamp.konvert", "https://konvert.example/api/v1")

    /** Ошибка с текстом для владельца (например, ответ сервера). */
    class Oshibka(message: String) : Exception(message)

    // Офисные семейства — как на экране перевода (EkranPerevod).
    private val WORD = setOf("doc","dot","rtf","odt","ott","fodt","wps","wpd","txt","htm","html","xml","pages","hwp","epub","md","sxw","lwp","abw")
    private val EXCEL = setOf("xls","xlt","xlsb","ods","ots","fods","csv","tsv","et","numbers","dbf","sxc")
    private val PPT = setOf("ppt","pps","pot","odp","otp","fodp","key","dps","sxi")

    fun neSprashivat(c: Context): Boolean =
        c.getSharedPreferences("konvert", Context.MODE_PRIVATE).getBoolean("ne_sprashivat", false)

    fun zapomnitNeSprashivat(c: Context, v: Boolean) {
        c.getSharedPreferences("konvert", Context.MODE_PRIVATE).edit().putBoolean("ne_sprashivat", v).apply()
    }

    /**
     * Отправляет файл на сервер и открывает ответ: [kuda] "pdf" — PDF, "ofis" — .docx/.xlsx/.pptx
     * по семейству исходного формата.
     */
    fun perevod(c: Context, fayl: File, rasshirenie: String, kuda: String): Dokument {
        // "pdf" wins over the family check. Any other kuda converts to the office format of the
        // source family, and formats outside every family fail here.
        val cel = when {
            kuda == "pdf" -> "pdf"
            rasshirenie in WORD -> "docx"
            rasshirenie in EXCEL -> "xlsx"
            rasshirenie in PPT -> "pptx"
            else -> throw Oshibka("Формат «.$rasshirenie» переводится только в PDF")
        }
        // the server tells the format by the extension
        val osnova = fayl.name.removeSuffix(".$rasshirenie")
        val imya = "$osnova.$rasshirenie"
        val url = URL("$ADRES/convert?to=$cel&name=" + URLEncoder.encode(imya, "UTF-8"))
        val svyaz = url.openConnection() as HttpURLConnection
        try {
            svyaz.requestMethod = "POST"
            svyaz.doOutput = true
            svyaz.connectTimeout = 15_000
            // LibreOffice on the server may take a while on big files
            svyaz.readTimeout = 180_000
            svyaz.setRequestProperty("Content-Type", "application/octet-stream")
            // The body is streamed with a declared length instead of being buffered in memory. The
            // byte count copied below must equal fayl.length().
            svyaz.setFixedLengthStreamingMode(fayl.length())
            svyaz.outputStream.use { out -> fayl.inputStream().use { it.copyTo(out) } }
            val kod = svyaz.responseCode
            if (kod !in 200..299) {
                // Some failed responses have no error stream, which yields an empty string. A
                // non-JSON body or a blank "detail" falls back to a message with the status code.
                val otvet = svyaz.errorStream?.use { String(it.readBytes()) }.orEmpty()
                val detail = runCatching { JSONObject(otvet).optString("detail") }.getOrNull()
                throw Oshibka(detail?.ifBlank { null } ?: "Сервер перевода ответил $kod")
            }
            // The result is named after the source base with the new extension. A later conversion
            // of the same name overwrites it.
            val gotovyy = File(File(c.cacheDir, "perevod").apply { mkdirs() }, "$osnova.$cel")
            svyaz.inputStream.use { inp -> gotovyy.outputStream().use { inp.copyTo(it) } }
            return Dokumenty.izFayla(gotovyy)
        } finally {
            // Runs on success, on an HTTP error and on an I/O exception alike.
            svyaz.disconnect()
        }
    }

    fun perevesti(c: Context, dokument: Dokument, kuda: String): Dokument =
        perevod(c, dokument.fayl, dokument.rasshirenie, kuda)
}
