package com.galderen.ai.service;

/**
 * Declares one method that takes an AppUpdateService for injection by an implementing component.
 */
public interface AppUpdateService_GeneratedInjector {
  void injectAppUpdateService(AppUpdateService appUpdateService);
}
