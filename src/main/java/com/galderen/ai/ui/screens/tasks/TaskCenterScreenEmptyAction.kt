/*
 * A single shared callback that does nothing when invoked, for slots that require one.
 */
package com.galderen.ai.ui.screens.tasks

internal object TaskCenterScreenEmptyAction : () -> Unit {
    override fun invoke() {}
}
