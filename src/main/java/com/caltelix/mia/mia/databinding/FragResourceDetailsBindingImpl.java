/*
 * Binds a resource-details screen by pushing five variables (favorite flag, colour pair,
 * connection flag, resource and location listener) into twenty tagged views of a layout whose root
 * is a SwipeRefreshLayout. Each setter stores its value, ORs its own bit into mDirtyFlags under
 * the object lock and asks for a rebind. executeBindings later takes and clears those bits, then
 * refreshes only the view groups whose mask intersects them. Bit 0x20 means full refresh and is
 * included in each of the masks 0x21, 0x22, 0x24 and 0x28, so invalidateAll redraws everything. A
 * single click callback on the map link routes back into _internalCallbackOnClick, which reads the
 * current listener and resource at click time.
 */
package com.caltelix.mia.mia.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.caltelix.mia.mia.R;

/**
 * Implements the callback OnClickListener's Listener interface so that mCallback1 can route clicks
 * back here along with its source id.
 */
public class FragResourceDetailsBindingImpl extends FragResourceDetailsBinding implements com.caltelix.mia.mia.generated.callback.OnClickListener.Listener {

    /**
     * No included layouts, so mapBindings receives null for them.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Views that have ids but no bound expressions, mapped to slots 20–25 of the bindings array,
     * after the tagged views in slots 0–19.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.area_1_barrier_bottom, 20);
        sViewsWithIds.put(R.id.area_2_barrier_bottom, 21);
        sViewsWithIds.put(R.id.labels_barrier_end, 22);
        sViewsWithIds.put(R.id.divider, 23);
        sViewsWithIds.put(R.id.divider3, 24);
        sViewsWithIds.put(R.id.location_barrier_bottom, 25);
    }
    /**
     * One listener instance, created with source id 1, that forwards each click on linkLocationMap
     * to _internalCallbackOnClick.
     */
    @NonNull
    private final android.view.View.OnClickListener mCallback1;
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

    /**
     * mapBindings walks root and fills a 26-slot array, one slot per tagged or id'd view, which
     * the private constructor then unpacks by index.
     */
    public FragResourceDetailsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 26, sIncludes, sViewsWithIds));
    }
    private FragResourceDetailsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the local field count, so no observable fields are watched. Slot indexes must
        // match both the parent constructor's parameter order and sViewsWithIds; a mismatch fails
        // a cast or wires the wrong view.
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.Barrier) bindings[20]
            , (androidx.constraintlayout.widget.Barrier) bindings[21]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (android.view.View) bindings[23]
            , (android.view.View) bindings[24]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[10]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[7]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[6]
            , (androidx.constraintlayout.widget.Barrier) bindings[22]
            , (android.widget.TextView) bindings[19]
            , (androidx.constraintlayout.widget.Barrier) bindings[25]
            , (androidx.recyclerview.widget.RecyclerView) bindings[15]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[0]
            , (androidx.appcompat.widget.SwitchCompat) bindings[14]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[8]
            );
        // Clears the layout tags that mapBindings used to locate each view.
        this.containerResourceDetails.setTag(null);
        this.imgConnection.setTag(null);
        this.imgVkey.setTag(null);
        this.labelCompany.setTag(null);
        this.labelConnection.setTag(null);
        this.labelFav.setTag(null);
        this.labelPosition.setTag(null);
        this.labelType.setTag(null);
        this.labelValidity.setTag(null);
        this.linkLocationMap.setTag(null);
        this.rvResChannels.setTag(null);
        this.swipeToRefresh.setTag(null);
        this.switchFav.setTag(null);
        this.tvCompany.setTag(null);
        this.tvConnection.setTag(null);
        this.tvIsFav.setTag(null);
        this.tvLocation.setTag(null);
        this.tvNoChannels.setTag(null);
        this.tvResourceType.setTag(null);
        this.tvResourceValidity.setTag(null);
        // Ties this binding to the root view so the binding can later be found from that view.
        setRootTag(root);
        // listeners
        mCallback1 = new com.caltelix.mia.mia.generated.callback.OnClickListener(this, 1);
        // Runs after mCallback1 exists, because the first executeBindings pass (bit 0x20) attaches
        // it to linkLocationMap.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, but that is enough, because 0x20 alone selects every
                // view group in executeBindings.
                mDirtyFlags = 0x20L;
        }
        // The flag is set before requesting the rebind so the coming pass sees it.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // True while any bit is set, meaning a setter or invalidateAll has run since the last
        // executeBindings pass.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches by variable id to the matching setter, using the same ids that the setters pass
     * to notifyPropertyChanged, and returns false for any other id. A value of the wrong type
     * fails the cast with a ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (9 == variableId) {
            setIsFavorite((java.lang.Boolean) variable);
        }
        else if (5 == variableId) {
            setColorPair((com.caltelix.mia.model.ColorPair) variable);
        }
        else if (8 == variableId) {
            setIsConnected((java.lang.Boolean) variable);
        }
        else if (12 == variableId) {
            setResource((com.caltelix.mia.model.Resource) variable);
        }
        else if (10 == variableId) {
            setLocationListener((com.caltelix.mia.fragments.ResourceDetailsFragment.LocationDetailsListener) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Each setter keeps the same order: store the field, OR its bit under the lock (0x1 here, 0x2
     * colour pair, 0x4 connection, 0x8 resource, 0x10 listener), notify property listeners, then
     * request a rebind. Only the bit decides which views executeBindings refreshes.
     */
    public void setIsFavorite(@Nullable java.lang.Boolean IsFavorite) {
        this.mIsFavorite = IsFavorite;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }
    public void setColorPair(@Nullable com.caltelix.mia.model.ColorPair ColorPair) {
        this.mColorPair = ColorPair;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    public void setIsConnected(@Nullable java.lang.Boolean IsConnected) {
        this.mIsConnected = IsConnected;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }
    public void setResource(@Nullable com.caltelix.mia.model.Resource Resource) {
        this.mResource = Resource;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
    }
    /**
     * Bit 0x10 appears in none of executeBindings' masks, since no view displays the listener; the
     * click handler reads the latest field when the click happens.
     */
    public void setLocationListener(@Nullable com.caltelix.mia.fragments.ResourceDetailsFragment.LocationDetailsListener LocationListener) {
        this.mLocationListener = LocationListener;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }

    /**
     * Always false, because this binding watches no observable fields.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes and clears the flags in one locked step. A setter that runs during the pass then
        // marks a fresh bit for the next pass instead of having it wiped.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Fields are copied to locals once, so the whole pass works from one consistent set of
        // values.
        java.lang.Boolean isFavorite = mIsFavorite;
        com.caltelix.mia.model.ColorPair colorPair = mColorPair;
        java.lang.Boolean isConnected = mIsConnected;
        com.caltelix.mia.model.Resource resource = mResource;
        java.lang.String resourceValidityTextValue = null;
        boolean isConnectedSafeUnbox = false;
        android.graphics.drawable.Drawable connectionTextViewResourcesGetDrawableImgConnectionIsConnectedConnectedBluetoothDisconnectedBluetooth = null;
        int colorPairSecondary = 0;
        java.lang.String labelTypeTextValue = null;
        int resourceJallazoResourceViewVISIBLEViewGONE = 0;
        java.lang.String connectionTextViewResourcesGetIsConnectedConnCONNECTCONNTextValue = null;
        com.caltelix.mia.model.Resource.TimeFence resourceTimeFence = null;
        int colorPairPrimary = 0;
        java.lang.String tvIsFavResourcesGetIsFavoriteIsFavYesIsFavNoTextValue = null;
        int channelsEmptyViewGONEViewVISIBLE = 0;
        com.caltelix.mia.model.LocationModel resourceLocation = null;
        boolean resourceJallazoResource = false;
        int channelsEmptyViewVISIBLEViewGONE = 0;
        java.lang.String tvLocationTextValue = null;
        java.lang.String resourceTimeFenceLabel = null;
        boolean channelsIsEmpty = false;
        java.util.List<com.caltelix.mia.model.Channel> resourceChannels = null;
        boolean isTimeFenceNull = false;
        boolean isFavoriteSafeUnboxIsFavorite = false;
        java.lang.String labelValidityTextValue = null;

        // Mask 0x21 means isFavorite changed (0x1) or a full refresh (0x20). A null isFavorite
        // leaves the flag false, so the switch is unchecked and the text uses lbl_no.
        if ((dirtyFlags & 0x21L) != 0) {



                if (isFavorite != null) {
                    // read isFavorite
                    isFavoriteSafeUnboxIsFavorite = androidx.databinding.ViewDataBinding.safeUnbox(isFavorite);
                }
            // The higher bits ORed in here and below record which branch each condition took; of
            // these, only 0x40000 is read later in this method.
            if((dirtyFlags & 0x21L) != 0) {
                if(isFavoriteSafeUnboxIsFavorite) {
                        dirtyFlags |= 0x800000L;
                }
                else {
                        dirtyFlags |= 0x400000L;
                }
            }


                // read @{isFavorite ? @string/lbl_yes : @string/lbl_no}
                tvIsFavResourcesGetIsFavoriteIsFavYesIsFavNoTextValue = isFavoriteSafeUnboxIsFavorite ? tvIsFav.getResources().getString(R.string.lbl_yes) : tvIsFav.getResources().getString(R.string.lbl_no);
        }
        // Mask 0x22. With a null colorPair both colours stay 0, and that 0 is still applied below
        // as the background and text colour. Example: a lone setColorPair leaves flags at 0x2, so
        // only this block and the colour-applying block run.
        if ((dirtyFlags & 0x22L) != 0) {



                if (colorPair != null) {
                    // read colorPair.secondary
                    colorPairSecondary = colorPair.getSecondary();
                    // read colorPair.primary
                    colorPairPrimary = colorPair.getPrimary();
                }
        }
        // Mask 0x24. safeUnbox turns a null isConnected into false, so the disconnected icon and
        // text are used.
        if ((dirtyFlags & 0x24L) != 0) {



                // read isConnected
                isConnectedSafeUnbox = androidx.databinding.ViewDataBinding.safeUnbox(isConnected);
            if((dirtyFlags & 0x24L) != 0) {
                if(isConnectedSafeUnbox) {
                        dirtyFlags |= 0x8000L;
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x4000L;
                        dirtyFlags |= 0x100L;
                }
            }


                // read isConnected ? @drawable/ic_bluetooth_connected : @drawable/ic_bluetooth_disconnected
                connectionTextViewResourcesGetDrawableImgConnectionIsConnectedConnectedBluetoothDisconnectedBluetooth = getDrawableFromResource(imgConnection, isConnectedSafeUnbox ? R.drawable.ic_bluetooth_connected : R.drawable.ic_bluetooth_disconnected);
                // read isConnected ? @string/lbl_connected : @string/lbl_not_connected
                connectionTextViewResourcesGetIsConnectedConnCONNECTCONNTextValue = isConnectedSafeUnbox ? tvConnection.getResources().getString(R.string.lbl_connected) : tvConnection.getResources().getString(R.string.lbl_not_connected);
        }
        // Mask 0x28 means the resource changed or a full refresh; every value that depends on the
        // resource is computed in this block.
        if ((dirtyFlags & 0x28L) != 0) {



                // With no resource every derived value keeps its default: not jallazoResource, no
                // time fence (so unlimited validity), null channels and no location.
                if (resource != null) {
                    // read resource.jallazoResource
                    resourceJallazoResource = resource.isJallazoResource();
                    // read resource.timeFence
                    resourceTimeFence = resource.getTimeFence();
                    // read resource.channels
                    resourceChannels = resource.getChannels();
                    // read resource.location
                    resourceLocation = resource.getLocation();
                }
            if((dirtyFlags & 0x28L) != 0) {
                if(resourceJallazoResource) {
                        dirtyFlags |= 0x80L;
                        dirtyFlags |= 0x20000L;
                }
                else {
                        dirtyFlags |= 0x40L;
                        dirtyFlags |= 0x10000L;
                }
            }
            if((dirtyFlags & 0x28L) != 0) {
                if(resourceJallazoResource) {
                        dirtyFlags |= 0x200000L;
                }
                else {
                        dirtyFlags |= 0x100000L;
                }
            }


                // read resource.jallazoResource ? @string/lbl_status : @string/lbl_validity
                labelValidityTextValue = resourceJallazoResource ? labelValidity.getResources().getString(R.string.lbl_status) : labelValidity.getResources().getString(R.string.lbl_validity);
                // read (resource.jallazoResource) ? View.VISIBLE : View.GONE
                resourceJallazoResourceViewVISIBLEViewGONE = (resourceJallazoResource) ? android.view.View.VISIBLE : android.view.View.GONE;
                // read resource.jallazoResource ? @string/lbl_type_car : @string/lbl_type
                labelTypeTextValue = resourceJallazoResource ? labelType.getResources().getString(R.string.lbl_type_car) : labelType.getResources().getString(R.string.lbl_type);
                // read (resource.timeFence) == (null)
                isTimeFenceNull = (resourceTimeFence) == (null);
            // 0x40000 is set only when a time fence exists, and it gates reading the fence's label
            // below.
            if((dirtyFlags & 0x28L) != 0) {
                if(isTimeFenceNull) {
                        dirtyFlags |= 0x80000L;
                }
                else {
                        dirtyFlags |= 0x40000L;
                }
            }
                // Null channels leave channelsIsEmpty false, so a resource with no channel list
                // shows the RecyclerView and hides the empty text, just like a non-empty list;
                // only an empty list swaps them.
                if (resourceChannels != null) {
                    // read resource.channels.empty
                    channelsIsEmpty = resourceChannels.isEmpty();
                }
            if((dirtyFlags & 0x28L) != 0) {
                if(channelsIsEmpty) {
                        dirtyFlags |= 0x800L;
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x400L;
                        dirtyFlags |= 0x1000L;
                }
            }


                // read (resource.channels.empty) ? View.GONE : View.VISIBLE
                channelsEmptyViewGONEViewVISIBLE = (channelsIsEmpty) ? android.view.View.GONE : android.view.View.VISIBLE;
                // read (resource.channels.empty) ? View.VISIBLE : View.GONE
                channelsEmptyViewVISIBLEViewGONE = (channelsIsEmpty) ? android.view.View.VISIBLE : android.view.View.GONE;
                // read resource.location.name
                tvLocationTextValue = (((resourceLocation) != null) ? (resourceLocation.getName()) : (null));
        }

        // True only if the resource block ran and found a non-null time fence, so the label is
        // read only from an existing fence.
        if (((dirtyFlags & 0x40000L) != 0)) {
            if (resourceTimeFence != null) {
                // read resource.timeFence.label
                resourceTimeFenceLabel = resourceTimeFence.getLabel();
            }
        }
        // Example: a null resource, or one with no time fence, gives the lbl_validity_unlimited
        // string; a fence gives its label, which may itself be null.
        if ((dirtyFlags & 0x28L) != 0) {
            // read (resource.timeFence) == (null) ? @string/lbl_validity_unlimited : resource.timeFence.label
            resourceValidityTextValue = (isTimeFenceNull) ? (tvResourceValidity.getResources().getString(R.string.lbl_validity_unlimited)) : resourceTimeFenceLabel;
        }
        // Primary colour becomes the container background; secondary colours the labels, the
        // values and both icon tints. The switch receives the whole pair, null included, through
        // the fragment's setSwitchColor.
        if ((dirtyFlags & 0x22L) != 0) {

            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.containerResourceDetails, androidx.databinding.adapters.Converters.convertColorToDrawable(colorPairPrimary));
            this.labelCompany.setTextColor(colorPairSecondary);
            this.labelConnection.setTextColor(colorPairSecondary);
            this.labelFav.setTextColor(colorPairSecondary);
            this.labelPosition.setTextColor(colorPairSecondary);
            this.labelType.setTextColor(colorPairSecondary);
            this.labelValidity.setTextColor(colorPairSecondary);
            this.linkLocationMap.setTextColor(colorPairSecondary);
            com.caltelix.mia.fragments.ResourceDetailsFragment.setSwitchColor(this.switchFav, colorPair);
            this.tvCompany.setTextColor(colorPairSecondary);
            this.tvConnection.setTextColor(colorPairSecondary);
            this.tvIsFav.setTextColor(colorPairSecondary);
            this.tvLocation.setTextColor(colorPairSecondary);
            this.tvNoChannels.setTextColor(colorPairSecondary);
            this.tvResourceType.setTextColor(colorPairSecondary);
            this.tvResourceValidity.setTextColor(colorPairSecondary);
            // ImageView's setImageTintList exists only from API 21, so on older devices the icons
            // stay untinted.
            if (getBuildSdkInt() >= 21) {
                this.imgConnection.setImageTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(colorPairSecondary));
                this.imgVkey.setImageTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(colorPairSecondary));
            }
        }
        // Icon and text are set from the same unboxed value, so they always agree on the
        // connection state.
        if ((dirtyFlags & 0x24L) != 0) {

            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.imgConnection, connectionTextViewResourcesGetDrawableImgConnectionIsConnectedConnectedBluetoothDisconnectedBluetooth);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvConnection, connectionTextViewResourcesGetIsConnectedConnCONNECTCONNTextValue);
        }
        // jallazoResource controls the visibility of the connection icon, the company and
        // connection labels and their values. Channel emptiness chooses between the list and the
        // no-channels text. tvCompany receives the location's name as its text.
        if ((dirtyFlags & 0x28L) != 0) {

            this.imgConnection.setVisibility(resourceJallazoResourceViewVISIBLEViewGONE);
            this.labelCompany.setVisibility(resourceJallazoResourceViewVISIBLEViewGONE);
            this.labelConnection.setVisibility(resourceJallazoResourceViewVISIBLEViewGONE);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.labelType, labelTypeTextValue);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.labelValidity, labelValidityTextValue);
            this.rvResChannels.setVisibility(channelsEmptyViewGONEViewVISIBLE);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvCompany, tvLocationTextValue);
            this.tvCompany.setVisibility(resourceJallazoResourceViewVISIBLEViewGONE);
            this.tvConnection.setVisibility(resourceJallazoResourceViewVISIBLEViewGONE);
            this.tvNoChannels.setVisibility(channelsEmptyViewVISIBLEViewGONE);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvResourceValidity, resourceValidityTextValue);
        }
        // Runs only on a full refresh; mCallback1 never changes, so attaching it once is enough.
        if ((dirtyFlags & 0x20L) != 0) {

            this.linkLocationMap.setOnClickListener(mCallback1);
        }
        // The switch state and its yes/no text both come from the same unboxed flag.
        if ((dirtyFlags & 0x21L) != 0) {

            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.switchFav, isFavoriteSafeUnboxIsFavorite);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvIsFav, tvIsFavResourcesGetIsFavoriteIsFavYesIsFavNoTextValue);
        }
    }
    /**
     * sourceId is not checked, since this binding has only one callback. Nothing happens unless
     * both the listener and the resource are non-null at click time; otherwise the resource's key
     * coordinates go to onMapRequest.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // locationListener
        com.caltelix.mia.fragments.ResourceDetailsFragment.LocationDetailsListener locationListener = mLocationListener;
        // resource
        com.caltelix.mia.model.Resource resource = mResource;



        boolean locationListenerJavaLangObjectNull = false;
        locationListenerJavaLangObjectNull = (locationListener) != (null);

        if (locationListenerJavaLangObjectNull) {

            boolean resourceJavaLangObjectNull = false;


            resourceJavaLangObjectNull = (resource) != (null);

            if (resourceJavaLangObjectNull) {

                locationListener.onMapRequest(resource.getKeyLatLong());
            }
        }
    }
}
