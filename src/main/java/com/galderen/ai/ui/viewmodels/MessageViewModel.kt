/*
 * Builds the chat session list by joining each session's last message with its doll, and exposes a
 * flag for whether that list is empty. Both state flows live in viewModelScope, start with the
 * first collector and stop five seconds after the last one leaves.
 */
package com.galderen.ai.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.model.ChatSession
import com.galderen.ai.data.repository.DollRepository
import com.galderen.ai.data.repository.MessageRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class MessageViewModel @Inject constructor(
    private val messageRepository: MessageRepository,
    private val dollRepository: DollRepository
) : ViewModel() {

    /**
     * Starts as an empty list, and every new emission from either repository rebuilds the whole
     * list; the third ChatSession argument is always 0.
     */
    val chatSessions: StateFlow<List<ChatSession>> = flow {
        // Wrapping the call in flow defers both repository calls until collection begins.
        val messagesFlow = flow { emitAll(messageRepository.getLastMessagesForAllSessions()) }
        val dollsFlow = flow { emitAll(dollRepository.getAllDolls()) }
        // combine stays silent until both sources have emitted once, then pairs the latest of
        // each.
        combine(messagesFlow, dollsFlow) { messages, dolls ->
            // Pair each session's last message with its doll; skip messages whose doll is gone
            messages.mapNotNull { message ->
                dolls.find { it.id == message.dollId }?.let { doll ->
                    ChatSession(doll, message, 0)
                }
            }
        }.collect { emit(it) }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000L),
        initialValue = emptyList()
    )

    /**
     * Starts false and is derived from chatSessions, so it is only as current as that flow.
     */
    val hasSessions: StateFlow<Boolean> = chatSessions.map { it.isNotEmpty() }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000L),
        initialValue = false
    )
}
