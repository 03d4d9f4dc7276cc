package com.jallazo.inblue.sdk.virtualkeymanager;

/**
 * InBlue servers definition
 */
public enum ServerEnvironment {
    /**
     * getEnvironment returns these short names, which differ from the constant names.
     */
    PRODUCTION_SERVER("prod"),
    PRE_PRODUCTION_SERVER("preprod"),
    DEVELOPMENT_SERVER("dev");

    private final String environment;

    /**
     * ServerEnvironment constructor
     *
     * @param environment server name
     */
    ServerEnvironment(String environment) {
        this.environment = environment;
    }

    /**
     * Gets the environment name
     *
     * @return environment name
     */
    public String getEnvironment() {
        return environment;
    }
}
