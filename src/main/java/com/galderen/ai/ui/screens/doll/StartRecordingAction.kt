/*
 * Starts a custom voice recording if the RECORD_AUDIO permission is already granted, and otherwise
 * asks for it through the supplied launcher. When the permission is granted, the view model
 * records into the app's cache directory and any local error is cleared. When it is not, this call
 * only starts the request and records nothing.
 */
package com.galderen.ai.ui.screens.doll

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.galderen.ai.ui.viewmodels.CreateDollViewModel

internal class StartRecordingAction(
	private val context: Context,
	private val viewModel: CreateDollViewModel,
	private val recordPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
	private val localCreateVoiceError: MutableState<String?>
) : () -> Unit {
	override fun invoke() {
		val hasPerm = ContextCompat.checkSelfPermission(
			context,
			Manifest.permission.RECORD_AUDIO
		) == PackageManager.PERMISSION_GRANTED
		if (hasPerm) {
			viewModel.startCustomVoiceRecording(context.cacheDir)
			localCreateVoiceError.value = null
		} else {
			recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
		}
	}
}
