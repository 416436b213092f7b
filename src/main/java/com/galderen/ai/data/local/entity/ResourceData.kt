/*
 * Immutable resource record holding a name, maximum and current counts, and a resetOn string.
 */
package com.galderen.ai.data.local.entity

data class ResourceData(
    val name: String,
    val max: Int,
    val current: Int,
    val resetOn: String
)
