/*
 * Wraps KeyModule.provide as a Factory of String, supplying the ChatHistoryViewModel key to the
 * graph. A single stateless instance is reused through InstanceHolder.
 */
package com.galderen.ai.ui.viewmodels;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ChatHistoryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static ChatHistoryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // A null from the module method is rejected with a NullPointerException here, before it
    // reaches the key set.
    return Preconditions.checkNotNullFromProvides(ChatHistoryViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The JVM builds INSTANCE the first time create touches this class, without any explicit
   * synchronization.
   */
  private static final class InstanceHolder {
    private static final ChatHistoryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChatHistoryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
