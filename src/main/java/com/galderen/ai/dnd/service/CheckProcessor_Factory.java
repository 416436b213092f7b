/*
 * Supplies CheckProcessor objects to Dagger. get() asks the stored DiceService provider for a
 * value and passes it to the constructor, so each call builds a new CheckProcessor.
 */
package com.galderen.ai.dnd.service;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CheckProcessor_Factory implements Factory<CheckProcessor> {
  private final Provider<DiceService> diceServiceProvider;

  public CheckProcessor_Factory(Provider<DiceService> diceServiceProvider) {
    this.diceServiceProvider = diceServiceProvider;
  }

  @Override
  public CheckProcessor get() {
    // The DiceService provider is asked again on every call; this factory keeps no instance of its
    // own.
    return newInstance(diceServiceProvider.get());
  }

  public static CheckProcessor_Factory create(Provider<DiceService> diceServiceProvider) {
    return new CheckProcessor_Factory(diceServiceProvider);
  }

  public static CheckProcessor newInstance(DiceService diceService) {
    return new CheckProcessor(diceService);
  }
}
