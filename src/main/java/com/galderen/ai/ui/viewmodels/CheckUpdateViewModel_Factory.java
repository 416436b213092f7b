/*
 * Creates CheckUpdateViewModel instances from an Application provider and a VersionRepository
 * provider. create wraps the two providers once. get fetches both, application first and
 * repository second, and passes them to newInstance, which calls the constructor directly.
 */
package com.galderen.ai.ui.viewmodels;

import android.app.Application;

import com.galderen.ai.data.repository.VersionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CheckUpdateViewModel_Factory implements Factory<CheckUpdateViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<VersionRepository> versionRepositoryProvider;

  public CheckUpdateViewModel_Factory(Provider<Application> applicationProvider,
      Provider<VersionRepository> versionRepositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.versionRepositoryProvider = versionRepositoryProvider;
  }

  @Override
  public CheckUpdateViewModel get() {
    // If either provider throws, the view model is not built. Because the two parameter types
    // differ, swapping them would not compile.
    return newInstance(applicationProvider.get(), versionRepositoryProvider.get());
  }

  public static CheckUpdateViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<VersionRepository> versionRepositoryProvider) {
    return new CheckUpdateViewModel_Factory(applicationProvider, versionRepositoryProvider);
  }

  /**
   * Bypasses the providers, letting a caller with an Application and a VersionRepository in hand
   * build the view model the same way get does.
   */
  public static CheckUpdateViewModel newInstance(Application application,
      VersionRepository versionRepository) {
    return new CheckUpdateViewModel(application, versionRepository);
  }
}
