package ru.valrevia.shtamp

import android.content.Context
import java.io.File

suspend fun otkrytDokument(context: Context, dokument: Dokument): Dokument {  // Открываем документ в любом формате как pdf
    val papka = File(context.cacheDir, "word-ishodnik")  // Папка для исходника в кэше
    // The folder is wiped first, so only the latest source copy stays in the cache.
    papka.deleteRecursively()  // Сотрём, что тут было до нас
    papka.mkdirs()  // Создадим папку
    // Overwrites an existing file of the same name; the copy is kept alongside the PDF.
    val kopiya = dokument.fayl.copyTo(File(papka, dokument.imya), true)  // Делаем копию ворда и записываем
    val pdf = Konvert.perevesti(context, dokument, "pdf")  // Переводим в PDF
    return Dokument(pdf.fayl, dokument.imya, Format.PDF, pdf.stranicy, kopiya)  // Возвращаем pdf вместе с копией исходника
}
