/*
 * Turns a percentage into a fraction, so 75f becomes 0.75f.
 */
package com.galderen.ai.ui.screens.membership

internal class ProgressPercentFraction(
    private val progressPercent: Float
) : Function0<Float> {
    override fun invoke(): Float = progressPercent / 100f
}
