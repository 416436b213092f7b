/*
 * Lists story seeds as tappable cards and passes the user's choice, or a request for a random pick
 * or a new batch, to the caller. The dialog holds no state of its own. It renders whatever seeds
 * it is given, so a refresh only shows up when the parent passes in a new list. Tapping outside
 * does not close it; only the exit button, or a dismiss request such as back, calls onDismiss.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galderen.ai.dnd.data.StorySeed

/**
 * 故事种子选择：点一个种子开始，或随机选一个、换一批。
 */
@Composable
fun StorySeedSelectionDialog(
    seeds: List<StorySeed>,
    onDismiss: () -> Unit,
    onSeedSelected: (StorySeed) -> Unit,
    onRandomSelect: () -> Unit,
    onRefreshSeeds: () -> Unit
) {
    // dismissOnClickOutside = false stops a stray tap outside from closing the picker. Back still
    // goes to onDismiss, because dismissOnBackPress is left at its default.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnClickOutside = false)
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("🌱 选择故事", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(
                    "选一个故事开端，之后创建你的角色",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp, bottom = 12.dp)
                )
                // With fill = false the list wraps a short list of seeds. A long list scrolls
                // within the leftover height, so the button row stays on screen.
                LazyColumn(
                    modifier = Modifier.weight(1f, fill = false),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keys must be unique within the list. Seeds with an id use it, and seeds with
                    // an empty id fall back to their title, so titles must differ among those
                    // seeds.
                    items(seeds, key = { it.id.ifEmpty { it.title } }) { seed ->
                        Card(
                            onClick = { onSeedSelected(seed) },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                        ) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(seed.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                                // Blank parts are dropped before joining. For example, genre "奇幻"
                                // with a blank atmosphere shows just "奇幻". If both are blank, the
                                // Text is still composed but has an empty string.
                                Text(
                                    listOf(seed.genre, seed.atmosphere).filter { it.isNotBlank() }.joinToString(" · "),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.primary
                                )
                                Text(seed.description, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
                                // The goal line is left out entirely when the goal is blank.
                                if (seed.goal.isNotBlank()) {
                                    Text(
                                        "🎯 ${seed.goal}",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        modifier = Modifier.padding(top = 4.dp)
                                    )
                                }
                                // Each tag gets a # prefix and tags are separated by spaces. For
                                // example, ["冒险", "迷宫"] shows "#冒险 #迷宫".
                                if (seed.tags.isNotEmpty()) {
                                    Text(
                                        seed.tags.joinToString(" ") { "#$it" },
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.outline
                                    )
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.size(12.dp))
                // Exit sits alone at the start. The weighted spacer pushes refresh and random to
                // the end of the row.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onDismiss) { Text("退出") }
                    Spacer(Modifier.weight(1f))
                    // Only sends the request. The list changes when the parent recomposes this
                    // dialog with new seeds.
                    OutlinedButton(onClick = onRefreshSeeds) { Text("🔄 换一批") }
                    Spacer(Modifier.width(8.dp))
                    // The random pick is made by the caller. onSeedSelected is not called from
                    // here.
                    Button(onClick = onRandomSelect) { Text("🎲 随机") }
                }
            }
        }
    }
}
