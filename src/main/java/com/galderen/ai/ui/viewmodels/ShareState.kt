/*
 * The three phases of a share action: idle, in progress, done.
 */
package com.galderen.ai.ui.viewmodels

sealed class ShareState {
    data object Idle : ShareState()
    data object Sharing : ShareState()
    data object Shared : ShareState()
}
