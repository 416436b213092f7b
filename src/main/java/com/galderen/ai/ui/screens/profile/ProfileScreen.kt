package com.galderen.ai.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import com.galderen.ai.data.model.Notification
import com.galderen.ai.data.model.UserProfile
import com.galderen.ai.ui.components.GalderenTopBar
import com.galderen.ai.ui.components.LoadingIndicator
import com.galderen.ai.ui.screens.notification.NotificationViewModel
import com.galderen.ai.ui.theme.GalderenTheme
import com.galderen.ai.ui.viewmodels.ProfileUiState
import com.galderen.ai.ui.viewmodels.ProfileViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 会员标签底色（金色）
private val MembershipBadgeColor = Color(0xFFD4A017)

/**
 * "我的"标签页：头像、昵称、性别、会员等级、V币余额、任务奖励提示、通知铃铛（最近通知下拉）与功能入口
 * 每次回到前台刷新余额、可领取任务与未读数量
 */
@Composable
fun ProfileScreen(
    onNavigateToEditProfile: () -> Unit,
    onNavigateToTaskCenter: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToLogout: () -> Unit,
    onNavigateToRecharge: () -> Unit,
    onNavigateToMembership: () -> Unit,
    onNavigateToNotificationList: () -> Unit,
    onNavigateToNotificationDetail: (Notification) -> Unit,
    viewModel: ProfileViewModel = hiltViewModel(),
    notificationViewModel: NotificationViewModel = hiltViewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    val userCredits by viewModel.userCredits.collectAsState()
    val isCreditsLoading by viewModel.isCreditsLoading.collectAsState()
    val hasClaimableTasks by viewModel.hasClaimableTasks.collectAsState()
    val unreadCount = notificationViewModel.unreadCount.collectAsState()
    val recentNotifications by notificationViewModel.recentNotifications.collectAsState()
    val notificationsLoading by notificationViewModel.isLoading.collectAsState()

    val showNotificationDropdown = remember { mutableStateOf(false) }
    val avatarLoadError = remember { mutableStateOf(false) }
    val showLogoutDialog = remember { mutableStateOf(false) }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, viewModel, notificationViewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.refreshCredits()
                viewModel.refreshClaimableTasks()
                notificationViewModel.loadUnreadCount()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Scaffold(
        topBar = {
            GalderenTopBar(
                title = "我的",
                actions = {
                    val actionsScope = this
                    Box {
                        // The dropdown is anchored to the bell through this Box.
                        actionsScope.ProfileScreenBellButton(notificationViewModel, unreadCount, showNotificationDropdown)
                        NotificationDropdown(
                            expanded = showNotificationDropdown.value,
                            notifications = recentNotifications,
                            isLoading = notificationsLoading,
                            onDismiss = remember { ProfileScreenCloseDropdown(showNotificationDropdown) },
                            onSelect = remember(onNavigateToNotificationDetail) {
                                ProfileScreenNotificationSelected(
                                    notificationViewModel,
                                    onNavigateToNotificationDetail,
                                    showNotificationDropdown
                                )
                            },
                            onViewAll = remember(onNavigateToNotificationList) {
                                ProfileScreenNavigateToList(onNavigateToNotificationList, showNotificationDropdown)
                            }
                        )
                    }
                    IconButton(onClick = onNavigateToSettings) {
                        Icon(Icons.Default.Settings, contentDescription = "设置")
                    }
                }
            )
        }
    ) { padding ->
        when (val state = uiState) {
            is ProfileUiState.Loading -> LoadingIndicator(modifier = Modifier.padding(padding))
            is ProfileUiState.Success -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                ProfileHeader(
                    userProfile = state.profile,
                    avatarLoadError = avatarLoadError,
                    onUserInfoClick = onNavigateToEditProfile,
                    onMembershipClick = onNavigateToMembership
                )
                CreditsCard(
                    userProfile = state.profile,
                    userCredits = userCredits,
                    isCreditsLoading = isCreditsLoading,
                    onRefresh = viewModel::refreshCredits,
                    onRecharge = onNavigateToRecharge
                )
                Card(modifier = Modifier.fillMaxWidth()) {
                    ProfileMenuItem(Icons.Default.Star, "会员中心", onClick = onNavigateToMembership)
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    ProfileMenuItem(
                        Icons.Default.TaskAlt,
                        "任务中心",
                        badge = if (hasClaimableTasks) "有奖励可领取" else null,
                        onClick = onNavigateToTaskCenter
                    )
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    ProfileMenuItem(
                        Icons.Default.Notifications,
                        "消息通知",
                        badge = unreadCount.value.takeIf { it > 0 }?.let { if (it > 99) "99+" else it.toString() },
                        onClick = onNavigateToNotificationList
                    )
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    ProfileMenuItem(Icons.Default.Edit, "编辑资料", onClick = onNavigateToEditProfile)
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    ProfileMenuItem(Icons.Default.Settings, "设置", onClick = onNavigateToSettings)
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    ProfileMenuItem(
                        Icons.AutoMirrored.Filled.ExitToApp,
                        "退出登录",
                        onClick = { showLogoutDialog.value = true }
                    )
                }
            }
        }
    }

    if (showLogoutDialog.value) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog.value = false },
            title = { Text("退出登录") },
            text = { Text("确定要退出当前账号吗？") },
            confirmButton = {
                TextButton(onClick = {
                    showLogoutDialog.value = false
                    viewModel.logout(onNavigateToLogout)
                }) { Text("退出") }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog.value = false }) { Text("取消") }
            }
        )
    }
}

/**
 * 铃铛下的最近通知列表，底部"查看全部"
 */
@Composable
private fun NotificationDropdown(
    expanded: Boolean,
    notifications: List<Notification>,
    isLoading: Boolean,
    onDismiss: () -> Unit,
    onSelect: (Notification) -> Unit,
    onViewAll: () -> Unit
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        modifier = Modifier.widthIn(min = 240.dp, max = 320.dp)
    ) {
        when {
            notifications.isNotEmpty() -> notifications.forEach { notification ->
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(
                                text = notification.title,
                                fontWeight = if (notification.isRead()) FontWeight.Normal else FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Text(
                                text = notification.content,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    },
                    onClick = { onSelect(notification) }
                )
            }
            isLoading -> DropdownMenuItem(text = { Text("加载中…") }, onClick = {}, enabled = false)
            else -> DropdownMenuItem(text = { Text("暂无通知") }, onClick = {}, enabled = false)
        }
        HorizontalDivider()
        DropdownMenuItem(
            text = { Text("查看全部", color = MaterialTheme.colorScheme.primary) },
            onClick = onViewAll
        )
    }
}

/**
 * 资料头部：头像（加载失败显示默认图标）、昵称、性别、会员标签、签名
 */
@Composable
private fun ProfileHeader(
    userProfile: UserProfile,
    avatarLoadError: MutableState<Boolean>,
    onUserInfoClick: () -> Unit,
    onMembershipClick: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onUserInfoClick),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.secondaryContainer),
                contentAlignment = Alignment.Center
            ) {
                if (userProfile.avatar.isNotBlank() && !avatarLoadError.value) {
                    AsyncImage(
                        model = userProfile.avatar,
                        contentDescription = "头像",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(72.dp),
                        onError = remember(avatarLoadError) { ProfileScreenAvatarError(avatarLoadError) }
                    )
                } else {
                    Icon(
                        Icons.Default.Person,
                        contentDescription = "头像",
                        modifier = Modifier.size(44.dp),
                        tint = MaterialTheme.colorScheme.onSecondaryContainer
                    )
                }
            }
            Spacer(modifier = Modifier.width(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = userProfile.nickname.ifBlank { "用户" },
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.secondaryContainer
                    ) {
                        ProfileScreenGenderText(userProfile)
                    }
                }
                Spacer(modifier = Modifier.height(6.dp))
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = if (userProfile.membershipLevel > 0) MembershipBadgeColor else MaterialTheme.colorScheme.outline,
                    modifier = Modifier.clickable(onClick = onMembershipClick)
                ) {
                    Column {
                        if (userProfile.membershipLevel > 0) {
                            ProfileScreenMembershipText(userProfile)
                        } else {
                            Text(
                                text = "普通用户 · 开通会员",
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    }
                }
                if (userProfile.signature.isNotBlank()) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = userProfile.signature,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * V币余额：服务器余额（读取失败时显示本地保存的余额）与限时V币
 */
@Composable
private fun CreditsCard(
    userProfile: UserProfile,
    userCredits: Float?,
    isCreditsLoading: Boolean,
    onRefresh: () -> Unit,
    onRecharge: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("V币余额", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                if (isCreditsLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    IconButton(onClick = onRefresh) {
                        Icon(Icons.Default.Refresh, contentDescription = "刷新余额")
                    }
                }
            }
            Text(
                text = formatVCoin(userCredits ?: userProfile.vCoin),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary
            )
            val limitedActive = userProfile.limitedVCoin > 0f &&
                userProfile.limitedVCoinExpiry > System.currentTimeMillis()
            if (limitedActive) {
                Text(
                    text = "限时V币 ${formatVCoin(userProfile.limitedVCoin)}（" +
                        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(userProfile.limitedVCoinExpiry)) +
                        " 到期）",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Button(onClick = onRecharge, modifier = Modifier.fillMaxWidth()) {
                Text("充值")
            }
        }
    }
}

private fun formatVCoin(amount: Float): String =
    if (amount % 1f == 0f) amount.toLong().toString() else String.format(Locale.US, "%.2f", amount)

@Composable
private fun ProfileMenuItem(
    icon: ImageVector,
    title: String,
    badge: String? = null,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(modifier = Modifier.width(16.dp))
        Text(title, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        if (badge != null) {
            Badge { Text(badge) }
            Spacer(modifier = Modifier.width(8.dp))
        }
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun ProfileScreenPreview() {
    GalderenTheme {
        ProfileScreen(
            onNavigateToEditProfile = ProfilePreviewOnEditProfile,
            onNavigateToTaskCenter = ProfilePreviewOnTaskCenter,
            onNavigateToSettings = ProfilePreviewOnSettings,
            onNavigateToLogout = ProfilePreviewOnLogout,
            onNavigateToRecharge = ProfilePreviewOnRecharge,
            onNavigateToMembership = ProfilePreviewOnMembership,
            onNavigateToNotificationList = ProfilePreviewOnNotificationList,
            onNavigateToNotificationDetail = ProfileScreenNotificationAction
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun ProfileHeaderPreview() {
    GalderenTheme {
        ProfileHeader(
            userProfile = UserProfile(nickname = "用户", gender = "保密", membershipLevel = 2, signature = "你好"),
            avatarLoadError = remember { mutableStateOf(false) },
            onUserInfoClick = ProfileScreenUserInfoAction,
            onMembershipClick = ProfileScreenUserInfoAction
        )
    }
}
