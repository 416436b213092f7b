package com.galderen.ai.service;

/**
 * Declares one method that takes a SilentUpdateService for injection by an implementing component.
 */
public interface SilentUpdateService_GeneratedInjector {
  void injectSilentUpdateService(SilentUpdateService silentUpdateService);
}
