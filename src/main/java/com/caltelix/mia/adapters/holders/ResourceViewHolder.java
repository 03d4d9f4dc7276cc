/*
 * Binds one resource row. Card colors become a ColorPair, and the visibility of two text views is
 * chosen from the resource's type and time fence. An icon is picked through ResourceIconFactory,
 * and a connected flag is derived from the vehicle's communication state. All of these values are
 * pushed into the data binding.
 */
package com.caltelix.mia.adapters.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obvobex.sdk.MIBVehicle;
import com.caltelix.mia.mia.databinding.ItemResourceBinding;
import com.caltelix.mia.model.CardMeta;
import com.caltelix.mia.model.ColorPair;
import com.caltelix.mia.model.Resource;
import com.caltelix.mia.utils.ColorUtil;
import com.caltelix.mia.utils.ResourceIconFactory;

public class ResourceViewHolder extends RecyclerView.ViewHolder {
    private final ItemResourceBinding binding;

    public ResourceViewHolder(View itemView, ItemResourceBinding binding) {
        super(itemView);
        this.binding = binding;
    }

    public void bind(Resource resource, CardMeta cardMeta, MIBVehicle vehicle) {
        if (cardMeta == null) {
            // With no card metadata, a default CardMeta supplies the colors instead of leaving the
            // row unbound.
            cardMeta = new CardMeta();
        }
        int secColor = ColorUtil.parseColor(cardMeta.getSecondaryColor());
        int primaryColor = ColorUtil.parseColor(cardMeta.getPrimaryColor());
        ColorPair colorPair = new ColorPair(primaryColor, secColor);

        // The company name shows only for CAR resources and is GONE for every other type, so it
        // takes no space.
        binding.tvCarCompanyName.setVisibility(Resource.ResourceType.CAR.equals(resource.getType()) ? View.VISIBLE : View.GONE);
        // Validity text appears only when a time fence exists.
        binding.tvResourceValidity.setVisibility(resource.getTimeFence() != null ? View.VISIBLE : View.GONE);
        binding.setResource(resource);
        binding.setColorPair(colorPair);
        // The icon variant flag is true only for non-Jallazo resources that have a time fence.
        binding.resourceKeyImg.setImageDrawable(binding.resourceKeyImg.getContext().getDrawable(ResourceIconFactory.getIconResource(resource.getType(), !resource.isJallazoResource() && resource.getTimeFence() != null)));

        // A null vehicle counts as not connected, and both CONNECTED and IN_RANGE count as
        // connected.
        boolean isConnected = vehicle != null &&
                (vehicle.getMibCommunicationState() == MIBVehicle.CommunicationState.CONNECTED ||
                        vehicle.getMibCommunicationState() == MIBVehicle.CommunicationState.IN_RANGE);

        binding.setIsConnected(isConnected);
    }
}
