/*
 * Carries three integers: a dice count, sides per die and a flat modifier.
 */
package com.galderen.ai.dnd.service

data class ParsedDice(val count: Int, val sides: Int, val modifier: Int)
