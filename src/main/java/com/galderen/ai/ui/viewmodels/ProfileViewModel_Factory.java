/*
 * Builds a ProfileViewModel from seven injected dependencies. The component calls create with one
 * Provider per dependency. Later, each get resolves all seven and passes them to newInstance,
 * which calls the ProfileViewModel constructor. Every get therefore yields a new instance, while
 * any sharing of the dependencies depends on their own bindings.
 */
package com.galderen.ai.ui.viewmodels;

import android.app.Application;

import com.galderen.ai.data.local.database.UserDatabaseManager;
import com.galderen.ai.data.local.datastore.UserPreferences;
import com.galderen.ai.data.local.datastore.UserProfilePreferences;
import com.galderen.ai.data.repository.AuthRepository;
import com.galderen.ai.data.repository.MembershipRepository;
import com.galderen.ai.data.repository.TaskRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  /**
   * Providers are kept instead of values, so resolution happens at get time rather than when the
   * factory is created.
   */
  private final Provider<Application> applicationProvider;

  private final Provider<UserProfilePreferences> userProfilePreferencesProvider;

  private final Provider<UserPreferences> userPreferencesProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<TaskRepository> taskRepositoryProvider;

  private final Provider<MembershipRepository> membershipRepositoryProvider;

  private final Provider<UserDatabaseManager> userDatabaseManagerProvider;

  /**
   * Here preferences come before repositories, unlike the login factory. This order must match the
   * ProfileViewModel constructor exactly, because create, get and newInstance all pass values by
   * position.
   */
  public ProfileViewModel_Factory(Provider<Application> applicationProvider,
      Provider<UserProfilePreferences> userProfilePreferencesProvider,
      Provider<UserPreferences> userPreferencesProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<TaskRepository> taskRepositoryProvider,
      Provider<MembershipRepository> membershipRepositoryProvider,
      Provider<UserDatabaseManager> userDatabaseManagerProvider) {
    this.applicationProvider = applicationProvider;
    this.userProfilePreferencesProvider = userProfilePreferencesProvider;
    this.userPreferencesProvider = userPreferencesProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.taskRepositoryProvider = taskRepositoryProvider;
    this.membershipRepositoryProvider = membershipRepositoryProvider;
    this.userDatabaseManagerProvider = userDatabaseManagerProvider;
  }

  @Override
  public ProfileViewModel get() {
    return newInstance(applicationProvider.get(), userProfilePreferencesProvider.get(), userPreferencesProvider.get(), authRepositoryProvider.get(), taskRepositoryProvider.get(), membershipRepositoryProvider.get(), userDatabaseManagerProvider.get());
  }

  /**
   * Static factory used by the component. It wraps the providers without resolving them.
   */
  public static ProfileViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<UserProfilePreferences> userProfilePreferencesProvider,
      Provider<UserPreferences> userPreferencesProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<TaskRepository> taskRepositoryProvider,
      Provider<MembershipRepository> membershipRepositoryProvider,
      Provider<UserDatabaseManager> userDatabaseManagerProvider) {
    return new ProfileViewModel_Factory(applicationProvider, userProfilePreferencesProvider, userPreferencesProvider, authRepositoryProvider, taskRepositoryProvider, membershipRepositoryProvider, userDatabaseManagerProvider);
  }

  /**
   * Constructs the view model directly from concrete instances, skipping the providers.
   */
  public static ProfileViewModel newInstance(Application application,
      UserProfilePreferences userProfilePreferences, UserPreferences userPreferences,
      AuthRepository authRepository, TaskRepository taskRepository,
      MembershipRepository membershipRepository, UserDatabaseManager userDatabaseManager) {
    return new ProfileViewModel(application, userProfilePreferences, userPreferences, authRepository, taskRepository, membershipRepository, userDatabaseManager);
  }
}
