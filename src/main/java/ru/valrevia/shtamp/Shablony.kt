package ru.valrevia.shtamp

import android.content.Context
import java.io.File

// Заполнение шаблонов: docx из папки filesDir/shablony, в тексте ищутся {{поля}}
// и заменяются введёнными значениями (см. Docx.zamenit).
object Shablony {

    // Поле вида {{ имя }}: имя до 40 символов без фигурных скобок.
    private val POLE = Regex("""\{\{\s*([^{}]{1,40}?)\s*\}\}""")

    /** Папка с шаблонами docx (создаётся при обращении). */
    fun papka(c: Context): File = File(c.filesDir, "shablony").apply { mkdirs() }

    /**
     * A missing or unreadable folder gives an empty list instead of null.
     */
    fun spisok(c: Context): List<File> = papka(c).listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: emptyList()

    /** Уникальные имена полей шаблона, в порядке первого появления. */
    fun polya(f: File): List<String> = Docx.abzacy(f.readBytes())
        .flatMap { ab -> POLE.findAll(ab.tekst).map { it.groupValues[1].trim() } }
        .distinct()

    /** Заполнить шаблон: {поле → значение}. Результат — в папке «Сохранения». */
    fun zapolnit(c: Context, f: File, znacheniya: Map<String, String>): File {
        var bs = f.readBytes()
        val teksty = Docx.abzacy(bs).map { it.tekst }
        for ((pole, znachenie) in znacheniya) {
            // заменяем поле в том виде, как оно записано в тексте (с пробелами внутри скобок),
            // а сравниваем по имени без пробелов
            val vhozhdeniya = teksty.flatMap { t -> POLE.findAll(t).filter { it.groupValues[1].trim() == pole }.map { it.value } }.distinct()
            // Each replacement runs on the result of the previous one, so a value containing
            // another field's braces could itself be replaced later.
            for (vhozhdenie in vhozhdeniya) bs = Docx.zamenit(bs, vhozhdenie, znachenie).first
        }
        // The same template always writes the same file name, so an earlier result is overwritten.
        val dest = File(Sohranenie.papka(c), f.nameWithoutExtension + " заполнен.docx")
        dest.writeBytes(bs)
        return dest
    }
}
