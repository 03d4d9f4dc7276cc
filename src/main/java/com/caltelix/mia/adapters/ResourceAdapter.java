/*
 * Shows a flat list of resources in a RecyclerView. Each row is bound with the current card meta
 * and the vehicle that the vehicle table holds for the resource's cidpu. The list can be limited
 * to resources that filterResources passes. updateParallel swaps in new meta, resources and
 * vehicles and rebinds every row, and a tap on a row or a clickThis call asks the listener for a
 * resource's details.
 */
package com.caltelix.mia.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obvobex.sdk.MIBVehicleTable;
import com.caltelix.mia.adapters.holders.ResourceViewHolder;
import com.caltelix.mia.mia.R;
import com.caltelix.mia.mia.databinding.ItemResourceBinding;
import com.caltelix.mia.model.CardMeta;
import com.caltelix.mia.model.Resource;
import com.caltelix.mia.utils.CrashUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * This ResourceAdapter offers the Functionality to bind a list of Resource objects and
 * display them according to a CardMeta.
 */
public class ResourceAdapter extends RecyclerView.Adapter<ResourceViewHolder> {

    private static final String TAG = ResourceAdapter.class.getSimpleName();
    /**
     * The adapter's own copy of the shown resources; setResources clears and refills it rather
     * than keeping the caller's list.
     */
    private List<Resource> resources = new ArrayList<>();
    private MIBVehicleTable mVehicles = new MIBVehicleTable();
    private int numOfVehicles = 0;
    private boolean showLocalOnly;
    private CardMeta meta;
    private ResourceClickedListener listener;


    public ResourceAdapter(List<Resource> resources, boolean showLocalOnly, ResourceClickedListener listener, CardMeta cardMeta) {
        this.listener = listener;
        this.showLocalOnly = showLocalOnly;
        this.meta = cardMeta;
        setResources(resources);
    }

    private void setResources(List<Resource> resources) {
        if (resources != null) {
            this.resources.clear();
            this.resources.addAll(showLocalOnly ? filterResources(resources) : resources);
        }
    }

    private void setVehicles(MIBVehicleTable mVehicles) {
        if (mVehicles != null) {
            this.mVehicles = mVehicles;
        }
    }

    /**
     * Builds a new list of the resources for which isKeyInAccessableRadius and isShouldBeShown are
     * both true, leaving the input untouched; GroupResourceAdapter uses it too.
     */
    static List<Resource> filterResources(List<Resource> resources) {
        List<Resource> filtered = new ArrayList<>();
        for (Resource resource : resources) {
            if (resource.isKeyInAccessableRadius() && resource.isShouldBeShown()) {
                filtered.add(resource);
            }
        }
        return filtered;
    }

    @NonNull
    @Override
    public ResourceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_resource, parent, false);
        ItemResourceBinding binding = ItemResourceBinding.bind(v);
        // Each holder creation scans a snapshot of the list on a new thread for CAR resources and,
        // on the main thread, adds one to numOfVehicles per match. Errors are logged through
        // CrashUtil. Scanning a copy keeps the background work off the list that setResources
        // changes.
        Observable.from(new ArrayList<>(resources)).filter(item -> item != null && item.getType() == Resource.ResourceType.CAR)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Resource>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        CrashUtil.logException(new Exception(e));
                    }

                    @Override
                    public void onNext(Resource resource) {
                        numOfVehicles++;
                    }
                });
        return new ResourceViewHolder(v, binding);
    }

    @Override
    public void onBindViewHolder(ResourceViewHolder holder, int position) {
        final Resource resource = resources.get(position);
        // Sorts the resource's channel list in place by assignment label on every bind. Null
        // labels sort last.
        Collections.sort(resource.getChannels(), (c1, c2) -> {
            if (c1.getAssignmentLabel() == null) {
                return c2.getAssignmentLabel() == null ? 0 : 1;
            } else if (c2.getAssignmentLabel() == null) {
                return -1;
            } else {
                return c1.getAssignmentLabel().compareTo(c2.getAssignmentLabel());
            }
        });
        // The click listener is set anew on each bind, so a recycled row reports the resource it
        // now shows, and a null listener makes taps do nothing.
        holder.bind(resource, this.meta, mVehicles.lookForVehicleWithCidpu(resource.getCidpu()));
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onResourceDetailsRequested(resource);
            }
        });
    }

    /**
     * Null arguments keep the current meta, resources or vehicle table, and a single full refresh
     * follows.
     */
    public void updateParallel(CardMeta cardMeta, List<Resource> resources, MIBVehicleTable vehicles) {
        if (cardMeta != null) {
            this.meta = cardMeta;
        }
        setResources(resources);
        setVehicles(vehicles);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return resources.size();
    }

    /**
     * Returns the internal list itself, not a copy.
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

    /**
     * Both resource adapters report row taps through onResourceDetailsRequested.
     */
    public interface ResourceClickedListener {
        void onResourceDetailsRequested(Resource resource);
        void onResourcesRefreshRequested();
    }
}
