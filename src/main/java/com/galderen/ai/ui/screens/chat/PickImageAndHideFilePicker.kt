package com.galderen.ai.ui.screens.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class PickImageAndHideFilePicker(
    private val imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val showFilePickerDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showFilePickerDelegate.value = false
        imagePicker.launch("image/*")
    }
}
