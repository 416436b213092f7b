/*
 * No-argument callback that hides the activity's preload text, logs it, and then resets that
 * activity's wasInBackground flag to false.
 */
package com.galderen.ai.unity

import android.util.Log
import android.view.View
import kotlin.jvm.functions.Function0

internal class NewIntentPreloadHideAndResume(
    private val activity: UnityOverlayActivity
) : Function0<Unit> {
    override fun invoke() {
        activity.preloadText.visibility = View.GONE
        Log.d("UnityOverlayActivity", "Preload text hidden in onNewIntent")
        activity.wasInBackground = false
    }
}
