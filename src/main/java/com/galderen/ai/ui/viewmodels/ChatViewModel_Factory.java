/*
 * Builds ChatViewModel objects from twenty providers covering repositories, preference stores,
 * services, dnd-package classes, a Context and a SavedStateHandle. The graph calls create once to
 * wrap the providers. Every get call resolves all twenty providers and passes the values to
 * newInstance, which calls the ChatViewModel constructor. The field list, constructor, create, get
 * and newInstance all follow the same parameter order. Adding or removing a dependency means
 * editing all five places in step with the ChatViewModel constructor. All twenty parameter types
 * are distinct, so a misordered argument fails to compile instead of silently swapping two
 * dependencies.
 */
package com.galderen.ai.ui.viewmodels;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import com.galderen.ai.data.local.datastore.FloatingWindowSettings;
import com.galderen.ai.data.local.datastore.UserPreferences;
import com.galderen.ai.data.local.datastore.UserProfilePreferences;
import com.galderen.ai.data.remote.api.PetDialogManager;
import com.galderen.ai.data.repository.DndCharacterRepository;
import com.galderen.ai.data.repository.DndStoryRepository;
import com.galderen.ai.data.repository.DocumentRepository;
import com.galderen.ai.data.repository.DollRepository;
import com.galderen.ai.data.repository.MessageRepository;
import com.galderen.ai.data.repository.ModelRepository;
import com.galderen.ai.data.repository.TaskRepository;
import com.galderen.ai.data.repository.TtsRepository;
import com.galderen.ai.dnd.DndChatHandler;
import com.galderen.ai.dnd.goal.GoalSystem;
import com.galderen.ai.dnd.narrative.NpcAvatarService;
import com.galderen.ai.dnd.save.SaveLoadService;
import com.galderen.ai.service.EmotionService;
import com.galderen.ai.service.IntimacyService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  /**
   * Each field holds a provider, not a dependency. A value is drawn only when get runs, so an
   * unscoped binding yields a fresh object for every view model built.
   */
  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<DollRepository> dollRepositoryProvider;

  private final Provider<TtsRepository> ttsRepositoryProvider;

  private final Provider<UserPreferences> userPreferencesProvider;

  private final Provider<UserProfilePreferences> userProfilePreferencesProvider;

  private final Provider<PetDialogManager> petDialogManagerProvider;

  private final Provider<FloatingWindowSettings> floatingWindowSettingsProvider;

  private final Provider<TaskRepository> taskRepositoryProvider;

  private final Provider<DocumentRepository> documentRepositoryProvider;

  private final Provider<ModelRepository> modelRepositoryProvider;

  private final Provider<IntimacyService> intimacyServiceProvider;

  private final Provider<EmotionService> emotionServiceProvider;

  /**
   * The providers from dndChatHandlerProvider through npcAvatarServiceProvider draw on the
   * com.galderen.ai.dnd classes and the Dnd repositories. Like every other provider here, they are
   * resolved on each get, so building any ChatViewModel also fetches or builds all of them.
   */
  private final Provider<DndChatHandler> dndChatHandlerProvider;

  private final Provider<SaveLoadService> saveLoadServiceProvider;

  private final Provider<GoalSystem> goalSystemProvider;

  private final Provider<DndStoryRepository> dndStoryRepositoryProvider;

  /**
   * The field is named characterRepositoryProvider but holds DndCharacterRepository. The matching
   * parameter in create and newInstance uses the same name.
   */
  private final Provider<DndCharacterRepository> characterRepositoryProvider;

  private final Provider<NpcAvatarService> npcAvatarServiceProvider;

  private final Provider<Context> contextProvider;

  /**
   * SavedStateHandle comes last in every parameter list and is resolved at get time like the
   * others.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * The constructor stores the twenty providers without calling any. Any cost or failure in
   * building a dependency therefore surfaces only when get runs, not when the factory is created.
   */
  public ChatViewModel_Factory(Provider<MessageRepository> messageRepositoryProvider,
      Provider<DollRepository> dollRepositoryProvider,
      Provider<TtsRepository> ttsRepositoryProvider,
      Provider<UserPreferences> userPreferencesProvider,
      Provider<UserProfilePreferences> userProfilePreferencesProvider,
      Provider<PetDialogManager> petDialogManagerProvider,
      Provider<FloatingWindowSettings> floatingWindowSettingsProvider,
      Provider<TaskRepository> taskRepositoryProvider,
      Provider<DocumentRepository> documentRepositoryProvider,
      Provider<ModelRepository> modelRepositoryProvider,
      Provider<IntimacyService> intimacyServiceProvider,
      Provider<EmotionService> emotionServiceProvider,
      Provider<DndChatHandler> dndChatHandlerProvider,
      Provider<SaveLoadService> saveLoadServiceProvider, Provider<GoalSystem> goalSystemProvider,
      Provider<DndStoryRepository> dndStoryRepositoryProvider,
      Provider<DndCharacterRepository> characterRepositoryProvider,
      Provider<NpcAvatarService> npcAvatarServiceProvider, Provider<Context> contextProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.dollRepositoryProvider = dollRepositoryProvider;
    this.ttsRepositoryProvider = ttsRepositoryProvider;
    this.userPreferencesProvider = userPreferencesProvider;
    this.userProfilePreferencesProvider = userProfilePreferencesProvider;
    this.petDialogManagerProvider = petDialogManagerProvider;
    this.floatingWindowSettingsProvider = floatingWindowSettingsProvider;
    this.taskRepositoryProvider = taskRepositoryProvider;
    this.documentRepositoryProvider = documentRepositoryProvider;
    this.modelRepositoryProvider = modelRepositoryProvider;
    this.intimacyServiceProvider = intimacyServiceProvider;
    this.emotionServiceProvider = emotionServiceProvider;
    this.dndChatHandlerProvider = dndChatHandlerProvider;
    this.saveLoadServiceProvider = saveLoadServiceProvider;
    this.goalSystemProvider = goalSystemProvider;
    this.dndStoryRepositoryProvider = dndStoryRepositoryProvider;
    this.characterRepositoryProvider = characterRepositoryProvider;
    this.npcAvatarServiceProvider = npcAvatarServiceProvider;
    this.contextProvider = contextProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public ChatViewModel get() {
    // Java evaluates these arguments left to right, so providers run in declaration order, from
    // messageRepositoryProvider to savedStateHandleProvider. If one throws, the later providers
    // are never called and no ChatViewModel is returned.
    return newInstance(messageRepositoryProvider.get(), dollRepositoryProvider.get(), ttsRepositoryProvider.get(), userPreferencesProvider.get(), userProfilePreferencesProvider.get(), petDialogManagerProvider.get(), floatingWindowSettingsProvider.get(), taskRepositoryProvider.get(), documentRepositoryProvider.get(), modelRepositoryProvider.get(), intimacyServiceProvider.get(), emotionServiceProvider.get(), dndChatHandlerProvider.get(), saveLoadServiceProvider.get(), goalSystemProvider.get(), dndStoryRepositoryProvider.get(), characterRepositoryProvider.get(), npcAvatarServiceProvider.get(), contextProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * The graph's static entry point. It only forwards to the constructor, so its parameter order
   * must match the constructor's exactly.
   */
  public static ChatViewModel_Factory create(
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<DollRepository> dollRepositoryProvider,
      Provider<TtsRepository> ttsRepositoryProvider,
      Provider<UserPreferences> userPreferencesProvider,
      Provider<UserProfilePreferences> userProfilePreferencesProvider,
      Provider<PetDialogManager> petDialogManagerProvider,
      Provider<FloatingWindowSettings> floatingWindowSettingsProvider,
      Provider<TaskRepository> taskRepositoryProvider,
      Provider<DocumentRepository> documentRepositoryProvider,
      Provider<ModelRepository> modelRepositoryProvider,
      Provider<IntimacyService> intimacyServiceProvider,
      Provider<EmotionService> emotionServiceProvider,
      Provider<DndChatHandler> dndChatHandlerProvider,
      Provider<SaveLoadService> saveLoadServiceProvider, Provider<GoalSystem> goalSystemProvider,
      Provider<DndStoryRepository> dndStoryRepositoryProvider,
      Provider<DndCharacterRepository> characterRepositoryProvider,
      Provider<NpcAvatarService> npcAvatarServiceProvider, Provider<Context> contextProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new ChatViewModel_Factory(messageRepositoryProvider, dollRepositoryProvider, ttsRepositoryProvider, userPreferencesProvider, userProfilePreferencesProvider, petDialogManagerProvider, floatingWindowSettingsProvider, taskRepositoryProvider, documentRepositoryProvider, modelRepositoryProvider, intimacyServiceProvider, emotionServiceProvider, dndChatHandlerProvider, saveLoadServiceProvider, goalSystemProvider, dndStoryRepositoryProvider, characterRepositoryProvider, npcAvatarServiceProvider, contextProvider, savedStateHandleProvider);
  }

  /**
   * Used by get and by any caller that already holds concrete dependencies. It adds no checks of
   * its own and passes each value straight to the constructor in the same order.
   */
  public static ChatViewModel newInstance(MessageRepository messageRepository,
      DollRepository dollRepository, TtsRepository ttsRepository, UserPreferences userPreferences,
      UserProfilePreferences userProfilePreferences, PetDialogManager petDialogManager,
      FloatingWindowSettings floatingWindowSettings, TaskRepository taskRepository,
      DocumentRepository documentRepository, ModelRepository modelRepository,
      IntimacyService intimacyService, EmotionService emotionService,
      DndChatHandler dndChatHandler, SaveLoadService saveLoadService, GoalSystem goalSystem,
      DndStoryRepository dndStoryRepository, DndCharacterRepository characterRepository,
      NpcAvatarService npcAvatarService, Context context, SavedStateHandle savedStateHandle) {
    return new ChatViewModel(messageRepository, dollRepository, ttsRepository, userPreferences, userProfilePreferences, petDialogManager, floatingWindowSettings, taskRepository, documentRepository, modelRepository, intimacyService, emotionService, dndChatHandler, saveLoadService, goalSystem, dndStoryRepository, characterRepository, npcAvatarService, context, savedStateHandle);
  }
}
