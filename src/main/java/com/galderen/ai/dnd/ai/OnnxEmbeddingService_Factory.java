/*
 * Builds OnnxEmbeddingService objects from a single Context provider. get() resolves the context
 * on every call and passes it to newInstance, so each call constructs a new service unless the
 * graph caches the factory's output.
 */
package com.galderen.ai.dnd.ai;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OnnxEmbeddingService_Factory implements Factory<OnnxEmbeddingService> {
  private final Provider<Context> contextProvider;

  public OnnxEmbeddingService_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public OnnxEmbeddingService get() {
    return newInstance(contextProvider.get());
  }

  public static OnnxEmbeddingService_Factory create(Provider<Context> contextProvider) {
    return new OnnxEmbeddingService_Factory(contextProvider);
  }

  public static OnnxEmbeddingService newInstance(Context context) {
    return new OnnxEmbeddingService(context);
  }
}
