// Stand-in for the update site (Obnovlenie, setting shtamp.obnovleniya): GET {base}/istoriya-versiy.json lists the
// builds lying in its folder (kod, imya, kogda, fayl, the real size and SHA-256, chto), GET {base}/<fayl> serves a
// build, honouring Range (206 with Content-Range). A test fills the folder with polozhit(); oborvatPosle drops the
// next download after N bytes, once, to test resuming.
package ru.valrevia.shtamp.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object SaytObnovleniy {
    private var adres: String? = null
    val papka: File by lazy { Files.createTempDirectory("sayt-obnovleniy").toFile() }

    /** The next file download is cut after this many bytes (once); -1 = no cut. */
    @Volatile var oborvatPosle = -1L
    /** The Range header of the last file request (null = whole file asked). */
    @Volatile var posledniyRange: String? = null

    @Synchronized
    fun zapustit(): String {
        val gotov = adres ?: run {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            // No close in finally: a handler that throws must drop the connection, not end the reply neatly.
            server.createContext("/oazis/shtamp/") { ex -> obrabotat(ex); ex.close() }
            server.executor = Executors.newCachedThreadPool()
            server.start()
            "http://127.0.0.1:${server.address.port}/oazis/shtamp"
        }
        adres = gotov
        System.setProperty("shtamp.obnovleniya", gotov)
        return gotov
    }

    /** Put a build on the site: the file shtamp-<kod>.apk and its description. */
    fun polozhit(kod: Int, imya: String, bayty: ByteArray, chto: List<String>): File {
        val fayl = File(papka, "shtamp-$kod.apk").apply { writeBytes(bayty) }
        File(papka, "${fayl.name}.opisanie.json").writeText(
            JSONObject().put("kod", kod).put("imya", imya).put("chto", JSONArray(chto)).toString())
        return fayl
    }

    fun ochistit() { papka.listFiles()?.forEach { it.delete() }; oborvatPosle = -1; posledniyRange = null }

    private fun sha256(f: File) =
        MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

    private fun otvetit(ex: HttpExchange, kod: Int, tip: String, telo: ByteArray) {
        ex.responseHeaders.set("Content-Type", tip)
        ex.sendResponseHeaders(kod, if (telo.isEmpty()) -1 else telo.size.toLong())
        if (telo.isNotEmpty()) ex.responseBody.write(telo)
    }

    private fun obrabotat(ex: HttpExchange) {
        if (ex.requestMethod != "GET") return otvetit(ex, 405, "text/plain", "GET only".toByteArray())
        val imya = ex.requestURI.path.substringAfterLast('/')
        if (imya == "istoriya-versiy.json") {
            val versii = JSONArray()
            papka.listFiles { f -> f.name.endsWith(".opisanie.json") }?.sortedBy { it.name }?.forEach { o ->
                val op = JSONObject(o.readText())
                val fayl = File(papka, o.name.removeSuffix(".opisanie.json"))
                if (!fayl.isFile) return@forEach
                versii.put(JSONObject().put("kod", op.getInt("kod")).put("imya", op.getString("imya"))
                    .put("kogda", SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(Date(fayl.lastModified())))
                    .put("fayl", fayl.name).put("razmer", fayl.length()).put("sha256", sha256(fayl))
                    .put("chto", op.getJSONArray("chto")))
            }
            return otvetit(ex, 200, "application/json; charset=utf-8",
                JSONObject().put("versii", versii).toString().toByteArray())
        }
        val fayl = File(papka, imya)
        if (imya.isEmpty() || imya.endsWith(".opisanie.json") || !fayl.isFile)
            return otvetit(ex, 404, "text/plain", "not found".toByteArray())
        val bayty = fayl.readBytes()
        val range = ex.requestHeaders.getFirst("Range")
        posledniyRange = range
        var ot = 0; var doo = bayty.size - 1
        if (range != null) {
            val m = Regex("""bytes=(\d+)-(\d*)""").matchEntire(range.trim())
            val s = m?.groupValues?.get(1)?.toIntOrNull()
            if (s == null || s >= bayty.size) {
                ex.responseHeaders.set("Content-Range", "bytes */${bayty.size}")
                return otvetit(ex, 416, "text/plain", "bad range".toByteArray())
            }
            ot = s
            m.groupValues[2].toIntOrNull()?.let { doo = minOf(it, doo) }
            ex.responseHeaders.set("Content-Range", "bytes $ot-$doo/${bayty.size}")
        }
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        ex.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
        val kod = if (range != null) 206 else 200
        val cut = oborvatPosle
        if (cut >= 0) {
            oborvatPosle = -1
            // A dropped connection: sent chunked, so the JDK client (the host's HttpURLConnection) sees a
            // premature end as an error, as Android's client does with a short fixed-length body.
            ex.sendResponseHeaders(kod, 0)
            ex.responseBody.write(bayty, ot, minOf(cut, (doo - ot + 1).toLong()).toInt())
            ex.responseBody.flush()
            throw IllegalStateException("connection dropped on purpose")
        }
        ex.sendResponseHeaders(kod, (doo - ot + 1).toLong())
        ex.responseBody.write(bayty, ot, doo - ot + 1)
    }
}
