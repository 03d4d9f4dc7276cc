/*
 * Binds a CardMeta model to a company-overview card. Setting the model or invalidating sets bits
 * in mDirtyFlags, and requestRebind schedules a pass. executeBindings then clears the flags under
 * the lock and pushes the name, username, colours and logo into the views. Both flag bits lead to
 * the same full refresh, so any change re-reads every CardMeta property. The primary colour paints
 * the main container, a ColorUtil.manipulateColor variant of it at factor 0.91f paints the owner
 * container, and the secondary colour tints both text views.
 */
package com.caltelix.mia.mia.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.caltelix.mia.mia.R;

public class FragCompanyOverviewBindingImpl extends FragCompanyOverviewBinding  {

    /**
     * No included sub-layouts, so mapBindings has none to resolve.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view ids that carry no binding expression to their slots 5 to 8 in the bindings array;
     * slots 0 to 4 hold views found by their binding tags, which the private constructor later
     * clears.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.card_avatar, 5);
        sViewsWithIds.put(R.id.guideline12, 6);
        sViewsWithIds.put(R.id.guideline13, 7);
        sViewsWithIds.put(R.id.guideline15, 8);
    }

    public FragCompanyOverviewBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated tree once and fills a 9-element array indexed by slot, so
        // 9 must stay one more than the highest slot used, 8.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private FragCompanyOverviewBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the number of observed model fields; none are watched, which is why
        // onFieldChange returns false. The casts follow the superclass parameter order, so a wrong
        // index casts the wrong view or throws ClassCastException.
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatImageView) bindings[5]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.LinearLayout) bindings[3]
            , (androidx.constraintlayout.widget.Guideline) bindings[6]
            , (androidx.constraintlayout.widget.Guideline) bindings[7]
            , (androidx.constraintlayout.widget.Guideline) bindings[8]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[2]
            );
        // The binding tags were only needed for the lookup in mapBindings, so they are cleared
        // once the views are held in fields.
        this.cardMetaMainContainer.setTag(null);
        this.containerCardOwner.setTag(null);
        this.imgCardLogo.setTag(null);
        this.tvCardOwner.setTag(null);
        this.tvCompanyName.setTag(null);
        // Records this binding on the root view so a later bind on that view can find this
        // instance.
        setRootTag(root);
        // Forces a first full pass so the views reflect the current, initially null, cardMeta.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning rather than OR-ing drops any pending 0x1 bit safely, because
                // executeBindings tests both bits with the same mask 0x3. From the constructor
                // this also replaces the field's all-ones starting value.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including the all-ones starting value, means a pass is still owed.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 2 is cardMeta, the same id setCardMeta sends to notifyPropertyChanged; any other id
        // returns false to say the variable is not part of this layout, and a non-CardMeta value
        // throws ClassCastException on the cast.
        if (2 == variableId) {
            setCardMeta((com.caltelix.mia.model.CardMeta) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setCardMeta(@Nullable com.caltelix.mia.model.CardMeta CardMeta) {
        this.mCardMeta = CardMeta;
        synchronized(this) {
            // Example: with flags at 0 this yields 0x1, and executeBindings' test (0x1 & 0x3) != 0
            // triggers a full refresh.
            mDirtyFlags |= 0x1L;
        }
        // The field is written before notifying and scheduling, so the scheduled pass reads the
        // new value.
        notifyPropertyChanged(2);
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
            // Snapshot and clear happen together under the lock, so a setter that runs during this
            // pass sets a fresh bit and gets its own later pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Read once into a local so every view in this pass uses the same CardMeta even if
        // setCardMeta runs meanwhile.
        com.caltelix.mia.model.CardMeta cardMeta = mCardMeta;
        java.lang.String cardMetaSecondaryColor = null;
        java.lang.String cardMetaPrimaryColor = null;
        int colorUtilParseColorCardMetaSecondaryColor = 0;
        int colorUtilParseColorCardMetaPrimaryColor = 0;
        int colorUtilManipulateColorColorUtilParseColorCardMetaPrimaryColorFloat0_91FloatColorUtilParseColorCardMetaPrimaryColor = 0;
        java.lang.String cardMetaName = null;
        java.lang.String cardMetaUsername = null;

        // With a null cardMeta all four strings stay null, and parseColor is still called on those
        // nulls.
        if ((dirtyFlags & 0x3L) != 0) {
            // read cardMeta != null ? cardMeta.getSecondaryColor() : null
            cardMetaSecondaryColor = ((cardMeta) != null) ? cardMeta.getSecondaryColor() : null;
            // read cardMeta != null ? cardMeta.getPrimaryColor() : null
            cardMetaPrimaryColor = ((cardMeta) != null) ? cardMeta.getPrimaryColor() : null;
            // read cardMeta != null ? cardMeta.getName() : null
            cardMetaName = ((cardMeta) != null) ? cardMeta.getName() : null;
            // read cardMeta != null ? cardMeta.getUsername() : null
            cardMetaUsername = ((cardMeta) != null) ? cardMeta.getUsername() : null;


            // read com.caltelix.mia.utils.ColorUtil.parseColor(cardMeta != null ? cardMeta.getSecondaryColor() : null)
            colorUtilParseColorCardMetaSecondaryColor = com.caltelix.mia.utils.ColorUtil.parseColor(cardMetaSecondaryColor);
            // read com.caltelix.mia.utils.ColorUtil.parseColor(cardMeta != null ? cardMeta.getPrimaryColor() : null)
            colorUtilParseColorCardMetaPrimaryColor = com.caltelix.mia.utils.ColorUtil.parseColor(cardMetaPrimaryColor);
            // read com.caltelix.mia.utils.ColorUtil.manipulateColor(com.caltelix.mia.utils.ColorUtil.parseColor(cardMeta != null ? cardMeta.getPrimaryColor() : null), 0.91f)
            colorUtilManipulateColorColorUtilParseColorCardMetaPrimaryColorFloat0_91FloatColorUtilParseColorCardMetaPrimaryColor = com.caltelix.mia.utils.ColorUtil.manipulateColor(colorUtilParseColorCardMetaPrimaryColor, 0.91f);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // Converters.convertColorToDrawable wraps the colour int in a ColorDrawable used as
            // the background.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.cardMetaMainContainer, androidx.databinding.adapters.Converters.convertColorToDrawable(colorUtilParseColorCardMetaPrimaryColor));
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.containerCardOwner, androidx.databinding.adapters.Converters.convertColorToDrawable(colorUtilManipulateColorColorUtilParseColorCardMetaPrimaryColorFloat0_91FloatColorUtilParseColorCardMetaPrimaryColor));
            // The logo loader gets the whole model, null included, and handles both cases itself.
            com.caltelix.mia.model.CardMeta.loadLogo(this.imgCardLogo, cardMeta);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvCardOwner, cardMetaUsername);
            this.tvCardOwner.setTextColor(colorUtilParseColorCardMetaSecondaryColor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvCompanyName, cardMetaName);
            this.tvCompanyName.setTextColor(colorUtilParseColorCardMetaSecondaryColor);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): cardMeta
        flag 1 (0x2L): null
    flag mapping end*/
}
