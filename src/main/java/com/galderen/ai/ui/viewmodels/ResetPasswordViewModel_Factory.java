/*
 * Builds a ResetPasswordViewModel from its single AuthApi dependency. create wraps the provider,
 * and each get resolves it and calls newInstance, giving a new view model every time.
 */
package com.galderen.ai.ui.viewmodels;

import com.galderen.ai.data.remote.api.AuthApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ResetPasswordViewModel_Factory implements Factory<ResetPasswordViewModel> {
  private final Provider<AuthApi> authApiProvider;

  public ResetPasswordViewModel_Factory(Provider<AuthApi> authApiProvider) {
    this.authApiProvider = authApiProvider;
  }

  @Override
  public ResetPasswordViewModel get() {
    return newInstance(authApiProvider.get());
  }

  public static ResetPasswordViewModel_Factory create(Provider<AuthApi> authApiProvider) {
    return new ResetPasswordViewModel_Factory(authApiProvider);
  }

  /**
   * Direct construction when an AuthApi is already at hand.
   */
  public static ResetPasswordViewModel newInstance(AuthApi authApi) {
    return new ResetPasswordViewModel(authApi);
  }
}
