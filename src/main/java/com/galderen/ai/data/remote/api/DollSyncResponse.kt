package com.galderen.ai.data.remote.api

import com.galderen.ai.data.local.entity.Doll

// ✅ DTO для ответа от сервера при синхронизации (Обновленные и Удаленные сущности)
data class DollSyncResponse(
    val updatedDolls: List<Doll>,
    val deletedDolls: List<DeletedDollInfo>,
    val serverTime: Long
)
