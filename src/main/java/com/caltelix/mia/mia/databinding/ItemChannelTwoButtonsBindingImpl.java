/*
 * Pushes two channels' state and a colour pair onto the two buttons and forwards their clicks to
 * an event handler. Each setter ORs its bit into mDirtyFlags and calls requestRebind. A change
 * announced by an observed channel, or by its enabled field, arrives through onFieldChange and
 * sets its own bit. executeBindings later takes and clears the flags under the lock, computes only
 * the values whose inputs changed and updates only the matching views. Clicks reach
 * _internalCallbackOnClick through two OnClickListener callbacks whose ids, 1 and 2, pick the
 * first or the second channel.
 */
package com.caltelix.mia.mia.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class ItemChannelTwoButtonsBindingImpl extends ItemChannelTwoButtonsBinding implements com.caltelix.mia.mia.generated.callback.OnClickListener.Listener {

    /**
     * With both tables null, mapBindings fills its three slots from the tagged views alone. Slot 0
     * is the root ConstraintLayout and slots 1 and 2 are the buttons, as the casts in the private
     * constructor show.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public ItemChannelTwoButtonsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ItemChannelTwoButtonsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 4 is the number of observed slots, matching the cases in onFieldChange: 0 channel2,
        // 1 channel2.enabled, 2 channel, 3 channel.enabled.
        super(bindingComponent, root, 4
            , (com.google.android.material.button.MaterialButton) bindings[1]
            , (com.google.android.material.button.MaterialButton) bindings[2]
            );
        // The views' binding tags are cleared once mapBindings has used them. setRootTag then
        // stores this binding on the root view so it can be looked up from that view later.
        this.btnChannel1.setTag(null);
        this.btnChannel2.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback2 = new com.caltelix.mia.mia.generated.callback.OnClickListener(this, 1);
        mCallback3 = new com.caltelix.mia.mia.generated.callback.OnClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x40 is flag 6, which no setter or field change sets. Every view mask below
                // (0x53, 0x50, 0x5c, 0x4c, 0x44, 0x43, 0x41) contains it, so this one bit forces a
                // full pass.
                mDirtyFlags = 0x40L;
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
        // Ids 3 to 6 map to channel, channel2, colorPair and eventHandler. Any other id returns
        // false, so the caller learns this layout has no such variable. A value of the wrong type
        // fails the cast with ClassCastException.
        boolean variableSet = true;
        if (4 == variableId) {
            setChannel2((com.caltelix.mia.model.Channel) variable);
        }
        else if (5 == variableId) {
            setColorPair((com.caltelix.mia.model.ColorPair) variable);
        }
        else if (6 == variableId) {
            setEventHandler((com.caltelix.mia.adapters.ChannelAdapter.ChannelClickedListener) variable);
        }
        else if (3 == variableId) {
            setChannel((com.caltelix.mia.model.Channel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setChannel2(@Nullable com.caltelix.mia.model.Channel Channel2) {
        // updateRegistration moves observation of slot 0 to the new channel, so its later change
        // notices reach onChangeChannel2. setColorPair and setEventHandler register nothing, so
        // only calling those setters again refreshes the views.
        updateRegistration(0, Channel2);
        this.mChannel2 = Channel2;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(4);
        // requestRebind schedules the pass rather than running it, so several setter calls in a
        // row are served by one executeBindings.
        super.requestRebind();
    }
    public void setColorPair(@Nullable com.caltelix.mia.model.ColorPair ColorPair) {
        this.mColorPair = ColorPair;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    public void setEventHandler(@Nullable com.caltelix.mia.adapters.ChannelAdapter.ChannelClickedListener EventHandler) {
        this.mEventHandler = EventHandler;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }
    public void setChannel(@Nullable com.caltelix.mia.model.Channel Channel) {
        updateRegistration(2, Channel);
        this.mChannel = Channel;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returning true tells ViewDataBinding that the change needs a rebind; an unknown slot
        // returns false and is ignored.
        switch (localFieldId) {
            case 0 :
                return onChangeChannel2((com.caltelix.mia.model.Channel) object, fieldId);
            case 1 :
                return onChangeChannel2Enabled((androidx.databinding.ObservableField<java.lang.Boolean>) object, fieldId);
            case 2 :
                return onChangeChannel((com.caltelix.mia.model.Channel) object, fieldId);
            case 3 :
                return onChangeChannelEnabled((androidx.databinding.ObservableField<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeChannel2(com.caltelix.mia.model.Channel Channel2, int fieldId) {
        // Only fieldId 0, the notice that the whole object changed, marks the channel dirty. A
        // notice naming a single property returns false and leaves the buttons as they are.
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeChannel2Enabled(androidx.databinding.ObservableField<java.lang.Boolean> Channel2Enabled, int fieldId) {
        // ObservableField.set announces with fieldId 0, so every new enabled value for channel2
        // lands here and sets 0x2.
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeChannel(com.caltelix.mia.model.Channel Channel, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeChannelEnabled(androidx.databinding.ObservableField<java.lang.Boolean> ChannelEnabled, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Taking and clearing the flags under the lock means a change arriving while the views
        // update sets fresh bits and causes another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        androidx.databinding.ObservableField<java.lang.Boolean> channel2Enabled = null;
        com.caltelix.mia.model.Channel channel2 = mChannel2;
        com.caltelix.mia.model.ColorPair colorPair = mColorPair;
        int colorPairPrimary = 0;
        int colorPairSecondary = 0;
        android.content.res.ColorStateList colorPairSecondaryColorUtilTransparentColorStateList = null;
        android.content.res.ColorStateList colorPairSecondaryColorStateList = null;
        com.caltelix.mia.adapters.ChannelAdapter.ChannelClickedListener eventHandler = mEventHandler;
        androidx.databinding.ObservableField<java.lang.Boolean> channelEnabled = null;
        com.caltelix.mia.model.Channel channel = mChannel;

        boolean channel2EnabledGetBoolean0 = false;
        boolean channelEnabledGetBoolean1 = false;
        android.content.res.ColorStateList channelEnabledColorStateList = null;
        android.content.res.ColorStateList channel2EnabledColorStateList = null;

        // 0x7f covers flags 0 to 6, so values are computed only when some input or the
        // full-invalidate bit is set.
        if ((dirtyFlags & 0x7fL) != 0) {


            // 0x53 is channel2 (0x1), channel2.enabled (0x2), colorPair (0x10) and 0x40. colorPair
            // belongs here because the second button's tint comes from its secondary colour,
            // chosen by this enabled value.
            if ((dirtyFlags & 0x53L) != 0) {
                    // read channel2.enabled
                    channel2Enabled = ((channel2 != null) ? channel2.getEnabled() : null);
                    // Re-registering slot 1 on the current enabled field keeps later set() calls
                    // flowing to onChangeChannel2Enabled after channel2 is swapped.
                    updateRegistration(1, channel2Enabled);
                    // read channel2.enabled.get()
                    channel2EnabledGetBoolean0 = androidx.databinding.ViewDataBinding.safeUnbox(channel2Enabled != null ? channel2Enabled.get() : null);
                if((dirtyFlags & 0x53L) != 0) {
                    // Bit 0x100 marks enabled and 0x80 disabled. For example, a pass with dirty
                    // 0x1 and enabled true becomes 0x101, which passes the 0x780 and 0x500 tests
                    // but not 0x280, so only the opaque colour list is built.
                    if(channel2EnabledGetBoolean0) {
                            dirtyFlags |= 0x100L;
                    }
                    else {
                            dirtyFlags |= 0x80L;
                    }
                }
            }
            // Only colorPair or a full pass re-reads the text colour, which falls back to 0 when
            // colorPair is null.
            if ((dirtyFlags & 0x50L) != 0) {

                    // read colorPair.primary
                    colorPairPrimary = ((colorPair != null) ? colorPair.getPrimary() : 0);
            }
            // The first button gets the same steps. 0x5c is channel (0x4), channel.enabled (0x8),
            // colorPair and 0x40; slot 3 tracks channel.enabled, and bits 0x400 and 0x200 record
            // enabled and disabled.
            if ((dirtyFlags & 0x5cL) != 0) {
                    // read channel.enabled
                    channelEnabled = ((channel != null) ? channel.getEnabled() : null);
                    updateRegistration(3, channelEnabled);
                    // read channel.enabled.get()
                    channelEnabledGetBoolean1 = androidx.databinding.ViewDataBinding.safeUnbox(channelEnabled != null ? channelEnabled.get() : null);
                if((dirtyFlags & 0x5cL) != 0) {
                    if(channelEnabledGetBoolean1) {
                            dirtyFlags |= 0x400L;
                    }
                    else {
                            dirtyFlags |= 0x200L;
                    }
                }
            }
            // The secondary colour is read only when one of the four tint-choice bits was set
            // above. 0x280 means some button is disabled and 0x500 that some button is enabled, so
            // mixed states build both lists.
            if ((dirtyFlags & 0x780L) != 0) {

                    // read colorPair.secondary
                    colorPairSecondary = ((colorPair != null) ? colorPair.getSecondary() : 0);
                if ((dirtyFlags & 0x280L) != 0) {
                        // read ColorStateList.valueOf(transparent(colorPair.secondary, 0.38f))
                        colorPairSecondaryColorUtilTransparentColorStateList = android.content.res.ColorStateList.valueOf(com.caltelix.mia.utils.ColorUtil.transparent(colorPairSecondary, 0.38f));
                }
                if ((dirtyFlags & 0x500L) != 0) {
                        // read ColorStateList.valueOf(colorPair.secondary)
                        colorPairSecondaryColorStateList = android.content.res.ColorStateList.valueOf(colorPairSecondary);
                }
            }
            if ((dirtyFlags & 0x53L) != 0) {

                    // enabled buttons use the secondary colour, disabled ones a faded variant
                    channel2EnabledColorStateList = ((channel2EnabledGetBoolean0) ? (colorPairSecondaryColorStateList) : (colorPairSecondaryColorUtilTransparentColorStateList));
            }
            if ((dirtyFlags & 0x5cL) != 0) {

                    channelEnabledColorStateList = ((channelEnabledGetBoolean1) ? (colorPairSecondaryColorStateList) : (colorPairSecondaryColorUtilTransparentColorStateList));
            }
        }
        // The background tint call is skipped below API 21, where View has no
        // setBackgroundTintList, so on older devices the enabled state does not change the tint.
        if ((dirtyFlags & 0x5cL) != 0) {

            if (getBuildSdkInt() >= 21) {
                this.btnChannel1.setBackgroundTintList(channelEnabledColorStateList);
            }
        }
        // 0x4c leaves out colorPair, since enabled state and click handling do not depend on
        // colour. setOnClick attaches the listener and sets clickable from the same boolean, so a
        // disabled button keeps its listener but is not clickable.
        if ((dirtyFlags & 0x4cL) != 0) {

            this.btnChannel1.setEnabled(channelEnabledGetBoolean1);
            androidx.databinding.adapters.ViewBindingAdapter.setOnClick(this.btnChannel1, mCallback2, channelEnabledGetBoolean1);
        }
        if ((dirtyFlags & 0x50L) != 0) {

            this.btnChannel1.setTextColor(colorPairPrimary);
            this.btnChannel2.setTextColor(colorPairPrimary);
        }
        // The label is refreshed only when the channel object itself is replaced or announces a
        // whole change, not when only its enabled field changes.
        if ((dirtyFlags & 0x44L) != 0) {

            com.caltelix.mia.fragments.ResourceDetailsFragment.setAssignmentLabel(this.btnChannel1, channel);
        }
        if ((dirtyFlags & 0x53L) != 0) {

            if (getBuildSdkInt() >= 21) {
                this.btnChannel2.setBackgroundTintList(channel2EnabledColorStateList);
            }
        }
        if ((dirtyFlags & 0x43L) != 0) {

            this.btnChannel2.setEnabled(channel2EnabledGetBoolean0);
            androidx.databinding.adapters.ViewBindingAdapter.setOnClick(this.btnChannel2, mCallback3, channel2EnabledGetBoolean0);
        }
        if ((dirtyFlags & 0x41L) != 0) {

            com.caltelix.mia.fragments.ResourceDetailsFragment.setAssignmentLabel(this.btnChannel2, channel2);
        }
    }
    // callback impls
    private final View.OnClickListener mCallback3;
    private final View.OnClickListener mCallback2;
    // callback functions
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // eventHandler
        com.caltelix.mia.adapters.ChannelAdapter.ChannelClickedListener eventHandler = mEventHandler;
        // eventHandler != null
        boolean eventHandlerJavaLangObjectNull = false;
        // channel2
        com.caltelix.mia.model.Channel channel2 = mChannel2;
        // eventHandler::onChannelClicked
        com.caltelix.mia.adapters.ChannelAdapter.ChannelClickedListener eventHandlerOnChannelClicked = null;
        // channel
        com.caltelix.mia.model.Channel channel = mChannel;

        // The handler and channels are read from the fields at click time, so a new setter value
        // takes effect on the next click even before a rebind. A null handler makes the click do
        // nothing, while a null channel is passed on as is.
        switch(sourceId) {
            case 2: {
                // eventHandler
                eventHandler = mEventHandler;
                // eventHandler != null
                eventHandlerJavaLangObjectNull = (eventHandler) != (null);
                if (eventHandlerJavaLangObjectNull) {
                    // eventHandler::onChannelClicked
                    eventHandlerOnChannelClicked = eventHandler;
                    {
                        // eventHandler::onChannelClicked((channel2))

                        eventHandlerOnChannelClicked.onChannelClicked(channel2);
                    }
                }
                break;
            }
            case 1: {
                // eventHandler
                eventHandler = mEventHandler;
                // (eventHandler) != (null)
                eventHandlerJavaLangObjectNull = (eventHandler) != (null);
                if (eventHandlerJavaLangObjectNull) {
                    // eventHandler::onChannelClicked
                    eventHandlerOnChannelClicked = eventHandler;
                    {
                        // eventHandler::onChannelClicked((channel))

                        eventHandlerOnChannelClicked.onChannelClicked(channel);
                    }
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): channel2
        flag 1 (0x2L): channel2.enabled
        flag 2 (0x4L): channel
        flag 3 (0x8L): channel.enabled
        flag 4 (0x10L): colorPair
        flag 5 (0x20L): eventHandler
        flag 6 (0x40L): null
        flag 7 (0x80L): channel2Enabled?ColorStateList.valueOf(ColorPair.secondary):(ColorStateList.valueOf((transparent(ColorPair.secondary, 0.38f))))
        flag 8 (0x100L): channel2Enabled?ColorStateList.valueOf(ColorPair.secondary):(ColorStateList.valueOf((transparent(ColorPair.secondary, 0.38f))))
        flag 9 (0x200L): channelEnabled?ColorStateList.valueOf(ColorPair.secondary):(ColorStateList.valueOf((transparent(ColorPair.secondary, 0.38f))))
        flag 10 (0x400L): channelEnabled?ColorStateList.valueOf(ColorPair.secondary):(ColorStateList.valueOf((transparent(ColorPair.secondary, 0.38f))))
    flag mapping end*/
}
