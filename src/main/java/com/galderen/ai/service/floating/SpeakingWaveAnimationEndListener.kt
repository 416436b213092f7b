/*
 * Decides after each speaking wave cycle whether to run another or hide the view.
 */
package com.galderen.ai.service.floating

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.util.Log
import android.view.View

/** Restarts the speaking wave animation loop when the previous cycle ends. */
internal class SpeakingWaveAnimationEndListener(
    private val service: FloatingWindowService,
    private val view: View
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        Log.d("FloatingWindow", "[ANIMATION] Speaking wave animation ended, isDollSpeaking=${service.isDollSpeaking}")
        // The flag is checked only when a cycle ends, so a cycle in progress always finishes.
        if (service.isDollSpeaking) {
            service.startSpeakingWaveAnimation(view, 0)
        } else {
            // Once speaking stops, the view leaves the layout instead of showing a frozen wave.
            view.visibility = android.view.View.GONE
        }
    }
}
