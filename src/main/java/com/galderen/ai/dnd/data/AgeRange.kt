/*
 * Immutable pair of integer ages: adulthood and lifespan.
 */
package com.galderen.ai.dnd.data

data class AgeRange(
    val adulthood: Int,
    val lifespan: Int,
)
