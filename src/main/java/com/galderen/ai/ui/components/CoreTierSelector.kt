/*
 * Renders a picker where the user chooses what drives the chat: one of two tiers checked against
 * the two model lists, or a single model from availableModels. CoreTierSelector holds the local
 * state (list expanded, pending dialog label, dialog visibility) and builds one TierButton per
 * choice. The caller's callbacks do the actual switching. Each successful pick calls its select
 * callback first and onDismiss second. A locked model never reaches a callback; it only stores its
 * label and raises the member-only dialog.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Badge
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galderen.ai.data.model.AvailableModel

/** 人偶核心选择器 — 两档模式（普通/高级）+ 指定模型 */

// 普通档 3 个模型
val BASIC_CORE_MODELS = listOf("qwen3.5-flash", "doubao-1-5-lite-32k-250115", "deepseek-v4-flash")

// 高级档 7 个模型 = 普通（3个）+ 高级（4个）
val ADVANCED_CORE_MODELS = BASIC_CORE_MODELS + listOf(
    "qwen3.5-plus", "doubao-1-5-pro-32k-250115",
    "doubao-seed-character-251128", "qwen-plus-character"
)

/**
 * Selection marks are worked out from currentChatModel on every recomposition, so the caller must
 * pass the updated model and mode after a select callback for the check to move.
 */
@Composable
fun CoreTierSelector(
    userVipLevel: Int,
    availableModels: List<AvailableModel>,
    currentChatModel: String,
    isCoreTierMode: Boolean,
    onDismiss: () -> Unit,
    onSelectBasicCore: () -> Unit,
    onSelectAdvancedCore: () -> Unit,
    onSelectSpecificModel: (String) -> Unit,
    onNavigateToMembership: () -> Unit = {},
) {
    // This state lives only while the composable stays in composition, so the list is collapsed
    // again each time the picker is shown anew.
    var showModelList by remember { mutableStateOf(false) }
    // Holds the label the member-only dialog shows. It is written just before the dialog flag so
    // the dialog never opens with a stale name.
    var pendingModelName by remember { mutableStateOf("") }
    var showMemberOnlyDialog by remember { mutableStateOf(false) }

    // 会员模型加后缀；用户可用的模型排在前面
    val modelOptions = remember(availableModels, userVipLevel) {
        // Rebuilt only when availableModels or userVipLevel change. The list is keyed on those two
        // values, not on currentChatModel.
        mutableListOf<ModelOption>().apply {
            for (model in availableModels) {
                // Any positive minVipLevel counts as members-only, both for the label suffix and
                // for the flag stored in the option.
                val isVip = model.minVipLevel > 0
                val label = if (isVip) "${model.displayName} (会员)" else model.displayName
                add(ModelOption(model.modelId, label, model.minVipLevel, isVip))
            }
            // sortBy is stable and the key is only 0 or 1, so usable models move up while keeping
            // their original order. For example, with userVipLevel 1 and levels [2, 0, 1, 3], the
            // order becomes [0, 1, 2, 3] because 0 and 1 both get key 0.
            sortBy { if (it.minVipLevel <= userVipLevel) 0 else 1 }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "选择人偶核心",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 12.dp),
        )

        // ── 普通核心 ──
        val canShowBasic = isCoreTierMode && !showModelList && BASIC_CORE_MODELS.contains(currentChatModel)
        // The check appears only in tier mode, only while the model list is collapsed, and only
        // when the current model is in the basic list. Expanding the list therefore leaves the
        // check on the matching list row alone.
        TierButton(
            title = "普通核心",
            subtitle = null,
            isSelected = canShowBasic,
            onClick = remember(onSelectBasicCore, onDismiss) { {
                // Select runs before dismiss so the caller sees the choice before the picker
                // closes.
                onSelectBasicCore()
                onDismiss()
            } },
        )
        Spacer(Modifier.height(8.dp))

        // ── 高级核心 ──
        val canShowAdvanced = isCoreTierMode && !showModelList && ADVANCED_CORE_MODELS.contains(currentChatModel)
                              && !BASIC_CORE_MODELS.contains(currentChatModel)
        // 高级核心对所有用户开放
        val canUseAdvanced = true
        // Marked selected only for the four models the advanced list adds. A basic model also
        // appears in the advanced list, but it lights the basic button instead, so the two tier
        // buttons are never checked together.
        TierButton(
            title = "高级核心",
            subtitle = "选择效果更好的AI模型作为人偶核心",
            isSelected = canShowAdvanced,
            enabled = canUseAdvanced,
            showVipBadge = true,
            onClick = remember(canUseAdvanced, onSelectAdvancedCore, onDismiss) { {
                // canUseAdvanced is the constant true, so this branch selects and dismisses.
                if (canUseAdvanced) {
                    onSelectAdvancedCore()
                    onDismiss()
                } else {
                    pendingModelName = "高级核心"
                    showMemberOnlyDialog = true
                }
            } },
        )
        Spacer(Modifier.height(12.dp))

        HorizontalDivider()

        // ── 指定特定核心 ──
        TextButton(
            onClick = { showModelList = !showModelList },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                if (showModelList) "收起模型列表 ▲" else "＋ 指定特定核心",
                color = MaterialTheme.colorScheme.primary,
            )
        }

        // Expanding the list also clears both tier checkmarks, through the !showModelList term in
        // their conditions.
        if (showModelList) {
            // Capping the height at 350dp keeps a long model list scrolling inside this column
            // rather than growing without limit.
            LazyColumn(modifier = Modifier.heightIn(max = 350.dp)) {
                items(modelOptions) { option ->
                    val isLocked = option.minVipLevel > userVipLevel
                    // A locked row stays clickable whenever its minVipLevel is positive, because
                    // TierButton enables clicks when enabled or showVipBadge holds. Tapping it
                    // opens the dialog instead of selecting.
                    TierButton(
                        title = option.displayName,
                        subtitle = null,
                        isSelected = option.modelId == currentChatModel,
                        enabled = !isLocked,
                        showVipBadge = option.minVipLevel > 0,
                        onClick = {
                            if (isLocked) {
                                pendingModelName = option.displayName
                                showMemberOnlyDialog = true
                            } else {
                                // Passes the model id, not the display label, which may carry the
                                // member suffix.
                                onSelectSpecificModel(option.modelId)
                                onDismiss()
                            }
                        },
                    )
                }
            }
        }
    }

    // The dialog is drawn after the Column rather than inside it. Both of its actions clear the
    // flag, so it closes either way.
    if (showMemberOnlyDialog) {
        val navigateToMembership = remember(onNavigateToMembership) { { showMemberOnlyDialog = false; onNavigateToMembership() } }
        // No remember key is needed here, because the lambda only writes the remembered state.
        val dismissDialog = remember { { showMemberOnlyDialog = false } }
        MemberOnlyModelDialog(pendingModelName, navigateToMembership, dismissDialog)
    }
}

/**
 * Draws one outlined, full-width row. Clicks are enabled when either enabled or showVipBadge is
 * true, so a badged but disabled row still reports taps.
 */
@Composable
private fun TierButton(
    title: String,
    subtitle: String?,
    isSelected: Boolean,
    enabled: Boolean = true,
    showVipBadge: Boolean = false,
    onClick: () -> Unit,
) {
    // Order matters here: selected wins over enabled, so a selected row gets the primary border
    // even if it is disabled.
    val borderColor = when {
        isSelected -> MaterialTheme.colorScheme.primary
        enabled -> MaterialTheme.colorScheme.outlineVariant
        else -> Color.Gray.copy(alpha = 0.3f)
    }
    // Only the selected row gets a tinted fill. All other rows stay transparent whether enabled or
    // not.
    val bgColor = if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.08f) else Color.Transparent

    Surface(
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled || showVipBadge, onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        color = bgColor,
        border = ButtonDefaults.outlinedButtonBorder.copy(brush = SolidColor(borderColor)),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 文字
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Color.Unspecified falls back to the surrounding content color, so enabled
                    // titles follow the theme and disabled ones turn gray.
                    Text(
                        title,
                        color = if (enabled) Color.Unspecified else Color.Gray,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    if (showVipBadge) {
                        Spacer(Modifier.width(6.dp))
                        // The badge tint follows enabled, so a locked option shows a gray VIP
                        // badge.
                        Badge(
                            containerColor = if (enabled) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else Color.Gray.copy(alpha = 0.15f),
                        ) {
                            Text("VIP")
                        }
                    }
                }
                // This 2dp gap is added even when there is no subtitle.
                Spacer(Modifier.height(2.dp))
                if (subtitle != null) {
                    Text(
                        subtitle,
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // 选中标记 / 锁标记
            if (isSelected) {
                Icon(
                    Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            } else if (!enabled) {
                // The lock shows only when the row is neither selected nor enabled, so a selected
                // row shows the check alone.
                Icon(
                    Icons.Default.Lock,
                    contentDescription = "需要会员",
                    modifier = Modifier.size(18.dp),
                    tint = Color.Gray,
                )
            }
        }
    }
}
