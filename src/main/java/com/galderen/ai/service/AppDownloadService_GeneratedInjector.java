package com.galderen.ai.service;

/**
 * Declares one method that takes an AppDownloadService for injection by an implementing component.
 */
public interface AppDownloadService_GeneratedInjector {
  void injectAppDownloadService(AppDownloadService appDownloadService);
}
