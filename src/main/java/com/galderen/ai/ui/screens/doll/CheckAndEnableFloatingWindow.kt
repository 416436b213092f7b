/*
 * Turns on the desktop floating doll in three gated stages: model check, overlay permission check,
 * then opening the window. It stops at the first failed stage. The switch state is written on
 * every path, set to false on each failure and true only after the window is shown, so the
 * caller's toggle always matches the outcome.
 */
package com.galderen.ai.ui.screens.doll

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.service.floating.FloatingWindowManager
import com.galderen.ai.ui.viewmodels.DollDetailViewModel
import com.galderen.ai.utils.PermissionManager

/**
 * 开启桌面悬浮人偶：没有形象时弹出“未设置形象”提示，没有悬浮窗权限时先去申请，
 * 否则同步会员信息后打开悬浮窗并把开关置为开。
 */
internal fun checkAndEnableFloatingWindow(
    context: Context,
    viewModel: DollDetailViewModel,
    showNoModelDialog: MutableState<Boolean>,
    isFloatingEnabled: MutableState<Boolean>,
    dollData: Doll
) {
    // An "upload" doll counts as having a model only if its VRM path has text. Any other type is
    // judged only by model3D.
    val hasModel = if (dollData.model3DType == "upload") {
        !dollData.vrmFilePath.isNullOrBlank()
    } else {
        dollData.model3D.isNotBlank()
    }
    if (!hasModel) {
        isFloatingEnabled.value = false
        showNoModelDialog.value = true
        return
    }

    if (!FloatingWindowManager.hasOverlayPermission(context)) {
        isFloatingEnabled.value = false
        // Only an Activity can host the permission dialog. From any other context, such as an
        // application context, the user gets a short toast and no permission is requested.
        val activity = context as? Activity
        if (activity != null) {
            PermissionManager.showOverlayPermissionDialog(activity)
        } else {
            Toast.makeText(context, "请先允许应用显示悬浮窗", Toast.LENGTH_SHORT).show()
        }
        return
    }

    // Membership info is synced before the window is shown. The switch turns on only after
    // showFloatingWindow returns.
    viewModel.syncMembershipInfoBeforeFloatingWindow(context)
    FloatingWindowManager.showFloatingWindow(context, dollData)
    isFloatingEnabled.value = true
}
