// Stand-in for the signing service that DdSluzhba talks to (shtamp.dd, https://podpis.example/dd/api/v1):
// accounts, documents sent for signing with their files, signers and states, links, packages,
// text recognition, the cloud copy and billing (always unpaid). State lives in memory.
package ru.valrevia.shtamp.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.json.JSONArray
import org.json.JSONObject

object PodpisServer {
    private class Uchetka(val id: String, val klyuch: String, var imya: String, val probnyyDo: Instant) {
        var kopiya: ByteArray? = null
    }
    private class Podpisant(val imya: String, val token: String) {
        var sostoyanie = "zhdet"; var otkryt: Instant? = null; var prichina = ""
    }
    private class Podpis(val id: Int, val kto: String, val vid: String, val vremya: Instant,
                         val sig: ByteArray?, val cer: X509Certificate?, val serial: String)
    private class Dok(val id: String, val vladelec: Uchetka?, val otKogo: String, val imya: String,
                      val fayl: ByteArray, val sig: ByteArray?, var komu: String, val sposoby: String,
                      val podpisanty: MutableList<Podpisant>, val posledovatelno: Boolean, val token: String) {
        var sostoyanie = "zhdet"; val sozdan: Instant = Instant.now()
        var zhivetDo: Instant = sozdan.plus(Duration.ofDays(7))
        var vKorzine = false; var prichinaOtkaza = ""
        var soglasovanie: JSONObject? = null; var annulirovanie: JSONObject? = null
        val podpisi = mutableListOf<Podpis>(); val istoriya = mutableListOf<Pair<Instant, String>>()
        fun zapis(t: String) { istoriya += Instant.now() to t }
    }
    private class Otkaz(val kod: Int, soob: String) : Exception(soob)

    private var server: HttpServer? = null
    private lateinit var baza: String
    private val uchetki = mutableMapOf<String, Uchetka>()
    private val dokumenty = linkedMapOf<String, Dok>()
    private var schet = 0
    private val ca: Pair<KeyPair, X509Certificate> by lazy { vypustit("Тестовый УЦ «Штамп»", null) }

    @Synchronized
    fun zapustit(): String {
        server?.let { return baza }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex -> obrabotat(ex) }
        s.start()
        server = s
        baza = "http://127.0.0.1:${s.address.port}/dd/api/v1"
        System.setProperty("shtamp.dd", baza)
        return baza
    }

    // --- the counterparty's side (tests act through these; the app sees it only via the endpoints)

    /** Подписант подписывает: занимает свою строку (или следующую ожидающую). */
    @Synchronized
    fun podpisat(id: String, imya: String, vid: String? = null) {
        val d = dok(id)
        if (d.sostoyanie !in setOf("zhdet", "chastichno")) throw Otkaz(409, "Документ не ждёт подписи")
        if (Instant.now().isAfter(d.zhivetDo)) throw Otkaz(410, "Ссылка истекла")
        val p = stroka(d, imya)
        val v = vid ?: if ("kep" in d.sposoby) "kep" else "kod"
        if (d.sposoby.isNotBlank() && v !in d.sposoby.split(',').map { it.trim() }) throw Otkaz(400, "Способ $v не разрешён")
        val pd = if (v == "kep") {
            val (kp, cert) = vypustit(imya, ca)
            val gen = CMSSignedDataGenerator()
            gen.addSignerInfoGenerator(JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build())
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(kp.private), cert))
            gen.addCertificates(JcaCertStore(listOf(cert)))
            val sig = gen.generate(CMSProcessableByteArray(d.fayl), false).encoded
            Podpis(d.podpisi.size + 1, imya, v, Instant.now(), sig, cert, cert.serialNumber.toString(16))
        } else Podpis(d.podpisi.size + 1, imya, v, Instant.now(), null, null,
            "Код подтверждения · ${sha256(d.fayl + imya.toByteArray()).take(12)}")
        d.podpisi += pd
        p.sostoyanie = "podpisan"
        d.sostoyanie = if (d.podpisanty.all { it.sostoyanie == "podpisan" }) "podpisan" else "chastichno"
        d.zapis("✍️ Подписал: $imya")
    }

    @Synchronized
    fun otkazat(id: String, prichina: String, imya: String? = null) {
        val d = dok(id)
        if (d.sostoyanie !in setOf("zhdet", "chastichno")) throw Otkaz(409, "Документ не ждёт подписи")
        val p = stroka(d, imya)
        p.sostoyanie = "otkaz"; p.prichina = prichina
        d.sostoyanie = "otkaz"; d.prichinaOtkaza = prichina
        d.zapis("❌ Отказ: ${p.imya}")
    }

    /** Контрагент подтверждает запрошенное аннулирование. */
    @Synchronized
    fun podtverditAnnulirovanie(id: String) {
        val d = dok(id)
        if (d.annulirovanie == null) throw Otkaz(409, "Аннулирование не запрошено")
        d.sostoyanie = "annulirovan"; d.annulirovanie = null
        d.zapis("🚫 Аннулирование подтверждено")
    }

    /** Документ приходит со стороны: входящий для учётной записи с этим id или именем. */
    @Synchronized
    fun prislat(komu: String, otKogo: String, imya: String, fayl: ByteArray): String {
        val d = Dok((++schet).toString(), null, otKogo, imya, fayl, null, komu, "kod",
            mutableListOf(Podpisant(komu, token())), false, token())
        d.zapis("📥 Прислал: $otKogo")
        dokumenty[d.id] = d
        return d.id
    }

    // --- HTTP

    private fun obrabotat(ex: HttpExchange) {
        try {
            val put = ex.requestURI.path.removePrefix("/dd/api/v1")
            val telo = ex.requestBody.readBytes()
            val (tip, otv) = synchronized(this) { marshrut(ex, put, telo) }
            otvetit(ex, 200, otv, tip)
        } catch (e: Otkaz) {
            otvetit(ex, e.kod, JSONObject().put("detail", e.message).toString().toByteArray(), "application/json")
        } catch (e: Exception) {
            otvetit(ex, 500, JSONObject().put("detail", e.toString()).toString().toByteArray(), "application/json")
        }
    }

    private fun otvetit(ex: HttpExchange, kod: Int, telo: ByteArray, tip: String) {
        ex.responseHeaders.set("Content-Type", tip)
        ex.sendResponseHeaders(kod, if (telo.isEmpty()) -1 else telo.size.toLong())
        ex.responseBody.use { it.write(telo) }
    }

    private fun json(o: Any) = "application/json; charset=utf-8" to o.toString().toByteArray()

    private fun marshrut(ex: HttpExchange, put: String, telo: ByteArray): Pair<String, ByteArray> {
        val m = ex.requestMethod
        val ct = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val forma by lazy { if (ct.startsWith("multipart/")) razobrat(ct, telo) else emptyList() }
        val jt by lazy { if (ct.startsWith("application/json")) JSONObject(String(telo)) else JSONObject() }
        fun pole(n: String) = forma.firstOrNull { it.imya == n && it.fayl == null }?.let { String(it.dannye) } ?: ""
        // без ключа: заведение учётки, тарифы и страницы ссылок
        if (m == "POST" && put == "/uchetka") {
            val u = Uchetka("u${uchetki.size + 1}", UUID.randomUUID().toString(), pole("imya"),
                Instant.now().plus(Duration.ofDays(14)).truncatedTo(ChronoUnit.SECONDS))
            uchetki[u.klyuch] = u
            return json(uchetkaJson(u).put("klyuch", u.klyuch))
        }
        if (put == "/tarify") return json(JSONObject().put("pokupki", pokupki()))
        if (put.startsWith("/s/")) return stranica(put.removePrefix("/s/"))
        val u = uchetki[ex.requestHeaders.getFirst("X-DD-Klyuch") ?: ""] ?: throw Otkaz(401, "Нет такой учётной записи")
        val chasti = put.trim('/').split('/')
        when {
            put == "/uchetka" -> return json(uchetkaJson(u))
            put == "/uchetka/imya" -> { u.imya = pole("imya"); return json(uchetkaJson(u)) }
            put == "/tarif-shkala" -> return json(uchetkaJson(u).put("shkala", pokupki()))
            put == "/oplata" -> throw Otkaz(402, "Оплата сейчас не принимается")
            put == "/kopiya" && m == "POST" -> {
                val f = forma.firstOrNull { it.fayl != null } ?: throw Otkaz(400, "Нет файла")
                u.kopiya = f.dannye
                return json(JSONObject().put("razmer", f.dannye.size).put("sha256", sha256(f.dannye)))
            }
            put == "/kopiya" -> return "application/octet-stream" to (u.kopiya ?: throw Otkaz(404, "Облачной копии пока нет"))
            put == "/ocr" -> {
                val f = forma.firstOrNull { it.fayl != null } ?: throw Otkaz(400, "Нет файла")
                return json(JSONObject().put("tekst", raspoznat(f.fayl!!, f.dannye)))
            }
            put == "/dokument" && m == "POST" -> return json(novyy(u, forma, ::pole))
            put == "/dokumenty" -> return json(JSONArray(dokumenty.values.filter { vidit(u, it) }.reversed()
                .map { kratko(u, it) }))
        }
        if (chasti.size < 2 || chasti[0] != "dokument") throw Otkaz(404, "Нет такого адреса: $put")
        val d = dok(chasti[1])
        if (!vidit(u, d)) throw Otkaz(404, "Документ не найден")
        if (chasti.size == 2) return json(kartochka(u, d))
        val chto = chasti.drop(2).joinToString("/")
        if (m == "GET") return "application/octet-stream" to fayl(d, chto)
        if (d.vladelec != u) throw Otkaz(403, "Это действие доступно только отправителю")
        return json(deystvie(d, chto, jt, u))
    }

    private fun pokupki() = JSONObject()
        .put("mesyac", JSONObject().put("rub", 299).put("nazvanie", "Месяц"))
        .put("god", JSONObject().put("rub", 2490).put("nazvanie", "Год"))

    private fun uchetkaJson(u: Uchetka) = JSONObject().put("id", u.id).put("imya", u.imya)
        .put("probnyy_do", u.probnyyDo.toString()).put("oplacheno", false)

    private fun novyy(u: Uchetka, forma: List<Chast>, pole: (String) -> String): JSONObject {
        if (Instant.now().isAfter(u.probnyyDo)) throw Otkaz(402, "Пробный срок закончился — нужна оплата")
        val f = forma.firstOrNull { it.imya == "fayl" && it.fayl != null } ?: throw Otkaz(400, "Нет файла")
        val komu = pole("komu").trim()
        val imena = pole("podpisanty").split(',', '\n', ';').map { it.trim() }.filter { it.isNotEmpty() }
            .ifEmpty { listOfNotNull(komu.ifBlank { null }) }
        val d = Dok((++schet).toString(), u, u.imya, f.fayl!!, f.dannye,
            forma.firstOrNull { it.imya == "podpis" && it.fayl != null }?.dannye, komu, pole("sposoby"),
            imena.map { Podpisant(it, token()) }.toMutableList(), pole("posledovatelno") == "1", token())
        val zametki = JSONArray()
        if (imena.isEmpty()) {
            d.sostoyanie = "chernovik"
            zametki.put("Адресат не указан — это черновик: отправьте его из «На подписи»")
            d.zapis("📝 Черновик")
        } else d.zapis("📤 Отправлен: ${imena.joinToString()}")
        if (d.sig != null) zametki.put("Приложена ваша подпись (.sig)")
        if (d.posledovatelno && imena.size > 1) zametki.put("Подписывают по порядку: ссылка следующего заработает после подписи предыдущего")
        dokumenty[d.id] = d
        return JSONObject().put("id", d.id).put("ssylka", ssylka(d)).put("zametki", zametki)
            .put("ssylki", JSONArray(d.podpisanty.map { JSONObject().put("imya", it.imya).put("ssylka", "$baza/s/${it.token}") }))
    }

    private fun deystvie(d: Dok, chto: String, t: JSONObject, u: Uchetka): JSONObject {
        val zhdet = d.sostoyanie in setOf("zhdet", "chastichno")
        when (chto) {
            "kommentariy" -> {
                val tekst = t.optString("tekst").trim().ifEmpty { throw Otkaz(400, "Пустой комментарий") }
                d.zapis("💬 ${u.imya.ifBlank { "Я" }}: $tekst")
                return JSONObject().put("tekst", tekst)
            }
            "napomnit" -> {
                if (!zhdet) throw Otkaz(409, "Напоминать некому: документ ${sostoyanieTekst(d)}")
                d.zapis("🔔 Напоминание")
                val kto = d.podpisanty.filter { it.sostoyanie == "zhdet" }
                return JSONObject().put("botom", 0).put("tekst", "Напоминаю: прошу подписать «${d.imya}»\n" +
                    kto.joinToString("\n") { "${it.imya}: $baza/s/${it.token}" })
            }
            "prodlit" -> {
                if (!zhdet) throw Otkaz(409, "Ссылку не продлить: документ ${sostoyanieTekst(d)}")
                d.zhivetDo = maxOf(d.zhivetDo, Instant.now()).plus(Duration.ofDays(7)).truncatedTo(ChronoUnit.SECONDS)
                d.zapis("⏳ Ссылка продлена")
                return JSONObject().put("zhivet_do", d.zhivetDo.toString())
            }
            "korzina" -> {
                d.vKorzine = t.optBoolean("v")
                d.zapis(if (d.vKorzine) "🗑 В корзину" else "↩️ Из корзины")
                return JSONObject().put("v_korzine", d.vKorzine)
            }
            "otpravit" -> {
                if (d.sostoyanie != "chernovik") throw Otkaz(409, "Это уже не черновик")
                if (d.podpisanty.isEmpty()) d.podpisanty += Podpisant(d.komu.ifBlank { "По ссылке" }, token())
                d.sostoyanie = "zhdet"; d.zhivetDo = Instant.now().plus(Duration.ofDays(7))
                d.zapis("📤 Черновик отправлен")
                return JSONObject().put("ssylka", ssylka(d))
            }
            "soglasovanie" -> {
                val kto = t.optString("kto").trim().ifEmpty { throw Otkaz(400, "Не указано, кто согласует") }
                if (d.sostoyanie != "chernovik") throw Otkaz(409, "На согласование отправляется черновик")
                d.soglasovanie = JSONObject().put("kto", kto).put("ssylka", "$baza/s/${d.token}")
                d.zapis("🧾 На согласование: $kto")
                return d.soglasovanie!!
            }
            "annulirovat" -> {
                if (d.sostoyanie == "annulirovan") throw Otkaz(409, "Документ уже аннулирован")
                val prichina = t.optString("prichina").trim().ifEmpty { throw Otkaz(400, "Укажите причину") }
                if (d.podpisi.isEmpty()) {
                    d.sostoyanie = "annulirovan"
                    d.zapis("🚫 Аннулирован: $prichina")
                    return JSONObject().put("sostoyanie", d.sostoyanie)
                        .put("tekst", "Документ «${d.imya}» аннулирован. Причина: $prichina")
                }
                // подписанный документ аннулируется только с согласия подписавших
                d.annulirovanie = JSONObject().put("prichina", prichina).put("ssylka", "$baza/s/${d.token}")
                d.zapis("🚫 Запрошено аннулирование: $prichina")
                return JSONObject().put("sostoyanie", d.sostoyanie)
                    .put("tekst", "Прошу подтвердить аннулирование «${d.imya}»: $baza/s/${d.token}")
            }
        }
        throw Otkaz(404, "Нет такого действия: $chto")
    }

    private fun fayl(d: Dok, chto: String): ByteArray {
        val n = Regex("podpis/(\\d+)\\.(sig|cer)").matchEntire(chto)
        if (n != null) {
            val p = d.podpisi.firstOrNull { it.id == n.groupValues[1].toInt() } ?: throw Otkaz(404, "Нет такой подписи")
            return (if (n.groupValues[2] == "sig") p.sig else p.cer?.encoded) ?: throw Otkaz(404, "У простой подписи нет файла")
        }
        return when (chto) {
            "fayl" -> d.fayl
            "podpisannyy" -> if (d.podpisi.isEmpty()) throw Otkaz(409, "Документ ещё никто не подписал") else d.fayl
            "paket" -> {
                val b = ByteArrayOutputStream()
                ZipOutputStream(b).use { z ->
                    fun polozhit(imya: String, dannye: ByteArray) { z.putNextEntry(ZipEntry(imya)); z.write(dannye); z.closeEntry() }
                    polozhit(d.imya, d.fayl)
                    d.sig?.let { polozhit("${d.imya}.sig", it) }
                    d.podpisi.forEach { p ->
                        p.sig?.let { polozhit("Подпись ${p.id} ${p.kto}.sig", it) }
                        p.cer?.let { polozhit("Сертификат ${p.id} ${p.kto}.cer", it.encoded) }
                    }
                    polozhit("Лист подписания.txt", list(d).toByteArray())
                }
                b.toByteArray()
            }
            else -> throw Otkaz(404, "Нет такого файла: $chto")
        }
    }

    private fun list(d: Dok) = "Документ: ${d.imya}\nSHA-256: ${sha256(d.fayl)}\nСостояние: ${sostoyanieTekst(d)}\n" +
        d.podpisi.joinToString("") { "${it.vremya} ${it.kto} (${it.vid}) ${it.serial}\n" } +
        d.istoriya.joinToString("") { "${it.first} ${it.second}\n" }

    /** Страница ссылки: открытие отмечается у подписанта. */
    private fun stranica(token: String): Pair<String, ByteArray> {
        val d = dokumenty.values.firstOrNull { it.token == token || it.podpisanty.any { p -> p.token == token } }
            ?: throw Otkaz(404, "Ссылка не найдена")
        d.podpisanty.firstOrNull { it.token == token }?.let { if (it.otkryt == null) it.otkryt = Instant.now() }
        return "text/plain; charset=utf-8" to list(d).toByteArray()
    }

    private fun vidit(u: Uchetka, d: Dok) = d.vladelec == u || d.komu == u.id || (u.imya.isNotBlank() && d.komu == u.imya)

    private fun kratko(u: Uchetka, d: Dok) = JSONObject().put("id", d.id).put("imya", d.imya).put("komu", d.komu)
        .put("sostoyanie", d.sostoyanie).put("sozdan", d.sozdan.toString())
        .put("otkryt", d.podpisanty.mapNotNull { it.otkryt }.minOrNull()?.toString() ?: JSONObject.NULL)
        .put("ssylka", ssylka(d)).put("podpisal", d.podpisi.lastOrNull()?.kto ?: JSONObject.NULL)
        .put("napravlenie", if (d.vladelec == u) "ishod" else "vhod").put("ot_kogo", if (d.vladelec == u) "" else d.otKogo)
        .put("podpisanty", JSONArray(d.podpisanty.map { JSONObject().put("imya", it.imya).put("sostoyanie", it.sostoyanie) }))
        .put("prichina_otkaza", d.prichinaOtkaza).put("zhivet_do", d.zhivetDo.toString())

    private fun kartochka(u: Uchetka, d: Dok): JSONObject = kratko(u, d)
        .put("stranic", stranic(d.fayl)).put("posledovatelno", d.posledovatelno).put("sposoby", d.sposoby)
        .put("v_korzine", d.vKorzine).put("proverka", "$baza/s/${d.token}")
        .put("soglasovanie", d.soglasovanie ?: JSONObject.NULL).put("annulirovanie", d.annulirovanie ?: JSONObject.NULL)
        .put("sostav", JSONArray(listOfNotNull(JSONObject().put("imya", d.imya).put("razmer", d.fayl.size),
            d.sig?.let { JSONObject().put("imya", "${d.imya}.sig").put("razmer", it.size) })))
        .put("podpisanty", JSONArray(d.podpisanty.map { p -> JSONObject().put("imya", p.imya).put("sostoyanie", p.sostoyanie)
            .put("ssylka", "$baza/s/${p.token}").put("otkryt", p.otkryt?.toString() ?: "").put("prichina", p.prichina) }))
        .put("podpisi", JSONArray(d.podpisi.map { p -> JSONObject().put("id", p.id).put("kto", p.kto).put("vid", p.vid)
            .put("vremya", p.vremya.toString()).put("est_sig", p.sig != null).put("serial", p.serial)
            .put("izdatel", p.cer?.issuerX500Principal?.name ?: "").put("cepochka", false)
            .put("sert_s", p.cer?.notBefore?.toInstant()?.toString() ?: "").put("sert_po", p.cer?.notAfter?.toInstant()?.toString() ?: "") }))
        .put("istoriya", JSONArray(d.istoriya.map { JSONObject().put("vremya", it.first.toString()).put("tekst", it.second) }))

    private fun sostoyanieTekst(d: Dok) = mapOf("chernovik" to "черновик", "zhdet" to "ждёт подписи", "chastichno" to "подписан частично",
        "podpisan" to "подписан", "otkaz" to "отклонён", "annulirovan" to "аннулирован")[d.sostoyanie] ?: d.sostoyanie

    private fun dok(id: String) = dokumenty[id] ?: throw Otkaz(404, "Документ не найден")

    /** Строка подписанта: по имени, иначе следующая ожидающая (по порядку — только первая ожидающая). */
    private fun stroka(d: Dok, imya: String?): Podpisant {
        val zhdut = d.podpisanty.filter { it.sostoyanie == "zhdet" }
        val p = zhdut.firstOrNull { it.imya == imya } ?: zhdut.firstOrNull() ?: throw Otkaz(409, "Подписывать некому")
        if (d.posledovatelno && p != zhdut.first()) throw Otkaz(409, "Сейчас очередь ${zhdut.first().imya}")
        return p
    }

    private fun ssylka(d: Dok) = "$baza/s/${d.podpisanty.firstOrNull()?.token ?: d.token}"
    private fun token() = UUID.randomUUID().toString().replace("-", "")
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun stranic(b: ByteArray) = runCatching {
        com.tom_roush.pdfbox.pdmodel.PDDocument.load(b).use { it.numberOfPages }
    }.getOrDefault(1)

    private fun raspoznat(imya: String, b: ByteArray): String {
        if (b.take(5) == "%PDF-".toByteArray().toList()) {
            if (!com.tom_roush.pdfbox.android.PDFBoxResourceLoader.isReady())
                com.tom_roush.pdfbox.android.PDFBoxResourceLoader.init(androidx.test.core.app.ApplicationProvider.getApplicationContext())
            return com.tom_roush.pdfbox.pdmodel.PDDocument.load(b).use { com.tom_roush.pdfbox.text.PDFTextStripper().getText(it) }
        }
        if (imya.substringAfterLast('.').lowercase() in setOf("txt", "csv", "md")) return String(b)
        throw Otkaz(415, "Распознать можно PDF с текстом или текстовый файл")
    }

    /** Сертификат на имя: выдан УЦ (или самоподписанный для самого УЦ). */
    private fun vypustit(imya: String, izdatel: Pair<KeyPair, X509Certificate>?): Pair<KeyPair, X509Certificate> {
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val kto = X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, imya).build()
        val ot = izdatel?.let { X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, "Тестовый УЦ «Штамп»").build() } ?: kto
        val s = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val holder = JcaX509v3CertificateBuilder(ot, BigInteger(64, java.security.SecureRandom()), Date.from(s),
            Date.from(s.plus(Duration.ofDays(365))), kto, kp.public)
            .build(JcaContentSignerBuilder("SHA256withECDSA").build((izdatel?.first ?: kp).private))
        return kp to JcaX509CertificateConverter().getCertificate(holder)
    }

    // --- multipart/form-data: the parts between boundary lines, headers then bytes
    private class Chast(val imya: String, val fayl: String?, val dannye: ByteArray)

    private fun razobrat(ct: String, telo: ByteArray): List<Chast> {
        val granica = "\r\n--" + ct.substringAfter("boundary=").substringBefore(';').trim('"')
        // ISO-8859-1 maps bytes 1:1 to chars, so indexes in the string are indexes in the body
        val s = "\r\n" + String(telo, Charsets.ISO_8859_1)
        val chasti = mutableListOf<Chast>()
        var i = s.indexOf(granica)
        while (i >= 0 && !s.startsWith("--", i + granica.length)) {
            val nachalo = s.indexOf("\r\n", i + granica.length) + 2
            val konec = s.indexOf(granica, nachalo)
            if (konec < 0) break
            val razdel = s.indexOf("\r\n\r\n", nachalo)
            val zag = String(s.substring(nachalo, razdel).toByteArray(Charsets.ISO_8859_1))
            val imya = Regex(";\\s*name=\"([^\"]*)\"").find(zag)?.groupValues?.get(1) ?: ""
            val fayl = (Regex("filename\\*=UTF-8''([^;\\r\\n]+)").find(zag) ?: Regex("filename=\"([^\"]*)\"").find(zag))
                ?.groupValues?.get(1)?.let { URLDecoder.decode(it, "UTF-8") }
            chasti += Chast(imya, fayl, s.substring(razdel + 4, konec).toByteArray(Charsets.ISO_8859_1))
            i = konec
        }
        return chasti
    }
}
