/*
 * Builds a RegisterViewModel from an AuthApi and UserPreferences. create wraps the two providers,
 * and get resolves them in that order and passes them to newInstance. Each get returns a new view
 * model.
 */
package com.galderen.ai.ui.viewmodels;

import com.galderen.ai.data.local.datastore.UserPreferences;
import com.galderen.ai.data.remote.api.AuthApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RegisterViewModel_Factory implements Factory<RegisterViewModel> {
  private final Provider<AuthApi> authApiProvider;

  private final Provider<UserPreferences> userPreferencesProvider;

  /**
   * The order must match the RegisterViewModel constructor. The providers are not called here.
   */
  public RegisterViewModel_Factory(Provider<AuthApi> authApiProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    this.authApiProvider = authApiProvider;
    this.userPreferencesProvider = userPreferencesProvider;
  }

  @Override
  public RegisterViewModel get() {
    return newInstance(authApiProvider.get(), userPreferencesProvider.get());
  }

  public static RegisterViewModel_Factory create(Provider<AuthApi> authApiProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    return new RegisterViewModel_Factory(authApiProvider, userPreferencesProvider);
  }

  /**
   * Direct construction, for callers already holding both objects.
   */
  public static RegisterViewModel newInstance(AuthApi authApi, UserPreferences userPreferences) {
    return new RegisterViewModel(authApi, userPreferences);
  }
}
