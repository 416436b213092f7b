package com.galderen.ai.service;

/**
 * Declares one method that takes a TokenValidationService for injection by an implementing
 * component.
 */
public interface TokenValidationService_GeneratedInjector {
  void injectTokenValidationService(TokenValidationService tokenValidationService);
}
