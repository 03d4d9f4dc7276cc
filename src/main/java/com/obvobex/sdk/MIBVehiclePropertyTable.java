package com.obvobex.sdk;

import java.util.Hashtable;

/**
 * The properties of a vehicle that changed in one update, with their new values, as handed to
 * MIBListener.onVehicleUpdated.
 */
public class MIBVehiclePropertyTable extends Hashtable<MIBVehicle.Property, Object> {
}
