/*
 * Shows the cloud-backup card: a password field and two buttons that upload or restore the
 * elements. Both buttons require a non-empty password and are disabled while `idet` is true. Each
 * one sets `idet` and clears `soobshch` before starting a coroutine. Upload runs `Oblako.zalit` on
 * IO and writes either the element count or an error line. Restore hands the same state holders to
 * `vosstanovitFaily`.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Карточка «Облачная копия» на экране «Ещё»: пароль, залить, восстановить, строка результата.
@Composable
fun KartochkaOblako() {
    val c = LocalContext.current
    val parol = remember { mutableStateOf("") }
    val soobshch = remember { mutableStateOf("") }
    // Set by either button before its coroutine starts, so a second tap cannot start a parallel
    // run.
    val idet = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Облачная копия", fontWeight = FontWeight.Bold)
            Text("Подписи и печати шифруются вашим паролем ещё в телефоне. Без пароля копию не прочесть — даже нам.",
                color = Color.Gray, fontSize = 12.sp)
            OutlinedTextField(parol.value, { parol.value = it }, Modifier.fillMaxWidth(),
                label = { Text("Пароль копии") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation())
            // Empty password or a running job disables both buttons.
            val mozhno = parol.value.isNotEmpty() && !idet.value
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    idet.value = true; soobshch.value = ""
                    scope.launch {
                        soobshch.value = try {
                            // `Oblako.zalit` returns the number of elements stored in the cloud;
                            // blocking work stays off the main thread.
                            val n = withContext(Dispatchers.IO) { Oblako.zalit(c, parol.value) }
                            "✓ В облаке элементов: $n"
                        } catch (e: Throwable) {
                            "❌ ${e.message ?: e.javaClass.simpleName}"
                        }
                        // Reset after both success and failure, since the `try` has already
                        // produced the message.
                        idet.value = false
                    }
                }, enabled = mozhno, modifier = Modifier.weight(1f)) { Text("Загрузить в облако") }
                // Restore passes the state holders themselves, so `vosstanovitFaily` writes its
                // own message and busy flag.
                OutlinedButton(onClick = {
                    idet.value = true; soobshch.value = ""
                    scope.launch { vosstanovitFaily(c, parol, soobshch, idet) }
                }, enabled = mozhno, modifier = Modifier.weight(1f)) { Text("Восстановить из облака") }
            }
            // The result row takes space only when there is text.
            if (soobshch.value.isNotEmpty()) Text(soobshch.value, fontSize = 13.sp)
        }
    }
}
