/*
 * Registers ChangePhoneViewModel with Hilt using its fully qualified class name as the key.
 * BindsModule contributes the view model to a string-keyed ViewModel map. KeyModule contributes
 * the same name to a string set that Hilt uses to recognize injectable view models.
 */
package com.galderen.ai.ui.viewmodels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class ChangePhoneViewModel_HiltModules {
  private ChangePhoneViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.galderen.ai.ui.viewmodels.ChangePhoneViewModel")
    public abstract ViewModel binds(ChangePhoneViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Must return the same text as the StringKey in BindsModule, since the two are paired by exact
     * string equality.
     */
    @Provides
    @IntoSet
    public static String provide() {
      return "com.galderen.ai.ui.viewmodels.ChangePhoneViewModel";
    }
  }
}
