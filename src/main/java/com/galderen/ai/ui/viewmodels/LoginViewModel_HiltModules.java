/*
 * Registers LoginViewModel for keyed view-model lookup. KeyModule adds the class name to a string
 * set, and BindsModule puts LoginViewModel into a ViewModel map under that same name, so the two
 * literals must stay identical.
 */
package com.galderen.ai.ui.viewmodels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class LoginViewModel_HiltModules {
  private LoginViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.galderen.ai.ui.viewmodels.LoginViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.galderen.ai.ui.viewmodels.LoginViewModel")
    public abstract ViewModel binds(LoginViewModel vm);
  }
}
