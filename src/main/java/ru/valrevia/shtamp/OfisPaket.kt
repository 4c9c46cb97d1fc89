package ru.valrevia.shtamp

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

// Общее для Excel и PowerPoint: части пакета Office (ZIP), их связи (.rels), типы содержимого.
// XML правим строками, чтобы всё чужое в частях осталось байт в байт.
internal object OfisPaket {
    const val R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
    const val A = "http://schemas.openxmlformats.org/drawingml/2006/main"
    const val TIP_KARTINKA = "$R/image"

    class Svyaz(val id: String, val tip: String, val cel: String)

    fun parser(xml: ByteArray): XmlPullParser = Xml.newPullParser().apply {
        setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        setInput(xml.inputStream(), null)
    }

    /** xl/workbook.xml → xl/_rels/workbook.xml.rels; корень пакета ("") → _rels/.rels. */
    fun imyaSvyazey(chast: String): String {
        val papka = chast.substringBeforeLast('/', "")
        return (if (papka.isEmpty()) "" else "$papka/") + "_rels/" + chast.substringAfterLast('/') + ".rels"
    }

    /** Связи части; цель — полное имя части в пакете. Внешние ссылки пропускаем. */
    fun svyazi(chasti: Map<String, ByteArray>, chast: String): List<Svyaz> {
        val p = parser(chasti[imyaSvyazey(chast)] ?: return emptyList())
        val res = mutableListOf<Svyaz>()
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.eventType == XmlPullParser.START_TAG && p.name == "Relationship" &&
                p.getAttributeValue(null, "TargetMode") != "External")
                res += Svyaz(p.getAttributeValue(null, "Id"), p.getAttributeValue(null, "Type"),
                    put(chast, p.getAttributeValue(null, "Target")))
        }
        return res
    }

    /** Главная часть пакета (workbook.xml, presentation.xml). */
    fun glavnaya(chasti: Map<String, ByteArray>, inache: String): String =
        svyazi(chasti, "").firstOrNull { it.tip.endsWith("/officeDocument") }?.cel ?: inache

    /** Цель связи относительно папки части; «/…» — от корня пакета. */
    fun put(chast: String, cel: String): String {
        val out = ArrayList<String>()
        if (!cel.startsWith("/")) out += chast.split('/').dropLast(1)
        for (s in cel.split('/')) when (s) {
            "", "." -> {}
            ".." -> out.removeLastOrNull()
            else -> out += s
        }
        return out.joinToString("/")
    }

    /** Добавляет части связь с целью и возвращает её Id. */
    fun dobavitSvyaz(chasti: MutableMap<String, ByteArray>, chast: String, tip: String, cel: String): String {
        val imya = imyaSvyazey(chast)
        val xml = (chasti[imya]?.toString(Charsets.UTF_8)
            ?: "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
               "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"/>")
            .replace(Regex("<Relationships([^>]*?)\\s*/>"), "<Relationships$1></Relationships>")
        val zanyaty = Regex("Id\\s*=\\s*[\"']([^\"']*)[\"']").findAll(xml).map { it.groupValues[1] }.toSet()
        val id = generateSequence(1) { it + 1 }.map { "rId$it" }.first { it !in zanyaty }
        // Цель пишем относительно папки части, как пишет сам Office.
        val ot = chast.split('/').dropLast(1)
        val k = cel.split('/')
        var i = 0
        while (i < ot.size && i < k.size - 1 && ot[i] == k[i]) i++
        val otn = (List(ot.size - i) { ".." } + k.drop(i)).joinToString("/")
        chasti[imya] = vstavitPered(xml, "</Relationships>",
            "<Relationship Id=\"$id\" Type=\"$tip\" Target=\"$otn\"/>").toByteArray()
        return id
    }

    /** Свободное имя части по шаблону: xl/media/image1.png, image2.png, … */
    fun svobodnoe(chasti: Map<String, ByteArray>, shablon: (Int) -> String): String =
        generateSequence(1) { it + 1 }.map(shablon).first { s -> chasti.keys.none { it.equals(s, true) } }

    /** Тип png по умолчанию и, если задан, тип новой части. */
    fun tipy(chasti: MutableMap<String, ByteArray>, chast: String? = null, tip: String? = null) {
        var xml = chasti["[Content_Types].xml"]!!.toString(Charsets.UTF_8)
        if (!Regex("Extension\\s*=\\s*[\"']png[\"']", RegexOption.IGNORE_CASE).containsMatchIn(xml))
            xml = vstavitPered(xml, "</Types>", "<Default Extension=\"png\" ContentType=\"image/png\"/>")
        if (chast != null && !xml.contains("PartName=\"/$chast\""))
            xml = vstavitPered(xml, "</Types>", "<Override PartName=\"/$chast\" ContentType=\"$tip\"/>")
        chasti["[Content_Types].xml"] = xml.toByteArray()
    }

    fun vstavitPered(xml: String, konec: String, chto: String): String {
        val i = xml.lastIndexOf(konec)
        require(i >= 0) { "нет $konec" }
        return xml.substring(0, i) + chto + xml.substring(i)
    }

    /** Префикс пространства имён в корневом теге: "" — по умолчанию, null — не объявлено. */
    fun prefiks(xml: String, uri: String): String? {
        val koren = Regex("<[^?!][^>]*>").find(xml)?.value ?: return null
        val m = Regex("xmlns(:([\\w.-]+))?\\s*=\\s*[\"']${Regex.escape(uri)}[\"']").find(koren) ?: return null
        return m.groups[2]?.value ?: ""
    }

    /** Объявления для вставляемого куска: только те префиксы, что корень не объявил так же. */
    fun obyavleniya(xml: String, nuzhno: Map<String, String>): String =
        nuzhno.filter { (p, uri) -> prefiks(xml, uri) != p }.entries.joinToString("") { " xmlns:${it.key}=\"${it.value}\"" }

    /** Следующий свободный id рисунка (cNvPr) в части. */
    fun sleduyushchiyId(xml: String): Int =
        (Regex("cNvPr\\b[^>]*?\\sid\\s*=\\s*[\"'](\\d+)[\"']").findAll(xml).maxOfOrNull { it.groupValues[1].toInt() } ?: 1) + 1

    fun upakovat(chasti: Map<String, ByteArray>): ByteArray {
        val bos = ByteArrayOutputStream()
        ZipOutputStream(bos).use { z ->
            // [Content_Types].xml — первым, как у Office.
            for ((imya, dannye) in chasti.entries.sortedBy { it.key != "[Content_Types].xml" }) {
                z.putNextEntry(ZipEntry(imya))
                z.write(dannye)
                z.closeEntry()
            }
        }
        return bos.toByteArray()
    }
}
