/*
 * Supplies the VersionViewModel key string through one shared factory that delegates to
 * KeyModule.provide.
 */
package com.galderen.ai.ui.viewmodels;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class VersionViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static VersionViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws if the module method returns null, so null never enters the key set.
    return Preconditions.checkNotNullFromProvides(VersionViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The holder defers creating the single instance until create() is first called.
   */
  private static final class InstanceHolder {
    private static final VersionViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new VersionViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
