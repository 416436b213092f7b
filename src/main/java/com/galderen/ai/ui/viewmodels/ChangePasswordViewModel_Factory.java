/*
 * Creates ChangePasswordViewModel instances from an AuthApi provider and a UserPreferences
 * provider. create wraps the providers once. Each later get call fetches both dependencies and
 * hands them to newInstance, which invokes the constructor directly.
 */
package com.galderen.ai.ui.viewmodels;

import com.galderen.ai.data.local.datastore.UserPreferences;
import com.galderen.ai.data.remote.api.AuthApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChangePasswordViewModel_Factory implements Factory<ChangePasswordViewModel> {
  private final Provider<AuthApi> authApiProvider;

  private final Provider<UserPreferences> userPreferencesProvider;

  public ChangePasswordViewModel_Factory(Provider<AuthApi> authApiProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    this.authApiProvider = authApiProvider;
    this.userPreferencesProvider = userPreferencesProvider;
  }

  @Override
  public ChangePasswordViewModel get() {
    return newInstance(authApiProvider.get(), userPreferencesProvider.get());
  }

  public static ChangePasswordViewModel_Factory create(Provider<AuthApi> authApiProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    return new ChangePasswordViewModel_Factory(authApiProvider, userPreferencesProvider);
  }

  /**
   * Skips the providers entirely, so a caller that already holds an AuthApi and UserPreferences
   * builds the view model exactly as get does.
   */
  public static ChangePasswordViewModel newInstance(AuthApi authApi,
      UserPreferences userPreferences) {
    return new ChangePasswordViewModel(authApi, userPreferences);
  }
}
