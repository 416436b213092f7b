/*
 * Starts voice recording when audio permission is held, and otherwise asks for it through the
 * supplied launcher.
 */
package com.galderen.ai.ui.screens.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat

import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class StartVoiceInputAction(
  private val context: Context,
  private val viewModel: ChatViewModel,
  private val voicePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) : () -> Unit {
  override fun invoke() {
    Log.d("ChatScreen", "Voice button pressed")
    // Checked on every press, because the user can revoke RECORD_AUDIO at any time.
    if (ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO
      ) == PackageManager.PERMISSION_GRANTED
    ) {
      // Passes the app cache directory to the recorder.
      viewModel.startRecording(context.cacheDir)
    } else {
      Log.d("ChatScreen", "Requesting RECORD_AUDIO permission for voice input")
      // This press does not start recording; the outcome arrives in the launcher's result
      // callback.
      voicePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
  }
}
