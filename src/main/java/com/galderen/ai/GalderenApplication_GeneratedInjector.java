package com.galderen.ai;

/**
 * SingletonC implements this, so the application is injected from the root.
 */
public interface GalderenApplication_GeneratedInjector {
  void injectGalderenApplication(GalderenApplication galderenApplication);
}
