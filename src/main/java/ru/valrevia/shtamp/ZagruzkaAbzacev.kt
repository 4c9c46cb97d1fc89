package ru.valrevia.shtamp

// Список абзацев читается из файла документа.
suspend fun zagruzkaAbzacev(d: Dokument) =
    Docx.abzacy(d.fayl.readBytes())
