package ru.valrevia.shtamp

import android.content.Context
import org.json.JSONObject

/**
 * Подзагрузка карточки документа с сервера.
 */
internal suspend fun zagruzkaKartochki(context: Context, id: String): JSONObject =
    DdSluzhba.kartochka(context, id)
