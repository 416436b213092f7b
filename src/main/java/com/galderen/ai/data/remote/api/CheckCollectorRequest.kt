/*
 * Request body that sends a doll count for the collector check.
 */
package com.galderen.ai.data.remote.api

data class CheckCollectorRequest(val dollCount: Int)
