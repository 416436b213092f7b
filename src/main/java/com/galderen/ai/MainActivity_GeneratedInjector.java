package com.galderen.ai;

/**
 * The activity component implements this to fill MainActivity's fields.
 */
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
