/*
 * Supplies UserSyncManager objects by gathering five dependencies from stored providers: an
 * Android Context, the local UserPreferences and UserProfilePreferences, and the remote
 * UserProfileApi and MembershipApi. The constructor and create() only keep the providers. get()
 * fetches all five on each call, left to right, and passes them in the same order to newInstance,
 * which builds a new manager. A change to the manager's constructor must be mirrored in
 * newInstance and get().
 */
package com.galderen.ai.service;

import android.content.Context;

import com.galderen.ai.data.local.datastore.UserPreferences;
import com.galderen.ai.data.local.datastore.UserProfilePreferences;
import com.galderen.ai.data.remote.api.MembershipApi;
import com.galderen.ai.data.remote.api.UserProfileApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UserSyncManager_Factory implements Factory<UserSyncManager> {
  private final Provider<Context> contextProvider;

  private final Provider<UserPreferences> userPreferencesProvider;

  private final Provider<UserProfilePreferences> userProfilePreferencesProvider;

  private final Provider<UserProfileApi> userProfileApiProvider;

  private final Provider<MembershipApi> membershipApiProvider;

  public UserSyncManager_Factory(Provider<Context> contextProvider,
      Provider<UserPreferences> userPreferencesProvider,
      Provider<UserProfilePreferences> userProfilePreferencesProvider,
      Provider<UserProfileApi> userProfileApiProvider,
      Provider<MembershipApi> membershipApiProvider) {
    this.contextProvider = contextProvider;
    this.userPreferencesProvider = userPreferencesProvider;
    this.userProfilePreferencesProvider = userProfilePreferencesProvider;
    this.userProfileApiProvider = userProfileApiProvider;
    this.membershipApiProvider = membershipApiProvider;
  }

  @Override
  public UserSyncManager get() {
    // All five providers are asked before construction starts. If one throws, no manager is
    // created, and the providers already called are not undone.
    return newInstance(contextProvider.get(), userPreferencesProvider.get(), userProfilePreferencesProvider.get(), userProfileApiProvider.get(), membershipApiProvider.get());
  }

  public static UserSyncManager_Factory create(Provider<Context> contextProvider,
      Provider<UserPreferences> userPreferencesProvider,
      Provider<UserProfilePreferences> userProfilePreferencesProvider,
      Provider<UserProfileApi> userProfileApiProvider,
      Provider<MembershipApi> membershipApiProvider) {
    return new UserSyncManager_Factory(contextProvider, userPreferencesProvider, userProfilePreferencesProvider, userProfileApiProvider, membershipApiProvider);
  }

  /**
   * Static construction step for callers that already hold all five dependencies and have no
   * providers.
   */
  public static UserSyncManager newInstance(Context context, UserPreferences userPreferences,
      UserProfilePreferences userProfilePreferences, UserProfileApi userProfileApi,
      MembershipApi membershipApi) {
    return new UserSyncManager(context, userPreferences, userProfilePreferences, userProfileApi, membershipApi);
  }
}
