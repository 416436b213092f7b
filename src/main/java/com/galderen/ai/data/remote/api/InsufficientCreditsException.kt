/*
 * An exception that signals insufficient credits and carries only a message.
 */
package com.galderen.ai.data.remote.api

class InsufficientCreditsException(message: String) : Exception(message)
