package ru.valrevia.shtamp

import android.content.Context
import java.io.File

/**
 * Архив на телефоне — любая вложенность папок.
 *
 * Главное правило: **пути только относительные**. Всё лежит под `filesDir/arhiv/`.
 *
 * «Куда сохранять» запоминаем в SharedPreferences, а не в самой папке.
 */
object Arhiv {
    /** Папка для сохранения по умолчанию. */
    const val PO_UMOLCHANIYU = "История"

    fun koren(c: Context): File = File(c.filesDir, "arhiv").also { it.mkdirs() }

    /**
     * Путь от корня архива, со слэшами.
     * Корень = пустая строка.
     */
    fun otnositelnyy(c: Context, f: File): String =
        f.relativeTo(koren(c)).path.replace(File.separatorChar, '/')

    /**
     * По относительному пути — папка, гарантированно внутри архива.
     * Кривой путь (`../../data/...`) ловится здесь, до того как с ним что-то сделали.
     */
    fun papka(c: Context, put: String): File {
        // A blank path means the archive root itself.
        val f = if (put.isBlank()) koren(c) else File(koren(c), put)
        proverit(c, f)
        return f
    }

    private fun proverit(c: Context, f: File) {
        val put = f.canonicalPath
        val koren = koren(c).canonicalPath
        // Canonical paths resolve ".." and symlinks before comparing. The appended separator stops
        // a sibling such as "arhiv2" from passing as inside the root.
        require(put == koren || put.startsWith(koren + File.separator)) { "Путь вне архива" }
    }

    /** Имя, которое файловая система съест. */
    fun chistoeImya(s: String): String =
        s.replace(Regex("[\\\\/:*?\"<>|]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .trim('.')
            .take(120)

    /** Запомненная папка для сохранения, по умолчанию [PO_UMOLCHANIYU]. */
    fun kudaSohranyat(c: Context): String =
        c.getSharedPreferences("arhiv", Context.MODE_PRIVATE)
            .getString("kuda", PO_UMOLCHANIYU) ?: PO_UMOLCHANIYU

    fun zapomnitKuda(c: Context, put: String) =
        c.getSharedPreferences("arhiv", Context.MODE_PRIVATE)
            .edit().putString("kuda", put).apply()

    /** Папки и файлы одной папки, как их показать: папки по алфавиту, файлы — свежие сверху. */
    fun soderzhimoe(papka: File): Pair<List<File>, List<File>> {
        val vse = papka.listFiles().orEmpty().toList()
        val papki = vse.filter { it.isDirectory }.sortedBy { it.name.lowercase() }
        val fajly = vse.filter { it.isFile }.sortedByDescending { it.lastModified() }
        return papki to fajly
    }

    /** Сколько файлов внутри, включая вложенные папки. */
    fun skolkoFaylov(papka: File): Int = papka.walkTopDown().count { it.isFile }

    /**
     * Свободное имя в папке: если занято — «имя (2).pdf», «имя (3).pdf».
     */
    fun svobodnoe(papka: File, imya: String): File {
        var f = File(papka, imya)
        if (!f.exists()) return f
        // Only the last dot splits the name, so "a.tar.gz" becomes "a.tar (2).gz". A name without
        // a dot gets no extension: "imya (2)".
        val osnova = imya.substringBeforeLast('.', imya)
        val rasshirenie = imya.substringAfterLast('.', "").takeIf { it.isNotEmpty() }?.let { ".$it" } ?: ""
        var n = 2
        // Counting starts at 2 so the first copy reads as the second one. The check and the later
        // write are separate steps, so the name is only free at the moment of checking.
        while (f.exists()) {
            f = File(papka, "$osnova ($n)$rasshirenie")
            n++
        }
        return f
    }

    /** Готовый файл в архив. Возвращает то, куда реально легло (с учётом занятого имени). */
    fun polozhit(c: Context, gotovyy: File, put: String = kudaSohranyat(c)): File {
        // The target folder is checked against the root before mkdirs, so a path like "../x" is
        // rejected before any folder is created.
        val papka = papka(c, put).apply { mkdirs() }
        val куда = svobodnoe(papka, gotovyy.name)
        // copyTo leaves the source file where it is. Because svobodnoe picked an unused name,
        // nothing in the archive is overwritten.
        gotovyy.copyTo(куда)
        return куда
    }

    fun sozdatPapku(c: Context, roditel: File, imya: String): File {
        val чисто = chistoeImya(imya)
        require(чисто.isNotEmpty()) { "Пустое имя" }
        val f = File(roditel, чисто)
        proverit(c, f)
        require(!f.exists()) { "Папка «$чисто» уже есть" }
        f.mkdirs()
        return f
    }

    /**
     * Папка переименовывается как есть, файлу дописываем расширение, если стёрли.
     */
    fun pereimenovat(c: Context, f: File, imya: String): File {
        var чисто = chistoeImya(imya)
        require(чисто.isNotEmpty()) { "Пустое имя" }
        // The old extension is appended only when the new name has no dot at all, so "report"
        // stays a pdf but "v1.2" does not.
        if (f.isFile && !чисто.contains('.') && f.extension.isNotEmpty())
            чисто = "$чисто.${f.extension}"
        val куда = File(f.parentFile, чисто)
        proverit(c, куда)
        require(!куда.exists()) { "«$чисто» уже есть" }
        require(f.renameTo(куда)) { "Не переименовалось" }
        return куда
    }

    /**
     * Only the destination is checked against the root; the source is taken as given.
     */
    fun peremestit(c: Context, f: File, kuda: File): File {
        proverit(c, kuda)
        if (f.isDirectory) {
            val kudaPut = kuda.canonicalPath
            val svoyPut = f.canonicalPath
            // A folder may not move into itself or any of its descendants, since renameTo would
            // have nowhere to put it.
            require(!(kudaPut == svoyPut || kudaPut.startsWith(svoyPut + File.separator))) { "Нельзя положить папку саму в себя" }
        }
        val куда = svobodnoe(kuda, f.name)
        // renameTo returns false instead of throwing, so require turns a failed move into an
        // exception.
        require(f.renameTo(куда)) { "Не переместилось" }
        return куда
    }

    fun udalit(c: Context, f: File) {
        proverit(c, f)
        // The root can be emptied item by item but never removed as a whole.
        require(f != koren(c)) { "Архив целиком не удаляется" }
        f.deleteRecursively()
    }

    /** Все папки архива. Относительные пути, со слэшами. */
    fun vsePapki(c: Context): List<String> =
        koren(c).walkTopDown()
            .filter { it.isDirectory }
            .map { otnositelnyy(c, it) }
            .map { if (it == ".") "" else it }
            .sorted()
            .toList()
}
