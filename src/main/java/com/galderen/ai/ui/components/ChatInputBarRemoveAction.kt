/*
 * Click action that passes its fixed index to the removal callback each time it runs.
 */
package com.galderen.ai.ui.components

// 删除预览图片动作。
internal class ChatInputBarRemoveAction(
    private val onRemoveImage: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onRemoveImage(index)
    }
}
