/*
 * Carries a name, a label and a value given as a hex string. of decodes the hex once into bytes,
 * and getValueBytes, which is package-private, returns a copy each time.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

public class ProvisioningData {

    private final String name;
    private final byte[] valueBytes;
    private final String label;

    private ProvisioningData(String name, byte[] valueBytes, String label) {
        this.name = name;
        this.valueBytes = valueBytes;
        this.label = label;
    }

    public static ProvisioningData of(String name, String value, String label) {
        byte[] valueBytes = Utils.hexStringToByteArray(value);
        return new ProvisioningData(name, valueBytes, label);
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    byte[] getValueBytes() {
        return Arrays.copyOf(valueBytes, valueBytes.length);
    }

}
