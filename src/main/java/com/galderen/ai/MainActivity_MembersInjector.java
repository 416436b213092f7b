package com.galderen.ai;

import com.galderen.ai.data.local.database.UserDatabaseManager;
import com.galderen.ai.data.local.datastore.UserPreferences;
import com.galderen.ai.data.local.datastore.UserProfilePreferences;
import com.galderen.ai.data.remote.api.MembershipApi;
import com.galderen.ai.data.remote.api.UserProfileApi;
import com.galderen.ai.data.repository.AuthRepository;
import com.galderen.ai.data.repository.DollRepository;
import com.galderen.ai.dnd.ai.VectorDatabaseService;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the eight injected fields of a MainActivity from their providers. The fields are written
 * directly, so they must stay non-private and in this package.
 */
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<UserPreferences> userPreferencesProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<MembershipApi> membershipApiProvider;

  private final Provider<UserProfileApi> userProfileApiProvider;

  private final Provider<UserDatabaseManager> userDatabaseManagerProvider;

  private final Provider<UserProfilePreferences> userProfilePreferencesProvider;

  private final Provider<DollRepository> dollRepositoryProvider;

  private final Provider<VectorDatabaseService> vectorDatabaseServiceProvider;

  /**
   * Only stores the providers. No dependency is created until injectMembers runs.
   */
  public MainActivity_MembersInjector(Provider<UserPreferences> userPreferencesProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<MembershipApi> membershipApiProvider,
      Provider<UserProfileApi> userProfileApiProvider,
      Provider<UserDatabaseManager> userDatabaseManagerProvider,
      Provider<UserProfilePreferences> userProfilePreferencesProvider,
      Provider<DollRepository> dollRepositoryProvider,
      Provider<VectorDatabaseService> vectorDatabaseServiceProvider) {
    this.userPreferencesProvider = userPreferencesProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.membershipApiProvider = membershipApiProvider;
    this.userProfileApiProvider = userProfileApiProvider;
    this.userDatabaseManagerProvider = userDatabaseManagerProvider;
    this.userProfilePreferencesProvider = userProfilePreferencesProvider;
    this.dollRepositoryProvider = dollRepositoryProvider;
    this.vectorDatabaseServiceProvider = vectorDatabaseServiceProvider;
  }

  /**
   * Same as the constructor; provider order must match the parameter list.
   */
  public static MembersInjector<MainActivity> create(Provider<UserPreferences> userPreferencesProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<MembershipApi> membershipApiProvider,
      Provider<UserProfileApi> userProfileApiProvider,
      Provider<UserDatabaseManager> userDatabaseManagerProvider,
      Provider<UserProfilePreferences> userProfilePreferencesProvider,
      Provider<DollRepository> dollRepositoryProvider,
      Provider<VectorDatabaseService> vectorDatabaseServiceProvider) {
    return new MainActivity_MembersInjector(userPreferencesProvider, authRepositoryProvider, membershipApiProvider, userProfileApiProvider, userDatabaseManagerProvider, userProfilePreferencesProvider, dollRepositoryProvider, vectorDatabaseServiceProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Fields are assigned in this order, one get() per provider per call. Whatever a provider
    // returns, null included, is stored unchecked.
    injectUserPreferences(instance, userPreferencesProvider.get());
    injectAuthRepository(instance, authRepositoryProvider.get());
    injectMembershipApi(instance, membershipApiProvider.get());
    injectUserProfileApi(instance, userProfileApiProvider.get());
    injectUserDatabaseManager(instance, userDatabaseManagerProvider.get());
    injectUserProfilePreferences(instance, userProfilePreferencesProvider.get());
    injectDollRepository(instance, dollRepositoryProvider.get());
    injectVectorDatabaseService(instance, vectorDatabaseServiceProvider.get());
  }

  /**
   * Each static setter assigns one field on its own, so a single dependency can be set without
   * touching the other seven.
   */
  public static void injectUserPreferences(MainActivity instance, UserPreferences userPreferences) {
    instance.userPreferences = userPreferences;
  }

  public static void injectAuthRepository(MainActivity instance, AuthRepository authRepository) {
    instance.authRepository = authRepository;
  }

  public static void injectMembershipApi(MainActivity instance, MembershipApi membershipApi) {
    instance.membershipApi = membershipApi;
  }

  public static void injectUserProfileApi(MainActivity instance, UserProfileApi userProfileApi) {
    instance.userProfileApi = userProfileApi;
  }

  public static void injectUserDatabaseManager(MainActivity instance,
      UserDatabaseManager userDatabaseManager) {
    instance.userDatabaseManager = userDatabaseManager;
  }

  public static void injectUserProfilePreferences(MainActivity instance,
      UserProfilePreferences userProfilePreferences) {
    instance.userProfilePreferences = userProfilePreferences;
  }

  public static void injectDollRepository(MainActivity instance, DollRepository dollRepository) {
    instance.dollRepository = dollRepository;
  }

  public static void injectVectorDatabaseService(MainActivity instance,
      VectorDatabaseService vectorDatabaseService) {
    instance.vectorDatabaseService = vectorDatabaseService;
  }
}
