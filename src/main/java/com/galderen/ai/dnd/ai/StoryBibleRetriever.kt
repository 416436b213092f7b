/*
 * Contract for fetching story-bible context text relevant to a player's query.
 */
package com.galderen.ai.dnd.ai

interface StoryBibleRetriever {
    suspend fun retrieveRelevantBibleContext(storyId: String, userQuery: String): String
}
