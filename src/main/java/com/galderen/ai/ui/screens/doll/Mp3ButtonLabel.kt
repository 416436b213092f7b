/*
 * Row label for the MP3 picker button: it asks the user to choose an MP3 while no Uri is selected,
 * and to choose again once one is.
 */
package com.galderen.ai.ui.screens.doll

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class Mp3ButtonLabel(
	private val selectedMp3Uri: MutableState<Uri?>
) {
	@Composable
	operator fun RowScope.invoke() {
		Text(if (selectedMp3Uri.value == null) "选择 MP3" else "重新选择")
	}
}
