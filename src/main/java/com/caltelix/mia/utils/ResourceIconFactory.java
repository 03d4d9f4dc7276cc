package com.caltelix.mia.utils;

import com.caltelix.mia.mia.R;
import com.caltelix.mia.model.Resource;

/**
 * @brief the ResourceIconFactory returns the ressource specific drawable
 * It packs the switch case in a helpful object
 *
 */

public class ResourceIconFactory {

    /**
     * switch case to find right drawable to the ressource
     * @param resourceType is a type defined in {@link com.caltelix.mia.model.Resource}
     * @param isTemporary if the ressource is temporary
     * @return drawable id
     */
    public static int getIconResource(Resource.ResourceType resourceType, boolean isTemporary) {
        // Checked before the switch because switching on a null enum throws NullPointerException;
        // a missing type falls back to the key icon.
        if (resourceType == null) {
            return isTemporary ? R.drawable.icon_key_temp : R.drawable.icon_key;
        } else {
            switch (resourceType) {
                case DOOR:
                    return isTemporary ? R.drawable.ic_door_temp : R.drawable.ic_door;
                case CAR:
                    return isTemporary ? R.drawable.ic_car_temp : R.drawable.ic_car;
                case GATE:
                    return isTemporary ? R.drawable.ic_rolling_gate_temp : R.drawable.ic_rolling_gate;
                // Every type other than DOOR, CAR and GATE, including ones added later, gets the
                // barrier icon.
                default:
                    return isTemporary ? R.drawable.ic_barrier_temp : R.drawable.ic_barrier;
            }
        }
    }
}
