/*
 * Registers ChatViewModel with Hilt under its fully qualified class name. BindsModule maps that
 * name to the view model. KeyModule contributes the same name to a string set that marks the class
 * as Hilt-injectable.
 */
package com.galderen.ai.ui.viewmodels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class ChatViewModel_HiltModules {
  private ChatViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.galderen.ai.ui.viewmodels.ChatViewModel")
    public abstract ViewModel binds(ChatViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The two modules are paired by exact string equality, so this value must stay identical to
     * the StringKey above.
     */
    @Provides
    @IntoSet
    public static String provide() {
      return "com.galderen.ai.ui.viewmodels.ChatViewModel";
    }
  }
}
