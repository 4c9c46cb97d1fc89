package ru.valrevia.shtamp

import android.content.Context

/** Фоновая работа открытого приложения (Koren, раз в 15 минут): тихая проверка обновлений и досылка отчётов. */
fun obnovlenieFon(c: Context) {
    Obnovlenie.proverit(c, tikho = true)
    Otchety.otoslat(c)
}
