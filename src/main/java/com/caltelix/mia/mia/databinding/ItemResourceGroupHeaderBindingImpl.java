package com.caltelix.mia.mia.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The root LinearLayout is slot 0 and the title, found by tag, slot 1.
 */
public class ItemResourceGroupHeaderBindingImpl extends ItemResourceGroupHeaderBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ItemResourceGroupHeaderBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private ItemResourceGroupHeaderBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.tvGroupTitle.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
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
        // 7 selects headerItem and 5 selects colorPair. Any other id returns false.
        if (7 == variableId) {
            setHeaderItem((com.caltelix.mia.adapters.items.HeaderItem) variable);
        }
        else if (5 == variableId) {
            setColorPair((com.caltelix.mia.model.ColorPair) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setHeaderItem(@Nullable com.caltelix.mia.adapters.items.HeaderItem HeaderItem) {
        this.mHeaderItem = HeaderItem;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    public void setColorPair(@Nullable com.caltelix.mia.model.ColorPair ColorPair) {
        this.mColorPair = ColorPair;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(5);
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
        com.caltelix.mia.adapters.items.HeaderItem headerItem = mHeaderItem;
        com.caltelix.mia.model.ColorPair colorPair = mColorPair;
        int headerItemTitleRes = 0;
        int colorPairPrimary = 0;
        int colorPairSecondary = 0;

        if ((dirtyFlags & 0x5L) != 0) {
                // read headerItem.titleRes
                headerItemTitleRes = ((headerItem) != null) ? headerItem.getTitleRes() : 0;
        }
        if ((dirtyFlags & 0x6L) != 0) {
                colorPairPrimary = ((colorPair) != null) ? colorPair.getPrimary() : 0;
                colorPairSecondary = ((colorPair) != null) ? colorPair.getSecondary() : 0;
        }
        // A title id of 0 (an unlisted resource type) leaves the text as it is.
        if ((dirtyFlags & 0x5L) != 0 && headerItemTitleRes != 0) {

            this.tvGroupTitle.setText(headerItemTitleRes);
        }
        if ((dirtyFlags & 0x6L) != 0) {

            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView0, androidx.databinding.adapters.Converters.convertColorToDrawable(colorPairPrimary));
            this.tvGroupTitle.setTextColor(colorPairSecondary);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): headerItem
        flag 1 (0x2L): colorPair
        flag 2 (0x4L): null
    flag mapping end*/
}
