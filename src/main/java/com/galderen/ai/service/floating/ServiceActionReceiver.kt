/*
 * Dispatches incoming broadcast intents by action string to the FloatingWindowService it was built
 * with, reading string extras and calling into that service. Opening and closing the overlay flip
 * the service's isOverlayShowing flag and call startForeground again with id 1001 and a fresh
 * createNotification result. Voice and touch actions pass non-empty text on to the service, and
 * the audio-ended action posts its work to the service's handler. Switching the chat model may
 * first change the active doll id. It then loads that doll on the IO dispatcher inside the service
 * scope and saves the model to it, or saves the model to global preferences when there is no doll.
 */
package com.galderen.ai.service.floating

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Broadcast receiver for service actions
 */
class ServiceActionReceiver(private val service: FloatingWindowService) : BroadcastReceiver() {

    /**
     * Returns early on a null intent, and any action not listed below matches no branch and is
     * ignored.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return
        when (intent.action) {
            "com.galderen.ai.ACTION_OPEN_OVERLAY" -> {
                Log.d("FloatingWindow", "Received open overlay action")
                // The open path runs only while no overlay is showing, so a repeated open
                // broadcast does nothing.
                if (!service.isOverlayShowing) {
                    // Stop all voice playback before opening overlay
                    Log.d("FloatingWindow", "Stopping all voice playback before opening overlay")
                    service.stopVoicePlayback()

                    // Get current doll info
                    val dollInfo = FloatingWindowManager.getCurrentFloatingDoll(service)
                    // The name comes from the second element of the manager's current doll pair
                    // and falls back to the service's cached name. The model falls back the same
                    // way to currentDollModel.
                    val dollName = dollInfo?.second ?: service.currentDollName
                    val dollModel = FloatingWindowManager.getCurrentDollModel(service) ?: service.currentDollModel

                    // Both a name and a non-empty model are required. Otherwise only an error is
                    // logged and the flag stays false.
                    if (dollName != null && !dollModel.isNullOrEmpty()) {
                        // Doll preparation runs asynchronously, so the flag below is already true
                        // before openOverlayWithDoll finishes.
                        service.serviceScope.launch {
                            service.openOverlayWithDoll(dollModel, dollName)
                        }
                        // Show overlay
                        service.isOverlayShowing = true
                        // Calls startForeground again with the same id so the notification is
                        // replaced after the flag change.
                        service.startForeground(1001, service.createNotification())
                    } else {
                        Log.e("FloatingWindow", "Cannot open overlay: dollName=$dollName, dollModel=$dollModel")
                    }
                }
            }
            "com.galderen.ai.ACTION_CLOSE_OVERLAY" -> {
                Log.d("FloatingWindow", "Received close overlay action")
                // Closing is ignored when no overlay is showing. The Unity overlay is closed
                // through a separate broadcast instead of being handled here.
                if (service.isOverlayShowing) {
                    // Send broadcast to close Unity overlay
                    service.sendBroadcast(Intent("com.galderen.ai.CLOSE_UNITY_OVERLAY"))
                    service.isOverlayShowing = false
                    service.startForeground(1001, service.createNotification())
                }
            }
            "com.galderen.ai.PLAY_MESSAGE_VOICE" -> {
                // Get message text from intent
                val messageText = intent.getStringExtra("message")
                // A null or empty message extra is dropped without logging.
                if (!messageText.isNullOrEmpty()) {
                    Log.d("FloatingWindow", "[PLAY_VOICE] Received play voice request for message: $messageText")
                    service.playMessageVoice(messageText)
                }
            }
            "com.galderen.ai.ACTION_UNITY_AUDIO_ENDED" -> {
                // Stop speaking animation
                Log.d("FloatingWindow", "[AUDIO] Unity audio playback ended, stopping speaking animation")

                // Posting to the service's handler makes both calls run on that handler's thread,
                // in this order, after onReceive returns.
                service.handler.post {
                    service.onDollStopSpeaking()
                    service.notifyTouchResponseCompleteIfNeeded()
                }
            }
            "com.galderen.ai.PLAY_TOUCH_VOICE" -> {
                // Get touch response text from intent
                val touchText = intent.getStringExtra("text")
                if (!touchText.isNullOrEmpty()) {
                    Log.d("FloatingWindow", "[PLAY_TOUCH_VOICE] Received play touch voice request: $touchText")
                    service.playTouchVoice(touchText)
                }
            }
            "com.galderen.ai.SEND_TOUCH_MESSAGE" -> {
                // Get touch message from intent and send to AI
                val message = intent.getStringExtra("message")
                if (!message.isNullOrEmpty()) {
                    Log.d("FloatingWindow", "[SEND_TOUCH_MESSAGE] Received touch message: $message")
                    service.sendTouchMessageToAI(message)
                }
            }
            "com.galderen.ai.SWITCH_AI_MODEL" -> {
                // Get model ID from intent
                val modelId = intent.getStringExtra("model")
                val modelName = intent.getStringExtra("model_name")
                val targetDollId = intent.getStringExtra("doll_id")
                
                // A missing or empty model id discards the whole request, including any doll id.
                if (!modelId.isNullOrEmpty()) {
                    Log.d("FloatingWindow", "[SWITCH_MODEL] Received switch AI model request: $modelId for doll: $targetDollId (current: ${service.currentDollId})")
                    
                    // Update currentDollId when a target doll is given
                    if (targetDollId != null && targetDollId.isNotEmpty()) {
                        // Sets both the instance field and the shared currentActiveDollId so they
                        // match. A null or empty doll_id keeps the current doll.
                        service.currentDollId = targetDollId
                        FloatingWindowService.currentActiveDollId = service.currentDollId
                        Log.d("FloatingWindow", "[SWITCH_MODEL] Updated currentDollId to: ${service.currentDollId}")
                    }
                    
                    // Save the AI model to the current doll, or to global preferences without one
                    service.serviceScope.launch {
                        try {
                            // The id is read when the coroutine runs, not when the broadcast
                            // arrives.
                            val dollId = service.currentDollId
                            val doll = if (dollId != null) {
                                withContext(Dispatchers.IO) {
                                    service.loadDoll(dollId)
                                }
                            } else {
                                null
                            }
                            
                            // A null current id, or a null result from loadDoll, sends the model
                            // to global preferences instead.
                            if (doll != null) {
                                // Log before modification
                                Log.d("FloatingWindow", "[SWITCH_MODEL] 修改前 - doll.chatModel: ${doll.chatModel}, dollId: ${doll.id}")

                                // copy keeps every other field and only stamps updatedAt with the
                                // current time and sets chatModel to modelId.
                                val updatedDoll = doll.copy(updatedAt = System.currentTimeMillis(), chatModel = modelId)
                                // If dollRepository is null, the save is skipped, but the cached
                                // currentDoll below is still replaced.
                                service.dollRepository?.updateDoll(updatedDoll)
                                // Update currentDoll cache
                                service.currentDoll = updatedDoll

                                // Verify immediately after update
                                val afterUpdate = service.currentDollId?.let { verifyDollId ->
                                    withContext(Dispatchers.IO) {
                                        // Re-reads the doll through loadDollForVerify only so the
                                        // stored chatModel can be logged. The result is not used
                                        // otherwise.
                                        service.loadDollForVerify(verifyDollId)
                                    }
                                }
                                Log.d("FloatingWindow", "[SWITCH_MODEL] 修改后验证 - doll.chatModel: ${afterUpdate?.chatModel}, dollId: ${afterUpdate?.id}")

                                Log.d("FloatingWindow", "[SWITCH_MODEL] AI model saved to doll ${doll.name}: $modelId")
                            } else {
                                // Fallback to global preferences if no doll context
                                service.userPreferences?.updateChatModel(modelId)
                                Log.d("FloatingWindow", "[SWITCH_MODEL] AI model saved to global preferences: $modelId")
                            }
                        } catch (e: Exception) {
                            // Any exception from loading, saving or verifying is logged here and
                            // goes no further.
                            Log.e("FloatingWindow", "[SWITCH_MODEL] Error saving AI model", e)
                        }
                    }
                }
            }
            "com.galderen.ai.TRIGGER_DISPLAY_RECOVERY" -> {
                Log.d("FloatingWindow", "[DISPLAY RECOVERY] Received display recovery trigger")
                // Delegates entirely to the service without checking any state in this receiver.
                service.handleDisplayRecovery()
            }
        }
    }
}
