/*
 * Builds VectorDatabaseService objects with no dependencies. create() always returns the same
 * factory, while get() constructs a new service on each call.
 */
package com.galderen.ai.dnd.service;

import dagger.internal.Factory;

public final class VectorDatabaseService_Factory implements Factory<VectorDatabaseService> {
  @Override
  public VectorDatabaseService get() {
    return newInstance();
  }

  public static VectorDatabaseService_Factory create() {
    // The factory holds no state, so a single shared instance serves every caller.
    return InstanceHolder.INSTANCE;
  }

  public static VectorDatabaseService newInstance() {
    return new VectorDatabaseService();
  }

  private static final class InstanceHolder {
    private static final VectorDatabaseService_Factory INSTANCE = new VectorDatabaseService_Factory();
  }
}
