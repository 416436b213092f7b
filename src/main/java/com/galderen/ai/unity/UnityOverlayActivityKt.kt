/*
 * Multiplies dp by display density and truncates, so 10 dp at density 2.75 gives 27 px.
 */
@file:JvmName("UnityOverlayActivityKt")

package com.galderen.ai.unity

import android.content.Context

/**
 * dp 转 px
 */
fun Context.dpToPx(dp: Int): Int {
    return (dp * resources.displayMetrics.density).toInt()
}
