/*
 * Builds StoryBibleManager objects in two steps. The constructor receives a DndStoryRepository,
 * and afterwards StoryBibleManager_MembersInjector sets the HybridStoryBibleRetriever as a Lazy
 * field. DoubleCheck.lazy wraps the retriever provider, so the provider is not called while the
 * manager is built. It is called on the first Lazy.get(), and that result is reused afterwards.
 */
package com.galderen.ai.dnd.service;

import com.galderen.ai.data.repository.DndStoryRepository;
import com.galderen.ai.dnd.ai.HybridStoryBibleRetriever;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class StoryBibleManager_Factory implements Factory<StoryBibleManager> {
  private final Provider<DndStoryRepository> storyRepositoryProvider;

  private final Provider<HybridStoryBibleRetriever> hybridRetrieverLazyProvider;

  public StoryBibleManager_Factory(Provider<DndStoryRepository> storyRepositoryProvider,
      Provider<HybridStoryBibleRetriever> hybridRetrieverLazyProvider) {
    this.storyRepositoryProvider = storyRepositoryProvider;
    this.hybridRetrieverLazyProvider = hybridRetrieverLazyProvider;
  }

  @Override
  public StoryBibleManager get() {
    StoryBibleManager instance = newInstance(storyRepositoryProvider.get());
    // This runs after the constructor returns, so code in the constructor body still sees
    // hybridRetrieverLazy unset. Each manager gets its own Lazy wrapper.
    StoryBibleManager_MembersInjector.injectHybridRetrieverLazy(instance, DoubleCheck.lazy(hybridRetrieverLazyProvider));
    return instance;
  }

  public static StoryBibleManager_Factory create(
      Provider<DndStoryRepository> storyRepositoryProvider,
      Provider<HybridStoryBibleRetriever> hybridRetrieverLazyProvider) {
    return new StoryBibleManager_Factory(storyRepositoryProvider, hybridRetrieverLazyProvider);
  }

  public static StoryBibleManager newInstance(DndStoryRepository storyRepository) {
    return new StoryBibleManager(storyRepository);
  }
}
