package com.galderen.ai.ui.screens.notification

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.galderen.ai.ui.components.GalderenTopBar
import com.galderen.ai.ui.components.LoadingIndicator

/**
 * 通知详情：先从本 ViewModel 的缓存取，取不到再按 id 向服务器获取；未读的通知打开后标记为已读
 */
@Composable
fun NotificationDetailScreen(
    notificationId: Long,
    onNavigateBack: () -> Unit,
    viewModel: NotificationViewModel = hiltViewModel()
) {
    val notification by viewModel.currentNotification.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()

    LaunchedEffect(notificationId) {
        viewModel.loadNotificationFromCache(notificationId)
        // 每个页面有自己的 ViewModel，缓存里通常没有这条通知，此时按 id 获取
        if (viewModel.currentNotification.value?.id != notificationId) {
            viewModel.loadNotificationById(notificationId)
        }
    }

    val current = notification?.takeIf { it.id == notificationId }

    LaunchedEffect(current?.id, current?.isRead) {
        if (current != null && !current.isRead()) {
            viewModel.markAsRead(current.id)
        }
    }

    Scaffold(
        topBar = {
            GalderenTopBar(title = "通知详情", onBackClick = onNavigateBack)
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            when {
                current != null -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp)
                ) {
                    NotificationTag(tagInfoFor(current.type))
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = current.title,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = current.createdAt,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 12.dp),
                        color = MaterialTheme.colorScheme.outlineVariant
                    )
                    Text(text = current.content, style = MaterialTheme.typography.bodyLarge)
                }
                isLoading || error == null -> LoadingIndicator()
                else -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(text = error ?: "", style = MaterialTheme.typography.bodyLarge)
                    Spacer(modifier = Modifier.height(16.dp))
                    Button(onClick = {
                        viewModel.clearError()
                        viewModel.loadNotificationById(notificationId)
                    }) { Text("重试") }
                }
            }
        }
    }
}
