/*
 * Builds VersionViewModel objects for Dagger from a version repository, profile preferences and an
 * Android Context, each held behind a Provider. get() resolves all three providers and hands the
 * results to newInstance(). create() only stores the providers, and newInstance() builds directly
 * from ready objects.
 */
package com.galderen.ai.ui.viewmodels;

import android.content.Context;

import com.galderen.ai.data.local.datastore.UserProfilePreferences;
import com.galderen.ai.data.repository.VersionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VersionViewModel_Factory implements Factory<VersionViewModel> {
  private final Provider<VersionRepository> versionRepositoryProvider;

  private final Provider<UserProfilePreferences> userProfilePreferencesProvider;

  private final Provider<Context> contextProvider;

  public VersionViewModel_Factory(Provider<VersionRepository> versionRepositoryProvider,
      Provider<UserProfilePreferences> userProfilePreferencesProvider,
      Provider<Context> contextProvider) {
    this.versionRepositoryProvider = versionRepositoryProvider;
    this.userProfilePreferencesProvider = userProfilePreferencesProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public VersionViewModel get() {
    return newInstance(versionRepositoryProvider.get(), userProfilePreferencesProvider.get(), contextProvider.get());
  }

  public static VersionViewModel_Factory create(
      Provider<VersionRepository> versionRepositoryProvider,
      Provider<UserProfilePreferences> userProfilePreferencesProvider,
      Provider<Context> contextProvider) {
    return new VersionViewModel_Factory(versionRepositoryProvider, userProfilePreferencesProvider, contextProvider);
  }

  /**
   * Lets callers that already hold the three dependencies build the view model without any
   * providers.
   */
  public static VersionViewModel newInstance(VersionRepository versionRepository,
      UserProfilePreferences userProfilePreferences, Context context) {
    return new VersionViewModel(versionRepository, userProfilePreferences, context);
  }
}
