/*
 * Classifies an inspiration failure as insufficient credits or anything else.
 */
package com.galderen.ai.data.remote.api

enum class InspirationError {
    INSUFFICIENT_CREDITS,
    UNKNOWN
}
