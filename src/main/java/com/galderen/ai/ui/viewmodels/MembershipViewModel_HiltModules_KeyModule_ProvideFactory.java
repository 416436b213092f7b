/*
 * Wraps KeyModule.provide as a stateless Factory of the MembershipViewModel key string. create
 * always returns one shared instance, held in a nested class that the JVM initialises lazily and
 * only once. provide throws NullPointerException if the module ever returns null.
 */
package com.galderen.ai.ui.viewmodels;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MembershipViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static MembershipViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(MembershipViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final MembershipViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MembershipViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
