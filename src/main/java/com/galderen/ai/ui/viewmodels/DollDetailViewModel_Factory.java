/*
 * Creates DollDetailViewModel instances for Dagger from seven providers, one of them for a
 * SavedStateHandle. Construction stores the providers without resolving them. get() resolves all
 * seven on each call and forwards the results to newInstance, which calls the view model
 * constructor. create() mirrors the constructor as a static method, and newInstance builds a view
 * model directly from dependencies that are already resolved. Each get() returns a fresh view
 * model.
 */
package com.galderen.ai.ui.viewmodels;

import androidx.lifecycle.SavedStateHandle;

import com.galderen.ai.data.local.datastore.UserPreferences;
import com.galderen.ai.data.remote.api.MembershipApi;
import com.galderen.ai.data.remote.api.PetDialogManager;
import com.galderen.ai.data.repository.DollRepository;
import com.galderen.ai.data.repository.MessageRepository;
import com.galderen.ai.service.EmotionService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DollDetailViewModel_Factory implements Factory<DollDetailViewModel> {
  /**
   * Providers are held instead of instances, so each get() looks its dependencies up afresh.
   */
  private final Provider<DollRepository> dollRepositoryProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<PetDialogManager> petDialogManagerProvider;

  private final Provider<EmotionService> emotionServiceProvider;

  private final Provider<MembershipApi> membershipApiProvider;

  private final Provider<UserPreferences> userPreferencesProvider;

  /**
   * This is resolved on every get() like the other providers, so each view model receives whatever
   * SavedStateHandle the provider yields at that call.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public DollDetailViewModel_Factory(Provider<DollRepository> dollRepositoryProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<PetDialogManager> petDialogManagerProvider,
      Provider<EmotionService> emotionServiceProvider,
      Provider<MembershipApi> membershipApiProvider,
      Provider<UserPreferences> userPreferencesProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.dollRepositoryProvider = dollRepositoryProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.petDialogManagerProvider = petDialogManagerProvider;
    this.emotionServiceProvider = emotionServiceProvider;
    this.membershipApiProvider = membershipApiProvider;
    this.userPreferencesProvider = userPreferencesProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public DollDetailViewModel get() {
    // Resolution follows constructor-parameter order; an exception from any provider stops
    // construction before the view model constructor runs.
    return newInstance(dollRepositoryProvider.get(), messageRepositoryProvider.get(), petDialogManagerProvider.get(), emotionServiceProvider.get(), membershipApiProvider.get(), userPreferencesProvider.get(), savedStateHandleProvider.get());
  }

  public static DollDetailViewModel_Factory create(
      Provider<DollRepository> dollRepositoryProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<PetDialogManager> petDialogManagerProvider,
      Provider<EmotionService> emotionServiceProvider,
      Provider<MembershipApi> membershipApiProvider,
      Provider<UserPreferences> userPreferencesProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    // Keeps the providers unresolved, so no dependency is fetched until get().
    return new DollDetailViewModel_Factory(dollRepositoryProvider, messageRepositoryProvider, petDialogManagerProvider, emotionServiceProvider, membershipApiProvider, userPreferencesProvider, savedStateHandleProvider);
  }

  public static DollDetailViewModel newInstance(DollRepository dollRepository,
      MessageRepository messageRepository, PetDialogManager petDialogManager,
      EmotionService emotionService, MembershipApi membershipApi, UserPreferences userPreferences,
      SavedStateHandle savedStateHandle) {
    // Arguments are forwarded by position to the DollDetailViewModel constructor.
    return new DollDetailViewModel(dollRepository, messageRepository, petDialogManager, emotionService, membershipApi, userPreferences, savedStateHandle);
  }
}
