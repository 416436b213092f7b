/*
 * Immutable story premise; only id has a default, so every other field must be supplied.
 */
package com.galderen.ai.dnd.data

data class StorySeed(
    val id: String = "",
    val title: String,
    val description: String,
    val genre: String,
    val goal: String,
    val atmosphere: String,
    val elements: List<String>,
    val tags: List<String>
)
