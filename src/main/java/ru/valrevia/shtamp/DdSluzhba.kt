/*
 * Wraps calls to a remote HTTP service. Most public methods get the account key from klyuch, build
 * a path and pass both to zapros. The callers then parse the returned text into a JSONObject or
 * JSONArray and pick fields. klyuch has to succeed before any keyed call: on first use it creates
 * the account on the server and stores the returned key and id in private shared preferences for
 * reuse. zapros sends a JSON body, a multipart form or no body. On 2xx it returns the response
 * text; otherwise it throws IllegalStateException. skachat, paket, skachatKopiyu and oplatit open
 * their own connections.
 */
package ru.valrevia.shtamp

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object DdSluzhba {
    /**
     * A getter, so the shtamp.dd system property is read on every request and falls back to the
     * built-in default. Paths are appended directly, so each one starts with a slash.
     */
    private val ADRES get() = System.getProperty("shtamp.dd", "https://podpis.example/dd/api/v1")

    /**
     * Holds the key and id written by klyuch.
     */
    private fun prefs(c: Context) =
        c.getSharedPreferences("dd_podpis", Context.MODE_PRIVATE)

    /** Выдать себе учётную запись, если её ещё нет. */
    @Synchronized
    fun klyuch(c: Context): String {
        // The method is synchronized on the object. If several threads call it before an account
        // exists, only the first sends the POST; the others wait and then find the stored key
        // here. Every keyed method passes through this lock.
        prefs(c).getString("klyuch", null)?.let { return it }
        // A profile equal to "Мои" counts as having no name, and the form then sends an empty
        // string.
        val imya = Sostoyanie.profil.takeIf { it != "Мои" }
        // No key is sent, since none exists yet. On a non-2xx answer zapros throws, nothing is
        // stored, and the next call tries again.
        val otvet = zapros("POST", "/uchetka", null, forma = mapOf("imya" to (imya ?: "")))
        val objekt = JSONObject(otvet)
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // an immediate second call already sees the key.
        prefs(c).edit()
            .putString("klyuch", objekt.getString("klyuch"))
            .putString("id", objekt.getString("id"))
            .apply()
        // Ни имени, ни ключа в событие не попадает.
        Otchety.sobytie(c, "dd_uchetka", JSONObject().put("probnyy_do", objekt.optString("probnyy_do")))
        return objekt.getString("klyuch")
    }

    fun uchetka(c: Context): JSONObject =
        JSONObject(zapros("GET", "/uchetka", klyuch(c)))

    /** Отправить. Возвращает (ссылку или список ссылок, заметки). */
    fun otpravit(c: Context, fayl: File, sig: File?, komu: String,
                 sposoby: String, podpisanty: String = "",
                 poPoryadku: Boolean = false): Pair<String, List<String>> {
        val fayly = mutableMapOf("fayl" to fayl)
        sig?.let { fayly["podpis"] = it }
        // posledovatelno is always present: "1" for ordered signing, otherwise an empty string.
        val obj = JSONObject(zapros("POST", "/dokument", klyuch(c),
            forma = mapOf("komu" to komu, "sposoby" to sposoby,
                          "podpisanty" to podpisanty,
                          "posledovatelno" to (if (poPoryadku) "1" else "")), fayly = fayly))
        // Если адресатов несколько — сервер даёт список ссылок.
        obj.optJSONArray("ssylki")?.takeIf { it.length() > 1 }?.let { spis ->
            val ssylki = (0 until spis.length()).map { i ->
                val s = spis.getJSONObject(i)
                "${s.getString("imya")}: ${s.getString("ssylka")}"
            }.joinToString("\n")
            // With two or more entries, each becomes a line "name: link"; for example A→u1 and
            // B→u2 give "A: u1\nB: u2". Notes default to an empty list. This branch returns
            // without logging the dd_otpravlen event.
            val zam = obj.optJSONArray("zametki")?.let {
                (0 until it.length()).map { i -> it.getString(i) }
            } ?: listOf()
            return ssylki to zam
        }
        // A missing or single-entry ssylki array ends up here, where the response needs a
        // top-level ssylka or getString throws JSONException.
        val zametki = obj.optJSONArray("zametki") ?: JSONArray()
        // Records only whether a signature was attached and the chosen methods.
        Otchety.sobytie(c, "dd_otpravlen",
            JSONObject().put("sig", sig != null).put("sposoby", sposoby))
        return obj.getString("ssylka") to
            (0 until zametki.length()).map { zametki.getString(it) }
    }

    /** Отправленный или входящий документ и его состояние. */
    data class Otpravlennyy(
        val id: String, val imya: String, val komu: String,
        val sostoyanie: String, val sozdan: String,
        val otkryt: String?, val ssylka: String,
        val podpisal: String?,
        val vhodyashchiy: Boolean = false,
        val otKogo: String = "",
        val podpisanty: List<Pair<String, String>> = emptyList(),
        val prichinaOtkaza: String = "",
        val zhivetDo: String = ""
    )

    fun annulirovat(c: Context, id: String, prichina: String): JSONObject =
        JSONObject(zapros("POST", "/dokument/$id/annulirovat", klyuch(c),
            json = JSONObject().put("prichina", prichina)))

    fun kommentariy(c: Context, id: String, tekst: String): JSONObject =
        JSONObject(zapros("POST", "/dokument/$id/kommentariy", klyuch(c),
            json = JSONObject().put("tekst", tekst)))

    /**
     * An empty JSON object is sent so the POST still carries a JSON body.
     */
    fun otpravitChernovik(c: Context, id: String): JSONObject =
        JSONObject(zapros("POST", "/dokument/$id/otpravit", klyuch(c), json = JSONObject()))

    /** Передать документ на согласование. */
    fun soglasovanie(c: Context, id: String, kto: String): JSONObject =
        JSONObject(zapros("POST", "/dokument/$id/soglasovanie", klyuch(c),
            json = JSONObject().put("kto", kto)))

    /** Отправка нескольких файлов с режимом и согласующим. */
    fun otpravka(c: Context, fayly: List<File>, komu: String, sposoby: String,
                 podpisanty: String, poPoryadku: Boolean,
                 rezhim: String, soglasovatel: String): JSONObject {
        /**
         * All files go under the one part name fayly, in list order, through spisokFaylov.
         */
        return JSONObject(zapros("POST", "/otpravka", klyuch(c),
            forma = mapOf("komu" to komu, "sposoby" to sposoby,
                "podpisanty" to podpisanty,
                "posledovatelno" to (if (poPoryadku) "1" else ""),
                "rezhim" to rezhim, "soglasovatel" to soglasovatel),
            spisokFaylov = fayly.map { "fayly" to it }))
    }

    /** Скачать файл документа в папку сохранения. */
    fun skachat(c: Context, id: String, put: String, imya: String): File {
        val papka = Sohranenie.papka(c)
        // The characters \ / : * ? " < > | become spaces and the name is cut to 150 characters, so
        // "a/b:c.pdf" becomes "a b c.pdf". An existing file with that name is overwritten.
        val fayl = File(papka, imya.replace(Regex("[\\\\/:*?\"<>|]"), " ").take(150))
        // A separate connection lets the body stream to disk instead of being read as text.
        val adres = java.net.URL("$ADRES/dokument/$id/$put")
        val svyaz = adres.openConnection() as java.net.HttpURLConnection
        svyaz.setRequestProperty("X-DD-Klyuch", klyuch(c))
        svyaz.connectTimeout = 15_000; svyaz.readTimeout = 180_000
        // Reading responseCode sends the GET. Only exactly 200 counts as success, so other 2xx
        // codes also throw.
        if (svyaz.responseCode != 200) {
            val soob = svyaz.errorStream?.bufferedReader()?.use { it.readText() }?.let {
                    // A blank or non-JSON error body, or one without "detail", falls back to the
                    // status text.
                    try { JSONObject(it).optString("detail").ifBlank { null } } catch (e: Throwable) { null }
                } ?: "Сервер ответил ${svyaz.responseCode}"
            throw IllegalStateException(soob)
        }
        svyaz.inputStream.use { istr -> fayl.outputStream().use { istr.copyTo(it) } }
        return fayl
    }

    /** Карточка документа. */
    fun kartochka(c: Context, id: String): JSONObject =
        JSONObject(zapros("GET", "/dokument/$id", klyuch(c)))

    /** Поиск документов в папке. */
    fun poisk(c: Context, q: String, papka: String): JSONArray =
        JSONArray(zapros("GET",
            "/poisk?papka=$papka&q=${java.net.URLEncoder.encode(q, "UTF-8")}", klyuch(c)))

    /** Шкала тарифов. */
    fun shkala(c: Context): JSONObject =
        JSONObject(zapros("GET", "/tarif-shkala", klyuch(c)))

    /** Список контрагентов. */
    fun kontragenty(c: Context): JSONObject =
        JSONObject(zapros("GET", "/kontragenty", klyuch(c)))

    /** Переложить в корзину или вернуть из неё. */
    fun korzina(c: Context, id: String, v: Boolean) {
        // The response body is discarded; a failure still shows as the exception from zapros.
        zapros("POST", "/dokument/$id/korzina", klyuch(c), json = JSONObject().put("v", v))
    }

    /** Напомнить вручную. */
    fun napomnit(c: Context, id: String): JSONObject =
        JSONObject(zapros("POST", "/dokument/$id/napomnit", klyuch(c), forma = emptyMap()))

    /** Распознать текст файла. */
    fun raspoznat(c: Context, f: File): String =
        JSONObject(zapros("POST", "/ocr", klyuch(c), forma = emptyMap(), fayly = mapOf("fayl" to f)))
            .getString("tekst")

    /**
     * The empty form forces a multipart POST with no fields; the new zhivet_do value comes back as
     * text.
     */
    fun prodlit(c: Context, id: String): String =
        JSONObject(zapros("POST", "/dokument/$id/prodlit", klyuch(c), forma = emptyMap()))
            .getString("zhivet_do")

    /** Получить ссылку на оплату. */
    fun oplatit(c: Context, chto: String, kontakt: String): String {
        // A JSON POST built here rather than in zapros, with a 60 second read timeout and "Ошибка"
        // plus the code as its fallback message.
        val svyaz = (java.net.URL("$ADRES/oplata").openConnection() as java.net.HttpURLConnection)
        svyaz.requestMethod = "POST"; svyaz.doOutput = true
        svyaz.connectTimeout = 15_000; svyaz.readTimeout = 60_000
        svyaz.setRequestProperty("X-DD-Klyuch", klyuch(c))
        svyaz.setRequestProperty("Content-Type", "application/json")
        svyaz.outputStream.use { it.write(JSONObject()
            .put("chto", chto).put("kontakt", kontakt).toString().toByteArray()) }
        // On an error status the error stream may be null, and tekst is then empty.
        val tekst = (if (svyaz.responseCode in 200..299) svyaz.inputStream
                     else svyaz.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
        if (svyaz.responseCode !in 200..299) {
            val soob = try { JSONObject(tekst).optString("detail") } catch (e: Throwable) { "" }
            throw IllegalStateException(soob.ifBlank { "Ошибка ${svyaz.responseCode}" })
        }
        // A 2xx answer must contain ssylka, or getString throws.
        return JSONObject(tekst).getString("ssylka")
    }

    /** Уведомления учётной записи. */
    fun uvedomleniya(c: Context): JSONObject =
        JSONObject(zapros("POST", "/uchetka/uvedomleniya", klyuch(c), forma = emptyMap()))

    /** Комплект документа архивом — в папку сохранения. */
    fun paket(c: Context, id: String, imya: String): File {
        // Everything after the last dot is dropped before " комплект.zip" is added. A name with no
        // dot is kept whole. Path characters are replaced by spaces, as in skachat.
        val fayl = java.io.File(Sohranenie.papka(c),
            imya.substringBeforeLast('.').replace(Regex("[\\\\/:*?\"<>|]"), " ") + " комплект.zip")
        val adres = java.net.URL("$ADRES/dokument/$id/paket")
        val svyaz = (adres.openConnection() as java.net.HttpURLConnection)
        svyaz.setRequestProperty("X-DD-Klyuch", klyuch(c))
        svyaz.connectTimeout = 15_000; svyaz.readTimeout = 120_000
        // Unlike skachat, the error body is not read here, so only the status code reaches the
        // message.
        if (svyaz.responseCode != 200) throw IllegalStateException("Сервер ответил ${svyaz.responseCode}")
        svyaz.inputStream.use { ist -> fayl.outputStream().use { ist.copyTo(it) } }
        return fayl
    }

    /** Лента «внимание». */
    fun vnimanie(c: Context): JSONObject =
        JSONObject(zapros("GET", "/vnimanie", klyuch(c)))

    /** Облачная копия: залить и скачать. */
    fun zalitKopiyu(c: Context, f: java.io.File) {
        zapros("POST", "/kopiya", klyuch(c), forma = emptyMap(), fayly = mapOf("fayl" to f))
    }
    fun skachatKopiyu(c: Context): ByteArray {
        val svyaz = (java.net.URL("$ADRES/kopiya").openConnection() as java.net.HttpURLConnection)
        svyaz.setRequestProperty("X-DD-Klyuch", klyuch(c))
        svyaz.connectTimeout = 15_000; svyaz.readTimeout = 120_000
        // A 404 means no copy exists yet; any other non-200 status gets the generic message.
        if (svyaz.responseCode == 404) throw IllegalStateException("Облачной копии пока нет")
        if (svyaz.responseCode != 200) throw IllegalStateException("Сервер ответил ${svyaz.responseCode}")
        // The whole copy is held in memory as one array.
        return svyaz.inputStream.use { it.readBytes() }
    }

    fun tarify(): List<Triple<String, Int, String>> {
        // Sent without a key, so it works before an account exists. Each key under pokupki becomes
        // (key, rub, nazvanie); {"x":{"rub":100,"nazvanie":"N"}} gives ("x", 100, "N").
        val obj = JSONObject(zapros("GET", "/tarify", null)).getJSONObject("pokupki")
        return obj.keys().asSequence().map { k ->
            val t = obj.getJSONObject(k)
            Triple(k, t.getInt("rub"), t.getString("nazvanie"))
        }.toList()
    }

    /** Задать имя учётной записи. */
    fun zadatImya(c: Context, imya: String) {
        zapros("POST", "/uchetka/imya", klyuch(c), forma = mapOf("imya" to imya))
    }

    fun spisok(c: Context): List<Otpravlennyy> {
        // The response root is a JSON array, one object per document.
        val massiv = JSONArray(zapros("GET", "/dokumenty", klyuch(c)))
        return (0 until massiv.length()).map { i ->
            val t = massiv.getJSONObject(i)
            // id, imya, sostoyanie and ssylka are required and throw if absent; other text fields
            // fall back to empty strings. otkryt and podpisal become null when blank or when
            // optString renders a JSON null as "null". vhodyashchiy is true only when napravlenie
            // is "vhod".
            Otpravlennyy(t.getString("id"), t.getString("imya"), t.optString("komu"),
                t.getString("sostoyanie"), t.optString("sozdan"),
                t.optString("otkryt").takeIf { it.isNotBlank() && it != "null" },
                t.getString("ssylka"),
                t.optString("podpisal").takeIf { it.isNotBlank() && it != "null" },
                t.optString("napravlenie") == "vhod",
                t.optString("ot_kogo"),
                t.optJSONArray("podpisanty")?.let { a ->
                    (0 until a.length()).map {
                        // Each signer becomes a (name, state) pair; a missing podpisanty array
                        // gives an empty list.
                        val p = a.getJSONObject(it)
                        p.getString("imya") to p.getString("sostoyanie")
                    }
                } ?: emptyList(),
                t.optString("prichina_otkaza"),
                t.optString("zhivet_do"))
        }
    }

    /** Запрос к серверу: с телом JSON, multipart-формой или без тела. */
    private fun zapros(metod: String, put: String, klyuch: String?,
                       forma: Map<String, String>? = null,
                       fayly: Map<String, File> = emptyMap(),
                       spisokFaylov: List<Pair<String, File>> = emptyList(),
                       json: JSONObject? = null): String {
        val adres = java.net.URL(ADRES + put)
        val svyaz = (adres.openConnection() as java.net.HttpURLConnection)
        svyaz.requestMethod = metod
        svyaz.connectTimeout = 15_000
        svyaz.readTimeout = 240_000
        // Only account creation and tarify pass a null key, so only those requests have no
        // X-DD-Klyuch header.
        klyuch?.let { svyaz.setRequestProperty("X-DD-Klyuch", it) }

        // json takes precedence over forma when both are given. With neither, no body is written.
        // fayly and spisokFaylov are sent only inside a form, which is why several callers pass an
        // empty form.
        if (json != null) {
            val bytes = json.toString().toByteArray(Charsets.UTF_8)
            svyaz.doOutput = true
            svyaz.setRequestProperty("Content-Type", "application/json")
            // Длина известна заранее — тело уходит без буферизации.
            svyaz.setFixedLengthStreamingMode(bytes.size)
            svyaz.outputStream.use { it.write(bytes) }
        } else if (forma != null) {
            svyaz.doOutput = true  // тело запроса пишется в OutputStream
            // nanoTime gives each call its own boundary.
            val граница = "----dd" + System.nanoTime()
            svyaz.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=$граница")
            // The whole multipart body is built in memory first so its exact length is known,
            // which means the files must fit in memory.
            val тело = ByteArrayOutputStream()
            fun пиши(s: String) = тело.write(s.toByteArray(Charsets.UTF_8))
            // Plain fields come first, one part each, with their values written unchanged.
            forma.forEach { (имя, зн) ->
                пиши("--$граница\r\nContent-Disposition: form-data; name=\"$имя\"\r\n\r\n$зн\r\n")
            }
            (fayly.toList() + spisokFaylov).forEach { (имя, файл) ->
                пиши("--$граница\r\n" +
                     "Content-Disposition: form-data; name=\"$имя\"; filename*=UTF-8''" +
                     java.net.URLEncoder.encode(файл.name, "UTF-8").replace("+", "%20") +
                     "; filename=\"${java.net.URLEncoder.encode(файл.name, "UTF-8").replace("+", "%20")}\"\r\n" +
                     "Content-Type: application/octet-stream\r\n\r\n")
                // The part header above percent-encodes the file name as UTF-8 for both filename*
                // and filename, turning URLEncoder's + for spaces into %20, so "my doc.pdf"
                // becomes "my%20doc.pdf".
                файл.inputStream().use { it.copyTo(тело) }
                // The CRLF closes the file's content before the next boundary.
                пиши("\r\n")
            }
            // This is the closing boundary. With an empty form and no files, it is the whole body.
            пиши("--$граница--\r\n")
            val bytes = тело.toByteArray()
            // The exact length is declared, so the body goes out without chunking.
            svyaz.setFixedLengthStreamingMode(bytes.size)
            svyaz.outputStream.use { тело.writeTo(it) }
        }

        // Reading responseCode sends the request and waits for the status. errorStream may be
        // null, in which case tekst is empty.
        val otvet = if (svyaz.responseCode in 200..299) svyaz.inputStream
                    else svyaz.errorStream
        val tekst = otvet?.bufferedReader()?.use { it.readText() } ?: ""
        if (svyaz.responseCode !in 200..299) {
            // An empty or non-JSON body makes JSONObject throw. The catch turns this into an empty
            // message so the status fallback applies; an HTML 502 page, for example, gives "Сервер
            // ответил 502".
            val soob = try { JSONObject(tekst).optString("detail") } catch (e: Throwable) { "" }
            throw IllegalStateException(soob.ifBlank { "Сервер ответил ${svyaz.responseCode}" })
        }
        // The raw text is returned and each caller parses it.
        return tekst
    }
}
