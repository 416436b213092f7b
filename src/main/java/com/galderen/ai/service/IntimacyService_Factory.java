package com.galderen.ai.service;

import android.app.Application;

import com.galderen.ai.data.repository.DollRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Supplies IntimacyService objects built from a DollRepository and the Android Application, both
 * taken from stored providers. Nothing is fetched until get() runs. Each call then asks both
 * providers, repository first, and builds a new service through newInstance.
 */
public final class IntimacyService_Factory implements Factory<IntimacyService> {
  private final Provider<DollRepository> dollRepositoryProvider;

  private final Provider<Application> applicationProvider;

  public IntimacyService_Factory(Provider<DollRepository> dollRepositoryProvider,
      Provider<Application> applicationProvider) {
    this.dollRepositoryProvider = dollRepositoryProvider;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public IntimacyService get() {
    // Argument order here must follow the constructor's parameter order, repository then
    // application. If a provider throws, no service is built.
    return newInstance(dollRepositoryProvider.get(), applicationProvider.get());
  }

  public static IntimacyService_Factory create(Provider<DollRepository> dollRepositoryProvider,
      Provider<Application> applicationProvider) {
    return new IntimacyService_Factory(dollRepositoryProvider, applicationProvider);
  }

  public static IntimacyService newInstance(DollRepository dollRepository,
      Application application) {
    return new IntimacyService(dollRepository, application);
  }
}
