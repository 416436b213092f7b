package com.galderen.ai.service.floating

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/** Restarts the recording wave animation loop when the previous cycle ends. */
internal class RecordingWaveAnimationEndListener(
    private val service: FloatingWindowService,
    private val view: View
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // Checked at each cycle end, so clearing isRecording stops the loop once the current cycle
        // finishes.
        if (service.isRecording) {
            service.startRecordingWaveAnimation(view, 0)
        }
    }
}
