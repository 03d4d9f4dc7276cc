/*
 * Abstract binding for the item_channel_one_button layout that exposes its one MaterialButton and
 * three bindable variables: channel, colour pair and click listener. Getters return the protected
 * fields, while the setters are abstract and left to a subclass to store the value and refresh the
 * button. The static inflate and bind methods fall back to DataBindingUtil's default component and
 * all resolve to the item_channel_one_button layout.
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

public abstract class ItemChannelOneButtonBinding extends ViewDataBinding {
  @Bindable
  protected Channel mChannel;

  @Bindable
  protected ColorPair mColorPair;

  /**
   * Click listener type from ChannelAdapter; null until setEventHandler is called.
   */
  @Bindable
  protected ChannelAdapter.ChannelClickedListener mEventHandler;

  @NonNull
  public final MaterialButton btnChannel;

  protected ItemChannelOneButtonBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton btnChannel) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnChannel = btnChannel;
  }

  /**
   * Abstract, so the subclass decides how a new channel updates the button.
   */
  public abstract void setChannel(@Nullable Channel channel);

  @Nullable
  public Channel getChannel() {
    return mChannel;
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

  /**
   * Convenience form that supplies the default binding component.
   */
  @NonNull
  public static ItemChannelOneButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static ItemChannelOneButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemChannelOneButtonBinding>inflateInternal(inflater, R.layout.item_channel_one_button, root, attachToRoot, component);
  }

  @NonNull
  public static ItemChannelOneButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static ItemChannelOneButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflated with no parent and not attached; the caller adds the root to a container.
    return ViewDataBinding.<ItemChannelOneButtonBinding>inflateInternal(inflater, R.layout.item_channel_one_button, null, false, component);
  }

  /**
   * Binds a view already inflated from item_channel_one_button; the cast in the overload below
   * relies on that.
   */
  public static ItemChannelOneButtonBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static ItemChannelOneButtonBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemChannelOneButtonBinding)bind(component, view, R.layout.item_channel_one_button);
  }
}
