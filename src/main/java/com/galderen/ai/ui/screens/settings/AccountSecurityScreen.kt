/*
 * Renders the account security menu as a scaffold with a top bar and a column of two tappable list
 * rows, one for changing the password and one for changing the bound phone number. The screen
 * holds no state of its own. Each row and the back action only invoke the callback passed in, so
 * the caller decides where each one leads.
 */
package com.galderen.ai.ui.screens.settings

import com.galderen.ai.ui.components.GalderenTopBar
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * 账号安全页面
 * 两个入口：修改密码、更换手机号
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountSecurityScreen(
    onBack: () -> Unit,
    onChangePassword: () -> Unit,
    onChangePhone: () -> Unit
) {
    Scaffold(
        topBar = {
            GalderenTopBar("账号安全", onBackClick = onBack)
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // The whole row is made clickable through the modifier, so a tap anywhere on it, not
            // only on the arrow, calls onChangePassword. Both icons pass a null content
            // description, so accessibility services read only the headline and supporting texts.
            ListItem(
                headlineContent = { Text("修改密码") },
                supportingContent = { Text("验证原密码后设置新密码") },
                leadingContent = { Icon(Icons.Default.Lock, contentDescription = null) },
                trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
                modifier = Modifier.clickable(onClick = onChangePassword)
            )
            // The divider takes the theme's outlineVariant color, so it follows whichever color
            // scheme is active.
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            ListItem(
                headlineContent = { Text("更换手机号") },
                supportingContent = { Text("验证密码后绑定新手机号") },
                leadingContent = { Icon(Icons.Default.Phone, contentDescription = null) },
                trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
                modifier = Modifier.clickable(onClick = onChangePhone)
            )
        }
    }
}
