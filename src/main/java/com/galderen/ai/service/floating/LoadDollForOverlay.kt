/*
 * Returns the first emitted Doll for the id, or null without a repository or match.
 */
package com.galderen.ai.service.floating

import com.galderen.ai.data.local.entity.Doll
import kotlinx.coroutines.flow.first

internal suspend fun FloatingWindowService.loadDollForOverlay(dollId: String): Doll? {
    val repo = dollRepository ?: return null
    return repo.getDollById(dollId)?.first()
}
