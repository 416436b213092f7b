/*
 * Creature size category with just two values, SMALL and MEDIUM.
 */
package com.galderen.ai.dnd.data

enum class Size { SMALL, MEDIUM }
