package ru.valrevia.shtamp

// Читает pptx: размер слайда и список слайдов.
internal fun loadPptx(dokument: Dokument): Pair<Pair<Long, Long>, List<Pptx.Slayd>> {
    // The whole pptx is read into memory once, and both the slide size and the slide list are
    // taken from that one map.
    val map = Docx.chitat(dokument.fayl.readBytes())
    return (Pptx.razmer(map) to Pptx.slaydy(map))
}
