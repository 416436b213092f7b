/*
 * Lists the terrain kinds; TimeContext uses NORMAL unless another is given.
 */
package com.galderen.ai.dnd.service

enum class TerrainType { NORMAL, DIFFICULT, ROAD, MOUNTAIN, FOREST }
