/*
 * Marks avatar loading as failed by setting the shared flag to true whenever Coil reports an error
 * state.
 */
package com.galderen.ai.ui.screens.profile

import androidx.compose.runtime.MutableState

import coil.compose.AsyncImagePainter

internal class ProfileScreenAvatarError(
	private val avatarLoadError: MutableState<Boolean>) : (AsyncImagePainter.State.Error) -> Unit {
	override fun invoke(it: AsyncImagePainter.State.Error) {
		avatarLoadError.value = true
	}
}
