package ru.valrevia.shtamp

import android.content.Context

/**
 * «Продлить ссылку»: сервер ставит новый срок, возвращаем его кратко.
 */
internal suspend fun prodlenieSsylki(context: Context, id: String): String =
    "⏳ Ссылка продлена до ${vremyaKratko(DdSluzhba.prodlit(context, id))}"
