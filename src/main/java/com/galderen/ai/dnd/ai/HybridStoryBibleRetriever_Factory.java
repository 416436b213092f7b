/*
 * Produces HybridStoryBibleRetriever objects from three providers: an Android Context, a
 * StoryBibleManager and an OnnxEmbeddingService. The constructor only stores the providers. get()
 * resolves all three each time it is called and passes them through newInstance to the retriever's
 * constructor. create wraps the providers in a new factory, and newInstance accepts values the
 * caller already has.
 */
package com.galderen.ai.dnd.ai;

import android.content.Context;

import com.galderen.ai.dnd.service.StoryBibleManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HybridStoryBibleRetriever_Factory implements Factory<HybridStoryBibleRetriever> {
  private final Provider<Context> contextProvider;

  private final Provider<StoryBibleManager> storyBibleManagerProvider;

  private final Provider<OnnxEmbeddingService> onnxEmbeddingServiceProvider;

  public HybridStoryBibleRetriever_Factory(Provider<Context> contextProvider,
      Provider<StoryBibleManager> storyBibleManagerProvider,
      Provider<OnnxEmbeddingService> onnxEmbeddingServiceProvider) {
    this.contextProvider = contextProvider;
    this.storyBibleManagerProvider = storyBibleManagerProvider;
    this.onnxEmbeddingServiceProvider = onnxEmbeddingServiceProvider;
  }

  @Override
  public HybridStoryBibleRetriever get() {
    return newInstance(contextProvider.get(), storyBibleManagerProvider.get(), onnxEmbeddingServiceProvider.get());
  }

  public static HybridStoryBibleRetriever_Factory create(Provider<Context> contextProvider,
      Provider<StoryBibleManager> storyBibleManagerProvider,
      Provider<OnnxEmbeddingService> onnxEmbeddingServiceProvider) {
    return new HybridStoryBibleRetriever_Factory(contextProvider, storyBibleManagerProvider, onnxEmbeddingServiceProvider);
  }

  public static HybridStoryBibleRetriever newInstance(Context context,
      StoryBibleManager storyBibleManager, OnnxEmbeddingService onnxEmbeddingService) {
    return new HybridStoryBibleRetriever(context, storyBibleManager, onnxEmbeddingService);
  }
}
