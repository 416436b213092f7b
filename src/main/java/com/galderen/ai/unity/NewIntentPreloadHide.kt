/*
 * No-argument callback that hides the activity's preload text with GONE, so it frees its layout
 * space, then logs the change.
 */
package com.galderen.ai.unity

import android.util.Log
import android.view.View
import kotlin.jvm.functions.Function0

internal class NewIntentPreloadHide(
    private val activity: UnityOverlayActivity
) : Function0<Unit> {
    override fun invoke() {
        activity.preloadText.visibility = View.GONE
        Log.d("UnityOverlayActivity", "Preload text hidden in onNewIntent")
    }
}
