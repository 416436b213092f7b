package com.galderen.ai.ui.screens.notification

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.galderen.ai.data.model.Notification
import com.galderen.ai.data.model.NotificationSettings

/**
 * 通知类型对应的标签文字与颜色
 */
internal fun tagInfoFor(type: String): TagInfo = when (type) {
    Notification.TYPE_MEMBERSHIP_EXPIRE -> TagInfo("会员到期", Color(0xFFFF9800))
    Notification.TYPE_AUTO_RENEW_FAIL -> TagInfo("续费失败", Color(0xFFE53935))
    Notification.TYPE_SYSTEM_NOTICE -> TagInfo("系统通知", Color(0xFF1E88E5))
    Notification.TYPE_ACTIVITY -> TagInfo("活动", Color(0xFF43A047))
    else -> TagInfo("通知", Color(0xFF757575))
}

/**
 * 通知类型标签（彩色小圆角块）
 */
@Composable
internal fun NotificationTag(tagInfo: TagInfo) {
    Surface(
        shape = RoundedCornerShape(4.dp),
        color = tagInfo.color.copy(alpha = 0.15f)
    ) {
        Text(
            text = tagInfo.text,
            color = tagInfo.color,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
        )
    }
}

/**
 * 推送设置对话框：四类通知的推送开关；settings 为 null 时显示加载中
 */
@Composable
internal fun NotificationSettingsDialog(
    settings: NotificationSettings?,
    onToggle: (settingType: String, enabled: Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("推送设置") },
        text = {
            if (settings == null) {
                Text("加载中…")
            } else {
                Column {
                    SettingSwitchRow("会员到期提醒", settings.isMembershipExpirePushEnabled()) {
                        onToggle("membershipExpire", it)
                    }
                    SettingSwitchRow("自动续费失败提醒", settings.isAutoRenewFailPushEnabled()) {
                        onToggle("autoRenewFail", it)
                    }
                    SettingSwitchRow("系统通知", settings.isSystemNoticePushEnabled()) {
                        onToggle("systemNotice", it)
                    }
                    SettingSwitchRow("活动通知", settings.isActivityPushEnabled()) {
                        onToggle("activity", it)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("完成") }
        }
    )
}

@Composable
private fun SettingSwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
