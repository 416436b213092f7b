/*
 * Gives the first Doll emitted for the id; null when repository or doll is absent.
 */
package com.galderen.ai.service.floating

import com.galderen.ai.data.local.entity.Doll
import kotlinx.coroutines.flow.first

internal suspend fun FloatingWindowService.loadDollForVerify(dollId: String): Doll? {
    val repo = dollRepository ?: return null
    return repo.getDollById(dollId)?.first()
}
