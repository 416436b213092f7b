/*
 * Fills three fields of an already constructed TokenValidationService. injectMembers pulls an
 * AuthApi, a VersionApi and UserPreferences from the stored providers and writes each one through
 * its own static inject method. No constructor sets these fields, so they stay unset until
 * injectMembers or the static setters run. The static methods also let other code assign a single
 * field by itself.
 */
package com.galderen.ai.service;

import com.galderen.ai.data.local.datastore.UserPreferences;
import com.galderen.ai.data.remote.api.AuthApi;
import com.galderen.ai.data.remote.api.VersionApi;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TokenValidationService_MembersInjector implements MembersInjector<TokenValidationService> {
  private final Provider<AuthApi> authApiProvider;

  private final Provider<VersionApi> versionApiProvider;

  private final Provider<UserPreferences> userPreferencesProvider;

  public TokenValidationService_MembersInjector(Provider<AuthApi> authApiProvider,
      Provider<VersionApi> versionApiProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    this.authApiProvider = authApiProvider;
    this.versionApiProvider = versionApiProvider;
    this.userPreferencesProvider = userPreferencesProvider;
  }

  public static MembersInjector<TokenValidationService> create(Provider<AuthApi> authApiProvider,
      Provider<VersionApi> versionApiProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    return new TokenValidationService_MembersInjector(authApiProvider, versionApiProvider, userPreferencesProvider);
  }

  @Override
  public void injectMembers(TokenValidationService instance) {
    // Providers are called in the order auth, version, preferences. If one throws, the fields
    // before it stay set and the later ones stay unset.
    injectAuthApi(instance, authApiProvider.get());
    injectVersionApi(instance, versionApiProvider.get());
    injectUserPreferences(instance, userPreferencesProvider.get());
  }

  /**
   * Plain assignment with no null check. A later call overwrites the earlier value.
   */
  public static void injectAuthApi(TokenValidationService instance, AuthApi authApi) {
    instance.authApi = authApi;
  }

  public static void injectVersionApi(TokenValidationService instance, VersionApi versionApi) {
    instance.versionApi = versionApi;
  }

  public static void injectUserPreferences(TokenValidationService instance,
      UserPreferences userPreferences) {
    instance.userPreferences = userPreferences;
  }
}
