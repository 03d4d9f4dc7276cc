package com.caltelix.mia.adapters.items;

import com.caltelix.mia.model.Resource;

/**
 * A resource row of the grouped resource list.
 */
public class ResourceItem extends GroupListItem {

    private final Resource resource;

    public ResourceItem(Resource resource) {
        this.resource = resource;
    }

    public Resource getResource() {
        return resource;
    }

    @Override
    public int getType() {
        return TYPE_ELEMENT;
    }
}
