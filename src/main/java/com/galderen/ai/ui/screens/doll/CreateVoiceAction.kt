/*
 * Checks the chosen voice source and hands a file to the view model to create a custom voice.
 * Earlier errors are cleared first. In "upload" mode the selected MP3 is copied to a temporary
 * file; in any other mode the recorded file is used. If input is missing it writes a Chinese
 * message to localCreateVoiceError and returns without calling createCustomVoice.
 */
package com.galderen.ai.ui.screens.doll

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.galderen.ai.ui.viewmodels.CreateDollViewModel
import java.io.File

internal class CreateVoiceAction(
	private val viewModel: CreateDollViewModel,
	private val context: Context,
	private val localCreateVoiceError: MutableState<String?>,
	private val createMode: MutableState<String>,
	private val selectedMp3Uri: MutableState<Uri?>,
	private val createVoiceName: MutableState<String>,
	private val isVoiceShared: MutableState<Boolean>
) : () -> Unit {
	override fun invoke() {
		// Cleared before checking, so only this attempt's error, if any, is shown.
		localCreateVoiceError.value = null
		viewModel.clearCustomVoiceFeedback()

		val inputFile: File = if (createMode.value == "upload") {
			val selectedUri = selectedMp3Uri.value
			if (selectedUri == null) {
				localCreateVoiceError.value = "请先选择 MP3 文件。"
				return
			}
			// A null result from the copy counts as a failed copy and stops the action.
			copyUriToTempFile(context, selectedUri, "mp3") ?: run {
				localCreateVoiceError.value = "文件复制失败，请重新选择 MP3。"
				return
			}
		} else {
			val recordedFile = viewModel.getRecordedCustomVoiceFile()
			// A file that exists but has zero bytes counts as no recording.
			if (recordedFile == null || !recordedFile.exists() || recordedFile.length() == 0L) {
				localCreateVoiceError.value = "请先完成录音。"
				return
			}
			recordedFile
		}

		viewModel.createCustomVoice(
			createVoiceName.value.trim(),
			inputFile,
			"",
			isVoiceShared.value
		)
	}
}
