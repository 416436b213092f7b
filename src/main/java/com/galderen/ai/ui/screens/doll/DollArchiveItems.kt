/*
 * Row building blocks for a doll's archive card, plus the helper that resolves a doll's model
 * name. ProfileItem and NicknameItem share one layout: an 88dp label column, a weighted value
 * column, a dimmed placeholder when the value is blank, and a divider under the row.
 * getModelDisplayName is composable because, for an uploaded VRM, it collects the custom name from
 * ModelDisplayNameDataStore as state, so the shown text updates once the stored name arrives.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.galderen.ai.data.local.datastore.ModelDisplayNameDataStore
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.ui.viewmodels.CreateDollViewModel
import java.io.File

/**
 * 人偶档案中的一行：左侧标签，右侧内容；内容为空时显示 empty
 */
@Composable
internal fun ProfileItem(
    label: String,
    value: String,
    empty: String = "未设置"
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The fixed 88dp label width lines up the value column across stacked rows, and weight(1f)
        // gives the value the remaining width.
        Text(
            text = label,
            modifier = Modifier.width(88.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text = value.ifBlank { empty },
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = if (value.isBlank()) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                MaterialTheme.colorScheme.onSurface
            }
        )
    }
    // The divider is outside the Row, so each item draws its own separator under it.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}

/**
 * “对你的称呼”一行，带修改按钮
 */
@Composable
internal fun NicknameItem(
    nickname: String?,
    onEdit: () -> Unit
) {
    // Uses less vertical padding than ProfileItem and centres vertically, because the edit button
    // sets the row height and the text must line up with it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = "对你的称呼",
            modifier = Modifier.width(88.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Null and blank both fall through ifBlank { null } to the placeholder, so a nickname of
        // only spaces shows as unset.
        Text(
            text = nickname?.ifBlank { null } ?: "未设置",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = if (nickname.isNullOrBlank()) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                MaterialTheme.colorScheme.onSurface
            }
        )
        IconButton(onClick = onEdit) {
            Icon(
                Icons.Default.Edit,
                contentDescription = "修改称呼",
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}

/**
 * 人偶形象的显示名：内置模型查名称表；导入的 VRM 用改过的名字，否则用文件名；没有形象时为空
 */
@Composable
internal fun getModelDisplayName(doll: Doll): String {
    if (doll.model3DType == "upload" && !doll.vrmFilePath.isNullOrBlank()) {
        // 改名按导入时的文件名保存；恢复后的文件可能换了名字，所以优先用 model3D
        val modelId = doll.model3D.ifBlank { File(doll.vrmFilePath).name }
        val context = LocalContext.current
        // Keyed on modelId, so the flow is fetched once per id rather than on every recomposition;
        // the initial null means the fallback name shows until the store emits.
        val customName by remember(modelId) {
            ModelDisplayNameDataStore.getInstance(context).getDisplayName(modelId)
        }.collectAsState(initial = null)
        // Without a stored custom name, the id minus its extension is shown, for example
        // "girl.vrm" becomes "girl"; an id without that suffix is returned unchanged.
        return customName ?: modelId.removeSuffix(".vrm")
    }
    return CreateDollViewModel.BUILTIN_MODELS[doll.model3D] ?: doll.model3D
}
