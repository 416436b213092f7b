/*
 * Styles TopAppBar with container colours and an optional back arrow. The second overload only
 * renames the callback and forwards to the first, so all styling lives in one body. The @JvmName
 * on it keeps the two JVM signatures apart, because both take a String and two function values
 * after erasure; in Kotlin, the named argument onBack or onBackClick picks the overload.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/**
 * 应用统一的顶部栏：标题、可选的返回箭头和右侧操作按钮
 * 底色为 primaryContainer，标题与图标用 onPrimaryContainer
 *
 * @param onBackClick 为 null 时不显示返回箭头
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GalderenTopBar(
    title: String,
    onBackClick: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {}
) {
    TopAppBar(
        title = {
            Text(
                text = title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        },
        navigationIcon = {
            if (onBackClick != null) {
                // With onBackClick null this branch is skipped and the navigation slot stays
                // empty.
                IconButton(onClick = onBackClick) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回"
                    )
                }
            }
        },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
            navigationIconContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
            actionIconContentColor = MaterialTheme.colorScheme.onPrimaryContainer
        )
    )
}

/**
 * 返回回调名为 onBack 的调用形式（聊天页等），与上面的顶部栏相同
 */
@JvmName("GalderenTopBarWithOnBack")
@Composable
fun GalderenTopBar(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {}
) {
    // onBack is non-null, so this form always shows the back arrow.
    GalderenTopBar(title = title, onBackClick = onBack, actions = actions)
}
