/*
 * Maps a vehicle model to LocSettings: NL_3A, NL_3B and NL_5 get the same set of values, and every
 * other model gets a default set that differs only in its first two arguments.
 */
package com.jallazo.inblue.sdk.vehiclemanager;

import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.splocalization.sdk.LocSettings;

public class LocSettingsFactory {

    public static LocSettings settingsFor(Vehicle.InBlueLibVehicleModel model) {
        LocSettings settings;
        // Switching on a null model throws NullPointerException before any case is chosen.
        switch (model) {
            case NL_3A: settings = new LocSettings(-27f,-32f,.3f, .7f);
                break;
            case NL_3B: settings = new LocSettings(-27f,-32f,.3f, .7f);
                break;
            case NL_5: settings = new LocSettings(-27f,-32f,.3f, .7f);
                break;
            default: settings = new LocSettings(-6f,-8f,.3f, .7f);
        }
        return settings;
    }
}
