/*
 * Registers ChatHistoryViewModel with Hilt under its fully qualified class name. BindsModule adds
 * the view model to a string-keyed ViewModel map. KeyModule adds the identical name to a string
 * set that Hilt uses to recognize the class as injectable.
 */
package com.galderen.ai.ui.viewmodels;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class ChatHistoryViewModel_HiltModules {
  private ChatHistoryViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.galderen.ai.ui.viewmodels.ChatHistoryViewModel")
    public abstract ViewModel binds(ChatHistoryViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * This string and the StringKey in BindsModule are compared by exact equality, so both must
     * change together.
     */
    @Provides
    @IntoSet
    public static String provide() {
      return "com.galderen.ai.ui.viewmodels.ChatHistoryViewModel";
    }
  }
}
