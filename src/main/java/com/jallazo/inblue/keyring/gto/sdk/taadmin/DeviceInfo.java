package com.jallazo.inblue.keyring.gto.sdk.taadmin;

/**
 * Device information
 *
 */
public enum DeviceInfo {
    /**
     * Type of bootstrap information
     * BOOTSTRAP_STATUS_VALUE is the value returned for this device info
     *
     */
    TYPE_BOOTSTRAP(0),

    /**
     * Numbers are explicit and run 0 to 13 in declaration order. Each group is a TYPE_ entry, a
     * LENGTH_ entry, then its value entries: 0, 1, 2 for bootstrap; 3, 4, then 5 to 10 for the SDK
     * version; 11, 12, 13 for root detection.
     */
    LENGTH_BOOTSTRAP(1),

    /**
     * Bootstrap type possible values:
     * Refer BOOTSTRAP_STATUS enum values
     *
     */
    BOOTSTRAP_STATUS_VALUE(2),

    /**
     * Type of SDK version
     *
     */
    TYPE_SDK_VERSION(3),

    LENGTH_SDK_VERSION(4),

    MAJOR_SDK_VERSION(5),

    MINOR_SDK_VERSION(6),

    BUG_FIX_SDK_VERSION(7),

    TARGET_PLATFORM_SDK_VERSION_VALUE(8),

    SDK_BUILD_NUMBER_NAME(9),

    SDK_BUILD_NUMBER_ROTATION(10),

    /**
     * Type of Root detection
     * ROOT_DETECTION_VALUE is the returned received value
     *
     */
    TYPE_ROOT_DETECTION(11),

    LENGTH_ROOT_DETECTION(12),

    /**
     * Root detection possible values:ROOT_DETECTION
     *
     */
    ROOT_DETECTION_VALUE(13);

    /**
     * Device info value
     */
    private final int deviceInfoValue;

    /**
     * This getter returns the device information value.
     *
     *
     * @return Value of device info
     */

    public int getValue() {
        // Use this rather than ordinal(); the two agree today only because the constants are
        // declared in numeric order.
        return deviceInfoValue;
    }

    /**
     * This Constructor creates the object for device info.
     *
     *
     * @param iDeviceInfoValue: Value of device info
     */
    DeviceInfo(int iDeviceInfoValue) {
        deviceInfoValue = iDeviceInfoValue;
    }

    /**
     * This enum describes the root detection.
     *
     */
    public enum ROOT_DETECTION {

        /**
         * Same names and numbers as TARGET_PLATFORM, but a distinct type, so the constants of the
         * two enums are never equal to each other; only their int values match.
         */
        PRODUCTION_SERVER(0),

        PRE_PRODUCTION_SERVER(1),

        DEVELOPMENT_SERVER(2);

        /**
         * Value of root detection
         */
        private final int rootValue;

        /**
         * This getter returns root detection information.
         *
         *
         * @return Value of root detection
         */
        public int getRootDetectionValue() {
            return rootValue;
        }

        /**
         * This Constructor creates the object for root detection.
         *
         * @param iRootValue: Value of root detection
         */
        private ROOT_DETECTION(int iRootValue) {

            rootValue = iRootValue;
        }

    }

    /**
     * This enum describes the target plateform version.
     *
     */
    public enum TARGET_PLATFORM {

        /**
         * Values 0 to 2 mirror ROOT_DETECTION one for one.
         */
        PRODUCTION_SERVER(0),

        PRE_PRODUCTION_SERVER(1),

        DEVELOPMENT_SERVER(2);

        /**
         * Value of target platform verion
         */
        private final int targetPlatformValue;

        /**
         * This getter returns current target platform information.
         *
         *
         * @return Value of target platform
         */
        public int getTargetPlatformValue() {
            return targetPlatformValue;
        }

        /**
         * This Constructor creates the object for target platform.
         *
         * @param iTargetValue: Value of current target platform
         */
        private TARGET_PLATFORM(int iTargetValue) {
            targetPlatformValue = iTargetValue;
        }

    }

    /**
     * This enum describes the bootstrap information of the applet.
     *
     */
    public enum BOOTSTRAP_STATUS {

        /**
         * Applet not yet done the bootstrap operation.
         *
         */
        BOOTSTRAP_NOT_YET_DONE(0),

        /**
         * Key rotation needed
         *
         */
        KEY_ROTATION_NEEDED(1),

        /**
         * Applet already done the bootstrap operation
         *
         */
        BOOTSTRAP_ALREADY_DONE(2);

        /**
         * Bootstrap value of the applet
         */
        private final int bootStrapValue;

        /**
         * This getter returns current bootstrap status of the applet.
         *
         *
         * @return Value of bootstrap status
         */
        public int getBootStrapValue() {
            // Compare a raw bootstrap status against this value. BOOTSTRAP_STATUS_VALUE's comment
            // points here for the meaning of 0, 1 and 2.
            return bootStrapValue;
        }

        /**
         * This Constructor creates the object for bootstrap .
         *
         * @param iBootStrapValue: Value of current bootstrap
         */
        private BOOTSTRAP_STATUS(int iBootStrapValue) {
            bootStrapValue = iBootStrapValue;
        }

    }

}
