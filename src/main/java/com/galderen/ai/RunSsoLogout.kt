/*
 * A suspend extension that only forwards to the activity's handleSsoLogout.
 */
package com.galderen.ai

internal suspend fun MainActivity.runSsoLogout() {
    val activity = this@runSsoLogout
    run {
        activity.handleSsoLogout()
    }
}
