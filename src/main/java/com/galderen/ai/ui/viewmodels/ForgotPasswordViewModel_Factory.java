/*
 * Creates ForgotPasswordViewModel for Dagger from a single AuthApi provider, resolving it on each
 * get() and forwarding it to newInstance.
 */
package com.galderen.ai.ui.viewmodels;

import com.galderen.ai.data.remote.api.AuthApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ForgotPasswordViewModel_Factory implements Factory<ForgotPasswordViewModel> {
  private final Provider<AuthApi> authApiProvider;

  public ForgotPasswordViewModel_Factory(Provider<AuthApi> authApiProvider) {
    this.authApiProvider = authApiProvider;
  }

  @Override
  public ForgotPasswordViewModel get() {
    // Each call builds a new view model with whatever AuthApi the provider returns at that moment.
    return newInstance(authApiProvider.get());
  }

  public static ForgotPasswordViewModel_Factory create(Provider<AuthApi> authApiProvider) {
    return new ForgotPasswordViewModel_Factory(authApiProvider);
  }

  public static ForgotPasswordViewModel newInstance(AuthApi authApi) {
    return new ForgotPasswordViewModel(authApi);
  }
}
