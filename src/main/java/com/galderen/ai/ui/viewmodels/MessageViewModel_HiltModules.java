/*
 * Makes MessageViewModel available by class name. KeyModule puts the name into a set of keys, and
 * BindsModule binds the view model into a ViewModel map under the identical string. Renaming one
 * literal without the other breaks the pairing.
 */
package com.galderen.ai.ui.viewmodels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class MessageViewModel_HiltModules {
  private MessageViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.galderen.ai.ui.viewmodels.MessageViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.galderen.ai.ui.viewmodels.MessageViewModel")
    public abstract ViewModel binds(MessageViewModel vm);
  }
}
