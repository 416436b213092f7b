/*
 * Holds one class feature's name, unlock level, description and uses text as plain values.
 */
package com.galderen.ai.dnd.data

data class ClassFeature(
    val name: String,
    val level: Int,
    val description: String,
    val uses: String
)
