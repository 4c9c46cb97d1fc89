// Stand-in for the reports receiver (setting shtamp.otchety): POST /otchety takes the pending log
// of an install (it goes to the developers), POST /pismo takes a report for an e-mail address.
// What arrives is kept per recipient.
package ru.valrevia.shtamp.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.Collections

object OtchetyPriemnik {
    /** Recipient of the background log. */
    const val RAZRABOTCHIKI = "razrabotchiki"

    private val poluchili = Collections.synchronizedMap(HashMap<String, MutableList<JSONObject>>())
    private var adres: String? = null

    @Synchronized
    fun zapustit(): String {
        adres?.let { System.setProperty("shtamp.otchety", it); return it }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/api/v1/otchety") { ob ->
            val (kod, otvet) = runCatching {
                val o = JSONObject(ob.requestBody.readBytes().toString(Charsets.UTF_8))
                val n = o.getJSONArray("sobytiya").length()
                polozhit(RAZRABOTCHIKI, o)
                200 to JSONObject().put("prinyato", n)
            }.getOrElse { 400 to JSONObject().put("oshibka", it.toString()) }
            otvetit(ob, kod, otvet)
        }
        s.createContext("/api/v1/pismo") { ob ->
            val (kod, otvet) = runCatching {
                val o = JSONObject(ob.requestBody.readBytes().toString(Charsets.UTF_8))
                val komu = o.getString("poluchatel")
                if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(komu)) 422 to JSONObject().put("oshibka", "neverny adres")
                else { polozhit(komu, o); 200 to JSONObject().put("poluchatel", komu) }
            }.getOrElse { 400 to JSONObject().put("oshibka", it.toString()) }
            otvetit(ob, kod, otvet)
        }
        s.start()
        val a = "http://127.0.0.1:${s.address.port}/api/v1"
        adres = a
        System.setProperty("shtamp.otchety", a)
        return a
    }

    private fun polozhit(komu: String, o: JSONObject) {
        synchronized(poluchili) { poluchili.getOrPut(komu) { mutableListOf() }.add(o) }
    }

    private fun otvetit(ob: com.sun.net.httpserver.HttpExchange, kod: Int, o: JSONObject) {
        val b = o.toString().toByteArray()
        ob.responseHeaders.add("Content-Type", "application/json")
        ob.sendResponseHeaders(kod, b.size.toLong())
        ob.responseBody.use { it.write(b) }
    }

    /** What a recipient got, in order of arrival (for tests). */
    fun poluchil(komu: String): List<JSONObject> = synchronized(poluchili) { poluchili[komu]?.toList() ?: emptyList() }

    fun ochistit() = poluchili.clear()
}
