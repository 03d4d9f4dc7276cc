package com.caltelix.mia.mia.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The card root is slot 0; logo, company name and owner are found by tag in slots 1 to 3.
 */
public class SingleCardBindingImpl extends SingleCardBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    public SingleCardBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private SingleCardBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
            , (androidx.cardview.widget.CardView) bindings[0]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            );
        this.imgCardLogo.setTag(null);
        this.singleCardContainer.setTag(null);
        this.tvCardOwner.setTag(null);
        this.tvCompanyName.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 stands for a full rebind and falls inside both masks below.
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
        // 2 selects cardMeta and 5 selects colorPair. Any other id returns false.
        if (2 == variableId) {
            setCardMeta((com.caltelix.mia.model.CardMeta) variable);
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
    public void setCardMeta(@Nullable com.caltelix.mia.model.CardMeta CardMeta) {
        this.mCardMeta = CardMeta;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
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
        com.caltelix.mia.model.CardMeta cardMeta = mCardMeta;
        com.caltelix.mia.model.ColorPair colorPair = mColorPair;
        java.lang.String cardMetaName = null;
        java.lang.String cardMetaUsername = null;
        int colorPairPrimary = 0;
        int colorPairSecondary = 0;

        if ((dirtyFlags & 0x5L) != 0) {
                // read cardMeta.name and cardMeta.username
                cardMetaName = ((cardMeta) != null) ? cardMeta.getName() : null;
                cardMetaUsername = ((cardMeta) != null) ? cardMeta.getUsername() : null;
        }
        if ((dirtyFlags & 0x6L) != 0) {
                // read colorPair.primary and colorPair.secondary
                colorPairPrimary = ((colorPair) != null) ? colorPair.getPrimary() : 0;
                colorPairSecondary = ((colorPair) != null) ? colorPair.getSecondary() : 0;
        }
        if ((dirtyFlags & 0x5L) != 0) {

            // loadLogo receives the cardMeta itself, which may be null.
            com.caltelix.mia.model.CardMeta.loadLogo(this.imgCardLogo, cardMeta);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvCardOwner, cardMetaUsername);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvCompanyName, cardMetaName);
        }
        if ((dirtyFlags & 0x6L) != 0) {

            this.singleCardContainer.setCardBackgroundColor(colorPairPrimary);
            this.tvCardOwner.setTextColor(colorPairSecondary);
            this.tvCompanyName.setTextColor(colorPairSecondary);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): cardMeta
        flag 1 (0x2L): colorPair
        flag 2 (0x4L): null
    flag mapping end*/
}
