package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * Request body for PlatformApi.provideGtoData: the TEE and TA identity of this device and the
 * deployment token. Built through Builder.
 */
public class PlatformRegistrationData {

    private final String deviceFingerPrint;
    private final String teeId;
    private final String taId;
    private final String token;
    private final String serviceId;

    private PlatformRegistrationData(Builder builder) {
        this.deviceFingerPrint = builder.deviceFingerPrint;
        this.teeId = builder.teeId;
        this.taId = builder.taId;
        this.token = builder.token;
        this.serviceId = builder.serviceId;
    }

    public static class Builder {

        private String deviceFingerPrint;
        private String teeId;
        private String taId;
        private String token;
        private String serviceId;

        public Builder setDeviceFingerPrint(String deviceFingerPrint) {
            this.deviceFingerPrint = deviceFingerPrint;
            return this;
        }

        public Builder setTeeId(String teeId) {
            this.teeId = teeId;
            return this;
        }

        public Builder setTaId(String taId) {
            this.taId = taId;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setServiceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public PlatformRegistrationData build() {
            return new PlatformRegistrationData(this);
        }
    }
}
