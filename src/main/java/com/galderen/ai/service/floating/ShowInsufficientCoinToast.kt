package com.galderen.ai.service.floating

import android.widget.Toast

/**
 * Show insufficient coin toast (for text message)
 */
fun showInsufficientCoinToast(service: FloatingWindowService) {
    // checkVCoinBalance switches to Dispatchers.Main before calling this.
    Toast.makeText(
        service,
        "V币余额不足",
        Toast.LENGTH_SHORT
    ).show()
}
