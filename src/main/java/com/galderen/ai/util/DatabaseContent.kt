/*
 * Immutable value holding a database name, its doll string pairs, and separate doll and message
 * counts.
 */
package com.galderen.ai.util

import kotlin.Pair

data class DatabaseContent(
    val databaseName: String,
    val dollCount: Int,
    val dolls: List<Pair<String, String>>,
    val messageCount: Int
)
