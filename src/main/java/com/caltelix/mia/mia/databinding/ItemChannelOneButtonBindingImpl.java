package com.caltelix.mia.mia.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

/**
 * Binding for item_channel_one_button: one button showing mChannel, tinted from mColorPair, that
 * reports clicks to mEventHandler. It is the click Listener itself, as in the two-button row.
 */
public class ItemChannelOneButtonBindingImpl extends ItemChannelOneButtonBinding implements com.caltelix.mia.mia.generated.callback.OnClickListener.Listener {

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

    public ItemChannelOneButtonBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings collects 2 views: slot 0 is the root ConstraintLayout, 1 is btnChannel.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private ItemChannelOneButtonBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 2 observable slots: 0 channel, 1 channel.enabled.
        super(bindingComponent, root, 2
            , (com.google.android.material.button.MaterialButton) bindings[1]
            );
        this.btnChannel.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new com.caltelix.mia.mia.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 (flag 4) is part of every mask tested in executeBindings.
                mDirtyFlags = 0x10L;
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
        // Ids 3, 5 and 6 map to channel, colorPair and eventHandler. Any other id returns false.
        if (3 == variableId) {
            setChannel((com.caltelix.mia.model.Channel) variable);
        }
        else if (5 == variableId) {
            setColorPair((com.caltelix.mia.model.ColorPair) variable);
        }
        else if (6 == variableId) {
            setEventHandler((com.caltelix.mia.adapters.ChannelAdapter.ChannelClickedListener) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setChannel(@Nullable com.caltelix.mia.model.Channel Channel) {
        updateRegistration(0, Channel);
        this.mChannel = Channel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    public void setColorPair(@Nullable com.caltelix.mia.model.ColorPair ColorPair) {
        this.mColorPair = ColorPair;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    public void setEventHandler(@Nullable com.caltelix.mia.adapters.ChannelAdapter.ChannelClickedListener EventHandler) {
        // Read at click time, so it needs no rebind of its own.
        this.mEventHandler = EventHandler;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeChannel((com.caltelix.mia.model.Channel) object, fieldId);
            case 1 :
                return onChangeChannelEnabled((androidx.databinding.ObservableField<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeChannel(com.caltelix.mia.model.Channel Channel, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeChannelEnabled(androidx.databinding.ObservableField<java.lang.Boolean> ChannelEnabled, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.caltelix.mia.model.Channel channel = mChannel;
        com.caltelix.mia.model.ColorPair colorPair = mColorPair;
        androidx.databinding.ObservableField<java.lang.Boolean> channelEnabled = null;
        boolean channelEnabledGetBoolean = false;
        int colorPairPrimary = 0;
        int colorPairSecondary = 0;
        android.content.res.ColorStateList colorPairSecondaryColorStateList = null;
        android.content.res.ColorStateList colorPairSecondaryColorUtilTransparentColorStateList = null;
        android.content.res.ColorStateList channelEnabledColorStateList = null;

        if ((dirtyFlags & 0x1fL) != 0) {

            // 0x17 = channel + channel.enabled + colorPair + full refresh: the tint depends on
            // both the enabled state and the secondary colour.
            if ((dirtyFlags & 0x17L) != 0) {
                    // read channel.enabled
                    channelEnabled = ((channel != null) ? channel.getEnabled() : null);
                    updateRegistration(1, channelEnabled);
                    // read channel.enabled.get()
                    channelEnabledGetBoolean = androidx.databinding.ViewDataBinding.safeUnbox(channelEnabled != null ? channelEnabled.get() : null);
                    // 0x40 asks for the full secondary tint and 0x20 for the faded one.
                    if(channelEnabledGetBoolean) {
                            dirtyFlags |= 0x40L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                    }
            }
            if ((dirtyFlags & 0x14L) != 0) {
                    // read colorPair.primary
                    colorPairPrimary = ((colorPair != null) ? colorPair.getPrimary() : 0);
            }
            if ((dirtyFlags & 0x60L) != 0) {
                    // read colorPair.secondary
                    colorPairSecondary = ((colorPair != null) ? colorPair.getSecondary() : 0);
                if ((dirtyFlags & 0x20L) != 0) {
                        colorPairSecondaryColorUtilTransparentColorStateList = android.content.res.ColorStateList.valueOf(com.caltelix.mia.utils.ColorUtil.transparent(colorPairSecondary, 0.38f));
                }
                if ((dirtyFlags & 0x40L) != 0) {
                        colorPairSecondaryColorStateList = android.content.res.ColorStateList.valueOf(colorPairSecondary);
                }
            }
            if ((dirtyFlags & 0x17L) != 0) {
                    // enabled buttons use the secondary colour, disabled ones a faded variant
                    channelEnabledColorStateList = ((channelEnabledGetBoolean) ? (colorPairSecondaryColorStateList) : (colorPairSecondaryColorUtilTransparentColorStateList));
            }
        }
        if ((dirtyFlags & 0x17L) != 0) {

            if (getBuildSdkInt() >= 21) {
                this.btnChannel.setBackgroundTintList(channelEnabledColorStateList);
            }
        }
        if ((dirtyFlags & 0x13L) != 0) {

            this.btnChannel.setEnabled(channelEnabledGetBoolean);
            androidx.databinding.adapters.ViewBindingAdapter.setOnClick(this.btnChannel, mCallback1, channelEnabledGetBoolean);
        }
        if ((dirtyFlags & 0x14L) != 0) {

            this.btnChannel.setTextColor(colorPairPrimary);
        }
        if ((dirtyFlags & 0x11L) != 0) {

            com.caltelix.mia.fragments.ResourceDetailsFragment.setAssignmentLabel(this.btnChannel, channel);
        }
    }
    // callback impls
    private final View.OnClickListener mCallback1;
    // callback functions
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // A click with no eventHandler is dropped. The channel is passed on as read, null
        // included.
        com.caltelix.mia.adapters.ChannelAdapter.ChannelClickedListener eventHandler = mEventHandler;
        com.caltelix.mia.model.Channel channel = mChannel;
        if (eventHandler != null) {
            eventHandler.onChannelClicked(channel);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): channel
        flag 1 (0x2L): channel.enabled
        flag 2 (0x4L): colorPair
        flag 3 (0x8L): eventHandler
        flag 4 (0x10L): null
        flag 5 (0x20L): channelEnabled?ColorStateList.valueOf(ColorPair.secondary):(ColorStateList.valueOf((transparent(ColorPair.secondary, 0.38f))))
        flag 6 (0x40L): channelEnabled?ColorStateList.valueOf(ColorPair.secondary):(ColorStateList.valueOf((transparent(ColorPair.secondary, 0.38f))))
    flag mapping end*/
}
