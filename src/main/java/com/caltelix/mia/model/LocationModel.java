package com.caltelix.mia.model;

import com.google.gson.annotations.SerializedName;

/**
 * A resource's named location with its postal address.
 */
public class LocationModel {

    @SerializedName("name")
    private String name;

    @SerializedName("address")
    private AddressModel addressModel;

    public LocationModel(String name, AddressModel addressModel) {
        this.name = name;
        this.addressModel = addressModel;
    }

    public String getName() {
        return name;
    }

    public AddressModel getAddressModel() {
        return addressModel;
    }
}
