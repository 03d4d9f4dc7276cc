/*
 * Data-binding base for the item_channel_two_buttons layout. It holds the two MaterialButton views
 * and four bindable variables: two channels, a colour pair and a click listener. It offers getters
 * for these variables and leaves the setters to a subclass, which records each change and
 * schedules a rebind. The static inflate and bind factories hand the layout id to
 * ViewDataBinding.inflateInternal or ViewDataBinding.bind. Each overload without a component
 * argument passes DataBindingUtil's default component.
 */
package com.caltelix.mia.mia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.caltelix.mia.adapters.ChannelAdapter;
import com.caltelix.mia.mia.R;
import com.caltelix.mia.model.Channel;
import com.caltelix.mia.model.ColorPair;

public abstract class ItemChannelTwoButtonsBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton btnChannel1;

  @NonNull
  public final MaterialButton btnChannel2;

  /**
   * The protected fields are written by the subclass setters, and the getters below read them
   * straight back. So a getter shows a new value as soon as its setter returns, before the views
   * are rebound.
   */
  @Bindable
  protected Channel mChannel2;

  @Bindable
  protected ColorPair mColorPair;

  @Bindable
  protected ChannelAdapter.ChannelClickedListener mEventHandler;

  @Bindable
  protected Channel mChannel;

  /**
   * _localFieldCount sizes the table of observed objects kept by ViewDataBinding, and the button
   * arguments are the views the subclass found in the inflated tree.
   */
  protected ItemChannelTwoButtonsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton btnChannel1, MaterialButton btnChannel2) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnChannel1 = btnChannel1;
    this.btnChannel2 = btnChannel2;
  }

  public abstract void setChannel2(@Nullable Channel channel2);

  @Nullable
  public Channel getChannel2() {
    return mChannel2;
  }

  public abstract void setColorPair(@Nullable ColorPair colorPair);

  @Nullable
  public ColorPair getColorPair() {
    return mColorPair;
  }

  public abstract void setEventHandler(@Nullable ChannelAdapter.ChannelClickedListener eventHandler);

  @Nullable
  public ChannelAdapter.ChannelClickedListener getEventHandler() {
    return mEventHandler;
  }

  public abstract void setChannel(@Nullable Channel channel);

  @Nullable
  public Channel getChannel() {
    return mChannel;
  }

  @NonNull
  public static ItemChannelTwoButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemChannelTwoButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.item_channel_two_buttons into root and returns its
    // binding; attachToRoot has the same meaning as in LayoutInflater.inflate.
    return ViewDataBinding.<ItemChannelTwoButtonsBinding>inflateInternal(inflater, R.layout.item_channel_two_buttons, root, attachToRoot, component);
  }

  @NonNull
  public static ItemChannelTwoButtonsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemChannelTwoButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and attachToRoot false, the row is inflated detached and the caller adds
    // it to a parent itself.
    return ViewDataBinding.<ItemChannelTwoButtonsBinding>inflateInternal(inflater, R.layout.item_channel_two_buttons, null, false, component);
  }

  public static ItemChannelTwoButtonsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemChannelTwoButtonsBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes view is the root of an item_channel_two_buttons layout.
    return (ItemChannelTwoButtonsBinding)bind(component, view, R.layout.item_channel_two_buttons);
  }
}
