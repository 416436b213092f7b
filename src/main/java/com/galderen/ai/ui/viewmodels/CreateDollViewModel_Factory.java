/*
 * Builds CreateDollViewModel instances for Dagger from seven injected providers. The constructor
 * only stores the providers. Each get() call resolves every provider at that moment and hands the
 * results to newInstance, which invokes the view model constructor. create() is a static
 * equivalent of the constructor, and newInstance lets callers build a view model from dependencies
 * they already hold. Every get() yields a new view model, while whether the dependencies
 * themselves are shared depends on how each provider is scoped.
 */
package com.galderen.ai.ui.viewmodels;

import android.content.Context;

import com.galderen.ai.data.local.datastore.UserPreferences;
import com.galderen.ai.data.local.datastore.UserProfilePreferences;
import com.galderen.ai.data.repository.DollRepository;
import com.galderen.ai.data.repository.TaskRepository;
import com.galderen.ai.data.repository.TtsRepository;
import com.galderen.ai.data.repository.VrmFileRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CreateDollViewModel_Factory implements Factory<CreateDollViewModel> {
  /**
   * Providers are kept instead of values, so dependencies are looked up on each get() call rather
   * than when the factory is built.
   */
  private final Provider<DollRepository> dollRepositoryProvider;

  private final Provider<TtsRepository> ttsRepositoryProvider;

  private final Provider<UserPreferences> userPreferencesProvider;

  private final Provider<UserProfilePreferences> userProfilePreferencesProvider;

  private final Provider<TaskRepository> taskRepositoryProvider;

  private final Provider<VrmFileRepository> vrmFileRepositoryProvider;

  private final Provider<Context> contextProvider;

  public CreateDollViewModel_Factory(Provider<DollRepository> dollRepositoryProvider,
      Provider<TtsRepository> ttsRepositoryProvider,
      Provider<UserPreferences> userPreferencesProvider,
      Provider<UserProfilePreferences> userProfilePreferencesProvider,
      Provider<TaskRepository> taskRepositoryProvider,
      Provider<VrmFileRepository> vrmFileRepositoryProvider, Provider<Context> contextProvider) {
    this.dollRepositoryProvider = dollRepositoryProvider;
    this.ttsRepositoryProvider = ttsRepositoryProvider;
    this.userPreferencesProvider = userPreferencesProvider;
    this.userProfilePreferencesProvider = userProfilePreferencesProvider;
    this.taskRepositoryProvider = taskRepositoryProvider;
    this.vrmFileRepositoryProvider = vrmFileRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public CreateDollViewModel get() {
    // Providers are queried in constructor-parameter order; if one throws, no view model is
    // created and the later providers are not called.
    return newInstance(dollRepositoryProvider.get(), ttsRepositoryProvider.get(), userPreferencesProvider.get(), userProfilePreferencesProvider.get(), taskRepositoryProvider.get(), vrmFileRepositoryProvider.get(), contextProvider.get());
  }

  public static CreateDollViewModel_Factory create(
      Provider<DollRepository> dollRepositoryProvider,
      Provider<TtsRepository> ttsRepositoryProvider,
      Provider<UserPreferences> userPreferencesProvider,
      Provider<UserProfilePreferences> userProfilePreferencesProvider,
      Provider<TaskRepository> taskRepositoryProvider,
      Provider<VrmFileRepository> vrmFileRepositoryProvider, Provider<Context> contextProvider) {
    // The providers pass through unchanged, and none is resolved here.
    return new CreateDollViewModel_Factory(dollRepositoryProvider, ttsRepositoryProvider, userPreferencesProvider, userProfilePreferencesProvider, taskRepositoryProvider, vrmFileRepositoryProvider, contextProvider);
  }

  public static CreateDollViewModel newInstance(DollRepository dollRepository,
      TtsRepository ttsRepository, UserPreferences userPreferences,
      UserProfilePreferences userProfilePreferences, TaskRepository taskRepository,
      VrmFileRepository vrmFileRepository, Context context) {
    // Arguments are forwarded by position to the CreateDollViewModel constructor.
    return new CreateDollViewModel(dollRepository, ttsRepository, userPreferences, userProfilePreferences, taskRepository, vrmFileRepository, context);
  }
}
