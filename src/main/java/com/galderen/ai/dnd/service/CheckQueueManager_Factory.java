/*
 * Builds CheckQueueManager objects, which need no dependencies. create() hands out one shared
 * factory, but each get() call still constructs a new manager.
 */
package com.galderen.ai.dnd.service;

import dagger.internal.Factory;

public final class CheckQueueManager_Factory implements Factory<CheckQueueManager> {
  @Override
  public CheckQueueManager get() {
    return newInstance();
  }

  public static CheckQueueManager_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CheckQueueManager newInstance() {
    return new CheckQueueManager();
  }

  /**
   * The JVM loads this holder class on first use of INSTANCE, so the shared factory is built once,
   * lazily, without explicit locking.
   */
  private static final class InstanceHolder {
    private static final CheckQueueManager_Factory INSTANCE = new CheckQueueManager_Factory();
  }
}
