/*
 * Immutable value describing a database by name, raw and readable size, and a last-modified stamp.
 */
package com.galderen.ai.util

data class DatabaseInfo(
    val name: String,
    val size: Long,
    val sizeReadable: String,
    val lastModified: Long
)
