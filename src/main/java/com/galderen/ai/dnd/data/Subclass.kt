/*
 * Describes a named subclass option with its own list of class features.
 */
package com.galderen.ai.dnd.data

data class Subclass(
    val id: String,
    val name: String,
    val description: String,
    val features: List<ClassFeature>
)
