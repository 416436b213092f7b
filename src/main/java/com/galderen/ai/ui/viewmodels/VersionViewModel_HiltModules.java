/*
 * Registers VersionViewModel with Dagger multibindings. KeyModule adds its class-name string to a
 * set of strings.
 */
package com.galderen.ai.ui.viewmodels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class VersionViewModel_HiltModules {
  private VersionViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.galderen.ai.ui.viewmodels.VersionViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.galderen.ai.ui.viewmodels.VersionViewModel")
    public abstract ViewModel binds(VersionViewModel vm);
  }
}
