/*
 * Supplies DollPositioningService objects to Dagger. get() pulls a Context from the stored
 * provider on each call and passes it to the constructor, so every call gives a new service.
 */
package com.galderen.ai.doll.positioning;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DollPositioningService_Factory implements Factory<DollPositioningService> {
  private final Provider<Context> contextProvider;

  public DollPositioningService_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DollPositioningService get() {
    // The provider is asked on every call instead of being cached here.
    return newInstance(contextProvider.get());
  }

  public static DollPositioningService_Factory create(Provider<Context> contextProvider) {
    return new DollPositioningService_Factory(contextProvider);
  }

  public static DollPositioningService newInstance(Context context) {
    return new DollPositioningService(context);
  }
}
