/*
 * Builds TimeService objects without dependencies. One shared factory is returned by create(), and
 * each get() makes a new service.
 */
package com.galderen.ai.dnd.service;

import dagger.internal.Factory;

public final class TimeService_Factory implements Factory<TimeService> {
  @Override
  public TimeService get() {
    return newInstance();
  }

  public static TimeService_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TimeService newInstance() {
    return new TimeService();
  }

  /**
   * Loaded on first access, so the single factory is created lazily and only once.
   */
  private static final class InstanceHolder {
    private static final TimeService_Factory INSTANCE = new TimeService_Factory();
  }
}
