/*
 * Four armor categories, with shields counted as their own type.
 */
package com.galderen.ai.dnd.data

enum class ArmorType { LIGHT, MEDIUM, HEAVY, SHIELD }
