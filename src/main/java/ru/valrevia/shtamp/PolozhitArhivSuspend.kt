package ru.valrevia.shtamp

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Кладёт готовый файл в архив внутри корутины и возвращает файл в архиве.
internal suspend fun CoroutineScope.polozhitArhiv(c: Context, f: File): File = Arhiv.polozhit(c, f)
