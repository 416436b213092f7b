/*
 * Registers ChangePasswordViewModel with Hilt under its fully qualified class name. BindsModule
 * places the view model into a string-keyed ViewModel map. KeyModule adds the same name to a
 * string set that marks the class as Hilt-injectable.
 */
package com.galderen.ai.ui.viewmodels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class ChangePasswordViewModel_HiltModules {
  private ChangePasswordViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.galderen.ai.ui.viewmodels.ChangePasswordViewModel")
    public abstract ViewModel binds(ChangePasswordViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The returned name must equal the StringKey in BindsModule character for character, or the
     * set entry and the map entry no longer refer to the same view model.
     */
    @Provides
    @IntoSet
    public static String provide() {
      return "com.galderen.ai.ui.viewmodels.ChangePasswordViewModel";
    }
  }
}
