/*
 * Stores vehicles keyed by their vehicle id, so putting a vehicle whose id is already present
 * replaces the earlier one. On top of the same entries it offers filtered views (vehicles in
 * proximity, lookup by transceiver id) and a JSON export.
 */
package com.obvobex.sdk;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

public class MIBVehicleTable extends Hashtable<String, MIBVehicle> {

    List<String> getKeys() {
        return new ArrayList<String>(this.keySet());
    }

    /**
     * Returns a snapshot list; changing the list does not change the table.
     */
    public List<MIBVehicle> getValues() {
        return new ArrayList<MIBVehicle>(this.values());
    }

    public MIBVehicleTable getVehiclesAtProximity() {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Call method getVehiclesAtProximity");

        List<MIBVehicle> values = getValues();
        MIBVehicleTable nearVehicles = new MIBVehicleTable();

        for (int idx = 0; idx < values.size(); idx++) {
            MIBVehicle vehicle = values.get(idx);
            if (vehicle.getProximityState() == MIBVehicle.ProximityState.YES) {
                nearVehicles.put(vehicle);
            }
        }

        return nearVehicles;
    }

    public MIBVehicle lookForVehicleWithCidpu(String cidpu) {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Call method lookForVehicleWithCidpu: cidpu="+cidpu);

        // Both sides are upper-cased, so the match ignores case; cidpu must not be null. Returns
        // the first match in hash-table order, or null.
        cidpu = cidpu.toUpperCase();

        List<MIBVehicle> values = getValues();
        for (int idx = 0; idx < values.size(); idx++) {
            MIBVehicle vehicle = values.get(idx);
            if (vehicle.getMibKey().getTransceiverID().toUpperCase().equals(cidpu))
                return vehicle;
        }

        return null;
    }

    public String put(MIBVehicle vehicle) {
        MIBLog.logEnter(TAG);
        String key = keyOf(vehicle);
        super.put(key, vehicle);
        return key;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        for (String key: this.keySet()) {
            try {
                // A vehicle whose toJSON throws is left out without notice, so the result can have
                // fewer keys than the table.
                json.put(key, this.get(key).toJSON());
            }
            catch (Exception ignored) {

            }
        }
        return json;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    private String keyOf(MIBVehicle vehicle) {
        MIBLog.logEnter(TAG);
        return vehicle.getVehicleId();
    }

    private static final String TAG = MIBVehicleTable.class.getSimpleName();
}
