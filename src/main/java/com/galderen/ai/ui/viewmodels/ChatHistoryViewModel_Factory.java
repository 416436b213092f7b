/*
 * Produces ChatHistoryViewModel objects from four providers: MessageRepository, DollRepository,
 * UserProfilePreferences and Context. create stores the providers once. Each get pulls one value
 * from each provider, in the constructor's parameter order, and passes them to newInstance. Adding
 * or removing a dependency means changing the fields, the constructor, create, get and newInstance
 * together, in step with the ChatViewModel constructor.
 */
package com.galderen.ai.ui.viewmodels;

import android.content.Context;

import com.galderen.ai.data.local.datastore.UserProfilePreferences;
import com.galderen.ai.data.repository.DollRepository;
import com.galderen.ai.data.repository.MessageRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatHistoryViewModel_Factory implements Factory<ChatHistoryViewModel> {
  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<DollRepository> dollRepositoryProvider;

  private final Provider<UserProfilePreferences> userProfilePreferencesProvider;

  private final Provider<Context> contextProvider;

  public ChatHistoryViewModel_Factory(Provider<MessageRepository> messageRepositoryProvider,
      Provider<DollRepository> dollRepositoryProvider,
      Provider<UserProfilePreferences> userProfilePreferencesProvider,
      Provider<Context> contextProvider) {
    // The constructor only stores the providers and calls none of them, so building the factory
    // does no dependency work.
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.dollRepositoryProvider = dollRepositoryProvider;
    this.userProfilePreferencesProvider = userProfilePreferencesProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ChatHistoryViewModel get() {
    // Providers run left to right, from messages through to context. An exception from one skips
    // the remaining providers and returns no view model.
    return newInstance(messageRepositoryProvider.get(), dollRepositoryProvider.get(), userProfilePreferencesProvider.get(), contextProvider.get());
  }

  public static ChatHistoryViewModel_Factory create(
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<DollRepository> dollRepositoryProvider,
      Provider<UserProfilePreferences> userProfilePreferencesProvider,
      Provider<Context> contextProvider) {
    return new ChatHistoryViewModel_Factory(messageRepositoryProvider, dollRepositoryProvider, userProfilePreferencesProvider, contextProvider);
  }

  /**
   * Takes concrete dependencies instead of providers and forwards them unchanged to the
   * ChatHistoryViewModel constructor.
   */
  public static ChatHistoryViewModel newInstance(MessageRepository messageRepository,
      DollRepository dollRepository, UserProfilePreferences userProfilePreferences,
      Context context) {
    return new ChatHistoryViewModel(messageRepository, dollRepository, userProfilePreferences, context);
  }
}
