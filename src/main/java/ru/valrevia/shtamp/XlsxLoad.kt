/*
 * Reads the whole file into memory once and parses both the sheets and the cells from those same
 * bytes.
 */
package ru.valrevia.shtamp

// Загрузка листов и ячеек документа.
internal fun loadXlsxData(d: Dokument): Pair<List<Xlsx.Listok>, List<Xlsx.Yacheyka>> {
    val baty = d.fayl.readBytes()
    val listy = Xlsx.listy(Docx.chitat(baty))
    val yacheyki = Xlsx.yacheyki(baty)
    return Pair(listy, yacheyki)
}
