/*
 * Callback that launches the supplied picker with the MIME type "audio/mpeg"; the launcher returns
 * the pick as a nullable Uri.
 */
package com.galderen.ai.ui.screens.doll

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickMp3Action(
	private val pickMp3Launcher: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
	override fun invoke() {
		pickMp3Launcher.launch("audio/mpeg")
	}
}
