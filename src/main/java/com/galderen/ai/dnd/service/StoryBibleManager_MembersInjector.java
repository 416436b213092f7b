/*
 * Sets the hybridRetrieverLazy field of an existing StoryBibleManager. The field can be set
 * through injectMembers using the stored provider, or directly through the static
 * injectHybridRetrieverLazy, which StoryBibleManager_Factory calls right after construction.
 */
package com.galderen.ai.dnd.service;

import com.galderen.ai.dnd.ai.HybridStoryBibleRetriever;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

public final class StoryBibleManager_MembersInjector implements MembersInjector<StoryBibleManager> {
  private final Provider<HybridStoryBibleRetriever> hybridRetrieverLazyProvider;

  public StoryBibleManager_MembersInjector(
      Provider<HybridStoryBibleRetriever> hybridRetrieverLazyProvider) {
    this.hybridRetrieverLazyProvider = hybridRetrieverLazyProvider;
  }

  public static MembersInjector<StoryBibleManager> create(
      Provider<HybridStoryBibleRetriever> hybridRetrieverLazyProvider) {
    return new StoryBibleManager_MembersInjector(hybridRetrieverLazyProvider);
  }

  @Override
  public void injectMembers(StoryBibleManager instance) {
    // A new DoubleCheck wrapper is made on every call, so each injected manager resolves and
    // caches its own retriever on first use.
    injectHybridRetrieverLazy(instance, DoubleCheck.lazy(hybridRetrieverLazyProvider));
  }

  public static void injectHybridRetrieverLazy(StoryBibleManager instance,
      Lazy<HybridStoryBibleRetriever> hybridRetrieverLazy) {
    // Writing the field from another class compiles only while the field stays non-private.
    instance.hybridRetrieverLazy = hybridRetrieverLazy;
  }
}
