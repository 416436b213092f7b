/*
 * Keeps a queue of actions in SharedPreferences as one Gson JSON list under a single key. Each
 * call rereads the whole list and, when changing it, rewrites it, so no queue state is held in
 * memory between calls. A null prefs turns reads into empty results and writes into no-ops.
 * Draining with dequeue returns all stored actions and leaves an empty list behind.
 */
package com.galderen.ai.dnd.service

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object OfflineQueue {
    private const val PREF_KEY = "combat_offline_queue"
    private val gson = Gson()

    data class QueuedAction(
        val id: String,
        val dollId: String,
        val actionType: String,
        val payload: String,
        val timestamp: Long = System.currentTimeMillis()
    )

    fun enqueue(
        prefs: SharedPreferences?,
        dollId: String,
        actionType: String,
        payload: String
    ) {
        if (prefs == null) return
        val queue = getQueue(prefs).toMutableList()
        queue.add(QueuedAction(
            id = "${System.currentTimeMillis()}_${queue.size}",
            dollId = dollId,
            actionType = actionType,
            payload = payload
        ))
        saveQueue(prefs, queue)
    }

    fun dequeue(prefs: SharedPreferences?): List<QueuedAction> {
        if (prefs == null) return emptyList()
        val queue = getQueue(prefs).toMutableList()
        if (queue.isEmpty()) return emptyList()
        
        // Stores an empty JSON list rather than removing the key; getQueue reads it back as empty.
        saveQueue(prefs, emptyList())
        return queue
    }

    fun peek(prefs: SharedPreferences?): List<QueuedAction> {
        if (prefs == null) return emptyList()
        return getQueue(prefs)
    }

    fun hasItems(prefs: SharedPreferences?): Boolean {
        if (prefs == null) return false
        return getQueue(prefs).isNotEmpty()
    }

    fun size(prefs: SharedPreferences?): Int {
        if (prefs == null) return 0
        return getQueue(prefs).size
    }

    fun clear(prefs: SharedPreferences?) {
        prefs?.edit()?.remove(PREF_KEY)?.apply()
    }

    private fun getQueue(prefs: SharedPreferences): List<QueuedAction> {
        val json = prefs.getString(PREF_KEY, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<QueuedAction>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveQueue(prefs: SharedPreferences, queue: List<QueuedAction>) {
        val json = gson.toJson(queue)
        prefs.edit().putString(PREF_KEY, json).apply()
    }
}
