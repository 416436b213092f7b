/*
 * Click action that writes its URI into the shared preview state; a null URI sets that state to
 * null.
 */
package com.galderen.ai.ui.components

import android.net.Uri
import androidx.compose.runtime.MutableState

// 图片预览点击动作（针对预览栏图片）。
internal class ChatInputBarPreviewAction(
    private val uri: Uri?,
    private val previewImageUri: MutableState<Uri?>
) : () -> Unit {
    override fun invoke() {
        previewImageUri.value = uri
    }
}
