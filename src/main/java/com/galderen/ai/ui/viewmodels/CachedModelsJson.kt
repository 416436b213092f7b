/*
 * Kotlin JSON parser configured to skip input keys the target class lacks.
 */
package com.galderen.ai.ui.viewmodels

private val CachedModelsJson = kotlinx.serialization.json.Json {
    ignoreUnknownKeys = true
}
