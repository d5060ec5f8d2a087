/*
 * Holds the NetworkService proxy that NetworkModule creates and passes in; NetworkModule then
 * supplies this service to injected screens.
 */
package com.obvaria.schoolbustracker.supervisor.extensions.network.service;

import com.obvaria.schoolbustracker.supervisor.extensions.network.api.NetworkService;

/**
 * Backend service handed to the injected screens.
 */
public class GeneralService {

    private final NetworkService networkService;

    public GeneralService(NetworkService networkService) {
        this.networkService = networkService;
    }
}
