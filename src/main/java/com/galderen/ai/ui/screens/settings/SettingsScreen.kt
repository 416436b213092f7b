package com.galderen.ai.ui.screens.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.galderen.ai.data.model.DarkModeOption
import com.galderen.ai.data.model.FontSizeOption
import com.galderen.ai.ui.components.GalderenTopBar
import com.galderen.ai.ui.theme.GalderenTheme
import com.galderen.ai.ui.viewmodels.CheckUpdateViewModel
import com.galderen.ai.ui.viewmodels.SettingsViewModel
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 设置页：账号、通用（暗黑模式/字体/权限）、缓存、法律文件、检查更新、退出登录
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onEditProfile: () -> Unit,
    onChangePassword: () -> Unit,
    onLegalDoc: (String) -> Unit,
    onPermissionsClick: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
    checkUpdateViewModel: CheckUpdateViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val darkModeOption = viewModel.darkModeOption.collectAsState()
    val fontSize = viewModel.fontSize.collectAsState()
    val checkState by checkUpdateViewModel.checkState

    val showDarkModeDialog = remember { mutableStateOf(false) }
    val showFontSizeDialog = remember { mutableStateOf(false) }
    val showInstallDialog = remember { mutableStateOf(false) }
    val showLogoutDialog = remember { mutableStateOf(false) }
    val showClearCacheDialog = remember { mutableStateOf(false) }

    // 缓存大小（字节），null 表示正在计算
    val cacheSize = remember { mutableStateOf<Long?>(null) }
    LaunchedEffect(Unit) {
        cacheSize.value = withContext(Dispatchers.IO) { cacheDirs(context).sumOf { dirSize(it) } }
    }

    val versionName = remember {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    // 检查更新的一次性结果用 Toast 提示；下载完成后弹出安装对话框
    LaunchedEffect(checkState) {
        when (val state = checkState) {
            is CheckUpdateViewModel.UpdateCheckState.NoUpdate -> {
                Toast.makeText(context, state.message, Toast.LENGTH_SHORT).show()
                checkUpdateViewModel.resetState()
            }
            is CheckUpdateViewModel.UpdateCheckState.Error -> {
                Toast.makeText(context, state.message, Toast.LENGTH_SHORT).show()
                checkUpdateViewModel.resetState()
            }
            is CheckUpdateViewModel.UpdateCheckState.ReadyToInstall -> showInstallDialog.value = true
            else -> {}
        }
    }

    val accountSection = remember(onEditProfile, onChangePassword) {
        AccountSettingsSection(
            onNavigateToAccountProfile = onEditProfile,
            onNavigateToAccountSecurity = onChangePassword
        )
    }
    val preferencesSection = remember(viewModel, onPermissionsClick) {
        PreferencesSection(
            viewModel = viewModel,
            onNavigateToPermissionManager = onPermissionsClick,
            darkModeOption = darkModeOption,
            showDarkModeDialog = showDarkModeDialog,
            fontSize = fontSize,
            showFontSizeDialog = showFontSizeDialog
        )
    }

    Scaffold(
        topBar = { GalderenTopBar("设置", onBack) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 8.dp)
        ) {
            SettingsGroup("账号") {
                accountSection()
            }

            SettingsGroup("通用") {
                preferencesSection()
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                SettingItemWithValue(
                    title = "清除缓存",
                    value = cacheSize.value?.let { formatSize(it) } ?: "计算中…",
                    icon = Icons.Default.Delete,
                    onClick = { showClearCacheDialog.value = true }
                )
            }

            SettingsGroup("协议与隐私") {
                SettingItem(
                    title = "用户协议",
                    subtitle = "",
                    icon = Icons.Default.Description,
                    onClick = remember(onLegalDoc) { OpenUserAgreementAction(onLegalDoc) }
                )
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                SettingItem(
                    title = "隐私政策",
                    subtitle = "",
                    icon = Icons.Default.Policy,
                    onClick = remember(onLegalDoc) { OpenPrivacyPolicyAction(onLegalDoc) }
                )
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                SettingItem(
                    title = "个人信息收集清单",
                    subtitle = "",
                    icon = Icons.Default.Description,
                    onClick = remember(onLegalDoc) { OpenDataCollectionAction(onLegalDoc) }
                )
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                SettingItem(
                    title = "个人信息第三方共享清单",
                    subtitle = "",
                    icon = Icons.Default.Description,
                    onClick = remember(onLegalDoc) { OpenDataSharingAction(onLegalDoc) }
                )
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                SettingItem(
                    title = "第三方SDK信息",
                    subtitle = "",
                    icon = Icons.Default.Description,
                    onClick = remember(onLegalDoc) { OpenThirdPartySdkAction(onLegalDoc) }
                )
            }

            SettingsGroup("关于") {
                SettingItemWithValue(
                    title = "当前版本",
                    value = versionName,
                    icon = Icons.Default.Info,
                    onClick = NoOpAction
                )
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                SettingItemWithValue(
                    title = "检查更新",
                    value = when (val state = checkState) {
                        is CheckUpdateViewModel.UpdateCheckState.Checking -> "检查中…"
                        is CheckUpdateViewModel.UpdateCheckState.UpdateAvailable ->
                            if (state.isDownloading) "新版本 ${state.version} 下载中" else "发现新版本 ${state.version}"
                        is CheckUpdateViewModel.UpdateCheckState.ReadyToInstall -> "新版本 ${state.version} 可安装"
                        else -> ""
                    },
                    icon = Icons.Default.SystemUpdate,
                    onClick = {
                        when (val state = checkState) {
                            is CheckUpdateViewModel.UpdateCheckState.Checking -> {}
                            is CheckUpdateViewModel.UpdateCheckState.ReadyToInstall -> showInstallDialog.value = true
                            else -> {
                                if (state !is CheckUpdateViewModel.UpdateCheckState.Idle) {
                                    checkUpdateViewModel.resetState()
                                }
                                checkUpdateViewModel.checkForUpdate()
                            }
                        }
                    }
                )
            }

            Spacer(modifier = Modifier.height(24.dp))
            Button(
                onClick = { showLogoutDialog.value = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError
                )
            ) {
                Text("退出登录")
            }
            Spacer(modifier = Modifier.height(24.dp))
        }
    }

    if (showDarkModeDialog.value) {
        OptionDialog(
            title = "暗黑模式",
            options = DarkModeOption.entries,
            selected = darkModeOption.value,
            label = viewModel::getDarkModeText,
            onSelect = { option ->
                viewModel.updateDarkMode(option)
                showDarkModeDialog.value = false
            },
            onDismiss = { showDarkModeDialog.value = false }
        )
    }

    if (showFontSizeDialog.value) {
        OptionDialog(
            title = "字体大小",
            options = FontSizeOption.entries,
            selected = fontSize.value,
            label = viewModel::getFontSizeText,
            onSelect = { size ->
                viewModel.updateFontSize(size)
                showFontSizeDialog.value = false
            },
            onDismiss = { showFontSizeDialog.value = false }
        )
    }

    if (showClearCacheDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearCacheDialog.value = false },
            title = { Text("清除缓存") },
            text = { Text("将删除图片、语音等缓存文件，不影响聊天记录和人偶数据。") },
            confirmButton = {
                TextButton(onClick = {
                    showClearCacheDialog.value = false
                    scope.launch {
                        cacheSize.value = null
                        cacheSize.value = withContext(Dispatchers.IO) {
                            cacheDirs(context).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
                            cacheDirs(context).sumOf { dirSize(it) }
                        }
                        Toast.makeText(context, "缓存已清除", Toast.LENGTH_SHORT).show()
                    }
                }) { Text("清除") }
            },
            dismissButton = {
                TextButton(onClick = { showClearCacheDialog.value = false }) { Text("取消") }
            }
        )
    }

    if (showInstallDialog.value) {
        val readyState = checkState as? CheckUpdateViewModel.UpdateCheckState.ReadyToInstall
        AlertDialog(
            onDismissRequest = DismissInstallDialogAction(showInstallDialog),
            title = { Text("安装更新") },
            text = {
                Column {
                    Text("新版本 ${readyState?.version ?: ""} 已下载完成，是否立即安装？")
                    if (!readyState?.updateContent.isNullOrBlank()) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(readyState!!.updateContent, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = InstallUpdateAction(readyState, checkUpdateViewModel, showInstallDialog)) {
                    Text("立即安装")
                }
            },
            dismissButton = {
                TextButton(onClick = DismissInstallDialogAction(showInstallDialog)) { Text("稍后") }
            }
        )
    }

    if (showLogoutDialog.value) {
        AlertDialog(
            onDismissRequest = DismissLogoutDialogAction(showLogoutDialog),
            title = { Text("退出登录") },
            text = { Text("确定要退出当前账号吗？") },
            confirmButton = {
                TextButton(onClick = LogoutConfirmAction(onLogout, showLogoutDialog)) { Text("退出") }
            },
            dismissButton = {
                TextButton(onClick = DismissLogoutDialogAction(showLogoutDialog)) { Text("取消") }
            }
        )
    }
}

/**
 * 带标题的设置分组卡片
 */
@Composable
private fun SettingsGroup(title: String, content: @Composable () -> Unit) {
    Text(
        text = title,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 24.dp, top = 16.dp, bottom = 8.dp)
    )
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
    ) {
        content()
    }
}

/**
 * 单选对话框（暗黑模式、字体大小共用）
 */
@Composable
private fun <T> OptionDialog(
    title: String,
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                options.forEach { option ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = option == selected,
                                onClick = { onSelect(option) },
                                role = Role.RadioButton
                            )
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = option == selected, onClick = null)
                        Text(text = label(option), modifier = Modifier.padding(start = 12.dp))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        }
    )
}

private fun cacheDirs(context: Context): List<File> = listOfNotNull(context.cacheDir, context.externalCacheDir)

private fun dirSize(file: File): Long =
    if (file.isDirectory) file.listFiles()?.sumOf { dirSize(it) } ?: 0L else file.length()

private fun formatSize(bytes: Long): String = when {
    bytes >= 1024L * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024))
    bytes >= 1024L -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
    else -> "$bytes B"
}

@Preview(showBackground = true)
@Composable
private fun SettingsScreenPreview() {
    GalderenTheme {
        SettingsScreen(
            onBack = SettingsPreviewOnBack,
            onLogout = SettingsPreviewOnLogout,
            onEditProfile = SettingsPreviewOnEditProfile,
            onChangePassword = SettingsPreviewOnChangePassword,
            onLegalDoc = SettingsPreviewOnLegalDoc,
            onPermissionsClick = SettingsPreviewOnPermissionsClick
        )
    }
}
