/*
 * Binds a group header row by passing the header item and a primary/secondary ColorPair, parsed
 * from the card metadata, into the data binding.
 */
package com.caltelix.mia.adapters.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.caltelix.mia.adapters.items.HeaderItem;
import com.caltelix.mia.mia.databinding.ItemResourceGroupHeaderBinding;
import com.caltelix.mia.model.CardMeta;
import com.caltelix.mia.model.ColorPair;
import com.caltelix.mia.utils.ColorUtil;

public class GroupHeaderViewHolder extends RecyclerView.ViewHolder {
    private final ItemResourceGroupHeaderBinding binding;

    public GroupHeaderViewHolder(View itemView, ItemResourceGroupHeaderBinding binding) {
        super(itemView);
        this.binding = binding;
    }

    public void bind(HeaderItem headerItem, CardMeta cardMeta) {
        // A null cardMeta is replaced by a fresh CardMeta, so the colors come from whatever that
        // default object holds.
        if (cardMeta == null) {
            cardMeta = new CardMeta();
        }
        int secColor = ColorUtil.parseColor(cardMeta.getSecondaryColor());
        int primaryColor = ColorUtil.parseColor(cardMeta.getPrimaryColor());
        // Primary goes first, then secondary, matching the order ResourceViewHolder uses.
        ColorPair colorPair = new ColorPair(primaryColor, secColor);

        binding.setHeaderItem(headerItem);
        binding.setColorPair(colorPair);
    }
}
