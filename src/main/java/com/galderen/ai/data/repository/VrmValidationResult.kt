/*
 * Validation outcome for a VRM file: its size on success, or an error message.
 */
package com.galderen.ai.data.repository

sealed class VrmValidationResult {
    data class Success(val fileSize: Long) : VrmValidationResult()
    data class Error(val message: String) : VrmValidationResult()
}
