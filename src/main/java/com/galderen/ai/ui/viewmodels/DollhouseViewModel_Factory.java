/*
 * Creates DollhouseViewModel instances for Dagger from four providers. The constructor stores
 * them, get() resolves all four on each call and passes them to newInstance, and create() is a
 * static form of the constructor. Each get() returns a new view model.
 */
package com.galderen.ai.ui.viewmodels;

import com.galderen.ai.data.remote.api.PetDialogManager;
import com.galderen.ai.data.repository.DollRepository;
import com.galderen.ai.data.repository.MessageRepository;
import com.galderen.ai.service.EmotionService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DollhouseViewModel_Factory implements Factory<DollhouseViewModel> {
  private final Provider<DollRepository> dollRepositoryProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<PetDialogManager> petDialogManagerProvider;

  private final Provider<EmotionService> emotionServiceProvider;

  public DollhouseViewModel_Factory(Provider<DollRepository> dollRepositoryProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<PetDialogManager> petDialogManagerProvider,
      Provider<EmotionService> emotionServiceProvider) {
    this.dollRepositoryProvider = dollRepositoryProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.petDialogManagerProvider = petDialogManagerProvider;
    this.emotionServiceProvider = emotionServiceProvider;
  }

  @Override
  public DollhouseViewModel get() {
    // Providers are resolved in constructor-parameter order; if one throws, construction stops and
    // the later ones are not asked.
    return newInstance(dollRepositoryProvider.get(), messageRepositoryProvider.get(), petDialogManagerProvider.get(), emotionServiceProvider.get());
  }

  public static DollhouseViewModel_Factory create(
      Provider<DollRepository> dollRepositoryProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<PetDialogManager> petDialogManagerProvider,
      Provider<EmotionService> emotionServiceProvider) {
    // No provider is resolved here; resolution waits for get().
    return new DollhouseViewModel_Factory(dollRepositoryProvider, messageRepositoryProvider, petDialogManagerProvider, emotionServiceProvider);
  }

  public static DollhouseViewModel newInstance(DollRepository dollRepository,
      MessageRepository messageRepository, PetDialogManager petDialogManager,
      EmotionService emotionService) {
    // This bypasses providers entirely, for callers that already hold all four dependencies.
    return new DollhouseViewModel(dollRepository, messageRepository, petDialogManager, emotionService);
  }
}
