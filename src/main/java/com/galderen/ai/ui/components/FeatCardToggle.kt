/*
 * Flips a shared expanded flag each time it is invoked, such as by a click.
 */
package com.galderen.ai.ui.components

import androidx.compose.runtime.MutableState

internal class FeatCardToggle(
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        expanded.value = !expanded.value
    }
}
