/*
 * Callback that does nothing when invoked; one object instance serves every caller.
 */
package com.galderen.ai.ui.components

// 空实现的回调。
private object ChatInputBarNoOp1 : () -> Unit {
    override fun invoke() {}
}
