/*
 * Dagger module that builds the backend client in a chain: a Retrofit instance for the fixed base
 * URL, a NetworkService proxy made from it, and a GeneralService wrapping that proxy. It also
 * hands out a new, empty CompositeSubscription.
 */
package com.obvaria.schoolbustracker.supervisor.extensions.di.modules;

import com.obvaria.schoolbustracker.supervisor.extensions.network.api.NetworkService;
import com.obvaria.schoolbustracker.supervisor.extensions.network.service.GeneralService;

import dagger.Module;
import dagger.Provides;
import retrofit2.Retrofit;
import rx.subscriptions.CompositeSubscription;

/**
 * Provides the backend client chain: Retrofit, then NetworkService, then GeneralService, and the
 * subscriptions of the injected screen.
 */
@Module
public class NetworkModule {

    /**
     * Retrofit requires a base URL that ends in a slash, and relative endpoint paths resolve
     * against it.
     */
    private static final String BASE_URL = "https://panel.backend.example/index.php/api/api_rest/";

    /**
     * No provider here carries a scope, so each injection gets a fresh instance.
     */
    @Provides
    Retrofit provideApi() {
        return new Retrofit.Builder().baseUrl(BASE_URL).build();
    }

    @Provides
    NetworkService providesNetworkService(Retrofit retrofit) {
        return retrofit.create(NetworkService.class);
    }

    @Provides
    GeneralService providesService(NetworkService networkService) {
        return new GeneralService(networkService);
    }

    @Provides
    CompositeSubscription providesSubscriptions() {
        return new CompositeSubscription();
    }
}
