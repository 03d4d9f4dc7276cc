package com.jallazo.inblue.communication.vehicle.sdk.ble;

/**
 * UUIDs of the vehicle module's GATT service: the phone writes to one characteristic and is
 * notified on the other. The vehicle's own service and characteristic UUIDs are not part of this
 * code; these stand for them and must match what the vehicle module exposes. The descriptor is
 * the standard Client Characteristic Configuration descriptor.
 */
public final class GattUuids {

    public static final String SERVICE_UUID = "7cb75a54-9468-420b-8620-62bd9ca13e2a";
    public static final String WRITE_CHARACTERISTIC_UUID = "9843dd75-ff3b-4142-b5a2-c7c954e4b319";
    public static final String READ_CHARACTERISTIC_UUID = "6593e1fd-bd99-4c82-871d-603c54bacacf";
    public static final String DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    private GattUuids() {
    }
}
