/*
 * Stand-in for Singular's SingularConfig (com.singular.sdk:singular_sdk): the API key and secret Singular starts
 * with.
 */
package com.singular.sdk;

public class SingularConfig {
    public final String apiKey;
    public final String secret;
    public boolean enableLogging;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }
}
