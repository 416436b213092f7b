package com.galderen.ai.service.floating

import android.content.Context

/**
 * Extension function: Convert dp to px
 */
fun Context.dpToPx(dp: Int): Int {
    // Truncates toward zero: 10 dp at density 2.625 gives 26.25, returned as 26.
    val density = resources.displayMetrics.density
    return (dp * density).toInt()
}
