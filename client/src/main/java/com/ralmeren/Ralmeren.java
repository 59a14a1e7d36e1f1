package com.ralmeren;

/**
 * Settings shared by the client's parts.
 */
public final class Ralmeren {
    /**
     * The Ralmeren API's base address, from the setting -Dralmeren.api.
     */
    public static final String API_BASE = System.getProperty("ralmeren.api", "http://localhost:8080");

    private Ralmeren() {}
}
