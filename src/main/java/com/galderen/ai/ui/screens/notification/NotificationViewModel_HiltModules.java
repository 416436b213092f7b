/*
 * Registers NotificationViewModel with Hilt through two modules that must agree on one key, the
 * fully qualified class name. BindsModule maps that name to the view model. KeyModule adds the
 * same name to a string set that Hilt checks to treat the class as injectable.
 */
package com.galderen.ai.ui.screens.notification;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class NotificationViewModel_HiltModules {
  private NotificationViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * This key and the string in KeyModule are matched by exact string equality, so a rename or
     * package move must update both.
     */
    @Binds
    @IntoMap
    @StringKey("com.galderen.ai.ui.screens.notification.NotificationViewModel")
    public abstract ViewModel binds(NotificationViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.galderen.ai.ui.screens.notification.NotificationViewModel";
    }
  }
}
