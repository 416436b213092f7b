/*
 * Supplies DndAiService instances from seven providers. The constructor stores them; get()
 * resolves all seven on every call and forwards the values to newInstance, which invokes the
 * service's constructor in the same order. create is a static shortcut to the constructor, while
 * newInstance builds a service from values a caller already holds. Nothing is cached here, so each
 * get() produces a fresh service unless the graph around this factory reuses it.
 */
package com.galderen.ai.dnd.ai;

import com.galderen.ai.data.local.datastore.UserPreferences;
import com.galderen.ai.data.remote.api.AIService;
import com.galderen.ai.dnd.service.RuleIndexService;
import com.galderen.ai.dnd.service.StoryBibleManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DndAiService_Factory implements Factory<DndAiService> {
  private final Provider<AIService> aiServiceProvider;

  private final Provider<RuleRetrievalService> ruleRetrievalServiceProvider;

  private final Provider<RuleIndexService> ruleIndexServiceProvider;

  private final Provider<FeedbackParser> feedbackParserProvider;

  private final Provider<StoryBibleManager> storyBibleManagerProvider;

  private final Provider<HybridStoryBibleRetriever> hybridStoryBibleRetrieverProvider;

  private final Provider<UserPreferences> userPreferencesProvider;

  /**
   * Keeps the providers as given without resolving them. A null provider is only noticed later,
   * when get() calls it.
   */
  public DndAiService_Factory(Provider<AIService> aiServiceProvider,
      Provider<RuleRetrievalService> ruleRetrievalServiceProvider,
      Provider<RuleIndexService> ruleIndexServiceProvider,
      Provider<FeedbackParser> feedbackParserProvider,
      Provider<StoryBibleManager> storyBibleManagerProvider,
      Provider<HybridStoryBibleRetriever> hybridStoryBibleRetrieverProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    this.aiServiceProvider = aiServiceProvider;
    this.ruleRetrievalServiceProvider = ruleRetrievalServiceProvider;
    this.ruleIndexServiceProvider = ruleIndexServiceProvider;
    this.feedbackParserProvider = feedbackParserProvider;
    this.storyBibleManagerProvider = storyBibleManagerProvider;
    this.hybridStoryBibleRetrieverProvider = hybridStoryBibleRetrieverProvider;
    this.userPreferencesProvider = userPreferencesProvider;
  }

  @Override
  public DndAiService get() {
    return newInstance(aiServiceProvider.get(), ruleRetrievalServiceProvider.get(), ruleIndexServiceProvider.get(), feedbackParserProvider.get(), storyBibleManagerProvider.get(), hybridStoryBibleRetrieverProvider.get(), userPreferencesProvider.get());
  }

  public static DndAiService_Factory create(Provider<AIService> aiServiceProvider,
      Provider<RuleRetrievalService> ruleRetrievalServiceProvider,
      Provider<RuleIndexService> ruleIndexServiceProvider,
      Provider<FeedbackParser> feedbackParserProvider,
      Provider<StoryBibleManager> storyBibleManagerProvider,
      Provider<HybridStoryBibleRetriever> hybridStoryBibleRetrieverProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    return new DndAiService_Factory(aiServiceProvider, ruleRetrievalServiceProvider, ruleIndexServiceProvider, feedbackParserProvider, storyBibleManagerProvider, hybridStoryBibleRetrieverProvider, userPreferencesProvider);
  }

  /**
   * Builds the service directly from the seven ready values, bypassing every provider; get() uses
   * this same path after resolving its providers.
   */
  public static DndAiService newInstance(AIService aiService,
      RuleRetrievalService ruleRetrievalService, RuleIndexService ruleIndexService,
      FeedbackParser feedbackParser, StoryBibleManager storyBibleManager,
      HybridStoryBibleRetriever hybridStoryBibleRetriever, UserPreferences userPreferences) {
    return new DndAiService(aiService, ruleRetrievalService, ruleIndexService, feedbackParser, storyBibleManager, hybridStoryBibleRetriever, userPreferences);
  }
}
