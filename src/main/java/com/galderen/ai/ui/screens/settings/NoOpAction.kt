/*
 * Supplies a shared function value that does nothing when invoked.
 */
package com.galderen.ai.ui.screens.settings

// 设置页面 - 空操作占位
internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
