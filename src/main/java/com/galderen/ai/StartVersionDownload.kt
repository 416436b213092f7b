/*
 * Callback that closes the update dialog, then starts the app download service with the URL,
 * version name and code, MD5 and update notes from the latest version-check response.
 */
package com.galderen.ai

import androidx.compose.runtime.State
import com.galderen.ai.service.AppDownloadService
import com.galderen.ai.ui.viewmodels.VersionViewModel

internal class StartVersionDownload(val versionViewModel: VersionViewModel, val activity: MainActivity, val versionCheckState: State<VersionViewModel.VersionCheckState?>) : () -> Unit

{
    
    override fun invoke() {
        versionViewModel.dismissUpdateDialog()
        // Invoking this needs a finished version check, so the state must be non-null.
        val state = versionCheckState.value!!
        val appUpdateResponse = state.response

        AppDownloadService.startDownload(
            context = activity,
            downloadUrl = appUpdateResponse.updateUrl,
            versionName = appUpdateResponse.latestVersion,
            md5 = appUpdateResponse.md5,
            updateContent = appUpdateResponse.updateContent,
            versionCode = appUpdateResponse.versionCode
        )

    }
}
