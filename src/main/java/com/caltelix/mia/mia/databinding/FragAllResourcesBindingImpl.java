/*
 * Concrete binding for the resources list screen; every view is located by its binding tag, so no
 * id table is needed. setColorPair and invalidateAll set bits in mDirtyFlags and request a rebind.
 * executeBindings then clears the mask under lock and paints the container with the pair's primary
 * colour. It installs a list divider only on a full bind.
 */
package com.caltelix.mia.mia.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.caltelix.mia.mia.R;
import com.caltelix.mia.model.ColorPair;

public class FragAllResourcesBindingImpl extends FragAllResourcesBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Both are null: there are no includes and no id-only views, so mapBindings finds all
        // three slots by tag.
        sIncludes = null;
        sViewsWithIds = null;
    }

    public FragAllResourcesBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private FragAllResourcesBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 0 is the root swipe layout, slot 1 the container and slot 2 the list. The local
        // field count is 0 because nothing is observed.
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (androidx.recyclerview.widget.RecyclerView) bindings[2]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[0]
            );
        this.clContainer.setTag(null);
        this.rvAllResources.setTag(null);
        this.swipeToRefresh.setTag(null);
        setRootTag(root);
        // The mask starts with every bit set, so the first executeBindings sets both the
        // background and the divider.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the full-bind bit, and it alone drives the divider.
                mDirtyFlags = 0x2L;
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
        // 5 is the binding id of colorPair.
        if (5 == variableId) {
            setColorPair((ColorPair) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setColorPair(@Nullable ColorPair ColorPair) {
        this.mColorPair = ColorPair;
        synchronized(this) {
            // Bit 0x1 marks the colour pair as changed: the next pass redraws the background but
            // not the divider.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so no outside change ever marks this binding dirty.
        return false;
    }

    @Override
    @android.annotation.SuppressLint("ClickableViewAccessibility")
    @SuppressWarnings("unchecked")
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        androidx.databinding.adapters.Converters.ColorTypes colorPairPrimaryColorTypes10 = null;
        int colorPairPrimary = 0;
        com.caltelix.mia.model.ColorPair colorPair = mColorPair;

        // Either bit recomputes the colour. With a null pair the primary stays 0, which converts
        // to a fully transparent colour drawable.
        if ((dirtyFlags & 0x3L) != 0) {
                if (colorPair != null) {
                    // read colorPair.primary
                    colorPairPrimary = colorPair.getPrimary();
                }


                // read androidx.databinding.adapters.Converters.convertColorToDrawable(colorPair.primary)
                colorPairPrimaryColorTypes10 = androidx.databinding.adapters.Converters.convertColorToDrawable(colorPairPrimary);
        }
        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.clContainer, colorPairPrimaryColorTypes10);
        }
        // Runs only after invalidateAll or on the initial all-ones mask. After setColorPair alone,
        // 0x1 & 0x2 is 0, so the divider drawable and colour resources are not read again.
        if ((dirtyFlags & 0x2L) != 0) {
            com.caltelix.mia.adapters.decorations.SimpleDividerItemDecoration.setDivider(this.rvAllResources, getDrawableFromResource(this.rvAllResources, R.drawable.solid_line), getColorFromResource(this.rvAllResources, R.color.dividerColor));
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): colorPair
        flag 1 (0x2L): null
    flag mapping end*/
}
