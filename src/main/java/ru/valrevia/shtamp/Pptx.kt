package ru.valrevia.shtamp

import org.xmlpull.v1.XmlPullParser
import java.io.File

/** Презентация PowerPoint: слайды с их текстом и картинка поверх слайда. */
object Pptx {
    private const val P = "http://schemas.openxmlformats.org/presentationml/2006/main"

    /** nomer — порядок слайда в презентации, с нуля; izobrazheniya — картинки слайда (части пакета). */
    data class Slayd(val nomer: Int, val tekst: String, val izobrazheniya: List<String> = emptyList())

    /** Картинка на слайде: ширина — доля ширины слайда, (cx, cy) — её центр в долях слайда. */
    class Vstavka(
        val slayd: Int, val png: ByteArray, val wPx: Int, val hPx: Int,
        val widthFrac: Float, val cx: Float, val cy: Float,
    )

    /** Размер слайда в EMU (p:sldSz); без него — 16:9, как у PowerPoint. */
    fun razmer(parts: Map<String, ByteArray>): Pair<Long, Long> {
        /**
         * A package without presentation.xml stops here with an error.
         */
        val p = OfisPaket.parser(parts[OfisPaket.glavnaya(parts, "ppt/presentation.xml")] ?: error("нет presentation.xml"))
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.eventType == XmlPullParser.START_TAG && p.name == "sldSz")
                return p.getAttributeValue(null, "cx").toLong() to p.getAttributeValue(null, "cy").toLong()
        }
        /**
         * This is 12192000 × 6858000 EMU. At 914400 EMU to the inch that is 13.333 × 7.5 in, which
         * is 16:9.
         */
        return 12192000L to 6858000L
    }

    /** Части слайдов в порядке показа (p:sldIdLst). */
    private fun chastiSlaydov(parts: Map<String, ByteArray>): List<String> {
        val prez = OfisPaket.glavnaya(parts, "ppt/presentation.xml")
        val svyazi = OfisPaket.svyazi(parts, prez).associateBy { it.id }
        val p = OfisPaket.parser(parts[prez] ?: error("нет $prez"))
        val res = mutableListOf<String>()
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            // An sldId whose r:id has no matching relationship is skipped. Slide numbers then
            // count only the slides that were found.
            if (p.eventType == XmlPullParser.START_TAG && p.name == "sldId")
                svyazi[p.getAttributeValue(OfisPaket.R, "id")]?.let { res += it.cel }
        }
        return res
    }

    fun slaydy(parts: Map<String, ByteArray>): List<Slayd> = chastiSlaydov(parts).mapIndexed { i, chast ->
        // Текст слайда — его непустые абзацы (a:p) через пробел.
        val abzacy = mutableListOf<String>()
        val abzac = StringBuilder()
        var vT = false
        // If a slide part is missing, p stays null and the loop is skipped, so that slide gets
        // empty text.
        val p = parts[chast]?.let(OfisPaket::parser)
        while (p != null && p.next() != XmlPullParser.END_DOCUMENT) {
            // The namespace is checked only on tag events. It makes only DrawingML a:p and a:t
            // count, not p: elements of the same name.
            val a = p.eventType != XmlPullParser.TEXT && p.namespace == OfisPaket.A
            when (p.eventType) {
                // Text is collected only inside a:t, so whitespace between tags never gets into a
                // paragraph.
                XmlPullParser.START_TAG -> if (a && p.name == "p") abzac.clear() else if (a && p.name == "t") vT = true
                XmlPullParser.END_TAG -> if (a && p.name == "p") { if (abzac.isNotBlank()) abzacy += abzac.toString().trim() }
                    else if (a && p.name == "t") vT = false
                XmlPullParser.TEXT -> if (vT) abzac.append(p.text)
            }
        }
        Slayd(i, abzacy.joinToString(" "),
            OfisPaket.svyazi(parts, chast).filter { it.tip == OfisPaket.TIP_KARTINKA }.map { it.cel })
    }

    fun listaySlaydov(fayl: File): List<Slayd> = slaydy(Docx.chitat(fayl.readBytes()))

    /** Каждая вставка — p:pic на своём слайде, с картинкой в ppt/media и связью слайда. */
    fun vstavit(bytes: ByteArray, vstavki: List<Vstavka>): ByteArray {
        val parts = Docx.chitat(bytes).toMutableMap()
        val (shir, vys) = razmer(parts)
        val chasti = chastiSlaydov(parts)
        for (v in vstavki) {
            // v.slayd counts from zero, and the error message shows it counting from one.
            val chast = chasti.getOrNull(v.slayd) ?: error("нет слайда ${v.slayd + 1}")
            // parts[media] is filled before the next pass, so each insertion gets its own free
            // media name.
            val media = OfisPaket.svobodnoe(parts) { "ppt/media/image$it.png" }
            parts[media] = v.png
            val rid = OfisPaket.dobavitSvyaz(parts, chast, OfisPaket.TIP_KARTINKA, media)
            var xml = parts[chast]!!.toString(Charsets.UTF_8)
            val w = (v.widthFrac * shir).toLong()
            // The height follows the image's pixel aspect ratio. For example, 0.2 × 12192000 =
            // 2438400 wide and 400×200 px give 1219200. A wPx of 0 throws on division.
            val h = w * v.hPx / v.wPx
            // off is the top-left corner, so half the size is taken from the centre.
            val x = (v.cx * shir).toLong() - w / 2
            val y = (v.cy * vys).toLong() - h / 2
            val id = OfisPaket.sleduyushchiyId(xml)
            val ns = OfisPaket.obyavleniya(xml, mapOf("p" to P, "a" to OfisPaket.A, "r" to OfisPaket.R))
            // The shape goes before the last closing spTree, whatever its prefix. With no spTree,
            // last() throws.
            val konec = Regex("</([\\w.-]+:)?spTree>").findAll(xml).last().value
            xml = OfisPaket.vstavitPered(xml, konec, "<p:pic$ns>" +
                "<p:nvPicPr><p:cNvPr id=\"$id\" name=\"Штамп $id\"/><p:cNvPicPr><a:picLocks noChangeAspect=\"1\"/></p:cNvPicPr><p:nvPr/></p:nvPicPr>" +
                "<p:blipFill><a:blip r:embed=\"$rid\"/><a:stretch><a:fillRect/></a:stretch></p:blipFill>" +
                "<p:spPr><a:xfrm><a:off x=\"$x\" y=\"$y\"/><a:ext cx=\"$w\" cy=\"$h\"/></a:xfrm><a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom></p:spPr></p:pic>")
            parts[chast] = xml.toByteArray()
        }
        // Content types are updated only when at least one picture was added.
        if (vstavki.isNotEmpty()) OfisPaket.tipy(parts)
        return OfisPaket.upakovat(parts)
    }
}

/** Подпись или печать на слайде: (x, y) — центр в долях ширины и высоты слайда. */
data class PostanovkaP(val slayd: Int, val elementId: String, val x: Float, val y: Float)
