/*
 * Builds a MessageViewModel from a message repository and a doll repository. create wraps the two
 * providers, and get resolves both in that order and passes them to newInstance. Each get returns
 * a new view model.
 */
package com.galderen.ai.ui.viewmodels;

import com.galderen.ai.data.repository.DollRepository;
import com.galderen.ai.data.repository.MessageRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MessageViewModel_Factory implements Factory<MessageViewModel> {
  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<DollRepository> dollRepositoryProvider;

  /**
   * The argument order must match the MessageViewModel constructor. Nothing is resolved until get
   * is called.
   */
  public MessageViewModel_Factory(Provider<MessageRepository> messageRepositoryProvider,
      Provider<DollRepository> dollRepositoryProvider) {
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.dollRepositoryProvider = dollRepositoryProvider;
  }

  @Override
  public MessageViewModel get() {
    return newInstance(messageRepositoryProvider.get(), dollRepositoryProvider.get());
  }

  public static MessageViewModel_Factory create(
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<DollRepository> dollRepositoryProvider) {
    return new MessageViewModel_Factory(messageRepositoryProvider, dollRepositoryProvider);
  }

  /**
   * Calls the constructor directly, for callers that already have both repositories.
   */
  public static MessageViewModel newInstance(MessageRepository messageRepository,
      DollRepository dollRepository) {
    return new MessageViewModel(messageRepository, dollRepository);
  }
}
