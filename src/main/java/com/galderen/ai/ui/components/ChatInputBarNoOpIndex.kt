/*
 * Index callback that ignores its argument and does nothing when invoked.
 */
package com.galderen.ai.ui.components

// 空实现的回调。
private object ChatInputBarNoOpIndex : (Int) -> Unit {
    override fun invoke(index: Int) {}
}
