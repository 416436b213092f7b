/*
 * Backs a doll detail screen, keyed by the "dollId" saved-state argument. The doll flow takes each
 * repository emission and passes it through file recovery and a yearly age check, and that check
 * can write back to the repository. An hourly loop started at construction runs the emotion check
 * only while doll.value holds a doll. Delete and nickname actions read doll.value as well, so they
 * do nothing until the flow has produced a non-null doll.
 */
package com.galderen.ai.ui.viewmodels

import android.content.Context
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.remote.api.MembershipApi
import com.galderen.ai.data.remote.api.PetDialogManager
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.repository.DollRepository
import com.galderen.ai.data.repository.MessageRepository
import com.galderen.ai.service.EmotionService
import com.galderen.ai.service.floating.FloatingWindowService
import com.galderen.ai.util.MembershipUtils
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.LocalDate
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class DollDetailViewModel @Inject constructor(
    private val dollRepository: DollRepository,
    private val messageRepository: MessageRepository,
    private val petDialogManager: PetDialogManager,
    private val emotionService: EmotionService,
    private val membershipApi: MembershipApi,
    private val userPreferences: UserPreferences,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {
    /**
     * A missing argument becomes an empty id, which the emotion loop treats as "no doll".
     */
    private val dollId: String = savedStateHandle.get<String>("dollId") ?: ""

    companion object {
        private const val TAG = "DollDetailViewModel"
    }

    /**
     * With WhileSubscribed(5000), upstream collection stops five seconds after the last subscriber
     * leaves, but value keeps its last doll; if nothing ever subscribes, value stays null.
     */
    val doll: StateFlow<Doll?> = flow {
        dollRepository.getDollById(dollId).collect { doll ->
            if (doll == null) {
                emit(null)
                return@collect
            }

            val recoveredDoll = dollRepository.recoverDollFiles(doll)
            // The age check writes the doll back with lastBirthdayYear set, so a re-emission in
            // the same year returns early instead of incrementing again.
            val updated = checkAndIncrementAge(recoveredDoll)
            emit(updated)
        }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = null,
    )

    init {
        startEmotionCheckLoop()
    }

    // Birthday is stored as "month-day"; the age goes up once per year when that date has passed.
    private suspend fun checkAndIncrementAge(currentDoll: Doll): Doll {
        val birthday = currentDoll.birthday.trim()
        if (birthday.isBlank()) return currentDoll

        val today = LocalDate.now()
        val currentYear = today.year
        // A doll already aged this year returns unchanged.
        if (currentYear <= currentDoll.lastBirthdayYear) return currentDoll

        val birthdayDate = try {
            val parts = birthday.split("-")
            if (parts.size != 2) return currentDoll
            // An invalid pair such as "2-30", or "2-29" in a non-leap year, throws and leaves the
            // doll unchanged for that year.
            LocalDate.of(currentYear, parts[0].toInt(), parts[1].toInt())
        } catch (_: Exception) {
            return currentDoll
        }

        // For example, with birthday "3-15", age "7" and last birthday year one before the current
        // year, on March 20 the age becomes "8"; on March 10 nothing changes.
        if (today.isBefore(birthdayDate)) return currentDoll

        // A non-numeric age is left alone and lastBirthdayYear is not advanced.
        val currentAge = currentDoll.age.toIntOrNull()
            ?: return currentDoll

        val next = (currentAge + 1).toString()
        val updated = currentDoll.copy(
            age = next,
            lastBirthdayYear = currentYear,
        )
        dollRepository.updateDoll(updated, syncToCloud = true)
        Log.d(TAG, "Doll ${currentDoll.name} age incremented from $currentAge to $next")
        return updated
    }

    // Checks the doll's emotion once an hour.
    private fun startEmotionCheckLoop() {
        viewModelScope.launch {
            while (true) {
                try {
                    if (dollId.isNotEmpty() && doll.value != null) {
                        emotionService.checkAndUpdateEmotion(dollId)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error checking emotion: ${e.message}")
                }
                // The first pass runs at once, usually before doll.value is set, so the first real
                // check tends to come an hour later.
                delay(3_600_000L)
            }
        }
    }

    fun deleteDoll(context: Context, onComplete: () -> Unit) {
        viewModelScope.launch {
            val currentDoll = doll.value ?: return@launch

            // The floating window is stopped first if it is showing the doll being deleted.
            if (FloatingWindowService.getCurrentDollId() == currentDoll.id) {
                FloatingWindowService.stopService(context)
            }

            // Messages and pet dialog state go before the doll itself, and onComplete runs only if
            // all three calls finish without throwing.
            messageRepository.deleteMessagesByDollId(currentDoll.id)
            petDialogManager.resetPet(currentDoll.id)
            dollRepository.deleteDoll(currentDoll)
            onComplete()
        }
    }

    fun syncMembershipInfoBeforeFloatingWindow(context: Context) {
        viewModelScope.launch {
            try {
                val token = userPreferences.getAuthToken()
                if (token != null) {
                    // Without a stored token, no sync is attempted.
                    MembershipUtils.syncAndSaveVipLevel(context, membershipApi, "Bearer $token")
                }
            } catch (e: Exception) {
                Log.e(TAG, "打开悬浮窗前同步会员信息失败", e)
            }
        }
    }

    fun updateNickname(nickname: String) {
        viewModelScope.launch {
            try {
                val currentDoll = doll.value ?: return@launch
                // A nickname that is blank after trimming is stored as null.
                val updatedDoll = currentDoll.copy(nickname = nickname.trim().ifEmpty { null })
                dollRepository.updateDoll(updatedDoll, syncToCloud = true)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to update nickname", e)
            }
        }
    }
}
