/*
 * Header row whose title string resource is chosen from a resource type and always reports
 * TYPE_HEADER.
 */
package com.caltelix.mia.adapters.items;

import com.caltelix.mia.mia.R;
import com.caltelix.mia.model.Resource;

public class HeaderItem extends GroupListItem {

    private int titleRes;

    public HeaderItem(Resource.ResourceType resourceType) {
        // Switching on a null enum throws NullPointerException, and any type not listed leaves
        // titleRes at 0.
        switch (resourceType) {
            case CAR:
                titleRes = R.string.cars_group;
                break;
            case DOOR:
                titleRes = R.string.doors_group;
                break;
            case GATE:
                titleRes = R.string.gates_group;
                break;
            case DEFAULT:
                titleRes = R.string.default_group;
                break;
        }
    }

    public int getTitleRes() {
        return titleRes;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    @Override
    public int getType() {
        return TYPE_HEADER;
    }
}
