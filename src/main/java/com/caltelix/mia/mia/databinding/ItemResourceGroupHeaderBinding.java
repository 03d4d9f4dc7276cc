package com.caltelix.mia.mia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.caltelix.mia.adapters.items.HeaderItem;
import com.caltelix.mia.mia.R;
import com.caltelix.mia.model.ColorPair;

/**
 * Binding for a group header of the resource list: the group's title in the card's colours.
 */
public abstract class ItemResourceGroupHeaderBinding extends ViewDataBinding {
  @NonNull
  public final TextView tvGroupTitle;

  @Bindable
  protected HeaderItem mHeaderItem;

  @Bindable
  protected ColorPair mColorPair;

  protected ItemResourceGroupHeaderBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView tvGroupTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tvGroupTitle = tvGroupTitle;
  }

  public abstract void setHeaderItem(@Nullable HeaderItem headerItem);

  @Nullable
  public HeaderItem getHeaderItem() {
    return mHeaderItem;
  }

  public abstract void setColorPair(@Nullable ColorPair colorPair);

  @Nullable
  public ColorPair getColorPair() {
    return mColorPair;
  }

  @NonNull
  public static ItemResourceGroupHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static ItemResourceGroupHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemResourceGroupHeaderBinding>inflateInternal(inflater, R.layout.item_resource_group_header, root, attachToRoot, component);
  }

  @NonNull
  public static ItemResourceGroupHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static ItemResourceGroupHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemResourceGroupHeaderBinding>inflateInternal(inflater, R.layout.item_resource_group_header, null, false, component);
  }

  /**
   * Expects the root view of an item_resource_group_header layout.
   */
  public static ItemResourceGroupHeaderBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static ItemResourceGroupHeaderBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (ItemResourceGroupHeaderBinding)bind(component, view, R.layout.item_resource_group_header);
  }
}
