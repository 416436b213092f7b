/*
 * Another do-nothing callback, kept as its own single object instance.
 */
package com.galderen.ai.ui.components

// 空实现的回调。
private object ChatInputBarNoOp2 : () -> Unit {
    override fun invoke() {}
}
