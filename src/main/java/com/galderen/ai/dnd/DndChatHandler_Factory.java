/*
 * Builds DndChatHandler instances for a Dagger object graph. Fourteen providers are captured once
 * in the constructor. Each call to get() asks every provider for a value and passes the results to
 * newInstance, which calls the handler's constructor with the same parameters in the same order.
 * create is the static way to obtain a factory from a set of providers, and newInstance lets code
 * that already holds the dependencies build a handler without any provider. The factory keeps no
 * instance of its own, so each get() constructs a new handler unless the surrounding graph caches
 * this factory's output.
 */
package com.galderen.ai.dnd;

import com.galderen.ai.data.repository.DndCharacterRepository;
import com.galderen.ai.data.repository.DndStoryRepository;
import com.galderen.ai.data.repository.DollRepository;
import com.galderen.ai.data.repository.MessageRepository;
import com.galderen.ai.dnd.ai.DndAiService;
import com.galderen.ai.dnd.ai.FeedbackParser;
import com.galderen.ai.dnd.goal.GoalSystem;
import com.galderen.ai.dnd.narrative.NpcAvatarService;
import com.galderen.ai.dnd.save.SaveLoadService;
import com.galderen.ai.dnd.service.CheckProcessor;
import com.galderen.ai.dnd.service.CheckQueueManager;
import com.galderen.ai.dnd.service.StoryBibleManager;
import com.galderen.ai.dnd.service.TimeService;
import com.galderen.ai.doll.positioning.DollPositioningService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DndChatHandler_Factory implements Factory<DndChatHandler> {
  /**
   * Providers are stored instead of resolved values, so no dependency is looked up when the
   * factory is built; each one is resolved only when get() runs.
   */
  private final Provider<DndStoryRepository> storyRepositoryProvider;

  private final Provider<DndCharacterRepository> characterRepositoryProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<DollRepository> dollRepositoryProvider;

  private final Provider<TimeService> timeServiceProvider;

  private final Provider<DollPositioningService> positioningServiceProvider;

  private final Provider<GoalSystem> goalSystemProvider;

  private final Provider<SaveLoadService> saveLoadServiceProvider;

  private final Provider<StoryBibleManager> storyBibleManagerProvider;

  private final Provider<DndAiService> dndAiServiceProvider;

  private final Provider<CheckProcessor> checkProcessorProvider;

  private final Provider<CheckQueueManager> checkQueueManagerProvider;

  private final Provider<FeedbackParser> feedbackParserProvider;

  private final Provider<NpcAvatarService> npcAvatarServiceProvider;

  /**
   * Assigns each provider to its field unchanged, with no null checks. A null provider therefore
   * goes unnoticed here and only fails, with a NullPointerException, when get() calls it.
   */
  public DndChatHandler_Factory(Provider<DndStoryRepository> storyRepositoryProvider,
      Provider<DndCharacterRepository> characterRepositoryProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<DollRepository> dollRepositoryProvider, Provider<TimeService> timeServiceProvider,
      Provider<DollPositioningService> positioningServiceProvider,
      Provider<GoalSystem> goalSystemProvider, Provider<SaveLoadService> saveLoadServiceProvider,
      Provider<StoryBibleManager> storyBibleManagerProvider,
      Provider<DndAiService> dndAiServiceProvider, Provider<CheckProcessor> checkProcessorProvider,
      Provider<CheckQueueManager> checkQueueManagerProvider,
      Provider<FeedbackParser> feedbackParserProvider,
      Provider<NpcAvatarService> npcAvatarServiceProvider) {
    this.storyRepositoryProvider = storyRepositoryProvider;
    this.characterRepositoryProvider = characterRepositoryProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.dollRepositoryProvider = dollRepositoryProvider;
    this.timeServiceProvider = timeServiceProvider;
    this.positioningServiceProvider = positioningServiceProvider;
    this.goalSystemProvider = goalSystemProvider;
    this.saveLoadServiceProvider = saveLoadServiceProvider;
    this.storyBibleManagerProvider = storyBibleManagerProvider;
    this.dndAiServiceProvider = dndAiServiceProvider;
    this.checkProcessorProvider = checkProcessorProvider;
    this.checkQueueManagerProvider = checkQueueManagerProvider;
    this.feedbackParserProvider = feedbackParserProvider;
    this.npcAvatarServiceProvider = npcAvatarServiceProvider;
  }

  @Override
  public DndChatHandler get() {
    // Java evaluates arguments left to right, so the providers are queried in exactly this order.
    // Any side effects of resolving them, such as creating their own dependencies, happen in this
    // sequence.
    return newInstance(storyRepositoryProvider.get(), characterRepositoryProvider.get(), messageRepositoryProvider.get(), dollRepositoryProvider.get(), timeServiceProvider.get(), positioningServiceProvider.get(), goalSystemProvider.get(), saveLoadServiceProvider.get(), storyBibleManagerProvider.get(), dndAiServiceProvider.get(), checkProcessorProvider.get(), checkQueueManagerProvider.get(), feedbackParserProvider.get(), npcAvatarServiceProvider.get());
  }

  /**
   * Adds nothing beyond calling the constructor. It serves as the static hook through which a
   * graph turns its fourteen providers into a factory; the parameter list mirrors the constructor
   * one for one.
   */
  public static DndChatHandler_Factory create(
      Provider<DndStoryRepository> storyRepositoryProvider,
      Provider<DndCharacterRepository> characterRepositoryProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<DollRepository> dollRepositoryProvider, Provider<TimeService> timeServiceProvider,
      Provider<DollPositioningService> positioningServiceProvider,
      Provider<GoalSystem> goalSystemProvider, Provider<SaveLoadService> saveLoadServiceProvider,
      Provider<StoryBibleManager> storyBibleManagerProvider,
      Provider<DndAiService> dndAiServiceProvider, Provider<CheckProcessor> checkProcessorProvider,
      Provider<CheckQueueManager> checkQueueManagerProvider,
      Provider<FeedbackParser> feedbackParserProvider,
      Provider<NpcAvatarService> npcAvatarServiceProvider) {
    return new DndChatHandler_Factory(storyRepositoryProvider, characterRepositoryProvider, messageRepositoryProvider, dollRepositoryProvider, timeServiceProvider, positioningServiceProvider, goalSystemProvider, saveLoadServiceProvider, storyBibleManagerProvider, dndAiServiceProvider, checkProcessorProvider, checkQueueManagerProvider, feedbackParserProvider, npcAvatarServiceProvider);
  }

  /**
   * Builds a handler straight from already resolved dependencies and never touches a provider.
   * get() delegates here, and code that holds the fourteen objects directly can call it too, for
   * example to build a handler by hand.
   */
  public static DndChatHandler newInstance(DndStoryRepository storyRepository,
      DndCharacterRepository characterRepository, MessageRepository messageRepository,
      DollRepository dollRepository, TimeService timeService,
      DollPositioningService positioningService, GoalSystem goalSystem,
      SaveLoadService saveLoadService, StoryBibleManager storyBibleManager,
      DndAiService dndAiService, CheckProcessor checkProcessor,
      CheckQueueManager checkQueueManager, FeedbackParser feedbackParser,
      NpcAvatarService npcAvatarService) {
    return new DndChatHandler(storyRepository, characterRepository, messageRepository, dollRepository, timeService, positioningService, goalSystem, saveLoadService, storyBibleManager, dndAiService, checkProcessor, checkQueueManager, feedbackParser, npcAvatarService);
  }
}
