package com.galderen.ai.ui.screens.membership

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.galderen.ai.data.model.RechargePackage
import com.galderen.ai.ui.components.GalderenTopBar
import com.galderen.ai.ui.components.LoadingIndicator
import com.galderen.ai.ui.viewmodels.MembershipViewModel

/**
 * 会员中心：会员信息、会员套餐、V币套餐与权益表；点击套餐选择数量后用支付宝支付
 */
@Composable
fun MembershipScreen(
    onNavigateBack: () -> Unit,
    viewModel: MembershipViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val activity = remember(context) { context.findActivity() }

    val membershipInfo by viewModel.membershipInfo.collectAsState()
    val rechargePackages = viewModel.rechargePackages.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    val toastMessage by viewModel.toastMessage.collectAsState()

    val selectedPackage = remember { mutableStateOf<RechargePackage?>(null) }
    val showQuantityDialog = remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }

    LaunchedEffect(Unit) {
        viewModel.loadMembershipInfo()
        viewModel.loadLevelConfigs()
        viewModel.loadRechargePackages()
    }

    LaunchedEffect(toastMessage) {
        toastMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.clearToastMessage()
        }
    }

    // 会员信息已显示时，错误（包括支付未完成）用 Snackbar 提示；没有会员信息时显示在页面中央
    LaunchedEffect(error, membershipInfo) {
        val message = error
        if (message != null && membershipInfo != null) {
            snackbarHostState.showSnackbar(message)
            viewModel.clearError()
        }
    }

    Scaffold(
        topBar = { GalderenTopBar("会员中心", onNavigateBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            val info = membershipInfo
            when {
                info != null -> {
                    val infoState = rememberUpdatedState(info)
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        content = MembershipLazyListBuilder(
                            membershipInfo = infoState,
                            rechargePackages = rechargePackages,
                            selectedPackage = selectedPackage,
                            showQuantityDialog = showQuantityDialog,
                            viewModel = viewModel
                        )
                    )
                    if (isLoading) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
                isLoading || error == null -> LoadingIndicator()
                else -> MembershipLoadError(
                    message = error ?: "",
                    onRetry = {
                        viewModel.clearError()
                        viewModel.loadMembershipInfo()
                        viewModel.loadLevelConfigs()
                        viewModel.loadRechargePackages()
                    }
                )
            }
        }
    }

    val pkg = selectedPackage.value
    if (showQuantityDialog.value && pkg != null) {
        QuantityDialog(
            pkg = pkg,
            onConfirm = QuantityConfirmHandler(
                activity = activity,
                showQuantityDialog = showQuantityDialog,
                viewModel = viewModel,
                pkg = pkg,
                context = context,
                selectedPackage = selectedPackage
            ),
            onDismiss = DismissQuantityDialog(showQuantityDialog, selectedPackage)
        )
    }
}

@Composable
private fun MembershipLoadError(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center
    ) {
        Text(text = message, style = MaterialTheme.typography.bodyLarge)
        Spacer(modifier = Modifier.height(16.dp))
        Button(onClick = onRetry) { Text("重试") }
    }
}

private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
