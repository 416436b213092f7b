/*
 * Renders two account rows as a composable function object; each row's click goes unchanged to the
 * navigation callback given at construction, so the section holds no state of its own.
 */
package com.galderen.ai.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal class AccountSettingsSection(
    val onNavigateToAccountProfile: () -> Unit,
    val onNavigateToAccountSecurity: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SettingItem(
            title = "账号资料",
            subtitle = "查看和编辑个人资料",
            icon = Icons.Default.Person,
            onClick = onNavigateToAccountProfile,
        )
        // The divider sits only between the two rows, so none is drawn above the first or below
        // the last.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        SettingItem(
            title = "账号安全",
            subtitle = "修改密码、更换手机号",
            icon = Icons.Default.Security,
            onClick = onNavigateToAccountSecurity,
        )
    }
}
