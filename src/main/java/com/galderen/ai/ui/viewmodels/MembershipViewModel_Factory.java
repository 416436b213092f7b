/*
 * Builds a MembershipViewModel from four injected dependencies. The component calls create once
 * with the providers. Each get then resolves all four providers in turn and passes them to
 * newInstance, which calls the MembershipViewModel constructor. No instance is cached, so every
 * get returns a fresh view model.
 */
package com.galderen.ai.ui.viewmodels;

import android.app.Application;

import com.galderen.ai.data.local.datastore.UserPreferences;
import com.galderen.ai.data.local.datastore.UserProfilePreferences;
import com.galderen.ai.data.repository.MembershipRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MembershipViewModel_Factory implements Factory<MembershipViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<MembershipRepository> membershipRepositoryProvider;

  private final Provider<UserPreferences> userPreferencesProvider;

  private final Provider<UserProfilePreferences> userProfilePreferencesProvider;

  /**
   * Only stores the providers. The parameter order must match the MembershipViewModel constructor,
   * since values are passed by position.
   */
  public MembershipViewModel_Factory(Provider<Application> applicationProvider,
      Provider<MembershipRepository> membershipRepositoryProvider,
      Provider<UserPreferences> userPreferencesProvider,
      Provider<UserProfilePreferences> userProfilePreferencesProvider) {
    this.applicationProvider = applicationProvider;
    this.membershipRepositoryProvider = membershipRepositoryProvider;
    this.userPreferencesProvider = userPreferencesProvider;
    this.userProfilePreferencesProvider = userProfilePreferencesProvider;
  }

  @Override
  public MembershipViewModel get() {
    return newInstance(applicationProvider.get(), membershipRepositoryProvider.get(), userPreferencesProvider.get(), userProfilePreferencesProvider.get());
  }

  public static MembershipViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<MembershipRepository> membershipRepositoryProvider,
      Provider<UserPreferences> userPreferencesProvider,
      Provider<UserProfilePreferences> userProfilePreferencesProvider) {
    return new MembershipViewModel_Factory(applicationProvider, membershipRepositoryProvider, userPreferencesProvider, userProfilePreferencesProvider);
  }

  /**
   * Skips the providers, for callers that already hold concrete instances.
   */
  public static MembershipViewModel newInstance(Application application,
      MembershipRepository membershipRepository, UserPreferences userPreferences,
      UserProfilePreferences userProfilePreferences) {
    return new MembershipViewModel(application, membershipRepository, userPreferences, userProfilePreferences);
  }
}
