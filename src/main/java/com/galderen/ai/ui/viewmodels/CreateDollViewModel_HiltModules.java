/*
 * Registers CreateDollViewModel through two Dagger modules: KeyModule adds the view model's class
 * name to a Set<String>, and BindsModule maps that same name to the view model in a Map<String,
 * ViewModel>.
 */
package com.galderen.ai.ui.viewmodels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class CreateDollViewModel_HiltModules {
  private CreateDollViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.galderen.ai.ui.viewmodels.CreateDollViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * This key must equal the string KeyModule returns, or a lookup by that name finds no binding.
     */
    @Binds
    @IntoMap
    @StringKey("com.galderen.ai.ui.viewmodels.CreateDollViewModel")
    public abstract ViewModel binds(CreateDollViewModel vm);
  }
}
