/*
 * Turns resources into a flat list of header and resource entries, with one header before each run
 * of the same resource type, and shows it in a RecyclerView. setResources rebuilds both the
 * grouped list and the plain resource list, optionally keeping only the resources that
 * ResourceAdapter.filterResources passes. Each entry's view type picks a header row or a resource
 * row. Resource rows are bound with the card meta and the vehicle found in the vehicle table by
 * the resource's cidpu, and a tap asks the listener for that resource's details.
 */
package com.caltelix.mia.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obvobex.sdk.MIBVehicleTable;
import com.caltelix.mia.adapters.holders.GroupHeaderViewHolder;
import com.caltelix.mia.adapters.holders.ResourceViewHolder;
import com.caltelix.mia.adapters.items.GroupListItem;
import com.caltelix.mia.adapters.items.HeaderItem;
import com.caltelix.mia.adapters.items.ResourceItem;
import com.caltelix.mia.mia.R;
import com.caltelix.mia.mia.databinding.ItemResourceBinding;
import com.caltelix.mia.mia.databinding.ItemResourceGroupHeaderBinding;
import com.caltelix.mia.model.CardMeta;
import com.caltelix.mia.model.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This Adapter offers the functionality to create a Grouped RecyclerView of Resources.
 * It expects a list of Resources and a CardMeta object.
 */
public class GroupResourceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = GroupResourceAdapter.class.getSimpleName();
    /**
     * Backs positions and view types; rebuilt together with resources on each setResources call.
     */
    private List<GroupListItem> groupedResources = new ArrayList<>();
    private List<Resource> resources = new ArrayList<>();
    private MIBVehicleTable mVehicles = new MIBVehicleTable();
    private boolean showLocalOnly;
    private CardMeta meta;
    private ResourceAdapter.ResourceClickedListener listener;


    public GroupResourceAdapter(List<Resource> resources, boolean showLocalOnly, ResourceAdapter.ResourceClickedListener listener, CardMeta cardMeta) {
        this.listener = listener;
        this.showLocalOnly = showLocalOnly;
        this.meta = cardMeta;
        setResources(resources);
    }

    private void setResources(List<Resource> resources) {
        // A null list leaves the current entries as they are.
        if (resources != null) {
            this.groupedResources.clear();
            this.resources.clear();
            // With showLocalOnly off, groupResources sorts the passed list in place, so resources
            // also receives it in grouped order. With it on, the two filter calls build separate
            // lists, and only the one passed to groupResources is sorted.
            this.groupedResources.addAll(groupResources(showLocalOnly ? ResourceAdapter.filterResources(resources) : resources));
            this.resources.addAll(showLocalOnly ? ResourceAdapter.filterResources(resources) : resources);
        }
    }

    private void setVehicles(MIBVehicleTable mVehicles) {
        if (mVehicles != null) {
            this.mVehicles = mVehicles;
        }
    }

    private List<GroupListItem> groupResources(List<Resource> resources) {
        // Sorts by type in descending enum order, so types declared later come first. A header is
        // added each time the type differs from the previous one, including for the first
        // resource, since header starts null. Example: types B, A, B with A declared before B give
        // header B, B, B, header A, A.
        Collections.sort(resources, (item1, item2) -> item2.getType().compareTo(item1.getType()));
        List<GroupListItem> result = new ArrayList<>();
        Resource.ResourceType header = null;
        for (Resource resource : resources) {
            if (!resource.getType().equals(header)) {
                result.add(new HeaderItem(resource.getType()));
                header = resource.getType();
            }
            result.add(new ResourceItem(resource));

        }
        return result;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // view type 1 is a group header, every other type a resource
        if (viewType == 1) {
            View v = inflater.inflate(R.layout.item_resource_group_header, parent, false);
            ItemResourceGroupHeaderBinding binding = ItemResourceGroupHeaderBinding.bind(v);
            return new GroupHeaderViewHolder(v, binding);
        } else {
            View v = inflater.inflate(R.layout.item_resource, parent, false);
            ItemResourceBinding binding = ItemResourceBinding.bind(v);
            return new ResourceViewHolder(v, binding);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only view types 1 and 0 are handled; an entry of any other type leaves the holder
        // unbound.
        switch (holder.getItemViewType()) {
            case 1:
                ((GroupHeaderViewHolder) holder).bind((HeaderItem) groupedResources.get(position), this.meta);
                break;
            case 0:
                ResourceViewHolder rvHolder = (ResourceViewHolder) holder;
                Resource r = ((ResourceItem) groupedResources.get(position)).getResource();
                // Sorts the resource's own channel list in place by assignment label on every
                // bind. Null labels sort after all others.
                Collections.sort(r.getChannels(), (c1, c2) -> {
                    if (c1.getAssignmentLabel() == null || c2.getAssignmentLabel() == null) {
                        return c1.getAssignmentLabel() == null ? (c2.getAssignmentLabel() == null ? 0 : 1) : -1;
                    } else {
                        return c1.getAssignmentLabel().compareTo(c2.getAssignmentLabel());
                    }
                });
                rvHolder.bind(r, this.meta, mVehicles.lookForVehicleWithCidpu(r.getCidpu()));
                // The listener is replaced on every bind and captures this row's resource, so a
                // recycled row reports the resource it now shows.
                rvHolder.itemView.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onResourceDetailsRequested(r);
                    }
                });
        }

    }

    /**
     * Each null argument keeps the current value, and a single full refresh follows.
     */
    public void updateParallel(CardMeta cardMeta, List<Resource> resources, MIBVehicleTable vehicles) {
        if (cardMeta != null) {
            this.meta = cardMeta;
        }
        setResources(resources);
        setVehicles(vehicles);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, which the next setResources call clears and refills.
     */
    public List<Resource> getResources() {
        return resources;
    }

    /*
    Requests the details of the given resource
    */
    public void clickThis(Resource res) {
        if (listener != null) {
            listener.onResourceDetailsRequested(res);
        }
    }

    @Override
    public int getItemCount() {
        return groupedResources.size();
    }


    @Override
    public int getItemViewType(int position) {
        return groupedResources.get(position).getType();
    }
}
