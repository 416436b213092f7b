/*
 * Builds NotificationViewModel objects for the Dagger/Hilt graph from two providers, one for
 * NotificationRepository and one for UserPreferences. The graph calls create once to wrap the
 * providers, then calls get each time a view model is needed. get draws one value from each
 * provider and passes both to newInstance, which calls the constructor directly.
 */
package com.galderen.ai.ui.screens.notification;

import com.galderen.ai.data.local.datastore.UserPreferences;
import com.galderen.ai.data.repository.NotificationRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NotificationViewModel_Factory implements Factory<NotificationViewModel> {
  private final Provider<NotificationRepository> notificationRepositoryProvider;

  private final Provider<UserPreferences> userPreferencesProvider;

  public NotificationViewModel_Factory(
      Provider<NotificationRepository> notificationRepositoryProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    this.notificationRepositoryProvider = notificationRepositoryProvider;
    this.userPreferencesProvider = userPreferencesProvider;
  }

  @Override
  public NotificationViewModel get() {
    // Java evaluates arguments left to right, so the repository provider runs before the
    // preferences provider. If either throws, no view model is built.
    return newInstance(notificationRepositoryProvider.get(), userPreferencesProvider.get());
  }

  public static NotificationViewModel_Factory create(
      Provider<NotificationRepository> notificationRepositoryProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    return new NotificationViewModel_Factory(notificationRepositoryProvider, userPreferencesProvider);
  }

  public static NotificationViewModel newInstance(NotificationRepository notificationRepository,
      UserPreferences userPreferences) {
    return new NotificationViewModel(notificationRepository, userPreferences);
  }
}
