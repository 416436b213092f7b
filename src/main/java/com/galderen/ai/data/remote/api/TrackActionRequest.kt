/*
 * Carries an action type string plus optional parameters that default to null.
 */
package com.galderen.ai.data.remote.api

data class TrackActionRequest(
    val actionType: String,
    val params: Map<String, Any>? = null
)
