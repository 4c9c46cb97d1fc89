package ru.valrevia.shtamp

/** Форматы исходных документов. */
enum class Format { PDF, KARTINKA, DOCX, XLSX, PPTX, DRUGOE }
