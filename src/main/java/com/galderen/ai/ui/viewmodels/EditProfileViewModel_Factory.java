/*
 * Creates EditProfileViewModel instances for Dagger from three providers. The constructor stores
 * them, get() resolves them on each call and passes them to newInstance, and create() is a static
 * form of the constructor.
 */
package com.galderen.ai.ui.viewmodels;

import com.galderen.ai.data.local.datastore.UserPreferences;
import com.galderen.ai.data.local.datastore.UserProfilePreferences;
import com.galderen.ai.data.remote.api.UserProfileApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EditProfileViewModel_Factory implements Factory<EditProfileViewModel> {
  private final Provider<UserProfilePreferences> userProfilePreferencesProvider;

  private final Provider<UserProfileApi> userProfileApiProvider;

  private final Provider<UserPreferences> userPreferencesProvider;

  public EditProfileViewModel_Factory(
      Provider<UserProfilePreferences> userProfilePreferencesProvider,
      Provider<UserProfileApi> userProfileApiProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    this.userProfilePreferencesProvider = userProfilePreferencesProvider;
    this.userProfileApiProvider = userProfileApiProvider;
    this.userPreferencesProvider = userPreferencesProvider;
  }

  @Override
  public EditProfileViewModel get() {
    // Resolution order matches the constructor's parameters; a throwing provider stops
    // construction before the view model exists.
    return newInstance(userProfilePreferencesProvider.get(), userProfileApiProvider.get(), userPreferencesProvider.get());
  }

  public static EditProfileViewModel_Factory create(
      Provider<UserProfilePreferences> userProfilePreferencesProvider,
      Provider<UserProfileApi> userProfileApiProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    // The providers stay unresolved until get() is called.
    return new EditProfileViewModel_Factory(userProfilePreferencesProvider, userProfileApiProvider, userPreferencesProvider);
  }

  public static EditProfileViewModel newInstance(UserProfilePreferences userProfilePreferences,
      UserProfileApi userProfileApi, UserPreferences userPreferences) {
    // This can be called directly with dependencies that are already resolved, bypassing the
    // providers.
    return new EditProfileViewModel(userProfilePreferences, userProfileApi, userPreferences);
  }
}
