/*
 * Composable for the main activity's root content. It shows a centered spinner while loading or
 * while no start destination is known, and otherwise shows the navigation graph from that
 * destination. Two dialogs can be layered over it: the version update dialog, driven by the view
 * model's check state and a visibility flag, and a pending-update dialog built from a stored
 * five-value tuple. The caller owns every state holder, and reading `.value` here makes this
 * composable recompose when those values change.
 */
package com.galderen.ai

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.galderen.ai.service.AppDownloadService
import com.galderen.ai.ui.components.UpdateDialog
import com.galderen.ai.ui.navigation.AppNavigation
import com.galderen.ai.ui.viewmodels.VersionViewModel

@Composable
internal fun MainActivityOnCreateContent(
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    startupDestinationState: androidx.compose.runtime.MutableState<String?>,
    activity: MainActivity,
    versionViewModel: VersionViewModel,
    versionCheckState: androidx.compose.runtime.State<VersionViewModel.VersionCheckState?>,
    showUpdateDialog: androidx.compose.runtime.State<Boolean>,
    showPendingUpdateDialog: androidx.compose.runtime.MutableState<Boolean>,
    pendingUpdateInfo: androidx.compose.runtime.MutableState<AppDownloadService.Companion.Quintuple<String, String, String, String, Int>?>
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // Both conditions must hold, and the null check here is what makes the `!!` below
        // non-throwing within the same composition.
        if (!isLoading.value && startupDestinationState.value != null) {
            AppNavigation(
                startDestination = startupDestinationState.value!!,
                userPreferences = activity.userPreferences
            )
        } else {
            // Loading indicator until the start destination is known
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        }

        // Update Dialog
        if (showUpdateDialog.value && versionCheckState.value != null) {
            // Captured once for the dialog's texts; StartVersionDownload reads the state again when
            // the download button is pressed.
            val state = versionCheckState.value!!
            // Dismissing the dialog runs the same action as "remind later", so closing it by
            // tapping outside or pressing back counts as a reminder request, not an ignore.
            UpdateDialog(
                versionInfo = state.response,
                currentVersionName = state.currentVersion,
                onDownload = StartVersionDownload(versionViewModel, activity, versionCheckState),
                onRemindLater = RemindLaterAction(versionViewModel),
                onIgnore = DoNotRemindTodayAction(versionViewModel),
                onDismiss = RemindLaterAction(versionViewModel)
            )
        }

        // Pending update dialog
        if (showPendingUpdateDialog.value && pendingUpdateInfo.value != null) {
            // Destructuring reads only the first four components, so the trailing `Int` in the
            // tuple is not used by this dialog.
            val (version, apkPath, mode, updateContent) = pendingUpdateInfo.value!!
            // Dismissing clears only the visibility flag and leaves `pendingUpdateInfo` set, so
            // setting the flag true again reopens the same update.
            Dialog(
                onDismissRequest = { showPendingUpdateDialog.value = false },
                properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true)
            ) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                ) {
                    // The same `MutableState` flag is passed in, so if the content writes `false`
                    // to it, this dialog is removed on the next recomposition.
                    MainActivityDialogContent(version, updateContent, activity, apkPath, showPendingUpdateDialog)
                }
            }
        }
    }

}
