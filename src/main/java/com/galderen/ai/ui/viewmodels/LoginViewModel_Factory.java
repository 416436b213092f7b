/*
 * Builds a LoginViewModel from nine injected dependencies. The component calls create once with a
 * Provider for each dependency and keeps the resulting factory. Each call to get then pulls one
 * value from every Provider and hands them to newInstance, which calls the LoginViewModel
 * constructor. Nothing is cached here, so every get yields a new LoginViewModel. Whether the
 * dependencies themselves are shared depends on how each Provider is bound.
 */
package com.galderen.ai.ui.viewmodels;

import android.app.Application;

import com.galderen.ai.data.local.database.UserDatabaseManager;
import com.galderen.ai.data.local.datastore.UserPreferences;
import com.galderen.ai.data.local.datastore.UserProfilePreferences;
import com.galderen.ai.data.remote.api.AuthApi;
import com.galderen.ai.data.remote.api.MembershipApi;
import com.galderen.ai.data.remote.api.UserProfileApi;
import com.galderen.ai.data.repository.AuthRepository;
import com.galderen.ai.data.repository.TaskRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  /**
   * Each field holds a Provider rather than its value, so a dependency is resolved at get time,
   * not when the factory is built.
   */
  private final Provider<Application> applicationProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<UserPreferences> userPreferencesProvider;

  private final Provider<TaskRepository> taskRepositoryProvider;

  private final Provider<UserProfilePreferences> userProfilePreferencesProvider;

  private final Provider<UserProfileApi> userProfileApiProvider;

  private final Provider<AuthApi> authApiProvider;

  private final Provider<MembershipApi> membershipApiProvider;

  private final Provider<UserDatabaseManager> userDatabaseManagerProvider;

  /**
   * Only stores the nine providers and calls none of them. The parameter order here, in create and
   * in newInstance must stay the same as the LoginViewModel constructor, because every value is
   * passed purely by position.
   */
  public LoginViewModel_Factory(Provider<Application> applicationProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<UserPreferences> userPreferencesProvider,
      Provider<TaskRepository> taskRepositoryProvider,
      Provider<UserProfilePreferences> userProfilePreferencesProvider,
      Provider<UserProfileApi> userProfileApiProvider, Provider<AuthApi> authApiProvider,
      Provider<MembershipApi> membershipApiProvider,
      Provider<UserDatabaseManager> userDatabaseManagerProvider) {
    this.applicationProvider = applicationProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.userPreferencesProvider = userPreferencesProvider;
    this.taskRepositoryProvider = taskRepositoryProvider;
    this.userProfilePreferencesProvider = userProfilePreferencesProvider;
    this.userProfileApiProvider = userProfileApiProvider;
    this.authApiProvider = authApiProvider;
    this.membershipApiProvider = membershipApiProvider;
    this.userDatabaseManagerProvider = userDatabaseManagerProvider;
  }

  @Override
  public LoginViewModel get() {
    return newInstance(applicationProvider.get(), authRepositoryProvider.get(), userPreferencesProvider.get(), taskRepositoryProvider.get(), userProfilePreferencesProvider.get(), userProfileApiProvider.get(), authApiProvider.get(), membershipApiProvider.get(), userDatabaseManagerProvider.get());
  }

  /**
   * Static entry point the component uses to build the factory. It only wraps the providers and
   * resolves nothing.
   */
  public static LoginViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<UserPreferences> userPreferencesProvider,
      Provider<TaskRepository> taskRepositoryProvider,
      Provider<UserProfilePreferences> userProfilePreferencesProvider,
      Provider<UserProfileApi> userProfileApiProvider, Provider<AuthApi> authApiProvider,
      Provider<MembershipApi> membershipApiProvider,
      Provider<UserDatabaseManager> userDatabaseManagerProvider) {
    return new LoginViewModel_Factory(applicationProvider, authRepositoryProvider, userPreferencesProvider, taskRepositoryProvider, userProfilePreferencesProvider, userProfileApiProvider, authApiProvider, membershipApiProvider, userDatabaseManagerProvider);
  }

  /**
   * Calls the constructor directly, for callers that already hold concrete instances instead of
   * providers.
   */
  public static LoginViewModel newInstance(Application application,
      AuthRepository authRepository, UserPreferences userPreferences,
      TaskRepository taskRepository, UserProfilePreferences userProfilePreferences,
      UserProfileApi userProfileApi, AuthApi authApi, MembershipApi membershipApi,
      UserDatabaseManager userDatabaseManager) {
    return new LoginViewModel(application, authRepository, userPreferences, taskRepository, userProfilePreferences, userProfileApi, authApi, membershipApi, userDatabaseManager);
  }
}
