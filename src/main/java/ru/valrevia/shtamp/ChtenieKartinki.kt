package ru.valrevia.shtamp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Top-level helpers of the stamp screen: small state readers and writers, picker callbacks
// and the bitmap loader. Uses writeTip and writeElement declared elsewhere in this file.

/** Чтение текста. */
private fun readText(state: MutableState<String>) = state.value
/** Чтение типа. */
private fun readTip(state: MutableState<Tip?>) = state.value
/** Чтение изображения. */
private fun readBitmap(state: MutableState<Bitmap?>) = state.value
/** Чтение флага. */
private fun readFlag(state: MutableState<Boolean>) = state.value
/** Запись флага. */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/** Чтение выбора. */
private fun readElement(state: MutableState<Element?>) = state.value
/** Чтение заголовка. */
private fun readTitle(state: MutableState<String>) = state.value
/** Чтение подписи. */
private fun readCaption(state: MutableState<String>) = state.value

/** Обработка выбора файла. */
private fun onPicked(scope: CoroutineScope, context: Context, state: MutableState<Bitmap?>, tap: MutableState<Tip?>, uri: Uri?) { if (uri != null) scope.launch { vyborCoroutine(context, state, uri, tap) } }
/** Выбор подписи. */
private fun pickSignature(launcher: ManagedActivityResultLauncher<String, Uri?>, tap: MutableState<Tip?>) { writeTip(tap, Tip.PODPIS); launcher.launch("image/*") }
/** Выбор печати. */
private fun pickStamp(launcher: ManagedActivityResultLauncher<String, Uri?>, tap: MutableState<Tip?>) { writeTip(tap, Tip.PECHAT); launcher.launch("image/*") }
/** Выбор элемента. */
private fun setElement(e: Element?, state: MutableState<Element?>) { writeElement(state, e) }
/** Запись типа. */
private fun writeTip(state: MutableState<Tip?>, value: Tip?) { state.value = value }
/** Запись выбора. */
private fun writeElement(state: MutableState<Element?>, value: Element?) { state.value = value }

/** Картинка читается в фоне; не прочиталась — импорт этого типа отменяется. */
private suspend fun vyborCoroutine(c: Context, state: MutableState<Bitmap?>, u: Uri, tap: MutableState<Tip?>) {
    try {
        state.value = withContext(Dispatchers.IO) { prochitat(c, u) }
    } catch (e: Exception) {
        writeTip(tap, null)
    }
}

/** Чтение картинки. */
internal fun prochitat(c: Context, u: Uri): Bitmap {
    // ImageDecoder exists from API 28 (P); older devices fall back to BitmapFactory.
    var bmp: Bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val src = ImageDecoder.createSource(c.contentResolver, u)
        // SOFTWARE — пиксели в обычной памяти; ниже делаем изменяемую копию в ARGB_8888.
        ImageDecoder.decodeBitmap(src) { dec, info, _ ->
            dec.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            // Only the pre-P path below has no such cap, so large images decode at full size
            // there.
            val limit = 2400 // наибольшая сторона после уменьшения
            val m = maxOf(info.size.width, info.size.height)
            // Scales both sides by limit/m so the aspect ratio holds and the longer side becomes
            // 2400: 4800x3000 decodes to 2400x1500. Integer division truncates, so the shorter
            // side may lose a pixel.
            if (m > limit) dec.setTargetSize(info.size.width * limit / m, info.size.height * limit / m)
        }
    } else {
        // openInputStream can return null for an unreadable Uri; !! turns that into an exception,
        // and decodeStream may still yield null for undecodable data.
        c.contentResolver.openInputStream(u)!!.use { BitmapFactory.decodeStream(it) }
    }
    // Decoders can return immutable or hardware-backed bitmaps, so this mutable ARGB_8888 copy
    // gives every API level the same drawable format; it doubles memory briefly while both bitmaps
    // exist.
    bmp = bmp.copy(Bitmap.Config.ARGB_8888, true) // изменяемая копия в ARGB_8888
    return bmp
}
