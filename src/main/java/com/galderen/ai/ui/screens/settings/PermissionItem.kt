package com.galderen.ai.ui.screens.settings

import androidx.compose.ui.graphics.vector.ImageVector

/** 权限管理 Item 数据类 */
data class PermissionItem(
    val name: String,
    val description: String,
    val icon: ImageVector,
    val permission: String,
    val isGranted: Boolean,
    val onToggle: () -> Unit
)
