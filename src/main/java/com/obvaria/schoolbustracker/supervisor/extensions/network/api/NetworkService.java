package com.obvaria.schoolbustracker.supervisor.extensions.network.api;

/**
 * Retrofit interface of the backend, created by NetworkModule.
 */
public interface NetworkService {
}
