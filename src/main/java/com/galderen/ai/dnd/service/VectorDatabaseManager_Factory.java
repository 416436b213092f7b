/*
 * Supplies VectorDatabaseManager objects from a Context and an OnnxEmbeddingService, both read
 * from stored providers. The factory only holds the providers until get() runs. Each get() then
 * fetches both and calls the constructor through newInstance, producing a fresh manager every
 * time.
 */
package com.galderen.ai.dnd.service;

import android.content.Context;

import com.galderen.ai.dnd.ai.OnnxEmbeddingService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VectorDatabaseManager_Factory implements Factory<VectorDatabaseManager> {
  private final Provider<Context> contextProvider;

  private final Provider<OnnxEmbeddingService> embeddingServiceProvider;

  public VectorDatabaseManager_Factory(Provider<Context> contextProvider,
      Provider<OnnxEmbeddingService> embeddingServiceProvider) {
    this.contextProvider = contextProvider;
    this.embeddingServiceProvider = embeddingServiceProvider;
  }

  @Override
  public VectorDatabaseManager get() {
    // The Context is fetched first. If the embedding provider throws afterwards, no manager is
    // created.
    return newInstance(contextProvider.get(), embeddingServiceProvider.get());
  }

  public static VectorDatabaseManager_Factory create(Provider<Context> contextProvider,
      Provider<OnnxEmbeddingService> embeddingServiceProvider) {
    return new VectorDatabaseManager_Factory(contextProvider, embeddingServiceProvider);
  }

  public static VectorDatabaseManager newInstance(Context context,
      OnnxEmbeddingService embeddingService) {
    return new VectorDatabaseManager(context, embeddingService);
  }
}
