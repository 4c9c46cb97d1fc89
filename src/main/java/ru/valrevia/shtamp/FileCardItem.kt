/*
 * Adds a lazy-list entry that moves a slash-separated path, held in shared state, up one level.
 * Clicking the card cuts off everything from the last slash onward. Any list driven by that state
 * then shows the parent.
 */
package ru.valrevia.shtamp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card that drops the last segment of the current path when clicked
internal fun fileCardItem(put: MutableState<String>): LazyListScope.() -> Unit {
    // The returned lambda has a LazyListScope receiver, so the caller runs it inside a lazy list
    // builder, where it adds exactly one item.
    return {
        item {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp, horizontal = 0.dp)
                    .clickable(onClick = remember(put) {
                        {
                            // For example, "a/b/c" becomes "a/b", and "a" with no slash becomes
                            // the empty string. remember(put) reuses the same click lambda until a
                            // different state object is passed.
                            put.value = put.value.substringBeforeLast('/', "")
                        }
                    }),
                colors = CardDefaults.cardColors(
                    containerColor = Color(0xFFF5F5F5)
                )
            ) {
                // The label stays on one line and is clipped with an ellipsis instead of wrapping.
                Text(
                    text = "⬆️  ..",
                    color = Color.Gray,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    modifier = Modifier.padding(16.dp)
                )
            }
        }
    }
}
