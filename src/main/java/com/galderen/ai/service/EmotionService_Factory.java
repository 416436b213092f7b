package com.galderen.ai.service;

import com.galderen.ai.data.repository.DollRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Supplies EmotionService objects to Dagger by taking a DollRepository from the stored provider
 * and passing it to the constructor. The provider is consulted again on each get() call, and every
 * call yields a new service.
 */
public final class EmotionService_Factory implements Factory<EmotionService> {
  private final Provider<DollRepository> dollRepositoryProvider;

  public EmotionService_Factory(Provider<DollRepository> dollRepositoryProvider) {
    this.dollRepositoryProvider = dollRepositoryProvider;
  }

  @Override
  public EmotionService get() {
    return newInstance(dollRepositoryProvider.get());
  }

  public static EmotionService_Factory create(Provider<DollRepository> dollRepositoryProvider) {
    return new EmotionService_Factory(dollRepositoryProvider);
  }

  /**
   * Shared construction step, which callers holding a repository can also use without a provider.
   */
  public static EmotionService newInstance(DollRepository dollRepository) {
    return new EmotionService(dollRepository);
  }
}
