/*
 * Implements the local-resources binding with three dirty bits: card (0x1), colorPair (0x2) and
 * invalidate-all (0x4). executeBindings reads and clears the bits under the lock, then refreshes
 * only the view groups whose masks match. The card background follows colorPair, the logo, company
 * name and text colours follow card's CardMeta, and the list divider is applied only on
 * invalidate-all. A setter therefore updates only its own views, while invalidateAll refreshes all
 * three groups.
 */
package com.caltelix.mia.mia.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.caltelix.mia.mia.R;

public class FragLocalResourcesBindingImpl extends FragLocalResourcesBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // swipeToRefresh and layout_no_Local take slots 7 and 8 by id because no binding
        // expression targets them; slots 0 to 6 are found by binding tags.
        sViewsWithIds.put(R.id.swipeToRefresh, 7);
        sViewsWithIds.put(R.id.layout_no_Local, 8);
    }

    public FragLocalResourcesBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 9 is the highest slot, 8, plus one.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private FragLocalResourcesBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // No model fields are observed, so onFieldChange returns false; slot 0 is the root
        // CardView.
        super(bindingComponent, root, 0
            , (androidx.cardview.widget.CardView) bindings[0]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[2]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[8]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[6]
            , (androidx.recyclerview.widget.RecyclerView) bindings[1]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[7]
            , (android.widget.TextView) bindings[3]
            );
        // layoutNoLocal and swipeToRefresh are skipped here because they were found by id and
        // carry no binding tag to clear.
        this.cardParentContainer.setTag(null);
        this.imgCardLogo.setTag(null);
        this.lbNolocalLine1.setTag(null);
        this.lbNolocalLine2.setTag(null);
        this.lbNolocalLine3.setTag(null);
        this.rvKeys.setTag(null);
        this.tvCompanyName.setTag(null);
        setRootTag(root);
        // Schedules the first pass with only bit 0x4, which still matches both 0x6 and 0x5, so
        // every group is bound, the divider included.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning 0x4 can drop pending 0x1 or 0x2 bits safely, since 0x4 alone satisfies
                // all three masks. From the constructor it also replaces the field's all-ones
                // starting value.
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
        // Id 1 selects card and id 5 selects colorPair, matching the ids each setter passes to
        // notifyPropertyChanged.
        if (1 == variableId) {
            setCard((com.caltelix.mia.model.Card) variable);
        }
        else if (5 == variableId) {
            setColorPair((com.caltelix.mia.model.ColorPair) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setCard(@Nullable com.caltelix.mia.model.Card Card) {
        this.mCard = Card;
        synchronized(this) {
            // Example: after setCard alone the flags are 0x1. Then 0x1 & 0x5 != 0 refreshes the
            // logo and texts, 0x1 & 0x6 == 0 leaves the background, and 0x1 & 0x4 == 0 skips the
            // divider.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    public void setColorPair(@Nullable com.caltelix.mia.model.ColorPair ColorPair) {
        this.mColorPair = ColorPair;
        synchronized(this) {
            // Bit 0x2 matches only mask 0x6, so a colour change redraws just the card background.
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
            // Taken and cleared together under the lock so a setter racing this pass gets its own
            // later pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.caltelix.mia.model.Card card = mCard;
        com.caltelix.mia.model.ColorPair colorPair = mColorPair;
        com.caltelix.mia.model.CardMeta cardCardMeta = null;
        int primary = 0;
        java.lang.String cardMetaSecondaryColor = null;
        java.lang.String cardMetaName = null;
        int colorUtilParseColorCardMetaSecondaryColor = 0;

        // A null colorPair leaves primary at 0, a fully transparent colour, so the CardView gets a
        // transparent background.
        if ((dirtyFlags & 0x6L) != 0) {



                if (colorPair != null) {
                    // read colorPair.getPrimary()
                    primary = colorPair.getPrimary();
                }
        }
        if ((dirtyFlags & 0x5L) != 0) {
                // A null card or a null CardMeta leaves the name and secondary colour null, and
                // parseColor still runs on that null.
                if (card != null) {
                    // read card.getCardMeta()
                    cardCardMeta = card.getCardMeta();
                }


                if (cardCardMeta != null) {
                    // read cardMeta.getSecondaryColor()
                    cardMetaSecondaryColor = cardCardMeta.getSecondaryColor();
                    // read cardMeta.getName()
                    cardMetaName = cardCardMeta.getName();
                }


                // read com.caltelix.mia.utils.ColorUtil.parseColor(cardMeta.getSecondaryColor())
                colorUtilParseColorCardMetaSecondaryColor = com.caltelix.mia.utils.ColorUtil.parseColor(cardMetaSecondaryColor);
        }
        if ((dirtyFlags & 0x6L) != 0) {

            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.cardParentContainer, androidx.databinding.adapters.Converters.convertColorToDrawable(primary));
        }
        if ((dirtyFlags & 0x5L) != 0) {

            // loadLogo receives the CardMeta even when it is null.
            com.caltelix.mia.model.CardMeta.loadLogo(this.imgCardLogo, cardCardMeta);
            // The three empty-state lines share the secondary colour with the company name.
            this.lbNolocalLine1.setTextColor(colorUtilParseColorCardMetaSecondaryColor);
            this.lbNolocalLine2.setTextColor(colorUtilParseColorCardMetaSecondaryColor);
            this.lbNolocalLine3.setTextColor(colorUtilParseColorCardMetaSecondaryColor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvCompanyName, cardMetaName);
            this.tvCompanyName.setTextColor(colorUtilParseColorCardMetaSecondaryColor);
        }
        // Only invalidateAll sets 0x4, so the divider is set on each full refresh, never on a card
        // or colorPair change alone.
        if ((dirtyFlags & 0x4L) != 0) {

            // The drawable and colour are resolved from resources through the RecyclerView's own
            // context.
            com.caltelix.mia.adapters.decorations.SimpleDividerItemDecoration.setDivider(this.rvKeys, getDrawableFromResource(this.rvKeys, R.drawable.solid_line), getColorFromResource(this.rvKeys, R.color.dividerColor));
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
