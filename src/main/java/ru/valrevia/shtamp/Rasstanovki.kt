package ru.valrevia.shtamp

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONArray
import org.json.JSONObject

// Сохранённые расстановки: «как я это поставил — чтобы разложить так же одним нажатием».
// Запоминаем ФАКТЫ расположения: для каждого элемента — куда встал
// (нормированные координаты), на какой лист попал, какой он ширины
// в МИЛЛИМЕТРАХ (а не в долях текущей бумаги — иначе смена бумаги ломает ширину).
// Шаблон можно наложить на другой документ.
object Rasstanovki {

    /** Элемент расстановки. elementId — id элемента, который ставится на это место. */
    data class Mesto(
        val elementId: String,
        val posled: Boolean,   // был на последнем листе
        val str: Int,          // номер листа как был
        val cx: Float, val cy: Float,   // центр — нормированные координаты
        val shirMm: Float,     // ширина в мм, НЕ зависит от бумаги
        val ugol: Float,
    )

    data class Shablon(val imya: String, val mesta: List<Mesto>)

    private const val PREFS = "rasstanovki"
    val vse = mutableStateListOf<Shablon>()

    fun zagruzit(c: Context) {
        vse.clear()
        // With nothing saved the default "[]" gives an empty list; a malformed record throws, and
        // the list, already cleared, may be left partly filled.
        val arr = JSONArray(c.getSharedPreferences(PREFS, 0).getString("vse", "[]"))
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val mesta = o.getJSONArray("m")
            vse.add(Shablon(o.getString("imya"), List(mesta.length()) { j ->
                val m = mesta.getJSONObject(j)
                Mesto(m.getString("el"), m.getBoolean("posl"), m.getInt("str"),
                    m.getDouble("cx").toFloat(), m.getDouble("cy").toFloat(),
                    m.getDouble("mm").toFloat(), m.getDouble("ug").toFloat())
            }))
        }
    }

    private fun sohranit(c: Context) {
        val arr = JSONArray()
        for (s in vse) arr.put(JSONObject().put("imya", s.imya).put("m", JSONArray().apply {
            for (m in s.mesta) put(JSONObject()
                .put("el", m.elementId).put("posl", m.posled).put("str", m.str)
                .put("cx", m.cx.toDouble()).put("cy", m.cy.toDouble())
                .put("mm", m.shirMm.toDouble()).put("ug", m.ugol.toDouble()))
        }))
        // apply() writes asynchronously, so the list in memory leads the stored copy briefly.
        c.getSharedPreferences(PREFS, 0).edit().putString("vse", arr.toString()).apply()
    }

    /** Запомнить расстановку документа. Элементы с id на «t-» не запоминаются.
     *  shirinaMm(str) — ширина листа печати в мм на листе str;
     *  через неё доля ширины переводится в миллиметры. */
    fun zapomnit(c: Context, imya: String, d: Dokument, razm: List<Razmeshchenie>,
                 shirinaMm: (Int) -> Float) {
        val stranic = d.stranicy.size
        // Elements whose id starts with "t-" are dropped from the template.
        val mesta = razm.filter { !it.elementId.startsWith("t-") }.map {
            // Marked as last-sheet only when the document has more than one sheet; on a single
            // sheet the element keeps sheet number 0 and is not moved to the end of a longer
            // document.
            Mesto(it.elementId, stranic > 1 && it.str == stranic - 1, it.str,
                it.cx, it.cy, it.shir * shirinaMm(it.str), it.ugol)
        }
        // Saving under an existing name replaces that template, so names stay unique in the list.
        vse.removeAll { it.imya == imya }
        vse.add(Shablon(imya, mesta))
        sohranit(c)
    }

    fun udalit(c: Context, s: Shablon) { vse.removeAll { it.imya == s.imya }; sohranit(c) }

    /** Наложить расстановку на документ: новые объекты с новыми id.
     *  shirinaMm(str) — ширина печати листа в мм → доля.
     *  novyyId — генератор id. */
    fun primenit(s: Shablon, d: Dokument, shirinaMm: (Int) -> Float,
                 novyyId: () -> Long): List<Razmeshchenie> {
        val stranic = d.stranicy.size
        return s.mesta.map { m ->
            // был на последнем листе → идёт на последний лист ТЕКУЩЕГО документа;
            // иначе тот же номер, но документ мог стать короче — не вываливаемся за край.
            val str = if (m.posled) stranic - 1 else minOf(m.str, stranic - 1)
            Razmeshchenie(novyyId(), m.elementId, str, m.cx, m.cy,
                (m.shirMm / shirinaMm(str)).coerceIn(0.01f, 0.95f), m.ugol)
        }
    }
}
