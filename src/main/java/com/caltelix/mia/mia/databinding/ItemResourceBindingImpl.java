/*
 * Fills one resource row. It colours the icons and text from a colour pair, shows or hides the
 * connection icon and label from a Boolean, and writes the resource's name, location name and
 * time-fence label. Each setter stores its value, ORs a bit into mDirtyFlags and schedules a
 * rebind. executeBindings takes and clears the flags under the lock and redoes only the groups
 * whose inputs changed. Nothing is observed, so changes inside a Resource or ColorPair reach the
 * views only when the setter is called again or the binding is invalidated.
 */
package com.caltelix.mia.mia.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.caltelix.mia.mia.R;

public class ItemResourceBindingImpl extends ItemResourceBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // The guidelines have ids but take part in no expression, so they are listed here for
        // mapBindings to place in slots 8 and 9 by id.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.guideline23, 8);
        sViewsWithIds.put(R.id.guideline24, 9);
    }

    public ItemResourceBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Ten slots: 0 to 7 hold the tagged views and 8 and 9 the guidelines, matching the casts
        // in the private constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private ItemResourceBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 means no observed slots, which is why onFieldChange returns false for every call.
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (androidx.constraintlayout.widget.Guideline) bindings[8]
            , (androidx.constraintlayout.widget.Guideline) bindings[9]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[3]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[7]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[6]
            );
        // The guidelines are absent here because they were mapped by id rather than by a binding
        // tag.
        this.containerItemResource.setTag(null);
        this.imgConnection.setTag(null);
        this.imgDetails.setTag(null);
        this.resourceKeyImg.setTag(null);
        this.tvBluetooth.setTag(null);
        this.tvCarCompanyName.setTag(null);
        this.tvResourceName.setTag(null);
        this.tvResourceValidity.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is flag 3, which no setter sets. The masks 0x9, 0xa and 0xc each include it,
                // so a full pass runs all three groups.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Ids 5, 8 and 12 map to colorPair, isConnected and resource. An unknown id returns false,
        // and a wrongly typed value fails the cast with ClassCastException.
        if (5 == variableId) {
            setColorPair((com.caltelix.mia.model.ColorPair) variable);
        }
        else if (8 == variableId) {
            setIsConnected((java.lang.Boolean) variable);
        }
        else if (12 == variableId) {
            setResource((com.caltelix.mia.model.Resource) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setColorPair(@Nullable com.caltelix.mia.model.ColorPair ColorPair) {
        // No updateRegistration here, so edits inside the ColorPair are not seen until this setter
        // runs again.
        this.mColorPair = ColorPair;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    public void setIsConnected(@Nullable java.lang.Boolean IsConnected) {
        this.mIsConnected = IsConnected;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }
    public void setResource(@Nullable com.caltelix.mia.model.Resource Resource) {
        this.mResource = Resource;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String resourceTimeFenceGetLabel = null;
        com.caltelix.mia.model.ColorPair colorPair = mColorPair;
        int colorPairSecondary = 0;
        int colorPairSecondaryManipulateColor = 0;
        int isConnectedViewVISIBLEViewGONE = 0;
        java.lang.Boolean isConnected = mIsConnected;
        boolean isConnectedSafeUnboxIsConnected = false;
        com.caltelix.mia.model.Resource resource = mResource;
        java.lang.String resourceLocationGetName = null;
        com.caltelix.mia.model.LocationModel resourceLocation = null;
        com.caltelix.mia.model.Resource.TimeFence resourceTimeFence = null;
        java.lang.String resourceGetName = null;

        // A colorPair change or a full pass re-reads the secondary colour, which is 0 for a null
        // pair. It then derives the validity text colour from it with ColorUtil.manipulateColor
        // and 0.85f.
        if ((dirtyFlags & 0x9L) != 0) {


                    // read ColorPair.secondary
                    colorPairSecondary = ((colorPair != null) ? colorPair.getSecondary() : 0);
                    // read manipulateColor(ColorPair.secondary, 0.85f)
                    colorPairSecondaryManipulateColor = com.caltelix.mia.utils.ColorUtil.manipulateColor(colorPairSecondary, 0.85f);
        }
        // safeUnbox maps a null isConnected to false, so an unset flag hides the icon and label
        // with GONE, which also frees their layout space.
        if ((dirtyFlags & 0xaL) != 0) {

                    // read isConnected.safeUnbox(IsConnected)
                    isConnectedSafeUnboxIsConnected = androidx.databinding.ViewDataBinding.safeUnbox(isConnected);
                if((dirtyFlags & 0xaL) != 0) {
                    if(isConnectedSafeUnboxIsConnected) {
                            dirtyFlags |= 0x20L;
                    }
                    else {
                            dirtyFlags |= 0x10L;
                    }
                }


                    // read isConnected.safeUnbox(IsConnected) ? View.VISIBLE : View.GONE
                    isConnectedViewVISIBLEViewGONE = ((isConnectedSafeUnboxIsConnected) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // 0xc is resource (0x4) or a full pass. With a null resource all three strings stay null,
        // and a null time fence or location gives null for that text alone.
        if ((dirtyFlags & 0xcL) != 0) {

                if (resource != null) {
                    // read Resource.timeFence
                    resourceTimeFence = resource.getTimeFence();
                    // read Resource.location
                    resourceLocation = resource.getLocation();
                    // read Resource.name
                    resourceGetName = resource.getName();
                }


                    // read Resource.timeFence != null ? Resource.timeFence.getLabel() : null
                    resourceTimeFenceGetLabel = ((resourceTimeFence != null) ? resourceTimeFence.getLabel() : null);
                    // read Resource.location != null ? Resource.location.name : null
                    resourceLocationGetName = ((resourceLocation != null) ? resourceLocation.getName() : null);
        }
        if ((dirtyFlags & 0xaL) != 0) {

            // Icon and Bluetooth label share one visibility value, so they appear and disappear
            // together.
            this.imgConnection.setVisibility(isConnectedViewVISIBLEViewGONE);
            this.tvBluetooth.setVisibility(isConnectedViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x9L) != 0) {

            // setImageTintList is skipped below API 21, so on those devices only the text colours
            // follow the colour pair.
            if (getBuildSdkInt() >= 21) {
                this.imgConnection.setImageTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(colorPairSecondary));
                this.imgDetails.setImageTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(colorPairSecondary));
                this.resourceKeyImg.setImageTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(colorPairSecondary));
            }
            this.tvBluetooth.setTextColor(colorPairSecondary);
            this.tvCarCompanyName.setTextColor(colorPairSecondary);
            this.tvResourceName.setTextColor(colorPairSecondary);
            // The validity text uses the manipulated colour, unlike the other three labels, which
            // take the secondary colour directly.
            this.tvResourceValidity.setTextColor(colorPairSecondaryManipulateColor);
        }
        if ((dirtyFlags & 0xcL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvCarCompanyName, resourceLocationGetName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvResourceName, resourceGetName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvResourceValidity, resourceTimeFenceGetLabel);
            // handleValidity runs after the three setText calls, so it works on the validity view
            // with its label already in place, and it receives resource even when that is null.
            com.caltelix.mia.model.Resource.handleValidity(tvResourceValidity, resource);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): colorPair
        flag 1 (0x2L): isConnected
        flag 2 (0x4L): resource
        flag 3 (0x8L): null
        flag 4 (0x10L): isConnected?View.VISIBLE:View.GONE
        flag 5 (0x20L): isConnected?View.VISIBLE:View.GONE
    flag mapping end*/
}
