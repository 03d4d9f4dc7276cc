/*
 * Concrete binding for the card overview screen, which colours the tab strip from a ColorPair.
 * setColorPair and invalidateAll set bits in mDirtyFlags and request a rebind. executeBindings
 * clears the mask under lock and updates the tab background when either bit is set. A Card can be
 * set and read back, but only the colour pair affects the views.
 */
package com.caltelix.mia.mia.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.caltelix.mia.mia.R;
import com.caltelix.mia.model.Card;
import com.caltelix.mia.model.ColorPair;

public class FragCardOverviewBindingImpl extends FragCardOverviewBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Only the two tab items are found by id, in slots 2 and 3. The pager root in slot 0 and
        // the tab strip in slot 1 are found by tag.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.tab_nearby_resources, 2);
        sViewsWithIds.put(R.id.tab_all_resources, 3);
    }

    public FragCardOverviewBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private FragCardOverviewBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 0: neither input is observed for field changes.
        super(bindingComponent, root, 0
            , (androidx.viewpager.widget.ViewPager) bindings[0]
            , (com.google.android.material.tabs.TabItem) bindings[3]
            , (com.google.android.material.tabs.TabItem) bindings[2]
            , (com.google.android.material.tabs.TabLayout) bindings[1]
            );
        // Clears the mapping tags on the two tagged views; the tab items are located by id
        // instead.
        this.pager.setTag(null);
        this.tabs.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the full-bind bit. The card bit 0x1 is never set by any method here.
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
        // 1 is the card's binding id and 5 the colour pair's; any other id returns false.
        if (1 == variableId) {
            setCard((Card) variable);
        }
        else if (5 == variableId) {
            setColorPair((ColorPair) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCard(@Nullable Card Card) {
        // Only stores the card: there is no dirty bit, no property-change notice and no rebind
        // request, and executeBindings never reads it.
        this.mCard = Card;
    }

    @Override
    public void setColorPair(@Nullable ColorPair ColorPair) {
        this.mColorPair = ColorPair;
        synchronized(this) {
            // Bit 0x2 lies inside the 0x6 mask, so the next pass repaints the tabs.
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
    @android.annotation.SuppressLint("ClickableViewAccessibility")
    @SuppressWarnings("unchecked")
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        androidx.databinding.adapters.Converters.ColorTypes colorPairPrimaryColorTypes6 = null;
        int colorPairPrimary = 0;
        com.caltelix.mia.model.ColorPair colorPair = mColorPair;

        // Example: setColorPair with primary 0xFF2196F3 leaves the flags at 0x2, and 0x2 & 0x6 is
        // 2, so the tabs get a colour drawable of that value. A null pair gives colour 0, which is
        // transparent.
        if ((dirtyFlags & 0x6L) != 0) {
                if (colorPair != null) {
                    // read colorPair.primary
                    colorPairPrimary = colorPair.getPrimary();
                }


                // read androidx.databinding.adapters.Converters.convertColorToDrawable(colorPair.primary)
                colorPairPrimaryColorTypes6 = androidx.databinding.adapters.Converters.convertColorToDrawable(colorPairPrimary);
        }
        // batch finished
        if ((dirtyFlags & 0x6L) != 0) {
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.tabs, colorPairPrimaryColorTypes6);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): card
        flag 1 (0x2L): colorPair
        flag 2 (0x4L): null
    flag mapping end*/
}
