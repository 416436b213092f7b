/*
 * Returns the first value the service's doll repository emits for the stored id, or null when
 * there is no repository.
 */
package com.galderen.ai.service.floating

import com.galderen.ai.data.local.entity.Doll
import kotlinx.coroutines.flow.first

internal class PerformBackendTurnCurrentDoll(
    private val service: FloatingWindowService,
    private val dollId: String
) {
    suspend operator fun invoke(): Doll? =
        service.dollRepository?.getDollById(dollId)?.first()
}
