/*
 * Records which id was deleted and when, as a Long timestamp.
 */
package com.galderen.ai.data.remote.api

data class DeletedDollInfo(
    val id: String,
    val deletedAt: Long
)
