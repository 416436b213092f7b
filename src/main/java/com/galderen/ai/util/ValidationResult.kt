package com.galderen.ai.util

/**
 * Validation Result structure
 */
data class ValidationResult(
    val isValid: Boolean,
    val errorMessage: String?
)
