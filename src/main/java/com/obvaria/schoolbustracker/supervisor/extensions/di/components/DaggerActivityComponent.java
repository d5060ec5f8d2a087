/*
 * Implements ActivityComponent by wiring NetworkModule's factories into a chain of cached
 * providers. The Retrofit instance feeds the NetworkService, which feeds the GeneralService, while
 * the CompositeSubscription stands alone. Builder collects the modules, fills in a default
 * NetworkModule and insists on an application component; the constructor then runs initialize
 * once. inject(SplashActivity) hands the activity to a members injector that pulls the service and
 * the subscription from those providers.
 */
package com.obvaria.schoolbustracker.supervisor.extensions.di.components;

import com.obvaria.schoolbustracker.supervisor.extensions.di.modules.ActivityModule;
import com.obvaria.schoolbustracker.supervisor.extensions.di.modules.NetworkModule;
import com.obvaria.schoolbustracker.supervisor.extensions.di.modules.NetworkModule_ProvideApiFactory;
import com.obvaria.schoolbustracker.supervisor.extensions.di.modules.NetworkModule_ProvidesNetworkServiceFactory;
import com.obvaria.schoolbustracker.supervisor.extensions.di.modules.NetworkModule_ProvidesServiceFactory;
import com.obvaria.schoolbustracker.supervisor.extensions.di.modules.NetworkModule_ProvidesSubscriptionsFactory;
import com.obvaria.schoolbustracker.supervisor.extensions.network.api.NetworkService;
import com.obvaria.schoolbustracker.supervisor.extensions.network.service.GeneralService;
import com.obvaria.schoolbustracker.supervisor.ui.splash.SplashActivity;
import com.obvaria.schoolbustracker.supervisor.ui.splash.SplashActivity_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

import rx.subscriptions.CompositeSubscription;

public final class DaggerActivityComponent implements ActivityComponent {
  private Provider<Retrofit> provideApiProvider;

  private Provider<NetworkService> providesNetworkServiceProvider;

  private Provider<GeneralService> providesServiceProvider;

  private Provider<CompositeSubscription> providesSubscriptionsProvider;

  private MembersInjector<SplashActivity> splashActivityMembersInjector;

  private DaggerActivityComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters here. Each factory captures the provider object passed to it, so creating one
   * before the provider it reads would hand it a null field.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    // DoubleCheck computes the value on the first get and returns that same instance afterwards.
    // All injections through one component therefore share one Retrofit, service and subscription.
    this.provideApiProvider =
        DoubleCheck.provider(
            NetworkModule_ProvideApiFactory.create(builder.networkModule));

    this.providesNetworkServiceProvider =
        DoubleCheck.provider(
            NetworkModule_ProvidesNetworkServiceFactory.create(
                builder.networkModule, provideApiProvider));

    this.providesServiceProvider =
        DoubleCheck.provider(
            NetworkModule_ProvidesServiceFactory.create(
                builder.networkModule, providesNetworkServiceProvider));

    this.providesSubscriptionsProvider =
        DoubleCheck.provider(
            NetworkModule_ProvidesSubscriptionsFactory.create(builder.networkModule));

    // The injector receives only the service and subscription providers; Retrofit and
    // NetworkService reach it indirectly through providesServiceProvider.
    this.splashActivityMembersInjector =
        SplashActivity_MembersInjector.create(
            providesServiceProvider, providesSubscriptionsProvider);
  }

  @Override
  public void inject(SplashActivity activity) {
    splashActivityMembersInjector.injectMembers(activity);
  }

  public static final class Builder {
    private NetworkModule networkModule;

    private ApplicationComponent applicationComponent;

    private Builder() {}

    public ActivityComponent build() {
      // A missing NetworkModule is replaced by a default one, whereas a missing application
      // component is an error.
      if (networkModule == null) {
        this.networkModule = new NetworkModule();
      }
      if (applicationComponent == null) {
        throw new IllegalStateException(
            ApplicationComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerActivityComponent(this);
    }

    /**
     * The module is checked for null but not kept; nothing in this component uses it.
     */
    @Deprecated
    public Builder activityModule(ActivityModule activityModule) {
      Preconditions.checkNotNull(activityModule);
      return this;
    }

    public Builder networkModule(NetworkModule networkModule) {
      // checkNotNull throws NullPointerException on null, so an explicit null fails here instead
      // of falling back to the default module in build.
      this.networkModule = Preconditions.checkNotNull(networkModule);
      return this;
    }

    public Builder applicationComponent(ApplicationComponent applicationComponent) {
      this.applicationComponent = Preconditions.checkNotNull(applicationComponent);
      return this;
    }
  }
}
