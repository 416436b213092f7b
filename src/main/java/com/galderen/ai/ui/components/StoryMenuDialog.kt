/*
 * Builds the story-mode menu from a fixed list of eight entries. A tapped entry maps either to a
 * StoryMenuAction or, for the two rest entries, to its raw id. menuItemActions is the single table
 * deciding the route: ids found in it go to onActionSelected, and any other id goes to
 * onMenuItemSelected. Each tap dismisses the menu before reporting the choice. StoryMenuRow only
 * draws one entry.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backpack
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Hotel
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * 故事模式菜单中的操作
 */
enum class StoryMenuAction {
    /**
     * There are six actions, and each has exactly one id in menuItemActions. The rest entries have
     * no action here.
     */
    PHONE,
    PARTY,
    EQUIPMENT,
    INVENTORY,
    SKILLS,
    EXIT
}

/** 菜单项 id → 操作；休息（short_rest / long_rest）没有对应操作，走 onMenuItemSelected */
private val menuItemActions = mapOf(
    "phone" to StoryMenuAction.PHONE,
    "party" to StoryMenuAction.PARTY,
    "equipment" to StoryMenuAction.EQUIPMENT,
    "inventory" to StoryMenuAction.INVENTORY,
    "skills" to StoryMenuAction.SKILLS,
    "save_and_exit" to StoryMenuAction.EXIT
)

/**
 * Display order of the menu. An id that is not an exact key of menuItemActions is routed to
 * onMenuItemSelected instead of onActionSelected.
 */
private val storyMenuItems = listOf(
    StoryMenuItem("phone", Icons.Default.PhoneAndroid, "手机", "查看剧情中的消息与联系人"),
    StoryMenuItem("party", Icons.Default.Group, "队伍", "查看队伍成员，为成员更换装备"),
    StoryMenuItem("equipment", Icons.Default.Shield, "装备", "管理你的角色穿戴的装备"),
    StoryMenuItem("inventory", Icons.Default.Backpack, "物品栏", "查看、使用、装备或丢弃物品"),
    StoryMenuItem("skills", Icons.Default.AutoAwesome, "技能", "职业特性、种族特性、法术与能力"),
    StoryMenuItem("short_rest", Icons.Default.Hotel, "短休", "休息一小时，恢复部分体力"),
    StoryMenuItem("long_rest", Icons.Default.Bedtime, "长休", "休息八小时，恢复生命与法力"),
    StoryMenuItem("save_and_exit", Icons.Default.ExitToApp, "退出故事", "保存进度并退出故事模式")
)

/**
 * 故事模式菜单。选中一项后关闭菜单并交给调用方：
 * 六项菜单操作经 onActionSelected；短休/长休以菜单项 id（"short_rest" / "long_rest"）经 onMenuItemSelected，
 * 未提供 onMenuItemSelected 时不显示休息项。
 */
@Composable
fun StoryMenuDialog(
    onDismiss: () -> Unit,
    onActionSelected: (StoryMenuAction) -> Unit,
    onMenuItemSelected: ((String) -> Unit)? = null
) {
    // An entry is kept if its id has an action, or if onMenuItemSelected was supplied. With the
    // default null, short_rest and long_rest are filtered out, leaving six rows. With a handler,
    // all eight show.
    val items = storyMenuItems.filter { it.id in menuItemActions || onMenuItemSelected != null }
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = "📖 故事菜单",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.size(12.dp))
                // weight with fill = false plus verticalScroll lets the rows scroll when space
                // runs short, while the title and 关闭 stay in place.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    items.forEach { item ->
                        StoryMenuRow(item) {
                            // The menu is dismissed before the choice is reported, on both routes.
                            onDismiss()
                            val action = menuItemActions[item.id]
                            // For example, "inventory" becomes StoryMenuAction.INVENTORY, while
                            // "long_rest" has no entry and is passed on as the string "long_rest".
                            // The ?. call does nothing when no handler exists, but the filter
                            // above already hides rest rows in that case.
                            if (action != null) onActionSelected(action) else onMenuItemSelected?.invoke(item.id)
                        }
                    }
                }
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                    Text("关闭")
                }
            }
        }
    }
}

/**
 * One menu entry drawn as a card; the whole card is the click target.
 */
@Composable
private fun StoryMenuRow(item: StoryMenuItem, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        )
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // contentDescription is null, so the icon is treated as decorative and the label text
            // in the same row carries the meaning.
            Icon(item.icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(item.label, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                Text(
                    item.description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
