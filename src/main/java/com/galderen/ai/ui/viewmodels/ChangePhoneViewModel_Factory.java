/*
 * Supplies ChangePhoneViewModel instances built from a PhoneChangeApi provider and a
 * UserPreferences provider. create stores the providers. get resolves both providers and routes
 * the results through newInstance to the constructor.
 */
package com.galderen.ai.ui.viewmodels;

import com.galderen.ai.data.local.datastore.UserPreferences;
import com.galderen.ai.data.remote.api.PhoneChangeApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChangePhoneViewModel_Factory implements Factory<ChangePhoneViewModel> {
  private final Provider<PhoneChangeApi> phoneChangeApiProvider;

  private final Provider<UserPreferences> userPreferencesProvider;

  public ChangePhoneViewModel_Factory(Provider<PhoneChangeApi> phoneChangeApiProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    this.phoneChangeApiProvider = phoneChangeApiProvider;
    this.userPreferencesProvider = userPreferencesProvider;
  }

  @Override
  public ChangePhoneViewModel get() {
    // Providers are consulted on every get. Whether two view models receive the same
    // PhoneChangeApi or UserPreferences object depends on how those types are scoped in the graph,
    // not on this class.
    return newInstance(phoneChangeApiProvider.get(), userPreferencesProvider.get());
  }

  public static ChangePhoneViewModel_Factory create(
      Provider<PhoneChangeApi> phoneChangeApiProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    return new ChangePhoneViewModel_Factory(phoneChangeApiProvider, userPreferencesProvider);
  }

  public static ChangePhoneViewModel newInstance(PhoneChangeApi phoneChangeApi,
      UserPreferences userPreferences) {
    return new ChangePhoneViewModel(phoneChangeApi, userPreferences);
  }
}
