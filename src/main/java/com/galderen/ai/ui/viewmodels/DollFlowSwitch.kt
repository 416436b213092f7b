package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.local.entity.Doll
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// Each new trigger value switches to a fresh flow of the current doll.
internal suspend fun ChatViewModel.collectDollFlow(collector: FlowCollector<Doll?>, it: Int) {
        // The trigger value is ignored; only dollId picks which doll is read.
        collector.emitAll(dollRepository.getDollById(dollId))
    }
