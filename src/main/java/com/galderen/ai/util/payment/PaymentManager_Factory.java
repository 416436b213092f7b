/*
 * Creates PaymentManager objects for Dagger from a single MembershipRepository provider. Each
 * get() call fetches the repository and constructs a new manager.
 */
package com.galderen.ai.util.payment;

import com.galderen.ai.data.repository.MembershipRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PaymentManager_Factory implements Factory<PaymentManager> {
  private final Provider<MembershipRepository> membershipRepositoryProvider;

  public PaymentManager_Factory(Provider<MembershipRepository> membershipRepositoryProvider) {
    this.membershipRepositoryProvider = membershipRepositoryProvider;
  }

  @Override
  public PaymentManager get() {
    return newInstance(membershipRepositoryProvider.get());
  }

  public static PaymentManager_Factory create(
      Provider<MembershipRepository> membershipRepositoryProvider) {
    return new PaymentManager_Factory(membershipRepositoryProvider);
  }

  /**
   * Direct construction for callers that already hold a repository, skipping the provider.
   */
  public static PaymentManager newInstance(MembershipRepository membershipRepository) {
    return new PaymentManager(membershipRepository);
  }
}
