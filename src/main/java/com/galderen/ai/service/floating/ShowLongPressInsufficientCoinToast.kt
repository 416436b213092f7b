package com.galderen.ai.service.floating

import android.widget.Toast

/**
 * Show insufficient coin toast for long press
 */
fun showLongPressInsufficientCoinToast(service: FloatingWindowService) {
    // Shows the same text and duration as showInsufficientCoinToast.
    Toast.makeText(
        service,
        "V币余额不足",
        Toast.LENGTH_SHORT
    ).show()
}
