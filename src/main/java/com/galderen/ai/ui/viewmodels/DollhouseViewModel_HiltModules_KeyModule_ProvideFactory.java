/*
 * Supplies the DollhouseViewModel key string as a Dagger Factory by delegating to
 * KeyModule.provide(), and shares one lazily created factory instance.
 */
package com.galderen.ai.ui.viewmodels;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DollhouseViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static DollhouseViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws NullPointerException if the module method ever returns null.
    return Preconditions.checkNotNullFromProvides(DollhouseViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * Class initialization creates INSTANCE once, on the first create() call.
   */
  private static final class InstanceHolder {
    private static final DollhouseViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DollhouseViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
