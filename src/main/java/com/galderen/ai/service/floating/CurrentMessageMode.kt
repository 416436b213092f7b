/*
 * Reads the current message mode once by taking the first value of the settings flow.
 */
package com.galderen.ai.service.floating

import com.galderen.ai.data.local.datastore.FloatingWindowSettings
import kotlinx.coroutines.flow.first

internal suspend fun currentMessageMode(floatingWindowSettings: FloatingWindowSettings): String {
    return floatingWindowSettings.messageMode.first()
}
