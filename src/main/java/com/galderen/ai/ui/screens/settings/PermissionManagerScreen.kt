package com.galderen.ai.ui.screens.settings

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.galderen.ai.ui.components.GalderenTopBar
import com.galderen.ai.utils.PermissionManager

/**
 * 权限管理页：通知、悬浮窗、麦克风三项权限的授权状态
 * 未授权时点击开关发起申请；已授权的权限只能在系统设置中关闭，点击开关打开应用的系统设置页。
 * 每次回到本页（ON_RESUME）重新读取授权状态。
 */
@Composable
fun PermissionManagerScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // 每次 ON_RESUME 递增，触发权限列表重新读取
    val refreshKey = remember { mutableIntStateOf(0) }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshKey.intValue++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val items = remember(refreshKey.intValue) { permissionItems(context) }

    Scaffold(
        topBar = { GalderenTopBar("权限管理", onBack) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                items.forEachIndexed { index, item ->
                    if (index > 0) {
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    }
                    PermissionRow(item)
                }
            }
            Spacer(modifier = Modifier.size(12.dp))
            Text(
                text = "已开启的权限需要在系统设置中关闭。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

@Composable
private fun PermissionRow(item: PermissionItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = item.icon,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(24.dp)
        )
        Spacer(modifier = Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = item.name, style = MaterialTheme.typography.bodyLarge)
            Text(
                text = item.description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = if (item.isGranted) "已开启" else "未开启",
                style = MaterialTheme.typography.labelSmall,
                color = if (item.isGranted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
            )
        }
        Switch(
            checked = item.isGranted,
            onCheckedChange = { item.onToggle() }
        )
    }
}

private fun permissionItems(context: Context): List<PermissionItem> {
    val activity = context.findActivity()
    return listOf(
        PermissionItem(
            name = "通知权限",
            description = "保持悬浮人偶服务在后台运行，接收更新与消息提醒",
            icon = Icons.Default.Notifications,
            permission = android.Manifest.permission.POST_NOTIFICATIONS,
            isGranted = PermissionManager.hasNotificationPermission(context),
            onToggle = {
                if (PermissionManager.hasNotificationPermission(context) || activity == null) {
                    openAppSettings(context)
                } else {
                    PermissionManager.requestNotificationPermission(activity)
                }
            }
        ),
        PermissionItem(
            name = "悬浮窗权限",
            description = "在桌面上显示悬浮人偶",
            icon = Icons.Default.Layers,
            permission = android.Manifest.permission.SYSTEM_ALERT_WINDOW,
            isGranted = PermissionManager.hasOverlayPermission(context),
            onToggle = {
                if (activity != null && !PermissionManager.hasOverlayPermission(context)) {
                    PermissionManager.requestOverlayPermission(activity)
                } else {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:${context.packageName}")
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
        ),
        PermissionItem(
            name = "麦克风权限",
            description = "语音输入、录制自定义声音",
            icon = Icons.Default.Mic,
            permission = android.Manifest.permission.RECORD_AUDIO,
            isGranted = PermissionManager.hasRecordAudioPermission(context),
            onToggle = {
                if (PermissionManager.hasRecordAudioPermission(context) || activity == null) {
                    openAppSettings(context)
                } else {
                    PermissionManager.requestRecordAudioPermission(activity)
                }
            }
        )
    )
}

/**
 * 打开本应用的系统设置详情页（在那里关闭权限）
 */
private fun openAppSettings(context: Context) {
    context.startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
