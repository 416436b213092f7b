/*
 * Supplies RuleIndexService objects built from a Context, a VectorDatabaseManager and
 * SharedPreferences, each taken from its stored provider. Constructing the factory or calling
 * create() fetches nothing. Each get() call asks all three providers in parameter order and hands
 * the results to newInstance, which calls the service constructor, so every call yields a separate
 * service.
 */
package com.galderen.ai.dnd.service;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RuleIndexService_Factory implements Factory<RuleIndexService> {
  private final Provider<Context> contextProvider;

  private final Provider<VectorDatabaseManager> vectorDatabaseManagerProvider;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public RuleIndexService_Factory(Provider<Context> contextProvider,
      Provider<VectorDatabaseManager> vectorDatabaseManagerProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.contextProvider = contextProvider;
    this.vectorDatabaseManagerProvider = vectorDatabaseManagerProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public RuleIndexService get() {
    // If a provider throws, the later providers are not asked and no service is built.
    return newInstance(contextProvider.get(), vectorDatabaseManagerProvider.get(), sharedPreferencesProvider.get());
  }

  public static RuleIndexService_Factory create(Provider<Context> contextProvider,
      Provider<VectorDatabaseManager> vectorDatabaseManagerProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    return new RuleIndexService_Factory(contextProvider, vectorDatabaseManagerProvider, sharedPreferencesProvider);
  }

  /**
   * Static entry point for callers that already hold the three dependencies and have no providers.
   */
  public static RuleIndexService newInstance(Context context,
      VectorDatabaseManager vectorDatabaseManager, SharedPreferences sharedPreferences) {
    return new RuleIndexService(context, vectorDatabaseManager, sharedPreferences);
  }
}
