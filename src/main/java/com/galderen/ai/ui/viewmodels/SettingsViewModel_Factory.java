/*
 * Builds a SettingsViewModel from a Context and UserPreferences. create wraps both providers, and
 * get resolves them in order and passes them to newInstance. Each get returns a new view model.
 */
package com.galderen.ai.ui.viewmodels;

import android.content.Context;

import com.galderen.ai.data.local.datastore.UserPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<UserPreferences> userPreferencesProvider;

  /**
   * The order must match the SettingsViewModel constructor. Nothing is resolved until get is
   * called.
   */
  public SettingsViewModel_Factory(Provider<Context> contextProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    this.contextProvider = contextProvider;
    this.userPreferencesProvider = userPreferencesProvider;
  }

  @Override
  public SettingsViewModel get() {
    return newInstance(contextProvider.get(), userPreferencesProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<Context> contextProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    return new SettingsViewModel_Factory(contextProvider, userPreferencesProvider);
  }

  /**
   * Direct construction, for callers that already hold a Context and preferences.
   */
  public static SettingsViewModel newInstance(Context context,
      UserPreferences userPreferences) {
    return new SettingsViewModel(context, userPreferences);
  }
}
