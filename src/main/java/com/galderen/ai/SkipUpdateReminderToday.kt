/*
 * Callback that hides the pending-update dialog, calls UpdateInstallManager.setDoNotRemindToday
 * with the activity, then logs the user's choice.
 */
package com.galderen.ai

import android.util.Log

import androidx.compose.runtime.MutableState

import com.galderen.ai.util.UpdateInstallManager

internal class SkipUpdateReminderToday(
    private val activity: MainActivity,
    private val showPendingUpdateDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPendingUpdateDialog.value = false
        UpdateInstallManager.setDoNotRemindToday(activity)
        Log.d("MainActivity", "[UPDATE] 用户选择今天不再提醒")
    }
}
