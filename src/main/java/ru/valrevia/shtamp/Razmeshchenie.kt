package ru.valrevia.shtamp

// Размещённый на листе элемент: ссылка на элемент по id + параметры размещения.
// str — номер листа, cx/cy — центр в нормированных координатах, shir — доля ширины, ugol — угол.
data class Razmeshchenie(
    val id: Long,
    val elementId: String,
    val str: Int,
    val cx: Float,
    val cy: Float,
    val shir: Float,
    val ugol: Float,
)
