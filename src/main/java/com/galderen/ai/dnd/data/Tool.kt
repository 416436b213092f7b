/*
 * Holds one tool entry, with cost and weight kept as plain strings.
 */
package com.galderen.ai.dnd.data

data class Tool(
    val id: String,
    val name: String,
    val nameEn: String,
    val cost: String,
    val weight: String
)
