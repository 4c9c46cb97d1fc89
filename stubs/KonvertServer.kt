// Stand-in for the conversion server (Konvert, setting shtamp.konvert): POST {base}/convert?to=<pdf|docx|xlsx|pptx>&name=<file name>
// with the file as the body; converts it with LibreOffice (`soffice --headless --convert-to`) and answers the converted
// file, or {"detail": "..."} with an error code.
package ru.valrevia.shtamp.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object KonvertServer {
    private var adres: String? = null

    @Synchronized
    fun zapustit(): String {
        val gotov = adres ?: run {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/api/v1/convert") { ex -> try { obrabotat(ex) } finally { ex.close() } }
            server.executor = Executors.newCachedThreadPool()
            server.start()
            "http://127.0.0.1:${server.address.port}/api/v1"
        }
        adres = gotov
        System.setProperty("shtamp.konvert", gotov)
        return gotov
    }

    private fun otvetit(ex: HttpExchange, kod: Int, tip: String, telo: ByteArray) {
        ex.responseHeaders.set("Content-Type", tip)
        ex.sendResponseHeaders(kod, telo.size.toLong())
        ex.responseBody.write(telo)
    }

    private fun oshibka(ex: HttpExchange, kod: Int, tekst: String) =
        otvetit(ex, kod, "application/json", JSONObject().put("detail", tekst).toString().toByteArray())

    private fun obrabotat(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return oshibka(ex, 405, "Нужен POST")
        val param = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val cel = param["to"] ?: ""
        if (cel !in setOf("pdf", "docx", "xlsx", "pptx")) return oshibka(ex, 400, "Неизвестный формат «$cel»")
        val imya = File(param["name"] ?: "").name.ifBlank { "fayl" }
        val telo = ex.requestBody.readBytes()
        if (telo.isEmpty()) return oshibka(ex, 400, "Пустой файл")
        // Each request gets its own folder and LibreOffice profile, so parallel runs don't clash.
        val papka = Files.createTempDirectory("konvert").toFile()
        try {
            val vhod = File(papka, imya).apply { writeBytes(telo) }
            val vyhod = File(papka, "out").apply { mkdirs() }
            val process = ProcessBuilder(
                "soffice", "-env:UserInstallation=file://" + File(papka, "profil").path,
                "--headless", "--convert-to", cel, "--outdir", vyhod.path, vhod.path
            ).redirectErrorStream(true).redirectOutput(File(papka, "log.txt")).start()
            if (!process.waitFor(170, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return oshibka(ex, 504, "LibreOffice не успел перевести файл")
            }
            val gotovyy = vyhod.listFiles()?.firstOrNull { it.isFile }
                ?: return oshibka(ex, 422, "LibreOffice не смог прочитать файл «$imya»" +
                    (File(papka, "log.txt").readLines().firstOrNull { it.startsWith("Error") }?.let { ": $it" } ?: ""))
            val tip = when (cel) {
                "pdf" -> "application/pdf"
                "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                else -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            }
            otvetit(ex, 200, tip, gotovyy.readBytes())
        } finally {
            papka.deleteRecursively()
        }
    }
}
