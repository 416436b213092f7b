/*
 * Loads the stored Doll for an id as its first flow value, null if unavailable.
 */
package com.galderen.ai.service.floating

import com.galderen.ai.data.local.entity.Doll
import kotlinx.coroutines.flow.first

internal suspend fun FloatingWindowService.refreshDollFromDb(dollId: String): Doll? {
    val repo = dollRepository ?: return null
    return repo.getDollById(dollId)?.first()
}
