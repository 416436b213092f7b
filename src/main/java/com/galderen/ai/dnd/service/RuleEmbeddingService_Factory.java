/*
 * Supplies RuleEmbeddingService objects to Dagger by taking a Context and a VectorDatabaseService
 * from the two stored providers and passing them to the constructor. create() and the constructor
 * only store the providers, so nothing is fetched until get() runs. Every get() call fetches both
 * dependencies again and builds a new service.
 */
package com.galderen.ai.dnd.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RuleEmbeddingService_Factory implements Factory<RuleEmbeddingService> {
  private final Provider<Context> contextProvider;

  private final Provider<VectorDatabaseService> vectorDatabaseServiceProvider;

  public RuleEmbeddingService_Factory(Provider<Context> contextProvider,
      Provider<VectorDatabaseService> vectorDatabaseServiceProvider) {
    this.contextProvider = contextProvider;
    this.vectorDatabaseServiceProvider = vectorDatabaseServiceProvider;
  }

  @Override
  public RuleEmbeddingService get() {
    // Java evaluates arguments left to right, so the Context provider is called before the
    // database provider, in the constructor's parameter order.
    return newInstance(contextProvider.get(), vectorDatabaseServiceProvider.get());
  }

  public static RuleEmbeddingService_Factory create(Provider<Context> contextProvider,
      Provider<VectorDatabaseService> vectorDatabaseServiceProvider) {
    return new RuleEmbeddingService_Factory(contextProvider, vectorDatabaseServiceProvider);
  }

  public static RuleEmbeddingService newInstance(Context context,
      VectorDatabaseService vectorDatabaseService) {
    return new RuleEmbeddingService(context, vectorDatabaseService);
  }
}
