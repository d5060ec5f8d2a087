/*
 * Sets a SplashActivity's service and subscription fields from two providers given at
 * construction, either directly or through the static create factory. Each injectMembers call asks
 * both providers again, so the activity receives whatever instance each provider returns at that
 * moment.
 */
package com.obvaria.schoolbustracker.supervisor.ui.splash;

import com.obvaria.schoolbustracker.supervisor.extensions.network.service.GeneralService;

import dagger.MembersInjector;

import javax.inject.Provider;

import rx.subscriptions.CompositeSubscription;

public final class SplashActivity_MembersInjector
    implements MembersInjector<SplashActivity> {
  private final Provider<GeneralService> generalServiceProvider;

  private final Provider<CompositeSubscription> subscriptionProvider;

  public SplashActivity_MembersInjector(
      Provider<GeneralService> generalServiceProvider,
      Provider<CompositeSubscription> subscriptionProvider) {  
    this.generalServiceProvider = generalServiceProvider;
    this.subscriptionProvider = subscriptionProvider;
  }

  public static MembersInjector<SplashActivity> create(
      Provider<GeneralService> generalServiceProvider,
      Provider<CompositeSubscription> subscriptionProvider) {  
      return new SplashActivity_MembersInjector(generalServiceProvider, subscriptionProvider);
  }

  @Override
  public void injectMembers(SplashActivity instance) {  
    // A null target is rejected with NullPointerException before either provider is asked for a
    // value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }  
    instance.generalService = generalServiceProvider.get();  
    instance.subscription = subscriptionProvider.get();
  }

}
